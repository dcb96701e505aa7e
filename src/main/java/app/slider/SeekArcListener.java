/*
 * Forwards each progress change from a SeekArc to the owning SeekArcView through its static
 * onSeekChanged, and ignores the start and end of touch tracking.
 */
package app.slider;

import app.seekarc.SeekArcChangeListener;
import app.seekarc.SeekArc;

public final class SeekArcListener implements SeekArcChangeListener {
    public final SeekArcView owner;

    public SeekArcListener(SeekArcView owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        SeekArcView.onSeekChanged(owner, seekArc, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekBar) {
    }
}
