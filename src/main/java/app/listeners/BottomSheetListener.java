package app.listeners;

import android.view.View;

import app.callbacks3.BottomSheetCallbackAdapter;

/**
 * A view shown as a bottom sheet that wants to hear how the sheet moves. The adapter it gives is
 * what the sheet's behavior is registered with.
 */
public interface BottomSheetListener {
    void onSlide(View bottomSheet, float slideOffset);

    void onStateChanged(View bottomSheet, int newState);

    BottomSheetCallbackAdapter getBottomSheetCallback();
}
