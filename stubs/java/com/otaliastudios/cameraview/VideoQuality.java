// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

/**
 * Upper bounds for the recorded video size. The camera gives the biggest size it records that
 * does not exceed the bound (see CameraView's video sizes).
 */
public enum VideoQuality {
    LOWEST(0), MAX_QVGA(240), MAX_480P(480), MAX_720P(720), MAX_1080P(1080), MAX_2160P(2160),
    HIGHEST(Integer.MAX_VALUE);

    /** Largest short side allowed, 0 for the smallest size. */
    final int maxShortSide;

    VideoQuality(int maxShortSide) {
        this.maxShortSide = maxShortSide;
    }
}
