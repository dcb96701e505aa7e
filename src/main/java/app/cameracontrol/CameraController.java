package app.cameracontrol;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

/**
 * A camera2 session as PrecaptureCallback drives it: the repeating preview request, the session,
 * and the still capture it ends with.
 */
public interface CameraController {
    CaptureRequest.Builder getPreviewRequestBuilder();

    CameraCaptureSession getCaptureSession();

    void takePicture();
}
