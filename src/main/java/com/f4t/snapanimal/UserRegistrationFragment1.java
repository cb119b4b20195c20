/*
 * Builds one of three registration screens and sends each field the user edits or picks back to
 * the owning registration activity through its setVal calls. newInstance stores the step number in
 * the arguments, onCreate reads it back and takes the host activity again, and onCreateView
 * inflates the matching layout and passes it to step1, step2 or step3 to attach listeners. Pick
 * lists come from the list setters; a tap before they are called shows the empty default list,
 * because each click hands the list current at that moment to a new LovFragment. A Realm instance
 * is opened with the fragment object and closed in onDestroy.
 */
package com.f4t.snapanimal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.f4t.snapanimal.restmodel.RestSuiteCollection;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of the user registration wizard; the layout shown depends on the position argument.
 */
public class UserRegistrationFragment1 extends Fragment
{

    /**
     * Used as the fragment manager tag for every pick-list dialog opened from this fragment.
     */
    private static final String TAG = UserRegistrationFragment1.class.getSimpleName();
    /**
     * Receives every entered value; set by newInstance and replaced in onCreate by getActivity(),
     * so after the system re-creates the fragment it points to the live host.
     */
    private UserProfileRegistrationActivity act;
    private static final String ARG_POSITION = "position";
    /**
     * Step index read from the arguments; stays 0, which means step 1, when no arguments were set.
     */
    private int position;
    /**
     * Positions 0, 1 and 2 select the layouts for steps 1, 2 and 3.
     */
    public static final int POSITION_1 = 0;
    public static final int POSITION_2	 = 1;
    public static final int POSITION_3		 = 2;

    EditText edittext_fname, edittext_lname, edittext_org_name, edittext_phone_number, edittext_unit;
    TextView country, phone_code, organizationType, currency, language, weightUOM;

    /**
     * Option lists for the pick dialogs; they start empty and the setters replace the reference
     * without copying, so later changes to a passed list show up in dialogs opened afterwards.
     */
    private List<RestSuiteCollection> countries = new ArrayList<>();
    private List<RestSuiteCollection> dialCodes = new ArrayList<>();
    List<RestSuiteCollection> organizationTypes = new ArrayList<>();
    List<RestSuiteCollection> currencies = new ArrayList<>();
    List<RestSuiteCollection> weightUOMs = new ArrayList<>();
    List<RestSuiteCollection> languages = new ArrayList<>();

    /**
     * Taken when the fragment object is constructed, so it belongs to the constructing thread; it
     * is released in onDestroy.
     */
    Realm realm = Realm.getDefaultInstance();

    /**
     * Instances are built through newInstance, which stores the position and the owning activity;
     * the system rebuilds them with this constructor, and onCreate finds the activity again.
     */
    public UserRegistrationFragment1() {
    }

    // Newinstance constructor for creating fragment with arguments
    public static UserRegistrationFragment1 newInstance( int position, UserProfileRegistrationActivity act)
    {
        UserRegistrationFragment1 fragment = new UserRegistrationFragment1();
        // The position goes into the argument bundle so the system can restore it, while the
        // activity is only held in a field and is lost on re-creation, which onCreate makes up
        // for.
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        fragment.setActivity(act);
        return fragment;
    }

    private void setActivity(UserProfileRegistrationActivity act){
        this.act = act;
    }

    /**
     * Dialogs opened after this call are given the new list.
     */
    public void setCountries(List<RestSuiteCollection> countries) {
        this.countries = countries;
    }

    public void setDialCodes(List<RestSuiteCollection> dialCodes) {
        this.dialCodes = dialCodes;
    }

    public void setOrganizationTypes(List<RestSuiteCollection> organizationTypes) {
        this.organizationTypes = organizationTypes;
    }

    public void setCurrency(List<RestSuiteCollection> currency) {
        this.currencies = currency;
    }

    public void setWeightUOM(List<RestSuiteCollection> weightUOM) {
        this.weightUOMs = weightUOM;
    }

    public void setLanguages(List<RestSuiteCollection> languages) {
        this.languages = languages;
    }

    @Override
    public void onDestroy() {
        // Releases the Realm instance taken at construction; it must not be used after this point.
        realm.close();
        super.onDestroy();

    }

