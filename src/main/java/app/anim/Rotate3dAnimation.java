/*
 * Provides the 3D flip used by AnimationHelper's rotate names. The constructor fixes the angles,
 * pivot and depth, and initialize creates the Camera. applyTransformation then uses that Camera on
 * each frame to build the view's matrix, so initialize must run before any frame.
 */
package app.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates the view around the Y axis through a camera, moving it along Z by the given depth.
 */
public final class Rotate3dAnimation extends Animation {
    public final float fromDegrees;
    public final float toDegrees;
    public final float centerX;
    public final float centerY;
    public final float depth;
    public final boolean reverse;
    /**
     * Created in initialize and null until then.
     */
    public Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees,
                             float centerX, float centerY,
                             float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Interpolates linearly between the two angles. For 270 to 360 at time 0.5 this gives 315.
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's translate and rotate from adding to the previous
        // frame's.
        camera.save();

        // With reverse, the view moves back along Z from 0 to depth. Otherwise it starts at depth
        // and comes forward to 0.
        if (reverse) {
            camera.translate(0f, 0f, depth * interpolatedTime);
        } else {
            camera.translate(0f, 0f, depth * (1f - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Shifting the pivot to the origin before the rotation and back after makes it turn about
        // (centerX, centerY) instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
