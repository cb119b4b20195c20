/*
 * Launch screen that picks the stored account, renews its access token and then runs the startup
 * steps for that account in a fixed chain. onResume reads the accounts of type
 * Constants.ARG_ACCOUNT_TYPE. If there are none, or no saved or matching last-used name, it opens
 * LoginActivity. Otherwise refreshToken leads to init, which points Realm's default configuration
 * at that account's file. init then calls userInfo, whose callbacks call me, whose callbacks call
 * startDownloadStaticData, so each step runs whether or not the previous request succeeded.
 * Tokens, username and server availability live in static Constants fields, and user details live
 * in Config.
 */
package com.f4t.snapanimal;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Language;
import com.f4t.snapanimal.model.Sex;
import com.f4t.snapanimal.restmodel.AccountResponse;
import com.f4t.snapanimal.restmodel.AuthResponse;
import com.f4t.snapanimal.restmodel.RestSuiteApplications;
import com.f4t.snapanimal.restmodel.RestSuiteOrganizations;
import com.f4t.snapanimal.restmodel.RestSuiteUserInfo;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.f4t.snapanimal.service.SyncService;
import com.f4t.snapanimal.service.SyncService2;
import com.f4t.snapanimal.service.WifiService;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Listens for Constants.BROADCAST_ACTION_DONE_FARM. It is registered in onResume and
     * unregistered in onPause, so it only reacts while this screen is in the foreground.
     */
    private BroadcastReceiver receiver;
    TextView textViewSnap;
    private SharedPreferences sp;
    @SuppressWarnings("FieldCanBeLocal")
    private ListView list;
    TextView welcomeBack;
    TextView welcomeBack2;
    private AccountManager accountManager;
    private View actions;
    ArrayList<Item> accountList;
    private View accountListBox;
    UsersAdapter adpt;
    /**
     * Request code passed with every startActivityForResult call that opens LoginActivity.
     */
    private static final int TO_LOGIN = 100;
    private static final String TAG = SplashActivity.class.getSimpleName();
    int MY_PERMISSIONS_REQUEST_LOCATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Loaded before any REST client is created in this activity, since refreshToken and the
        // later calls all go through RestClient.
        RestClient.readKeyStore(getApplicationContext());
        WifiService.getInstance().initializeWithApplicationContext(this.getApplicationContext());
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        textViewSnap = findViewById(R.id.textViewSnap);
        welcomeBack = findViewById(R.id.welcomeBack);
        list = findViewById(R.id.accountList);
        actions = findViewById(R.id.actions);
        accountListBox = findViewById(R.id.accountListBox);

        // Built once here but only registered from onResume, so broadcasts sent while the activity
        // is paused are not seen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (Constants.BROADCAST_ACTION_DONE_FARM.equals(intent.getAction())) {
                    // Opens the default Realm, which init has pointed at the current account's
                    // file, only long enough to count farms.
                    Realm realm = Realm.getDefaultInstance();
                    int farms = Farm.getAllFarms(realm).size();
                    realm.close();
                    // With no farm at all, the user goes to profile registration flagged as a
                    // first run. Otherwise the loader is replaced by the snap text, which opens
                    // HomeActivity when tapped.
                    if (farms == 0) {
                        Intent ii = new Intent(getApplicationContext(), UserProfileRegistrationActivity.class);
                        ii.putExtra("first", true);
                        startActivity(ii);
                    } else {
                        findViewById(R.id.loader).setVisibility(View.GONE);
                        textViewSnap.setVisibility(View.VISIBLE);
                        textViewSnap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent ii = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(ii);
                            }
                        });
                    }

                }

            }
        };

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    private void checkPermissions() {

        if (
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED


            ) {

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE},
                    MY_PERMISSIONS_REQUEST_LOCATION
            );
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(Constants.BROADCAST_ACTION_DONE_FARM));

        // An empty default means no account has been remembered on this device, which leads to
        // login below.
        String lastUsedAccount = sp.getString(Constants.PREF_LAST_USED_ACCOUNT, "");

        accountManager = AccountManager.get(this);


        Account[] accounts = accountManager.getAccountsByType(Constants.ARG_ACCOUNT_TYPE);

        // Three cases: no accounts of the app's type, no remembered account name, or a remembered
        // name. Because this runs on every resume, coming back from LoginActivity repeats the same
        // check.
        if (accounts.length == 0) {
            Log.wtf(TAG, "no accounts");
            Intent ii = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(ii, TO_LOGIN);

        } else if (lastUsedAccount.isEmpty()) {
            Log.wtf(TAG, "lastUsedAccount empty");

            showAccountList();

        } else {
            Log.wtf(TAG, "lastUsedAccount not empty");
            Account trovato = null;
            // Linear search by account name. There is no break, so if names repeated, the last
            // match would win.
            for (Account item : accounts) {

                if (item.name.equals(lastUsedAccount)) {
                    trovato = item;
                }
            }

            // A remembered name whose account no longer exists is handled like having no
            // remembered name.
            if (trovato == null) {
                showAccountList();
            } else {

                // The stored refresh token goes into the shared static field because refreshToken
                // sends Constants.currentRefreshToken, not one of its parameters.
                Constants.currentRefreshToken = accountManager.getUserData(trovato, "bundle_refresh_token");
                String username = accountManager.getUserData(trovato, "bundle_username");
                refreshToken(trovato.name, username);
            }

        }
    }

    /**
     * Opens LoginActivity for a result under TO_LOGIN.
     */
    private void showAccountList() {
        startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), TO_LOGIN);
    }

    /**
     * Sends the refresh-token grant asynchronously, so the real outcome arrives in the callback,
     * not in the returned value.
     */
    private int refreshToken(final String accountName, final String username) {
        RestApi restApi = RestClient.getClient().create(RestApi.class);
        restApi.refreshToken(Constants.DEFAULT_GRANT_TYPE_REFRESH, "f4t-snap", Constants.DEFAULT_SCOPE, Constants.currentRefreshToken).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(final Call<AuthResponse> call, final Response<AuthResponse> response) {
                // On success the new access token is stored in Constants.currentToken before init,
                // so the later requests in the chain can use it. A non-success HTTP code means the
                // refresh was refused, so the user is sent to log in again.
                if (response.isSuccessful()) {

                    Constants.currentToken = response.body().getAccessToken();

                    init(accountName, username);
                } else {

                    Log.wtf(TAG,"response code "+response.code());
                    Intent ii = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(ii);
                }
            }

            @Override
            public void onFailure(final Call<AuthResponse> call, final Throwable t) {
                Log.wtf(TAG, "no connection ");
                Log.e(TAG, t.toString(), t);

                // A network failure still continues with init, so startup goes on with the
                // account's local data and no new access token.
                init(accountName, username);
            }
        });

        return 400;
    }


    private void init(final String accountName, String username) {
        Constants.running = true;

        // Realm.init has to precede setting the default configuration and every getDefaultInstance
        // call, including those in initLanguages and userInfo.
        Realm.init(this);

        // Each account gets its own database file named after it; for example, account "farmer1"
        // uses "farmer1.realm".
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name(accountName + ".realm")
                .schemaVersion(5)
                .deleteRealmIfMigrationNeeded()
                .migration(new MyMigration())
                .build());


        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Constants.PREF_LAST_USED_ACCOUNT, accountName);
        // commit writes synchronously, so the account is saved as last used before the next
        // onResume reads PREF_LAST_USED_ACCOUNT.
        editor.commit();

        // The reminders' receiver reads the account's database set above.
        startAlert();

        // The name comes from the account's "bundle_username" user data read in onResume.
        welcomeBack.setText(getResources().getString(R.string.welcome, username));


        userInfo();

    }

    private void userInfo() {

        // initLanguages opens the default Realm, so it must run after init has set the
        // configuration, which is why it comes first here rather than in onCreate.
        initLanguages();

        RestApi restApi = RestClient.getClientSuite().create(RestApi.class);


        restApi.userinfoSuite().enqueue(new Callback<RestSuiteUserInfo>() {
            @Override
            public void onResponse(final Call<RestSuiteUserInfo> call, final Response<RestSuiteUserInfo> response) {
                if (response.isSuccessful()) {

                    RestSuiteUserInfo userInfo = response.body();


                    Config.setKeyStringValue(Config.KEY_USER_LASTNAME, userInfo.getRegisteredLastName());
                    Config.setKeyStringValue(Config.KEY_USER_FIRSTNAME, userInfo.getRegisteredFirstName());
                    Config.setKeyStringValue(Config.KEY_USER_EMAIL, userInfo.getEmail());
                    Config.setKeyStringValue(Config.KEY_USER_USERNAME, userInfo.getUserId());
                    // The suite user id is also kept in Constants.username. me runs afterwards and
                    // writes KEY_USER_USERNAME again, so when both succeed its username is the
                    // stored one.
                    Constants.username = userInfo.getUserId();


                    Realm realm = Realm.getDefaultInstance();
                    // For each organization, its farm is kept only if some application with that
                    // organization's id has id FARM_MANAGEMENT. For example, organization A with
                    // FARM_MANAGEMENT gets its fmFarmId farm created or renamed. Organization B
                    // with only other applications has its local farm deleted.
                    for (RestSuiteOrganizations oo : userInfo.getOrganizations()) {

                        boolean farmManagementActivated = false;
                        for (RestSuiteApplications rr : userInfo.getAllApplications()) {
                            if (rr.getOrganizationId().equals(oo.getId())) { //esite un organizzazione associata all'applicazione

                                if (rr.getId().equals("FARM_MANAGEMENT")) {
                                    farmManagementActivated = true;
                                }

                            }
                        }


                        // One transaction per organization, so each organization's farm change
                        // commits on its own.
                        realm.beginTransaction();


                        if (farmManagementActivated) {
                            // Upsert: an existing farm keeps its other fields and only its name is
                            // refreshed from the organization.
                            Farm farm = Farm.loadById(realm, oo.getFmFarmId());
                            if (farm == null) {
                                farm = new Farm();
                                farm.setId(oo.getFmFarmId());
                            }
                            farm.setName(oo.getName());
                            realm.copyToRealmOrUpdate(farm);
                        } else {
                            Farm farm = Farm.loadById(realm, oo.getFmFarmId());
                            if (farm != null) farm.deleteFromRealm();
                        }


                        realm.commitTransaction();
                    }


                    realm.close();


                    // A newly registered user is sent to complete the profile. me is still called
                    // below, so the downloads start anyway.
                    if (userInfo.getRegistrationStatus().equals(Constants.REGISTRATION_STATUS_NEW)) {
                        Intent ii = new Intent(SplashActivity.this, UserProfileActivity2.class);
                        ii.putExtra(Constants.REGISTRATION_STATUS, Constants.REGISTRATION_STATUS_NEW);
                        startActivity(ii);
                    }

                }

                // Called after both success and an HTTP error, and onFailure does the same, so the
                // chain never stops at this request.
                me();

            }

            @Override
            public void onFailure(final Call<RestSuiteUserInfo> call, final Throwable t) {
                Log.wtf(TAG, "no connection ");
                Log.e(TAG, t.toString(), t);
                me();
            }
        });

        // Runs alongside the user-info request, and its result only sets Constants.isavailabile.
        restApi.isavailabile().enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(final Call<Boolean> call, final Response<Boolean> response) {
                Boolean is = response.body();
                // A null body, as from an unsuccessful response, leaves the previous flag as it
                // was, while a network failure forces it to false.
                if(is != null) Constants.isavailabile = is;
            }

            @Override
            public void onFailure(final Call<Boolean> call, final Throwable t) {
                Constants.isavailabile = false;

            }
        });

    }

    private void me() {

        // Uses a third client base, separate from getClient and getClientSuite, and copies the
        // account details into Config.
        RestApi restApi = RestClient.getClientF4T().create(RestApi.class);
        restApi.me().enqueue(new Callback<AccountResponse>() {
            @Override
            public void onResponse(final Call<AccountResponse> call, final Response<AccountResponse> response) {
                if (response.isSuccessful()) {

                    AccountResponse userInfo = response.body();
                    Config.setKeyValue(Config.KEY_USER_ID, userInfo.getId());
                    Config.setKeyStringValue(Config.KEY_USER_USERNAME, userInfo.getUsername());
                    Config.setKeyStringValue(Config.KEY_USER_PHOTO_URL, userInfo.getPhotoUrl());
                    Config.setKeyStringValue(Config.KEY_USER_PHONE_NUMBER, userInfo.getPhoneNumber());
                    Config.setKeyStringValue(Config.KEY_USER_MOBILE_NUMBER, userInfo.getMobileNumber());
                    Config.setKeyStringValue(Config.KEY_USER_PHONE_CODE, userInfo.getPhoneCode());
                    Config.setKeyStringValue(Config.KEY_USER_MOBILE_CODE, userInfo.getMobileCode());
                    Config.setKeyValue(Config.KEY_USER_PLACE_ID, userInfo.getPlaceId());
                    Config.setKeyValue(Config.KEY_USER_COUNTRY, userInfo.getCountryId());

                }

                // Reached after both success and HTTP errors, and onFailure does the same, so the
                // static downloads always start.
                startDownloadStaticData();
            }

            @Override
            public void onFailure(final Call<AccountResponse> call, final Throwable t) {

                startDownloadStaticData();

            }
        });
    }


    /**
     * Seeds the fixed language and sex rows, picks the app language, applies it as the locale and
     * then starts the language download.
     */
    private void initLanguages() {
        Realm realm = Realm.getDefaultInstance();


        Log.wtf("schemaVersion","version "+realm.getVersion());

        //SE non c'è una lingua la inizializzo
        if (Language.count(realm) == 0) {

            realm.beginTransaction();


            realm.copyToRealmOrUpdate(new Language(1L, "Italiano", "IT"));
            realm.copyToRealmOrUpdate(new Language(2L, "English", "EN"));
            realm.copyToRealmOrUpdate(new Language(3L, "Afrikaans", "AF"));
            realm.copyToRealmOrUpdate(new Language(4L, "Francais", "FR"));
            realm.copyToRealmOrUpdate(new Language(5L, "Deutsche", "DE"));
            realm.copyToRealmOrUpdate(new Language(6L, "Espanol", "ES"));
            realm.copyToRealmOrUpdate(new Language(7L, "Portuguese", "PT"));

            realm.commitTransaction();


        }


        // The array needs at least three entries. These rows are upserted on every start, using
        // labels from the resources as configured before this method changes the locale below.
        String[] genders = getResources().getStringArray(R.array.genders);
        realm.beginTransaction();

        realm.copyToRealmOrUpdate(new Sex(1L, "M", genders[0]));
        realm.copyToRealmOrUpdate(new Sex(2L, "F", genders[1]));
        realm.copyToRealmOrUpdate(new Sex(3L, "N", genders[2]));

        realm.commitTransaction();

        String lang_code = Config.getKeyStringValue(Config.KEY_LANGUAGE2);
        long lang_id = Config.getKeyValue(Config.KEY_LANGUAGE);

        // An unset or invalid id falls back to 2, the English row seeded above.
        if (lang_id < 1L) {
            lang_id = 2L;
            Config.setKeyValue(Config.KEY_LANGUAGE, lang_id);
        }

        // Only when no code is saved: pick the language whose code matches the system language.
        // new Locale("EN").getLanguage() gives "en", so a device set to English matches the EN
        // row. Without a break, a later match would win.
        if (lang_code == null || lang_code.isEmpty()) {

            Language ll = null;

            List<Language> languages = Language.getAll(realm);

            String sysLang = Locale.getDefault().getLanguage();

            for (Language lan : languages) {
                if (sysLang.equals(new Locale(lan.getCode()).getLanguage())) {
                    ll = lan;
                }
            }

            if (ll == null) {

                // When nothing matches, the first stored language is used, and its code and id are
                // both saved so this search is skipped next time.
                ll = Language.getFirst(realm);

            }


            Config.setKeyStringValue(Config.KEY_LANGUAGE2, ll.getCode());
            Config.setKeyValue(Config.KEY_LANGUAGE, ll.getId());

            lang_code = ll.getCode();
        }

        // Applies the chosen language as the JVM default locale and to this context's resources,
        // so strings loaded afterwards use it.
        Language lang = Language.loadByCode(realm, lang_code);

        Locale locale = new Locale(lang.getCode());
        Locale.setDefault(locale);
        Resources res = getBaseContext().getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        realm.close();

        // Started after the local rows and locale are settled, on this activity's context.
        SyncService.startActionDownloadlanguages(this);
    }

    /**
     * Starts the three background downloads and records the start time.
     */
    private void startDownloadStaticData() {

        SyncService2.startActionDownloadData(getApplicationContext());
        SyncService.startActionDownloadFarms(getApplicationContext());
        SyncService.startActionDownloadAnimals(getApplicationContext());

        // Stored as epoch milliseconds at the moment the downloads are requested, not when they
        // finish.
        Config.setKeyValue(Config.KEY_LAST_ACCESS, System.currentTimeMillis());
    }

    public void startBgAlert() {
        WorkManager.getInstance(this);
    }

    private void cancellAlert() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, NotificationReceiver.class);
        alarmManager.cancel(PendingIntent.getBroadcast(getApplicationContext(), 234324244, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    // Schedules a repeating notification broadcast every 5 seconds
    public void startAlert() {
        // The same request code and intent give back the same PendingIntent, so calling this again
        // replaces the existing alarm instead of adding a second one.
        Intent intent = new Intent(this, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324244, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        long interval = 5000;
        // RTC_WAKEUP uses wall-clock time and may wake the device. With now = T, the first
        // delivery is around T + 5000 ms and then roughly every 5000 ms, because inexact alarms
        // may be shifted by the system.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + interval, interval, pendingIntent);
        Log.wtf("alarm", "set alarm");
        AlarmManager.AlarmClockInfo nextAlarm = alarmManager.getNextAlarmClock();
        if (nextAlarm != null) {
            Log.wtf("alarm", "time: " + nextAlarm.getTriggerTime());
        }
    }


    /**
     * Shows each Item's name using the item_user layout.
     */
    class UsersAdapter extends ArrayAdapter<Item> {
        public UsersAdapter(Context context, ArrayList<Item> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Item user = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A view is inflated only when the list has no recycled row to reuse, and the name
                // text is overwritten in both cases.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user, parent, false);
            }
            // Lookup view for data population
            TextView tvName = convertView.findViewById(R.id.name);
            // Populate the data into the template view using the data object
            tvName.setText(user.name);
            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Row data for UsersAdapter, which displays only the name.
     */
    class Item {
        Account account;
        String image;
        String name;
    }
}
