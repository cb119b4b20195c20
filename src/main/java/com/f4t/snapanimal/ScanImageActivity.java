/*
 * Runs a still-photo camera screen: it captures a picture, records it as a ScanPicture row in
 * Realm, writes the JPEG to a folder under the public Documents directory, and shows the newest
 * saved picture as a round thumbnail. onCreate finds the views, wires the listeners, and either
 * requests permissions or fetches the last known location. onResume sets the picture size and
 * starts the camera, and onPause stops it. A capture starts from the shot button or either volume
 * key and runs through onClickTakePhoto and capturePhoto. The camera listener then brings it back
 * through onPicture, saveImage and updateLastPicture. Flash and HDR choices are held as ints and
 * are pushed to the camera only while it is started.
 */
package com.f4t.snapanimal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.ScanPicture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Hdr;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;
import com.squareup.picasso.Picasso;
import com.xw.repo.BubbleSeekBar;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ScanImageActivity extends AppCompatActivity {

    CameraView camera;
    ProgressBar progressBar;
    ImageView lastImagePreview;

    ImageButton shotButton;
    BubbleSeekBar expBar;
    BubbleSeekBar zoomBar;
    ImageButton settingButton;

    ImageButton hdrModeButton;
    ImageButton flashModeButton;

    ImageButton buttonExp;
    ImageButton buttonZoom;

    /**
     * Request code for the single permission request in onCreate, which asks for all five
     * permissions at once.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 1000;
    /**
     * Cycles auto, on, off, torch, then back to auto on each flash button press; setFlashMode
     * turns it into a CameraView Flash value.
     */
    int flashMode = Constants.FLASH_MODE_ON_AUTO;
    int gridMode = 0;
    int videoQuality = 0;
    int whiteBalanceMode = 0;
    /**
     * Toggled between off and on by the HDR button; setHDRMode turns it into a CameraView Hdr
     * value.
     */
    int hdrMode = Constants.HDR_MODE_OFF;
    int playSound = 0;
    int videoDuration = Constants.VIDEO_DURATION_MEDIUM;
    /**
     * Generated once per activity instance, so every picture saved during that instance gets the
     * same shot id in saveImage.
     */
    String currentUuidScan = UUID.randomUUID().toString();

    /**
     * Holds which slider panel is open, one of the BAR_ constants; setBar reads and updates it.
     */
    private int statusBar = 0;
    private static final int BAR_CLOSED = 0;
    private static final int BAR_ZOOM_ACTIVE = 1;
    private static final int BAR_EXP_ACTIVE = 2;

    /**
     * Set by capturePhoto and cleared by onPicture or onCameraError; while true, further capture
     * requests are ignored.
     */
    private boolean mCapturingPicture;


    private static final String TAG = ScanImageActivity.class.getSimpleName();
    /**
     * Last known location, filled asynchronously in onCreate only when every permission was
     * already granted; it stays null otherwise.
     */
    private Location mLocation;
    private double lat = 0;
    private double lng = 0;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

    /**
     * Opened when the activity is constructed and closed in onDestroy; saveImage writes through it
     * and updateLastPicture reads through it.
     */
    private Realm realm = Realm.getDefaultInstance();
    Executor backgroundExecutor = Executors.newFixedThreadPool(5);

    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * saveImage creates this folder with mkdir, which makes only the last level, and
     * updateLastPicture reads the thumbnail file from the same place.
     */
    File imagesDirOut = new File(documents, Constants.dirTempScanImages);

    @Override
    public void onDestroy() {
        // After this close, no Realm access may run in this instance, so it must stay the last use
        // of realm.
        realm.close();
        camera.destroy();

        super.onDestroy();
    }

    /**
     * Item index 1 opens ScanFrameActivity and index 0 opens ScanVideoActivity, so the order of
     * R.array.modes_photo decides the targets; any other index does nothing. CLEAR_TOP closes
     * activities above an existing copy of the target instead of stacking a new one.
     */
    private void selectMode(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_mode))
                .setItems(R.array.modes_photo, (dialog, which) -> {
                    if(which == 1) {
                        Intent intent = new Intent(getApplicationContext(), ScanFrameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    else if(which == 0) {
                        Intent intent = new Intent(getApplicationContext(), ScanVideoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_image);

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        findViewById(R.id.selectMode).setOnClickListener(view -> selectMode());

        camera = findViewById(R.id.camera);

        // A pinch zoom updates the zoom slider through setZoom, and a finished capture enters the
        // save path through onPicture.
        camera.addCameraListener(new CameraListener() {
            public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers)
            {
                setZoom(newValue);
            }
            public void onPictureTaken(@NonNull byte[] jpeg)
            {
                onPicture(jpeg);
            }
            public void onCameraError(@NonNull CameraException exception)
            {
                // No picture comes: the next press may capture again.
                mCapturingPicture = false;
            }
        });

        // If any of the five permissions is missing, all five are requested and no location lookup
        // starts from onCreate; mLocation then stays null, and captures use 0, 0.
        int permissionCheck1 =
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 =
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck3 =
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int permissionCheck4 =
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int permissionCheck5 =
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if(permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED ||
                permissionCheck3 != PackageManager.PERMISSION_GRANTED || permissionCheck4 != PackageManager.PERMISSION_GRANTED ||
                permissionCheck5 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        else {

            // The listener is bound to this activity, so it is dropped when the activity stops; a
            // null result leaves mLocation unchanged.
            mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {

                                    mLocation = location;
                                }
                            }
                        });

        }
        shotButton = findViewById(R.id.shotButton);


        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the shot button stores the press time in Config; the volume-key path in
                // onKeyDown captures without it.
                Config.setKeyValue(Config.KEY_LAST_IDENTIFICATION, System.currentTimeMillis());
                onClickTakePhoto();
            }
        });


        expBar = findViewById(R.id.expBar);
        expBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Changes are applied only while the camera is started, and the slider's float
                // value is used unchanged as the exposure correction.
                if (camera != null && camera.isStarted()) {
                    camera.setExposureCorrection(progressFloat);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }
        });

        zoomBar = findViewById(R.id.zoomBar);
        zoomBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                if (camera != null && camera.isStarted()) {
                    // The slider works in tenths of the camera zoom, so a value of 5.0 sets zoom
                    // 0.5. setZoom multiplies by ten the other way, so a pinch that moves the
                    // slider sets the same zoom again here.
                    camera.setZoom(progressFloat / 10);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }
        });


        progressBar = findViewById(R.id.progressBar);


        lastImagePreview = findViewById(R.id.previewImage);

        // Tapping the thumbnail opens ScanActivity; when the user comes back, onResume refreshes
        // the thumbnail.
        lastImagePreview.setOnClickListener((v) -> {
            Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
            startActivity(intent);
        });

        flashModeButton = findViewById(R.id.flashModeButton);
        flashModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flashMode == Constants.FLASH_MODE_ON_AUTO) { // auto
                    flashMode = Constants.FLASH_MODE_ON;
                    flashModeButton.setImageResource(R.drawable.ic_flash_on);
                }
                else if(flashMode == Constants.FLASH_MODE_ON) { // on
                    flashMode = Constants.FLASH_MODE_OFF;
                    flashModeButton.setImageResource(R.drawable.ic_flash_off);
                }
                else if(flashMode == Constants.FLASH_MODE_OFF) { // off
                    flashMode = Constants.FLASH_MODE_TORCH;
                    flashModeButton.setImageResource(R.drawable.ic_torch);
                }
                else if(flashMode == Constants.FLASH_MODE_TORCH) { // torch
                    flashMode = Constants.FLASH_MODE_ON_AUTO;
                    flashModeButton.setImageResource(R.drawable.ic_flash_auto);
                }
                else { // auto
                    flashMode = Constants.FLASH_MODE_ON_AUTO;
                    flashModeButton.setImageResource(R.drawable.ic_flash_auto);
                }
                // The new mode reaches the camera only if it is started; otherwise only the field
                // and the icon change.
                setFlashMode();
            }
        });

        hdrModeButton = findViewById(R.id.hdrModeButton);
        hdrModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(hdrMode == Constants.HDR_MODE_OFF) {
                    hdrMode = Constants.HDR_MODE_ON;
                    hdrModeButton.setImageResource(R.drawable.ic_hdr_on);
                }
                else if(hdrMode == Constants.HDR_MODE_ON) {
                    hdrMode = Constants.HDR_MODE_OFF;
                    hdrModeButton.setImageResource(R.drawable.ic_hdr_off);
                }
                // Called even when hdrMode matched neither branch; setHDRMode then leaves the
                // camera's HDR setting as it was.
                setHDRMode();
            }
        });


        buttonZoom = findViewById(R.id.buttonZoom);
        buttonZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the same button again closes the panel, because setBar treats a
                // repeated index as a toggle.
                setBar(BAR_ZOOM_ACTIVE);
            }
        });

        buttonExp = findViewById(R.id.buttonExp);
        buttonExp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBar(BAR_EXP_ACTIVE);
            }
        });

        settingButton = findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
            }
        });

    }

    // utilit methods

    private void setZoom(float newValue) {
        // Converts the camera zoom to slider units by multiplying by ten, for example 0.35 becomes
        // 3.5, the inverse of the division in the zoom slider listener.
        zoomBar.setProgress(newValue * 10);
    }

    /**
     * A request equal to the current state closes both sliders; otherwise the requested slider
     * opens and the other hides. Passing BAR_CLOSED while a panel is open matches no branch and
     * changes nothing.
     */
    private void setBar(int index) {
        if(index == statusBar) {
            statusBar = BAR_CLOSED;

            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.GONE);

            findViewById(R.id.boxBar).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(Color.TRANSPARENT);

        }
        else if(index == BAR_EXP_ACTIVE) {
            statusBar = BAR_EXP_ACTIVE;
            findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
            expBar.setVisibility(View.VISIBLE);
            zoomBar.setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));

        }
        else if(index == BAR_ZOOM_ACTIVE) {
            statusBar = BAR_ZOOM_ACTIVE;
            findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
        }
    }

    /**
     * A value outside the four known modes sends nothing, so the camera keeps its previous flash
     * setting.
     */
    private void setFlashMode() {
        if(camera.isStarted()) {

            if(flashMode == Constants.FLASH_MODE_ON_AUTO) // auto
                camera.setFlash(Flash.AUTO);
            else if(flashMode == Constants.FLASH_MODE_ON) // on
                camera.setFlash(Flash.ON);
            else if(flashMode == Constants.FLASH_MODE_OFF) // off
                camera.setFlash(Flash.OFF);
            else if(flashMode == Constants.FLASH_MODE_TORCH) // torch
                camera.setFlash(Flash.TORCH);

        }
    }

    private void setHDRMode() {
        if(camera.isStarted()) {

            if(hdrMode == Constants.HDR_MODE_OFF) // off
                camera.setHdr(Hdr.OFF);
            else if(hdrMode == Constants.HDR_MODE_ON) // on
                camera.setHdr(Hdr.ON);

        }
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Both volume keys trigger a capture and return true, which consumes the key so the system
        // volume does not change.
        if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            onClickTakePhoto();

            return true;
        } else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            onClickTakePhoto();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Levels 0 to 5 map to a long side by short side pair, for example 4 gives 1920 by 1080; any
     * other level returns the biggest available size at once. Every level branch overwrites the
     * starting 720 by 480.
     */
    private SizeSelector getSizes(int pictureSize) // 0 - 5
    {
        int x = 720; // long side
        int y = 480; // short side
        if(pictureSize == 5) {
            x = 3840;
            y = 2160;
        }
        else if(pictureSize == 4) {
            x = 1920;
            y = 1080;
        }
        else if(pictureSize == 3) {
            x = 1280;
            y = 720;
        }
        else if(pictureSize == 2) {
            x = 960;
            y = 720;
        }
        else if(pictureSize == 1) {
            x = 720;
            y = 480;
        }
        else if(pictureSize == 0) {
            x = 480;
            y = 360;
        }
        else
            return SizeSelectors.or(SizeSelectors.biggest());


        SizeSelector sz = null;
        SizeSelector sz2 = null;

        // In portrait, width takes the short side. Level 4 then first asks for exactly 1080 wide
        // by 1920 tall, then any size within those bounds, and finally the biggest size.
        // SizeSelectors.or uses the first selector that yields any size.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.wtf("scanimage", "ORIENTATION_PORTRAIT "+y+":"+x);
            sz = SizeSelectors.and(
                    SizeSelectors.minWidth(y),
                    SizeSelectors.maxWidth(y),
                    SizeSelectors.minHeight(x),
                    SizeSelectors.maxHeight(x)
            );

            sz2 = SizeSelectors.and(
                    SizeSelectors.maxWidth(y),
                    SizeSelectors.maxHeight(x)
            );

        } else {
            Log.wtf("scanimage", "ORIENTATION_LANDSCAPE "+x+":"+y);
            sz = SizeSelectors.and(
                    SizeSelectors.minWidth(x),
                    SizeSelectors.maxWidth(x),
                    SizeSelectors.minHeight(y),
                    SizeSelectors.maxHeight(y)
            );

            sz2 = SizeSelectors.and(
                    SizeSelectors.maxWidth(x),
                    SizeSelectors.maxHeight(y)
            );
        }

        return SizeSelectors.or(sz, sz2, SizeSelectors.biggest());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picture size setting, default 5 (3840x2160). It is read on every resume, so a change
        // made in SettingActivity applies when the user returns.
        int sampleLevel = Config.getKeyIntValue(Constants.SHARED_PICTURE_SIZE, 5);
        // Re-applied on every resume, before start, so that the session starts with the current
        // size setting.
        camera.setPictureSize(getSizes(sampleLevel));
        camera.setSessionType(SessionType.PICTURE);
        // Paired with camera.stop in onPause, so the camera runs only while the screen is in the
        // foreground.
        camera.start();
        updateLastPicture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stop();
    }

    // take a picture
    private void onClickTakePhoto() {

        // Copies the location at the moment of the press; with no location yet, both values are 0.
        if (mLocation != null) {
            lat = mLocation.getLatitude();
            lng = mLocation.getLongitude();
        }
        else {

            // no location
            lat = 0d;
            lng = 0d;
        }
        capturePhoto();
    }

    private void capturePhoto() {
        // Only one capture may be in flight: presses from the button or the volume keys are
        // dropped until the flag is cleared, by onPicture or by a camera error.
        if (mCapturingPicture) return;
        // The flag is set before capturePicture, so a second press that arrives before the
        // callback is dropped.
        mCapturingPicture = true;
        camera.capturePicture();
    }


    private void onPicture(@NonNull byte[] jpeg) {

        // Cleared before saving, so a new capture may start as soon as the picture has arrived.
        mCapturingPicture = false;
        saveImage(jpeg) ;
    }

    /**
     * Creates the folder if needed, then commits the ScanPicture row, then writes the JPEG named
     * after the row's uuid. Because the row is committed first, a failed write is reported to
     * Crashlytics and logged, and the row remains without a file.
     */
    private void saveImage(@NonNull byte[] jpeg) {
        if(!imagesDirOut.exists())
            imagesDirOut.mkdir();

        ScanPicture scanPicture = new ScanPicture();
        scanPicture.setShotId(currentUuidScan);
        scanPicture.setStatus(ScanPicture.STATUS_TAKEN);

        realm.beginTransaction();
        // Inserts the row, or replaces an existing row that has the same primary key, in a
        // transaction that is committed before the file is written.
        realm.copyToRealmOrUpdate(scanPicture);
        realm.commitTransaction();

        String fileName2 = scanPicture.getUuid()+".jpg";

        File fileOut2 = new File(imagesDirOut, fileName2);

        try (FileOutputStream stream = new FileOutputStream(fileOut2.getPath())) {
            stream.write(jpeg);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Exception in photoCallback", e);
        }

        // Refreshes the thumbnail so that the picture just saved becomes the preview.
        updateLastPicture();
    }

    private void updateLastPicture() {

        // With no row, the preview is hidden. With a row whose file is missing, the view stays
        // visible but loads nothing, so it keeps its previous image. Otherwise Picasso loads the
        // file asynchronously, crops it to a circle and shows the placeholder while it loads.
        ScanPicture scanPicture = ScanPicture.getLast(realm);
        if(scanPicture == null) {
            lastImagePreview.setVisibility(View.GONE);
        }
        else {
            lastImagePreview.setVisibility(View.VISIBLE);
            try {
                String fileName2 = scanPicture.getUuid() + ".jpg";

                File fileOut2 = new File(imagesDirOut, fileName2);

                if (fileOut2.exists()) {
                    lastImagePreview.setVisibility(View.VISIBLE);
                    Picasso.with(getApplicationContext())
                            .load(fileOut2)
                            .transform(new CropCircleTransformation())
                            .placeholder(R.drawable.ic_placeholder_no_photo)
                            .into(lastImagePreview);
                }
            } catch (Exception e) {

                // Any exception while building the path or starting the load is only logged; the
                // preview stays visible.
                Log.e(TAG, e.toString(), e);

            }
        }

    }


}
