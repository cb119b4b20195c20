/*
 * Shows a searchable list of the animals that belong to the last used farm, read through one Realm
 * instance that the activity opens when it is constructed and closes in onDestroy. getData builds
 * the query from the farm and the current search text. The adapter gets a fresh result from
 * onCreate, from every keystroke, from onResume and from each local done-item broadcast. The
 * receiver is created in onCreate, so it exists before onResume registers it, and onPause
 * unregisters it. Each row shows the animal's identifier, its photo count and one picture.
 */
package com.f4t.snapanimal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Lists the animals of the last used farm, narrowed by the search box and sorted by identifiers.
 * Tapping a row opens that animal's profile, or in select mode (extra "mode" = "select") returns
 * its uuid as "intent_id" to the caller.
 */
public class AnimalListActivity extends AppCompatActivity {

    private static final String TAG = "AnimalListActivity";

    RecyclerView animalList;
    EditText search;
    ItemRecyclerViewAdapter mAdapter;
    /**
     * Current search text; the empty string means no text filter, so getData then returns every
     * animal of the farm.
     */
    String name = "";

    /**
     * Created with the activity and shared by getData and the adapter's per-row lookups; results
     * read from it stop being usable once onDestroy closes it.
     */
    private Realm realm = Realm.getDefaultInstance();

