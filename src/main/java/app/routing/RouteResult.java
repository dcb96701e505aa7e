package app.routing;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * A route returned by a routing server: its points in order, total length and bounds. Code 0
 * means the route was found.
 */
public final class RouteResult {
  public final List<GeoPoint> points = new ArrayList<>();
  public double totalLength;
  public double duration;
  public BoundingBox bounds;
  public int code = -1;
}
