package app.listeners;

import androidx.camera.core.ImageCapture;

/**
 * Receives the saved file of a photo taken with the camera control.
 */
public interface ImageResultListener {
    void onResult(ImageCapture.OutputFileResults results);
}
