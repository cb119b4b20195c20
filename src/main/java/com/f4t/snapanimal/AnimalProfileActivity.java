/*
 * Shows the profile of one animal, looked up by the uuid passed as Constants.INTENT_ID, and closes
 * at once when that uuid is missing or unknown. onCreate fills the labels from the animal and its
 * farm. It also picks one main picture and up to two gallery thumbnails, and wires buttons that
 * pass the same uuid on to the capture, gallery and edit screens. A Realm instance opened with the
 * activity serves every lookup and is closed in onDestroy.
 */
package com.f4t.snapanimal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Farm;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.List;

public class AnimalProfileActivity extends AppCompatActivity {

    private Realm realm = Realm.getDefaultInstance();

    Animal animal;
    /**
     * Kept from the intent so every button passes the same animal on to the next screen.
     */
    String uuid;

    private TextView name, info, textViewDate, editTextAnimalId, editTextName, textViewFarm,
            textViewSex, textViewSpecies, textViewBreeds, toGallery;
    private ImageView image;

    /**
     * Formats the birthday with the app-wide pattern in Constants.DATE_FORMAT.
     */
    SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Opens the installed app with the hard-coded package id, or its store listing through a
     * market URI when the package manager finds no launch intent; NEW_TASK is added because
     * starting an activity from a non-activity context requires it.
     */
    public void startNewActivity(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage("com.f4t.trade");
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + "com.f4t.trade"));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uuid = getIntent().getStringExtra(Constants.INTENT_ID);
        if (!(uuid == null || uuid.isEmpty())) {
            animal = Animal.loadByUuid(realm, uuid);
        }
        // A missing or unknown uuid closes the screen, and return stops onCreate before any view
        // is filled.
        if (animal == null) {
            finish();
            return;
        }

        findViewById(R.id.openFm).setOnClickListener(view -> {
            startNewActivity(AnimalProfileActivity.this);
        });

        // The farm feeds two labels below: textViewFarm through a format string and info with the
        // plain name.
        Farm farm = animal.getFarm();

        name = findViewById(R.id.name);
        info = findViewById(R.id.info);
        textViewDate = findViewById(R.id.textViewDate);
        editTextAnimalId = findViewById(R.id.editTextAnimalId);
        editTextName = findViewById(R.id.editTextName);
        textViewSex = findViewById(R.id.textViewSex);
        textViewSpecies = findViewById(R.id.textViewSpecies);
        textViewBreeds = findViewById(R.id.textViewBreeds);
        textViewFarm = findViewById(R.id.textViewFarm);
        image = findViewById(R.id.image);
        toGallery = findViewById(R.id.toGallery);


        textViewFarm.setText(getResources().getString(R.string.label_farm, farm.getName()));

        name.setText(animal.getNationalAnimalId());
        editTextAnimalId.setText(animal.getIdNumber());
        editTextName.setText(animal.getName());
        info.setText(farm.getName());
        // Optional fields leave their views as the layout set them when null, except the birthday,
        // which then shows "-".
        if (animal.getSex() != null) {
            textViewSex.setText(animal.getSex().getDescription());
        }
        if (animal.getBirthday() != null) {
            textViewDate.setText(getResources().getString(R.string.label_birthdate, df.format(animal.getBirthday())));
        } else {
            textViewDate.setText("-");
        }
        if (animal.getSpecies() != null) {
            textViewSpecies.setText(animal.getSpecies().getName());
            // The breed is shown only when a species is set, even if the animal has a breed.
            if (animal.getBreed() != null) {
                textViewBreeds.setText(animal.getBreed().getName());
            }
        }

        AnimalImage img = AnimalImage.getFirstByAnimal(realm, animal);

        // The main picture follows the same order as the list rows: photo URL, then the first
        // image's Base64 data turned by 90 degrees, then that image's URL; with none of these the
        // layout's own image stays.
        if (animal.getPhotoUrl() != null && !animal.getPhotoUrl().isEmpty()) {
            // The photo URL shows the app logo while loading, whereas the image-URL branch shows
            // the animal drawable.
            Picasso.with(getApplicationContext())
                    .load(animal.getPhotoUrl())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.logo)
                    .into(image);
        } else if ((img != null) && (!img.getImg().isEmpty())) {
            byte[] imgData = Base64.decode(img.getImg(), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            image.setImageBitmap(bmp);
        } else if (img != null && !img.getUrl().isEmpty()) {
            Log.wtf("profile2",img.getUrl());
            Picasso.with(getApplicationContext())
                    .load(img.getUrl())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.ic_animal)
                    .into(image);
        }

        // All stored images of the animal; only their count and the first two entries are used on
        // this screen.
        List<AnimalImage> imgList = AnimalImage.getByAnimal(realm,animal);

        // Both snap buttons and the bottom shot menu open the capture screen for this same animal.
        findViewById(R.id.imgToSnap).setOnClickListener(view -> {
            Intent i = new Intent(getApplicationContext(), AcquisitionFrameActivity.class);
            i.putExtra(Constants.INTENT_ID, uuid);
            startActivity(i);
        });

        findViewById(R.id.imgToSnap2).setOnClickListener(view -> {
            Intent i = new Intent(getApplicationContext(), AcquisitionFrameActivity.class);
            i.putExtra(Constants.INTENT_ID, uuid);
            startActivity(i);
        });

        ImageView img1 = findViewById(R.id.img1);
        ImageView img2 = findViewById(R.id.img2);

        // Either thumbnail and the gallery link open the full gallery rather than the single
        // picture.
        img1.setOnClickListener(view -> {
            Intent i = new Intent(AnimalProfileActivity.this,GalleryBoxActivity.class);
            i.putExtra(Constants.INTENT_ID, uuid);
            startActivity(i);
        });

        img2.setOnClickListener(view -> {
            Intent i = new Intent(AnimalProfileActivity.this,GalleryBoxActivity.class);
            i.putExtra(Constants.INTENT_ID, uuid);
            startActivity(i);
        });

        // Zero images shows the empty-gallery panel, one shows only the first thumbnail, and two
        // or more show entries 0 and 1; with 5 images, for example, the last three are reached
        // only through the gallery.
        if(imgList.size() == 0){
            findViewById(R.id.gal_no_imgs).setVisibility(View.VISIBLE);
            findViewById(R.id.gal_imgs).setVisibility(View.GONE);
        } else {
            findViewById(R.id.gal_no_imgs).setVisibility(View.GONE);
            findViewById(R.id.gal_imgs).setVisibility(View.VISIBLE);

            AnimalImage img_1 = imgList.get(0);

            // Each thumbnail prefers the Base64 data, turned by 90 degrees like the main picture,
            // over the URL; with neither it keeps the layout's image.
            if ((img_1 != null) && (!img_1.getImg().isEmpty())) {
                byte[] imgData = Base64.decode(img_1.getImg(), Base64.DEFAULT);
                Bitmap bmp1 = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                Matrix matrix2 = new Matrix();
                matrix2.postRotate(90);
                bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix2, true);
                img1.setImageBitmap(bmp1);
            } else if (img_1 != null && !img_1.getUrl().isEmpty()) {
                Picasso.with(getApplicationContext())
                        .load(img_1.getUrl())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.ic_animal)
                        .into(img1);
            }

            if(imgList.size() == 1){
                img2.setVisibility(View.GONE);
            } else {
                img2.setVisibility(View.VISIBLE);

                AnimalImage img_2 = imgList.get(1);

                if ((img_2 != null) && (!img_2.getImg().isEmpty())) {
                    byte[] imgData = Base64.decode(img_2.getImg(), Base64.DEFAULT);
                    Bitmap bmp1 = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    Matrix matrix2 = new Matrix();
                    matrix2.postRotate(90);
                    bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix2, true);
                    img2.setImageBitmap(bmp1);
                } else if (img_2 != null && !img_2.getUrl().isEmpty()) {
                    Picasso.with(getApplicationContext())
                            .load(img_2.getUrl())
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .fit()
                            .centerInside()
                            .placeholder(R.drawable.ic_animal)
                            .into(img2);
                }

            }
        }

        toGallery.setOnClickListener(view -> {
            Intent i = new Intent(AnimalProfileActivity.this,GalleryBoxActivity.class);
            i.putExtra(Constants.INTENT_ID, uuid);
            startActivity(i);
        });

        // Both entries start fresh screens; the list opens in its normal mode because no mode
        // extra is set.
        findViewById(R.id.menu_home).setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), HomeActivity.class)));            findViewById(R.id.menu_list).setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), AnimalListActivity.class)));

        findViewById(R.id.menu_shot).setOnClickListener(view -> {
            Intent i = new Intent(getApplicationContext(), AcquisitionFrameActivity.class);
            i.putExtra(Constants.INTENT_ID, uuid);
            startActivity(i);
        });

        findViewById(R.id.menu_sync).setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), SyncActivity2.class)));

    }

    /**
     * Opens the edit screen for the same uuid; reached from the menu's edit item.
     */
    private void toEdit() {
        Intent i = new Intent(getApplicationContext(), AnimalEditActivity.class);
        i.putExtra(Constants.INTENT_ID, uuid);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the edit item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home case is last, so it needs no break; every item returns true, including unknown
        // ones.
        switch (id) {
            case R.id.edit:
                toEdit();
                break;
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }

}
