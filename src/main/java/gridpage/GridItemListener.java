/*
 * Callback for a click on a grid item's view and position.
 */
package gridpage;

import android.view.View;

public interface GridItemListener {
    void onItemClick(View view, int position);
}
