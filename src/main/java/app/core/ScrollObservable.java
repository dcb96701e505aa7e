/*
 * Reports scroll changes to the listener set through the setter, passing the source ViewGroup with
 * the new and old x and y offsets.
 */
package app.core;

import android.view.ViewGroup;

public interface ScrollObservable {

  void setOnScrollChangedListener(OnScrollChangedListener target);

  interface OnScrollChangedListener {
    void onScrollChanged(ViewGroup source, int x, int y, int oldX, int oldY);
  }
}
