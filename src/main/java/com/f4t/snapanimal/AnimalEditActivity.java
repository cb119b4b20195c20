/*
 * Screen that creates or edits one Animal of the last-used farm in the local Realm store. onCreate
 * picks the farm, loads the animal from the uuid in the intent or starts a new one, and fills the
 * form. The species picker returns through onActivityResult, the breed and sex lists through
 * onItemSelected, and the date picker through onDateSet. Each of these only updates the current*
 * fields and labels. The save menu runs saveAnimal, which validates, checks for duplicates in the
 * same farm, writes everything in one transaction, starts the upload and hands the uuid back to
 * the caller. The single Realm opened with the activity serves every query until onDestroy closes
 * it.
 */
package com.f4t.snapanimal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Breed;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Sex;
import com.f4t.snapanimal.model.Species;
import com.f4t.snapanimal.service.SyncService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the callback for both the date picker dialog and the list-of-values fragments it opens.
 */
public class AnimalEditActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, LovFragment.ListSelectionListener {
    private static final String TAG = AnimalEditActivity.class.getSimpleName();
    private TextView textViewDate;
    private TextView textViewSex;
    private TextView textViewBreeds;
    private TextView textViewSpecies;
    private TextView textViewFarm;
    private EditText editTextAnimalId;
    private EditText editTextAnimalNationalId;
    private EditText editTextName;
    private View containerBreeds;
    /**
     * Request code for the species picker, matched in onActivityResult.
     */
    private int RESULT_SEARCH = 99;
    /**
     * Pending choices; they reach the animal only inside saveAnimal's transaction.
     */
    Breed currentBreed;
    Species currentSpecies;
    Sex currentSex;
    private Farm farm;
    /**
     * Replaced in onCreate by the stored birthday or now, and later by onDateSet.
     */
    private Date birthDate = new Date();
    SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
    /**
     * Opened when the activity is constructed; farm, animal and the current* objects may come from
     * it, so none of them should be read after onDestroy closes it.
     */
    private Realm realm = Realm.getDefaultInstance();
    /**
     * isNew and saved gate the shot menu, so photos cannot be taken for an animal that was never
     * stored.
     */
    boolean isNew = false;
    boolean saved = false;

    LinearLayout boxAlert;

    private BroadcastReceiver receiver;

