/*
 * Runs the video capture screen for one animal. It opens a CameraView in video mode, lets the user
 * set flash, HDR, zoom and exposure, and records clips into a folder for each farm and animal.
 * onCreate wires the views and reads the animal, the farm and the last known location; onResume
 * reloads the farm and camera settings and starts the camera, and onPause stops it. A first tap on
 * the record button starts a clip and a timer, and a second tap stops it. The camera's
 * onVideoTaken callback then hands the file to onVideo, which stores a Picture row in Realm and
 * logs an action, using the Realm instance, currentAnimal, farm and location fields shared by
 * these steps.
 */
package com.f4t.snapanimal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Picture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Hdr;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;
import com.otaliastudios.cameraview.VideoQuality;
import com.squareup.picasso.Picasso;
import com.xw.repo.BubbleSeekBar;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class AcquisitionVideoActivity extends AppCompatActivity {

    private static final String TAG = "AcquisitionVideoActivity";
    /**
     * statusBar takes one of these three values, and setBar uses them to decide which slider, if
     * any, is shown.
     */
    private static final int BAR_CLOSED = 0;
    private static final int BAR_ZOOM_ACTIVE = 1;
    private static final int BAR_EXP_ACTIVE = 2;
    /**
     * Request code shared by the animal list in select mode and the new-animal editor;
     * onActivityResult handles both results the same way.
     */
    int RESULT_EDIT_ANIMAL = 10;

    int MY_PERMISSIONS_REQUEST_LOCATION = 1000;

    TextView animalId;
    TextView pictureCounter1;
    TextView pictureCounter3;

    CameraView camera;
    /**
     * True from the first record tap until onVideo runs. The stop tap only asks the camera to
     * stop, so the flag stays set until the finished file arrives.
     */
    private boolean mCapturingVideo;

    Animal currentAnimal = null;

    String anId;

    ImageView lastImagePreview;

    /**
     * The flash and HDR choices live here and reach the camera only while it is started, through
     * setFlashMode and setHDRMode.
     */
    int flashMode = Constants.FLASH_MODE_ON_AUTO;
    int hdrMode = Constants.HDR_MODE_OFF;
    /**
     * Maximum clip length in milliseconds, as passed to setVideoMaxDuration and CountDownTimer;
     * updateVideoDuration overwrites it from settings on each onResume.
     */
    int videoDuration = Constants.VIDEO_DURATION_MEDIUM;

    ImageButton videoButton;
    ImageButton animalListButton;
    ImageButton buttonZoom;
    ImageButton buttonExp;
    ImageButton flashModeButton;
    ImageButton hdrModeButton;
    ImageButton settingButton;

    BubbleSeekBar expBar;
    BubbleSeekBar zoomBar;
    ProgressBar progressBar;
    ImageButton imageButtonRecording;
    private Animation animationRecording;

    private int statusBar = BAR_CLOSED;

    /**
     * Coordinates written into each Picture; they start at 0 and onVideo refreshes them from
     * mLocation when one is known.
     */
    private double lat = 0;
    private double lng = 0;

    private Farm farm;

    /**
     * Filled asynchronously by the fused location callback in onCreate, so it may still be null
     * when the first clip finishes.
     */
    private Location mLocation;
    /**
     * Timer for the elapsed-time label of the clip in progress; each start in captureVideo creates
     * a new one.
     */
    CountDownTimer counter;

    /**
     * Used for video file names. Locale.US keeps ASCII digits whatever the device locale, and the
     * milliseconds part keeps apart two clips started in the same second.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

    /**
     * One Realm instance for the activity's whole life, used for animal, farm and picture reads
     * and writes, and closed in onDestroy.
     */
    private Realm realm = Realm.getDefaultInstance();

    @Override
    public void onDestroy() {

        // Closed here after all Realm use by this activity; the camera is released after it.
        this.realm.close();

        camera.destroy();

        super.onDestroy();
    }

    /**
     * Set by getStorageDirs and getStorageDir; currentStorage is the volume last chosen for
     * saving.
     */
    File internalStorage = null;
    File sdStorage = null;
    File currentStorage = null;

    /**
     * Sorts the app-specific picture folders of each volume: an emulated one becomes
     * internalStorage and any other becomes sdStorage. getExternalFilesDirs can return null
     * entries for volumes that are not available, and those are skipped; if there are several
     * removable volumes, the last one wins.
     */
    private void getStorageDirs()
    {
        for (File f :
                this.getExternalFilesDirs(Environment.DIRECTORY_PICTURES)) {
            if(f!=null)
            {
                if(Environment.isExternalStorageEmulated(f))
                    internalStorage=f;
                else
                    sdStorage=f;

            }
        }
    }

    private File getStorageDir()
    {
        // The setting defaults to 1, so the SD card is preferred unless the user set the value to
        // 0 or less.
        int sdCard = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);

        // Internal storage is the fallback whenever the card is absent, disabled or not writable.
        // currentStorage is recomputed on each call, so a card removed between clips is noticed.
        currentStorage = internalStorage;

        if(sdCard>0&&sdStorage!=null)
            if(sdStorage.canWrite())
                currentStorage = sdStorage;

        // The album folder is only described here, not created; the mkdirs call in captureVideo
        // creates it along with the farm folder.
        return getAlbumStorageDir(currentStorage, Constants.IMAGES_DIR);
    }

    private File getAlbumStorageDir(File storageDir, String albumName) {
        return new File (storageDir, albumName);
    }

    private void selectMode()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Item 0 opens photo mode and item 1 opens frame mode. CLEAR_TOP reuses an existing
        // instance of the target and finishes the activities above it. anId is the id of the
        // current animal, also when it was picked later.
        builder.setTitle(getString(R.string.select_mode)).setItems(R.array.modes_video, (di, i) -> {

            // The item order must match R.array.modes_video; any other index does nothing.
            if(i==0)
            {
                // Photo
                Intent intent = new Intent(getApplicationContext(), AcquisitionImageActivity.class);
                intent.putExtra(Constants.INTENT_ID, anId);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
            else if(i==1) {
                // Photo frame
                Intent intent = new Intent(getApplicationContext(), AcquisitionFrameActivity.class);

                intent.putExtra(Constants.INTENT_ID, anId);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

            }

        });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acquisition_video);

        // The animal uuid from the launching intent; without an INTENT_ID extra, anId is null.
        anId = getIntent().getStringExtra(Constants.INTENT_ID);

        currentAnimal = Animal.loadByUuid(realm, anId);

        // getStorageDirs must run before getStorageDir, which reads internalStorage and sdStorage.
        // The folder returned here is not used; the call only sets currentStorage.
        this.getStorageDirs();
        this.getStorageDir();

        FusedLocationProviderClient fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this);

        long farmId = Config.getLastUsedFarm();

        farm = Farm.loadById(realm, farmId);

        // When the last used farm no longer loads, the default farm is used and saved back as the
        // last used one, so later reads find it.
        if (farm == null) {
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm( farm.getId() );
        }

        findViewById(R.id.selectMode).setOnClickListener(view -> {
            this.selectMode();
        });

        camera = findViewById(R.id.camera);

        // The video session is set here and again in onResume before each start; captureVideo
        // refuses to record in any other session type.
        camera.setSessionType(SessionType.VIDEO);

        pictureCounter1 = findViewById(R.id.pictureCounter1);

        pictureCounter3 = findViewById(R.id.pictureCounter3);

        // The camera reports finished clips and pinch-zoom changes here. The pinch value is
        // mirrored to zoomBar so the slider follows the gesture.
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(File video) {
                super.onVideoTaken(video);

                AcquisitionVideoActivity.this.onVideo(video);
            }

            @Override
            public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
                AcquisitionVideoActivity.this.setZoom(newValue);
            }
        });

        // The last location is read only when all five permissions are already granted. Otherwise
        // they are all requested under one request code, and this pass leaves mLocation null.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                mLocation = location;
                            }
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }

        imageButtonRecording = findViewById(R.id.imageButtonRecording);

        // Fades the recording indicator from opaque to transparent over 500 ms and back, without
        // end, until onVideo clears it.
        animationRecording = new AlphaAnimation(1, 0);

        animationRecording.setDuration(500);
        animationRecording.setInterpolator(new LinearInterpolator());
        animationRecording.setRepeatCount(Animation.INFINITE);
        animationRecording.setRepeatMode(Animation.REVERSE);

        videoButton = findViewById(R.id.videoButton);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap time is stored under KEY_LAST_ACQUISITION on both the start tap and the
                // stop tap, before captureVideo decides which one it is.
                Config.setKeyValue("KEY_LAST_ACQUISITION", System.currentTimeMillis());

                captureVideo();
            }
        });

        expBar = findViewById(R.id.expBar);

        expBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

                // Slider changes are ignored while the camera is stopped, such as between onPause
                // and onResume.
                if(camera!=null && camera.isStarted())
                    camera.setExposureCorrection(progressFloat);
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
                // The slider holds ten times the camera zoom, and setZoom applies the inverse: a
                // camera zoom of 0.35 shows as 3.5, and 3.5 sets the camera back to 0.35.
                if(camera!=null && camera.isStarted())
                    camera.setZoom(progressFloat/10f);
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

        lastImagePreview.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), GalleryBoxActivity.class);
            // updatePictureCounter hides this preview whenever currentAnimal is null, so after
            // each onResume this handler runs only with an animal set.
            intent.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());

            startActivity(intent);
        });

        animalId = findViewById(R.id.animalId);

        animalListButton = findViewById(R.id.animalButton);
        animalListButton.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), AnimalListActivity.class);
            // The list opens in select mode, and the chosen uuid comes back through
            // onActivityResult.
            intent.putExtra("mode", "select");
            startActivityForResult(intent, RESULT_EDIT_ANIMAL);
        });

        flashModeButton = findViewById(R.id.flashModeButton);
        flashModeButton.setOnClickListener(view -> {

            // Each tap moves through auto, on, off, torch and back to auto, updating the icon; an
            // unknown value restarts at auto.
            if(flashMode==Constants.FLASH_MODE_ON_AUTO)
            {
                flashMode = Constants.FLASH_MODE_ON;
                flashModeButton.setImageResource(R.drawable.ic_flash_on);
            }
            else if(flashMode==Constants.FLASH_MODE_ON)
            {
                flashMode = Constants.FLASH_MODE_OFF;
                flashModeButton.setImageResource(R.drawable.ic_flash_off);
            }
            else if(flashMode==Constants.FLASH_MODE_OFF)
            {
                flashMode = Constants.FLASH_MODE_TORCH;
                flashModeButton.setImageResource(R.drawable.ic_torch);
            }
            else if(flashMode==Constants.FLASH_MODE_TORCH)
            {
                flashMode = Constants.FLASH_MODE_ON_AUTO;
                flashModeButton.setImageResource(R.drawable.ic_flash_auto);
            }
            else
            {
                flashMode = Constants.FLASH_MODE_ON_AUTO;
                flashModeButton.setImageResource(R.drawable.ic_flash_auto);
            }

            this.setFlashMode();
        });

        hdrModeButton = findViewById(R.id.hdrModeButton);
        hdrModeButton.setOnClickListener(view -> {

            // HDR toggles between off and on; any other value changes nothing here and nothing in
            // setHDRMode.
            if(hdrMode==Constants.HDR_MODE_OFF)
            {
                hdrMode = Constants.HDR_MODE_ON;
                hdrModeButton.setImageResource(R.drawable.ic_hdr_on);
            }
            else if(hdrMode==Constants.HDR_MODE_ON)
            {
                hdrMode = Constants.HDR_MODE_OFF;
                hdrModeButton.setImageResource(R.drawable.ic_hdr_off);
            }

            this.setHDRMode();
        });

        buttonZoom = findViewById(R.id.buttonZoom);
        // Tapping the button of the open slider closes it; tapping the other button switches to
        // that slider.
        buttonZoom.setOnClickListener(view -> this.setBar(BAR_ZOOM_ACTIVE));

        buttonExp = findViewById(R.id.buttonExp);
        buttonExp.setOnClickListener(view -> this.setBar(BAR_EXP_ACTIVE));

        // With an animal, its editor opens and returns nothing to handle. Without one, the editor
        // starts a new animal, and its uuid comes back through onActivityResult.
        animalId.setOnClickListener(view -> {
            if(currentAnimal!=null) {
                Intent intent = new Intent(getApplicationContext(), AnimalEditActivity.class);
                intent.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
                startActivity(intent);
            } else {
                // New Animal
                startActivityForResult(new Intent(getApplicationContext(), AnimalEditActivity.class), RESULT_EDIT_ANIMAL);
            }
        });

        settingButton = findViewById(R.id.settingButton);

        settingButton.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Mirrors a camera zoom value onto the slider, scaled by ten to the slider's units; it is
     * called from the pinch-zoom callback.
     */
    private void setZoom(float zoom)
    {
        zoomBar.setProgress(zoom*10);
    }

    /**
     * Shows at most one of the two sliders and records which one in statusBar. Passing the slider
     * already open closes the box and clears its background: with zoom open,
     * setBar(BAR_ZOOM_ACTIVE) closes it and setBar(BAR_EXP_ACTIVE) swaps to exposure.
     */
    private void setBar(int bar)
    {
        if(bar ==statusBar) {
            statusBar = BAR_CLOSED;

            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.GONE);

            findViewById(R.id.boxBar).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(Color.TRANSPARENT);
        } else if(bar==BAR_EXP_ACTIVE){
            statusBar = BAR_EXP_ACTIVE;

            findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
            expBar.setVisibility(View.VISIBLE);
            zoomBar.setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
        } else if(bar==BAR_ZOOM_ACTIVE){
            statusBar = BAR_ZOOM_ACTIVE;
            findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
        }

    }

    /**
     * Turns the flashMode field into the camera's Flash value. While the camera is stopped nothing
     * is applied, and the stored choice only reaches the camera on a later tap.
     */
    private void setFlashMode()
    {
        if(camera.isStarted()) {
            if (flashMode == Constants.FLASH_MODE_ON_AUTO) {
                camera.setFlash(Flash.AUTO);
            } else if (flashMode == Constants.FLASH_MODE_ON) {
                camera.setFlash(Flash.ON);
            } else if (flashMode == Constants.FLASH_MODE_OFF) {
                camera.setFlash(Flash.OFF);
            } else if (flashMode == Constants.FLASH_MODE_TORCH) {
                camera.setFlash(Flash.TORCH);
            }
        }
    }

    /**
     * Turns hdrMode into the camera's Hdr value, and only while the camera is started.
     */
    private void setHDRMode()
    {
        if(camera.isStarted()) {
            if (hdrMode == Constants.HDR_MODE_OFF) {
                camera.setHdr(Hdr.OFF);
            } else if (hdrMode == Constants.HDR_MODE_ON) {
                camera.setHdr(Hdr.ON);
            }
        }
    }

    /**
     * Builds the size rule for a quality level from 0 to 5, each naming a portrait width and
     * height; any other level asks for the largest size.
     */
    private SizeSelector getSizes(int quality) {
        int width;
        int height;

        if (quality == 0) {
            width = 360;
            height = 480;
        } else if (quality == 1) {
            width = 480;
            height = 720;
        } else if (quality == 2) {
            width = 720;
            height = 960;
        } else if (quality == 3) {
            width = 720;
            height = 1280;
        } else if (quality == 4) {
            width = 1080;
            height = 1920;
        } else if (quality == 5) {
            width = 2160;
            height = 3840;
        } else {
            return SizeSelectors.or(
                    SizeSelectors.biggest() // Fall back to biggest.
            );
        }

        SizeSelector width1;
        SizeSelector height1;

        // In portrait, camera sizes are matched as width by height; in landscape the two are
        // swapped. For level 3 in landscape the rule tries exactly 1280 by 720, then the biggest
        // size within 1280 by 720, then the largest available.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width1 = SizeSelectors.and(SizeSelectors.minWidth(width), SizeSelectors.maxWidth(width));
            height1 = SizeSelectors.and(SizeSelectors.minHeight(height), SizeSelectors.maxHeight(height));
            SizeSelector result = SizeSelectors.and(width1, height1); // Try to match both constraints
            SizeSelector smaller = SizeSelectors.and(SizeSelectors.maxWidth(width), SizeSelectors.maxHeight(height)); // Match biggest smaller than desired
            // SizeSelectors.or uses the first selector that leaves any size, so an exact match
            // wins over the smaller fallback, and that wins over the biggest.
            return SizeSelectors.or(result, smaller, SizeSelectors.biggest()); // Fall back to biggest.
        } else {
            width1 = SizeSelectors.and(SizeSelectors.minWidth(height), SizeSelectors.maxWidth(height));
            height1 = SizeSelectors.and(SizeSelectors.minHeight(width), SizeSelectors.maxHeight(width));
            SizeSelector result = SizeSelectors.and(width1, height1); // Try to match both constraints
            SizeSelector smaller = SizeSelectors.and(SizeSelectors.maxWidth(height), SizeSelectors.maxHeight(width)); // Match biggest smaller than desired
            return SizeSelectors.or(result, smaller, SizeSelectors.biggest()); // Fall back to biggest.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        long farmId = Config.getLastUsedFarm();

        // A farm switch made elsewhere drops the current animal, since it belongs to the old farm;
        // the label and preview below then show the empty state.
        if(farm!=null && farmId!=farm.getId())
            currentAnimal=null;

        farm = Farm.loadById(realm, farmId);

        if (farm == null) {
            farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(farm.getId());
        }

        if (currentAnimal != null) {
            String identifier = currentAnimal.getIdentifier();

            // Long identifiers are cut to their last 12 characters, so a 16-character identifier
            // loses its first 4.
            if(identifier.length() > 12)
                identifier = identifier.substring(identifier.length()-12);

            animalId.setText(identifier);
        } else {
            animalId.setText(getString(R.string.animal_id_empty));
        }

        updatePictureCounter();

        // The size comes from the picture size setting, level 5 by default, and is set before
        // start so it applies to this camera session.
        int videoQuality = Config.getKeyIntValue(Constants.SHARED_PICTURE_SIZE, 5);

        camera.setPictureSize(this.getSizes(videoQuality));
        camera.setSessionType(SessionType.VIDEO);

        camera.start();

        // Duration and quality are read on every resume, so settings changed in SettingActivity
        // apply on return.
        this.updateVideoDuration();
        this.updateVideoQuality();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The camera is stopped while the screen is hidden; onResume starts it again.
        camera.stop();
    }

    /**
     * Toggles recording: the first call starts a clip with a timer, and the next call stops it.
     * Storing the picture and resetting the indicator happen later, in onVideo.
     */
    private void captureVideo() {
        if (camera.getSessionType() != SessionType.VIDEO) {
            return;
        }

        // A stop tap cancels the timer and resets the label at once; mCapturingVideo stays true
        // until the camera delivers the file to onVideo.
        if (mCapturingVideo) {
            camera.stopCapturingVideo();

            counter.cancel();
            pictureCounter1.setText("00:00");

            return;
        }

        mCapturingVideo = true;

        imageButtonRecording.startAnimation(animationRecording);

        // The camera caps the clip at videoDuration milliseconds, and the timer below counts over
        // the same span.
        camera.setVideoMaxDuration(this.videoDuration);

        // Save to known folder
        File storageDir = getStorageDir();
        // Without a current animal, or if the video folder cannot be made, the clip is saved under
        // a random UUID name directly in the album folder.
        File target = new File(storageDir, UUID.randomUUID() + ".mp4");

        if (currentAnimal != null) {
            // With an animal A1 of farm North, the clip goes to
            // north/A1/video/A1_yyyy-MM-dd_HH-mm-ss-SSS.mp4 under the album folder.
            String newFile = currentAnimal.getIdentifier() + "_" + sdf.format(new Date()) + ".mp4";
            String folder = this.farm.getName().toLowerCase();

            File folderFile = new File(storageDir, folder);

            boolean success = true;

            // mkdirs also creates the album folder when it is missing. Only the final video
            // folder's creation is checked, and a folder that already exists counts as success.
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }

            File animalFile = new File(folderFile, currentAnimal.getIdentifier());

            if (!animalFile.exists()) {
                animalFile.mkdir();
            }

            File dirVideo = new File(animalFile, "video");

            if (!dirVideo.exists()) {
                success = dirVideo.mkdir();
            }

            if (success) {
                target = new File(dirVideo, newFile);
            }
        }

        counter = new CountDownTimer((long) this.videoDuration, 1000){

            public void onTick(long millisUntilFinished){
                // Elapsed time, not remaining time: for a 60000 ms limit with 45000 ms left this
                // gives 15 s, shown as 00:15, and 75 s would show 01:15.
                long seconds = ((long) AcquisitionVideoActivity.this.videoDuration - millisUntilFinished)/1000;

                long minutes = seconds / 60;
                long sec = seconds % 60;

                String sec_s = sec + "";

                if(sec<10)
                    sec_s = "0" + sec_s;

                String min_s = minutes + "";

                // Both parts are zero-padded to two digits; 100 minutes or more would print three
                // digits.
                if(minutes<10)
                    min_s = "0" + min_s;

                AcquisitionVideoActivity.this.pictureCounter1.setText(min_s +":"+ sec_s);
            }

            public void onFinish(){
                // The label resets when the full span has elapsed.
                AcquisitionVideoActivity.this.pictureCounter1.setText("00:00");
            }
        };

        counter.start();

        // Recording goes into target, and the finished file comes back through the listener's
        // onVideoTaken.
        camera.startCapturingVideo(target);
    }

    /**
     * Finishes a clip: stops the indicator, clears the recording flag and stores the file as a
     * Picture of the current animal. The row is marked as video with status new and carries the
     * time the file arrived, not the start time.
     */
    private void onVideo(File video) {
        imageButtonRecording.clearAnimation();

        mCapturingVideo = false;
        progressBar.setVisibility(View.GONE);

        Picture picture = new Picture();

        picture.setAnimal(currentAnimal);
        picture.setDirection(Constants.PICTURE_DIRECTION_VIDEO);
        picture.setDate(new Date());
        picture.setStatus(Constants.ITEM_STATUS_NEW);
        String path = video.getAbsolutePath();

        picture.setPath(path);
        // The last known position, as for a photo; 0,0 when there is none.
        if (mLocation != null) {
            lat = mLocation.getLatitude();
            lng = mLocation.getLongitude();
        }
        picture.setLat(lat);
        picture.setLon(lng);
        picture.setRawImg("");

        // The row is written in its own transaction before the action log, so the picture stays
        // stored even if logging fails.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(picture);
        realm.commitTransaction();

        // Any exception while building or saving the action, such as from a null currentAnimal or
        // farm, is sent to Crashlytics, and the rest of onVideo still runs.
        try {
            ArrayList<String> params = new ArrayList<>();

            params.add("cattura video");
            params.add(currentAnimal.getIdentifier());
            params.add(currentAnimal.getFarm().getId() + "_" + currentAnimal.getFarm().getName());
            params.add(path);
            params.add("video");
            params.add(picture.getDate().toString());

            Utils.addAction(getApplicationContext(), params, realm);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Refreshes the thumbnail so it can show the new clip's file when Picture.getLastImage
        // returns it.
        updatePictureCounter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the select list and the new-animal editor return the chosen uuid under INTENT_ID;
        // canceled results keep the current animal.
        if (requestCode == RESULT_EDIT_ANIMAL && resultCode == Activity.RESULT_OK) {

            String result = data.getStringExtra(Constants.INTENT_ID);
            anId = result;

            currentAnimal = Animal.loadByUuid(realm, result);

            // onResume runs after onActivityResult and rewrites this label with the identifier, so
            // this text is replaced right away.
            animalId.setText(
                    getResources().getString(R.string.animal_id,
                            currentAnimal.getId()));

            this.updatePictureCounter();
        }
    }

    /**
     * Despite its name, this only sets the thumbnail. It is hidden when there is no animal or no
     * last picture; otherwise the last picture's file is drawn as a circle, with a placeholder
     * while it loads.
     */
    private void updatePictureCounter() {
        if(currentAnimal!=null){
            Picture lastImage = Picture.getLastImage(realm, currentAnimal);

            if(lastImage==null)
            {
                lastImagePreview.setVisibility(View.GONE);
            }
            else {
                lastImagePreview.setVisibility(View.VISIBLE);

                Picasso.with(getApplicationContext())
                        .load(new File(lastImage.getPath()))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.ic_placeholder_no_photo)
                        .into(lastImagePreview);
            }

            return;
        }

        lastImagePreview.setVisibility(View.GONE);
    }

    private void updateVideoDuration()
    {
        // Reads the duration setting, medium by default, and shows the limit in pictureCounter3. A
        // value other than the three known ones keeps the 01:00 label but still sets
        // videoDuration.
        this.videoDuration = Config.getKeyIntValue(Constants.SHARED_VIDEO_DURATION, Constants.VIDEO_DURATION_MEDIUM);

        String duration = "01:00";

        if (this.videoDuration == Constants.VIDEO_DURATION_SHORT) {
            duration = "00:30";
        } else if (this.videoDuration == Constants.VIDEO_DURATION_MEDIUM) {
            duration = "01:00";
        } else if (this.videoDuration == Constants.VIDEO_DURATION_LONG) {
            duration = "01:30";
        }

        pictureCounter3.setText(duration);
    }

    private void updateVideoQuality()
    {
        // Maps the quality setting, highest by default, to the camera's VideoQuality; an unmatched
        // value leaves the camera's current quality in place.
        int videoQuality = Config.getKeyIntValue(Constants.SHARED_VIDEO_QUALITY, Constants.VIDEO_QUALITY_HIGHEST);

        if (videoQuality == Constants.VIDEO_QUALITY_LOWEST) {
            camera.setVideoQuality(VideoQuality.LOWEST);
        } else if (videoQuality == Constants.VIDEO_QUALITY_MAX_QVGA) {
            camera.setVideoQuality(VideoQuality.MAX_QVGA);
        } else if (videoQuality == Constants.VIDEO_QUALITY_MAX_480P) {
            camera.setVideoQuality(VideoQuality.MAX_480P);
        } else if (videoQuality == Constants.VIDEO_QUALITY_MAX_720P) {
            camera.setVideoQuality(VideoQuality.MAX_720P);
        } else if (videoQuality == Constants.VIDEO_QUALITY_MAX_1080P) {
            camera.setVideoQuality(VideoQuality.MAX_1080P);
        } else if (videoQuality == Constants.VIDEO_QUALITY_MAX_2160P) {
            camera.setVideoQuality(VideoQuality.MAX_2160P);
        } else if (videoQuality == Constants.VIDEO_QUALITY_HIGHEST) {
            camera.setVideoQuality(VideoQuality.HIGHEST);
        }
    }
}
