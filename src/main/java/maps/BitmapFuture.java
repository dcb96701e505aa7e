/*
 * Turns Google Maps' asynchronous snapshot callback into a blocking Future. onSnapshotReady stores
 * the bitmap and then raises the ready flag. get polls that flag every 100 ms until it is ready,
 * cancelled or, for the timed form, out of time. Both get forms throw IllegalStateException when
 * they stop without a bitmap.
 */
package maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

import app.error.Throwables;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Future to get bitmap in the UI thread
 *
 */
public final class BitmapFuture implements GoogleMap.SnapshotReadyCallback, Future<Bitmap> {

    public final AtomicBoolean ready = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Written before ready is set, so a reader that sees ready also sees the bitmap.
     */
    public Bitmap bitmap;

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.ready.set(true);
    }

    @Override
    public Bitmap get() {
        try {
            while(!this.ready.get()) {
                TimeUnit.MILLISECONDS.sleep(100);
                // Cancellation is checked only after each sleep, so get can return up to 100 ms
                // after cancel.
                if (this.cancelled.get()) break;
            }
            if (this.bitmap == null) {
                throw new IllegalStateException("Cannot obtain bitmap");
            }
            return this.bitmap;
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Bitmap get(long timeout, TimeUnit unit) {
        try {
            long millis = unit.toMillis(timeout);
            while(!this.ready.get()) {
                // The budget is reduced before each sleep. For example, a 250 ms timeout gives
                // 150, 50 and then -50, so there are three sleeps and about 300 ms of waiting. A
                // zero timeout still sleeps once.
                millis -= 100;
                TimeUnit.MILLISECONDS.sleep(100);
                if (millis <= 0) break;
                if (this.cancelled.get()) break;
            }
            if (this.bitmap == null) {
                throw new IllegalStateException("Cannot obtain bitmap");
            }
            return this.bitmap;
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag, and always returns true. A waiting get notices the flag after its
        // current sleep and then throws unless a bitmap has arrived.
        this.cancelled.set(true);
        return true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled.get() ? true : false;
    }

    @Override
    public boolean isDone() {
        return this.ready.get() ? true : this.cancelled.get() ? true : false;
    }
}
