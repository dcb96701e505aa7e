package app.file;

import android.graphics.BitmapFactory;

import java.io.File;

public final class ImageInfo {

    /**
     * Decode image bounds.
     *
     * @param file  The image file.
     * @return      The decoded information object, or
     *              {@code null} if error.
     */
    public static BitmapFactory.Options decodeBounds(final File file) {
        if (file == null ||
                !file.exists() ||
                !file.isFile()) {
            return null;
        }

        try {
            // Create options.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode dimensions.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            if (options.outWidth <= 0 &&
                    options.outHeight <= 0) {
                return null;
            }

            return options;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * The image width.
     */
    public final int width;

    /**
     * The image height.
     */
    public final int height;

    /**
     * Image information validity.
     */
    public final boolean valid;

    /**
     * Initialize the image information.
     *
     * @param file  The image file.
     */
    public ImageInfo(final File file) {
        // Decode image bounds.
        final BitmapFactory.Options options = decodeBounds(file);

        if (options != null) {
            // Load valid image information.
            this.width = options.outWidth;
            this.height = options.outHeight;
            this.valid = true;
        } else {
            // Use invalid information.
            this.width = 0;
            this.height = 0;
            this.valid = false;
        }
    }

    /**
     * Gets the image height.
     *
     * @return  The image height.
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Gets the image width.
     *
     * @return  The image width.
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Gets the image information validity.
     *
     * @return  {@code True} if it is a valid image, {@code false}
     *          otherwise.
     */
    public boolean isValid() {
        return this.valid;
    }
}
