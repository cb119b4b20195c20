// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

import java.util.Collections;
import java.util.List;

/**
 * What the opened camera offers, handed to CameraListener.onCameraOpened.
 */
public class CameraOptions {
    final List<Size> pictureSizes;
    final List<Size> videoSizes;

    CameraOptions(List<Size> pictureSizes, List<Size> videoSizes) {
        this.pictureSizes = Collections.unmodifiableList(pictureSizes);
        this.videoSizes = Collections.unmodifiableList(videoSizes);
    }
}
