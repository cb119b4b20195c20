/*
 * Shows every stored Notifiche row in a list, newest first. The adapter is backed by Realm and
 * refreshes itself when rows change. The activity owns one Realm instance from construction until
 * onDestroy, and getData queries it. The adapter binds each row to a localised label chosen by its
 * type plus a formatted time, and onResume swaps in a fresh query result.
 */
package com.f4t.snapanimal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Notifiche;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotificheActivity extends AppCompatActivity {
    RecyclerView animalList;
    /**
     * Opened when the activity object is created and closed in onDestroy. The RealmResults given
     * to the adapter can only be read while it stays open.
     */
    private Realm realm = Realm.getDefaultInstance();
    ItemRecyclerViewAdapter mAdapter;


    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifiche);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        animalList = findViewById(R.id.animalList);
        animalList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        animalList.setLayoutManager(layoutManager);


        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(animalList.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.horizontal_divider));
        animalList.addItemDecoration(dividerItemDecoration);

        // Passing the live results lets the list follow the inserts and time updates made by
        // NotificationReceiver without a manual refresh.
        mAdapter = new ItemRecyclerViewAdapter(getData());
        animalList.setAdapter(mAdapter);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the adapter's collection with a newly sorted query each time the screen returns
        // to the foreground.
        mAdapter.updateData(getData());


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, so the event is reported as handled even when it is not the
        // home button.
        return true;
    }


    /**
     * Deletes every Notifiche row inside one transaction; the auto-updating adapter then shows an
     * empty list.
     */
    private void removeAll(){
        realm.beginTransaction();
        RealmResults<Notifiche> result=realm.where(Notifiche.class).findAll();
        result.deleteAllFromRealm();
        realm.commitTransaction();
    }

    private RealmResults<Notifiche> getData() {
        RealmQuery<Notifiche> query = realm.where(Notifiche.class);

        // Sorted by time descending, so an entry whose time NotificationReceiver moved forward
        // jumps to the top.
        query.sort(new String[]{"time"},new Sort[]{Sort.DESCENDING});
        return query.findAll();

    }

    private String getDate(long millis){
        // Formats in the device's default time zone. For example, 0 ms gives 01-01-1970 00:00:00
        // when that zone is UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatter.format(calendar.getTime());
    }

    private class ItemRecyclerViewAdapter extends RealmRecyclerViewAdapter<Notifiche, ItemRecyclerViewAdapter.ItemViewHolder> {
        ItemRecyclerViewAdapter(OrderedRealmCollection<Notifiche> data) {
            // true turns on auto-update, so the list redraws itself when the underlying results
            // change.
            super(data, true);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notificheitem, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int i) {
            final Notifiche item = getItem(i);

            // Maps the stored type to its string resource; a type matching none of the six
            // constants leaves the label empty.
            String a="";
            if(item.getSezione()==Notifiche.lastAccess){
                a=getString(R.string.lastAccess);
            }else if(item.getSezione()==Notifiche.noAcquisition){
                a=getString(R.string.noAcquisition);
            }else if(item.getSezione()==Notifiche.lastIdentification){
                a=getString(R.string.lastIdentification);
            }else if(item.getSezione()==Notifiche.notSync){
                a=getString(R.string.notSync);
            }else if(item.getSezione()==Notifiche.lastAcquisition){
                a=getString(R.string.lastAcquisition);
            }else if(item.getSezione()==Notifiche.noImage){
                a=getString(R.string.noImage);
            }

            holder.info.setText(getDate(item.getTime()));
            holder.name.setText(a);
            holder.container.setOnClickListener(v -> {
            });

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            View container;
            private TextView name;

            private TextView info;

            private ImageView animalImage;


            ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView;

                name = itemView.findViewById(R.id.name);
                animalImage = itemView.findViewById(R.id.animalImage);

                info = itemView.findViewById(R.id.info);

            }
        }

    }

}
