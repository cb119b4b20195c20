// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), which the registry does not serve
// (it has only 2.x); the camera is a device, played here by CameraView from image files.
package com.otaliastudios.cameraview;

/**
 * A PICTURE session takes pictures only; a VIDEO session can also record.
 */
public enum SessionType {
    PICTURE, VIDEO
}
