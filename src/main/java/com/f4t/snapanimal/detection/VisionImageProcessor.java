package com.f4t.snapanimal.detection;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Runs a detector on camera frames and draws its results on a GraphicOverlay.
 */
public interface VisionImageProcessor {

    void setListener(Notifica listener);

    /**
     * Takes ownership of the frame and closes it when done. Throws when the frame cannot be read.
     */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    // Releases the detector. Frames arriving later are closed unread.
    void stop();
}
