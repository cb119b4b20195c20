/*
 * Records a video with the camera, cuts it into still frames with FFmpeg and stores each frame as
 * a scan picture in Realm. A tap on the video button runs captureVideo, which starts or stops the
 * recording and a count-up label; the camera listener then passes the finished file to onVideo,
 * which extracts frames and calls saveFiles on success, which refreshes the thumbnail through
 * updateLastPicture. The fields mCapturingVideo, counter and videoDuration are shared between the
 * button handler, the timer and the camera callback. onResume must configure size and session type
 * before starting the camera, and it rereads duration and quality settings on every resume.
 */
package com.f4t.snapanimal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.ScanPicture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class ScanVideoActivity extends AppCompatActivity {

    private static final String TAG = "ScanVideoActivity";
    /**
     * States of the exposure/zoom panel kept in statusBar; only one slider is shown at a time, and
     * BAR_CLOSED hides both.
     */
    private static final int BAR_CLOSED = 0, BAR_EXP_ACTIVE = 2, BAR_ZOOM_ACTIVE = 1;
    /**
     * Request code passed with the permission request in onCreate.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 1000;
    int flashMode = Constants.FLASH_MODE_ON_AUTO, hdrMode = Constants.HDR_MODE_OFF;
    int videoDuration = Constants.VIDEO_DURATION_MEDIUM;
    TextView pictureCounter1, pictureCounter3;
    /**
     * Generated once per activity instance, so every frame of every video recorded before the
     * activity is recreated gets this same shot id in saveFiles.
     */
    String currentUuidScan = UUID.randomUUID().toString();
    CountDownTimer counter;
    /**
     * Set when recording starts and cleared only in onVideoTaken, so it decides whether the next
     * tap in captureVideo starts or stops a recording.
     */
    private boolean mCapturingVideo;
    private Animation animationRecording;
    CameraView camera;
    ProgressBar progressBar;
    ImageView lastImagePreview;
    ImageButton imageButtonRecording, videoButton, flashModeButton, hdrModeButton, buttonZoom, buttonExp, settingButton;
    private int statusBar = BAR_CLOSED;
    BubbleSeekBar expBar, zoomBar;
    private Location mLocation;
    private double lat = 0.0, lng = 0.0;
    private int cameraMode = 0;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
    /**
     * UI-thread Realm opened when the activity is constructed and closed in onDestroy;
     * updateLastPicture reads through it, while saveFiles opens its own instance on its worker
     * thread because a Realm instance is confined to the thread that opened it.
     */
    private Realm realm = Realm.getDefaultInstance();
    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Final home of the extracted frames, each named by its ScanPicture uuid plus ".jpg";
     * updateLastPicture looks files up here by that same name.
     */
    File imagesDirOut = new File(documents, Constants.dirTempScanImages);


    @Override
    public void onDestroy() {
        // Releases the UI Realm and the camera before the superclass tears the activity down.
        realm.close();
        camera.destroy();

        super.onDestroy();
    }

    private void selectMode() {
        // Offers the other shot modes: item 1 opens ScanFrameActivity, item 0 opens
        // ScanImageActivity, and any other index does nothing; FLAG_ACTIVITY_CLEAR_TOP finishes
        // activities above the target if it is already in the task.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.select_mode)).setItems(R.array.modes_video, (di, i) -> {
            if (i == 1) {
                Intent intent = new Intent(getApplicationContext(), ScanFrameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (i == 0) {
                Intent intent = new Intent(getApplicationContext(), ScanImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_video);

        cameraMode = getIntent().getIntExtra(Constants.INTENT_SHOT_MODE, 0);
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        findViewById(R.id.selectMode).setOnClickListener(view -> selectMode());
        camera = findViewById(R.id.camera);
        pictureCounter1 = findViewById(R.id.pictureCounter1);
        pictureCounter3 = findViewById(R.id.pictureCounter3);
        // Pinch-zoom on the preview reports a new zoom, which setZoom mirrors onto the zoom slider
        // at ten times the value, the inverse of the slider listener's division by 10.
        camera.addCameraListener(new CameraListener() {

            @Override
            public void onVideoTaken(@NonNull File video) {
                super.onVideoTaken(video);

                // recording is over, allow a new one
                mCapturingVideo = false;
                // Stops the blinking record icon before handing the file to onVideo for frame
                // extraction; this callback also fires when the camera ends a recording on its own
                // at the maximum duration.
                imageButtonRecording.clearAnimation();
                onVideo(video);
            }

            @Override
            public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
                setZoom(newValue);
            }
        });

        // The last known location is fetched only when all five permissions are already granted;
        // otherwise all five are requested together, and mLocation keeps its previous value
        // because a null location is ignored.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED
        ) {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(
                    this, new OnSuccessListener<Location>() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void onSuccess(Location location) {
                            if (location != null) {
                                mLocation = location;
                            }
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_LOCATION);
        }


        imageButtonRecording = findViewById(R.id.imageButtonRecording);
        // Fades the record icon from fully visible to invisible and back every half second while a
        // recording runs; captureVideo starts it and onVideoTaken clears it.
        animationRecording = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
        animationRecording.setDuration(500); //half a second for each animation cycle
        animationRecording.setInterpolator(new LinearInterpolator());
        animationRecording.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        animationRecording.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.

        videoButton = findViewById(R.id.videoButton);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the current time as the last identification before toggling the
                // recording, so every tap, start or stop, updates it.
                Config.setKeyValue(Config.KEY_LAST_IDENTIFICATION, System.currentTimeMillis());
                captureVideo();

            }
        });
        expBar = findViewById(R.id.expBar);
        expBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Slider changes made while the camera is not started are dropped, not queued.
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
                    // The slider works at ten times the zoom value, e.g. slider progress 5 gives
                    // zoom 0.5.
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
        lastImagePreview.setOnClickListener((view) -> {

            Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
            startActivity(intent);
        });
        flashModeButton = findViewById(R.id.flashModeButton);
        flashModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap advances AUTO → ON → OFF → TORCH → AUTO and updates the icon; an
                // unrecognised value falls back to AUTO.
                if (flashMode == Constants.FLASH_MODE_ON_AUTO) {
                    flashMode = Constants.FLASH_MODE_ON;
                    flashModeButton.setImageResource(R.drawable.ic_flash_on);
                } else if (flashMode == Constants.FLASH_MODE_ON) {
                    flashMode = Constants.FLASH_MODE_OFF;
                    flashModeButton.setImageResource(R.drawable.ic_flash_off);
                } else if (flashMode == Constants.FLASH_MODE_OFF) {
                    flashMode = Constants.FLASH_MODE_TORCH;
                    flashModeButton.setImageResource(R.drawable.ic_torch);
                } else if (flashMode == Constants.FLASH_MODE_TORCH) {
                    flashMode = Constants.FLASH_MODE_ON_AUTO;
                    flashModeButton.setImageResource(R.drawable.ic_flash_auto);
                } else {
                    flashMode = Constants.FLASH_MODE_ON_AUTO;
                    flashModeButton.setImageResource(R.drawable.ic_flash_auto);
                }
                setFlashMode();
            }
        });
        hdrModeButton = findViewById(R.id.hdrModeButton);
        hdrModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between off and on; any other value leaves the mode and icon unchanged
                // but still reapplies it.
                if (hdrMode == Constants.HDR_MODE_OFF) {
                    hdrMode = Constants.HDR_MODE_ON;
                    hdrModeButton.setImageResource(R.drawable.ic_hdr_on);


                } else if (hdrMode == Constants.HDR_MODE_ON) {
                    hdrMode = Constants.HDR_MODE_OFF;
                    hdrModeButton.setImageResource(R.drawable.ic_hdr_off);


                }
                setHDRMode();
            }
        });
        buttonZoom = findViewById(R.id.buttonZoom);
        buttonZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBar(BAR_ZOOM_ACTIVE);
            }
        });
        buttonExp = findViewById(R.id.buttonExp);
        buttonExp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBar(BAR_EXP_ACTIVE);
            }
        });
        settingButton = findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Converts a camera zoom value to slider units, e.g. zoom 0.3 moves the slider to 3.
     */
    private void setZoom(float newValue) {

        zoomBar.setProgress(newValue * 10);
    }

    /**
     * Tapping the button of the already open slider closes the panel; tapping the other one
     * switches to it, e.g. with zoom open a tap on exposure shows the exposure slider and hides
     * the zoom slider. Any other code leaves the panel as it is.
     */
    private void setBar(int code) {
        if (code == statusBar) {
            statusBar = BAR_CLOSED;
            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.GONE);
            findViewById(R.id.boxBar).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(Color.TRANSPARENT);
        } else if (code == BAR_EXP_ACTIVE) {
            statusBar = BAR_EXP_ACTIVE;
            findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
            expBar.setVisibility(View.VISIBLE);
            zoomBar.setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
        } else if (code == BAR_ZOOM_ACTIVE) {
            statusBar = BAR_ZOOM_ACTIVE;
            findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
            expBar.setVisibility(View.GONE);
            zoomBar.setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
        }
    }

    private void setFlashMode() {
        // Applies the stored mode only to a running camera; when the camera is stopped the field
        // still changes but nothing reaches the camera.
        if (camera.isStarted()) {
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

    private void setHDRMode() {
        // Same rule as setFlashMode: the mode is pushed to the camera only while it is started.
        if (camera.isStarted()) {
            if (hdrMode == Constants.HDR_MODE_OFF) {
                camera.setHdr(Hdr.OFF);
            } else if (hdrMode == Constants.HDR_MODE_ON) {
                camera.setHdr(Hdr.ON);
            }
        }
    }

    /**
     * Maps a size setting 0–5 to a target width and height, with width and height swapped in
     * landscape. For size 3 in portrait the first choice is exactly 720×1280, then any size no
     * larger than 720 wide and 1280 high, and last the biggest size; in landscape the bounds
     * become 1280 wide and 720 high. Any other setting goes straight to the biggest size.
     */
    private SizeSelector getSizes(int size) {
        int width, height;
        if (size == 0) {
            width = 360;
            height = 480;
        } else if (size == 1) {
            width = 480;
            height = 720;
        } else if (size == 2) {
            width = 720;
            height = 960;
        } else if (size == 3) {
            width = 720;
            height = 1280;
        } else if (size == 4) {
            width = 1080;
            height = 1920;
        } else if (size == 5) {
            width = 2160;
            height = 3840;
        } else {
            return SizeSelectors.or(SizeSelectors.biggest());
        }

        SizeSelector width1;
        SizeSelector height1;
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            width1 = SizeSelectors.and(SizeSelectors.minWidth(width), SizeSelectors.maxWidth(width));
            height1 = SizeSelectors.and(SizeSelectors.minHeight(height), SizeSelectors.maxHeight(height));
        } else {
            width1 = SizeSelectors.and(SizeSelectors.minWidth(height), SizeSelectors.maxWidth(height));
            height1 = SizeSelectors.and(SizeSelectors.minHeight(width), SizeSelectors.maxHeight(width));

        }
        // Min and max on the same value pin each side to an exact size.
        SizeSelector dimensions = SizeSelectors.and(width1, height1);


        SizeSelector width2;
        SizeSelector height2;
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            width2 = SizeSelectors.maxWidth(width);
            height2 = SizeSelectors.maxHeight(height);
        } else {
            width2 = SizeSelectors.maxWidth(height);
            height2 = SizeSelectors.maxHeight(width);

        }

        // Fallback that accepts any size fitting within the target box.
        SizeSelector dimensions2 = SizeSelectors.and(width2, height2);

        return SizeSelectors.or(dimensions, dimensions2, SizeSelectors.biggest()); // Try to match both constraints. If none is found, picks the largest size.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the thumbnail, then sets picture size and video session before start so the
        // camera opens with them; duration and quality are read after start.
        updateLastPicture();
        // The picture size setting (0–5, anything else picks the biggest), default 5; the video
        // quality (0–6, default 6) has its own key, read in updateVideoQuality.
        int pictureSize = Config.getKeyIntValue(Constants.SHARED_PICTURE_SIZE, 5);
        camera.setPictureSize(getSizes(pictureSize));
        camera.setSessionType(SessionType.VIDEO);
        camera.start();
        updateVideoDuration();
        updateVideoQuality();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera whenever the activity leaves the foreground; onResume restarts it.
        camera.stop();
    }

    /**
     * Deletes only the direct entries of a directory, without recursion; a missing path or a plain
     * file is left alone.
     */
    private void deleteFiles(File directoryIn) {
        if (directoryIn.isDirectory()) {
            for (File f : directoryIn.listFiles()) {
                f.delete();
            }
        }
    }

    private void captureVideo() {
        // Recording is only possible in a video session, which onResume sets.
        if (camera.getSessionType() != SessionType.VIDEO) {
            return;
        }
        if (mCapturingVideo) {
            // Stopping only asks the camera to finish; mCapturingVideo stays true until
            // onVideoTaken delivers the file.
            camera.stopCapturingVideo();
            counter.cancel();
            pictureCounter1.setText("00:00");


        } else {
            mCapturingVideo = true;
            imageButtonRecording.startAnimation(animationRecording);
            // With a maximum duration the camera also ends the recording by itself, which triggers
            // onVideoTaken like a manual stop.
            camera.setVideoMaxDuration(videoDuration);
            File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File videoDir = new File(documents, "tempVideo");
            // Clears earlier recordings first, so at most one finished recording plus the one in
            // progress are kept in tempVideo.
            deleteFiles(videoDir);

            if (!videoDir.exists()) {
                videoDir.mkdirs();

            }
            File fichero = new File(videoDir, UUID.randomUUID() + ".mp4");
            // Counts up rather than down: each tick shows the time elapsed since the start.
            counter = new CountDownTimer(videoDuration, Constants.TIME_SEC) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed time is videoDuration minus the time left, divided into whole
                    // TIME_SEC units, then split into minutes and the remaining seconds; e.g. 75
                    // units show "01:15". Each part is zero-padded to two digits.
                    long ms = (videoDuration - millisUntilFinished);
                    long mseg = (ms / Constants.TIME_SEC);
                    long min = mseg / 60;
                    long seg = mseg % 60;
                    String minutos = "" + min;
                    String segundos = "" + seg;
                    if (min < 10) {
                        minutos = "0" + min;
                    }
                    if (seg < 10) {
                        segundos = "0" + seg;
                    }
                    pictureCounter1.setText(minutos + ":" + segundos);
                }

                @Override
                public void onFinish() {
                    pictureCounter1.setText("00:00");

                }
            }.start();
            // The timer is started just before the recording, so the label and the camera run side
            // by side but are not tied together.
            camera.startCapturingVideo(fichero);

        }
    }

    /**
     * Reads the file in 10 KB chunks through a Base64 encoder into memory and returns the text,
     * which with Base64.DEFAULT is wrapped into lines; on any read error it logs and returns an
     * empty string.
     */
    public String getStringFile(File f) {
        try (InputStream bis = new FileInputStream(f.getAbsolutePath())) {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            Base64OutputStream base64Stream = new Base64OutputStream(byteStream, Base64.DEFAULT);
            byte[] buffer = new byte[10240];
            int bytesRead = 0;

            while ((bytesRead = bis.read(buffer)) != -1) {
                base64Stream.write(buffer, 0, bytesRead);
            }

            // Closing the encoder flushes the last partial group and its padding; reading the
            // buffer before this would lose the tail.
            base64Stream.close();
            return byteStream.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        return "";
    }

    private void saveFiles() {
        // Runs the Realm writes and file moves off the UI thread on one worker thread.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(() -> {

            if (!imagesDirOut.exists()) {
                // mkdir creates only the last folder, so the Documents directory must already
                // exist.
                imagesDirOut.mkdir();
            }
            try {

                Realm this_realm = Realm.getDefaultInstance();

                // All frames of one video are written in a single transaction, committed after the
                // loop.
                this_realm.beginTransaction();

                File tempFilesDir = new File(documents, "tempVideoFrames");
                for (File f : tempFilesDir.listFiles()) {
                    // Each extracted frame gets a new ScanPicture tagged with the activity's shot
                    // id and the taken status, and the frame is renamed to that picture's uuid so
                    // updateLastPicture can find it.
                    ScanPicture scanPicture = new ScanPicture();
                    scanPicture.setShotId(currentUuidScan);
                    scanPicture.setStatus(ScanPicture.STATUS_TAKEN);
                    this_realm.copyToRealmOrUpdate(scanPicture);
                    String imageName = scanPicture.getUuid() + ".jpg";
                    f.renameTo(new File(imagesDirOut, imageName));
                }
                this_realm.commitTransaction();

                this_realm.close();
                // Views may only be touched on the UI thread, so the thumbnail refresh is posted
                // there after the commit.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLastPicture();
                    }
                });
            } catch (Exception e) {
                // Any failure is only logged; frames not yet moved stay in tempVideoFrames until
                // the next onVideo clears it.
                Log.wtf("onvideo", e.toString(), e);
            }

        });
        // The worker thread ends once the frames are saved.
        executor.shutdown();

    }

    private void onVideo(File video) {
        File tempFilesDir = new File(documents, "tempVideoFrames");
        // Empties the frame folder before extraction so only frames from this video are later
        // moved by saveFiles.
        deleteFiles(tempFilesDir);

        if (!tempFilesDir.exists()) {
            tempFilesDir.mkdirs();
        }
        // FFmpeg samples the video at 3 frames per second and writes JPEGs with a ten-digit
        // zero-padded counter, e.g. a 20-second video gives about 60 files named pdo0000000001.jpg
        // onward.
        String s = tempFilesDir.getAbsolutePath();


        // extract 3 frames per second from the recorded video
        FFmpeg.executeAsync("-i " + video.getAbsolutePath() + "  -vf \"fps=3\"  " + s + "/pdo%010d.jpg", new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                // Only a successful run moves frames into storage; cancelled or failed runs are
                // only logged and nothing is saved.
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("mobile-ffmpeg", "Async command execution completed successfully.");
                    saveFiles();

                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("mobile-ffmpeg", "Async command execution cancelled by user.");
                } else {
                    Log.i("mobile-ffmpeg", String.format("Async command execution failed with returnCode=%d.", returnCode));
                }
            }
        });


    }

    private void updateLastPicture() {
        // With no stored picture the preview is hidden; otherwise it is shown and, when the
        // matching file exists, Picasso loads it cropped to a circle.
        ScanPicture last = ScanPicture.getLast(realm);

        if (last == null) {
            lastImagePreview.setVisibility(View.GONE);
            return;
        }

        lastImagePreview.setVisibility(View.VISIBLE);
        try {
            String imageName = last.getUuid() + ".jpg";
            File fileIn = new File(imagesDirOut, imageName);
            // If the file is missing the preview stays visible without a new image being loaded.
            if (fileIn.exists()) {
                lastImagePreview.setVisibility(View.VISIBLE);

                Picasso.with(getApplicationContext())
                        .load(fileIn)
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.ic_placeholder_no_photo)
                        .into(lastImagePreview);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Reads the duration setting and shows the matching total length next to the running counter;
     * an unrecognised value shows "01:00" while videoDuration keeps the stored value.
     */
    private void updateVideoDuration() {
        videoDuration = Config.getKeyIntValue(Constants.SHARED_VIDEO_DURATION, Constants.VIDEO_DURATION_MEDIUM);
        if (videoDuration == Constants.VIDEO_DURATION_SHORT) {
            pictureCounter3.setText("00:30");
        } else if (videoDuration == Constants.VIDEO_DURATION_MEDIUM) {
            pictureCounter3.setText("01:00");
        } else if (videoDuration == Constants.VIDEO_DURATION_LONG) {
            pictureCounter3.setText("01:30");
        } else {
            pictureCounter3.setText("01:00");
        }
    }

    private void updateVideoQuality() {
        // Maps the stored quality setting onto the camera's quality levels; a value matching none
        // of them leaves the camera's current quality unchanged.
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
