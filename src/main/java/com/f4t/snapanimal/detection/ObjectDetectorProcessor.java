package com.f4t.snapanimal.detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

/**
 * Runs ML Kit object detection on CameraX frames. Every detected object gets a box on the overlay,
 * and a frame with at least one object goes to the listener as an upright bitmap.
 */
public class ObjectDetectorProcessor implements VisionImageProcessor {

    private static final String TAG = "ObjectDetectorProcessor";

    private final ObjectDetector detector;
    private Notifica listener;
    private boolean isShutdown = false;

    public ObjectDetectorProcessor(Context context, ObjectDetectorOptions options) {
        detector = ObjectDetection.getClient(options);
    }

    @Override
    public void setListener(Notifica listener) {
        this.listener = listener;
    }

    /**
     * The frame stays open until the detection ends, so the camera sends no new frame meanwhile.
     * Results arrive on the main thread.
     */
    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        if (isShutdown) {
            image.close();
            return;
        }
        Bitmap frame;
        try {
            frame = toUprightBitmap(image);
        } catch (RuntimeException e) {
            image.close();
            throw new MlKitException("Unreadable camera frame", MlKitException.INVALID_ARGUMENT, e);
        }
        detector.process(InputImage.fromBitmap(frame, 0))
                .addOnSuccessListener(objects -> {
                    // a late result of a stopped processor is dropped
                    if (isShutdown) {
                        return;
                    }
                    graphicOverlay.clear();
                    for (DetectedObject object : objects) {
                        graphicOverlay.add(new ObjectGraphic(graphicOverlay, object));
                    }
                    graphicOverlay.postInvalidate();
                    if (!objects.isEmpty() && listener != null) {
                        listener.notifica(frame);
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "Object detection failed", e))
                .addOnCompleteListener(task -> image.close());
    }

    @Override
    public void stop() {
        if (!isShutdown) {
            isShutdown = true;
            detector.close();
        }
    }

    /**
     * The camera delivers frames in sensor orientation; turning them by the rotation gives the
     * picture as the user sees it, and the size the overlay is told about.
     */
    private static Bitmap toUprightBitmap(ImageProxy image) {
        Bitmap bitmap = image.toBitmap();
        int rotation = image.getImageInfo().getRotationDegrees();
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bounding box of one detected object.
     */
    static class ObjectGraphic extends GraphicOverlay.Graphic {

        private final DetectedObject object;
        private final Paint boxPaint = new Paint();

        ObjectGraphic(GraphicOverlay overlay, DetectedObject object) {
            super(overlay);
            this.object = object;
            boxPaint.setColor(Color.WHITE);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4f);
        }

        @Override
        public void draw(Canvas canvas) {
            RectF box = new RectF(object.getBoundingBox());
            // a mirrored image swaps left and right
            float x0 = translateX(box.left);
            float x1 = translateX(box.right);
            box.left = Math.min(x0, x1);
            box.right = Math.max(x0, x1);
            box.top = translateY(box.top);
            box.bottom = translateY(box.bottom);
            canvas.drawRect(box, boxPaint);
        }
    }
}
