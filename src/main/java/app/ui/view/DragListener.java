/*
 * Declares one callback taking a view and its drag event and returning a boolean.
 */
package app.ui.view;

import android.view.DragEvent;
import android.view.View;

public interface DragListener {

    boolean onDrag(View view, DragEvent dragEvent);

}
