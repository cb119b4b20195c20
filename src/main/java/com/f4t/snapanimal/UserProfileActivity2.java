/*
 * Shows a profile form that either enrolls a new user or edits an existing profile, depending on
 * the registration status in the starting intent. On creation a Download task fetches the user's
 * profile and several lookup lists on a background thread. Each selector view opens a LovFragment
 * over one of those lists and stores the chosen value and label in paired string fields. The
 * finish button runs check, which validates the form; save then starts an Upload task that sends
 * the stored fields and closes or restarts the screen on success.
 */
package com.f4t.snapanimal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.restmodel.AuthResponse;
import com.f4t.snapanimal.restmodel.RestSuiteAppSettingRequest;
import com.f4t.snapanimal.restmodel.RestSuiteCollection;
import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentRequest;
import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentResponse;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileActivity2 extends AppCompatActivity {

    /**
     * Also used as the tag of every picker dialog shown through the fragment manager.
     */
    private static final String TAG = UserProfileActivity2.class.getSimpleName();
    /**
     * Lookup lists for the pickers. They start empty and Download replaces them whole, rather than
     * filling them, from a background thread. A picker opened before its download finishes gets
     * the empty starting list, and a failed download leaves the list as it was.
     */
    List<RestSuiteCollection> countries = new ArrayList<>();
    List<RestSuiteCollection> organizationTypes = new ArrayList<>();
    List<RestSuiteCollection> currency = new ArrayList<>();
    List<RestSuiteCollection> weightUOM = new ArrayList<>();
    /**
     * Not fetched directly: Download builds this list from the country list, one entry per dial
     * code of each country that carries data.
     */
    List<RestSuiteCollection> dialCodes = new ArrayList<>();
    List<RestSuiteCollection> languages = new ArrayList<>();

    /**
     * Picker views show the chosen entry's toString text, while its value and label go to the
     * matching id and name fields below.
     */
    TextView country1, country2, country3, organizationType, phone_code, currencysel, weightUOMsel, language;
    EditText edittext_fname, edittext_lname, edittext_phone_number, edittext_org_name, edittext_unit;
    private Button finish;
    private Button buttonLogout;

    /**
     * Profile identifiers read by Download and sent back unchanged in the profile part of the
     * Upload request; they stay null if the profile fetch fails.
     */
    private String id;
    private String altId;

    /**
     * Each picker keeps a value and label pair. check only tests the id fields for emptiness, and
     * the names travel next to the ids in the Upload requests.
     */
    String countryId1 = "";
    String countryName1= "";
    String countryId2 = "";
    String countryName2= "";
    String countryId3 = "";
    String countryName3= "";
    String typeId = "";
    String typeName= "";
    String currencyId = "";
    String currencyName= "";
    String uomId = "";
    String uomName= "";
    String langId = "";
    String langName= "";
    /**
     * Filled either by the profile download or by the phone code picker; while empty it fails
     * validation on both paths.
     */
    String dialCode = "";

    /**
     * Copies of the text fields that check takes just before Upload reads them.
     */
    String firstName = "";
    String lastName = "";
    String phone = "";
    String orgName = "";

    /**
     * Unit count sent with the app settings; check sets it from the unit field and falls back to
     * 1.
     */
    int unit = 0;

    /**
     * Registration status from the starting intent. REGISTRATION_STATUS_NEW selects the enrollment
     * path everywhere; any other value, including a missing extra (null), selects the profile edit
     * path.
     */
    String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile2);

        // The checkbox mirrors Config and writes each change straight back, without waiting for
        // the finish button.
        CheckBox checkGuida = findViewById(R.id.checkGuida);
        checkGuida.setChecked(Config.isHideGuide());
        checkGuida.setOnCheckedChangeListener((buttonView, isChecked) -> {
           Config.setHideGuide(isChecked);
        });

        status = getIntent().getStringExtra(Constants.REGISTRATION_STATUS);
        // Only new registrations show the second and third steps, which matches the longer list of
        // required fields in check.
        if(Constants.REGISTRATION_STATUS_NEW.equals(status)) {
            findViewById(R.id.step3).setVisibility(View.VISIBLE);
            findViewById(R.id.step2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.step3).setVisibility(View.GONE);
            findViewById(R.id.step2).setVisibility(View.GONE);
        }

        finish = findViewById(R.id.finish);
        buttonLogout = findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogout();
            }
        });

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check();

            }
        });

        // Download starts before the remaining views are looked up. Its view updates are posted
        // with runOnUiThread, and those posts run only after onCreate returns, so the lookups
        // below are done first.
        dataDownload();

        edittext_fname = findViewById(R.id.edittext_fname);
        edittext_lname = findViewById(R.id.edittext_lname);
        edittext_phone_number = findViewById(R.id.edittext_phone_number);
        country1 = findViewById(R.id.country1);
        phone_code = findViewById(R.id.phone_code);

        country1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Each click builds a fresh dialog over whatever list the countries field holds at
               // that moment.
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(countries);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       country1.setText(collection.toString());
                       countryId1 = collection.getValue();
                       countryName1 = collection.getLabel();

                       // Choosing the first country also fills the organization and settings
                       // countries while they are still unset. Example: picking value IT with
                       // label Italy while both are blank sets all three to IT/Italy. A later
                       // change of the first country leaves the copies alone, because they are no
                       // longer empty.
                       if(countryId2.isEmpty() && countryName2.isEmpty()) {
                           countryId2 = countryId1;
                           countryName2 = countryName1;
                           country2.setText(countryName2);
                       }
                       if(countryId3.isEmpty() && countryName3.isEmpty()) {
                           countryId3 = countryId1;
                           countryName3 = countryName1;
                           country3.setText(countryName3);
                       }
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.label_country));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });

        phone_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(dialCodes);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       phone_code.setText(collection.toString());
                       // Only the value is kept, because the dial code has no label field.
                       dialCode = collection.getValue();
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.phone_code));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });

        edittext_org_name = findViewById(R.id.edittext_org_name);

        country2 = findViewById(R.id.country2);
        // The organization type is fixed here rather than chosen in a picker, so it is non-empty
        // by the time check runs.
        typeId = "FARM";
        typeName= "Farm";

        country2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(countries);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       country2.setText(collection.toString());
                       countryId2 = collection.getValue();
                       countryName2 = collection.getLabel();
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.label_country));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });

        edittext_unit = findViewById(R.id.edittext_unit);
        country3 = findViewById(R.id.country3);
        currencysel = findViewById(R.id.currency);
        weightUOMsel = findViewById(R.id.unit_measure);
        language = findViewById(R.id.language);

        country3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(countries);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       country3.setText(collection.toString());
                       countryId3 = collection.getValue();
                       countryName3 = collection.getLabel();
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.label_country));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });

        currencysel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(currency);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       currencysel.setText(collection.toString());
                       currencyId = collection.getValue();
                       currencyName = collection.getLabel();
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.currency));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });

        weightUOMsel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(weightUOM);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       weightUOMsel.setText(collection.toString());
                       uomId = collection.getValue();
                       uomName = collection.getLabel();
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.unit));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });

        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LovFragment contactsDialog = new LovFragment();
               contactsDialog.setData(languages);
               contactsDialog.setListSelectionListener(new LovFragment.ListSelectionListener() {
                   @Override
                   public void onItemSelected(Object selected) {
                       RestSuiteCollection collection = (RestSuiteCollection)selected;
                       language.setText(collection.toString());
                       langId = collection.getValue();
                       langName = collection.getLabel();
                   }
               });
               contactsDialog.setPromptMessage(getString(R.string.language));
               contactsDialog.show(getSupportFragmentManager(), TAG);
            }
        });
    }

    /**
     * The server logout is queued first and returns at once. The local cleanup then runs without
     * waiting for the server's answer.
     */
    private void doLogout() {
        serverLogout();
        // clean app data
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UserProfileActivity2.this).edit();
        // commit writes synchronously, so the preference is removed before the splash screen
        // starts.
        editor.remove(Constants.PREF_LAST_USED_ACCOUNT);
        editor.commit();

        // clean accounts
        AccountManager accountManager = AccountManager.get(UserProfileActivity2.this);
        // Every account of the app's type on the device is removed, not only the last used one.
        Account[] accounts = accountManager.getAccountsByType(Constants.ARG_ACCOUNT_TYPE);
        for (Account account : accounts) {
            accountManager.removeAccount(account, null, null);
        }
        // start splash activity
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // If a splash activity is already in the task, CLEAR_TOP closes the activities above it,
        // this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void serverLogout() {
        RestApi restService5 = RestClient.getClientF4T().create(RestApi.class);
        // The refresh token is read when the call is built, before doLogout's local cleanup runs.
        Call<AuthResponse> callServer = restService5.logout("f4t-snap", Constants.currentRefreshToken);

        // The outcome is only logged, and nothing in this screen waits for it.
        callServer.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful()) {
                    Log.wtf(TAG, "serverLogout");
                } else {
                    Log.wtf(TAG, "response code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                Log.wtf(TAG, "no connection ");
            }
        });
    }

    private void dataDownload() {
        // Runs asynchronously, so the form fields and picker lists fill in one request at a time
        // after onCreate.
        new Download().execute();
    }

    private void check() {
        firstName = edittext_fname.getText().toString();
        lastName = edittext_lname.getText().toString();
        phone = edittext_phone_number.getText().toString();
        orgName = edittext_org_name.getText().toString();
        boolean check = true;
        // Default of 1 when the unit field is empty, not a number or out of int range. For
        // example, "" or "12a" give 1, while "12" gives 12.
        unit = 1;
        try {
            unit = Integer.parseInt(edittext_unit.getText().toString());
        } catch(Exception e) {
        }

        // New users must fill all eleven required fields across the three steps. Edits need only
        // the first country, the dial code, the names and the phone. Any gap shows a toast, and
        // nothing is sent.
        if(Constants.REGISTRATION_STATUS_NEW.equals(status)) {
            if (countryId1.isEmpty()
                    || countryId2.isEmpty()
                    || countryId3.isEmpty()
                    || typeId.isEmpty()
                    || currencyId.isEmpty()
                    || uomId.isEmpty()
                    || dialCode.isEmpty()
                    || firstName.isEmpty()
                    || lastName.isEmpty()
                    || phone.isEmpty()
                    || orgName.isEmpty()) {
                Toast.makeText(this, "Rempi i campi obbligatori", Toast.LENGTH_SHORT).show();
                check = false;
            }
        } else {
            if(countryId1.isEmpty()
                    || dialCode.isEmpty()
                    || firstName.isEmpty()
                    || lastName.isEmpty()
                    || phone.isEmpty()) {
                Toast.makeText(this, "Rempi i campi obbligatori", Toast.LENGTH_SHORT).show();
                check = false;
            }
        }


        // check is false after a failed branch in either case, so save runs only for a form that
        // passes.
        if( check) {
            save();
        }
    }

    /**
     * Starts the upload without checking anything itself; check validates before calling it.
     */
    public void save(){
        new Upload().execute();
    }

    /**
     * Runs its requests one after another on a background thread, each in its own try block. A
     * failed request only leaves its own list or fields unchanged, and the later requests still
     * run.
     */
    class Download extends AsyncTask<Void, Void, Void> {

        /**
         * Country id from the profile's residential address, used to preselect the first country.
         * It stays empty when the profile fetch fails or the address has no country id.
         */
        String tempCountry = "";

        @Override
        protected Void doInBackground(Void... params) {

            // Two clients are used: the suite client serves the lookup lists, and the F4T client
            // serves the user's own profile.
            RestApi service = RestClient.getClientSuite().create(RestApi.class);

            RestApi restServiceF4T = RestClient.getClientF4T().create(RestApi.class);
            // The profile is fetched before the countries, so tempCountry is already set when the
            // country loop looks for a match.
            Call<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> call10= restServiceF4T.getMyProfile();
            try {
                Response<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> response = call10.execute();
                if (response.isSuccessful()) {
                    RestSuiteEnrollmentRequest.RestSuiteEnrProfile res = response.body();

                    if(res.getResidentialAddress() != null && res.getResidentialAddress().getCountry() != null && res.getResidentialAddress().getCountry().getId() != null) {
                        tempCountry = res.getResidentialAddress().getCountry().getId();
                    }

                    // View updates are posted to the UI thread, and the runnable captures res as a
                    // final local.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edittext_fname.setText(res.getFirstName());
                            edittext_lname.setText(res.getLastName());
                            edittext_phone_number.setText(res.getPhoneNumber());
                            // A profile without a dial code yet keeps the empty one, for check().
                            if (res.getDialCode() != null) dialCode = res.getDialCode();
                            phone_code.setText(res.getDialCode());
                            // id and altId are assigned on the UI thread; Upload later reads them
                            // on its own background thread.
                            id = res.getId();
                            altId = res.getAltId();
                        }
                    });
                }
            }catch (IOException e){
            }

            Call<List<RestSuiteCollection>> call1 = service.getCollection("countries");
            try {
                Response<List<RestSuiteCollection>> response = call1.execute();
                if (response.isSuccessful()) {
                    // countries is swapped whole for the server list, so a picker opened earlier
                    // keeps the old list reference.
                    countries = response.body();
                    List<RestSuiteCollection> codes = new ArrayList<>();
                    for (RestSuiteCollection c : countries) {
                        // The matching country is written into the first picker. This overwrites
                        // any choice the user made before the list arrived.
                        if(tempCountry.equals(c.getValue())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    country1.setText(c.toString());
                                    countryId1 = c.getValue();
                                    countryName1 = c.getLabel();
                                }
                            });
                        }
                        if(c.getData() != null) {
                            // The list is built apart and replaces dialCodes once whole, so the picker
                            // never reads it half built. A country with several dial codes adds one
                            // entry per code. Each entry pairs the code with a text of the country
                            // value, a space and the code, for example "IT +39".
                            for(String code : c.getData().getDialCodes()) {
                                codes.add(new RestSuiteCollection(code,c.getValue()+" "+code));
                            }
                        }
                    }
                    dialCodes = codes;
                }
            }catch (IOException e){
            }

            // The remaining lists follow the same pattern: each is replaced on success and left as
            // it was on an IOException or an unsuccessful code.
            Call<List<RestSuiteCollection>> call2 = service.getCollection("organizationTypes");
            try {
                Response<List<RestSuiteCollection>> response = call2.execute();
                if (response.isSuccessful()) {
                    organizationTypes = response.body();
                }
            }catch (IOException e){
            }

            Call<List<RestSuiteCollection>> call3 = service.getCollection("currency");
            try {
                Response<List<RestSuiteCollection>> response = call3.execute();
                if (response.isSuccessful()) {
                    currency = response.body();
                }
            }catch (IOException e){
            }

            Call<List<RestSuiteCollection>> call4 = service.getCollection("weightUOM");
            try {
                Response<List<RestSuiteCollection>> response = call4.execute();
                if (response.isSuccessful()) {
                    weightUOM = response.body();
                }
            }catch (IOException e){
            }

            Call<List<RestSuiteCollection>> call5 = service.getCollection("Language");
            try {
                Response<List<RestSuiteCollection>> response = call5.execute();
                if (response.isSuccessful()) {
                    languages = response.body();
                }
            }catch (IOException e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    /**
     * Sends the form fields collected by check, and sets saved only when the main request
     * succeeds.
     */
    class Upload extends AsyncTask<Void, Void, Void>{

        /** Whether the server took the enrollment or the profile. */
        boolean saved;

        @Override
        protected Void doInBackground(Void... params) {

            RestApi service = RestClient.getClientSuite().create(RestApi.class);

            RestApi restServiceF4T = RestClient.getClientF4T().create(RestApi.class);

            // Username and email come from stored Config values, not from the form.
            String username = Config.getKeyStringValue(Config.KEY_USER_USERNAME);
            String email = Config.getKeyStringValue(Config.KEY_USER_EMAIL);

            RestSuiteEnrollmentRequest restSuiteEnrollmentRequest = new RestSuiteEnrollmentRequest();
            // One request object holds profile, organization and setting parts, but the edit path
            // sends only its profile part.
            restSuiteEnrollmentRequest.setProfile(email, firstName, lastName, username, countryId1,countryName1, dialCode, phone, id, altId);
            restSuiteEnrollmentRequest.setOrganization(typeId, orgName, countryId2, countryName2);
            restSuiteEnrollmentRequest.setSetting(countryId3, countryName3);

            if( Constants.REGISTRATION_STATUS_NEW.equals(status)) {
                Call<RestSuiteEnrollmentResponse> call6 = service.enrollment(restSuiteEnrollmentRequest);
                try {
                    Response<RestSuiteEnrollmentResponse> res = call6.execute();
                    // The response body is not used; success lets the screen move on.
                    if (res.isSuccessful()) {
                        RestSuiteEnrollmentResponse response = res.body();
                        saved = true;
                    }
                } catch (IOException e) {
                }
            } else {
                // Existing users update only their profile, through the F4T client; the
                // organization and setting parts built above are not sent.
                Call<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> call11 = restServiceF4T.myProfile(restSuiteEnrollmentRequest.getUserProfile());
                try {
                    Response<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> res = call11.execute();
                    if (res.isSuccessful()) {
                        RestSuiteEnrollmentRequest.RestSuiteEnrProfile response = res.body();
                        saved = true;
                    }
                } catch (IOException e) {
                }
            }

            // App settings go out only for new users, after the enrollment attempt and whatever
            // its result. Their outcome neither sets nor clears saved.
            if( Constants.REGISTRATION_STATUS_NEW.equals(status)) {
                Call<Void> call7 = service.appSettings(new RestSuiteAppSettingRequest(countryId3, countryName3,currencyId, currencyName, uomId, uomName, unit, langId, langName));
                try {
                    call7.execute().isSuccessful();
                } catch (IOException e) {
                }
            }

                return null;
            }

        @Override
        protected void onPostExecute(Void result) {
            // A profile the server did not take keeps the screen and its entries. New users go
            // back through the splash screen, while edits just close this screen.
            if (!saved) {
                Toast.makeText(getApplicationContext(), R.string.profile_not_saved, Toast.LENGTH_LONG).show();
            } else if( Constants.REGISTRATION_STATUS_NEW.equals(status)) {
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
        }
    }
}
