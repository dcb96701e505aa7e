package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import app.error.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Decodes a picture file through the shared bitmap cache. A width and height of 0 or less keep
 * the picture's own size.
 */
public final class BitmapLoader {

    public static Bitmap load(Context context, File source, int width, int height) throws IOException {
        if (!source.exists()) {
            throw new FileNotFoundException(source.getAbsolutePath());
        }
        boolean originalSize = width <= 0 && height <= 0;
        return ImageUtils.loadCachedBitmap(source, width, height, originalSize);
    }
}
