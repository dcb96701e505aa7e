/*
 * Bottom-sheet behavior that, once closeState is set, moves the sheet to that state when a
 * touch-down lands outside the sheet's on-screen bounds. It then always hands the event to the
 * normal bottom-sheet interception, so dragging keeps working.
 */
package com.pelvera.android.framework.behaviors;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class AutoCloseBottomSheetBehavior extends BottomSheetBehavior<View>{
	/**
	 * Null turns the outside-tap handling off entirely; setCloseState stores the target state used
	 * by onInterceptTouchEvent.
	 */
	public Integer closeState;

	public void setCloseState(Integer n){
		closeState = n;
	}

	// A touch that starts outside the sheet moves it to closeState
	@SuppressLint("RestrictedApi")
	@Override
	public boolean onInterceptTouchEvent (
			@NonNull final CoordinatorLayout parent,
			@NonNull final View child,
			@NonNull final MotionEvent event) {
		if (closeState != null) {
			final int action = event.getAction();
			final int state = getState();

			// A hidden sheet is not pulled back up to collapsed by an outside tap.
			if (state == STATE_HIDDEN && closeState == STATE_COLLAPSED) {
				return super.onInterceptTouchEvent(parent, child, event);
			}

			if (action == MotionEvent.ACTION_DOWN && state != closeState) {
				Rect localRect = new Rect();
				child.getGlobalVisibleRect(localRect);
				// Raw coordinates are screen coordinates, matching the global visible rect, so the
				// test works however the parent is offset.
				if (!localRect.contains((int)event.getRawX(), (int)event.getRawY())) {
					setState(closeState);
				}
			}
		}

		return super.onInterceptTouchEvent(parent, child, event);
	}
}
