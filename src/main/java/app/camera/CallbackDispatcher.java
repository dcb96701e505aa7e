/*
 * Fans out camera stream events to every registered CameraViewListener, in registration order,
 * passing the owning CameraView as the source. Each StreamListener method maps to exactly one
 * listener callback. markLayoutPending sets a flag that the next notifyResume consumes to request
 * one layout pass before listeners are told the camera is ready.
 */
package app.camera;

import app.camerastream.StreamListener;
import app.cameraview.CameraView;
import app.cameraview.CameraView.CameraViewListener;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class CallbackDispatcher implements StreamListener {

    /**
     * Duplicates are allowed, so a listener added twice is called twice per event. No method here
     * removes listeners.
     */
    public final ArrayList listeners = new ArrayList();
    public final CameraView owner;
    public boolean layoutPending;

    public CallbackDispatcher(CameraView owner) {
        this.owner = owner;
    }

    public void addListener(CameraViewListener listener) {
        listeners.add(listener);
    }

    public void markLayoutPending() {
        layoutPending = true;
    }

    @Override
    public void notifyBytes(byte[] payload, int protocolFlags) {
        // The size is read once and the list is walked by index. A listener added during dispatch
        // therefore causes no ConcurrentModificationException, but it is first called on the next
        // event.
        final int size = listeners.size();
        for (int i = 0; i < size; i++) {
            final CameraViewListener callback = (CameraViewListener) listeners.get(i);
            // Picture bytes and their flags are handed to onPictureTaken unchanged.
            callback.onPictureTaken(owner, payload, protocolFlags);
        }
    }

    @Override
    public void notifyData(byte[] buffer, int offset, int length, int flag) {
        final int size = listeners.size();
        for (int i = 0; i < size; i++) {
            final CameraViewListener callback = (CameraViewListener) listeners.get(i);
            // The whole buffer is forwarded with its offset and length, so listeners must read
            // only that slice.
            callback.onPreviewFrameAvailable(owner, buffer, offset, length, flag);
        }
    }

    @Override
    public void notifyResume() {
        // The flag is cleared before requesting layout, so a second resume with no new
        // markLayoutPending call does not request layout again. Layout is requested before any
        // onCameraReady call.
        if (layoutPending) {
            layoutPending = false;
            owner.requestLayout();
        }
        final int size = listeners.size();
        for (int i = 0; i < size; i++) {
            final CameraViewListener callback = (CameraViewListener) listeners.get(i);
            callback.onCameraReady(owner);
        }
    }

    @Override
    public void notifyStart() {
        final int size = listeners.size();
        for (int i = 0; i < size; i++) {
            final CameraViewListener callback = (CameraViewListener) listeners.get(i);
            callback.onCameraOpened(owner);
        }
    }

    @Override
    public void notifyStop() {
        final int size = listeners.size();
        for (int i = 0; i < size; i++) {
            final CameraViewListener callback = (CameraViewListener) listeners.get(i);
            callback.onCameraClosed(owner);
        }
    }

    @Override
    public void notifyText(String payload, int left, int top) {
        final int size = listeners.size();
        for (int i = 0; i < size; i++) {
            final CameraViewListener callback = (CameraViewListener) listeners.get(i);
            // The string and the two ints from notifyText are passed to onVideoRecorded in the
            // same order.
            callback.onVideoRecorded(owner, payload, left, top);
        }
    }

}
