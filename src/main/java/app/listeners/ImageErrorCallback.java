package app.listeners;

import androidx.camera.core.ImageCaptureException;

/**
 * Receives the failure of a photo taken with the camera control.
 */
public interface ImageErrorCallback {
    void onError(ImageCaptureException exception);
}
