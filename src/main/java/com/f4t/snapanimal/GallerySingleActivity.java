/*
 * Shows one stored image full screen and lets the user mark it as a favourite, share it, see its
 * size and pixel dimensions, delete it or send it for upload. onCreate picks one of two sources
 * from the direction extra: an AnimalImage record whose Base64 data is decoded, rotated and kept
 * in decodedByte, or a Picture record whose file path is loaded with Picasso. Each branch sets
 * only one of animalImage or picture, and the later click handlers and dialogs test which one is
 * set to decide what to do. The Realm instance is opened when the activity is constructed and
 * closed in onDestroy. Uploads run in ForegroundSyncService2 and report back through a local
 * broadcast receiver that is registered only when an upload is started.
 */
package com.f4t.snapanimal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.AnimalImage;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.service.ForegroundSyncService2;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GallerySingleActivity extends AppCompatActivity {
    private static final String TAG = GallerySingleActivity.class.getSimpleName();
    /**
     * Id from the launching intent: a Picture uuid in the file branch, or a numeric AnimalImage id
     * in the favourite branch. It is also the cache file name used when sharing a decoded image.
     */
    String pictureId;
    private BroadcastReceiver receiver;
    Picture picture;
    AnimalImage animalImage;
    /**
     * Rotated bitmap decoded from the AnimalImage Base64 data. It stays null in the file branch or
     * when decoding fails, and both the share handler and the info dialog check for that.
     */
    Bitmap decodedByte;
    /**
     * Defaults to -1 when the extra is missing, which selects the local picture branch.
     */
    int current_direction = -1;
    ImageButton pref;
    Animal currentAnimal;
    /**
     * Opened at construction, used on the main thread by every handler and closed in onDestroy.
     */
    private Realm realm = Realm.getDefaultInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_single);

        pref= findViewById(R.id.pref);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        ImageView image = findViewById(R.id.image);

        final Intent intent = getIntent();

        pictureId = intent.getStringExtra(Constants.INTENT_ID);
        // Without an id nothing can be loaded, so the screen closes at once; the return keeps the
        // rest of onCreate from running after finish.
        if(pictureId == null || pictureId.isEmpty()){
            finish();
            return;
        }

        current_direction = getIntent().getIntExtra(Constants.INTENT_CURRENT_DIRECTION, -1);

        // direction 20: remote animal image stored as Base64, otherwise a local picture file
        if (current_direction == Constants.PICTURE_DIRECTION_PREF) {
            // The id must be numeric in this branch because it goes through Integer.parseInt.
            animalImage = AnimalImage.loadById(realm,Integer.parseInt(pictureId));

            // Upload is only offered for local pictures, so the button is hidden for a remote
            // image.
            findViewById(R.id.textViewUpload).setVisibility(View.GONE);

            // Toggles the favourite flag inside a write transaction, then swaps the icon to match
            // the new stored state.
            pref.setOnClickListener(v->{
                realm.beginTransaction();
                animalImage.setToPref(!animalImage.isToPref());
                realm.copyToRealmOrUpdate(animalImage);
                realm.commitTransaction();
                if(animalImage.isToPref()){
                    pref.setImageDrawable(getDrawable(R.drawable.ic_pref_on));
                }else{
                    pref.setImageDrawable(getDrawable(R.drawable.ic_pref));
                }
            });
            // Sets the starting icon from the stored flag so the button is correct before any
            // click.
            if(animalImage.isToPref()){
                pref.setImageDrawable(getDrawable(R.drawable.ic_pref_on));
            }else{
                pref.setImageDrawable(getDrawable(R.drawable.ic_pref));
            }

            try {
                // Decode the Base64 string into a byte array
                String base64Image = animalImage.getImg();
                Log.wtf(TAG, animalImage.getImg());
                Log.wtf(TAG, animalImage.getUrl());
                byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);

                // Decode the byte array into a Bitmap
                decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                // The image is turned a quarter turn clockwise before display. If decodeByteArray
                // returned null, the getWidth call inside rotate throws, the catch below records
                // it, and decodedByte stays null.
                decodedByte = rotate(decodedByte, 90f);

                // Set the ImageView's image
                image.setImageBitmap(decodedByte);

            }catch (Exception e){
                // Any decoding failure goes to Crashlytics, and the view keeps the image from its
                // layout.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }else {

            //recupero il path del picturo
            picture = Picture.loadByUuid(realm, pictureId);

            // A picture without a linked animal is treated like a missing one, and the screen
            // closes.
            if (picture == null || picture.getAnimal() == null) {
                Log.wtf(Constants.TAG, "no animal selected");

                finish();
                return;
            }
            // Kept for removeItem, which logs the animal identifier and its farm.
            currentAnimal = picture.getAnimal();


            //mostro l'immagine
            File newFileImage = new File(picture.getPath());
            // NO_CACHE makes Picasso skip its memory cache for this load. fit with centerInside
            // scales the file to the view without cropping it.
            Picasso.with(getApplicationContext()).load(newFileImage)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit().centerInside()
                    .placeholder(R.drawable.ic_animal)
                    .into(image);

            // Same toggle as in the remote branch, but on the Picture record.
            pref.setOnClickListener(v->{
                realm.beginTransaction();
                picture.setToPref(!picture.isToPref());
                realm.copyToRealmOrUpdate(picture);
                realm.commitTransaction();
                if(picture.isToPref()){
                    pref.setImageDrawable(getDrawable(R.drawable.ic_pref_on));
                }else{
                    pref.setImageDrawable(getDrawable(R.drawable.ic_pref));
                }
            });

            if(picture.isToPref()){
                pref.setImageDrawable(getDrawable(R.drawable.ic_pref_on));
            }else{
                pref.setImageDrawable(getDrawable(R.drawable.ic_pref));
            }
        }


        //gestisco tutti i pulsanti
        findViewById(R.id.textViewShare).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A downloaded image has no local picture: the image shown is written to
                        // the cache and shared from there.
                        File newFileImage = picture != null ? new File(picture.getPath()) : new File(getCacheDir(), pictureId + ".jpg");
                        // Only the decoded-image case writes a file. The bitmap is re-encoded as
                        // JPEG at quality 90, and FileOutputStream overwrites any earlier copy
                        // saved under the same id.
                        if (picture == null && decodedByte != null) {
                            try (FileOutputStream out = new FileOutputStream(newFileImage)) {
                                decodedByte.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        // Covers both a local file that was deleted and a cache write that failed.
                        if (!newFileImage.exists()) {
                            Snackbar.make(findViewById(R.id.container), R.string.file_not_exists, Snackbar.LENGTH_SHORT).show();

                            return;
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("image/jpeg");

                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // FileProvider turns the path into a content URI under the given
                        // authority. The file's directory must be declared in that provider's
                        // paths configuration, or getUriForFile throws IllegalArgumentException.
                        Uri photoURI = FileProvider.getUriForFile(GallerySingleActivity.this,
                                "com.f4t.snapanimal.provider",
                                newFileImage);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

                        // createChooser shows the app picker every time instead of using a default
                        // handler.
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share)));
                    }
                });

        findViewById(R.id.textViewDelete).setOnClickListener(v -> {
            opendialog();
        });

        // The favourite branch hides this button, so this handler is only reached when picture is
        // set.
        findViewById(R.id.textViewUpload).setOnClickListener(v -> {

            // Checked first so that no service is started while offline.
            if (!checkConnection()) {
                Snackbar.make(findViewById(R.id.container), R.string.network_not_connected, Snackbar.LENGTH_SHORT).show();

                return;
            }

            //controllo se il file esiste
            File newFileImage = new File(picture.getPath());

            if (!newFileImage.exists()) {
                Snackbar.make(findViewById(R.id.container), R.string.file_not_exists, Snackbar.LENGTH_SHORT).show();

                return;
            }

            //gestisco l'esecuzione dell'upload
            if (picture.getStatus() != Constants.ITEM_STATUS_UPLOADED) {
                startUpload(picture.getUuid());
            } else {
                openDialogConfirm(picture.getUuid());
            }
        });

        // Created here but registered only in startUpload. On the done action it shows a message
        // and unregisters itself, so one upload gives one message. ITEM_DONE is in the filter, but
        // this receiver does nothing with it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.BROADCAST_ACTION_DONE.equals(intent.getAction())) {
                    Snackbar.make(findViewById(R.id.container), R.string.uploading_done, Snackbar.LENGTH_SHORT).show();

                    removeBroadcastReceiver();
                }
            }
        };
    }

    /**
     * Builds a new bitmap rotated by angle degrees, with filtering turned on for smoother pixels.
     * For 90 degrees, a 400x300 source gives a 300x400 bitmap.
     */
    private static Bitmap rotate(Bitmap bitmapOrg, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
    }

    @Override
    public void onDestroy() {
        // An upload still running when the screen goes must not keep it.
        removeBroadcastReceiver();
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuimage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is the up arrow enabled in onCreate, and it behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_info) {
            opendialogInfo();
        }

        // Returning true for every item, handled or not, marks the event as consumed.
        return true;
    }

    /**
     * Fills the same dialog layout from one of two sources: the in-memory bitmap for a remote
     * image, or the file on disk for a local picture.
     */
    private void opendialogInfo() {
        if (current_direction == Constants.PICTURE_DIRECTION_PREF) {
            // An image whose data did not decode has nothing to tell.
            if (decodedByte == null) {
                return;
            }
            decodedByte.getByteCount();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_info);

            View view = getLayoutInflater().inflate(R.layout.info_image_dialog, null);

            //size
            long sizeKB = decodedByte.getByteCount() / 1024;
            // This size is the bitmap's memory footprint, not its encoded size. For example,
            // 4,000,000 bytes gives 3906 KB, which is above 1024, so integer division shows 3 MB.
            String size = sizeKB > 1024 ? getString(R.string.info_size, (sizeKB / 1024) + " MB") : getString(R.string.info_size, sizeKB + " KB");
            ((TextView) view.findViewById(R.id.size)).setText(size);

            //size image
            int imageHeight = decodedByte.getHeight();
            int imageWidth =  decodedByte.getWidth();

            TextView tvWidth = view.findViewById(R.id.width);
            TextView tvHeight = view.findViewById(R.id.height);

            tvWidth.setText(getString(R.string.info_width, imageWidth + " px"));
            tvHeight.setText(getString(R.string.info_height, imageHeight + " px"));


            builder.setView(view);

            builder.setPositiveButton(getText(R.string.modal_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.show();

        } else {

            File fileImg = new File(picture.getPath());

            if (!fileImg.exists()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_info);

            View view = getLayoutInflater().inflate(R.layout.info_image_dialog, null);

            //size
            long sizeKB = fileImg.length() / 1024;
            // Here the size is the file length on disk. For example, 500,000 bytes gives 488 KB,
            // which stays in KB.
            String size = sizeKB > 1024 ? getString(R.string.info_size, (sizeKB / 1024) + " MB") : getString(R.string.info_size, sizeKB + " KB");
            ((TextView) view.findViewById(R.id.size)).setText(size);

            //size image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the header, so the width and height come back in
            // options without allocating pixels; decodeFile returns null in this mode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture.getPath(), options);

            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            TextView tvWidth = view.findViewById(R.id.width);
            TextView tvHeight = view.findViewById(R.id.height);

            tvWidth.setText(getString(R.string.info_width, imageWidth + " px"));
            tvHeight.setText(getString(R.string.info_height, imageHeight + " px"));


            builder.setView(view);

            builder.setPositiveButton(getText(R.string.modal_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.show();

        }
    }

    /**
     * Asks before uploading again. Only OK calls startUpload with the same uuid; cancel does
     * nothing.
     */
    private void openDialogConfirm(final String iid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_confirm_upload);
        builder.setMessage(R.string.text_confirm_upload);

        builder.setPositiveButton(getText(R.string.modal_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startUpload(iid);
            }
        });

        builder.setNegativeButton(getText(R.string.modal_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        builder.show();
    }

    /**
     * The receiver is registered before the service starts, so the done broadcast cannot arrive
     * unheard. The service gets the "start" action and the picture uuid in INTENT_ID.
     */
    private void startUpload(String iid) {
        final Intent intent = new Intent(getApplicationContext(), ForegroundSyncService2.class);

        intent.setAction("start");

        setBroadcastReceiver();

        Snackbar.make(findViewById(R.id.container), R.string.uploading, Snackbar.LENGTH_SHORT).show();

        intent.putExtra(Constants.INTENT_ID, iid);

        startService(intent);
    }

    /**
     * Uses the in-process LocalBroadcastManager, so only broadcasts sent inside this app reach the
     * receiver.
     */
    private void setBroadcastReceiver() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(GallerySingleActivity.this);

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Constants.BROADCAST_ACTION_DONE);
        intentFilter.addAction(Constants.BROADCAST_ACTION_ITEM_DONE);

        bm.registerReceiver(receiver, intentFilter);
    }

    /**
     * Called both from the receiver itself and from onDestroy.
     */
    private void removeBroadcastReceiver() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(GallerySingleActivity.this);

        bm.unregisterReceiver(receiver);
    }

    /**
     * getActiveNetworkInfo returns null when there is no network, and a network that is still
     * connecting counts as connected.
     */
    private boolean checkConnection (){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Deletes whichever record this screen shows, and each branch closes the screen with finish.
     */
    private void removeItem() {
        if(picture != null) {
            try {
                // The log entry is inside a try, so a missing animal or farm only records to
                // Crashlytics and the file deletion still runs.
                ArrayList<String> logMessage = new ArrayList<>();
                logMessage.add("delete file");
                logMessage.add(currentAnimal.getIdentifier());
                logMessage.add(currentAnimal.getFarm().getId() + "_" + currentAnimal.getFarm().getName());
                logMessage.add(picture.getPath());
                Utils.addAction(getApplicationContext(), logMessage, realm);
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            //remove file
            File oldFileImage = new File(picture.getPath());

            // The thumbnail has the same file name as the picture, inside the thumbnails folder
            // under the app's external Pictures directory.
            File myDir;
            myDir = new File(
                    getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.THUMBNAILS_DIR);
            File thumbFile = new File(myDir, oldFileImage.getName());
            if (thumbFile.exists()) {
                thumbFile.delete();
            }

            if (oldFileImage.exists()) {
                oldFileImage.delete();
            }

            if (picture.getUuid().equals(pictureId)) {
                pictureId = null;
            }

            // Deletion comes after the path and uuid have been read, because a managed object
            // cannot be used once it is deleted.
            realm.beginTransaction();
            picture.deleteFromRealm();
            realm.commitTransaction();

            //torno indietro
            finish();
        }

        if(animalImage != null) {
            // For a remote image, the delete request is sent asynchronously and its result is not
            // acted on.
            RestApi endPoints = RestClient.getClientF4T().create(RestApi.class);
            try {
                endPoints.deleteAnimalPhotoFile(animalImage.getAnimal().getFarm().getId(), animalImage.getAnimal().getId(), animalImage.getId()).enqueue(
                        new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                response.isSuccessful();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }

            // The record is flagged rather than deleted, so it stays in Realm whatever the server
            // answers.
            realm.beginTransaction();
            animalImage.setToDelete(true);
            realm.copyToRealmOrUpdate(animalImage);
            realm.commitTransaction();

            //torno indietro
            finish();
        }
    }

    /**
     * Asks for confirmation before removeItem; cancel leaves everything as it was.
     */
    private void opendialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.title_delete_image));

        builder.setPositiveButton(getText(R.string.modal_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                removeItem();
            }
        });

        builder.setNegativeButton(getText(R.string.modal_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        builder.show();
    }
}
