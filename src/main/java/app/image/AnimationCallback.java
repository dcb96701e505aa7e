package app.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

/**
 * Runs the frames of an animated drawable that is not shown by a view yet: its scheduled steps go
 * to the main thread. There is no view to redraw, so invalidations are ignored.
 */
public final class AnimationCallback implements Drawable.Callback {
    public final Handler handler;

    public AnimationCallback(Context context) {
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        handler.postAtTime(what, who, when <= 0 ? SystemClock.uptimeMillis() : when);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        handler.removeCallbacks(what, who);
    }
}
