/*
 * Spinner that reports position 0 as the selected item while its popup is being opened by
 * performClick. It can also make every layer of a layered background fully transparent.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports position 0 as the selected item while its popup is being opened
 * by performClick.
 */

public final class PopupSpinner extends AppCompatSpinner {

  public boolean selectionEnabled = true;

  public PopupSpinner(final Context context, final int mode) {
    super(context, mode);
  }

  /**
   * Sets each layer's alpha to 0. A background that is not a LayerDrawable is left as it is.
   */
  public void hideBackgroundLayers() {
    final Drawable background = getBackground();
    final LayerDrawable layers;

    if (background instanceof LayerDrawable) {
      layers = (LayerDrawable) background;

      for (int i = 0, count = layers.getNumberOfLayers(); i < count; i++) {
        layers.getDrawable(i).setAlpha(0);
      }
    }
  }

  @Override
  public int getSelectedItemPosition() {
    return selectionEnabled ? super.getSelectedItemPosition() : 0;
  }

  @Override
  public boolean performClick() {
    // The flag is cleared only for the duration of super.performClick, so calls made while the
    // popup opens see position 0.
    selectionEnabled = false;
    final boolean result = super.performClick();
    selectionEnabled = true;
    return result;
  }
}
