/*
 * Shows the actions for one farm. It loads the farm whose id arrives in the intent, falling back
 * to the default farm and recording that as last used, titles the screen with the farm's name, and
 * opens either the animal list or the scan screen.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;

import io.realm.Realm;

public class SelectActionActivity extends AppCompatActivity {

    private Realm realm = Realm.getDefaultInstance();
    private Farm currentFarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_action);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 0 is used when the caller sends no id.
        long selectedFarm = getIntent().getLongExtra(Constants.INTENT_ID, 0);

        // Load current farm
        currentFarm = Farm.loadById(realm, selectedFarm);
        // An unknown id lands here; the default farm then becomes the last used farm stored in
        // Config.
        if(currentFarm == null) {
            currentFarm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(currentFarm.getId());
        }

        setTitle(currentFarm.getName());

        findViewById(R.id.toList).setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), AnimalListActivity.class)));
        findViewById(R.id.snap).setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ScanFrameActivity.class)));
    }

    @Override
    public void onDestroy() {
        // Closes the Realm opened with the activity, before super runs.
        realm.close();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
