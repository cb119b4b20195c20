/*
 * Records short bursts from the camera, keeps sampled frames in which objects were detected, and
 * saves the frames the user accepts as pictures for the scanning screen. CameraX delivers its
 * provider asynchronously; once it arrives and every permission is granted, a preview and an
 * analysis use case are bound, and frames go to an object detector that has this activity as its
 * listener. The shot button toggles recording: while running is true, notifica collects every
 * limit-th bitmap into scans, which the horizontal strip shows. Accept writes each collected
 * bitmap as a JPEG and a ScanPicture record sharing one shot id; discard drops them. The round
 * thumbnail shows the last saved picture and opens ScanActivity.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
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
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.ScanPicture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class ScanFrameActivity extends AppCompatActivity implements Notifica {

    private static final String TAG = "ScanFrameActivity";
    private static final int PERMISSION_REQUESTS = 1;

    private ImageAnalysis analysisUseCase;
    private Preview previewUseCase;

    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;


    private GraphicOverlay graphicOverlay;
    private ImageView lastImagePreview;
    private ImageButton shotButton;
    private ImageView accept;
    private ImageView discard;


    /**
     * Passed to the object detector options as its detector mode.
     */
    public static final int STREAM_MODE = 1;

    private VisionImageProcessor imageProcessor;
    /**
     * Set on each analysis bind so that the first frame after it tells the overlay the image size,
     * then cleared.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    private Realm realm = Realm.getDefaultInstance();
    /**
     * True between start and stop; notifica ignores frames while it is false.
     */
    private boolean running = false;
    private Location mLocation;

    private int imageCountLimit = 10;
    /**
     * Bitmaps held in memory for the current recording until accept saves them or resetShot clears
     * them.
     */
    private List<Bitmap> scans =  new ArrayList<>();

    /**
     * Written as the shot id on every picture saved from one recording; start replaces it so that
     * each recording gets its own id.
     */
    String currentUuidScan = UUID.randomUUID().toString();

    private PreviewView previewView;

    Camera currentCamera;
    ImageButton flashModeButton;
    /**
     * Only the wanted torch state: the flash button flips it, and enableTorch applies it when the
     * next recording starts.
     */
    boolean torch = false;

    /**
     * Frame counter used for sampling in notifica; it is not reset here, so the sampling carries
     * across recordings.
     */
    int count = 0;
    int limit = 10;



    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Same folder that ScanActivity reads; files are named with the picture's uuid plus ".jpg".
     */
    File imagesDirOut = new File(documents, Constants.dirTempScanImages);

    private void selectMode(){
        AlertDialog.Builder b = new AlertDialog.Builder(ScanFrameActivity.this);
        b.setTitle(getString(R.string.select_mode));

        // Item 1 opens the image-based scan and item 0 the video scan, both with CLEAR_TOP; any
        // other index does nothing.
        b.setItems(R.array.modes_frame, (dialog, which) -> {
            if (which == 1) {
                Intent intent = new Intent(getApplicationContext(), ScanImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else if (which == 0) {
                Intent intent = new Intent(getApplicationContext(), ScanVideoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        b.create().show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once for the back lens, which lensFacing never changes here; every use case is
        // bound with this selector.
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        setContentView(R.layout.activity_scan_frame);

        if (!Config.isHideGuide()) {

            FancyShowCaseView guide1 = Utils.createGuide(ScanFrameActivity.this, R.string.guideSnap1, R.id.selectMode);
            FancyShowCaseView guide2 = Utils.createGuide(ScanFrameActivity.this, R.string.guideSnap2, R.id.frameLayout);
            FancyShowCaseView guide3 = Utils.createGuide(ScanFrameActivity.this, R.string.guideSnap3, R.id.shotButton);
            FancyShowCaseView guide4 = Utils.createGuide(ScanFrameActivity.this, R.string.guideSnap4, R.id.previewImage);

            new FancyShowCaseQueue()
                    .add(guide1)
                    .add(guide2)
                    .add(guide3)
                    .add(guide4)
                    .show();
        }

        lastImagePreview = findViewById(R.id.previewImage);
        shotButton = findViewById(R.id.shotButton);
        accept = findViewById(R.id.accept);
        discard = findViewById(R.id.discard);


        findViewById(R.id.selectMode).setOnClickListener(view -> {
            selectMode();
        });

        RecyclerView recyclerView = findViewById(R.id.out2);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(ScanFrameActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        adapter = new MyRecyclerViewAdapter(ScanFrameActivity.this);
        recyclerView.setAdapter(adapter);


        ImageView settings = findViewById(R.id.settingButton);
        settings.setOnClickListener(view -> {
            Intent input = new Intent(ScanFrameActivity.this.getApplicationContext(), SettingActivity.class);
            input.putExtra(Constants.INTENT_MODE, "shot");
            startActivity(input);
        });

        // Discarding only drops the bitmaps held in memory; nothing has been written yet at this
        // point.
        discard.setOnClickListener(view -> resetShot());

        if (!imagesDirOut.exists()) {
            imagesDirOut.mkdir();
        }

        flashModeButton = findViewById(R.id.flashModeButton);

        flashModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                torch = !torch;
                if(torch)
                    flashModeButton.setImageResource(R.drawable.ic_flash_on);
                else
                    flashModeButton.setImageResource(R.drawable.ic_flash_off);
            }
        });
        // All pictures are written in one transaction. A record is committed only when its file
        // was written; a failed write is told to the user.
        accept.setOnClickListener(view -> {
            // Each bitmap is stored at JPEG quality 100 and marked STATUS_TAKEN, which is the
            // status ScanActivity lists.
            realm.beginTransaction();
            for(Bitmap b : scans) {

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 100, bs);
                byte[] bytes = bs.toByteArray();

                ScanPicture scanPicture = new ScanPicture();
                scanPicture.setShotId(currentUuidScan);
                scanPicture.setStatus(ScanPicture.STATUS_TAKEN);

                String fileName = scanPicture.getUuid() + ".jpg";

                File f = new File(imagesDirOut, fileName);
                try {
                    try (FileOutputStream fout = new FileOutputStream(f.getPath())) {
                        fout.write(bytes);
                    }
                    realm.copyToRealmOrUpdate(scanPicture);
                }catch (IOException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Exception in photoCallback", e);
                    Toast.makeText(getApplicationContext(), R.string.picture_not_saved, Toast.LENGTH_SHORT).show();
                }




            }
            realm.commitTransaction();
            // The thumbnail is refreshed first so it shows the newest saved picture, then the
            // strip is emptied.
            updateLastPicture();
            resetShot();
        });

        lastImagePreview.setOnClickListener(view -> {
            ScanPicture lastScanPicture = ScanPicture.getLast(realm);
            // Nothing opens until at least one picture exists.
            if (lastScanPicture == null) {
                return;
            }

            Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
            startActivity(intent);
        });

        shotButton.setOnClickListener(v -> {
            // The current time is stored on every press, whether it starts or stops a recording.
            Config.setKeyValue(Config.KEY_LAST_IDENTIFICATION, System.currentTimeMillis());

            if(running){
                shotButton.setImageResource(R.drawable.ic_shot);
                stop();
            }else{
                shotButton.setImageResource(R.drawable.ic_record);
                start();
            }
        });

        previewView = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);


        // The provider comes through LiveData, which can be after onResume, so binding is retried
        // here once it arrives; without the permissions it waits for onRequestPermissionsResult.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(CameraXViewModel.class)
                .getProcessCameraProvider()
                .observe(this, provider -> {
                    cameraProvider = provider;
                    if (allPermissionsGranted()) {
                        bindAllCameraUseCases();
                    }
                });

        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }

        // Keeps the last known location when the platform has one; a null result leaves mLocation
        // as it was.
        FusedLocationProviderClient f = LocationServices.getFusedLocationProviderClient(this);
         f.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    if (location != null) {
                        mLocation = location;
                    }
                });

    }

    /**
     * Takes the newest ScanPicture from getLast and loads its file circle-cropped into the
     * thumbnail; when the file is missing the current image is left in place, and errors are only
     * logged.
     */
    private void updateLastPicture(){

        ScanPicture lastScanPicture = ScanPicture.getLast(realm);

        if (lastScanPicture == null) {
            lastImagePreview.setVisibility(View.VISIBLE);
            return;
        }else{
            lastImagePreview.setVisibility(View.VISIBLE);
        }

        try {
            String  fileName = lastScanPicture.getUuid() + ".jpg";
            File f = new File(imagesDirOut, fileName);

            if(f.exists()) {
                lastImagePreview.setVisibility(View.VISIBLE);
                Picasso.with(getApplicationContext())
                        .load(f)
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.ic_placeholder_no_photo)
                        .into(lastImagePreview);
            }

        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until the provider has arrived; otherwise it rebinds both use cases after
        // the pause.
        bindAllCameraUseCases();
        updateLastPicture();
    }

    /**
     * Empties the strip and hides accept and discard, which stop shows again after the next
     * recording.
     */
    private void resetShot(){
        scans.clear();
        accept.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }


    /**
     * Shows accept and discard, then rebinds preview and analysis, which also replaces the
     * detector. The torch is turned off last, on the camera bound just before.
     */
    private void stop(){
        running = false;

        accept.setVisibility(View.VISIBLE);
        discard.setVisibility(View.VISIBLE);
        bindAllCameraUseCases();
        disableTorch();

    }

    /**
     * The analysis use case is bound before enableTorch so that currentCamera refers to the camera
     * of the new binding.
     */
    private void start() {
        currentUuidScan = UUID.randomUUID().toString();

        running = true;
        accept.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        bindAnalysisUseCase();
        enableTorch();


    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    /**
     * Closes the Realm opened when the activity was built and stops the detector if one was
     * created.
     */
    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    /**
     * unbindAll first clears everything bound to this lifecycle, so preview and analysis start
     * fresh; without a provider it does nothing.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());


        cameraProvider.bindToLifecycle(this,  cameraSelector, previewUseCase);
    }

    /**
     * The previous analysis use case is unbound and its processor stopped before a new one is
     * created, so only one detector is listening at a time.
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


        ObjectDetectorOptions options =
                new ObjectDetectorOptions.Builder()
                        .setDetectorMode(STREAM_MODE)
                        .build();

        imageProcessor = new ObjectDetectorProcessor(this, options);
        imageProcessor.setListener(this);


        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        analysisUseCase = builder.build();

        needUpdateGraphicOverlayImageSourceInfo = true;


        // The analyzer runs on the main thread, so the toast can be shown directly from it.
        analysisUseCase.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees =
                                imageProxy.getImageInfo().getRotationDegrees();
                        // At 90 or 270 degrees the frame is sideways, so width and height are
                        // swapped: a 640x480 frame rotated 90 degrees is given to the overlay as
                        // 480x640. isImageFlipped is true only for the front lens.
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
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });



        // The camera returned by this binding is the one the torch methods control.
        currentCamera = cameraProvider.bindToLifecycle(this,  cameraSelector, analysisUseCase);



    }

    private void enableTorch(){
        // Turns the torch on only if the user asked for it and a camera is bound.
        if(currentCamera != null && torch) {
            CameraControl cameraControl = currentCamera.getCameraControl();
            cameraControl.enableTorch(true);
        }

    }
    private void disableTorch(){

        if(currentCamera != null) {
            CameraControl cameraControl = currentCamera.getCameraControl();
            cameraControl.enableTorch(false);
        }
    }

    /**
     * Reads the permissions declared by the app's package. With none declared, or on any error, it
     * returns an empty array, and allPermissionsGranted then returns true.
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

    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            // Asks only for the permissions still missing, all in one request; if none are
            // missing, no dialog appears.
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        // The arrays passed in are ignored; every permission is checked again, and binding happens
        // only when all are granted.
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

    MyRecyclerViewAdapter adapter;

    // While recording, keeps one detected frame out of every "limit" frames
    @Override
    public void notifica(Bitmap bitmap) {

        // With limit 10, the frames at counts 0, 10, 20 and so on are added to the strip, and the
        // ones in between are only counted.
        if(running) {
            boolean keep = false;
            if (count % limit == 0) {
                scans.add(bitmap);
                adapter.notifyDataSetChanged();
                keep = true;
            }
            Log.wtf("notifica", "count " + count + " -> " + keep);
            count++;
        }
    }

    /**
     * Draws the bitmaps of the current recording from scans, one per cell, in the horizontal
     * strip.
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

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
          Bitmap b = scans.get(position);
          holder.image.setImageBitmap(b);

        }

        @Override
        public int getItemCount() {
            return scans.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);

            }
        }

    }
}
