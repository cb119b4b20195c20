// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

/**
 * Width to height ratio, used by SizeSelectors.aspectRatio.
 */
public class AspectRatio {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        return new AspectRatio(x, y);
    }

    float toFloat() {
        return (float) x / y;
    }
}
