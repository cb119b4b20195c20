/*
 * Shows how freshly taken animal photos match against a remote identification service, and lets
 * the user file them. On creation it deletes scan rows sent in an earlier run. scan() then sends
 * the pictures still marked as taken from a worker thread through execute(), and displayResults()
 * hands the server's answer to the list adapter on the UI thread. Each list row shows one uploaded
 * picture with its closest matches: discard() steps to the next match and accept() saves the
 * picture under the matched animal. createAnimal() instead files the scan pictures under a new
 * animal. The worker thread opens its own Realm, while click handlers use the activity's Realm.
 */
package com.f4t.snapanimal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Picture;
import com.f4t.snapanimal.model.ScanPicture;
import com.f4t.snapanimal.model.Sex;
import com.f4t.snapanimal.model.Species;
import com.f4t.snapanimal.restmodel.PhaidMatchResponse;
import com.f4t.snapanimal.restmodel.PhaidResponse;
import com.f4t.snapanimal.restmodel.PhaidResultResponse;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ScanResultActivity extends AppCompatActivity {

    ItemRecyclerViewAdapter mAdapter;
    RecyclerView list;
    ImageView origanimalImage;
    TextView titolo_orig;
    TextView titolo_orig2;
    String TAG = "ScanResultActivity";
    /**
     * Realm for the UI thread, opened when the activity is constructed and closed in onDestroy;
     * the upload thread opens a separate instance.
     */
    private final Realm realm = Realm.getDefaultInstance();
    /**
     * Rows shown by the adapter, one per uploaded picture; displayResults replaces it, and discard
     * and accept shrink it, so adapter positions index straight into this list.
     */
    List<PhaidResultResponse> results = new ArrayList<>();

    /**
     * Number of pictures still waiting for upload, counted in onCreate through getData().
     */
    int size = 1;
    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Temporary folder under public Documents where each scan picture lives as its uuid plus
     * ".jpg"; scan, execute and createAnimal all find the files by that name.
     */
    File imagesDirOut = new File(documents, Constants.dirTempScanImages);
    Button createAnimal;
    /**
     * Last known device location, filled asynchronously; it stays null without permission or
     * without a fix, and pictures saved then get latitude and longitude 0.
     */
    private Location mLocation;
    Farm farm;
    /**
     * The farm's id on the identification service, passed as the farm argument of the prediction
     * call.
     */
    long farmIdPh;

    /**
     * Storage roots read by getStorageDir; they start as null here.
     */
    File internalStorage = null;
    File sdStorage = null;
    File currentStorage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        // The guide points at the create-animal button and is skipped once guides are hidden in
        // the settings.
        if (!Config.isHideGuide()) {
            FancyShowCaseView guideIdentify2 = Utils
                    .createGuide(this, R.string.guideIdentify2, R.id.createAnimal);

            new FancyShowCaseQueue()
                    .add(guideIdentify2)
                    .show();
        }
        // without any location permission the location is not read; the rest of the screen is
        // set up all the same
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ScanResultActivity.this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // The fix can arrive after the upload has started; accept and createAnimal read
            // mLocation when clicked, so a late location is still used.
            Task<Location> locationTask = mFusedLocationProviderClient.getLastLocation();
            locationTask.addOnSuccessListener(ScanResultActivity.this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    //get location here
                    if (location != null) {
                        mLocation = location;

                    }
                }
            });
        }

        list = findViewById(R.id.list);
        list.setHasFixedSize(true);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        list.setLayoutManager(mLayoutManager);

        mAdapter = new ItemRecyclerViewAdapter();
        list.setAdapter(mAdapter);

        // Falls back to the default farm when the remembered one cannot be loaded, and stores that
        // choice as the last used farm.
        farm = Farm.loadById(realm, Config.getLastUsedFarm());
        if (farm == null) {
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }
        farmIdPh = farm.getPhaidid();

        origanimalImage = findViewById(R.id.origanimalImage);
        titolo_orig = findViewById(R.id.titolo_orig);
        titolo_orig2 = findViewById(R.id.titolo_orig2);
        createAnimal = findViewById(R.id.createAnimal);
        createAnimal.setOnClickListener(v -> createAnimal());

        // Rows at the not-identified status were already sent by an earlier run; deleting them
        // here keeps createAnimal, which takes every ScanPicture row, from filing those old
        // pictures again.
        realm.beginTransaction();
        RealmResults<ScanPicture> scanPictures = realm.where(ScanPicture.class).equalTo("status", ScanPicture.STATUS_NOT_IDENTIFIED).findAll();
        for (ScanPicture scanPicture : scanPictures) {
            scanPicture.deleteFromRealm();
        }
        realm.commitTransaction();

        size = getData().size();
        scan();
    }

    private void scan() {

        // The first waiting picture is shown as the circular preview, while the upload below sends
        // all waiting pictures in one request; with none waiting the screen closes.
        ScanPicture scanPicture = realm.where(ScanPicture.class).equalTo("status", ScanPicture.STATUS_TAKEN).findFirst();
        if (scanPicture == null) {
            finish();
            return;
        }
        String fileName = scanPicture.getUuid() + ".jpg";
        File file = new File(imagesDirOut, fileName);
        if (file.exists()) {
            origanimalImage.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext()).load(file).transform(new CropCircleTransformation())
                    .placeholder(R.drawable.ic_placeholder_no_photo).into(origanimalImage);
        }

        // A single background thread keeps the blocking network call off the UI thread.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(() -> {
            // Realm instances are bound to the thread that opened them, so the worker opens and
            // closes its own.
            Realm realmForScan = Realm.getDefaultInstance();
            Log.wtf("temp", "scanFirst execute");
            RealmResults<ScanPicture> objectsToUpload = realmForScan.where(ScanPicture.class).equalTo("status", ScanPicture.STATUS_TAKEN).findAll();
            if (objectsToUpload != null) {
                try {
                    // An unexpected error is shown as text in the second title, and the screen
                    // stays open.
                    execute(objectsToUpload, realmForScan);
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                    runOnUiThread(() -> titolo_orig2.setText(e.toString()));
                }
            }
            realmForScan.close();
        });
        // The worker thread ends once the upload is done.
        executor.shutdown();
    }

    /**
     * Runs on the worker thread. It builds one multipart part per picture whose file exists, all
     * under the form field name "files", and sends them in one blocking call; pictures without a
     * file are left out of the request. A successful answer goes to displayResults on the UI
     * thread. An IOException or a non-2xx status shows the alert that closes the screen.
     */
    private void execute(List<ScanPicture> scanPictures, Realm realm) {
        Log.wtf("temp", " execute");
        RestApi restApi = RestClient.getClientPhaid().create(RestApi.class);
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (ScanPicture scanPicture : scanPictures) {
            Log.wtf("temp", " execute img");
            String fileName = scanPicture.getUuid() + ".jpg";
            File file = new File(imagesDirOut, fileName);
            if (file.exists()) {
                MultipartBody.Part body = MultipartBody.Part.createFormData("files", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
                parts.add(body);
            }
        }
        Call<PhaidResponse> call = restApi.prediction(farmIdPh, parts);
        try {
            Log.wtf("temp", " execute img3");
            Response<PhaidResponse> response = call.execute();
            if (response.isSuccessful()) {
                // Each picture is marked 4 once the server has answered, whether or not its file
                // existed, and the next onCreate deletes these rows. After a failed or rejected
                // request they stay at status 1 for another try.
                realm.beginTransaction();
                for (ScanPicture scanPicture : scanPictures) {
                    scanPicture.setStatus(ScanPicture.STATUS_NOT_IDENTIFIED);
                    realm.copyToRealmOrUpdate(scanPicture);
                }
                realm.commitTransaction();
                PhaidResponse body = response.body();
                // displayResults reads getResults() from this body to fill the list.
                runOnUiThread(() -> displayResults(realm, body, scanPictures));
            } else {
                runOnUiThread(this::showAlert);
            }
            Log.wtf("temp", " execute img4");

        } catch (IOException e) {
            Log.wtf("temp", " execute img5");
            Log.e(TAG, e.toString(), e);
            runOnUiThread(this::showAlert);
        }
    }

    /**
     * Error dialog whose OK button finishes the activity, so a failed upload closes this screen.
     */
    private void showAlert() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.result_alert_title))
                .setMessage(getString(R.string.result_alert_content))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * When the results list is absent or empty, fixed no-match texts are set and the adapter is
     * left unchanged. Otherwise the server's list becomes results and the adapter redraws every
     * row.
     */
    private void displayResults(Realm realm, PhaidResponse body, List<ScanPicture> scanPictures) {
        if (body.getResults() == null || body.getResults().size() <= 0) {
            Log.wtf("temp", " execute img9");
            titolo_orig.setText("No ID scanned match");
            titolo_orig2.setText("L'immagine non corrisponde");
        } else {
            results = body.getResults();

            if (body.getResults().size() > 0) {
                titolo_orig.setText(getString(R.string.scan_titolo1_match));
                titolo_orig2.setText(getString(R.string.scan_titolo2_match));

            } else {
                titolo_orig.setText(getString(R.string.scan_titolo1_no_match));
                titolo_orig2.setText(getString(R.string.scan_titolo2_no_match));
            }
            runOnUiThread(() -> {
                mAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Chooses the SD card when the SD-card setting is positive (1 if unset) and that storage
     * exists and is writable; otherwise it chooses internal storage, and it records the choice in
     * currentStorage. The images folder goes in the chosen storage, while the thumbnails folder is
     * made on internal storage. Example: a setting of 0 gives internal storage even when a
     * writable card is present.
     */
    private File getStorageDir() {
        int useSdCard = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);
        currentStorage = internalStorage;
        if (useSdCard > 0 && sdStorage != null && sdStorage.canWrite()) {
            currentStorage = sdStorage;
        }
        // Get the directory for the images sub-dir
        File directory = getAlbumStorageDir(currentStorage, Constants.IMAGES_DIR);
        // Create the thumbnails sub-dir
        getAlbumStorageDir(internalStorage, Constants.THUMBNAILS_DIR);
        return directory;
    }

    /**
     * File.mkdirs also returns false when the folder already exists, so the error is logged then
     * too; the File is returned in every case.
     */
    private File getAlbumStorageDir(File storageDir, String albumName) {
        File file = new File(storageDir, albumName);
        if (!file.mkdirs()) {
            Log.e(Constants.TAG, "Directory not created");
        }
        return file;
    }

    /**
     * Makes a new animal in the current farm. It copies breed and sex from the farm's last animal,
     * or uses sex code "M" when there is none, and sets the species loaded with id 20. Next it
     * moves each ScanPicture's temporary image into Documents/mydocuments under a fresh name and
     * records a front Picture for it at the last known location. Finally it opens the editor for
     * the new animal.
     */
    private void createAnimal() {
        Animal lastAnimal = Animal.getLastAnimal(realm, farm);
        realm.beginTransaction();

        Animal animal = new Animal();
        animal.setFarm(farm);
        if (lastAnimal != null) {
            animal.setBreed(lastAnimal.getBreed());
            animal.setSex(lastAnimal.getSex());
        } else {
            animal.setSex(Sex.loadByCode(realm, "M"));
        }
        animal.setSpecies(Species.loadById(realm, 20L));
        realm.copyToRealmOrUpdate(animal);
        realm.commitTransaction();
        SimpleDateFormat sdf = new
                SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
        // Takes every ScanPicture row whatever its status, including those just marked after
        // upload.
        List<ScanPicture> scanPictures = realm.where(ScanPicture.class).findAll();
        double lat = 0;
        double lon = 0;
        if (mLocation != null) {
            lat = mLocation.getLatitude();
            lon = mLocation.getLongitude();
        }

        realm.beginTransaction();
        for (ScanPicture scanPicture : scanPictures) {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File file = new File(root, "mydocuments");
            file.mkdirs();
            // A random UUID plus a millisecond timestamp keeps names of pictures saved in the same
            // loop apart.
            String path = UUID.randomUUID().toString() + "_" + sdf.format(new Date()) + ".jpg";
            path = path.replace(" ", "_");
            File dest = new File(file, path);
            String fileName = scanPicture.getUuid() + ".jpg";
            File source = new File(imagesDirOut, fileName);
            if (source.exists()) {
                // The rename moves the image out of the temporary folder, so it is not left there
                // for a later scan.
                source.renameTo(dest);
            }
            Picture ofromFile = new Picture();
            ofromFile.setAnimal(animal);
            ofromFile.setDirection(Constants.PICTURE_DIRECTION_FRONT);
            ofromFile.setDate(new Date());
            ofromFile.setStatus(Constants.ITEM_STATUS_NEW);
            ofromFile.setPath(dest.getAbsolutePath());
            ofromFile.setLat(lat);
            ofromFile.setLon(lon);
            ofromFile.setToSave(true);
            realm.copyToRealmOrUpdate(ofromFile);
        }
        realm.commitTransaction();

        // The editor gets the new animal's uuid so it can load that animal.
        Intent intent = new Intent(ScanResultActivity.this.getApplicationContext(), AnimalEditActivity.class);
        intent.putExtra(Constants.INTENT_ID, animal.getUuid());
        startActivity(intent);
    }

    /**
     * Asks for confirmation with a custom layout; Yes passes this row to accept, and No just
     * closes the dialog.
     */
    private void alertConfirm(int position) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.scan_confirm, null);
        new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.yes, (d, w) -> accept(position))
                .setView(dialogLayout)
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Copies the rows still at the taken status into a plain list; onCreate uses its size.
     */
    private ArrayList<ScanPicture> getData() {
        RealmResults<ScanPicture> result = realm.where(ScanPicture.class).equalTo("status", ScanPicture.STATUS_TAKEN).findAll();
        ArrayList<ScanPicture> list = new ArrayList<>();
        for (ScanPicture scanPicture : result) {
            list.add(scanPicture);
        }
        return list;
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Draws one row per entry of results, reading the list at bind time, so it must be notified
     * after results changes.
     */
    private class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder> {

        class ItemViewHolder extends RecyclerView.ViewHolder {
            View container;
            private ImageView origImage;
            private ImageView animalImage;
            private TextView score1;
            private TextView score2;
            private TextView score3;
            private TextView score4;
            private TextView score5;

            private TextView animalId;
            private Button cancel;
            private Button confirm;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.container = itemView;
                this.origImage = itemView.findViewById(R.id.origImage);
                this.animalImage = itemView.findViewById(R.id.animalImage);
                this.score1 = itemView.findViewById(R.id.score1);
                this.score2 = itemView.findViewById(R.id.score2);
                this.score3 = itemView.findViewById(R.id.score3);
                this.score4 = itemView.findViewById(R.id.score4);
                this.score5 = itemView.findViewById(R.id.score5);

                this.animalId = itemView.findViewById(R.id.animalId);
                this.cancel = itemView.findViewById(R.id.cancel);
                this.confirm = itemView.findViewById(R.id.confirm);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.animalitem_scan_res,
                    parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Fills a row from the top match (id, distance and image) and shows the distances of the
         * first five matches; further matches are not shown. For example, three matches fill
         * score1 to score3 and leave score4 and score5 empty.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
            PhaidResultResponse phaidResultResponse = results.get(position);
            // The click handlers capture this position. Callers redraw the whole list after
            // changing results, which rebinds rows with current positions.
            holder.cancel.setOnClickListener(view -> discard(position));
            holder.confirm.setOnClickListener(view1 -> alertConfirm(position));
            // Holders are recycled, so the id, the scores and the image are cleared first.
            // Otherwise a row with fewer matches would keep those of an earlier row.
            holder.animalId.setText("");
            holder.score1.setText("");
            holder.animalImage.setImageDrawable(null);
            holder.score2.setText("");
            holder.score3.setText("");
            holder.score4.setText("");
            holder.score5.setText("");

            String original = phaidResultResponse.getOriginal();
            String animal = "";
            int i = 0;
            for (PhaidMatchResponse phaidMatchResponse : phaidResultResponse.getMatches()) {
                if (i == 0) {
                    holder.animalId.setText(phaidMatchResponse.getId());
                    holder.score1.setText(phaidMatchResponse.getDistance());
                    animal = phaidMatchResponse.getImage();
                } else {
                    if (i == 1) {
                        holder.score2.setText(phaidMatchResponse.getDistance());
                    }
                    if (i == 2) {
                        holder.score3.setText(phaidMatchResponse.getDistance());
                    }
                    if (i == 3) {
                        holder.score4.setText(phaidMatchResponse.getDistance());
                    }
                    if (i == 4) {
                        holder.score5.setText(phaidMatchResponse.getDistance());
                    }

                }
                i++;
            }
            // Strips the data-URI prefix, decodes the base64 PNG and rotates it 90 degrees. With
            // no matches, animal is empty, decoding yields no bitmap, and the exception is logged
            // with the image left cleared.
            try {
                String rawImage = animal.replace("data:image/png;base64,", "");
                byte[] decodedString = Base64.decode(rawImage, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Matrix matrix = new Matrix();

                matrix.postRotate(90);
                Bitmap scaledBitmap = Bitmap.createBitmap(decodedByte, 0, 0, decodedByte.getWidth(), decodedByte.getHeight(), matrix, true);
                holder.animalImage.setImageBitmap(scaledBitmap);

            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            try {
                // The original can carry either of two PNG prefixes, so both are stripped before
                // decoding.
                String rawImage = original.replace("data:image/png;base64,", "").replace("data:image/png-8;base64,", "");
                byte[] decodedString = Base64.decode(rawImage, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Matrix matrix = new Matrix();

                matrix.postRotate(90);
                Bitmap scaledBitmap = Bitmap.createBitmap(decodedByte, 0, 0, decodedByte.getWidth(), decodedByte.getHeight(), matrix, true);
                holder.origImage.setImageBitmap(scaledBitmap);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    /**
     * Rejects the current top match. With two or more matches the first is dropped, so the next
     * one becomes the shown id and score1. With one left, the whole row is removed. Example:
     * matches A, B, C become B, C.
     */
    private void discard(int position) {
        PhaidResultResponse phaidResultResponse = results.get(position);
        if (phaidResultResponse.getMatches().size() > 1) {
            phaidResultResponse.getMatches().remove(0);
        } else {
            results.remove(position);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Files the uploaded picture under the animal whose national id equals the top match's id, and
     * a row without matches is simply removed. The original image is written as JPEG at quality 85
     * into Documents/mydocuments, recorded as a new front Picture for that animal, and the row
     * then leaves the list.
     */
    private void accept(int position) {
        PhaidResultResponse phaidResultResponse = results.get(position);
        if (phaidResultResponse.getMatches().size() == 0) {
            results.remove(position);
            mAdapter.notifyDataSetChanged();
            return;
        }
        String ida = phaidResultResponse.getMatches().get(0).getId();
        final Animal animal = Animal.loadByNationalId(realm, ida);
        // A match that is no animal of this phone has nowhere to file the picture.
        if (animal == null) {
            Toast.makeText(getApplicationContext(), R.string.picture_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        String original = phaidResultResponse.getOriginal();

        String rawImage = original.replace("data:image/png;base64,", "").replace("data:image/png-8;base64,", "");
        byte[] decodedString = Base64.decode(rawImage, Base64.DEFAULT);
        // If the string does not decode to an image, bitmap is null; the compress call below then
        // fails inside the try and ends in the not-saved message.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        SimpleDateFormat sdf = new
                SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(root, "mydocuments");
        file.mkdirs();
        String path = UUID.randomUUID().toString() + "_" + sdf.format(new Date()) + ".jpg";
        path = path.replace(" ", "_");
        File dest = new File(file, path);

        try (OutputStream out = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            // Nothing was stored: the row stays and the user is told.
            Toast.makeText(getApplicationContext(), R.string.picture_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a known location the picture is stored at 0, 0.
        double lat = 0;
        double lon = 0;
        if (mLocation != null) {
            lat = mLocation.getLatitude();
            lon = mLocation.getLongitude();
        }

        Picture ofromFile = new Picture();
        ofromFile.setAnimal(animal);
        ofromFile.setDirection(Constants.PICTURE_DIRECTION_FRONT);
        ofromFile.setDate(new Date());
        ofromFile.setStatus(Constants.ITEM_STATUS_NEW);
        ofromFile.setPath(dest.getAbsolutePath());
        ofromFile.setLat(lat);
        ofromFile.setLon(lon);
        ofromFile.setToSave(true);

        // The record is written after the file is on disk, so a failed write leaves no Picture
        // pointing at a missing file.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(ofromFile);
        realm.commitTransaction();

        // Removing the row and redrawing keeps a confirmed picture from being filed twice.
        results.remove(position);
        mAdapter.notifyDataSetChanged();

    }

}
