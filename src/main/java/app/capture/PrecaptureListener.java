package app.capture;

/**
 * Marks a still capture request that runs the focus / exposure precapture sequence before the
 * picture is taken (see app.camera.PrecaptureCallback); the picture itself is reported through
 * CameraView.CameraViewListener.onPictureTaken.
 */
public class PrecaptureListener {
}
