package app.seekarc;

/**
 * Told when the progress of a SeekArc changes and when the user starts and stops dragging it.
 */
public interface SeekArcChangeListener {
    void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

    default void onStartTrackingTouch(SeekArc seekArc) {
    }

    default void onStopTrackingTouch(SeekArc seekArc) {
    }
}
