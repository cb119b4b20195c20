/*
 * Shows the pictures taken in the scanning screen and lets the user pick which ones to send on for
 * identification. Each time the screen resumes, pending is reloaded from Realm with every
 * ScanPicture whose status is STATUS_TAKEN, and the adapter draws it in a two-column grid from the
 * file named after its uuid in the temporary scan folder. Tapping a cell flips that picture's
 * selected flag. The identify button then deletes the unselected records and the files not in the
 * selection, opens ScanResultActivity when anything is left, and reloads the grid.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.ScanPicture;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class ScanActivity extends AppCompatActivity {

    ItemRecyclerViewAdapter mAdapter;
    RecyclerView list;

    /**
     * One Realm instance is opened when the activity is built and closed in onDestroy; both the
     * list query and the deletions go through it.
     */
    private final Realm realm = Realm.getDefaultInstance();
    /**
     * Read by the adapter for counts and cells; it must be replaced and followed by
     * notifyDataSetChanged whenever records are added or deleted.
     */
    ArrayList<ScanPicture> pending = new ArrayList<>();

    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * ScanFrameActivity writes pictures to this same folder, one file per picture named with its
     * uuid plus ".jpg".
     */
    File imagesDirOut = new File(documents, Constants.dirTempScanImages);


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.snap));
        // Created up front so that listFiles and the image loads below find a folder to look in.
        if (!imagesDirOut.exists()) {
            imagesDirOut.mkdir();
        }

        list = findViewById(R.id.list);
        list.setHasFixedSize(true);
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        list.setLayoutManager(glm);

        mAdapter = new ItemRecyclerViewAdapter();
        list.setAdapter(mAdapter);

        if (!Config.isHideGuide()) {
            FancyShowCaseView guide1Identify = Utils.createGuide(this, R.string.guideIdentify1, R.id.identifica);
            new FancyShowCaseQueue()
                    .add(guide1Identify)
                    .show();
        }

        findViewById(R.id.identifica).setOnClickListener(v -> {

            List<String> selected = new ArrayList<>();

            // With no pending pictures the button does nothing: no transaction, no file cleanup,
            // no navigation.
            if (pending != null && pending.size() > 0) {
                realm.beginTransaction();
                boolean couldIdentify = false;

                // Unselected pictures are removed, selected ones are kept for identification
                for (ScanPicture p : pending) {
                    if (!p.isSelected()){
                        p.deleteFromRealm();
                    }else{
                        selected.add(p.getUuid()+".jpg");
                        couldIdentify = true;
                    }
                }
                realm.commitTransaction();

                // Any file in the folder whose name is not a selected picture's name is deleted,
                // whatever record it belonged to. For example, with A selected, B unselected and
                // files A.jpg and B.jpg, only A.jpg is kept.
                File[] files = imagesDirOut.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String name = f.getName();
                        Log.wtf("ScanActivity", name);
                        if (!selected.contains(name)){
                            f.delete();
                        }
                    }
                }

                // The result screen opens only when at least one picture was selected; otherwise
                // the user stays here with an emptier grid.
                if (couldIdentify){
                    Intent intent = new Intent(this, ScanResultActivity.class);
                    startActivity(intent);
                }
                // pending still holds the objects deleted above, so it is rebuilt from Realm
                // before the adapter redraws.
                pending = getData();
                mAdapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        pending = getData();
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Copies the live query results into a plain list that the adapter indexes by position; the
     * elements are the same Realm-managed objects.
     */
    private ArrayList<ScanPicture> getData() {
        RealmResults<ScanPicture> things = realm.where(ScanPicture.class)
                .equalTo("status", ScanPicture.STATUS_TAKEN).findAll();
        ArrayList<ScanPicture> result = new ArrayList<>();
        for (ScanPicture scanPicture : things) {
            result.add(scanPicture);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu item is passed on; only the home arrow acts,
        // going back.
        return true;
    }



    private class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.animalitem_scan, viewGroup, false);
            return new ItemViewHolder(view);
        }



        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            ScanPicture p = pending.get(position);
            // The check icon marks a selected picture; the transparent drawable clears a recycled
            // cell.
            if(p.isSelected())
                holder.infoStatus.setImageResource(R.drawable.ic_check);
            else
                holder.infoStatus.setImageResource(R.drawable.bg_transparent);

            String  fileName = p.getUuid() + ".jpg";
            File f = new File(imagesDirOut, fileName);

            // Without a file on disk the cell shows the generic animal drawable. NO_CACHE makes
            // Picasso skip its memory cache, so the file is read again on each bind.
            if(f.exists()) {

                Picasso.with(getApplicationContext())
                        .load(f)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.ic_animal)
                        .into(holder.animalImage);
            }else{
                Picasso.with(getApplicationContext())
                        .load(R.drawable.ic_animal)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.ic_animal)
                        .into(holder.animalImage);
            }

            // Flips the selection and redraws the whole grid so that the check icon follows the
            // new state.
            holder.container.setOnClickListener(v -> {
                pending.get(position).setSelected(!p.isSelected());
                mAdapter.notifyDataSetChanged();
            });
        }


        @Override
        public int getItemCount() {
            return pending.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            View container;
            private ImageView animalImage;
            private ImageView infoStatus;

            ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                animalImage = itemView.findViewById(R.id.animalImage);
                infoStatus = itemView.findViewById(R.id.infoStatus);
            }
        }
    }
}
