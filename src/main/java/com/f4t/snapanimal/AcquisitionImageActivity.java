/*
 * Runs a camera screen that takes still pictures of one selected animal from the left, front or
 * right, writes each JPEG under a farm, animal and direction folder tree, and records it as a
 * Picture in Realm with the coordinates known at the shutter press. onCreate loads the animal and
 * farm and wires the controls. onResume re-checks the farm, refreshes the counters and starts the
 * camera. The shutter button and both volume keys lead through onClickTakePhoto and capturePhoto
 * to the camera listener, then onPicture and saveImage, which stores the file and record, logs an
 * action and refreshes the counters. The Realm instance opened with the activity is shared by
 * every method and closed in onDestroy.
 */
package com.f4t.snapanimal;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Date;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class AcquisitionImageActivity extends AppCompatActivity {
    private static final String TAG = AcquisitionImageActivity.class.getSimpleName();

    /**
     * Request code shared by the animal list pick and the new-animal editor; onActivityResult
     * treats both the same way.
     */
    int RESULT_EDIT_ANIMAL = 10;
    /**
     * Request code for the combined request in onCreate, which asks for camera, audio and storage
     * as well as the two location permissions.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 1000;

    /**
     * Null means no animal is chosen, and onClickTakePhoto then refuses to capture. It is set in
     * onCreate and onActivityResult, and cleared by onResume when the last-used farm changes.
     */
    Animal currentAnimal = null;
    /**
     * Chooses which counter limits the next capture, which folder the file goes into and the
     * direction stored on the Picture.
     */
    int currentDirection = Constants.PICTURE_DIRECTION_LEFT;

    ImageView lastImagePreview;
    TextView animalId;
    TextView textViewLeft;
    TextView textViewRight;
    TextView textViewFront;
    /**
     * Stored picture counts per direction for currentAnimal, recomputed from Realm by
     * updatePictureCounter and compared with MAX_IMAGES_PER_DIRECTION before each capture.
     */
    int counterFront;
    int counterLeft;
    int counterRight;

    @Override
    public void onDestroy() {
        realm.close();
        camera.destroy();
        super.onDestroy();
    }

    ImageButton settingButton;
    ImageButton shotButton;
    ImageButton hdrModeButton;
    int hdrMode = Constants.HDR_MODE_OFF; // 0 OFF, 1 ON

    ImageButton flashModeButton;
    int flashMode = Constants.FLASH_MODE_ON_AUTO; // 0 OFF, 1 AUTO, 2 ON, 3 TORCH

    ImageButton buttonZoom;
    ImageButton buttonExp;

    BubbleSeekBar zoomBar;
    BubbleSeekBar expBar;

    CameraView camera;
    ProgressBar progressBar;

    /**
     * Set by capturePhoto and cleared by onPicture or onCameraError, so only one capture is in
     * flight at a time.
     */
    private boolean mCapturingPicture;
    ImageButton animalListButton;
    /**
     * Filled asynchronously from the last known location, and only when every permission was
     * already granted in onCreate; while null, pictures get 0,0 coordinates.
     */
    private Location mLocation;
    private static final int BAR_CLOSED = 0;
    private static final int BAR_ZOOM_ACTIVE = 1;
    private static final int BAR_EXP_ACTIVE = 2;

    /**
     * Which slider is open. setBar compares the requested bar with this value to decide between
     * switching and closing.
     */
    private int statusBar = BAR_CLOSED;

    /**
     * Coordinates copied from mLocation at each shutter press and written into the Picture by
     * saveImage.
     */
    private double lat = 0;
    private double lng = 0;

    /**
     * Millisecond resolution lets two pictures of the same animal taken within one second still
     * get distinct file names; Locale.US keeps the digits ASCII.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
    /**
     * Filled by getStorageDirs; currentStorage holds the base that getStorageDir last picked.
     */
    File internalStorage = null;
    File sdStorage = null;
    File currentStorage = null;


    /**
     * The last-used farm, reloaded on every resume; its lowercased name becomes a folder level in
     * saveImage.
     */
    private Farm farm;
    /**
     * Opened when the activity object is built, on the thread that creates it, and closed in
     * onDestroy.
     */
    private Realm realm = Realm.getDefaultInstance();

    /**
     * Walks the app's picture folder on each storage volume. Null entries are volumes that are not
     * available. The emulated volume becomes internalStorage and any other one becomes sdStorage;
     * with several removable volumes, the last one wins.
     */
    private void getStorageDirs() {
        File[] files = getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        for (File f : files) {
            if (f == null) {
                continue;
            }
            if (Environment.isExternalStorageEmulated(f)) {
                internalStorage = f;
            } else {
                sdStorage = f;
            }
        }
    }

    /**
     * SHARED_USE_SD_CARD defaults to 1, which prefers the SD card. Internal storage is used when
     * the option is 0, or when no card is present or it is not writable. The folder is not created
     * here: saveImage's mkdirs creates it along with the farm folder.
     */
    private File getStorageDir() {
        int opt = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);
        currentStorage = internalStorage;
        if (opt > 0) {
            if (sdStorage != null) {
                if (sdStorage.canWrite()) {
                    currentStorage = sdStorage;
                }
            }
        }

        return getAlbumStorageDir(currentStorage, Constants.IMAGES_DIR);
    }

    private File getAlbumStorageDir(File baseDir, String albumName) {
        return new File(baseDir, albumName);
    }


    /**
     * Item 0 opens video capture and item 1 frame capture, both for the current animal. CLEAR_TOP
     * reuses an existing instance of the target activity.
     */
    private void selectMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_mode));
        builder
                .setItems(R.array.modes_photo, (dialog, which) -> {
                    if (which == 0) {
                        // Video
                        Intent intent = new Intent(
                                getApplicationContext(),
                                AcquisitionVideoActivity.class
                        );

                        intent.putExtra(Constants.INTENT_ID, anId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (which == 1) {
                        // frame
                        Intent intent = new Intent(
                                getApplicationContext(),
                                AcquisitionFrameActivity.class
                        );

                        intent.putExtra(Constants.INTENT_ID, anId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }


    String anId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acquisition_image);
        anId = getIntent().getStringExtra(Constants.INTENT_ID);
        currentAnimal = Animal.loadByUuid(realm, anId);
        getStorageDirs();
        // The returned folder is dropped here, so this call only sets currentStorage. saveImage
        // calls it again for every picture, which means a changed card setting applies from the
        // next picture on.
        getStorageDir();

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        long farmId = Config.getLastUsedFarm();
        this.farm = Farm.loadById(realm, farmId);
        // Falls back to the default farm and stores its id, so onResume finds the same farm and
        // does not treat the change as a farm switch.
        if (this.farm == null) {
            this.farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(this.farm.getId());
        }

        findViewById(R.id.selectMode).setOnClickListener((View v) -> selectMode());

        camera = findViewById(R.id.camera);
        // Picture session only; video and frame capture are separate activities reached through
        // selectMode.
        camera.setSessionType(SessionType.PICTURE);
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull byte[] data) {
                onPicture(data);
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                // No picture comes: the next press may capture again.
                mCapturingPicture = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
                // Pinch zoom reports the camera zoom, and setZoom mirrors it onto the slider so
                // the two stay in step.
                setZoom(newValue);
            }
        });

        // If any one of the five permissions is missing, all five are requested together. The last
        // location is read only in the else branch, so after a request mLocation stays null for
        // this activity instance.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE

                    },
                    MY_PERMISSIONS_REQUEST_LOCATION
            );
        } else {
            // A single read of the cached last location, not a stream of updates. The listener is
            // tied to this activity, so a result that arrives after it stops is dropped.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                mLocation = location;
                            }
                        }
                    });
        }

        shotButton = findViewById(R.id.shotButton);
        shotButton.setOnClickListener(v -> onClickTakePhoto());

        expBar = findViewById(R.id.expBar);
        expBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final BubbleSeekBar bubbleSeekBar,
                                          final int progress,
                                          final float progressFloat) {
                if (camera != null) {
                    if (camera.isStarted()) {
                        // The slider value is passed to the camera as the exposure correction.
                        // Changes made while the camera is stopped are not applied.
                        camera.setExposureCorrection(progressFloat);
                    }
                }
            }

            @Override
            public void getProgressOnActionUp(final BubbleSeekBar bubbleSeekBar,
                                              final int progress,
                                              final float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(final BubbleSeekBar bubbleSeekBar,
                                             final int progress,
                                             final float progressFloat) {

            }
        });

        zoomBar = findViewById(R.id.zoomBar);
        zoomBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final BubbleSeekBar bubbleSeekBar,
                                          final int progress,
                                          final float progressFloat) {
                if (camera != null) {
                    if (camera.isStarted()) {
                        // Maps the slider to the camera's zoom scale by dividing by ten, so a
                        // slider value of 5 gives zoom 0.5. setZoom does the reverse.
                        float zoom = progressFloat / 10.0f;
                        camera.setZoom(zoom);
                    }
                }
            }

            @Override
            public void getProgressOnActionUp(final BubbleSeekBar bubbleSeekBar,
                                              final int progress,
                                              final float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(final BubbleSeekBar bubbleSeekBar,
                                             final int progress,
                                             final float progressFloat) {

            }
        });


        progressBar = findViewById(R.id.progressBar);

        lastImagePreview = findViewById(R.id.previewImage);
        lastImagePreview.setOnClickListener((View v) -> {
            Intent intent = new Intent(
                    getApplicationContext(),
                    GalleryBoxActivity.class
            );
            // Needs a non-null currentAnimal; updatePictureCounter hides this preview whenever no
            // animal is selected, so it cannot be tapped then.
            intent.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
            startActivity(intent);
        });

        animalId = findViewById(R.id.animalId);
        textViewLeft = findViewById(R.id.textViewLeft);
        textViewFront = findViewById(R.id.textViewFront);
        textViewRight = findViewById(R.id.textViewRight);

        textViewLeft.setOnClickListener((View v) -> {
            // Each label selects its direction and repaints the three labels; the counters
            // themselves do not change.
            currentDirection = Constants.PICTURE_DIRECTION_LEFT;
            updateDirectionPicture();
        });

        textViewFront.setOnClickListener((View v) -> {
            currentDirection = Constants.PICTURE_DIRECTION_FRONT;
            updateDirectionPicture();
        });

        textViewRight.setOnClickListener((View v) -> {
            currentDirection = Constants.PICTURE_DIRECTION_RIGHT;
            updateDirectionPicture();
        });

        animalListButton = findViewById(R.id.animalButton);
        animalListButton.setOnClickListener((View v) -> {
            Intent intent = new Intent(
                    getApplicationContext(),
                    AnimalListActivity.class
            );
            // Asks the list to return a chosen animal, which onActivityResult receives under
            // RESULT_EDIT_ANIMAL.
            intent.putExtra("mode", "select");
            startActivityForResult(intent, RESULT_EDIT_ANIMAL);
        });

        flashModeButton = findViewById(R.id.flashModeButton);
        flashModeButton.setOnClickListener((View v) -> {
            // Each tap moves AUTO to ON, ON to OFF, OFF to TORCH and TORCH back to AUTO, and any
            // unknown value resets to AUTO. The icon is updated at once, while the camera only
            // gets the change through setFlashMode while it is started.
            if (this.flashMode == Constants.FLASH_MODE_ON_AUTO) {
                this.flashMode = Constants.FLASH_MODE_ON;
                flashModeButton.setImageResource(R.drawable.ic_flash_on);
            } else if (this.flashMode == Constants.FLASH_MODE_ON) {
                this.flashMode = Constants.FLASH_MODE_OFF;
                flashModeButton.setImageResource(R.drawable.ic_flash_off);
            } else if (this.flashMode == Constants.FLASH_MODE_OFF) {
                this.flashMode = Constants.FLASH_MODE_TORCH;
                flashModeButton.setImageResource(R.drawable.ic_torch);
            } else if (this.flashMode == Constants.FLASH_MODE_TORCH) {
                this.flashMode = Constants.FLASH_MODE_ON_AUTO;
                flashModeButton.setImageResource(R.drawable.ic_flash_auto);
            } else {
                this.flashMode = Constants.FLASH_MODE_ON_AUTO;
                flashModeButton.setImageResource(R.drawable.ic_flash_auto);
            }
            setFlashMode();
        });

        hdrModeButton = findViewById(R.id.hdrModeButton);
        hdrModeButton.setOnClickListener((View v) -> {
            // Toggles between off and on. A value that is neither leaves both the mode and the
            // icon unchanged.
            if (this.hdrMode == Constants.HDR_MODE_OFF) {
                this.hdrMode = Constants.HDR_MODE_ON;
                hdrModeButton.setImageResource(R.drawable.ic_hdr_on);
            } else if (this.hdrMode == Constants.HDR_MODE_ON) {
                this.hdrMode = Constants.HDR_MODE_OFF;
                hdrModeButton.setImageResource(R.drawable.ic_hdr_off);
            }
            setHDRMode();
        });

        buttonZoom = findViewById(R.id.buttonZoom);
        // Tapping the same button twice closes the slider; tapping the other one switches to it.
        buttonZoom.setOnClickListener((View v) -> setBar(BAR_ZOOM_ACTIVE));

        buttonExp = findViewById(R.id.buttonExp);
        buttonExp.setOnClickListener((View v) -> setBar(BAR_EXP_ACTIVE));

        animalId.setOnClickListener((View v) -> {
            // With an animal selected, its editor opens and no result is awaited. Without one, the
            // editor opens for a new animal, and its result selects that animal through
            // onActivityResult.
            if (currentAnimal != null) {
                Intent intent = new Intent(
                        getApplicationContext(),
                        AnimalEditActivity.class
                );
                intent.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
                startActivity(intent);
            } else {
                Intent intent = new Intent(
                        getApplicationContext(),
                        AnimalEditActivity.class
                );
                startActivityForResult(intent, RESULT_EDIT_ANIMAL);
            }
        });

        settingButton = findViewById(R.id.settingButton);
        settingButton.setOnClickListener((View v) -> {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(intent);
        });
    }


    /**
     * Inverse of the slider listener: a camera zoom of 0.3 sets the slider to 3.
     */
    private void setZoom(float newValue) {
        zoomBar.setProgress(newValue * 10);
    }

    /**
     * Requesting the bar that is already open closes both sliders and clears the background.
     * Requesting the other bar shows it, hides the first one and paints the bar background.
     */
    private void setBar(int bar) {
        if (bar == statusBar) {
            statusBar = BAR_CLOSED;
            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.GONE);
            findViewById(R.id.boxBar).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(Color.TRANSPARENT);

        } else {
            if (bar == BAR_EXP_ACTIVE) {
                statusBar = BAR_EXP_ACTIVE;
                findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
                expBar.setVisibility(View.VISIBLE);
                zoomBar.setVisibility(View.GONE);
                findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
            } else if (bar == BAR_ZOOM_ACTIVE) {
                statusBar = BAR_ZOOM_ACTIVE;
                findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
                expBar.setVisibility(View.GONE);
                zoomBar.setVisibility(View.VISIBLE);
                findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
            }
        }
    }

    /**
     * Maps flashMode onto the camera's Flash values. While the camera is stopped, this does
     * nothing.
     */
    private void setFlashMode() {
        if (camera.isStarted()) {
            if (this.flashMode == Constants.FLASH_MODE_ON_AUTO) {
                camera.setFlash(Flash.AUTO);
            } else if (this.flashMode == Constants.FLASH_MODE_ON) {
                camera.setFlash(Flash.ON);
            } else if (this.flashMode == Constants.FLASH_MODE_OFF) {
                camera.setFlash(Flash.OFF);
            } else if (this.flashMode == Constants.FLASH_MODE_TORCH) {
                camera.setFlash(Flash.TORCH);
            }
        }
    }

    private void setHDRMode() {
        if (camera.isStarted()) {
            if (this.hdrMode == Constants.HDR_MODE_OFF) {
                camera.setHdr(Hdr.OFF);
            } else if (this.hdrMode == Constants.HDR_MODE_ON) {
                camera.setHdr(Hdr.ON);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode,
                             final KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            onClickTakePhoto();
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            onClickTakePhoto();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Turns the picture size setting (0 to 5) into a target landscape size. For example, 3 gives
     * 1280 by 720, which portrait asks for as width 720 and height 1280. Any other index selects
     * the biggest size the camera offers.
     */
    private SizeSelector getSizes(int size) {
        int dimension1 = 480;
        int dimension2 = 720;
        if (size == 0) {
            dimension1 = 480;
            dimension2 = 360;
        } else if (size == 1) {
            dimension1 = 720;
            dimension2 = 480;
        } else if (size == 2) {
            dimension1 = 960;
            dimension2 = 720;
        } else if (size == 3) {
            dimension1 = 1280;
            dimension2 = 720;
        } else if (size == 4) {
            dimension1 = 1920;
            dimension2 = 1080;
        } else if (size == 5) {
            dimension1 = 3840;
            dimension2 = 2160;
        } else {
            // An or() with a single choice, so this simply selects the biggest size.
            return SizeSelectors.or(
                    SizeSelectors.biggest()
            );
        }

        // Sizes are swapped in portrait: width takes the smaller dimension, height the bigger one.
        // Try an exact match first, then anything not larger, then fall back to the biggest size.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return SizeSelectors.or(
                    SizeSelectors.and(
                            SizeSelectors.minWidth(dimension2),
                            SizeSelectors.maxWidth(dimension2),
                            SizeSelectors.minHeight(dimension1),
                            SizeSelectors.maxHeight(dimension1) // Portrait
                    ),
                    SizeSelectors.and(
                            SizeSelectors.maxWidth(dimension2),
                            SizeSelectors.maxHeight(dimension1) // Portrait
                    ),
                    SizeSelectors.biggest() // Fallback to biggest
            );
        } else {
            return SizeSelectors.or(
                    SizeSelectors.and(
                            SizeSelectors.minWidth(dimension1),
                            SizeSelectors.maxWidth(dimension1),
                            SizeSelectors.minHeight(dimension2),
                            SizeSelectors.maxHeight(dimension2) // Landscape
                    ),
                    SizeSelectors.and(
                            SizeSelectors.maxWidth(dimension1),
                            SizeSelectors.maxHeight(dimension2) // Landscape
                    ),

                    SizeSelectors.biggest() // Fallback to biggest
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        long farmId = Config.getLastUsedFarm();
      // If the last-used farm changed while the screen was away, the animal is dropped, so a
      // picture is not filed under the new farm's folder for an animal picked under the old one.
      if (this.farm != null && farmId != this.farm.getId()) {
            this.currentAnimal = null;
        }
        this.farm = Farm.loadById(realm, farmId);
        if (this.farm == null) {
            this.farm = Farm.getDefaultFarm(realm);
            Config.setLastUsedFarm(this.farm.getId());
        }

        if (currentAnimal != null) {
            String id = currentAnimal.getIdentifier();
            // Shows only the last 12 characters; a 15-character identifier loses its first 3.
            if (id.length() > 12) {
                id = id.substring(id.length() - 12);
            }
            animalId.setText(id);
        } else {
            animalId.setText(getString(R.string.animal_id_empty));
        }

        // Recomputes the counters and the preview, since pictures may have been added or removed
        // on another screen.
        updatePictureCounter();
        updateDirectionPicture();
        // The picture size setting, default 5. It is set before start so the camera opens with it.
        int opt = Config.getKeyIntValue(Constants.SHARED_PICTURE_SIZE, 5);
        camera.setPictureSize(getSizes(opt));
        // Each onResume starts the camera and each onPause stops it, so it is released while the
        // screen is hidden.
        camera.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stop();
    }

    private void onClickTakePhoto() {
        // A picture is saved under its animal: with none selected there is nothing to save it to.
        if (currentAnimal == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.animal_not_saved), Toast.LENGTH_SHORT).show();
            return;
        }
        // Recorded before the limit check, so a press that is refused still updates this time.
        Config.setKeyValue("KEY_LAST_ACQUISITION", System.currentTimeMillis());
        progressBar.setVisibility(View.VISIBLE);


        int currentCounter = 0;

        // The remaining room in the chosen direction is the maximum minus the stored count. With
        // MAX_IMAGES_PER_DIRECTION - 1 pictures stored, 1 remains and the capture goes on; with
        // the maximum stored, 0 remains.
        if (currentDirection == Constants.PICTURE_DIRECTION_LEFT) {
            currentCounter = counterLeft;
            currentCounter = Constants.MAX_IMAGES_PER_DIRECTION - currentCounter;
        } else if (currentDirection == Constants.PICTURE_DIRECTION_RIGHT) {
            currentCounter = counterRight;
            currentCounter = Constants.MAX_IMAGES_PER_DIRECTION - currentCounter;
        } else if (currentDirection == Constants.PICTURE_DIRECTION_FRONT) {
            currentCounter = counterFront;
            currentCounter = Constants.MAX_IMAGES_PER_DIRECTION - currentCounter;
        }


        // No room is left in this direction, so the spinner shown above is hidden again.
        if (currentCounter == 0) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.max_items),
                    Toast.LENGTH_SHORT
            ).show();

            progressBar.setVisibility(View.GONE);
            return;
        }



        // Coordinates are taken at the press rather than at save time.
        if (mLocation != null) {
            lat = mLocation.getLatitude();
            lng = mLocation.getLongitude();
        } else {
            lat = 0.0;
            lng = 0.0;
        }
        capturePhoto();
    }

    private void capturePhoto() {
        // Blocks a second capture until onPictureTaken or a camera error arrives, since the
        // shutter button and both volume keys all land here. A blocked call leaves the spinner up
        // until the pending picture is saved.
        if (mCapturingPicture) return;
        mCapturingPicture = true;
        camera.capturePicture();
    }

    private void onPicture(byte[] data) {
        // The flag is cleared before saving, so the next press can capture while this picture is
        // being written.
        mCapturingPicture = false;
        saveImage(data);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Names the file identifier_timestamp.jpg and tries to place it in IMAGES_DIR, then the
     * lowercased farm name, the animal identifier and the direction. If the direction folder
     * cannot be made or an exception occurs, the file goes directly into IMAGES_DIR. On a
     * successful write it stores a Picture, logs the action and refreshes the counters.
     */
    private void saveImage(byte[] data) {


        File dir = getStorageDir();


        String fname = currentAnimal.getIdentifier() + "_" + sdf.format(new Date()) + ".jpg";

        File file = new File(dir, fname);


        // The front direction is the default, used both for PICTURE_DIRECTION_FRONT and for any
        // value that matches no branch.
        String direction = "front";

        if (currentDirection == Constants.PICTURE_DIRECTION_RIGHT) {
            direction = "right";
        } else if (currentDirection == Constants.PICTURE_DIRECTION_LEFT) {
            direction = "left";
        }

        String nameOfFarm = farm.getName().toLowerCase();
        try {
            File farm = new File(dir, nameOfFarm);
            if (!farm.exists()) {
                // mkdirs also creates IMAGES_DIR and the storage folder above it if they are
                // missing.
                farm.mkdirs();
            }

            File animal = new File(farm, currentAnimal.getIdentifier());
            if (!animal.exists()) {
                animal.mkdir();

            }


            File orientation = new File(animal, direction);
            // Stays true when the folder already existed, so only a failed mkdir keeps the file
            // out of the direction folder.
            boolean flag = true;
            if (!orientation.exists()) {
                flag = orientation.mkdir();

            }
            if (flag) {
                file = new File(orientation, fname);
            }
        } catch (Exception ex) {


        }

        // Clears a file with the same name so the write starts from an empty file.
        if (file.exists()) {
            file.delete();
        }
        try {
            // try-with-resources closes the stream even when the write fails. An IOException skips
            // the Realm record and the counter refresh and shows the error toast.
            try (FileOutputStream stream = new FileOutputStream(file.getPath())) {
                stream.write(data);
            }

            Picture p = new Picture();
            p.setAnimal(currentAnimal);
            p.setDirection(currentDirection);
            // A fresh Date, taken slightly after the timestamp in the file name.
            p.setDate(new Date());
            p.setStatus(Constants.ITEM_STATUS_NEW);
            String path = file.getAbsolutePath();
            p.setPath(path);
            p.setLat(lat);
            p.setLon(lng);


            // The record is written only after the file bytes are on disk, so its path always
            // points to a written file.
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(p);
            realm.commitTransaction();

            // A failure while logging the action is reported to Crashlytics and does not undo the
            // saved picture or its record.
            try {
                java.util.ArrayList<String> data_ = new java.util.ArrayList<String>();
                data_.add("cattura foto");
                data_.add(currentAnimal.getIdentifier());
                data_.add(currentAnimal.getFarm().getId() + "_" + currentAnimal.getFarm().getName());
                data_.add(path);
                data_.add(direction);
                data_.add(p.getDate().toString());
                Utils.addAction(getApplicationContext(), data_, realm);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);

            }

            // Refreshes the counts and preview so the new picture counts toward the direction
            // limit at the next press.
            updatePictureCounter();

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Exception in photoCallback", e);
            Toast.makeText(getApplicationContext(), getString(R.string.picture_not_saved), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_EDIT_ANIMAL) {
            if (resultCode == RESULT_OK) {
                String animalId = data.getStringExtra(Constants.INTENT_ID);
                // Kept in step so selectMode passes the newly chosen animal to the other capture
                // modes.
                anId = animalId;
                currentAnimal = Animal.loadByUuid(realm, animalId);
                this.animalId.setText(getResources().getString(
                        R.string.animal_id,
                        currentAnimal.getId()
                ));
                updatePictureCounter();
            }
        }
    }

    /**
     * Resets all three counts to zero, then queries each direction when an animal is selected. The
     * labels show count and maximum, and the preview shows the latest picture as a circle or hides
     * when there is none.
     */
    private void updatePictureCounter() {
        counterFront = 0;
        counterLeft = 0;
        counterRight = 0;
        if (currentAnimal != null) {
            counterLeft = Picture.getByAnimalDirection(realm, currentAnimal, Constants.PICTURE_DIRECTION_LEFT).size();
            counterFront = Picture.getByAnimalDirection(realm, currentAnimal, Constants.PICTURE_DIRECTION_FRONT).size();
            counterRight = Picture.getByAnimalDirection(realm, currentAnimal, Constants.PICTURE_DIRECTION_RIGHT).size();

        }
        textViewLeft.setText(getResources().getString(
                R.string.counter_left,
                counterLeft, Constants.MAX_IMAGES_PER_DIRECTION
        ));
        textViewFront.setText(getResources().getString(
                R.string.counter_front,
                counterFront, Constants.MAX_IMAGES_PER_DIRECTION
        ));
        textViewRight.setText(getResources().getString(
                R.string.counter_right,
                counterRight, Constants.MAX_IMAGES_PER_DIRECTION
        ));

        // preview
        if (currentAnimal != null) {
            Picture pic = Picture.getLastImage(realm, currentAnimal);
            if (pic == null) {
                lastImagePreview.setVisibility(View.GONE);
            } else {
                lastImagePreview.setVisibility(View.VISIBLE);
                // Picasso loads the file asynchronously and shows the placeholder until the image
                // is ready.
                Picasso.with(getApplicationContext())
                        .load(new File(pic.getPath()))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.ic_placeholder_no_photo)
                        .into(lastImagePreview);
            }
        } else {
            lastImagePreview.setVisibility(View.GONE);
        }
    }

    /**
     * The selected direction's label turns red and the other two white; an unknown direction
     * leaves the colours as they were.
     */
    private void updateDirectionPicture() {
        if (currentDirection == Constants.PICTURE_DIRECTION_LEFT) {
            textViewLeft.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            textViewFront.setTextColor(getResources().getColor(android.R.color.white));
            textViewRight.setTextColor(getResources().getColor(android.R.color.white));
        } else if (currentDirection == Constants.PICTURE_DIRECTION_FRONT) {
            textViewLeft.setTextColor(getResources().getColor(android.R.color.white));
            textViewFront.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            textViewRight.setTextColor(getResources().getColor(android.R.color.white));
        } else if (currentDirection == Constants.PICTURE_DIRECTION_RIGHT) {
            textViewLeft.setTextColor(getResources().getColor(android.R.color.white));
            textViewFront.setTextColor(getResources().getColor(android.R.color.white));
            textViewRight.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }
}
