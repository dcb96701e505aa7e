/*
 * Coordinator behavior that pins a view directly above a chosen dependency and follows its
 * translation. The dependency is picked in layoutDependsOn by targetName: the name "snackbar"
 * matches any snackbar layout, otherwise an IXoneView whose tag text equals the name or a
 * NamedObject with that name.
 */
package com.pelvera.android.framework.behaviors;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelvera.interfaces.IXoneView;

import app.core.NamedObject;

public final class MoveBehavior extends CoordinatorLayout.Behavior<View> {
  /**
   * Compared exactly, case included; compareTo(...) == 0 acts as string equality.
   */
  public final String targetName;

  public MoveBehavior(String targetName) {
    this.targetName = targetName;
  }

  @Override
  public boolean layoutDependsOn(
          @NonNull CoordinatorLayout parent,
          @NonNull View child,
          @NonNull View dependency) {
    if (targetName.compareTo("snackbar") == 0) {
      return dependency instanceof Snackbar.SnackbarLayout;
    }

    // Only a CharSequence tag can match; views with no tag or another tag type never count as the
    // target.
    if (dependency instanceof IXoneView) {
      Object tag = dependency.getTag();
      return (tag instanceof CharSequence)
              && (tag.toString().compareTo(targetName) == 0);
    }

    if (dependency instanceof NamedObject) {
      String name = ((NamedObject) dependency).getName();
      return !TextUtils.isEmpty(name) && (name.compareTo(targetName) == 0);
    }

    return false;
  }

  @Override
  public boolean onDependentViewChanged(
          @NonNull CoordinatorLayout parent,
          @NonNull View child,
          @NonNull View dependency) {
    // The child copies the dependency's offset and is lifted by its height, so it sits right on
    // top: a dependency 100px tall at translationY 20 gives the child translationY -80.
    child.setTranslationX(dependency.getTranslationX());
    child.setTranslationY(dependency.getTranslationY() - dependency.getHeight());

    // Returning true tells the layout that the child's position changed.
    return true;
  }
}
