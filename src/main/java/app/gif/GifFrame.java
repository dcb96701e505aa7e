package app.gif;

import android.graphics.Bitmap;

/**
 * One decoded frame of a GIF and how long it shows, in milliseconds.
 */
public final class GifFrame {
    public Bitmap bitmap;
    public int delay;

    public GifFrame(Bitmap bitmap, int delay) {
        this.bitmap = bitmap;
        this.delay = delay;
    }
}
