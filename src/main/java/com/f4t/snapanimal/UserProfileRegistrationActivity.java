/*
 * Runs a three-page wizard that collects a user's profile, organization and app settings. On
 * create it downloads the lookup lists on a background task, hands them to three page fragments
 * and only then builds the pager. The public setVal stores each entry under a VAL_ code into plain
 * fields, which the Finish button validates in check before Upload sends them. Upload picks
 * enrollment or a profile update from the intent status, then sends the app settings, and opens
 * SplashActivity once the profile part succeeds. The fields are written on the main thread and
 * read by the upload's background thread.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.restmodel.RestSuiteAppSettingRequest;
import com.f4t.snapanimal.restmodel.RestSuiteCollection;
import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentRequest;
import com.f4t.snapanimal.restmodel.RestSuiteEnrollmentResponse;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Call;
import retrofit2.Response;

public class UserProfileRegistrationActivity extends AppCompatActivity {
    /**
     * VAL_ codes choose which field setVal writes; the thirteen values 0 to 12 are all distinct,
     * and the three countries use 0, 1 and 2.
     */
    public static final int VAL_FIRST_NAME = 3;
    public static final int VAL_LAST_NAME = 4;
    public static final int VAL_DIAL_CODE = 5;
    public static final int VAL_PHONE = 6;
    public static final int VAL_ORG_NAME = 8;
    public static final int VAL_COUNTRY_1 = 0;
    public static final int VAL_COUNTRY_2 = 1;
    public static final int VAL_COUNTRY_3 = 2;
    public static final int VAL_TYPE = 7;
    public static final int VAL_CURRENCY = 9;
    public static final int VAL_UNIT = 10;
    public static final int VAL_UOM = 11;
    public static final int VAL_LANGUAGE = 12;
    /**
     * getCount returns this, and onPageSelected treats position 2 as the last page, so the two
     * must stay in step.
     */
    private static int NUM_PAGES = 3;
    /**
     * Lists start empty, so onPostExecute still hands lists to the pages when a download fails; a
     * successful response replaces the list with its body.
     */
    List<RestSuiteCollection> countries = new ArrayList<>();
    List<RestSuiteCollection> organizationTypes = new ArrayList<>();
    List<RestSuiteCollection> currency = new ArrayList<>();
    List<RestSuiteCollection> weightUOM = new ArrayList<>();
    /**
     * Filled from the countries response, not downloaded on its own.
     */
    List<RestSuiteCollection> dialCodes = new ArrayList<>();
    List<RestSuiteCollection> languages = new ArrayList<>();

    /**
     * Every selection starts as an empty string so check can test isEmpty; picked items are stored
     * as id and display-name pairs.
     */
    String countryId1 = "";
    String countryName1 = "";
    String countryId2 = "";
    String countryName2 = "";
    String countryId3 = "";
    String countryName3 = "";
    String typeId = "";
    String typeName = "";
    String currencyId = "";
    String currencyName = "";
    String uomId = "";
    String uomName = "";
    String langId = "";
    String langName = "";
    String dialCode = "";
    String firstName = "";
    String lastName = "";
    String phone = "";
    String orgName = "";
    /**
     * Written only by setVal from text; stays 0 until a parsable number arrives.
     */
    int unit = 0;

    private CircleIndicator indicator;
    private Button next;
    private ViewPager pager;
    private Button finish;
    /**
     * One fragment class serves all three pages, told apart by the index 0, 1 or 2 given to
     * newInstance.
     */
    UserRegistrationFragment1 userRegistrationFragment1;
    UserRegistrationFragment1 userRegistrationFragment2;
    UserRegistrationFragment1 userRegistrationFragment3;
    /**
     * Read from the intent extra; it can be null, which Upload treats like any status other than
     * new.
     */
    String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_registration);
        status = getIntent().getStringExtra(Constants.REGISTRATION_STATUS);
        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);
        next = findViewById(R.id.next);
        finish = findViewById(R.id.finish);
        // Finish only validates; check decides whether save runs.
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances one page.
                pager.setCurrentItem(pager.getCurrentItem()+1);
            }
        });
        // The pages exist before the download starts so onPostExecute can fill them.
        userRegistrationFragment1 = UserRegistrationFragment1.newInstance(0, this);
        userRegistrationFragment2 = UserRegistrationFragment1.newInstance(1, this);
        userRegistrationFragment3 = UserRegistrationFragment1.newInstance(2, this);

        // setupPager is called only from onPostExecute, so the pages appear after all five
        // requests have finished or failed.
        dataDownload();
    }


    private void setupPager() {
        // Instantiate a ViewPager and a PagerAdapter.

        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Binds the dots to the pager once it has an adapter.
        indicator.setViewPager(pager);

        pager.setCurrentItem(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Position 2 is the last page: it shows Finish and hides Next, and any other page
                // does the reverse. Swiping from page 1 to 2 shows Finish; swiping back restores
                // Next.
                if(position == 2) {
                    finish.setVisibility(View.VISIBLE);
                    next.setVisibility(View.GONE);
                } else {
                    finish.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    class Download extends AsyncTask<Void,Void,Void>  {
        @Override
        protected Void doInBackground(Void... voids) {
            // The requests run one after another with blocking execute calls; each failure is
            // independent, and an IOException or a non-success response leaves that list as it
            // was.
            RestApi api = RestClient.getClientSuite().create(RestApi.class);
            // Fetch the countries and collect their dial codes.
            Call<List<RestSuiteCollection>> call0 =
                    api.getCollection("countries");
            try {
                Response<List<RestSuiteCollection>> response = call0.execute();
                if(response.isSuccessful()) {
                    countries = response.body();
                    for (RestSuiteCollection country : countries) {
                        if(country.getData() != null) {
                            // Each dial code becomes one entry whose id is the code and whose
                            // label is the country value, a space and the code; a country "A" with
                            // codes "+1" and "+2" adds "A +1" and "A +2".
                            for (String dialCode: country.getData().getDialCodes()) {
                                dialCodes.add( new RestSuiteCollection(dialCode, country.getValue() + " " + dialCode));
                            }
                        }
                    }

                }
            } catch (IOException e) {

            }

            Call<List<RestSuiteCollection>> call =
                    api.getCollection("organizationTypes");
            try {
                Response<List<RestSuiteCollection>> response = call.execute();
                if(response.isSuccessful()) {
                    organizationTypes = response.body();
                }
            } catch (IOException e) {
            }

            Call<List<RestSuiteCollection>> call2 =
                    api.getCollection("currency");
            try {
                Response<List<RestSuiteCollection>> response = call2.execute();
                if(response.isSuccessful()) {
                    currency = response.body();
                }
            } catch (IOException e) {
            }

            Call<List<RestSuiteCollection>> call3 =
                    api.getCollection("weightUOM");
            try {
                Response<List<RestSuiteCollection>> response = call3.execute();
                if(response.isSuccessful()) {
                    weightUOM = response.body();
                }
            } catch (IOException e) {
            }

            Call<List<RestSuiteCollection>> call4 =
                    api.getCollection("Language");
            try {
                Response<List<RestSuiteCollection>> response = call4.execute();
                if(response.isSuccessful()) {
                    languages = response.body();
                }
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Each page gets only the lists it uses: page 0 countries and dial codes, page 1
            // countries and organization types, page 2 countries, currency, weight units and
            // languages.
            userRegistrationFragment1.setCountries(countries);
            userRegistrationFragment1.setDialCodes(dialCodes);
            userRegistrationFragment2.setCountries(countries);
            userRegistrationFragment2.setOrganizationTypes(organizationTypes);
            userRegistrationFragment3.setCountries(countries);
            userRegistrationFragment3.setCurrency(currency);
            userRegistrationFragment3.setWeightUOM(weightUOM);
            userRegistrationFragment3.setLanguages(languages);
            // Runs on the main thread after every list is assigned.
            setupPager();
        }
    }


    private void dataDownload() {
        new Download().execute();
    }


    private void check() {
        boolean ok = true;

        // Only ids and typed text are tested; the display names, language and unit are not part of
        // this check.
        if(countryId1.isEmpty() || countryId2.isEmpty() || countryId3.isEmpty() || countryId3.isEmpty()
                || typeId.isEmpty() || currencyId.isEmpty() || uomId.isEmpty() || dialCode.isEmpty() || firstName.isEmpty()
                || lastName.isEmpty() || phone.isEmpty() || orgName.isEmpty()) {
            ok = false;
            // One message covers every missing field and does not name which one.
            Toast.makeText(this, "Rempi i campi obbligatori", Toast.LENGTH_SHORT).show();
        }

        if(ok) {
            save();
        }
    }

    /**
     * Starts the upload directly without validation; check is the path that validates first.
     */
    public void save() {

        new Upload().execute();
    }

    /**
     * Sends the profile, then the app settings. Exceptions are caught; the splash screen opens
     * once the profile is saved, else the user is told and the wizard stays.
     */
    class Upload extends AsyncTask<Void,Void,Void>  {

        /** Whether the server took the enrollment or the profile. */
        boolean saved;

        @Override
        protected Void doInBackground(Void... voids) {
            RestApi api = RestClient.getClientSuite().create(RestApi.class);
            // Username and email come from stored config, not from the wizard.
            String userName = Config.getKeyStringValue(Config.KEY_USER_USERNAME);
            String email = Config.getKeyStringValue(Config.KEY_USER_EMAIL);
            RestSuiteEnrollmentRequest req = new RestSuiteEnrollmentRequest();
            // The last two profile arguments are sent as empty strings.
            req.setProfile(email,
                    firstName, lastName, userName, countryId1, countryName1, dialCode, phone, "", "");
            req.setOrganization(typeId, orgName, countryId2, countryName2);
            req.setSetting(countryId3, countryName3);

            // Status new sends the whole request to enrollment; any other status, including null,
            // sends only the profile part to myProfile.
            if(Constants.REGISTRATION_STATUS_NEW.equals(status)) {
                Call<RestSuiteEnrollmentResponse> call =
                        api.enrollment(req);

                try {
                    Response<RestSuiteEnrollmentResponse> response = call.execute();
                    if (response.isSuccessful()) {
                        RestSuiteEnrollmentResponse resp = response.body();
                        // A 2xx status is enough; the body is not inspected.
                        saved = true;
                    }
                } catch (IOException e) {
                }
            } else {
                Call<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> call =
                        api.myProfile(req.getUserProfile());
                try {
                    Response<RestSuiteEnrollmentRequest.RestSuiteEnrProfile> response = call.execute();

                    if (response.isSuccessful()) {
                        RestSuiteEnrollmentRequest.RestSuiteEnrProfile resp = response.body();
                        saved = true;
                    }
                } catch (IOException e) {
                }

            }

            // Sent whatever the profile outcome; its result does not change saved, so the splash
            // screen can open even when this call fails.
            Call<Void> call2 = api.appSettings(new RestSuiteAppSettingRequest(countryId3, countryName3, currencyId, currencyName, uomId, uomName, unit, langId, langName));
            try {
                Response<Void> response = call2.execute();
                if (response.isSuccessful()) {
                }
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure the wizard stays open with its entries, so Finish can be pressed again.
            if (!saved) {
                Toast.makeText(getApplicationContext(), R.string.profile_not_saved, Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(getApplicationContext(), SplashActivity.class);
            // If a SplashActivity is already in the task, the activities above it, this one
            // included, are closed.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * val carries the id or typed text and desc the display name for picked items; an unknown type
     * changes nothing. setVal(VAL_TYPE, "t1", "Farm") sets typeId to "t1" and typeName to "Farm".
     */
    public void setVal(int type, String val, String desc) {
        if(type == VAL_COUNTRY_1) {
            countryId1 = val;
            countryName1 = desc;
        } else if(type == VAL_COUNTRY_2) {
            countryId2 = val;
            countryName2 = desc;
        } else if(type == VAL_COUNTRY_3) {
            countryId3 = val;
            countryName3 = desc;
        } else if(type == VAL_FIRST_NAME) {
            firstName = val;
        } else if(type == VAL_LAST_NAME) {
            lastName = val;
        } else if(type == VAL_DIAL_CODE) {
            dialCode = val;
        } else if(type == VAL_PHONE) {
            phone = val;
        } else  if(type == VAL_ORG_NAME) {
            orgName = val;
        } else if(type == VAL_UNIT) {
            // Text that is not a number, such as "", leaves unit unchanged rather than resetting
            // it to zero.
            try {
            unit = Integer.parseInt(val);
            } catch (Exception exception) {}
        } else if(type == VAL_TYPE) {
            typeId = val;
            typeName = desc;
        } else if(type == VAL_CURRENCY) {
            currencyId = val;
            currencyName = desc;
        } else if(type == VAL_UOM) {
            uomId = val;
            uomName = desc;
        } if(type == VAL_LANGUAGE) {
            langId = val;
            langName = desc;
        }
    }

    /**
     * For typed text; if used with a picked-item code, that item's name is set to null.
     */
    public void setVal(int type, String val) {
        setVal(type, val, null);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instances each time, so the lists set on them survive the
            // adapter recreating pages; the final fallback is unreachable while getCount is 3.
            if (position == 0) {
                return userRegistrationFragment1;
            } else if (position == 1) {
                return userRegistrationFragment2;
            } else if (position == 2) {
                return userRegistrationFragment3;
            }
            return userRegistrationFragment1;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }


}
