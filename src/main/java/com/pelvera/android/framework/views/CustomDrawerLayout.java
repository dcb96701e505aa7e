/*
 * Drawer layout that tracks DrawerGroupView children at the start and end edges and widens the
 * area where a touch is taken for a drawer. Children are recorded by gravity when added and
 * forgotten when removed or when all views are cleared. onInterceptTouchEvent then takes any touch
 * within a drawer's touch scroll margin of its edge, honouring right-to-left layout, and leaves
 * every other touch to DrawerLayout.
 */
package com.pelvera.android.framework.views;

import app.ui.DrawerGroupView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

public final class CustomDrawerLayout extends DrawerLayout {
    public DrawerGroupView startDrawer, endDrawer;

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if(child instanceof DrawerGroupView) {
            // The params are read from the child after super.addView has attached it. Only a
            // gravity of exactly START or END is recorded; LEFT, RIGHT or combined gravities leave
            // both fields unchanged.
            params = child.getLayoutParams();
            if(params instanceof DrawerLayout.LayoutParams) {
                int gravity = ((DrawerLayout.LayoutParams) params).gravity;
                if (gravity == Gravity.START)
                    startDrawer = (DrawerGroupView) child;
                else if (gravity == Gravity.END)
                    endDrawer = (DrawerGroupView) child;
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        this.startDrawer = null;
        this.endDrawer = null;
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        if(view instanceof DrawerGroupView) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if(params instanceof DrawerLayout.LayoutParams) {
                int gravity = ((DrawerLayout.LayoutParams) params).gravity;

                if (gravity == Gravity.START)
                    this.startDrawer = null;

                else if (gravity == Gravity.END)
                    this.endDrawer = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A null event is never intercepted.
        if(ev == null)
            return false;

        if(startDrawer == null && endDrawer == null)
            return super.onInterceptTouchEvent(ev);

        // For example, with width 1080 and margin 40 in left-to-right layout, the start drawer
        // takes x ≤ 40 and the end drawer x ≥ 1040. In right-to-left layout the two sides swap.
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        if(this.startDrawer != null) {
            float margin = this.startDrawer.getTouchScrollMargin();
            // X is measured from the left edge, so the start drawer's margin is applied on the
            // left, or on the right in right-to-left layouts.
            if (rtl ? ev.getX() >= getWidth() - margin : ev.getX() <= margin)
                return true;
        }

        if(this.endDrawer != null) {
            float margin = this.endDrawer.getTouchScrollMargin();
            // Touches within the margin of the end edge (right, or left in right-to-left layouts)
            // are taken. Anywhere else, the default drawer handling decides.
            return (rtl ? ev.getX() <= margin : ev.getX() >= getWidth() - margin)
                    || super.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
