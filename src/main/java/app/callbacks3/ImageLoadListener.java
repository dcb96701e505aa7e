/*
 * Bridges a CameraX ImageCapture save callback to two separate listeners. A successful save hands
 * the OutputFileResults to the result listener. A capture failure hands the ImageCaptureException
 * to the error listener.
 */
package app.callbacks3;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import android.graphics.Bitmap;

import app.listeners.ImageErrorCallback;
import app.listeners.ImageResultListener;

public final class ImageLoadListener implements ImageCapture.OnImageSavedCallback {

    public final ImageResultListener resultListener;
    public final ImageErrorCallback errorListener;

    public ImageLoadListener(ImageResultListener resultListener, ImageErrorCallback errorListener) {
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    /**
     * The progress, postview and capture-start overrides only delegate to the interface's default
     * methods and add no behavior of their own.
     */
    @Override
    public void onCaptureProcessProgressed(int progress) {
        ImageCapture.OnImageSavedCallback.super.onCaptureProcessProgressed(progress);
    }

    @Override
    public void onPostviewBitmapAvailable(Bitmap bitmap) {
        ImageCapture.OnImageSavedCallback.super.onPostviewBitmapAvailable(bitmap);
    }

    @Override
    public void onCaptureStarted() {
        ImageCapture.OnImageSavedCallback.super.onCaptureStarted();
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults saveCallback) {
        resultListener.onResult(saveCallback);
    }

    @Override
    public void onError(ImageCaptureException exception) {
        errorListener.onError(exception);
    }

}
