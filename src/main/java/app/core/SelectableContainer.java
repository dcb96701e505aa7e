/*
 * Marks a view as selected, or sets a view's selected flag on or off.
 */
package app.core;

import android.view.View;

public interface SelectableContainer {
  void setSelectedView(View view);

  void setItemSelected(View view, boolean selected);
}
