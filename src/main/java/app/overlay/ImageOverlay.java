package app.overlay;

import java.io.File;

/**
 * An overlay picture and where it is read from.
 */
public final class ImageOverlay {

    public final File source;

    public ImageOverlay(File source) {
        this.source = source;
    }

    public static Builder fromFile(String path) {
        return new Builder(new File(path));
    }

    public File getSource() {
        return source;
    }

    public static final class Builder {

        public final File source;

        public Builder(File source) {
            this.source = source;
        }

        public ImageOverlay build() {
            return new ImageOverlay(source);
        }
    }
}
