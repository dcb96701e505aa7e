/*
 * Takes each CameraX image analysis frame and hands it, unchanged, to the static forwarding method
 * of the camera view held in the view field; the three other overrides only delegate to the
 * interface defaults.
 */
package app.ui;

import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.pelvera.android.framework.views.XOneCameraView;

/**
 * Bridges image analysis frames to a camera view. Transform, resolution and coordinate system
 * keep the Analyzer defaults.
 */
public final class CameraSurfaceCallback implements ImageAnalysis.Analyzer
{
    public final XOneCameraView view;

    public CameraSurfaceCallback(XOneCameraView view)
    {
        this.view = view;
    }

    @Override
    public void updateTransform(Matrix matrix)
    {
        ImageAnalysis.Analyzer.super.updateTransform(matrix);
    }

    @Override
    public Size getDefaultTargetResolution()
    {
        return ImageAnalysis.Analyzer.super.getDefaultTargetResolution();
    }

    @Override
    public int getTargetCoordinateSystem()
    {
        return ImageAnalysis.Analyzer.super.getTargetCoordinateSystem();
    }

    @Override
    public final void analyze(ImageProxy surfaceRequest)
    {
        // Nothing here closes the ImageProxy, so releasing the frame back to CameraX is left to
        // the receiving side.
        XOneCameraView.forwardAnalysisFrame(view, surfaceRequest);
    }
}
