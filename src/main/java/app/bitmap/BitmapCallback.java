package app.bitmap;

import android.graphics.Bitmap;

/**
 * Receives a bitmap loaded in the background, with the tag the load was started with.
 */
public interface BitmapCallback {

    void onBitmapLoaded(String tag, String filePath, Bitmap bitmap);
}
