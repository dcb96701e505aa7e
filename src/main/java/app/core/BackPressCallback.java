/*
 * Runs the wrapped VoidAction each time the androidx back-press dispatcher hands a back press to
 * this callback.
 */
package app.core;

public final class BackPressCallback extends androidx.activity.OnBackPressedCallback {
    public final VoidAction callback;

    public BackPressCallback(VoidAction callback) {
        // Passing true makes the callback enabled from the start, so it intercepts back presses as
        // soon as it is registered.
        super(true);
        this.callback = callback;
    }

    @Override
    public void handleOnBackPressed() {
        callback.execute();
    }
}
