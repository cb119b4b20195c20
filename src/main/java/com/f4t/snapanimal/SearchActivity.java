/*
 * Lets the user edit search criteria (name, sex, species and sort order) that arrive as intent
 * extras, and hands them back as the activity result. onCreate reads the incoming criteria,
 * resolves sex and species through the activity's Realm and fills the views. Tapping sex or
 * species opens a LovFragment whose choice comes back through onItemSelected, while the order is
 * picked in an AlertDialog. The Search button packs the current fields into a result intent and
 * finishes, and Reset restores the defaults without finishing.
 */
package com.f4t.snapanimal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.f4t.snapanimal.model.Sex;
import com.f4t.snapanimal.model.Species;

import io.realm.Realm;

public class SearchActivity extends AppCompatActivity implements LovFragment.ListSelectionListener {
    private static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * Realm opened when the activity is constructed and shared by the lookups and pickers;
     * onDestroy closes it.
     */
    private Realm realm = Realm.getDefaultInstance();

    EditText editTextName;
    TextView textViewSex;
    TextView textViewSpecies;
    TextView textViewOrder;
    TextView textViewStatus;
    TextView textViewReset;
    Button buttonSearch;

    String currentName;
    Sex currentSex;
    Species currentSpecies;
    /**
     * -1 means no status; it comes from the intent, is restored by Reset and is returned unchanged
     * on search.
     */
    int status = -1;
    /**
     * Index into orderList; 0, the first label, is the default order.
     */
    int currentOrder;

    /**
     * Sort order labels loaded in onCreate; the index of the chosen label, not its text, is what
     * gets returned.
     */
    private String[] orderList;

    @Override
    public void onDestroy() {
        // Closed before super so the Realm opened with this activity does not outlive it.
        realm.close();

        super.onDestroy();
    }

    /**
     * Both pickers opened in onCreate report here, so the runtime type of the selected item
     * decides which field and label change; an item of any other type is ignored.
     */
    @Override
    public void onItemSelected(Object l) {
        if(l instanceof Sex) {
            currentSex = (Sex) l;
            textViewSex.setText(getResources().getString(R.string.label_sex, currentSex.getDescription()));
        } else if(l instanceof Species) {
            currentSpecies = (Species) l;
            textViewSpecies.setText(getResources().getString(R.string.label_specie, currentSpecies.getName()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be loaded before currentOrder is used as an index below and in the order dialog.
        orderList = getResources().getStringArray(R.array.search_order);

        currentName = getIntent().getStringExtra(Constants.INTENT_SEARCH_NAME);
        String currentSexCode = getIntent().getStringExtra(Constants.INTENT_SEARCH_SEX);
        // Sex arrives as a code string and species as an id, with -1 when the id is missing; both
        // are resolved to Realm objects here.
        currentSex = Sex.loadByCode(realm, currentSexCode);
        long currentSpeciesId = getIntent().getLongExtra(Constants.INTENT_SEARCH_SPECIE, -1);
        currentSpecies = Species.loadById(realm, currentSpeciesId);
        status = getIntent().getIntExtra(Constants.INTENT_SEARCH_STATUS, -1);
        // This value indexes orderList directly below, so it must lie within that array; without
        // the extra it is 0.
        currentOrder = getIntent().getIntExtra(Constants.INTENT_SEARCH_ORDER, 0);

        editTextName = findViewById(R.id.editTextName);
        textViewSex = findViewById(R.id.textViewSex);
        textViewSpecies = findViewById(R.id.textViewSpecies);
        textViewStatus = findViewById(R.id.textViewStatus);
        textViewOrder = findViewById(R.id.textViewOrder);
        buttonSearch = findViewById(R.id.buttonSearch);
        textViewReset = findViewById(R.id.textViewReset);

        // A null or empty name leaves the field as the layout defines it.
        if(currentName != null && !currentName.isEmpty()) {
            editTextName.setText(currentName);
        }

        if(currentSex != null) {
            textViewSex.setText(currentSex.getDescription());
        }
        if(currentSpecies != null) {
            textViewSpecies.setText(currentSpecies.getName());
        }

        // Unlike sex and species, order always has a value, so its label is always shown.
        textViewOrder.setText(orderList[currentOrder]);

        textViewSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh picker over all sexes, and the chosen one reaches
                // onItemSelected.
                LovFragment dialog = new LovFragment();
                dialog.setData(Sex.getAll(realm));
                dialog.setListSelectionListener(SearchActivity.this);
                dialog.setPromptMessage(getString(R.string.title_select_sex));
                dialog.show(getSupportFragmentManager(), TAG);
            }
        });

        textViewSpecies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LovFragment dialog = new LovFragment();
                dialog.setData(Species.getAll(realm));
                dialog.setListSelectionListener(SearchActivity.this);
                dialog.setPromptMessage(getString(R.string.title_select_species));
                dialog.show(getSupportFragmentManager(), TAG);
            }
        });

        // Clears the in-memory criteria and shows "-" for sex and species without returning a
        // result; the user still has to press Search.
        textViewReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSex = null;
                currentSpecies = null;
                status = -1;
                currentOrder = 0;

                editTextName.setText("");
                textViewSex.setText("-");
                textViewSpecies.setText("-");
                textViewOrder.setText(orderList[currentOrder]);
            }
        });

        textViewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openDialogOrder();
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name is always sent, even when empty. Sex and species are added only
                // when chosen, so the caller sees those extras missing otherwise. Status and order
                // are always sent.
                Intent resultIntent = new Intent();
                resultIntent.putExtra(Constants.INTENT_SEARCH_NAME, editTextName.getText().toString().trim());
                if(currentSex != null) {
                    resultIntent.putExtra(Constants.INTENT_SEARCH_SEX, currentSex.getId());
                }
                if(currentSpecies != null) {
                    resultIntent.putExtra(Constants.INTENT_SEARCH_SPECIE, currentSpecies.getId());
                }
                resultIntent.putExtra(Constants.INTENT_SEARCH_STATUS, status);
                resultIntent.putExtra(Constants.INTENT_SEARCH_ORDER, currentOrder);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Lists the order labels; picking entry i stores i as currentOrder and shows orderList[i].
     * Dismissing the dialog without a pick keeps the previous order.
     */
    private void openDialogOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.btn_select_order);
        builder.setItems(orderList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                textViewOrder.setText(orderList[i]);
                currentOrder = i;
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up behaves like Back; no result is set on this path, so the caller gets RESULT_CANCELED.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu event goes on to the superclass.
        return true;
    }
}