    // Store instance variables based on arguments passed


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a UserProfileRegistrationActivity, otherwise fragment
        // creation fails with a ClassCastException.
        act = (UserProfileRegistrationActivity) getActivity();
        // Without arguments position keeps its default 0, and step 1 is shown.
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Example: position 1 inflates step 2 and position 2 inflates step 3, while 0 or any other
        // value, such as 5, falls through to step 1.
        if(position == POSITION_2){
            View view = inflater.inflate(R.layout.fragment_registration_step_2, container, false);
            step2(view);
            return view;
        }
        else if(position == POSITION_3){
            View view = inflater.inflate(R.layout.fragment_registration_step_3, container, false);
            step3(view);
            return view;
        }
        else{
            View view = inflater.inflate(R.layout.fragment_registration_step_1, container, false);
            step1(view);
            return view;
        }

    }


    /**
     * Attaches watchers to the first name, last name and phone fields and click handlers that open
     * pick dialogs for country and dial code.
     */
    private void step1(View view){
        edittext_fname = view.findViewById(R.id.edittext_fname) ;
        edittext_lname = view.findViewById(R.id.edittext_lname);
        edittext_phone_number = view.findViewById(R.id.edittext_phone_number);
        edittext_fname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs after every change and sends the whole current text, so the activity always
            // holds the latest value; typing "Ann" sends "A", then "An", then "Ann".
            @Override
            public void afterTextChanged(Editable s) {
                act.setVal(UserProfileRegistrationActivity.VAL_FIRST_NAME,s.toString() );
            }
        });
        edittext_lname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                act.setVal(UserProfileRegistrationActivity.VAL_LAST_NAME,s.toString());
            }
        });
        edittext_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                act.setVal(UserProfileRegistrationActivity.VAL_PHONE,s.toString());
            }
        });
        // Each step binds a view with this id to the same field, but each stores the choice under
        // its own key: VAL_COUNTRY_1 here, VAL_COUNTRY_2 and VAL_COUNTRY_3 in the later steps.
        country = view.findViewById(R.id.country);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click and given the countries list as it is at
                // that moment.
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(countries);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        // The item is cast to RestSuiteCollection, so the list given to setData
                        // must hold only that type; its toString is shown in the field, while
                        // value and label both go to the activity.
                        RestSuiteCollection countryObj = (RestSuiteCollection)item;
                        String value = countryObj.toString();
                        country.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_COUNTRY_1, countryObj.getValue(), countryObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.label_country));

                // Shown through the activity's fragment manager rather than this fragment's child
                // manager.
                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });
        phone_code = view.findViewById(R.id.phone_code);
        phone_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the country picker, but it uses the dial code list and stores the
                // choice under VAL_DIAL_CODE.
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(dialCodes);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        RestSuiteCollection countryObj = (RestSuiteCollection)item;
                        String value = countryObj.toString();
                        phone_code.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_DIAL_CODE, countryObj.getValue(), countryObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.phone_code));

                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });
    }

    /**
     * Attaches a watcher to the organisation name field and a country picker, and sets the
     * organisation type.
     */
    private void step2(View view){
        edittext_org_name = view.findViewById(R.id.edittext_org_name);
        edittext_org_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends the full current organisation name to the activity.
                act.setVal(UserProfileRegistrationActivity.VAL_ORG_NAME,s.toString());
            }
        });
        country = view.findViewById(R.id.country);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(countries);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        RestSuiteCollection countryObj = (RestSuiteCollection)item;
                        String value = countryObj.toString();
                        country.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_COUNTRY_2, countryObj.getValue(), countryObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.label_country));

                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });

        // The organisation type is fixed to value FARM with label Farm each time this step's view
        // is created, without any pick dialog.
        act.setVal(UserProfileRegistrationActivity.VAL_TYPE,"FARM","Farm");
    }

    /**
     * Attaches a watcher to the unit field and pick dialogs for country, currency, weight unit and
     * language, each storing its choice under its own activity key.
     */
    private void step3(View view){
        edittext_unit = view.findViewById(R.id.edittext_unit);
        edittext_unit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends the full current unit text to the activity.
                act.setVal(UserProfileRegistrationActivity.VAL_UNIT, s.toString());
            }
        });
        country = view.findViewById(R.id.country);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(countries);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        RestSuiteCollection countryObj = (RestSuiteCollection)item;
                        String value = countryObj.toString();
                        country.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_COUNTRY_3, countryObj.getValue(), countryObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.label_country));

                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });

        // Opens a dialog fed from the list given to setCurrency.
        currency = view.findViewById(R.id.currency);
        currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(currencies);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        RestSuiteCollection currencyObj = (RestSuiteCollection)item;
                        String value = currencyObj.toString();
                        currency.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_CURRENCY, currencyObj.getValue(), currencyObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.currency));

                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });
        // The view with id unit_measure is the weight unit field and uses the list given to
        // setWeightUOM.
        weightUOM = view.findViewById(R.id.unit_measure);
        weightUOM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(weightUOMs);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        RestSuiteCollection unitOfMeasurementObj = (RestSuiteCollection)item;
                        String value = unitOfMeasurementObj.toString();
                        weightUOM.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_UOM, unitOfMeasurementObj.getValue(), unitOfMeasurementObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.unit));

                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });
        // Opens a dialog fed from the list given to setLanguages.
        language = view.findViewById(R.id.language);
        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LovFragment lovFragment = new LovFragment();
                lovFragment.setData(languages);
                lovFragment.setListSelectionListener(new LovFragment.ListSelectionListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        RestSuiteCollection languageObj = (RestSuiteCollection)item;
                        String value = languageObj.toString();
                        language.setText(value);
                        act.setVal(UserProfileRegistrationActivity.VAL_LANGUAGE, languageObj.getValue(), languageObj.getLabel());
                    }
                });
                lovFragment.setPromptMessage(getString(R.string.language));

                lovFragment.show(act.getSupportFragmentManager(), TAG);
            }
        });
    }

}
