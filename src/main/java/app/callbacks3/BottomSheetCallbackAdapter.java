/*
 * Adapts a BottomSheetListener to BottomSheetBehavior's callback class, forwarding each slide
 * offset and state change unchanged with the same sheet view.
 */
package app.callbacks3;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.listeners.BottomSheetListener;

public final class BottomSheetCallbackAdapter extends BottomSheetBehavior.BottomSheetCallback {

    /**
     * Must be non-null, since both overrides call it without a check.
     */
    public final BottomSheetListener listener;

    public BottomSheetCallbackAdapter(BottomSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
        listener.onSlide(bottomSheet, slideOffset);
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        listener.onStateChanged(bottomSheet, newState);
    }

}
