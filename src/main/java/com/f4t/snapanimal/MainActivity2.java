/*
 * A camera screen that shows a CameraX preview, runs each frame through an ML Kit object detector,
 * and while recording keeps one of every `limit` frames that the detector passes back through
 * `notifica`, showing them in a horizontal strip. The shot button toggles recording; stopping
 * shows accept and discard. Accept stores the kept frames either as Base64 JPEG `ScanPicture` rows
 * that share one scan id (scan mode, when the intent has no animal id) or as JPEG files in
 * farm/animal/direction folders with one `Picture` row each (snap mode). One Realm instance is
 * opened when the activity is constructed and closed in `onDestroy`, and every read and write here
 * goes through it.
 */
package com.f4t.snapanimal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.f4t.snapanimal.model.ScanPicture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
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

@Deprecated
public class MainActivity2 extends AppCompatActivity  implements Notifica{

    private static final String TAG = "CameraXLivePreview";
    private static final int PERMISSION_REQUESTS = 1;

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private VisionImageProcessor imageProcessor;
    /**
     * Set to true each time the analysis use case is rebound, so the first frame after a bind
     * gives the overlay its source size; the analyzer then clears it.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Built once in onCreate from lensFacing; the analyzer also reads lensFacing to decide whether
     * the overlay is mirrored.
     */
    private CameraSelector cameraSelector;


    private ImageButton shotButton;
    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    private ImageView lastImagePreview;

    private Farm farm;
    private Location mLocation;

    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    /**
     * internalStorage receives the emulated pictures directory and sdStorage the non-emulated one,
     * both filled by getStorageDirs; currentStorage is chosen in getStorageDir.
     */
    File internalStorage = null;
    File sdStorage = null;
    File currentStorage = null;
    /**
     * Opened when the activity object is created, before onCreate, and closed in onDestroy.
     */
    private Realm realm = Realm.getDefaultInstance();

    /**
     * Set only in snap mode; onResume clears it when the last used farm has changed.
     */
    Animal currentAnimal = null;
    /**
     * Only assigned here, so every snap-mode picture goes under the "front" folder and carries
     * this direction.
     */
    int currentDirection = Constants.PICTURE_DIRECTION_FRONT;

    private boolean running = false;
    private ImageView accept;
    private ImageView discard;
    private TextView animalId;
    /**
     * Millisecond timestamp for file names, so two frames saved in the same second still get
     * distinct names; Locale.US keeps the digits ASCII.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

    private int imageCountLimit = 10;


    /**
     * Frames kept during the current recording; it backs the strip adapter and is emptied by
     * resetShot.
     */
    private List<Bitmap> scans = new ArrayList<Bitmap>();
    MyRecyclerViewAdapter adapter;
    int mode = Constants.SCAN_MODE; // 10 animals, 11 animal

    /**
     * Regenerated by start, so all ScanPictures saved from one recording share this shot id.
     */
    String currentUuidScan = UUID.randomUUID().toString();

    /**
     * count is never reset, so the sampling phase carries over from one recording to the next:
     * with limit 10, notifications 0, 10 and 20 are kept and 1 to 9 are dropped.
     */
    int count = 0, limit = 10;
    String anId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        setContentView(R.layout.activity_main2);

        lastImagePreview = findViewById(R.id.previewImage);

        shotButton = findViewById(R.id.shotButton);
        accept = findViewById(R.id.accept);
        discard = findViewById(R.id.discard);
        animalId = findViewById(R.id.animalId);

        findViewById(R.id.selectMode).setOnClickListener(v -> {
            selectMode();
        });

        // An animal uuid in the intent selects snap mode for that animal; without one the screen
        // works in scan mode and hides the id label.
        anId = getIntent().getStringExtra(Constants.INTENT_ID);
        if (anId == null){
            mode = Constants.SCAN_MODE;
            animalId.setVisibility(View.GONE);
        } else {
            mode = Constants.SNAP_MODE;
            currentAnimal = Animal.loadByUuid(realm, anId);
            animalId.setVisibility(View.VISIBLE);
            animalId.setText(currentAnimal.getIdentifier());
        }

