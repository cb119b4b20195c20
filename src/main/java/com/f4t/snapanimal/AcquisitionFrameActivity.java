/*
 * Runs a live camera screen that, while recording, keeps a sample of the frames handed back by an
 * object-detection processor, then on accept writes them as JPEG files and Picture records for one
 * animal. The animal's uuid comes from the intent and the farm from Config. The shot button
 * toggles running: start rebinds only the analysis use case, and stop rebinds preview and analysis
 * and shows accept and discard. Kept bitmaps live in scans, which the inner adapter shows and
 * resetShot empties. Camera binding happens only once the provider LiveData has delivered and
 * every requested permission is granted.
 */
package com.f4t.snapanimal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.detection.CameraXViewModel;
import com.f4t.snapanimal.detection.GraphicOverlay;
import com.f4t.snapanimal.detection.Notifica;
import com.f4t.snapanimal.detection.ObjectDetectorProcessor;
import com.f4t.snapanimal.detection.VisionImageProcessor;
import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Picture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class AcquisitionFrameActivity extends AppCompatActivity implements Notifica {

    private static final String TAG = "CameraXLivePreview";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it and
     * simply re-checks every permission.
     */
    private static final int PERMISSION_REQUESTS = 1;

    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;



    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private VisionImageProcessor imageProcessor;
    /**
     * Set to true on each analysis bind, so that the first frame of the new use case pushes its
     * size and flip to the overlay; it is then cleared.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private ImageView lastImagePreview;
    private ImageButton shotButton;
    private ImageView discard;
    private ImageView accept;
    private TextView animalId;
    private Location mLocation;

    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private CameraSelector cameraSelector;

    /**
     * internalStorage and sdStorage are filled by getStorageDirs; currentStorage is chosen again
     * on every getStorageDir call.
     */
    File internalStorage = null;
    File sdStorage = null;
    File currentStorage = null;

    /**
     * Opened when the activity is constructed and closed in onDestroy; every query and write
     * transaction in this class goes through this one instance.
     */
    private Realm realm = Realm.getDefaultInstance();

    Animal currentAnimal = null;
    // 1 = left, 2 = front, 3 = right
    int currentDirection = Constants.PICTURE_DIRECTION_FRONT;
    /**
     * Gates notifica: frames are kept only between start and stop. After stop the analysis use
     * case is bound again, but its frames are ignored.
     */
    private boolean running = false;
    private Farm farm;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);


    private int imageCountLimit = 10;
    /**
     * The adapter reads this list directly, so each change to it must be followed by
     * notifyDataSetChanged for the strip to stay in sync.
     */
    private List<Bitmap> scans = new ArrayList<>();
    String currentUuidScan = UUID.randomUUID().toString();

    MyRecyclerViewAdapter adapter;
    String anId;

    /**
     * count numbers every frame that arrives while running, and limit is the sampling step used in
     * notifica.
     */
    int count = 0;
    int limit = 10;

    /**
     * Item 0 opens AcquisitionVideoActivity and item 1 opens AcquisitionImageActivity, each
     * carrying the same animal uuid. Any other index does nothing, so this screen stays as it is.
     */
    private void selectMode(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.select_mode));
        builderSingle.setItems(R.array.modes_frame, (dialog, which) -> {
            if(which == 1){
                Intent intent = new Intent(getApplicationContext(), AcquisitionImageActivity.class);
                intent.putExtra(Constants.INTENT_ID, anId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if(which == 0){
                Intent intent = new Intent(getApplicationContext(), AcquisitionVideoActivity.class);
                intent.putExtra(Constants.INTENT_ID, anId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builderSingle.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        cameraSelector =
                new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        setContentView(R.layout.activity_acquisition_frame);

        lastImagePreview = findViewById(R.id.previewImage);
        shotButton = findViewById(R.id.shotButton);
        accept = findViewById(R.id.accept);
        discard = findViewById(R.id.discard);
        animalId = findViewById(R.id.animalId);
        findViewById(R.id.selectMode).setOnClickListener(v -> {
            selectMode();
        });

        // Without an animal uuid nothing can be saved, so the activity finishes and returns before
        // any camera, storage or farm setup runs.
        anId = getIntent().getStringExtra(Constants.INTENT_ID);
        if(anId == null){
            Toast.makeText(AcquisitionFrameActivity.this, R.string.animal_not_saved, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        currentAnimal = Animal.loadByUuid(realm, anId);
        animalId.setVisibility(View.VISIBLE);
        animalId.setText(currentAnimal.getIdentifier());

        RecyclerView recyclerView2 = findViewById(R.id.out2);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new MyRecyclerViewAdapter(this);
        recyclerView2.setAdapter(adapter);




        // getStorageDirs must run first because getStorageDir reads internalStorage and sdStorage.
        // This call also creates the image and thumbnail directories up front.
        getStorageDirs();
        getStorageDir();
        // If the remembered farm id no longer loads, the default farm is used and its id is
        // written back, so later reads agree with it.
        long lastFarm = Config.getLastUsedFarm();
        farm = Farm.loadById(realm, lastFarm);
        if(farm == null){
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }

        findViewById(R.id.settingButton).setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            intent.putExtra(Constants.INTENT_MODE, "shot");
            startActivity(intent);
        });
        discard.setOnClickListener(v -> {
            resetShot();
        });
        // Saves every kept frame under the current direction. Each frame has its own try, so one
        // failing frame is logged and skipped without stopping the rest.
        accept.setOnClickListener(v -> {
            // Only the first picture saved in one accept gets toSave true; once a save succeeds it
            // is set to false for the remaining frames.
            boolean toSave = true;
            List<Bitmap> saved = new ArrayList<>();
            for(Bitmap scan :scans){
                String subfolder;
                // Maps the direction to a subfolder name; any value other than right or left goes
                // to "front".
                if(currentDirection == Constants.PICTURE_DIRECTION_RIGHT){
                    subfolder = "right";
                } else if(currentDirection == Constants.PICTURE_DIRECTION_LEFT){
                    subfolder = "left";
                } else {
                    subfolder = "front";
                }
                try{
                    String farmName = farm.getName().toLowerCase();

                    File storage = getStorageDir();

                    // The file name is the animal identifier, an underscore and a timestamp down
                    // to milliseconds. Frames saved in the same millisecond therefore get the same
                    // name.
                    String name = currentAnimal.getIdentifier()
                            + "_" + sdf.format(new Date())
                            + ".jpg";

                    // Default location is the images directory itself. It is replaced below only
                    // when the farm/animal/direction subfolder exists or could be made.
                    File image = new File(storage, name);

                    // Builds images/<lower-case farm name>/<identifier>/<direction>. Any exception
                    // here is swallowed, so the image is written to the default path above.
                    try{
                        File farmDir = new File(storage, farmName);
                        if(!farmDir.exists()) farmDir.mkdir();



                        File animalDir = new File(farmDir, currentAnimal.getIdentifier());
                        if(!animalDir.exists()) animalDir.mkdir();

                        File subdir = new File(animalDir, subfolder);
                        boolean directoryExists = subdir.exists();
                        if (!directoryExists) {
                            directoryExists = subdir.mkdir();
                        }

                        if(directoryExists) image = new File(subdir, name);
                    } catch (Exception e){}

                    // With no last known location the picture is stored with 0, 0 coordinates.
                    double lat=0 , lon=0;
                    if(mLocation != null){
                        lat = mLocation.getLatitude();
                        lon = mLocation.getLongitude();
                    }
                    Log.wtf("main2", lat +" : " +lon);
                    // Writes JPEG at quality 85; try-with-resources closes the stream even if
                    // compress or flush throws, and that exception is then caught below.
                    try (OutputStream fOut = new FileOutputStream(image)) {
                        scan.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                    }

                    Picture pic = new Picture();
                    pic.setAnimal(currentAnimal);
                    pic.setDirection(currentDirection);
                    pic.setDate(new Date());
                    pic.setStatus(Constants.ITEM_STATUS_NEW);
                    pic.setPath(image.getAbsolutePath());
                    pic.setLat(lat);
                    pic.setLon(lon);
                    pic.setToSave(toSave);
                    // One transaction per picture, run only after the file has been written, so a
                    // frame whose file write fails gets no database record.
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(pic);
                    realm.commitTransaction();
                    // Reached only after the file and the record both succeed; saved is what gets
                    // removed from scans afterwards.
                    toSave = false;
                    saved.add(scan);
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
            // The saved bitmaps are cleared only after all of them have been attempted. Frames
            // that could not be saved stay, for another accept or a discard, and the user is told.
            updateLastPicture();
            scans.removeAll(saved);
            if (scans.isEmpty()) {
                resetShot();
            } else {
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.picture_not_saved, Toast.LENGTH_LONG).show();
            }
        });

        // Opens the gallery for the current animal; with currentAnimal null this call throws
        // instead.
        lastImagePreview.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), GalleryBoxActivity.class);
            intent.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
            intent.putExtra(Constants.INTENT_MODE, "shot");
            startActivity(intent);
        });


        shotButton.setOnClickListener(v -> {
            // Stores the time of every press, whether it starts or stops recording.
            Config.setKeyValue("KEY_LAST_ACQUISITION", System.currentTimeMillis());
            if (running) {
                shotButton.setImageResource(R.drawable.ic_shot);
                stop();
            } else {
                shotButton.setImageResource(R.drawable.ic_record);
                start();
            }
        });

        previewView = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);

        // The provider can arrive before or after permission is granted. Both this callback and
        // onRequestPermissionsResult check permissions, so binding happens once both are in place.
        new ViewModelProvider(
                this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraXViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (allPermissionsGranted()) {
                                bindAllCameraUseCases();
                            }
                        });
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }
        // Asks only once, for the last known location; mLocation stays null until and unless that
        // returns a non-null fix.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            if (location != null) {
                mLocation = location;
            }
        });
    }

    /**
     * Shows the newest stored picture of the current animal as a circle-cropped thumbnail, and
     * hides the view when there is no animal or no picture.
     */
    private void updateLastPicture() {
        if(currentAnimal != null){
            Picture lastFrame = Picture.getLastImage(realm, currentAnimal);
            if(lastFrame == null){
                lastImagePreview.setVisibility(View.GONE);
            } else{
                lastImagePreview.setVisibility(View.VISIBLE);
                Picasso.with(getApplicationContext())
                        .load(new File(lastFrame.getPath()))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.ic_placeholder_no_photo)
                        .into(lastImagePreview);
            }
        } else{
            lastImagePreview.setVisibility(View.GONE);
        }
    }

    /**
     * Camera use cases are rebound on every resume. If the farm in Config differs from the one in
     * use, the current animal is dropped before the farm is reloaded, and the thumbnail is then
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindAllCameraUseCases();
        Log.wtf("main2", "onResume");
        long lastFarm = Config.getLastUsedFarm();
        if(farm != null && lastFarm != farm.getId()){
            currentAnimal = null;
        }
        farm = Farm.loadById(realm, lastFarm);
        if(farm == null){
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }
        updateLastPicture();
    }

    /**
     * Throws away the kept frames without saving and hides accept and discard again.
     */
    private void resetShot(){
        scans.clear();
        accept.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows accept and discard over the kept frames. Rebinding all use cases also gives a fresh
     * processor, which then runs with running false.
     */
    private void stop() {
        running = false;
        accept.setVisibility(View.VISIBLE);
        discard.setVisibility(View.VISIBLE);
        bindAllCameraUseCases();
    }

    /**
     * A new scan uuid is drawn per recording. Only the analysis use case is rebound, so the
     * preview keeps running.
     */
    private void start() {
        currentUuidScan = UUID.randomUUID().toString();
        running = true;
        accept.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        bindAnalysisUseCase();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the processor; a new one is created by the rebind in onResume.
        if (imageProcessor != null )
            imageProcessor.stop();
    }

    @Override
    public void onDestroy() {
        // The Realm is closed before super.onDestroy and before the processor is stopped.
        realm.close();

        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    /**
     * Does nothing until the provider has arrived; after unbindAll both use cases are recreated
     * from scratch.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            // Unbind all use cases before re-binding them.
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    /**
     * Unbinds only its own previous use case, so an analysis use case that is already bound stays
     * as it is.
     */
    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        previewUseCase = new Preview.Builder().build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
    }

    /**
     * Each call stops the old processor and builds a new one with this activity as its listener,
     * so results always reach the current instance.
     */
    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }

        // The detector runs in stream mode, meant for consecutive camera frames rather than single
        // images.
        imageProcessor =
                new ObjectDetectorProcessor(
                        this, new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
                        .build());
        imageProcessor.setListener(this);

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        analysisUseCase = builder.build();

        needUpdateGraphicOverlayImageSourceInfo = true;
        analysisUseCase.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees =
                                imageProxy.getImageInfo().getRotationDegrees();
                        // At 90 or 270 degrees the buffer is sideways relative to the display, so
                        // width and height are swapped; for example a 640x480 frame at 90 degrees
                        // is reported to the overlay as 480x640.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    // A failure in ML Kit is logged and shown as a short toast, and the analyzer
                    // stays bound for the next frame.
                    try {
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });


        cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
    }

    /**
     * Returns every permission the app's manifest requests. An empty array, when there are none or
     * the lookup throws, makes allPermissionsGranted return true.
     */
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info =
                    this.getPackageManager()
                            .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * True only if every manifest-requested permission is already granted; one missing permission
     * is enough to block camera binding.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions not yet granted, and skips the request entirely when none are
     * missing.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }
        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Runs whatever the outcome; the camera is bound only if all permissions now check as granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted()) {
            bindAllCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Logs the outcome for each permission checked, which happens on every call to
     * allPermissionsGranted.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Callback of the Notifica interface; this activity is set as the listener on each processor
     * created in bindAnalysisUseCase. Bitmaps that arrive while not running are dropped.
     */
    @Override
    public void notifica(Bitmap scan) {
        if (running) {
            boolean saved = false;

            // keep one frame out of every `limit`
            if(count % limit == 0){
                // With limit 10, the frames where count is 0, 10, 20 and so on are kept, and the
                // nine frames in between are dropped.
                scans.add(scan);
                adapter.notifyDataSetChanged();
                saved = true;
            }

            Log.wtf("notifica", "count " + count + " -> " + saved);
            // count is never reset in start, so the sampling phase carries over from one recording
            // to the next.
            count++;
        }

    }

    /**
     * getExternalFilesDirs can return null entries, which are skipped. Emulated storage counts as
     * internal and anything else as SD; if there are several non-emulated ones, the last wins.
     */
    private void getStorageDirs() {
        File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        for(File file : dirs){
            if(file != null){
                if(Environment.isExternalStorageEmulated(file)) {
                    internalStorage = file;
                } else{
                    sdStorage = file;
                }
            }
        }
    }

    /**
     * The SD setting defaults to 1, so the card is preferred unless the setting is 0 or below. The
     * card is used only if it is present and writable, and internal storage is used otherwise.
     */
    private File getStorageDir(){
        int value = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);
        boolean needSD = value > 0;

        currentStorage = internalStorage;
        if(needSD){
            if(sdStorage != null && sdStorage.canWrite()) currentStorage = sdStorage;
        }

        File images = getAlbumStorageDir(currentStorage, Constants.IMAGES_DIR);
        // Thumbnails always go under internal storage, whichever storage holds the images.
        getAlbumStorageDir(internalStorage, Constants.THUMBNAILS_DIR);
        return images;
    }

    /**
     * mkdirs returns false both when creation fails and when the directory already exists; either
     * way the File is returned for use.
     */
    private File getAlbumStorageDir(File storage, String albumName) {
        File file = new File(storage, albumName);
        if (!file.mkdirs()) {
            Log.e(Constants.TAG, "Directory not created");
        }
        return file;
    }

    /**
     * Inner class, so it reads the activity's scans list directly instead of holding its own copy
     * of the data.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private LayoutInflater mInflater;

        MyRecyclerViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.slide2, parent, false);
            return new ViewHolder(view);
        }

        // binds the scanned bitmap to the ImageView of each item
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // position always indexes scans, so notifications must follow every change to that
            // list.
            Bitmap src = scans.get(position);

            holder.image.setImageBitmap(src);

        }

        // total number of items
        @Override
        public int getItemCount() {
            return scans.size();
        }


        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
            }
        }

    }
}
