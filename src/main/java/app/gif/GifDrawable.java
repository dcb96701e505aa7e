package app.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An animated GIF: GifDecoder decodes the frames of the file, which play in a loop with their own
 * delays. A width or height of 0 or less keeps the size of the GIF; with only one of them given
 * the frames are scaled keeping their proportions.
 */
public class GifDrawable extends AnimationDrawable {
    public final int frameWidth;
    public final int frameHeight;

    public GifDrawable(String path, int width, int height) throws IOException, GifDecodeException {
        this(new File(path), width, height);
    }

    public GifDrawable(File file, int width, int height) throws IOException, GifDecodeException {
        final GifDecoder decoder = new GifDecoder();
        final GifStatus status;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            status = decoder.decode(input);
        }
        if (status != GifStatus.OK || decoder.getFrameCount() <= 0) {
            throw new GifDecodeException("Cannot decode GIF " + file.getAbsolutePath() + ": " + status, status);
        }

        final Bitmap first = decoder.getFrameImage(0);
        int w = first.getWidth();
        int h = first.getHeight();
        if (width > 0 && height > 0) {
            w = width;
            h = height;
        } else if (width > 0) {
            h = Math.max(1, Math.round(h * (width / (float) w)));
            w = width;
        } else if (height > 0) {
            w = Math.max(1, Math.round(w * (height / (float) h)));
            h = height;
        }
        frameWidth = w;
        frameHeight = h;

        for (int i = 0; i < decoder.getFrameCount(); i++) {
            Bitmap frame = decoder.getFrameImage(i);
            if (frame.getWidth() != w || frame.getHeight() != h) {
                frame = Bitmap.createScaledBitmap(frame, w, h, true);
            }
            // A delay of 0 is shown by browsers as 100 ms
            final int delay = decoder.getDelay(i);
            addFrame(new BitmapDrawable(null, frame), delay > 0 ? delay : 100);
        }
        setOneShot(false);
    }

    @Override
    public int getIntrinsicWidth() {
        return frameWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return frameHeight;
    }

    /**
     * Starts playing when it becomes visible and stops when hidden.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        if (visible) {
            start();
        } else {
            stop();
        }
        return changed;
    }
}
