/*
 * Camera screen that takes photos and videos of farm animals and records each capture in Realm.
 * With no animal uuid in the launching intent it runs in scan mode: JPEGs are stored
 * Base64-encoded, and videos by file path, as ScanPicture rows that share one shot id. With a uuid
 * it runs in snap mode: files go under a farm/animal/direction folder tree, and a Picture row
 * stores the direction, date and last known position. onCreate binds views, loads the farm and
 * hooks the camera listener. onResume applies the settings and starts the camera, onPause stops
 * it, and onDestroy closes Realm. The mCapturingPicture and mCapturingVideo flags are shared by
 * the buttons and the camera callbacks so that a still and a video do not overlap. Per-direction
 * counts read from Realm cap how many photos an animal gets.
 */
package com.f4t.snapanimal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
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
import com.f4t.snapanimal.model.ScanPicture;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.otaliastudios.cameraview.AspectRatio;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Hdr;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;
import com.otaliastudios.cameraview.VideoQuality;
import com.squareup.picasso.Picasso;
import com.xw.repo.BubbleSeekBar;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

@Deprecated
public class MainActivity extends AppCompatActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request code shared by the animal editor and the animal list. onActivityResult treats both
	 * results alike, reading the chosen animal's uuid from INTENT_ID.
	 */
	int RESULT_EDIT_ANIMAL = 10;
	/**
	 * Request code with which all five runtime permissions are asked for in a single call from
	 * onCreate.
	 */
	int MY_PERMISSIONS_REQUEST_LOCATION = 1000;

	/**
	 * The mode is chosen once in onCreate from the intent, and it decides where saveImage and
	 * onVideo put their results.
	 */
	public static final int SNAP_MODE = 11;
	public static final int SCAN_MODE = 10;
	private int mode = SCAN_MODE;

	/**
	 * Null until an animal is loaded or picked. In snap mode a null value blocks photo capture,
	 * and onResume resets it to null when the last used farm changes.
	 */
	Animal currentAnimal = null;
	/**
	 * Selects which counter limits the next photo and which sub-folder receives it. The three
	 * direction labels change it.
	 */
	int currentDirection = Constants.PICTURE_DIRECTION_LEFT; // 1 sinistra 2 davanti 3 destra

	TextView animalId;
	TextView textViewLeft;
	TextView textViewFront;
	TextView textViewRight;

	ImageView lastImagePreview;
	ImageView animalAdd;
	ImageButton animalListButton;
	ImageButton flashModeButton;
	ImageButton hdrModeButton;
	ImageButton shotButton;
	ImageButton videoButton;
	ImageButton switchModeButton;
	ImageButton settingButton;
	ImageButton buttonExp;
	ImageButton buttonZoom;

	ProgressBar progressBar;

	TextView pictureCounter1;
	TextView pictureCounter3;

	BubbleSeekBar expBar;
	BubbleSeekBar zoomBar;

	/**
	 * True from capturePicture until the JPEG or a camera error arrives. captureVideo refuses to
	 * start while it is set.
	 */
	private boolean mCapturingPicture;
	/**
	 * True from the start of a recording until onVideoTaken. A picture arriving while it is set is
	 * dropped by onPicture.
	 */
	private boolean mCapturingVideo;

	/**
	 * A new timer is created each time a recording starts and is cancelled by the second press. It
	 * is only touched while mCapturingVideo is true, so it is set by then.
	 */
	CountDownTimer counter;
	/**
	 * Changed by the flash button and pushed to the camera by setFlashMode only while the camera
	 * is started.
	 */
	int flashMode = Constants.FLASH_MODE_ON_AUTO;
	int gridMode = 0;
	int videoQuality = 0;
	int whiteBalanceMode = 0;
	int hdrMode = Constants.HDR_MODE_OFF;
	int playSound = 0;

	CameraView camera;

	/**
	 * Filled by updatePictureCounter from Realm. onClickTakePhoto compares them with
	 * MAX_IMAGES_PER_DIRECTION.
	 */
	int counterLeft;
	int counterFront;
	int counterRight;

	/**
	 * Reloaded from settings in each onResume. It is both the camera's max recording length and
	 * the length of the on-screen timer.
	 */
	int videoDuration = Constants.VIDEO_DURATION_MEDIUM; // ms
	/**
	 * One random id per activity instance. Every scan-mode picture and video saved by this
	 * instance carries it as its shot id, which groups them into one scan.
	 */
	String currentUuidScan = UUID.randomUUID().toString();

	ImageButton imageButtonRecording;
	/**
	 * Blinks the recording indicator by fading alpha from 1 to 0 over 500 ms, reversing and
	 * repeating until onVideo clears it.
	 */
	private Animation animationRecording;

	private final static int BAR_CLOSED = 0;
	private final static int BAR_ZOOM_ACTIVE = 1;
	private final static int BAR_EXP_ACTIVE = 2;

	/**
	 * Which slider is open. setBar compares against it so that pressing the same button twice
	 * closes the bar.
	 */
	private int statusBar = BAR_CLOSED;

	/**
	 * Last known fix, fetched once in onCreate and only when all five permissions are already
	 * granted.
	 */
	private Location mLocation;
	/**
	 * Snapshot of mLocation taken at each photo press and written into the Picture. It is 0,0 when
	 * there is no fix.
	 */
	private double lat = 0;
	private double lng = 0;

	// 0 = photo, 1 = video
	private int cameraMode = Constants.CAMERA_MODE_PICTURE;
	/**
	 * Last used farm, reloaded in onResume. Its lower-cased name is the first folder level for
	 * snap-mode files.
	 */
	private Farm farm;

	/**
	 * The millisecond field keeps two shots taken in the same second apart. Locale.US keeps the
	 * digits ASCII on any device locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
	String anId;

	/**
	 * Opened when the activity is constructed and closed in onDestroy. Every query and transaction
	 * in this class goes through this one instance.
	 */
	private Realm realm = Realm.getDefaultInstance();

	/**
	 * Releases the Realm instance and the camera's resources. Capture callbacks after this point
	 * would find Realm closed.
	 */
	@Override
	public void onDestroy() {
		realm.close();
		camera.destroy();
		super.onDestroy();
	}

	/**
	 * Set by getStorageDirs. currentStorage is the one of the two that getStorageDir picks for
	 * each save.
	 */
	File internalStorage = null;
	File sdStorage = null;
	File currentStorage = null;

	/**
	 * Sorts the app's per-volume picture folders: an emulated volume counts as internal and any
	 * other as removable. A null entry, which stands for an unavailable volume, is skipped. When
	 * there are several removable volumes, the last one listed wins.
	 */
	private void getStorageDirs() {
		File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
		for (File dir : dirs) {
			if (dir == null) {
				Log.wtf(TAG, "getStorageDirs null");
				continue;
			}
			if (Environment.isExternalStorageEmulated(dir))
				internalStorage = dir;
			else
				sdStorage = dir;
			Log.wtf(TAG, "getStorageDirs " + Environment.isExternalStorageEmulated(dir) + " - " + dir.getAbsolutePath());
		}
	}
	private void getStorageDirs2() {
		File[] dirs = getExternalFilesDirs(null);

		for (File dir : dirs) {
			if (Environment.isExternalStorageEmulated(dir))
				internalStorage = dir;
			else
				sdStorage = dir;

			String s = dir.getAbsolutePath().replaceAll("/Android/data/"+getPackageName()+"/files", "");
			File sds = new File(s);

			long user_id = Config.getKeyValue("KEY_USER_ID");
			File d = new File(sds, "SnapAnimal/"+user_id+"/images");
		}
	}
	/**
	 * Builds the images path on the removable volume when the setting is above 0 (default 1) and
	 * that volume exists and is writable; otherwise it uses internal storage. Nothing is created
	 * on disk here, because File objects are only paths; saveImage and captureVideo make the
	 * folders.
	 */
	private File getStorageDir() {

		int useSDCard = Config.getKeyIntValue(Constants.SHARED_USE_SD_CARD, 1);

		currentStorage = internalStorage;
		if (useSDCard>0 && sdStorage!=null && sdStorage.canWrite())
			currentStorage = sdStorage;

		File imagesDir = getAlbumStorageDir(currentStorage, Constants.IMAGES_DIR);
		getAlbumStorageDir(internalStorage, Constants.THUMBNAILS_DIR);
		return imagesDir;
	}
	/**
	 * Only joins the two paths. If the parent is null, Java treats the album name as a bare
	 * relative path.
	 */
	private File getAlbumStorageDir(File externalFilesDir, String albumName) {
		return new File(externalFilesDir, albumName);
	}

	private void testDir() {
		File extStorageDirectory = new File(Environment.getExternalStorageDirectory(), "Tester2");
		Log.wtf(TAG, extStorageDirectory.getAbsolutePath());

		if (extStorageDirectory.mkdirs())
			Log.wtf(TAG, "created " + extStorageDirectory.getAbsolutePath());
		else
			Log.wtf(TAG, "not created " + extStorageDirectory.getAbsolutePath());
		Log.wtf(TAG, "extStorageDirectory " + extStorageDirectory.toString());
	}

	/**
	 * Index 2 opens MainActivity2 and forwards anId when present. Indexes 1 and 0 switch to
	 * picture or video in the same way as the switch-mode button, swapping the visible button, the
	 * counter box, the icon and the camera session type.
	 */
	private void selectMode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select mode")
				.setItems(R.array.modes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						if (which==2) {
							Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
							if (anId!=null)
								intent.putExtra(Constants.INTENT_ID, anId);
							startActivity(intent);
						} else if (which==1) {
							cameraMode = Constants.CAMERA_MODE_PICTURE;
							videoButton.setVisibility(View.GONE);
							shotButton.setVisibility(View.VISIBLE);
							findViewById(R.id.picturecounterBox).setVisibility(View.VISIBLE);
							findViewById(R.id.videoCounterBox).setVisibility(View.GONE);
							switchModeButton.setImageResource(R.drawable.ic_switch_camera_mode);
							camera.setSessionType(SessionType.PICTURE);
						} else if (which==0) {
							cameraMode = Constants.CAMERA_MODE_VIDEO;
							videoButton.setVisibility(View.VISIBLE);
							shotButton.setVisibility(View.GONE);
							findViewById(R.id.picturecounterBox).setVisibility(View.GONE);
							findViewById(R.id.videoCounterBox).setVisibility(View.VISIBLE);
							switchModeButton.setImageResource(R.drawable.ic_photo_camera);
							camera.setSessionType(SessionType.VIDEO);
						}
					}
				});
		builder.create().show();
	}
	/**
	 * Camera listener callbacks can only arrive after camera.start in onResume, which runs after
	 * this method, so views such as progressBar are bound by the time they are used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		anId=getIntent().getStringExtra(Constants.INTENT_ID);
		// onResume applies the video layout when this equals CAMERA_MODE_VIDEO. Any other value
		// leaves the picture layout from the XML.
		cameraMode=getIntent().getIntExtra(Constants.INTENT_SHOT_MODE, 0);

		// If the uuid lookup yields null, the animal stays unset and onClickTakePhoto shows a
		// toast instead of capturing.
		if (anId==null) {
			mode = SCAN_MODE;
		} else {
			mode = SNAP_MODE;
			currentAnimal = Animal.loadByUuid(realm, anId);
		}

		// getStorageDirs must run first because getStorageDir reads the two fields it fills. The
		// returned path is discarded here, and saves call getStorageDir again so that a changed SD
		// card setting takes effect.
		getStorageDirs();
		getStorageDir();

		FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		findViewById(R.id.selectMode).setOnClickListener(view -> {
			selectMode();
		});

		long lastUsedFarmId = Config.getLastUsedFarm();
		farm = Farm.loadById(realm, lastUsedFarmId);
		// Falls back to the default farm and stores its id, so the id comparison in onResume does
		// not see a spurious farm change.
		if (farm==null) {
			farm = Farm.getDefaultFarm(realm);
			Config.setLastUsedFarm(farm.getId());
		}

		camera = findViewById(R.id.camera);
		pictureCounter1 = findViewById(R.id.pictureCounter1);
		pictureCounter3 = findViewById(R.id.pictureCounter3);

		camera.addCameraListener(new CameraListener() {

					@Override
					public void onPictureTaken(@NonNull byte[] jpeg) {
						// Hands the JPEG bytes to onPicture, which clears the in-flight flag
						// before saving.
						MainActivity.this.onPicture(jpeg);
					}

					@Override
					public void onCameraError(@NonNull CameraException exception) {
						// No picture comes: the next press may capture again.
						mCapturingPicture = false;
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onVideoTaken(@NonNull File file) {
						// Runs once the recording ends, whether the second button press or the max
						// duration set in captureVideo ended it.
						super.onVideoTaken(file);
						MainActivity.this.onVideo(file);
					}

					@Override
					public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingerPoints) {
						// Gesture zoom arrives in the camera's 0 to 1 range and is shown on a bar
						// ten times larger. For example, 0.35 becomes 3.5, and the bar's listener
						// divides by 10, so the round trip gives back 0.35.
						MainActivity.this.setZoom(newValue);
					}

					@Override
					public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingerPoints) {

					}

					@Override
					public void onCameraOpened(@NonNull CameraOptions options) {

						// The picture size may not be chosen yet when the camera opens, hence the
						// null branch.
						Size s = camera.getPictureSize();
						if (s!=null)
							Log.wtf(TAG, "Current Size " + s.getWidth() + " " + s.getHeight());
						else
							Log.wtf(TAG, "Current Size not set");

					}
				});

		// Location is read only when all five permissions are already held. If any is missing, all
		// five are requested and mLocation stays null for this instance, so every photo gets 0,0.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
			// The last known location arrives asynchronously. Photos taken before it arrives are
			// saved with 0,0.
			mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					// Got last known location. In some rare situations this can be null.
					if (location != null) {
						mLocation = location;
					}
				}
			});
		} else {
			String[] permissions = new String[]{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_LOCATION);
		}

		imageButtonRecording = findViewById(R.id.imageButtonRecording);

		// Full opacity to transparent in 500 ms, reversed and repeated without end. It starts in
		// captureVideo and is cleared in onVideo.
		animationRecording = new AlphaAnimation(1, 0);
		animationRecording.setDuration(500);
		animationRecording.setInterpolator(new LinearInterpolator());
		animationRecording.setRepeatCount(Animation.INFINITE);
		animationRecording.setRepeatMode(Animation.REVERSE);

		shotButton = findViewById(R.id.shotButton);
		videoButton = findViewById(R.id.videoButton);
		switchModeButton = findViewById(R.id.switchModeButton);
		// Toggles between the two camera modes, changing the shutter button, the counter box, the
		// icon and the session type together. A cameraMode value that is neither mode is left as
		// it is.
		switchModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraMode==Constants.CAMERA_MODE_PICTURE) {
					cameraMode=Constants.CAMERA_MODE_VIDEO;
					videoButton.setVisibility(View.VISIBLE);
					shotButton.setVisibility(View.GONE);
					findViewById(R.id.picturecounterBox).setVisibility(View.GONE);
					findViewById(R.id.videoCounterBox).setVisibility(View.VISIBLE);
					switchModeButton.setImageResource(R.drawable.ic_photo_camera);
					camera.setSessionType(SessionType.VIDEO);
				} else if (cameraMode==Constants.CAMERA_MODE_VIDEO) {
					cameraMode=Constants.CAMERA_MODE_PICTURE;
					videoButton.setVisibility(View.GONE);
					shotButton.setVisibility(View.VISIBLE);
					findViewById(R.id.picturecounterBox).setVisibility(View.VISIBLE);
					findViewById(R.id.videoCounterBox).setVisibility(View.GONE);
					switchModeButton.setImageResource(R.drawable.ic_switch_camera_mode);
					camera.setSessionType(SessionType.PICTURE);
				}
			}
		});

		shotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickTakePhoto();
			}
		});
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same button both starts and stops a recording; captureVideo decides which
				// from mCapturingVideo.
				captureVideo();
			}
		});


		expBar = findViewById(R.id.expBar);
		// The bar value goes straight to the camera as exposure correction. Moves made before the
		// camera has started are ignored.
		expBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
			@Override
			public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
				if (camera!=null && camera.isStarted())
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
		// The bar holds ten times the zoom value, so a bar value of 5 sets zoom 0.5. Moves made
		// before the camera has started are ignored.
		zoomBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
			@Override
			public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
				if (camera!=null && camera.isStarted())
					camera.setZoom(progressFloat/10);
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
		// In snap mode, updatePictureCounter shows this preview only when currentAnimal is
		// non-null, so there is an animal whose uuid can be passed to the gallery.
		lastImagePreview.setOnClickListener(view -> {

			if (mode==SNAP_MODE) {
				Intent i = new Intent(getApplicationContext(), GalleryBoxActivity.class);
				i.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
				startActivity(i);
			} else {
				Intent i = new Intent(getApplicationContext(), ScanActivity.class);
				startActivity(i);
			}
		});


		animalId = findViewById(R.id.animalId);
		textViewLeft = findViewById(R.id.textViewLeft);
		textViewFront = findViewById(R.id.textViewFront);
		textViewRight = findViewById(R.id.textViewRight);
		// Each direction label only moves the highlight and currentDirection. The three counts are
		// already held, so nothing is reloaded.
		textViewLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentDirection = Constants.PICTURE_DIRECTION_LEFT;
				updateDirectionPicture();
			}
		});
		textViewFront.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentDirection = Constants.PICTURE_DIRECTION_FRONT;
				updateDirectionPicture();
			}
		});
		textViewRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentDirection = Constants.PICTURE_DIRECTION_RIGHT;
				updateDirectionPicture();
			}
		});


		animalAdd = findViewById(R.id.animalAdd);
		// Opens the editor for a new animal. onActivityResult loads the animal it returns as the
		// current one.
		animalAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), AnimalEditActivity.class);
				startActivityForResult(i, RESULT_EDIT_ANIMAL);
			}
		});

		animalListButton = findViewById(R.id.animalButton);
		animalListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), AnimalListActivity.class);
				// The list is opened in "select" mode under the same request code, so a picked
				// animal is handled exactly like a newly created one.
				i.putExtra("mode", "select");
				startActivityForResult(i, RESULT_EDIT_ANIMAL);
			}
		});

		flashModeButton = findViewById(R.id.flashModeButton);
		// Any unknown flashMode falls back to auto. If the camera is not started, only the field
		// and the icon change.
		flashModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cycle: auto (1) -> on (2) -> off (0) -> torch (3) -> auto
				if (flashMode==Constants.FLASH_MODE_ON_AUTO) {
					flashMode=Constants.FLASH_MODE_ON;
					flashModeButton.setImageResource(R.drawable.ic_flash_on);
				} else if (flashMode==Constants.FLASH_MODE_ON) {
					flashMode=Constants.FLASH_MODE_OFF;
					flashModeButton.setImageResource(R.drawable.ic_flash_off);
				} else if (flashMode==Constants.FLASH_MODE_OFF) {
					flashMode=Constants.FLASH_MODE_TORCH;
					flashModeButton.setImageResource(R.drawable.ic_torch);
				} else if (flashMode==Constants.FLASH_MODE_TORCH)
				{
					flashMode=Constants.FLASH_MODE_ON_AUTO;
					flashModeButton.setImageResource(R.drawable.ic_flash_auto);
				} else
				{
					flashMode=Constants.FLASH_MODE_ON_AUTO;
					flashModeButton.setImageResource(R.drawable.ic_flash_auto);
				}

				setFlashMode();
			}
		});
		hdrModeButton = findViewById(R.id.hdrModeButton);
		// Flips between off and on. setHDRMode applies the choice only while the camera is
		// started.
		hdrModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (hdrMode==Constants.HDR_MODE_OFF) {
					hdrMode=Constants.HDR_MODE_ON;
					hdrModeButton.setImageResource(R.drawable.ic_hdr_on);
				} else if (hdrMode==Constants.HDR_MODE_ON)
				{
					hdrMode=Constants.HDR_MODE_OFF;
					hdrModeButton.setImageResource(R.drawable.ic_hdr_off);
				}

				setHDRMode();
			}
		});
		buttonZoom = findViewById(R.id.buttonZoom);
		// Opens the zoom bar, switches to it from the exposure bar, or closes it if it is already
		// open.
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

		// With an animal loaded, this opens its editor without waiting for a result. Without one,
		// it starts creating an animal and waits for its uuid.
		animalId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (currentAnimal!=null) {
					Intent i = new Intent(getApplicationContext(), AnimalEditActivity.class);
					i.putExtra(Constants.INTENT_ID, currentAnimal.getUuid());
					startActivity(i);
				} else {
					Intent i = new Intent(getApplicationContext(), AnimalEditActivity.class);
					startActivityForResult(i, RESULT_EDIT_ANIMAL);
				}
			}
		});

		settingButton = findViewById(R.id.settingButton);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), SettingActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Mirrors a gesture zoom onto the bar in the bar's 0 to 10 scale.
	 */
	private void setZoom(float newValue) {
		zoomBar.setProgress(newValue*10);
	}

	/**
	 * If statusBar is BAR_ZOOM_ACTIVE, pressing zoom closes everything and pressing exposure
	 * switches the open bar. The strip's background is tinted only while a bar is open.
	 */
	private void setBar(int barType) {
		if (barType==statusBar) {
			statusBar=BAR_CLOSED;
			expBar.setVisibility(View.GONE);
			zoomBar.setVisibility(View.GONE);
			findViewById(R.id.boxBar).setVisibility(View.GONE);
			findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(Color.TRANSPARENT);
		} else if (barType==BAR_EXP_ACTIVE) {
			statusBar=BAR_EXP_ACTIVE;
			findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
			expBar.setVisibility(View.VISIBLE);
			zoomBar.setVisibility(View.GONE);
			findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
		}
		else if (barType==BAR_ZOOM_ACTIVE) {
			statusBar=BAR_ZOOM_ACTIVE;
			findViewById(R.id.boxBar).setVisibility(View.VISIBLE);
			expBar.setVisibility(View.GONE);
			zoomBar.setVisibility(View.VISIBLE);
			findViewById(R.id.relativeLayoutExpZoom).setBackgroundColor(getResources().getColor(R.color.bar));
		}
	}

	/**
	 * Maps the stored constant onto the library's Flash values. An unmatched value leaves the
	 * camera's flash unchanged.
	 */
	private void setFlashMode() {

		if (camera.isStarted()) {
			if (flashMode==Constants.FLASH_MODE_ON_AUTO)
				camera.setFlash(Flash.AUTO);
			else if (flashMode==Constants.FLASH_MODE_ON)
				camera.setFlash(Flash.ON);
			else if (flashMode==Constants.FLASH_MODE_OFF)
				camera.setFlash(Flash.OFF);
			else if (flashMode==Constants.FLASH_MODE_TORCH)
				camera.setFlash(Flash.TORCH);
		}

	}

	private void setHDRMode() {
		if (camera.isStarted()) {
			if (hdrMode == Constants.HDR_MODE_OFF)
				camera.setHdr(Hdr.OFF);
			else if (hdrMode == Constants.HDR_MODE_ON)
				camera.setHdr(Hdr.ON);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) // volume down
		{
			onClickTakePhoto();
			return true;
		}
		if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) // volume up
		{
			onClickTakePhoto();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private SizeSelector getSizes1(int size) {

		int mainThreshold;
		int ratioX = 16;
		int ratioY = 9;

		if (size==0) {
			mainThreshold = 480;
			ratioX = 4;
			ratioY = 3;
		}
		else if (size==1) {
			mainThreshold = 720;
			ratioX = 3;
			ratioY = 2;
		}
		else if (size==2) {
			mainThreshold = 960;
			ratioX = 4;
			ratioY = 3;
		}
		else if (size==3)
			mainThreshold = 1280;
		else if (size==4)
			mainThreshold = 1920;
		else
			mainThreshold = 3840;

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			SizeSelector main = SizeSelectors.maxHeight(mainThreshold);
			SizeSelector second = SizeSelectors.aspectRatio(AspectRatio.of(ratioY, ratioX), 0);
			return SizeSelectors.or(
					SizeSelectors.and(main, second), // Try to match both constraints
					main,                                 // If none, match only height
					SizeSelectors.biggest());             // If none, take the biggest
		} else {
			SizeSelector main = SizeSelectors.maxWidth(mainThreshold);
			SizeSelector second = SizeSelectors.aspectRatio(AspectRatio.of(ratioX, ratioY), 0);
			return SizeSelectors.or(
					SizeSelectors.and(main, second), // Try to match both constraints
					main,                                 // If none, match only width
					SizeSelectors.biggest());             // If none, take the biggest
		}

	}

	/**
	 * The index chooses a portrait width by height; landscape swaps the two. For example, index 4
	 * in landscape first looks for exactly 1920 by 1080, then for any size no larger than that,
	 * and then falls back to the biggest size. Indexes outside 0 to 5 go straight to the biggest
	 * size.
	 */
	private SizeSelector getSizes(int size) {

		int width;
		int height;
		if (size==0) {
			width = 360;
			height = 480;
		}
		else if (size==1) {
			width = 480;
			height = 720;
		}
		else if (size==2) {
			width = 720;
			height = 960;
		}
		else if (size==3) {
			width = 720;
			height = 1280;
		}
		else if (size==4) {
			width = 1080;
			height = 1920;
		}
		else if (size==5)
		{
			width = 2160;
			height = 3840;
		}
		else
		{
			return SizeSelectors.or(SizeSelectors.biggest());
		}

		SizeSelector main;
		SizeSelector second;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			main = SizeSelectors.and(SizeSelectors.minWidth(width), SizeSelectors.maxWidth(width), SizeSelectors.minHeight(height), SizeSelectors.maxHeight(height)); // Match the exact size
			second = SizeSelectors.and(SizeSelectors.maxWidth(width), SizeSelectors.maxHeight(height)); // Otherwise any size within the bounds
		} else {
			main = SizeSelectors.and(SizeSelectors.minWidth(height), SizeSelectors.maxWidth(height), SizeSelectors.minHeight(width), SizeSelectors.maxHeight(width)); // Match the exact size
			second = SizeSelectors.and(SizeSelectors.maxWidth(height), SizeSelectors.maxHeight(width)); // Otherwise any size within the bounds
		}

		return SizeSelectors.or(
				main, second,
				SizeSelectors.biggest()             // If none, take the biggest
		);
	}
	/**
	 * Comparing the stored farm id with the loaded farm detects a farm chosen elsewhere, such as
	 * in settings, and drops the animal that belonged to the old farm.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		long lastUsedFarmId = Config.getLastUsedFarm();
		// check if another farm than saved
		if (farm!=null && lastUsedFarmId!=farm.getId()) {
			currentAnimal=null;
		}

		farm = Farm.loadById(realm, lastUsedFarmId);
		if (farm==null) {
			farm = Farm.getDefaultFarm(realm);
			Config.setLastUsedFarm(farm.getId());
		}


		if (currentAnimal!=null) {
			// Identifiers longer than 12 characters are cut to their tail. An 18-character
			// identifier, for example, shows characters 7 to 18.
			String identifier = currentAnimal.getIdentifier();
			if (currentAnimal.getIdentifier().length()>12)
				identifier = currentAnimal.getIdentifier().substring(currentAnimal.getIdentifier().length()-12);
			animalId.setText(identifier);
		} else {
			animalId.setText(getString(R.string.animal_id_empty));
		}
		updatePictureCounter();
		updateDirectionPicture();

		// The picture size setting, apart from the video quality in updateVideoQuality.
		int quality = Config.getKeyIntValue(Constants.SHARED_PICTURE_SIZE, 5);
		// Set before camera.start so that the session opened by start uses it. The default index 5
		// asks for 2160 by 3840.
		camera.setPictureSize(getSizes(quality));

		// Only switches to video here. Picture mode relies on the layout's defaults and on the two
		// mode switches.
		if ( cameraMode==Constants.CAMERA_MODE_VIDEO) {
			videoButton.setVisibility(View.VISIBLE);
			shotButton.setVisibility(View.GONE);
			findViewById(R.id.picturecounterBox).setVisibility(View.GONE);
			findViewById(R.id.videoCounterBox).setVisibility(View.VISIBLE);
			switchModeButton.setImageResource(R.drawable.ic_photo_camera);
			camera.setSessionType(SessionType.VIDEO);
		}

		// The video duration and quality are applied after start on each resume, so changes from
		// settings take effect.
		camera.start();
		updateVideoDuration();
		updateVideoQuality();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the camera while the activity is hidden. onResume starts it again.
		camera.stop();
	}

	private void onClickTakePhoto() {
		// In snap mode a picture is saved under its animal: with none selected there is nothing to
		// save it to.
		if (mode==SNAP_MODE && currentAnimal==null) {
			Toast.makeText(getApplicationContext(), getString(R.string.animal_not_saved),
					Toast.LENGTH_SHORT).show();
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		// check if I still shot (max direc)
		int maxShot = Constants.MAX_IMAGES_PER_DIRECTION;
		int remaining = 0;
		if (currentDirection==Constants.PICTURE_DIRECTION_LEFT)
			remaining = maxShot - counterLeft;
		if (currentDirection==Constants.PICTURE_DIRECTION_RIGHT)
			remaining = maxShot - counterRight;
		if (currentDirection==Constants.PICTURE_DIRECTION_FRONT)
			remaining = maxShot - counterFront;

		if (remaining==0) {
			Toast.makeText(getApplicationContext(), getString(R.string.max_items),
					Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
			return;
		}

		// Takes the position snapshot at the moment of the press. saveImage and onVideo write
		// these values.
		if (mLocation!=null) {
			lat = mLocation.getLatitude();
			lng = mLocation.getLongitude();
		} else {
			lat = 0;
			lng = 0;
		}

		capturePhoto();
	}

	private void capturePhoto() {
		// Only one picture request may be in flight; onPicture clears the flag when the JPEG
		// arrives, onCameraError when none comes.
		if (mCapturingPicture) return;
		mCapturingPicture = true;
		camera.capturePicture();
	}

	/**
	 * A picture that arrives while a video is recording is discarded, and no Picture row is
	 * written for it.
	 */
	private void onPicture(byte[] pic) {
		mCapturingPicture = false;
		if (mCapturingVideo) return;
		saveImage(pic);
		progressBar.setVisibility(View.GONE);
	}

	private void saveImage(byte[] pic) {


		// Scan mode keeps the whole JPEG inside Realm as Base64 text under the instance's shot id.
		// No file is written.
		if (mode==SCAN_MODE) {

			realm.beginTransaction();
			String imageEncoded = Base64.encodeToString(pic,Base64.DEFAULT);
			ScanPicture scanPicture = new ScanPicture();
			scanPicture.setShotId(currentUuidScan);
			scanPicture.setImage(imageEncoded);
			scanPicture.setStatus(ScanPicture.STATUS_TAKEN);
			realm.copyToRealmOrUpdate(scanPicture);
			realm.commitTransaction();

			return;
		}

		// Snap-mode target is images/<farm
		// lower-cased>/<identifier>/<direction>/<identifier>_<timestamp>.jpg. For a farm named
		// North and animal A1 shot from the left, that gives
		// images/north/A1/left/A1_<timestamp>.jpg.
		File storageDir = getStorageDir();
		String filename = currentAnimal.getIdentifier() + "_" + sdf.format(new Date())+ ".jpg";
		File file = new File(storageDir, filename);

		// Every direction other than right or left is filed as front.
		String direction = "front";
		if (currentDirection == Constants.PICTURE_DIRECTION_RIGHT)
			direction = "right";
		else if (currentDirection == Constants.PICTURE_DIRECTION_LEFT)
			direction = "left";

		String folderFarm = farm.getName().toLowerCase();

		try {
			File dirFarm = new File(storageDir, folderFarm);
			if (!dirFarm.exists())
				dirFarm.mkdirs();
			File dirAnimal = new File(dirFarm, currentAnimal.getIdentifier());
			if (!dirAnimal.exists())
				dirAnimal.mkdir();

			File dirImages = new File(dirAnimal, direction);
			boolean created = false;
			if (!dirImages.exists())
				created = dirImages.mkdir();
			else
				created = true;

			// If the direction folder cannot be made, the file keeps its first path directly in
			// the images folder.
			if (created)
				file = new File(dirImages, filename);
		} catch(Exception e){
			// keep the file directly in the storage dir
		}

		// Clears a file with the same name, which can only exist for a shot in the same
		// millisecond.
		if (file.exists())
			file.delete();

		try {
			// try-with-resources closes the stream. If the write fails, no Picture row is written,
			// the counters stay as they were, and the error is reported.
			try (FileOutputStream out = new FileOutputStream(file.getPath())) {
				out.write(pic);
			}

			Picture p = new Picture();
			p.setAnimal(currentAnimal);
			p.setDirection(currentDirection);
			p.setDate(new Date());
			p.setStatus(Constants.ITEM_STATUS_NEW);
			String filepath = file.getAbsolutePath();
			p.setPath(filepath);
			p.setLat(lat);
			p.setLon(lng);

			// The row is committed before the action log entry, so a failure in the log leaves the
			// saved picture in place.
			realm.beginTransaction();
			realm.copyToRealmOrUpdate(p);
			realm.commitTransaction();

			try {
				ArrayList<String> args = new ArrayList<>();
				args.add("cattura foto");
				args.add(currentAnimal.getIdentifier());
				args.add(""+currentAnimal.getFarm().getId()+"_"+currentAnimal.getFarm().getName());
				args.add(filepath);
				args.add(direction);
				args.add(""+p.getDate().toString());


				Utils.addAction(getApplicationContext(), args, realm);
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			// Re-reading the counts lets the next press see the new total for this direction.
			updatePictureCounter();
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e(TAG, "Exception in photoCallback", e);
		}

	}

	/**
	 * Ignored outside a video session or while a still is in flight. A second press stops the
	 * recording and cancels the timer, and onVideo then finishes the job.
	 */
	private void captureVideo() {
		if (camera.getSessionType() != SessionType.VIDEO) {
			return;
		}
		if (mCapturingPicture) return;

		if (mCapturingVideo) {
			camera.stopCapturingVideo();
			counter.cancel();
			pictureCounter1.setText("00:00");

		} else {
			mCapturingVideo = true;
			imageButtonRecording.startAnimation(animationRecording);
			camera.setVideoMaxDuration(videoDuration);
			File storageDir = getStorageDir();
			// Default target is a random name in the images folder. Scan mode, and snap mode with
			// no animal, keep this name.
			File file = new File(storageDir, UUID.randomUUID()+".mp4");

			if (mode==SNAP_MODE && currentAnimal!=null) {
				String filename = currentAnimal.getIdentifier() + "_" + sdf.format(new Date()) + ".mp4";

				String folderFarm = farm.getName().toLowerCase();

				File dirFarm = new File(storageDir, folderFarm);
				if (!dirFarm.exists())
					dirFarm.mkdirs();
				File dirAnimal = new File(dirFarm, currentAnimal.getIdentifier());
				if (!dirAnimal.exists())
					dirAnimal.mkdir();

				// Snap-mode videos go in a "video" folder beside the direction folders. If it
				// cannot be made, the random-name default is kept.
				File dirImages = new File(dirAnimal, "video");
				boolean created = false;
				if (!dirImages.exists())
					created = dirImages.mkdir();
				else
					created = true;

				if (created)
					file = new File(dirImages, filename);
			}

			// Counts up once a second over the configured length. With 60000 ms, a tick at 45000
			// ms remaining gives 15000 ms elapsed, 15 s, 0 minutes, shown as "00:15".
			counter = new CountDownTimer(videoDuration, 1000) {

				public void onTick(long millisUntilFinished) {
					long elapsed = videoDuration - millisUntilFinished;
					elapsed /= 1000;
					long minutes = elapsed/60;
					long seconds = elapsed%60;

					String sec = seconds+"";
					if (seconds<10)
						sec = "0"+seconds;
					String min = minutes+"";
					if (minutes<10)
						min = "0"+minutes;

					pictureCounter1.setText(min+":"+sec);
				}

				public void onFinish() {
					pictureCounter1.setText("00:00");
				}
			}.start();
			// Recording starts after the timer, so the displayed time begins at the press.
			camera.startCapturingVideo(file);
		}
	}

	/**
	 * Clears the recording state first, so the video button can start a new recording even if
	 * saving fails.
	 */
	private void onVideo(File videoFile) {
		imageButtonRecording.clearAnimation();
		mCapturingVideo = false;
		progressBar.setVisibility(View.GONE);

		// Scan mode keeps only the file path, marked as a video, under the instance's shot id.
		if (mode==SCAN_MODE) {
			realm.beginTransaction();

			String fabsolutePath = videoFile.getAbsolutePath();

			ScanPicture scanPicture = new ScanPicture();
			scanPicture.setVideo(true);
			scanPicture.setShotId(currentUuidScan);
			scanPicture.setFile(fabsolutePath);
			scanPicture.setStatus(ScanPicture.STATUS_TAKEN);
			realm.copyToRealmOrUpdate(scanPicture);

			realm.commitTransaction();
			return;
		}


		// Uses the position snapshot from the last photo press, or 0,0 if there has been none.
		Picture p = new Picture();
		p.setAnimal(currentAnimal);
		p.setDirection(Constants.PICTURE_DIRECTION_VIDEO); // video
		p.setDate(new Date());
		p.setStatus(Constants.ITEM_STATUS_NEW);
		String absolutePath = videoFile.getAbsolutePath();
		p.setPath(absolutePath);
		p.setLat(lat);
		p.setLon(lng);

		realm.beginTransaction();
		realm.copyToRealmOrUpdate(p);
		realm.commitTransaction();


		// An action log failure is reported and does not undo the saved Picture row.
		try {
			ArrayList<String> args = new ArrayList<>();
			args.add("cattura video");
			args.add(currentAnimal.getIdentifier());
			args.add(""+currentAnimal.getFarm().getId()+"_"+currentAnimal.getFarm().getName());
			args.add(absolutePath);
			args.add("video");
			args.add(""+p.getDate().toString());

			Utils.addAction(getApplicationContext(), args, realm);
		}
		catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// The video is saved under the video direction, which is not one of the three counted
		// directions. The refresh mainly updates the preview.
		updatePictureCounter();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request paths return the animal's uuid in INTENT_ID. The intent is read only on
		// RESULT_OK.
		if (requestCode == RESULT_EDIT_ANIMAL && resultCode == RESULT_OK) {  // Activity.RESULT_OK
			String newId = data.getStringExtra(Constants.INTENT_ID);
			currentAnimal = Animal.loadByUuid(realm, newId);

            animalId.setText(getResources().getString(R.string.animal_id, currentAnimal.getId()));
            updatePictureCounter();
        }
    }


    /**
     * Zeroes the counters so that a missing animal shows 0 everywhere, then counts Realm rows per
     * direction. Each label gets its count and the maximum through its string resource.
     */
    private void updatePictureCounter() {
		counterLeft = 0;
		counterFront = 0;
		counterRight = 0;
		if (currentAnimal != null) {
			counterLeft = Picture.getByAnimalDirection(realm, currentAnimal, Constants.PICTURE_DIRECTION_LEFT).size();
			counterFront = Picture.getByAnimalDirection(realm, currentAnimal, Constants.PICTURE_DIRECTION_FRONT).size();
			counterRight = Picture.getByAnimalDirection(realm, currentAnimal, Constants.PICTURE_DIRECTION_RIGHT).size();
		}

        textViewLeft.setText(getResources().getString(R.string.counter_left, counterLeft, Constants.MAX_IMAGES_PER_DIRECTION));
        textViewFront.setText(getResources().getString(R.string.counter_front, counterFront, Constants.MAX_IMAGES_PER_DIRECTION));
        textViewRight.setText(getResources().getString(R.string.counter_right, counterRight, Constants.MAX_IMAGES_PER_DIRECTION));


        // Scan mode previews the latest ScanPicture from Realm by decoding its Base64 text back
        // into a bitmap.
        if (mode==SCAN_MODE) {

			ScanPicture scanPicture = ScanPicture.getLast(realm);
			if (scanPicture==null)
				lastImagePreview.setVisibility(View.GONE);
			else {
				lastImagePreview.setVisibility(View.VISIBLE);
				// Any failure while decoding is logged, and the preview keeps whatever image it
				// showed before.
				try {
					byte[] bytes = Base64.decode(scanPicture.getImage().getBytes(),Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					lastImagePreview.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}


			return;
		}

		if (currentAnimal!=null) {
			// Snap mode loads the newest Picture file for the animal from disk as a circular
			// thumbnail, with a placeholder shown while it loads.
			Picture last = Picture.getLastImage(realm, currentAnimal);

			if (last==null)
				lastImagePreview.setVisibility(View.GONE);
			else {
				lastImagePreview.setVisibility(View.VISIBLE);
				Picasso.with(getApplicationContext())
						.load(new File(last.getPath()))
						.transform(new CropCircleTransformation())
						.placeholder(R.drawable.ic_placeholder_no_photo)
						.into(lastImagePreview);
			}

		} else {
			lastImagePreview.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the active direction in dark red and the other two in white. An unknown direction
	 * leaves the colours unchanged.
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

	/**
	 * The label shows the configured maximum length. An unknown duration value shows 01:00.
	 */
	private void updateVideoDuration() {
		videoDuration =  Config.getKeyIntValue(Constants.SHARED_VIDEO_DURATION, Constants.VIDEO_DURATION_MEDIUM);

		String video = "01:00";
		if (videoDuration==Constants.VIDEO_DURATION_SHORT)
			video = "00:30";
		else if (videoDuration==Constants.VIDEO_DURATION_MEDIUM)
			video = "01:00";
		else if (videoDuration==Constants.VIDEO_DURATION_LONG)
			video = "01:30";
		pictureCounter3.setText(video);
	}

	/**
	 * Maps the stored setting onto the library's quality levels, defaulting to the highest. An
	 * unmatched value leaves the camera's quality as it was.
	 */
	private void updateVideoQuality() {
		int videoQuality =  Config.getKeyIntValue(Constants.SHARED_VIDEO_QUALITY, Constants.VIDEO_QUALITY_HIGHEST);
		if (videoQuality==Constants.VIDEO_QUALITY_LOWEST)
			camera.setVideoQuality(VideoQuality.LOWEST);
		else if (videoQuality==Constants.VIDEO_QUALITY_MAX_QVGA)
			camera.setVideoQuality(VideoQuality.MAX_QVGA);
		else if (videoQuality==Constants.VIDEO_QUALITY_MAX_480P)
			camera.setVideoQuality(VideoQuality.MAX_480P);
		else if (videoQuality==Constants.VIDEO_QUALITY_MAX_720P)
			camera.setVideoQuality(VideoQuality.MAX_720P);
		else if (videoQuality==Constants.VIDEO_QUALITY_MAX_1080P)
			camera.setVideoQuality(VideoQuality.MAX_1080P);
		else if (videoQuality==Constants.VIDEO_QUALITY_MAX_2160P)
			camera.setVideoQuality(VideoQuality.MAX_2160P);
		else if (videoQuality==Constants.VIDEO_QUALITY_HIGHEST)
			camera.setVideoQuality(VideoQuality.HIGHEST);
	}
}
