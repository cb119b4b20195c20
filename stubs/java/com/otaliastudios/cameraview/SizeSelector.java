// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

import java.util.List;

/**
 * Picks, from the sizes the camera offers, the acceptable ones in order of preference.
 */
public interface SizeSelector {
    List<Size> select(List<Size> source);
}
