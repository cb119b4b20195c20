// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

/**
 * What went wrong in the camera, handed to CameraListener.onCameraError.
 */
public class CameraException extends RuntimeException {

    CameraException(Throwable cause) {
        super(cause);
    }
}
