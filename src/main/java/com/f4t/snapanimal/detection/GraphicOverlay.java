package com.f4t.snapanimal.detection;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview. It holds the graphics of the last detection and maps image
 * coordinates to the view the way the preview fills it: scaled to cover the view, centred, and
 * mirrored for a front camera.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();

    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    private float scaleFactor = 1f;
    private float offsetX;
    private float offsetY;

    /**
     * Something drawn in image coordinates. The helpers turn them into view coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scale(float imagePixels) {
            return imagePixels * overlay.scaleFactor;
        }

        public float translateX(float x) {
            float viewX = scale(x) - overlay.offsetX;
            return overlay.isImageFlipped ? overlay.getWidth() - viewX : viewX;
        }

        public float translateY(float y) {
            return scale(y) - overlay.offsetY;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /**
     * Width and height are those of the upright image the graphics refer to.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isImageFlipped = isFlipped;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (imageWidth <= 0 || imageHeight <= 0) {
                return;
            }
            // The larger factor covers the view; the overflow is cut evenly on both sides.
            scaleFactor = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
            offsetX = (imageWidth * scaleFactor - getWidth()) / 2;
            offsetY = (imageHeight * scaleFactor - getHeight()) / 2;
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
