/*
 * Home screen that shows the stored username and email, lists the farms stored in Realm and opens
 * the other screens. Tapping a farm saves it as the last used farm and opens the action screen
 * with its id. Unless the guide is hidden in Config, a queue of three showcase overlays points in
 * turn at the list, add and shot buttons. The Realm opened at construction backs the live farm
 * list and is closed in onDestroy.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";

    RecyclerView list;
    ItemRecyclerViewAdapter mAdapter;

    TextView name, info;
    /**
     * Must stay open as long as the adapter holds the farm results, because those results read
     * through it; onDestroy closes it.
     */
    private Realm realm = Realm.getDefaultInstance();

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuhome, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones that are not handled.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            toSettings();
        } else if (id == R.id.action_notifiche) {
            toNotifiche();
        }

        return true;
    }

    private void toNotifiche() {
        final Intent intent = new Intent(getApplicationContext(), NotificheActivity.class);

        startActivity(intent);
    }

    private void toSettings() {
        final Intent intent = new Intent(getApplicationContext(), SettingActivity.class);

        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        //User variable
        String username = Config.getKeyStringValue(Config.KEY_USER_USERNAME);
        String email = Config.getKeyStringValue(Config.KEY_USER_EMAIL);

        //recupero l'username
        name = findViewById(R.id.name);
        info = findViewById(R.id.info);
        name.setText(username);
        info.setText(email);

        //mostro la lista delle fattorie

        list = findViewById(R.id.listaFarm);
        // A fixed size lets RecyclerView skip measuring itself again when items change.
        list.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(lm);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(),
                lm.getOrientation());
        list.addItemDecoration(dividerItemDecoration);
        // The second constructor argument, true, makes the adapter follow Realm change
        // notifications, so farms added or removed elsewhere appear without reloading.
        mAdapter = new ItemRecyclerViewAdapter(Farm.getAllFarms(realm));
        list.setAdapter(mAdapter);

        // The queue shows the overlays one after another, each pointing at its own button.
        if (!Config.isHideGuide()) {
            FancyShowCaseView fancyShowCaseView = Utils.createGuide(this, R.string.guideHome1, R.id.menu_list);
            FancyShowCaseView fancyShowCaseView2 = Utils.createGuide(this, R.string.guideHome2, R.id.menu_add);
            FancyShowCaseView fancyShowCaseView3 = Utils.createGuide(this, R.string.guideHome3, R.id.menu_shot);
            FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue()
                    .add(fancyShowCaseView)
                    .add(fancyShowCaseView2)
                    .add(fancyShowCaseView3);
            fancyShowCaseQueue.show();
        }


        findViewById(R.id.menu_list).setOnClickListener(v -> {
            final Intent intent = new Intent(getApplicationContext(), AnimalListActivity.class);

            startActivity(intent);
        });

        findViewById(R.id.menu_shot).setOnClickListener(v -> {
            final Intent intent = new Intent(getApplicationContext(), ScanFrameActivity.class);

            startActivity(intent);
        });


        findViewById(R.id.menu_add).setOnClickListener(v -> {
            final Intent intent = new Intent(getApplicationContext(), AnimalEditActivity.class);

            startActivity(intent);
        });

        findViewById(R.id.menu_sync).setOnClickListener(v -> {
            final Intent intent = new Intent(getApplicationContext(), SyncActivity2.class);

            startActivity(intent);
        });

        findViewById(R.id.boxAccount).setOnClickListener(v->{
            final Intent intent = new Intent(HomeActivity.this, UserProfileActivity2.class);
            startActivity(intent);
        });

        findViewById(R.id.newFarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when Constants.isavailabile is true; otherwise the tap
                // does nothing. Its positive button opens the portal page in a browser.
                if(Constants.isavailabile){
                    new androidx.appcompat.app.AlertDialog.Builder(HomeActivity.this)
                            .setTitle(R.string.createFarmTitle)
                            .setMessage(R.string.createFarmContent)
                            .setPositiveButton(R.string.createFarmTitle, (dialog,wich)->{
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example"));
                                startActivity(browserIntent);

                            })
                            .setNegativeButton(R.string.close, (dialog,wich)->{

                            })
                            .create().show();
                }
            }
        });
    }

    /**
     * Saves the farm as the last used one before opening the action screen, which receives the
     * farm id in INTENT_ID.
     */
    private void selectFarm(Farm item) {
        Config.setLastUsedFarm(item.getId());

        final Intent intent = new Intent(this, SelectActionActivity.class);

        intent.putExtra(Constants.INTENT_ID, item.getId());

        startActivity(intent);
    }

    /**
     * Binds each Farm row to its name and logo. getItem reads from the live results, so positions
     * follow Realm updates.
     */
    private class ItemRecyclerViewAdapter extends RealmRecyclerViewAdapter<Farm, ItemRecyclerViewAdapter.ItemViewHolder> {

        ItemRecyclerViewAdapter(OrderedRealmCollection<Farm> data) {
            super(data, true);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_farm_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final Farm item = getItem(position);

            holder.name.setText(item.getName());

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectFarm(item);
                }
            });

            // A farm with a logo URL loads it with the memory cache skipped and the bundled logo
            // as a placeholder; any other farm shows the bundled logo directly.
            if(item.getLogoUrl() != null) {
                Picasso.with(getApplicationContext()).load(item.getLogoUrl())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit().centerInside()
                        .placeholder(R.drawable.logo)
                        .into(holder.farmImage);
            }else {
                Picasso.with(getApplicationContext()).load(R.drawable.logo)
                        .fit().centerInside()
                        .into(holder.farmImage);
            }

            // This listener replaces the one set above; both call selectFarm with the same item.
            holder.container.setOnClickListener(v -> {
                selectFarm(item);
            });
        }

        /**
         * Holds the row's root as the click target, plus its name and image views, which are
         * looked up once per row.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            View container;
            private TextView name;
            private ImageView farmImage;

            ItemViewHolder(View view) {
                super(view);

                container = view;
                name = view.findViewById(R.id.farmName);
                farmImage = view.findViewById(R.id.farmImage);
            }
        }
    }
}
