package drawing;

import android.view.View;

/**
 * Told by DrawingEngine about changes on its drawing view. Counts are the number of undoable items
 * after the change.
 */
public interface ExternalStateListener {

    /** An editable text item was tapped; gives its view, current text and text color. */
    void onTextChanged(View view, String text, int colorCode);

    void onViewAdded(DrawingType drawingType, int count);

    void onViewRemoved(DrawingType drawingType, int count);

    void onViewChangeStarted(DrawingType drawingType);

    void onViewChangeEnded(DrawingType drawingType);
}
