package com.f4t.snapanimal.detection;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Hands the camera provider to the screens once CameraX is ready. When no provider can be had
 * the failure is logged and the LiveData never gets a value, so the screens bind nothing.
 */
public class CameraXViewModel extends AndroidViewModel {

    private static final String TAG = "CameraXViewModel";

    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            try {
                ListenableFuture<ProcessCameraProvider> future =
                        ProcessCameraProvider.getInstance(getApplication());
                // The value is set on the main thread, where the screens observe it.
                future.addListener(() -> {
                    try {
                        cameraProviderLiveData.setValue(future.get());
                    } catch (ExecutionException | InterruptedException e) {
                        Log.e(TAG, "Camera provider not available", e);
                    }
                }, ContextCompat.getMainExecutor(getApplication()));
            } catch (IllegalStateException e) {
                // CameraX not configured in this build
                Log.e(TAG, "Camera provider not available", e);
            }
        }
        return cameraProviderLiveData;
    }
}
