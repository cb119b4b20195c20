/*
 * Prepares the animal list screen for the last used farm: the farm is resolved from stored
 * configuration, falling back to the default farm, and the RecyclerView gets a vertical layout
 * with dividers.
 */
package com.f4t.snapanimal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;

import io.realm.Realm;

public class SelectAnimalActivity extends AppCompatActivity {

    private static final String TAG = SelectAnimalActivity.class.getSimpleName();
    private Realm realm = Realm.getDefaultInstance();

    private Farm farm;

    RecyclerView animalList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_animal);

        // The farm comes from stored configuration, not from the intent.
        long selectedFarm = Config.getLastUsedFarm();

        // Load current farm
        farm = Farm.loadById(realm, selectedFarm);
        if (farm == null) {
            // When the stored id matches no farm, the default farm is stored as last used so later
            // screens agree on it.
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }

        if (farm == null) {
            finish();
        }

        animalList = findViewById(R.id.animalList);
        // A fixed size lets the RecyclerView skip re-measuring itself when its contents change.
        animalList.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        animalList.setLayoutManager(mLayoutManager);

        // Dividers follow the layout manager's orientation, which is vertical by default.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(animalList.getContext(), mLayoutManager.getOrientation());
        animalList.addItemDecoration(mDividerItemDecoration);
    }

    @Override
    public void onDestroy() {
        // Closes the Realm opened with the activity, before super runs.
        realm.close();

        super.onDestroy();
    }

}
