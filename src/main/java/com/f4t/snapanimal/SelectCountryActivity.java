/*
 * Lets the user pick a country from a name-sorted Realm list and returns the choice to the caller.
 * The id of the current country arrives as INTENT_ID and that row shows a check. Tapping a row
 * calls updateCurrent, which hides the keyboard, sets RESULT_OK with the country's id and name and
 * finishes. The adapter is built on live Realm results, so rows follow changes to the stored
 * countries while the screen is open.
 */
package com.f4t.snapanimal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Country;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class SelectCountryActivity extends AppCompatActivity {

    private Realm realm = Realm.getDefaultInstance();
    /**
     * Id of the row to mark; -1 when the caller sends none.
     */
    long currentItem = -1;

    ItemRecyclerViewAdapter mAdapter;

    @Override
    public void onDestroy() {
        realm.close();

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.list);
        // Read before the adapter is created, so the first bind already marks the right row.
        currentItem = getIntent().getLongExtra(Constants.INTENT_ID, -1);

        list.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(SelectCountryActivity.this.getApplicationContext());
        list.setLayoutManager(mLayoutManager);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(list.getContext(), mLayoutManager.getOrientation());
        list.addItemDecoration(mDividerItemDecoration);

        // Starts with every country, sorted by name.
        mAdapter = new ItemRecyclerViewAdapter(getData(null));
        list.setAdapter(mAdapter);
    }

    /**
     * Returns every stored country sorted by name, as live results the adapter can follow.
     */
    private RealmResults<Country> getData(String query) {
        RealmQuery<Country> realmQuery = realm.where(Country.class);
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
     * Acts only when some view has focus, because that view's window token is needed to address
     * the input method.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Returns the tapped country under INTENT_ITEM_ID and INTENT_ITEM_NAME with RESULT_OK and
     * closes the screen.
     */
    private void updateCurrent(long id, String name) {
        this.currentItem = id;

        hideSoftKeyboard();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(Constants.INTENT_ITEM_ID, this.currentItem);
        resultIntent.putExtra(Constants.INTENT_ITEM_NAME, name);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private class ItemRecyclerViewAdapter
            extends RealmRecyclerViewAdapter<Country, ItemRecyclerViewAdapter.ItemViewHolder> {

        ItemRecyclerViewAdapter(OrderedRealmCollection<Country> collection) {
            // true turns on automatic updates, so the adapter listens to Realm changes and
            // refreshes its rows itself.
            super(collection, true);
        }

        @Override
        public SelectCountryActivity.ItemRecyclerViewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use the animalitem layout; false leaves attaching the row to the RecyclerView.
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.animalitem, parent, false);
            return new SelectCountryActivity.ItemRecyclerViewAdapter.ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final SelectCountryActivity.ItemRecyclerViewAdapter.ItemViewHolder holder, int position) {
            final Country item = getItem(position);
            String name = item.getName();
            holder.name.setText(name);

            // Only the row whose id equals currentItem shows the check; the others use GONE, which
            // also clears a check left on a recycled holder.
            if(item.getId() == currentItem) {
                holder.infoStatus.setVisibility(View.VISIBLE);
                holder.infoStatus.setImageResource(R.drawable.ic_check);
            } else {
                holder.infoStatus.setVisibility(View.GONE);
            }

            // The listener captures this row's item, so each bind replaces the one set for the
            // holder's previous position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateCurrent(item.getId(), item.getName());
                }
            });
        }

        /**
         * Holds the row's name and status views so binding does not search the layout again.
         */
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
