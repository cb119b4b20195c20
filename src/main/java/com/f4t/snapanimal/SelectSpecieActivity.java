/*
 * Lets the user pick a species from a name-sorted Realm list that narrows as text is typed into
 * the search box, and returns the choice to the caller. The current species id arrives as
 * INTENT_ID and that row shows a check. Each text change runs getData again and swaps the
 * adapter's data. Tapping a row calls updateCurrent, which hides the keyboard, sets RESULT_OK with
 * the species id and name and finishes.
 */
package com.f4t.snapanimal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Species;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class SelectSpecieActivity extends AppCompatActivity {

    private Realm realm = Realm.getDefaultInstance();
    /**
     * Id of the row to mark; -1 when the caller sends none.
     */
    long currentSpecie = -1;

    ItemRecyclerViewAdapter mAdapter;

    @Override
    public void onDestroy() {
        realm.close();

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_specie);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView specieList = findViewById(R.id.specieList);
        EditText editTextSearch = findViewById(R.id.editTextSearch);
        currentSpecie = getIntent().getLongExtra(Constants.INTENT_ID, -1);

        specieList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(SelectSpecieActivity.this.getApplicationContext());
        specieList.setLayoutManager(mLayoutManager);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(specieList.getContext(), mLayoutManager.getOrientation());
        specieList.addItemDecoration(mDividerItemDecoration);

        // null skips the name filter, so the list starts with every species.
        mAdapter = new ItemRecyclerViewAdapter(getData(null));
        specieList.setAdapter(mAdapter);

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence query, int i, int before, int count) {
                // A new query runs on every keystroke; typing "ca" and then "cat" replaces the
                // results twice, each time with the species whose names contain the typed text.
                mAdapter.updateData(getData(query.toString()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Acts only when some view has focus, because that view's window token is needed to address
     * the input method.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private RealmResults<Species> getData(String query) {
        RealmQuery<Species> realmQuery = realm.where(Species.class);

        // Null or empty text means no filter, so clearing the box brings back every species.
        if (query != null && !query.isEmpty()) {
            // Case.INSENSITIVE lets "Cat" match a query of "CAT" or "at".
            realmQuery.contains("name", query, Case.INSENSITIVE);
        }
        // Sorting after the filter keeps every result set in alphabetical order.
        realmQuery.sort("name");
        return realmQuery.findAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The result uses INTENT_SEARCH_SPECIE, the same key under which SearchActivity reads and
     * returns a species id.
     */
    private void updateCurrent(long id, String name) {
        this.currentSpecie = id;

        hideSoftKeyboard();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(Constants.INTENT_SEARCH_SPECIE, this.currentSpecie);
        resultIntent.putExtra(Constants.INTENT_SEARCH_SPECIE_NAME, name);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private class ItemRecyclerViewAdapter
            extends RealmRecyclerViewAdapter<Species, ItemRecyclerViewAdapter.ItemViewHolder> {

        ItemRecyclerViewAdapter(OrderedRealmCollection<Species> collection) {
            // true turns on automatic updates, so the adapter also refreshes when the current
            // results change in Realm.
            super(collection, true);
        }

        @Override
        public SelectSpecieActivity.ItemRecyclerViewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.animalitem, parent, false);
            return new SelectSpecieActivity.ItemRecyclerViewAdapter.ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final SelectSpecieActivity.ItemRecyclerViewAdapter.ItemViewHolder holder, int position) {
            final Species item = getItem(position);
            String name = item.getName();
            holder.name.setText(name);

            // Only the row matching currentSpecie shows the check; GONE clears a check left on a
            // recycled holder.
            if(item.getId() == currentSpecie) {
                holder.infoStatus.setVisibility(View.VISIBLE);
                holder.infoStatus.setImageResource(R.drawable.ic_check);
            } else {
                holder.infoStatus.setVisibility(View.GONE);
            }

            // The listener captures this row's item, so each bind replaces the one from the
            // holder's previous position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateCurrent(item.getId(), item.getName());
                }
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            View container;

            private TextView name;
            private ImageView infoStatus;

            ItemViewHolder(View itemView) {
                super(itemView);

                container = itemView;

                name = container.findViewById(R.id.name);
                infoStatus = container.findViewById(R.id.infoStatus);
            }
        }
    }
}
