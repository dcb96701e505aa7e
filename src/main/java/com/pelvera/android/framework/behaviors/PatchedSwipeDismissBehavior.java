/*
 * Swipe-to-dismiss behavior that lets exactly one view, the one passed in, be swiped away; any
 * other child is refused.
 */
package com.pelvera.android.framework.behaviors;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class PatchedSwipeDismissBehavior extends SwipeDismissBehavior<View> {
  public final View dismissTarget;

  public PatchedSwipeDismissBehavior(View dismissTarget) {
    this.dismissTarget = dismissTarget;
  }

  @Override
  public boolean canSwipeDismissView(@NonNull View child) {
    // Reference identity, not equals, so only that view instance qualifies.
    return child == dismissTarget;
  }
}
