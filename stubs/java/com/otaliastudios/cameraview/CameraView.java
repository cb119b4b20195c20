// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x). The camera is a device: this view plays it, taking pictures and videos of
// the image files named by the system property snapanimal.camera.images (see Scene), else of a
// plain generated frame. Videos are written as MP4 (H.264) through JCodec.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Camera preview and capture. start() opens the camera (onCameraOpened follows), capturePicture()
 * delivers a JPEG to onPictureTaken, startCapturingVideo/stopCapturingVideo record a video
 * delivered to onVideoTaken. Results arrive later on the main looper, as from a device. Each
 * picture, and each second of video, faces the next image file in turn.
 */
public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";
    /** Frames per second of recorded videos. */
    private static final int VIDEO_FPS = 5;
    private static final float MIN_EXPOSURE = -2f;
    private static final float MAX_EXPOSURE = 2f;
    /** Sensor sizes, landscape; in portrait the view offers them turned. */
    private static final List<Size> PICTURE_SIZES = Arrays.asList(
            new Size(320, 240), new Size(480, 360), new Size(640, 480), new Size(720, 480),
            new Size(960, 720), new Size(1280, 720), new Size(1920, 1080), new Size(3840, 2160));
    private static final List<Size> VIDEO_SIZES = Arrays.asList(new Size(320, 240), new Size(640, 480));

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Scene scene = new Scene();
    private final ImageView preview;
    private final ScaleGestureDetector pinch;

    private SessionType sessionType = SessionType.PICTURE;
    private VideoQuality videoQuality = VideoQuality.MAX_480P;
    private SizeSelector pictureSelector = SizeSelectors.biggest();
    private Flash flash = Flash.OFF;
    private Hdr hdr = Hdr.OFF;
    private float zoom;
    private float exposure;
    private int videoMaxDuration;

    private CameraOptions options;
    private Size pictureSize;
    /** The scene's next turn: the image the camera faces now. */
    private int turn;

    private File videoFile;
    private long videoStart;
    private final Runnable videoLimit = this::stopCapturingVideo;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                onPinch(detector);
                return true;
            }
        });
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** Opens the camera; picks the picture size and calls onCameraOpened. */
    public void start() {
        if (options != null) {
            return;
        }
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        options = new CameraOptions(oriented(PICTURE_SIZES, portrait), oriented(VIDEO_SIZES, portrait));
        pictureSize = choosePictureSize();
        showScene();
        final CameraOptions opened = options;
        handler.post(() -> {
            if (options == opened) {
                for (CameraListener l : listeners) {
                    l.onCameraOpened(opened);
                }
            }
        });
    }

    /** Closes the camera. A recording in progress ends and its video is delivered. */
    public void stop() {
        stopCapturingVideo();
        options = null;
        pictureSize = null;
    }

    /** Closes the camera for good; nothing more is delivered to the listeners. */
    public void destroy() {
        stop();
        listeners.clear();
    }

    public boolean isStarted() {
        return options != null;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    /** The selector is applied when the camera opens, or at once if it is open. */
    public void setPictureSize(SizeSelector selector) {
        this.pictureSelector = selector;
        if (options != null) {
            pictureSize = choosePictureSize();
        }
    }

    /** The picture size of the open camera, null while closed. */
    public Size getPictureSize() {
        return pictureSize;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    /** Recordings stop by themselves after this many milliseconds; 0 or less for no limit. */
    public void setVideoMaxDuration(int videoMaxDuration) {
        this.videoMaxDuration = videoMaxDuration;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setHdr(Hdr hdr) {
        this.hdr = hdr;
    }

    public Hdr getHdr() {
        return hdr;
    }

    /** Zoom from 0 (none) to 1 (the most the camera can). */
    public void setZoom(float zoom) {
        this.zoom = Math.max(0f, Math.min(1f, zoom));
        preview.setScaleX(1f + 3f * this.zoom);
        preview.setScaleY(1f + 3f * this.zoom);
    }

    public float getZoom() {
        return zoom;
    }

    /** Exposure correction in EV, kept within the camera's -2 to 2. */
    public void setExposureCorrection(float exposure) {
        this.exposure = Math.max(MIN_EXPOSURE, Math.min(MAX_EXPOSURE, exposure));
    }

    public float getExposureCorrection() {
        return exposure;
    }

    /** Takes a picture of the scene; the JPEG goes to onPictureTaken. Ignored while closed. */
    public void capturePicture() {
        if (options == null) {
            Log.w(TAG, "capturePicture with the camera closed");
            return;
        }
        final Size size = pictureSize;
        final int shot = turn++;
        final float z = zoom;
        final float ev = exposure;
        showScene();
        handler.post(() -> {
            byte[] jpeg;
            try {
                jpeg = Scene.jpeg(Scene.frame(scene.imageAt(shot), size.getWidth(), size.getHeight(), z, ev));
            } catch (IOException e) {
                Log.e(TAG, "picture failed", e);
                for (CameraListener l : listeners) {
                    l.onCameraError(new CameraException(e));
                }
                return;
            }
            for (CameraListener l : listeners) {
                l.onPictureTaken(jpeg);
            }
        });
    }

    /**
     * Starts recording into the file; needs an open camera in a VIDEO session. The recording ends
     * with stopCapturingVideo(), stop(), or the maximum duration.
     */
    public void startCapturingVideo(File file) {
        if (options == null || sessionType != SessionType.VIDEO || videoFile != null) {
            Log.w(TAG, "startCapturingVideo ignored: camera closed, not a video session or already recording");
            return;
        }
        videoFile = file;
        videoStart = SystemClock.uptimeMillis();
        if (videoMaxDuration > 0) {
            handler.postDelayed(videoLimit, videoMaxDuration);
        }
    }

    /** Ends the recording; the file is written and handed to onVideoTaken. */
    public void stopCapturingVideo() {
        if (videoFile == null) {
            return;
        }
        handler.removeCallbacks(videoLimit);
        final File file = videoFile;
        videoFile = null;
        long length = SystemClock.uptimeMillis() - videoStart;
        if (videoMaxDuration > 0) {
            length = Math.min(length, videoMaxDuration);
        }
        final int frames = (int) Math.max(1, length * VIDEO_FPS / 1000);
        final Size size = videoSize();
        final int first = turn;
        turn += (frames - 1) / VIDEO_FPS + 1;
        final float z = zoom;
        final float ev = exposure;
        showScene();
        handler.post(() -> {
            try {
                writeVideo(file, size, first, frames, z, ev);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "video failed", e);
                return;
            }
            for (CameraListener l : listeners) {
                l.onVideoTaken(file);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (options == null) {
            return super.onTouchEvent(event);
        }
        pinch.onTouchEvent(event);
        return true;
    }

    private void onPinch(ScaleGestureDetector detector) {
        if (options == null) {
            return;
        }
        setZoom(zoom + (detector.getScaleFactor() - 1f) / 2f);
        PointF[] fingers = {
                new PointF(detector.getFocusX() - detector.getCurrentSpanX() / 2, detector.getFocusY() - detector.getCurrentSpanY() / 2),
                new PointF(detector.getFocusX() + detector.getCurrentSpanX() / 2, detector.getFocusY() + detector.getCurrentSpanY() / 2)
        };
        for (CameraListener l : listeners) {
            l.onZoomChanged(zoom, new float[]{0f, 1f}, fingers);
        }
    }

    private static List<Size> oriented(List<Size> sizes, boolean portrait) {
        List<Size> out = new ArrayList<>();
        for (Size s : sizes) {
            out.add(portrait ? s.flip() : s);
        }
        return out;
    }

    /** The selector's first choice; with none, the biggest size, as a device falls back. */
    private Size choosePictureSize() {
        List<Size> chosen = pictureSelector.select(options.pictureSizes);
        if (chosen.isEmpty()) {
            chosen = SizeSelectors.biggest().select(options.pictureSizes);
        }
        return chosen.get(0);
    }

    /** The biggest video size within the quality's bound; the smallest for LOWEST. */
    private Size videoSize() {
        List<Size> sizes = options != null ? options.videoSizes
                : oriented(VIDEO_SIZES, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        Size best = sizes.get(0);
        for (Size s : sizes) {
            if (Math.min(s.getWidth(), s.getHeight()) <= videoQuality.maxShortSide) {
                best = s;
            }
        }
        return best;
    }

    /** One frame per 1/VIDEO_FPS s; the scene turns to the next image every second. */
    private void writeVideo(File file, Size size, int first, int frames, float z, float ev) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, VIDEO_FPS);
        Picture picture = null;
        int shown = -1;
        for (int i = 0; i < frames; i++) {
            int at = first + i / VIDEO_FPS;
            if (at != shown) {
                shown = at;
                picture = toPicture(Scene.frame(scene.imageAt(at), size.getWidth(), size.getHeight(), z, ev));
            }
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
    }

    private static Picture toPicture(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < rgb.length; i++) {
            // JCodec keeps samples as signed bytes, value - 128
            data[3 * i] = (byte) (((rgb[i] >> 16) & 0xFF) - 128);
            data[3 * i + 1] = (byte) (((rgb[i] >> 8) & 0xFF) - 128);
            data[3 * i + 2] = (byte) ((rgb[i] & 0xFF) - 128);
        }
        return picture;
    }

    /** Shows in the preview the image the camera faces now. */
    private void showScene() {
        File file = Scene.fileAt(turn);
        if (file == null || !file.isFile()) {
            preview.setImageDrawable(new ColorDrawable(0xFF000000 | Scene.PLAIN_COLOR));
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(file, opts);
        int longest = Math.max(opts.outWidth, opts.outHeight);
        opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (longest / (opts.inSampleSize * 2) >= 1024) {
            opts.inSampleSize *= 2;
        }
        preview.setImageBitmap(decode(file, opts));
    }

    private static Bitmap decode(File file, BitmapFactory.Options opts) {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            Log.w(TAG, "cannot show " + file, e);
            return null;
        }
    }
}
