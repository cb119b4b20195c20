package com.f4t.snapanimal.detection;

import android.graphics.Bitmap;

/**
 * Receives each camera frame in which the detector found at least one object.
 */
public interface Notifica {
    void notifica(Bitmap frame);
}
