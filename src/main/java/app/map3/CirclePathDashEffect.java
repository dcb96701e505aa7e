/*
 * Turns a stroked path into a row of circles of radius 6, stamped every advance units from the
 * path start and rotated along the path.
 */
package app.map3;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;

public final class CirclePathDashEffect extends PathDashPathEffect {

    public CirclePathDashEffect(float advance) {
        super(makeCirclePath(), advance, 0, PathDashPathEffect.Style.ROTATE);
    }

    public static Path makeCirclePath() {
        Path circle = new Path();
        circle.addCircle(0, 0, 6, Path.Direction.CW);
        return circle;
    }

}