    Animal animal;

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_edit);
        boxAlert = findViewById(R.id.boxAlert);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to the default farm when the stored id no longer loads, and remembers it so
        // the next screen starts on the same farm.
        long farm_id = Config.getLastUsedFarm();
        farm = Farm.loadById(realm,farm_id);
       if(farm==null) {
           farm = Farm.getDefaultFarm(realm);
         Config.setLastUsedFarm(farm.getId());
        }
        String animalUuid = getIntent().getStringExtra(Constants.INTENT_ID);
        // A missing or empty uuid means a new animal.
        if (animalUuid == null || animalUuid.isEmpty()) {
            animal = new Animal();
            animal.setFarm(farm);
            isNew = true;
            // The new animal copies sex and breed from the farm's last animal, so a run of similar
            // entries needs fewer taps.
            Animal lastAnimal = Animal.getLastAnimal(realm, farm); //get the lastAnimal inserted (use for set the sex and breed)
            if (lastAnimal != null) {
                animal.setSex(lastAnimal.getSex());
                animal.setBreed(lastAnimal.getBreed());
                animal.setSex(lastAnimal.getSex());
            }
            //set the default species
            animal.setSpecies(Species.loadById(realm, 20));
        } else {
            // If the uuid is not found, a fresh animal is built with the same defaults, but isNew
            // stays false and no farm is set until save.
            animal = Animal.loadByUuid(realm, animalUuid);
            Animal lastAnimal = Animal.getLastAnimal(realm, farm); //get the lastAnimal inserted (use for set the sex and breed)
            if (animal == null) {
                animal = new Animal();
                if (lastAnimal != null) {
                    animal.setSex(lastAnimal.getSex());
                    animal.setBreed(lastAnimal.getBreed());
                    animal.setSex(lastAnimal.getSex());
                }

                //set the default species
                animal.setSpecies(Species.loadById(realm, 20));
            }
        }
        textViewDate = findViewById(R.id.textViewDate);
        editTextAnimalId = findViewById(R.id.editTextAnimalId);
        editTextName = findViewById(R.id.editTextName);
        textViewSex = findViewById(R.id.textViewSex);
        textViewSpecies = findViewById(R.id.textViewSpecies);
        textViewBreeds = findViewById(R.id.textViewBreeds);
        editTextAnimalNationalId = findViewById(R.id.editTextAnimalNationalId);
        textViewFarm = findViewById(R.id.textViewFarm);
        containerBreeds = findViewById(R.id.containerBreeds);

        // Set from the chosen farm here, then overwritten below from the animal's own farm.
        textViewFarm.setText(getResources().getString(R.string.label_farm, farm.getName()));
        editTextAnimalNationalId.setText(animal.getNationalAnimalId());
        editTextAnimalId.setText(animal.getIdNumber());
        editTextName.setText(animal.getName());
        if (animal.getSex() != null) {
            currentSex = animal.getSex();

            textViewSex.setText(animal.getSex().getDescription());
        }
        if (animal.getBirthday() != null) {
            textViewDate.setText(getResources().getString(R.string.label_birthdate, df.format(animal.getBirthday())));
            birthDate = animal.getBirthday();

        } else {
            textViewDate.setText(getResources().getString(R.string.label_birthdate, df.format(new Date())));
            birthDate = new Date();
        }
        if (animal.getSpecies() != null) {
            currentSpecies = animal.getSpecies();
            textViewSpecies.setText(animal.getSpecies().getName());
            // The breed row is shown only when the species has at least one breed.
            List<Breed> breeds = Breed.getAllBySpecie(realm, currentSpecies);
            if (breeds.size() > 0) {
                containerBreeds.setVisibility(View.VISIBLE);
            } else {
                containerBreeds.setVisibility(View.GONE);
            }
            if (animal.getBreed() != null) {
                currentBreed = animal.getBreed();
                textViewBreeds.setText(animal.getBreed().getName());
                Log.wtf(TAG,animal.getBreed().getName());
            }
        } else {
            // Only the pending choice falls back to species 20; the animal itself is unchanged
            // until save.
            currentSpecies = Species.loadById(realm, 20); //set default species
            if (currentSpecies != null) {
                textViewSpecies.setText(currentSpecies.getName());
            }
        }

        textViewSpecies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells the picker that nothing is selected.
                long idSpecies = -1;
                if (currentSpecies != null) {
                    idSpecies = currentSpecies.getId();
                }

                Intent intent = new Intent(getApplicationContext(), SelectSpecieActivity.class);
                intent.putExtra(Constants.INTENT_ID, idSpecies);
                startActivityForResult(intent, RESULT_SEARCH);
            }
        });
        textViewBreeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is filtered by the currently pending species, so a species change in
                // onActivityResult changes what appears here.
                LovFragment lovFragment = new LovFragment();
                List<Breed> listBreeds = Breed.getAllBySpecie(realm, currentSpecies);

                lovFragment.setData(listBreeds);
                lovFragment.setListSelectionListener(AnimalEditActivity.this);
                lovFragment.setPromptMessage(getString(R.string.title_select_breed));
                lovFragment.show(getSupportFragmentManager(), TAG);
            }
        });

        // An animal rebuilt after a failed uuid lookup has no farm, so the label shows "-".
        if (animal.getFarm() != null) {
            textViewFarm.setText(getResources().getString(R.string.label_farm, animal.getFarm().getName()));
        } else {
            textViewFarm.setText(getResources().getString(R.string.label_farm, "-"));
        }

        textViewDate.setOnClickListener(view -> {
            // Calendar months are zero-based, the same as DatePickerDialog uses, so the values
            // pass straight through and come back the same way in onDateSet.
            final Calendar c = Calendar.getInstance();
            c.setTime(birthDate);
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, AnimalEditActivity.this, mYear, mMonth, mDay);

            datePickerDialog.show();
        });

        textViewSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LovFragment lovFragment = new LovFragment();
                List<Sex> listSex = Sex.getAll(realm);
                lovFragment.setData(listSex);
                lovFragment.setListSelectionListener(AnimalEditActivity.this);
                lovFragment.setPromptMessage(getString(R.string.title_select_sex));
                lovFragment.show(getSupportFragmentManager(), TAG);
            }
        });

        //receiver per notifica superamento limite animali.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.BROADCAST_ACTION__LIMIT.equals(intent.getAction())) {

                    boxAlert.setVisibility(View.VISIBLE);
                    Toast toast= Toast.makeText(getApplicationContext(), R.string.limit, Toast.LENGTH_LONG);

                    toast.show();
                }
            }
        };

        findViewById(R.id.menu_home).setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        });

        findViewById(R.id.menu_list).setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), AnimalListActivity.class));
        });
        findViewById(R.id.menu_shot).setOnClickListener(view -> {
            // A new animal must be saved first. An existing one passes its uuid to the acquisition
            // screen; a new one that has been saved opens it with no uuid.
            if (isNew && !saved) {
                Toast.makeText(this, R.string.animal_not_saved, Toast.LENGTH_LONG).show();
            } else{
                Intent intent = new Intent(getApplicationContext(), AcquisitionFrameActivity.class);
                if (!isNew) {
                    intent.putExtra(Constants.INTENT_ID, animal.getUuid());
                }
                startActivity(intent);
            }
        });

        findViewById(R.id.menu_sync).setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), SyncActivity2.class));
        });
    }

    /**
     * Offered when saveAnimal finds another animal with the same identifier. "Yes" makes that
     * animal the last used one and returns its uuid with INTENT_IS_NEW true, closing without
     * saving this form. "No" only dismisses the dialog, leaving the form open.
     */
    private void alertDuplicate(final String uuid) {
        new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.alert_duplicate_title))
                .setMessage(this.getString(R.string.alert_duplicate_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        Config.setLastUsedAnimal(uuid);
                        Intent intent = new Intent();
                        intent.putExtra(Constants.INTENT_ID, uuid);
                        intent.putExtra(Constants.INTENT_IS_NEW, true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_ACTION__LIMIT);
        // Registered once, however often the screen resumes. It stays registered when the screen
        // closes, as the limit notice of its upload comes after the save has closed it.
        bManager.unregisterReceiver(receiver);
        bManager.registerReceiver(receiver, intentFilter);

    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful species pick is handled; a cancelled pick leaves the current species
        // and breed as they were.
        if (requestCode == RESULT_SEARCH && resultCode == RESULT_OK) {
            // Without the extra, -1 is looked up, and if no species comes back, the label shows
            // "-".
            long idSpecie = data.getLongExtra(Constants.INTENT_SEARCH_SPECIE, -1);
            currentSpecies = Species.loadById(realm, idSpecie);
            if (currentSpecies != null) {
                textViewSpecies.setText(getResources().getString(R.string.label_specie, currentSpecies.getName()));
            } else {
                textViewSpecies.setText(getResources().getString(R.string.label_specie, "-"));
            }
            // Breeds belong to one species, so any species change clears the pending breed and its
            // label.
            currentBreed = null;
            textViewBreeds.setText("-");

            List<Breed> breeds = Breed.getAllBySpecie(realm, currentSpecies);
            if (breeds.size() > 0) {
                containerBreeds.setVisibility(View.VISIBLE);
            } else {
                containerBreeds.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Validates, writes and closes. At least one of national tag, id number or name must be filled
     * in. Species must be chosen. Only the first filled identifier is checked for duplicates, in
     * the order tag, id number, name. Each duplicate query is limited to this farm and excludes
     * this animal's own uuid, so re-saving an existing animal does not match itself.
     */
    private void saveAnimal() {
        String animalNationalTag = editTextAnimalNationalId.getText().toString().trim();
        String animalIdNumber = editTextAnimalId.getText().toString().trim();
        String animalName = editTextName.getText().toString().trim();
        RealmResults<Animal> animals;
        RealmQuery<Animal> queryAnimal;
        // With all three empty, the error is shown on the national tag field, and nothing is
        // written.
        if (animalNationalTag.isEmpty() && animalIdNumber.isEmpty() && animalName.isEmpty()) {
            editTextAnimalNationalId.setError(getString(R.string.field_error));

            return;
        }

        // Example: with tag "IT1" and name "Bella" filled, only the tag is compared; another
        // animal named "Bella" in the farm does not block the save.
        if (!animalNationalTag.trim().isEmpty()) {
            queryAnimal = realm.where(Animal.class);
            queryAnimal.notEqualTo("uuid", animal.getUuid());
            queryAnimal.equalTo("farm.id", farm.getId());
            queryAnimal.equalTo("nationalAnimalId", animalNationalTag.trim());
            animals = queryAnimal.findAll();
            if (animals.size() > 0) {
                editTextAnimalNationalId.setError(getString(R.string.field_error_duplicate));
                alertDuplicate(animals.get(0).getUuid());
                return;
            }
        } else if (!animalIdNumber.trim().isEmpty()) {
            queryAnimal = realm.where(Animal.class);
            queryAnimal.equalTo("farm.id", farm.getId());
            queryAnimal.notEqualTo("uuid", animal.getUuid());
            queryAnimal.equalTo("idNumber", animalIdNumber.trim());
            animals = queryAnimal.findAll();
            if (animals.size() > 0) {
                editTextAnimalId.setError(getString(R.string.field_error_duplicate));
                alertDuplicate(animals.get(0).getUuid());
                return;
            }
        } else if (!animalName.trim().isEmpty()) {
            queryAnimal = realm.where(Animal.class);
            queryAnimal.equalTo("farm.id", farm.getId());
            queryAnimal.notEqualTo("uuid", animal.getUuid());
            queryAnimal.equalTo("name", animalName.trim());
            animals = queryAnimal.findAll();
            if (animals.size() > 0) {
                editTextName.setError(getString(R.string.field_error_duplicate));
                alertDuplicate(animals.get(0).getUuid());
                return;
            }
        }

        // Checked before the transaction opens, so an early return never leaves a transaction
        // open.
        if (currentSpecies == null) {
            textViewSpecies.setError(getString(R.string.species_not_selected));
            return;
        }
        // A loaded animal is a managed Realm object, and Realm allows setters on it only inside a
        // transaction, so the transaction opens before any field is set.
        realm.beginTransaction();
        animal.setName(animalName);
        animal.setNationalAnimalId(animalNationalTag);
        animal.setIdNumber(animalIdNumber);
        animal.setBirthday(birthDate);
        animal.setSex(currentSex);
        animal.setSpecies(currentSpecies);
        if (currentSpecies == null) {
            currentSpecies = Species.loadById(realm, 20);
            animal.setSpecies(currentSpecies);
        }
        animal.setFarm(farm);
        animal.setUpdatedOn(System.currentTimeMillis());
        animal.setName(animalName);
        animal.setNationalAnimalId(animalNationalTag);
        animal.setIdNumber(animalIdNumber);
        // Marks the record as changed locally, for the sync side to pick up.
        animal.setItemStatus(Constants.ITEM_STATUS_MODIFIED);
        animal.setBreed(currentBreed);
        // Inserts a new unmanaged animal, or updates the stored row with the same primary key.
        realm.copyToRealmOrUpdate(animal);
        realm.commitTransaction();
        // Set once the commit succeeds, so the shot menu opens from here on.
        saved = true;
        try {
            // An id of 0 is logged as a new animal, anything else as a modification. Each entry
            // holds the label, the animal's identifier and "farmId_farmName". A failure in logging
            // goes to Crashlytics and does not stop the save.
            if (animal.getId() == 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add("nuovo animale");
                list.add(animal.getIdentifier());
                list.add(farm.getId() + "_" + farm.getName());
                Utils.addAction(getApplicationContext(), list, realm);
            } else {
                ArrayList<String> list = new ArrayList<String>();
                list.add("modifica animale");
                list.add(animal.getIdentifier());
                list.add(farm.getId() + "_" + farm.getName());
                Utils.addAction(getApplicationContext(), list, realm);
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Only newly created animals become the last used animal.
        if (isNew) {
            Config.setLastUsedAnimal(animal.getUuid());
        }
        // The upload runs in SyncService by uuid. Its limit notice can arrive after finish and is
        // caught by the receiver.
        SyncService.startActionAnimalUpload(getApplicationContext(), animal.getUuid());
        Intent intent = new Intent();
        intent.putExtra(Constants.INTENT_ID, animal.getUuid());
        intent.putExtra(Constants.INTENT_IS_NEW, isNew);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.save) {
            saveAnimal();
        }
        return true;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Starts from the current time, so only year, month and day are replaced and the time of
        // day is today's.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        birthDate = cal.getTime();
        textViewDate.setText(getResources().getString(R.string.label_birthdate, df.format(birthDate)));
    }

    @Override
    public void onItemSelected(Object item) {
        // One listener serves both lists, so the selected item's type decides which pending field
        // and label it updates.
        if (item instanceof Sex) {
            this.currentSex = (Sex) item;
            this.textViewSex.setText(getResources().getString(R.string.label_sex, currentSex.getDescription()));
        } else if (item instanceof Breed) {
            this.currentBreed = (Breed) item;
            this.textViewBreeds.setText(currentBreed.getName());
        }
    }
}
