// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

import android.graphics.PointF;

import java.io.File;

/**
 * Camera events, delivered on the main thread. Override the ones needed.
 */
public abstract class CameraListener {

    /** The camera opened after CameraView.start(). */
    public void onCameraOpened(CameraOptions options) {
    }

    /** The camera failed, e.g. a picture asked for with capturePicture() could not be taken. */
    public void onCameraError(CameraException exception) {
    }

    /** A picture asked for with capturePicture(), as JPEG bytes. */
    public void onPictureTaken(byte[] jpeg) {
    }

    /** A recording has ended and its file is complete. */
    public void onVideoTaken(File video) {
    }

    /** The user pinched the view; newValue is within bounds (0 to 1). */
    public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
    }

    /** Exposure changed by a gesture; no gesture is mapped to exposure here. */
    public void onExposureCorrectionChanged(float newValue, float[] bounds, PointF[] fingers) {
    }
}
