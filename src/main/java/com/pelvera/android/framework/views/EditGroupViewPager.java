/*
 * A ViewPager whose paging is gated by the groupSwipe flag: while it is false the pager neither
 * intercepts nor handles touches, so they stay with its children. When enabled, a GestureDetector
 * driven by PagerGestureListener decides when to take a gesture from the children. Measuring sizes
 * the pager's height from its first child instead of the ViewPager default.
 */
package com.pelvera.android.framework.views;

import android.view.GestureDetector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.listeners.PagerGestureListener;

import com.pelvera.android.utils.Utils;

@SuppressWarnings({"WeakerAccess"})
public final class EditGroupViewPager extends ViewPager
{
    // Built in each constructor around a PagerGestureListener that holds this pager; only
    // onInterceptTouchEvent feeds events to it.
    public final GestureDetector swipeDetector;
    public boolean groupSwipe = false;

    public EditGroupViewPager(Context context)
    {
        super(context);

        PagerGestureListener listener = new PagerGestureListener(this);
        // On the main thread no handler is passed; elsewhere a main-looper handler is supplied so
        // the detector's delayed gesture messages run on the UI thread.
        swipeDetector = new GestureDetector(context, listener, Utils.isMainThread()
                                                              ? null
                                                              : new Handler(Looper.getMainLooper()));
    }

    public EditGroupViewPager (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        PagerGestureListener listener = new PagerGestureListener(this);
        swipeDetector = new GestureDetector(context, listener, Utils.isMainThread()
                                                              ? null
                                                              : new Handler(Looper.getMainLooper()));
    }

    public void onSwipeStart() {}
    @SuppressWarnings("EmptyMethod")
    public void onSwipeEnd() {}
    @SuppressWarnings("EmptyMethod")
    public void onSwipeCancel() {}
    @SuppressWarnings("EmptyMethod")
    public void onSwipeSettled() {}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!groupSwipe)
            return false;

        // super still sees the event when the detector claims it, so ViewPager's own drag tracking
        // stays in step with the intercepted gesture.
        if (swipeDetector.onTouchEvent(ev))
        {
            super.onInterceptTouchEvent(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The first child is measured with the pager's own specs so that its measured height is
        // current before measureHeight reads it.
        View firstChild = getChildAt(0);
        if (firstChild != null)
            firstChild.measure(widthMeasureSpec, heightMeasureSpec);

        int newHeight = measureHeight(heightMeasureSpec, firstChild);

        setMeasuredDimension(getMeasuredWidth(), newHeight);
    }

    @SuppressWarnings("SameParameterValue")
    private int measureHeight(int measureSpecHeight, View firstChild)
    {
        int result = 0;
        final int specMode = View.MeasureSpec.getMode(measureSpecHeight);
        final int specSize = View.MeasureSpec.getSize(measureSpecHeight);
        final int CHILD_HEIGHT = (firstChild != null) ? firstChild.getMeasuredHeight() : 0;

        // EXACTLY uses the spec size; otherwise the child height is used, capped by AT_MOST.
        // Example: AT_MOST 500 with a 320 px child gives 320; a 700 px child gives 500. With no
        // child the result is 0 unless the mode is EXACTLY.
        if (specMode == View.MeasureSpec.EXACTLY)
            result = specSize;
        else
        {
            // Use the measured height of the first child, capped by the spec size when AT_MOST
            result = CHILD_HEIGHT;

            if (specMode == View.MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!groupSwipe)
            return false;

        // Reached only while group swiping is on; otherwise the pager reports the touch as
        // unhandled.
        return super.onTouchEvent(ev);
    }

    public void setGroupSwipe(boolean groupSwipe)
    {
        this.groupSwipe = groupSwipe;
    }

}
