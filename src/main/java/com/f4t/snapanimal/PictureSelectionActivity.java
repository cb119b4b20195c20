/*
 * Lists the pending pictures of one animal, picked by the uuid in the starting intent, as a
 * two-column grid where taps toggle a selection. The delete button removes each selected picture
 * from Realm. The sync button or menu action asks ForegroundSyncService2 to upload that animal's
 * pictures. While the screen is in the foreground, a local broadcast receiver handles the
 * service's progress actions by rebuilding the list or showing a toast. The items list is the
 * adapter's only data, so every change rebuilds it and then calls notifyDataSetChanged.
 */
package com.f4t.snapanimal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.service.ForegroundSyncService2;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectionActivity extends AppCompatActivity {

    ImageView sync;
    ImageView delete;

    ItemRecyclerViewAdapter adpt;

    RecyclerView list;
    Animal currentAnimal;
    /**
     * Opened when the activity is created and closed in onDestroy; every query and delete on this
     * screen goes through it.
     */
    private final Realm realm = Realm.getDefaultInstance();
    private BroadcastReceiver receiver;

    /**
     * Selection flags live only in these Item objects, so every rebuild by updateList clears all
     * selections.
     */
    List<Item> items = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_selection);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The animal's uuid. The title is first set to the raw uuid and then replaced with the
        // identifier of the animal loaded from it.
        String uid = getIntent().getStringExtra(Constants.INTENT_ID);

        TextView titolo = findViewById(R.id.titolo);

        titolo.setText(uid);


        sync = findViewById(R.id.sync);
        delete = findViewById(R.id.delete);
        currentAnimal = Animal.loadByUuid(realm, uid);

        titolo.setText("Animale: " + currentAnimal.getIdentifier());

        list = findViewById(R.id.list);
        list.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this,2);
        list.setLayoutManager(layoutManager);

        adpt = new ItemRecyclerViewAdapter();
        list.setAdapter(adpt);

        updateList();


        // Requests an upload for the whole animal; the current selection is not passed to the
        // service.
        sync.setOnClickListener(v -> {

            startUpload(currentAnimal.getUuid());


        });
        // removes every selected picture
        delete.setOnClickListener(v -> {

            // Each selected picture is deleted in its own transaction. The list is then rebuilt
            // from Realm, so removed pictures disappear and the remaining selections reset.
            for(Item item:items){
                if(item.selected){
                    Picture picture = Picture.loadByUuid(realm, item.uid);


                    realm.beginTransaction();
                    picture.deleteFromRealm();
                    realm.commitTransaction();
                }
            }
            updateList();



        });

        // The done and item-done actions both rebuild the list, and the limit action shows a long
        // toast with R.string.limit.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                if( Constants.BROADCAST_ACTION_DONE.equals(intent.getAction()) )
                {
                    stopFromService();
                }else if(Constants.BROADCAST_ACTION__LIMIT.equals(intent.getAction())){
                    Toast.makeText(PictureSelectionActivity.this.getApplicationContext(),R.string.limit, Toast.LENGTH_LONG)
                            .show();
                }else if(Constants.BROADCAST_ACTION_ITEM_DONE.equals(intent.getAction())){
                    Toast.makeText(PictureSelectionActivity.this.getApplicationContext(),"uploades", Toast.LENGTH_SHORT)
                            .show();

                    updateList();

                }
            }
        };
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_sync:
                startUpload(currentAnimal.getUuid());
                break;
            default:
                break;

        }
        return true;
    }



    /**
     * Starts ForegroundSyncService2 with action "start", the animal uuid under INTENT_ID and
     * INTENT_SYNC_ANIMAL set to 1. The service reports back through the broadcasts registered in
     * onResume.
     */
    private void startUpload(String uid) {

        Intent intent = new Intent(getApplicationContext(), ForegroundSyncService2.class);
        intent.setAction("start");
        intent.putExtra(Constants.INTENT_ID, uid);
        intent.putExtra(Constants.INTENT_SYNC_ANIMAL, 1);

        startService(intent);

    }

    private void stopFromService() {
        updateList();

    }



    @Override
    protected void onResume()
    {
        super.onResume();

        // The anonymous IntentFilter subclass adds the three actions in its initializer.
        // Registering here and unregistering in onPause means progress is only handled while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance( this ).registerReceiver(receiver, new IntentFilter() {{
            addAction(Constants.BROADCAST_ACTION_DONE);
            addAction(Constants.BROADCAST_ACTION_ITEM_DONE);
            addAction(Constants.BROADCAST_ACTION__LIMIT);
        }});
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);

        super.onPause();
    }

    /**
     * Snapshot of one picture for the grid: its uuid, the file to load, isVideo as 1 for the video
     * direction or else 0, and the status copied from Picture. Only selected changes after
     * construction.
     */
    static class Item {
        private final String uid;
        private final File thumb;
        private final int isVideo;
        private final int status;
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        private boolean selected=false;

        public Item(String uid, File thumb, int isVideo,int status) {
            this.uid = uid;
            this.thumb = thumb;
            this.isVideo = isVideo;
            this.status = status;
        }

        public String getUid() {
            return uid;
        }

        public File getThumb() {
            return thumb;
        }

        public int getIsVideo() {
            return isVideo;
        }

        public int getStatus() {
            return status;
        }
    }


    /**
     * Each thumbnail is looked up as the external pictures directory, then THUMBNAILS_DIR, then
     * the picture's file name. For example, a picture at .../IMG_1.jpg maps to
     * THUMBNAILS_DIR/IMG_1.jpg.
     */
    private void updateList(){
        items = new ArrayList<>();
        for (Picture picture : Picture.getPendingByAnimal(realm, currentAnimal)) {

            File pictureFile = new File(picture.getPath());
            File thumb = new File(getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.THUMBNAILS_DIR);
            thumb = new File(thumb, pictureFile.getName());
            int video= 0;
            if( picture.getDirection()==Constants.PICTURE_DIRECTION_VIDEO ) {
                video = 1;
            }
            // The thumbnail where one was made, else the picture itself.
            items.add(new Item(picture.getUuid(), thumb.exists() ? thumb : pictureFile, video,picture.getStatus()));

        }
        // Needed because the adapter reads items directly and keeps no copy of it.
        adpt.notifyDataSetChanged();
    }

    private class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder> {
        ItemRecyclerViewAdapter() {

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.slide_list, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int i) {
            final Item item = items.get(i);

            // Picasso loads either the thumbnail or the full picture file and shows the
            // placeholder until the image is decoded.
            Picasso.with(PictureSelectionActivity.this.getApplicationContext())
                    .load(item.getThumb())
                    .placeholder( R.drawable.ic_muu_black )
                    .into(holder.imageView);



            // The transparent drawable clears a check mark left over from a recycled holder.
            if(item.isSelected()){
                holder.infoStatus.setImageResource(R.drawable.ic_check);
            }
            else {
                holder.infoStatus.setImageResource(R.drawable.bg_transparent);
            }

            // toggles the selection of the picture
            holder.container.setOnClickListener(v -> {

                // Flips the flag on the Item at this position and redraws the whole grid so the
                // mark updates.
                items.get(i).setSelected(!item.isSelected());
                adpt.notifyDataSetChanged();

            });

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            View container;

            private TextView status;

            private ImageView imageView;
            private ImageView infoStatus;

            private ImageView delete;

            ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                infoStatus = itemView.findViewById(R.id.infoStatus);

                imageView = itemView.findViewById(R.id.animalImage);

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Deletes one picture by uuid in a transaction, then rebuilds the list from Realm.
     */
    private void delete(String uid) {
        Picture picture = Picture.loadByUuid(realm, uid);


        realm.beginTransaction();
        picture.deleteFromRealm();
        realm.commitTransaction();
        updateList();

    }



    @Override
    public void onDestroy() {
        // Closed after the last use; the receiver has already been unregistered by onPause.
        realm.close();
        super.onDestroy();
    }
}
