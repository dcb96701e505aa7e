package routing;

import app.routing.RouteResult;

import org.osmdroid.views.overlay.Polyline;

/**
 * Builds the line drawn for a route.
 */
public abstract class RouteOverlayFactory {

    public static Polyline create(final RouteResult route, final int color, final float width) {
        final Polyline line = new Polyline();
        line.setPoints(route.points);
        line.getOutlinePaint().setColor(color);
        line.getOutlinePaint().setStrokeWidth(width);
        return line;
    }
}