    /**
     * Farm whose animals are listed; set once in onCreate and read by every getData call.
     */
    private Farm farm;

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }


    // region Main override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* FARM */
        long farmId = Config.getLastUsedFarm();
        // If the stored farm id no longer resolves, the default farm is used and stored as the
        // last used farm, so later screens agree on it.
        farm = Farm.loadById(realm, farmId);
        if (farm == null) {
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }
        if (farm == null) {
            finish();
        }
        setTitle(farm.getName());
        /* RECYCLER VIEW */
        animalList = findViewById(R.id.animalList);
        // Row changes never resize the RecyclerView itself, which lets it skip a full layout pass
        // when the data is updated.
        animalList.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        animalList.setLayoutManager(mLayoutManager);

        // The divider follows the layout manager's orientation, vertical by default, and draws the
        // app's own horizontal divider drawable between rows.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(animalList.getContext(), ((LinearLayoutManager) mLayoutManager).getOrientation());
        itemDecorator.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.horizontal_divider));
        animalList.addItemDecoration(itemDecorator);

        // The first result uses the empty search text, so every animal of the farm is shown until
        // the user types.
        mAdapter = new ItemRecyclerViewAdapter(getData());
        animalList.setAdapter(mAdapter);
        /* BROADCAST RECEIVER */
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the done-item action refreshes the list; the filter built in onResume
                // admits only that action anyway.
                if (Constants.BROADCAST_ACTION_DONE_ITEM.equals(intent.getAction())) {
                    mAdapter.updateData(getData());
                }
            }
        };

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence c, int i, int i1, int i2) {
                // Runs on every edit, so each keystroke re-runs the query: typing "Be" queries
                // once for "B" and again for "Be".
                name = c.toString();
                mAdapter.updateData(getData());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        /* MENU */

        findViewById(R.id.menu_home).setOnClickListener(clicked -> startActivity(new Intent(getApplicationContext(), HomeActivity.class)));

        findViewById(R.id.menu_shot).setOnClickListener(clicked -> startActivity(new Intent(getApplicationContext(), ScanFrameActivity.class)));

        findViewById(R.id.menu_add).setOnClickListener(clicked -> startActivity(new Intent(getApplicationContext(), AnimalEditActivity.class)));

        findViewById(R.id.menu_sync).setOnClickListener(clicked -> startActivity(new Intent(getApplicationContext(), SyncActivity2.class)));

    }

    // endregion

    // region Realm

    private RealmResults<Animal> getData() {
        // Builds the list query in this order: the farm filter, then an optional text group, then
        // the sort.
        RealmQuery<Animal> realmQuery = realm.where(Animal.class);

        realmQuery.equalTo("farm.id", farm.getId());

        if (name != null && !name.isEmpty()) {
            // The group keeps the three OR terms together so they are ANDed as one unit with the
            // farm filter; for example "12" matches an animal whose idNumber is "A120" or whose
            // name is "bella12", ignoring case, but only within this farm.
            realmQuery.beginGroup().contains("name", name, Case.INSENSITIVE).or().contains("idNumber", name, Case.INSENSITIVE).or().contains("nationalAnimalId", name, Case.INSENSITIVE).endGroup();
        }

        // Sorted by nationalAnimalId, with ties broken by idNumber and then by name, all
        // ascending.
        realmQuery.sort(new String[]{
                "nationalAnimalId", // propriety name
                "idNumber", // propriety name
                "name" // propriety name
        },
                new Sort[]{
                        Sort.ASCENDING,
                        Sort.ASCENDING,
                        Sort.ASCENDING
                });
        // findAll runs synchronously on this thread and returns a live result that the adapter
        // follows.
        return realmQuery.findAll();
    }

    // endregion

    // region Lifecycle overrides

    @Override
    protected void onResume() {
        // Each return to the front re-runs the query with the current search text before listening
        // for broadcasts again.
        super.onResume();
        /* REALM */
        mAdapter.updateData(getData());
        /* BROADCAST RECEIVER */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_ACTION_DONE_ITEM);
        // Registration here pairs with the unregister in onPause, so the receiver is active only
        // between resume and pause and is not registered twice.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((receiver), filter);
    }

    @Override
    public void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    // endregion

    // region Inner Classes

    private class ItemRecyclerViewAdapter
            extends RealmRecyclerViewAdapter<Animal, ItemRecyclerViewAdapter.ItemViewHolder> {

        /**
         * Holder caching the row's views so binding does not repeat findViewById; container is the
         * whole row and receives the click.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            View container;
            private TextView name;
            private ImageView animalImage;
            private TextView info;

            ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                name = itemView.findViewById(R.id.name);
                animalImage = itemView.findViewById(R.id.animalImage);
                info = itemView.findViewById(R.id.info);

            }
        }

        ItemRecyclerViewAdapter(OrderedRealmCollection<Animal> data) {
            // The true flag makes the adapter listen to the Realm result and redraw on changes, in
            // addition to the explicit updateData calls.
            super(data, true);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated without attaching, because the RecyclerView adds the row itself.
            View v = layoutInflater.inflate(R.layout.animalitem2, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // get data from your data set at this position
            // replace the contents of the view with that element
            /* DATA */
            final Animal itemDataModel = getItem(position);
            AnimalImage.getByAnimal(realm, itemDataModel).size();

            holder.name.setText(itemDataModel.getIdentifier());
            // do it on click event (on holder.container)
            holder.container.setOnClickListener(view -> {
                // In select mode the caller (a capture screen) gets the chosen animal back.
                if ("select".equals(getIntent().getStringExtra("mode"))) {
                    // The uuid goes back under Constants.INTENT_ID, and the return after finish
                    // keeps the profile screen from also opening in this mode.
                    setResult(RESULT_OK, new Intent().putExtra(Constants.INTENT_ID, itemDataModel.getUuid()));
                    finish();
                    return;
                }
                // Outside select mode the tap opens the profile of this row's animal, which that
                // screen looks up by uuid.
                Intent i = new Intent(getApplicationContext(), AnimalProfileActivity.class);
                i.putExtra(Constants.INTENT_ID, itemDataModel.getUuid());
                startActivity(i);
            }
            );

            // Zero photos colours the label with R.color.rosso and any other count with
            // R.color.verde; for example 3 gives "3 files" in R.color.verde.
            int size = itemDataModel.getPhotoCountTotal(realm);
            if (size == 0) {
                holder.info.setTextColor(getResources().getColor(R.color.rosso));
            } else {
                holder.info.setTextColor(getResources().getColor(R.color.verde));
            }
            holder.info.setText(size + " files");

            // Only the first stored image of the animal feeds the fallback branches below.
            AnimalImage img = AnimalImage.getFirstByAnimal(realm, itemDataModel);

            // Picture source in order of preference: the animal's photo URL, then the first
            // image's Base64 data, then the first image's URL, and otherwise the built-in animal
            // drawable; every branch sets a picture, so a recycled row does not keep the previous
            // animal's one.
            if (itemDataModel.getPhotoUrl() != null && !itemDataModel.getPhotoUrl().isEmpty()) {
                Log.wtf("profile1",itemDataModel.getPhotoUrl());

                // NO_CACHE makes Picasso skip its memory cache, so a changed picture at the same
                // URL is loaded again.
                Picasso.with(getApplicationContext())
                        .load(itemDataModel.getPhotoUrl())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.ic_animal)
                        .into(holder.animalImage);
            } else if ((img != null) && (!img.getImg().isEmpty())) {
                // The stored string is decoded from Base64 to bytes, decoded to a bitmap on the
                // main thread, and redrawn turned by 90 degrees with filtering.
                byte[] imgData = Base64.decode(img.getImg(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                holder.animalImage.setImageBitmap(bmp);
            } else if (img != null && !img.getUrl().isEmpty()) {
                Log.wtf("profile2",img.getUrl());
                Picasso.with(getApplicationContext())
                        .load(img.getUrl())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.ic_animal)
                        .into(holder.animalImage);
            } else {
                Log.wtf("profile3","default");
                Picasso.with(getApplicationContext())
                        .load(R.drawable.ic_animal)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.ic_animal)
                        .into(holder.animalImage);
            }

        }

    }

    // endregion

    // region BroadcastReceiver members

    private BroadcastReceiver receiver;

    // endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back; every item is reported as handled because true is
        // returned for all ids.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

}
