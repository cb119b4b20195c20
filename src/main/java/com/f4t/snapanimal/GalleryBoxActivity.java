/*
 * Shows one animal's gallery as a three-column grid of tiles. Each resume rebuilds a single mixed
 * list from Realm, with the local Picture records first and then the downloaded AnimalImage
 * records. The adapter tells the two apart with instanceof. A picture is loaded from its file
 * through Picasso and opens GalleryActivity. An image is decoded from base64 and turned a quarter
 * turn, or fetched by url when its data does not decode, and opens GallerySingleActivity. Each
 * tile passes its id to the screen it opens. The Realm instance opened at construction is closed
 * in onDestroy.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Picture;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of one animal's gallery: its local pictures, opened in GalleryActivity, and the images
 * downloaded from the server, opened in GallerySingleActivity. intent_id carries the animal uuid.
 */
public class GalleryBoxActivity extends AppCompatActivity {

    /**
     * Opened when the activity object is built and closed in onDestroy; every Realm read below
     * uses it.
     */
    private final Realm realm = Realm.getDefaultInstance();
    private Animal currentAnimal;
    /**
     * Any item that is not a Picture is cast to AnimalImage in onBindViewHolder, so only those two
     * types may be added.
     */
    private final List<Object> items = new ArrayList<>();
    private ItemRecyclerViewAdapter adpt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_box);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentAnimal = Animal.loadByUuid(realm, getIntent().getStringExtra(Constants.INTENT_ID));
        // Without an animal the screen closes before the adapter is made, which is why onResume
        // checks currentAnimal before touching adpt.
        if (currentAnimal == null) {
            finish();
            return;
        }
        setTitle(currentAnimal.getIdentifier());

        RecyclerView list = findViewById(R.id.list);
        // Three tiles per row.
        list.setLayoutManager(new GridLayoutManager(this, 3));
        adpt = new ItemRecyclerViewAdapter();
        list.setAdapter(adpt);
    }

    /**
     * Rebuilt on every resume, so pictures deleted or edited in the gallery show as they are now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Returns with the list untouched when onCreate found no animal, since adpt is then never
        // created.
        if (currentAnimal == null) return;
        items.clear();
        // Pictures go in first, so positions below the picture count are Picture items and the
        // rest are AnimalImage items.
        items.addAll(Picture.getByAnimal(realm, currentAnimal));
        items.addAll(AnimalImage.getByAnimal(realm, currentAnimal));
        // The whole list may change on a resume, so every tile is rebound rather than tracking
        // single changes.
        adpt.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back; every item is reported as handled.
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_list, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int i) {
            Object item = items.get(i);
            Intent intent;
            if (item instanceof Picture) {
                Picture picture = (Picture) item;
                // NO_CACHE makes Picasso read the file again instead of serving it from memory, so
                // a file rewritten in place, as after a crop, shows its new content.
                Picasso.with(getApplicationContext()).load(new File(picture.getPath()))
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_animal)
                        .into(holder.imageView);
                intent = new Intent(getApplicationContext(), GalleryActivity.class);
                intent.putExtra(Constants.INTENT_ID, picture.getUuid());
            } else {
                AnimalImage animalImage = (AnimalImage) item;
                byte[] bytes = Base64.decode(animalImage.getImg(), Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not an image, for example empty
                // data, and that null selects the url branch below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // As on the profile: turned a quarter turn, or loaded from its url when its data
                // did not download. A recycled tile's pending load must not cover it.
                Picasso.with(getApplicationContext()).cancelRequest(holder.imageView);
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    // Rotates 90 degrees clockwise, so width and height swap: a 640x480 image
                    // shows as 480x640.
                    matrix.postRotate(90);
                    holder.imageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                } else {
                    Picasso.with(getApplicationContext()).load(animalImage.getUrl())
                            .placeholder(R.drawable.ic_animal)
                            .into(holder.imageView);
                }
                intent = new Intent(getApplicationContext(), GallerySingleActivity.class);
                // The numeric id travels as a string, e.g. 42 becomes "42".
                intent.putExtra(Constants.INTENT_ID, String.valueOf(animalImage.getId()));
                intent.putExtra(Constants.INTENT_CURRENT_DIRECTION, Constants.PICTURE_DIRECTION_PREF);
            }
            // The listener is set on every bind, so a recycled tile always opens the item it now
            // shows.
            holder.itemView.setOnClickListener(v -> startActivity(intent));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            ItemViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.animalImage);
            }
        }
    }
}
