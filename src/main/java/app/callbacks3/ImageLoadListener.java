package app.callbacks3;

import contentUrl.ImageCaptureApi;
import contentUrl.ImageCaptureException;
import contentUrl.ImageSavedCallbackDefaults;

import android.graphics.Bitmap;

import app.listeners.ImageErrorCallback;
import app.listeners.ImageResultListener;

/**
 * Only results and exceptions reach the two listeners. Progress, bitmap and cancel notifications
 * go to the shared defaults.
 */
public final class ImageLoadListener implements ImageCaptureApi.ImageSavedCallback {

    public final ImageResultListener resultListener;
    public final ImageErrorCallback errorListener;

    public ImageLoadListener(ImageResultListener resultListener, ImageErrorCallback errorListener) {
        this.resultListener = resultListener;
        this.errorListener = errorListener;
    }

    @Override
    public void onProgress(int progress) {
        ImageSavedCallbackDefaults.onProgress(this, progress);
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        ImageSavedCallbackDefaults.onBitmap(this, bitmap);
    }

    @Override
    public void onCancel() {
        ImageSavedCallbackDefaults.onCancel(this);
    }

    @Override
    public void onResult(ImageCaptureApi.ImageSaveCallback saveCallback) {
        // The save callback is passed on exactly as received.
        resultListener.onResult(saveCallback);
    }

    @Override
    public void onException(ImageCaptureException exception) {
        errorListener.onError(exception);
    }

}
