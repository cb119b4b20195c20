/*
 * Settings screen that reads stored preferences through Config, shows each one as the label of a
 * clickable TextView, and writes a new choice back when the user picks from an AlertDialog list or
 * a LovFragment. A single Realm instance lives from construction until onDestroy. It loads farms
 * and languages and feeds the pickers, and onItemSelected receives the result, telling Farm from
 * Language by type. Logout sends an asynchronous server request, clears the stored account and the
 * device accounts, then starts SplashActivity.
 */
package com.f4t.snapanimal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Language;
import com.f4t.snapanimal.restmodel.AuthResponse;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;

import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends AppCompatActivity implements
    LovFragment.ListSelectionListener {

  private static final String TAG = "SettingActivity";
  TextView pictureSize;

  /**
   * The stored SHARED_PICTURE_SIZE value is an index into this array, so reordering entries
   * changes what saved values mean; for example, the default 5 read in onCreate is "3840 x 2160
   * 16:9".
   */
  String[] listSizes = {"480 x 360 4:3", "720 x 480 3:2", "960 x 720 4:3",
      "1280 x 720 16:9", "1920 x 1080 16:9", "3840 x 2160 16:9","MAX"};
  TextView duration;
  TextView videoQuality;
  TextView folderSelection;
  TextView farmSelection;
  TextView language;
  /**
   * Opened when the activity object is constructed and closed in onDestroy; farm and language
   * lookups, the LovFragment data and onItemSelected all share this one instance.
   */
  private Realm realm = Realm.getDefaultInstance();
  /**
   * Filled from R.array.array_video_quality in onCreate; the stored quality value is used directly
   * as an index into it, both for the initial label and in the quality dialog.
   */
  String[] qualityValues;

  /**
   * Releases the Realm opened by the field initializer; it is not reopened, so nothing in this
   * activity may query it afterwards.
   */
  @Override
  public void onDestroy(){
    realm.close();
    super.onDestroy();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Launching with mode "shot" hides the camera settings section; a missing extra or any other
    // mode leaves it visible.
    String mode = getIntent().getStringExtra(Constants.INTENT_MODE);
    if (mode != null && mode.equals("shot")) {
      findViewById(R.id.camera_settings).setVisibility(View.GONE);
    }

    findViewById(R.id.buttonLogout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doLogout();
      }
    });

    findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent profileIntent = new Intent(getApplicationContext(), UserProfileActivity2.class);
        startActivity(profileIntent);
      }
    });

    int selectedSize = Config.getKeyIntValue(Constants.SHARED_PICTURE_SIZE,5);
    pictureSize = findViewById(R.id.pictureSize);
    // Out-of-range stored values fall back to the last entry ("MAX")
    if (selectedSize >= listSizes.length) {
      selectedSize = listSizes.length - 1;
    }
    String size = listSizes[selectedSize];
    pictureSize.setText(getString(R.string.label_picture_size_s,size));
    pictureSize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openDialogPictureSize();
      }
    });
    duration = findViewById(R.id.duration);
    duration.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openDialogVideoDuration();
      }
    });
    // The stored value is one of the duration constants, not seconds; SHORT, MEDIUM and LONG show
    // 30, 60 and 90, and anything else, including an unset key, shows 60.
    int durationValue = Config.getKeyIntValue(Constants.SHARED_VIDEO_DURATION);
    if (durationValue == Constants.VIDEO_DURATION_SHORT) {
      duration.setText(getString(R.string.label_video_duration_s,"30"));
    } else if (durationValue == Constants.VIDEO_DURATION_MEDIUM) {
      duration.setText(getString(R.string.label_video_duration_s,"60"));
    } else if (durationValue == Constants.VIDEO_DURATION_LONG) {
      duration.setText(getString(R.string.label_video_duration_s,"90"));
    } else {
      duration.setText(getString(R.string.label_video_duration_s,"60"));
    }

    videoQuality = findViewById(R.id.videoQuality);
    videoQuality.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openDialogVideoQuality();
      }
    });
    Resources res = getResources();
    qualityValues = res.getStringArray(R.array.array_video_quality);
    // Defaults to VIDEO_QUALITY_HIGHEST when nothing is stored; the value must be a valid position
    // in qualityValues.
    int tmpSelected = Config.getKeyIntValue(Constants.SHARED_VIDEO_QUALITY,Constants.VIDEO_QUALITY_HIGHEST);
    videoQuality.setText(getString(R.string.label_video_quality_s,qualityValues[tmpSelected]));

    findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.example-company.example/legal-information"));
        startActivity(i);
      }
    });

    // Stored as an int flag defaulting to 1, so an unset key reads as "Yes"; any positive value
    // counts as enabled.
    boolean sdCardUseBoolean = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1) > 0;
    String sdCardUse = sdCardUseBoolean ? "Yes":"No";
    folderSelection = findViewById(R.id.folderSelection);
    folderSelection.setText(getResources().getString(R.string.label_sd_card) + " " + sdCardUse);
    folderSelection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openDialogSDCard();

      }
    });
    Farm farm;
    // When the last used farm id no longer loads, the default farm is shown and saved as the last
    // used farm in its place.
    long selFarmId = Config.getLastUsedFarm();
    farm = Farm.loadById(realm, selFarmId);
    if (farm == null) {
      farm = Farm.getDefaultFarm(realm);
      Config.setLastUsedFarm(farm.getId());
    }
    farmSelection = findViewById(R.id.farm);
    farmSelection.setText(getResources().getString(R.string.label_farm, farm.getName()));
    farmSelection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The farm and language pickers use the same LovFragment class and tag, and both report
        // back to onItemSelected, which separates them by item type.
        LovFragment frag = new LovFragment();
        frag.setData(Farm.getAllFarms(realm));
        frag.setListSelectionListener(SettingActivity.this);
        frag.setPromptMessage(getString(R.string.title_select_farm));
        frag.show(getSupportFragmentManager(), TAG);
      }
    });

    String languageCode = Config.getKeyStringValue(Config.KEY_LANGUAGE2);
    Language lang = Language.loadByCode(realm, languageCode);
    language = findViewById(R.id.language);
    // When the stored language code matches no Language, the label keeps its layout text.
    if (lang != null)
      language.setText(getResources().getString(R.string.label_language, lang.getName()));
    language.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LovFragment frag = new LovFragment();
        frag.setData(Language.getAll(realm));
        frag.setListSelectionListener(SettingActivity.this);
        frag.setPromptMessage(getString(R.string.title_select_language));
        frag.show(getSupportFragmentManager(), TAG);
      }
    });
  }

  private void openDialogSDCard() {
    // Position 0 enables and position 1 disables; the label always shows "Yes" or "No", whatever
    // the dialog wording. The value read first is kept only if the position is outside 0 and 1.
    String [] values = { "Si","No" };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.label_sd_card);

    builder.setItems(values, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        int sdCard = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);
        switch (which) {
          case 0:
            sdCard = 1;
            break;
          case 1:
            sdCard = 0;
            break;
        }
        String sdCardUse = sdCard > 0 ? "Yes":"No";
        folderSelection.setText(getResources().getString(R.string.label_sd_card) + " " + sdCardUse);
        Config.setKeyIntValue(Constants.SHARED_USE_SD_CARD,sdCard);
      }

    });
    builder.show();
  }



  private void openDialogPictureSize() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_select_size);
    // The tapped position is stored as the index, so it matches listSizes the next time onCreate
    // reads it.
    builder.setItems(listSizes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Config.setKeyIntValue(Constants.SHARED_PICTURE_SIZE,which);
        pictureSize.setText(getString(R.string.label_picture_size_s,listSizes[which]));
      }
    });
    builder.show();
  }

  private void openDialogVideoDuration() {
    String durationValues[] = {"30 sec","60 sec","90 sec" };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_select_duration);

    builder.setItems(durationValues, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // MEDIUM is the value saved for an unexpected position; the label changes only in the
        // matched cases, while the value is saved in every case.
        int duration = Constants.VIDEO_DURATION_MEDIUM;
        switch (which) {
          case 0:
            duration = Constants.VIDEO_DURATION_SHORT;
            SettingActivity.this.duration.setText(getString(R.string.label_video_duration_s,"30"));
            break;
          case 1:
            duration = Constants.VIDEO_DURATION_MEDIUM;
            SettingActivity.this.duration.setText(getString(R.string.label_video_duration_s,"60"));
            break;
          case 2:
            duration = Constants.VIDEO_DURATION_LONG;
            SettingActivity.this.duration.setText(getString(R.string.label_video_duration_s,"90"));
            break;
        }
        Config.setKeyIntValue(Constants.SHARED_VIDEO_DURATION,duration);
      }

    });
    builder.show();

  }

  private void openDialogVideoQuality() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_select_quality);
    // Lists the same array resource that filled qualityValues, so `which` points to the same entry
    // in both.
    builder.setItems(R.array.array_video_quality, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        SettingActivity.this.videoQuality.setText(getString(R.string.label_video_quality_s,qualityValues[which]));
        Config.setKeyIntValue(Constants.SHARED_VIDEO_QUALITY,which);
      }
    });
    builder.show();

  }


  private void doLogout() {
    // The logout request is only enqueued; local cleanup goes ahead at once without waiting for
    // the server reply.
    serverLogout();
    SharedPreferences topPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = topPrefs.edit();
    editor.remove(Constants.PREF_LAST_USED_ACCOUNT);
    editor.commit();
    AccountManager accountManager = AccountManager.get(this);
    // Every account of the app's account type is removed, with no callback or handler, so removal
    // is not awaited before SplashActivity starts.
    Account[] matchingAccounts = accountManager.getAccountsByType(Constants.ARG_ACCOUNT_TYPE);
    for (Account account : matchingAccounts) {
      accountManager.removeAccount(account, null, null);
    }

    Intent intent = new Intent(getApplicationContext(),SplashActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

  }

  private void serverLogout() {
    RestApi restApi = RestClient.getClientF4T().create(RestApi.class);
    // Sends the client id and the refresh token held in Constants at enqueue time; each outcome is
    // only logged and nothing in the UI depends on it.
    Call<AuthResponse> call = restApi.logout (Constants.DEFAULT_CLIENT_ID,Constants.currentRefreshToken);
    call.enqueue(new Callback<AuthResponse>() {
      @Override
      public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
        if (response.isSuccessful()) {
          Log.wtf(TAG, "serverLogout");
        } else {
          Log.wtf(TAG, "response code " + response.code());
        }
      }

      @Override
      public void onFailure(Call<AuthResponse> call, Throwable t) {
        Log.wtf(TAG, "no connection " );
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home arrow acts as back; the method returns true for every item, so all menu selections
    // count as handled here.
    if (id == android.R.id.home) {
      onBackPressed();
    }
    return true;
  }

  @Override
  public void onItemSelected(Object item) {
    if (item instanceof Farm) {
      Farm farm = (Farm) item;
      Animal lastAnimal;
      // Choosing a farm also points the last used animal at that farm's latest animal, or clears
      // it when the farm has none, so an animal from the previous farm is not kept. The activity
      // then finishes.
      Config.setLastUsedFarm(farm.getId());
      lastAnimal = Animal.getLastAnimal(realm, farm);
      if (lastAnimal == null) {
        Config.removeLastUsedAnimal();
      } else {
        Config.setLastUsedAnimal(lastAnimal.getUuid());
      }
      farmSelection.setText(getResources().getString(R.string.label_farm, farm.getName()));
      Toast.makeText(this, getString(R.string.selected_farm, farm.getName()), Toast.LENGTH_SHORT).show();
      finish();
    } else if (item instanceof Language) {
      Language lang = (Language) item;
      // The language is stored twice, its code under KEY_LANGUAGE2, which onCreate reads, and its
      // id under KEY_LANGUAGE. SplashActivity then starts with CLEAR_TOP, and unlike the farm case
      // this activity does not call finish itself.
      Config.setKeyStringValue(Config.KEY_LANGUAGE2,lang.getCode());
      Config.setKeyValue(Config.KEY_LANGUAGE,lang.getId());
      Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }

  }
}
