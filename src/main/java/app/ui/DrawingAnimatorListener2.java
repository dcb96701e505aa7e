/*
 * Animator listener bound to one drawing view. Start and cancel events go to the shared animator
 * dispatcher, with this listener as the source. The end event goes to the drawing's static end
 * handler together with the bound drawing. Repeats are ignored.
 */
package app.ui;

import android.animation.Animator;

import com.pelvera.android.framework.views.XOneDrawingV2;

import app.core.AnimatorCallbacks;
import app.core.AnimatorDispatcher;

public final class DrawingAnimatorListener2 implements AnimatorCallbacks
{
	public final XOneDrawingV2 drawing;

	public DrawingAnimatorListener2 (XOneDrawingV2 drawing)
	{
		super();

		this.drawing = drawing;
	} // DrawingAnimatorListener2

	@Override
	public void onAnimationCancel (Animator animation)
	{
		AnimatorDispatcher.dispatchAnimationCancel (this, animation);
	} // onAnimationCancel

	@Override
	public final void onAnimationEnd (Animator animation)
	{
		XOneDrawingV2.handleAnimationEnd (drawing, animation);
	} // onAnimationEnd

	@Override
	public void onAnimationRepeat (Animator animation)
	{
	} // onAnimationRepeat

	@Override
	public void onAnimationStart (Animator animation)
	{
		AnimatorDispatcher.dispatchAnimationStart (this, animation);
	} // onAnimationStart
} // DrawingAnimatorListener2