        RecyclerView recyclerView = findViewById(R.id.out2);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new MyRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);

        // getStorageDirs must run first because getStorageDir reads the internalStorage and
        // sdStorage it fills.
        getStorageDirs();
        getStorageDir();

        // Falls back to the default farm when the stored id no longer loads, and saves that choice
        // as the last used farm.
        long farmId = Config.getLastUsedFarm();
        farm = Farm.loadById(realm, farmId);
        if (farm == null) {
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }

        ImageView setting = findViewById(R.id.settingButton);
        setting.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            intent.putExtra(Constants.INTENT_MODE, "shot");
            startActivity(intent);
        });


        discard.setOnClickListener(v -> {
            resetShot();
        });

        accept.setOnClickListener(v -> {

            // Scan mode writes every kept frame in one transaction, as a quality-100 JPEG encoded
            // to Base64; updateLastPicture decodes it with the same flag.
            if(mode == Constants.SCAN_MODE) {

                realm.beginTransaction();
                for (Bitmap bm : scans) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    String image = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    ScanPicture sp = new ScanPicture();
                    sp.setShotId(currentUuidScan);
                    sp.setImage(image);
                    sp.setStatus(ScanPicture.STATUS_TAKEN);
                    realm.copyToRealmOrUpdate(sp);

                }
                realm.commitTransaction();

            } else {

                // Only the first picture written in a batch is marked toSave; every later one in
                // the same batch gets false.
                boolean firstSave = true;

                for (Bitmap bm : scans) {
                    int direction = currentDirection;

                    try {
                        String path = "";

                        if (direction == Constants.PICTURE_DIRECTION_RIGHT) {
                            path = "right";
                        } else if (direction == Constants.PICTURE_DIRECTION_LEFT) {
                            path = "left";
                        } else {
                            path = "front";
                        }
                        // Target layout is images dir / farm name in lower case / animal
                        // identifier / direction / name; for farm "North" and animal "A12" that is
                        // north/A12/front/A12_<timestamp>.jpg.
                        String parent = farm.getName().toLowerCase();

                        File rootDir = getStorageDir();


                        String name = currentAnimal.getIdentifier() + "_" + sdf.format(new Date()) + ".jpg";

                        File file = new File(rootDir, name);
                        // If creating a folder throws, the error is ignored and the file stays
                        // directly in the images directory.
                        try {
                            File parentDir = new File(rootDir, parent);
                            if (!parentDir.exists()) {
                                parentDir.mkdir();
                            }
                            File childDir = new File(parentDir, currentAnimal.getIdentifier());
                            if (!childDir.exists()) {
                                childDir.mkdir();
                            }
                            File grandchildDir = new File(childDir, path);
                            // If the direction folder neither exists nor can be created, the file
                            // also stays in the images directory.
                            if (grandchildDir.exists() ? true : grandchildDir.mkdir()) {
                                file = new File(grandchildDir, name);
                            }
                        } catch (Exception e) {
                        }
                        // Coordinates stay 0 when no last known location has arrived yet.
                        double lat = 0d, lng = 0d;
                        if (mLocation != null) {
                            lat = mLocation.getLatitude();
                            lng = mLocation.getLongitude();
                        }
                        Log.wtf("main2", lat + " : " + lng) ;

                        OutputStream fOut = new FileOutputStream(file);

                        bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();

                        Picture picture = new Picture();
                        picture.setAnimal(currentAnimal);
                        picture.setDirection(currentDirection);
                        picture.setDate(new Date());
                        picture.setStatus(Constants.ITEM_STATUS_NEW);
                        picture.setPath(file.getAbsolutePath());
                        picture.setLat(lat);
                        picture.setLon(lng);
                        picture.setToSave(firstSave);

                        // Each picture is committed in its own transaction; a failure is logged
                        // and the loop moves on to the next frame.
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(picture);
                        realm.commitTransaction();
                        firstSave = false;
                    } catch (Exception e) {
                        Log.e("MainActivity2", e.toString(), e);
                    }
                }
            }
            // Runs after either branch: the thumbnail is refreshed from Realm before the strip is
            // cleared.
            updateLastPicture();
            resetShot();
        });

        // In snap mode the thumbnail opens the animal's gallery; in scan mode it opens the scan
        // list.
        lastImagePreview.setOnClickListener(v -> {
            if(mode == Constants.SNAP_MODE) {
                Intent intent = new Intent(getApplicationContext(), GalleryBoxActivity.class);
                intent.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
                intent.putExtra(Constants.INTENT_MODE, "shot");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
                startActivity(intent);
            }
        });

        // running decides the action, and the icon shows what the next tap will do.
        shotButton.setOnClickListener(v -> {
            if(running) {
                shotButton.setImageResource(R.drawable.ic_shot);
                stop();
            }else {
                shotButton.setImageResource(R.drawable.ic_record);
                start();
            }
        });

        previewView = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);

        // The provider can arrive before permissions are granted; in that case binding waits for
        // onRequestPermissionsResult.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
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

        // Get the last location.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The location is read once, at creation, and reused for every picture saved by this
        // activity.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        mLocation = location;
                    }
                });

    }



    /**
     * Opens MainActivity with a shot mode chosen from the dialog: item 0 passes 1 and item 1
     * passes 0. The animal id is forwarded when this screen has one.
     */
    private void selectMode() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

        builderSingle.setTitle("select mode")
                .setItems(R.array.modes, (dialog, which) -> {
                            if (which == 1) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                if (anId != null) intent.putExtra(Constants.INTENT_ID, anId);
                                intent.putExtra(Constants.INTENT_SHOT_MODE, 0);
                                startActivity(intent);
                            } else if (which == 0) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                if (anId != null) intent.putExtra(Constants.INTENT_ID, anId);
                                intent.putExtra(Constants.INTENT_SHOT_MODE, 1);
                                startActivity(intent);
                            }
                        }
                );
        builderSingle.create().show();
    }

    /**
     * Scan mode decodes the newest ScanPicture's Base64 image directly into the view. Snap mode
     * loads the newest Picture file of the current animal through Picasso, cropped to a circle.
     * The thumbnail is hidden when no image exists or no animal is set.
     */
    private void updateLastPicture() {
        if (mode == Constants.SCAN_MODE) {
            ScanPicture last = ScanPicture.getLast(realm);
            if (last == null) {
                lastImagePreview.setVisibility(View.GONE);
            } else {
                lastImagePreview.setVisibility(View.VISIBLE);
                try {

                    byte[] imageAsBytes = Base64.decode(last.getImage().getBytes(), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                    lastImagePreview.setImageBitmap(bmp);
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        } else {
            if (currentAnimal != null) {

                Picture lastPicture = Picture.getLastImage(realm, currentAnimal);

                if (lastPicture == null) {
                    lastImagePreview.setVisibility(View.GONE);
                } else {
                    lastImagePreview.setVisibility(View.VISIBLE);
                    Picasso.with(getApplicationContext()).load(new File(lastPicture.getPath()))
                            .transform(new CropCircleTransformation())
                            .placeholder(R.drawable.ic_placeholder_no_photo)
                            .into(lastImagePreview);
                }
            } else {
                lastImagePreview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the camera on every resume; the call does nothing until the provider has
        // arrived.
        bindAllCameraUseCases();
        Log.wtf("main2", "onResume");

        long farmId = Config.getLastUsedFarm();
        // The animal is cleared only when the previous farm differs from the last used one, so
        // returning from a farm switch drops the old animal.
        if (farm!= null && farmId != farm.getId()) {
            currentAnimal = null;
        }

        farm = Farm.loadById(realm, farmId);
        if (farm == null) {
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }
        updateLastPicture();
    }


    /**
     * Discards the kept frames without saving them, hides accept and discard, and empties the
     * strip.
     */
    private void resetShot() {
        scans.clear();
        accept.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();

    }

    /**
     * Stopping rebinds preview and analysis, which stops and replaces the detector; later frames
     * are ignored because notifica checks running.
     */
    private void stop() {
        running = false;
        accept.setVisibility(View.VISIBLE);
        discard.setVisibility(View.VISIBLE);
        bindAllCameraUseCases();
    }

    /**
     * A new scan id is issued for each recording; only the analysis use case is rebound, so the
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

        // The detector is stopped while the screen is hidden; onResume rebinds and builds a new
        // one.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    /**
     * Does nothing until the camera provider has been delivered.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            // As required by CameraX API, unbinds all use cases before trying to re-bind any of them.
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        // Unbinds the old preview before building a new one so the same use case is not bound
        // twice.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();

        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
    }

    /**
     * Each call unbinds the previous analysis use case, stops the old processor and builds a new
     * stream-mode detector that reports frames back to this activity.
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

        ObjectDetectorOptions detectorOptions =
                new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
                                .build();

        imageProcessor = new ObjectDetectorProcessor(this, detectorOptions);
        imageProcessor.setListener(this);

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

        analysisUseCase = builder.build();

        needUpdateGraphicOverlayImageSourceInfo = true;

        analysisUseCase.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                imageProxy -> {
                    // The overlay needs the upright size of the image: for a 640x480 frame at 90
                    // or 270 degrees it is told 480x640, while at 0 or 180 degrees it keeps
                    // 640x480.
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    try {
                        // Detection errors are logged and shown as a toast; the analyzer keeps
                        // receiving frames.
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                });

        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, analysisUseCase);
    }

    /**
     * Returns every permission declared in the app manifest, or an empty array when none are
     * declared or the lookup fails; with an empty array allPermissionsGranted returns true.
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

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for the permissions still missing, and makes no request when all of them are
     * granted.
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

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Logged for every result; the camera is bound only if all required permissions now hold.
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted()) {
            bindAllCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }



    @Override
    public void notifica(Bitmap frame) {
        // Frames that arrive while not recording are ignored and do not advance count.
        if (running) {
            boolean kept = false;

            if (count % limit == 0) {
                kept = true;
                scans.add(frame);
                adapter.notifyDataSetChanged();
            }
            Log.wtf("notifica", "count " + count + " -> "  + kept);
            count++;
        }
    }

    // Utilities

    private void getStorageDirs() {
        // Of the pictures directories, an emulated one becomes internalStorage and any other
        // becomes sdStorage; null entries are skipped.
        File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        for (File dir : dirs) {
            if (dir != null) {
                if (Environment.isExternalStorageEmulated(dir)) {
                    internalStorage = dir;
                } else {
                    sdStorage = dir;
                }
            }
        }
    }

    private File getStorageDir() {
        // The setting defaults to 1, so the SD card is preferred whenever it is present and
        // writable, otherwise internal storage is used. The thumbnails directory is always created
        // on internal storage.
        int sdCard = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);
        currentStorage = internalStorage;
        if (sdCard > 0) {
            if (sdStorage != null && sdStorage.canWrite())
                currentStorage = sdStorage;
        }
        File images = getAlbumStorageDir(currentStorage, Constants.IMAGES_DIR);
        getAlbumStorageDir(internalStorage, Constants.THUMBNAILS_DIR);
        return images;
    }

    private File getAlbumStorageDir(File storage, String albumName) {
        File file = new File(storage, albumName);
        // mkdirs also returns false when the directory already exists, so this is logged on most
        // calls after the first.
        if (!file.mkdirs()) {
            Log.e(Constants.TAG, "Directory not created");
        }
        return file;
    }






    /**
     * Shows the frames in scans; it reads the list directly, so each change to scans is followed
     * by notifyDataSetChanged.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private LayoutInflater mInflater;

        MyRecyclerViewAdapter(Context context) {

            this.mInflater = LayoutInflater.from(context);


        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.slide2, parent, false);
            return new ViewHolder(view);
        }

        // binds the captured bitmap to the image view in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.image.setImageBitmap(scans.get(position));
        }

        // total number of rows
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
