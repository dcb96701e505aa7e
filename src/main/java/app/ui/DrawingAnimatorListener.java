/*
 * Forwards animator events for one XOneDrawing: the end goes to XOneDrawing.onExpandAnimationEnd
 * with that drawing, start and cancel go to AnimatorDispatcher with this listener, and repeat is
 * ignored.
 */
package app.ui;

import android.animation.Animator;

import com.pelvera.android.framework.views.XOneDrawing;

import app.core.AnimatorCallbacks;
import app.core.AnimatorDispatcher;

public final class DrawingAnimatorListener implements AnimatorCallbacks {
	public final XOneDrawing drawing;

	public DrawingAnimatorListener(XOneDrawing owner) {
		this.drawing = owner;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		AnimatorDispatcher.dispatchAnimationStart(this, animation);
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		XOneDrawing.onExpandAnimationEnd(this.drawing, animation);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		AnimatorDispatcher.dispatchAnimationCancel(this, animation);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
