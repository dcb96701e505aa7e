/*
 * Drives a camera2 autofocus and auto-exposure precapture sequence, then takes the picture once
 * exposure has settled. Every partial and completed capture result goes to processResult, which
 * advances the state field. The steps are: wait for AF to lock, trigger AE precapture if exposure
 * has not converged, wait for precapture to start and then to end, and finally call the
 * controller's takePicture. The sequence starts only after setState(1); processResult ignores
 * results in states 0, 2 and 5.
 */
package app.camera;

import app.cameracontrol.CameraController;
import app.capture.PrecaptureListener;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.pelvera.android.utils.Utils;

public final class PrecaptureCallback extends CameraCaptureSession.CaptureCallback {

    // Steps of the focus / precapture sequence that ends with the picture being taken
    private static final int STATE_FOCUS_ONLY = 1;
    private static final int STATE_FOCUS_AND_PRECAPTURE = 2;
    private static final int STATE_PRECAPTURE_STARTED = 3;
    private static final int STATE_PRECAPTURE_RUNNING = 4;
    private static final int STATE_FOCUS_COMPLETE = 5;

    public final CameraController camera;
    /**
     * The state starts at 0, which matches no case in processResult, so results that arrive before
     * setState(1) have no effect.
     */
    public int state;
    public PrecaptureListener callback;

    public PrecaptureCallback(CameraController camera) {
        this.camera = camera;
    }

    public PrecaptureListener getCallback() {
        return callback;
    }

    public final void processResult(CaptureResult result) {
        Integer aeState, afState;
        // Example: in state 1, an AF result of FOCUSED_LOCKED with AE SEARCHING runs precapture,
        // which moves to state 3. AE PRECAPTURE then moves to 4, and a later AE CONVERGED moves to
        // 5 and takes the picture.
        switch (state) {
            case STATE_FOCUS_ONLY: {
                afState = result.get(CaptureResult.CONTROL_AF_STATE);
                // Waits for AF to lock (focused or not). A missing AF
                // value leaves the state unchanged.
                if (afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                    aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // If AE reports no state or has already converged, no precapture is needed and
                    // the picture is taken at once. Any other AE state starts the precapture
                    // trigger.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(STATE_FOCUS_COMPLETE);
                        resetCapture();
                    } else {
                        // State 2 lasts only briefly, because runPrecapture sets state 3 straight
                        // away.
                        setState(STATE_FOCUS_AND_PRECAPTURE);
                        runPrecapture();
                    }
                }
                break;
            }
            case STATE_PRECAPTURE_STARTED: {
                aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Any of these AE states, or a missing AE state, counts as precapture having
                // begun. Other states keep waiting in state 3.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    setState(STATE_PRECAPTURE_RUNNING);
                }
                break;
            }
            case STATE_PRECAPTURE_RUNNING: {
                aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // The sequence ends once AE leaves PRECAPTURE, for example for CONVERGED or
                // FLASH_REQUIRED. Moving to state 5 first stops later results from calling
                // takePicture again.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    setState(STATE_FOCUS_COMPLETE);
                    resetCapture();
                }
                break;
            }
        }
    }

    /**
     * Only triggers takePicture on the controller; no state is reset here.
     */
    public void resetCapture() {
        camera.takePicture();
    }

    public void runPrecapture() {
        // The trigger is set on the shared preview builder. State 3 is set before the capture is
        // submitted, so the first result of that capture already finds the new state.
        camera.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        setState(STATE_PRECAPTURE_STARTED);
        try {
            CameraCaptureSession session = camera.getCaptureSession();
            if (session != null) {
                // The one-shot capture uses this object as its callback, so its results feed
                // processResult too. With a null handler, callbacks arrive on the current thread's
                // looper.
                session.capture(camera.getPreviewRequestBuilder().build(), this, null);
                // The trigger is set back to 0 right after submitting, so later requests built
                // from the same builder do not start precapture again. With no session, nothing is
                // sent and the state stays at 3.
                camera.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 0);
            }
        } catch (CameraAccessException ex) {
            // On a CameraAccessException the error is logged and the state stays at 3 until a
            // later result moves it on.
            ex.printStackTrace();
            Utils.logLine("DemoRuntime", "Failed to run precapture sequence.");
        }
    }

    public void setCallback(PrecaptureListener callback) {
        this.callback = callback;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // Completed results run the same state machine as partial ones.
        processResult(result);
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Partial results let a transition happen before a capture completes; that capture's final
        // result then sees the new state.
        processResult(partialResult);
    }

}
