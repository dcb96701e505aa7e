package app.ui;

import contentUrl.SurfaceProvider;
import contentUrl.SurfaceProviderCompat;

import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.d_2;

import com.pelvera.android.framework.views.XOneCameraView;

/**
 * Bridges surface provider callbacks to a camera view. Transform, resolution and coordinate system
 * go through SurfaceProviderCompat helpers.
 */
public final class CameraSurfaceCallback implements SurfaceProvider.SurfaceCallback
{
    public final XOneCameraView view;

    public CameraSurfaceCallback(XOneCameraView view)
    {
        this.view = view;
    }

    @Override
    public void setTransform(Matrix matrix)
    {
        SurfaceProviderCompat.setTransform(this, matrix);
    }

    @Override
    public Size getResolution()
    {
        return SurfaceProviderCompat.getResolution(this);
    }

    @Override
    public int getCoordinateSystem()
    {
        return SurfaceProviderCompat.getCoordinateSystem(this);
    }

    @Override
    public final void onSurfaceRequested(d_2 surfaceRequest)
    {
        // Each surface request is passed to the view's static handler together with the view held
        // here.
        XOneCameraView.handleSurfaceRequest(view, surfaceRequest);
    }
}
