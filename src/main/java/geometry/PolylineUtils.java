package geometry;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Polylines and polygons of LatLng points: the encoded polyline format (precision 1e-5),
 * distance from a point to a segment, containment, edge tests and Douglas-Peucker
 * simplification. Distances and tolerances are in meters. Segments are measured in a local
 * plane around the point, which is exact enough for the short edges of maps; the geodesic flag is
 * accepted and the same measure is used for both kinds of edge.
 */
public final class PolylineUtils {

    private PolylineUtils() {
    }

    /**
     * Null points are left out.
     */
    public static String encode(List<LatLng> path) {
        final StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : path) {
            if (point == null)
                continue;
            final long lat = Math.round(point.latitude * 1e5);
            final long lng = Math.round(point.longitude * 1e5);
            encodeValue(lat - lastLat, result);
            encodeValue(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encodeValue(long value, StringBuilder result) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }

    public static List<LatLng> decode(String encoded) {
        final List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        final int length = encoded.length();
        while (index < length) {
            int[] read = decodeValue(encoded, index);
            lat += read[0];
            index = read[1];
            read = decodeValue(encoded, index);
            lng += read[0];
            index = read[1];
            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }
        return path;
    }

    /**
     * Returns the value and the index after it.
     */
    private static int[] decodeValue(String encoded, int index) {
        int result = 1;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63 - 1;
            result += b << shift;
            shift += 5;
        } while (b >= 0x1f);
        return new int[]{(result & 1) != 0 ? ~(result >> 1) : (result >> 1), index};
    }

    /**
     * Distance in meters from a point to the segment between start and end.
     */
    public static double distanceToLine(LatLng p, LatLng start, LatLng end) {
        if (start.latitude == end.latitude && start.longitude == end.longitude)
            return SphericalMath.computeDistanceBetween(p, start);

        // Local plane around p: x east, y north, in meters
        final double cosLat = Math.cos(Math.toRadians(p.latitude));
        final double k = Math.toRadians(SphericalMath.EARTH_RADIUS);
        final double ax = lngDelta(start.longitude, p.longitude) * cosLat * k;
        final double ay = (start.latitude - p.latitude) * k;
        final double bx = lngDelta(end.longitude, p.longitude) * cosLat * k;
        final double by = (end.latitude - p.latitude) * k;
        final double dx = bx - ax;
        final double dy = by - ay;
        double t = -(ax * dx + ay * dy) / (dx * dx + dy * dy);
        if (t <= 0)
            return SphericalMath.computeDistanceBetween(p, start);
        if (t >= 1)
            return SphericalMath.computeDistanceBetween(p, end);
        final double x = ax + t * dx;
        final double y = ay + t * dy;
        return Math.sqrt(x * x + y * y);
    }

    private static double lngDelta(double lng, double origin) {
        return SphericalMath.wrap(lng - origin);
    }

    /**
     * True when the polygon has points and its last point is its first.
     */
    public static boolean isClosedPolygon(List<LatLng> polygon) {
        if (polygon.isEmpty())
            return false;
        final LatLng first = polygon.get(0);
        final LatLng last = polygon.get(polygon.size() - 1);
        return first.latitude == last.latitude && first.longitude == last.longitude;
    }

    /**
     * Ray casting on latitude and longitude. With includeEdges, a point within 0.1 m of an edge
     * counts as inside.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean includeEdges) {
        final int size = polygon.size();
        if (size == 0)
            return false;
        if (includeEdges && isLocationOnEdge(point, polygon, false, 0.1))
            return true;
        boolean inside = false;
        LatLng prev = polygon.get(size - 1);
        for (LatLng current : polygon) {
            final double lat1 = prev.latitude;
            final double lat2 = current.latitude;
            final double lng1 = lngDelta(prev.longitude, point.longitude);
            final double lng2 = lngDelta(current.longitude, point.longitude);
            if ((lat1 > point.latitude) != (lat2 > point.latitude)) {
                final double lngAtLat = lng1 + (point.latitude - lat1) * (lng2 - lng1) / (lat2 - lat1);
                if (lngAtLat > 0)
                    inside = !inside;
            }
            prev = current;
        }
        return inside;
    }

    /**
     * True when the point is within tolerance meters of an edge of the closed polygon (the last
     * point joins the first).
     */
    public static boolean isLocationOnEdge(LatLng point, List<LatLng> polygon, boolean geodesic, double tolerance) {
        final int size = polygon.size();
        if (size == 0)
            return false;
        LatLng prev = polygon.get(size - 1);
        for (LatLng current : polygon) {
            if (distanceToLine(point, prev, current) <= tolerance)
                return true;
            prev = current;
        }
        return false;
    }

    /**
     * True when the point is within tolerance meters of a segment of the open path (the last
     * point does not join the first).
     */
    public static boolean isLocationOnPath(LatLng point, List<LatLng> path, boolean geodesic, double tolerance) {
        if (path.isEmpty())
            return false;
        LatLng prev = path.get(0);
        for (LatLng current : path) {
            if (distanceToLine(point, prev, current) <= tolerance)
                return true;
            prev = current;
        }
        return false;
    }

    /**
     * Douglas-Peucker: keeps the first and last points and every point farther than tolerance
     * meters from the simplified line.
     */
    public static List<LatLng> simplify(List<LatLng> polyline, double tolerance) {
        final int size = polyline.size();
        if (size < 3)
            return new ArrayList<>(polyline);
        final boolean[] keep = new boolean[size];
        keep[0] = true;
        keep[size - 1] = true;
        simplify(polyline, 0, size - 1, tolerance, keep);
        final List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (keep[i])
                result.add(polyline.get(i));
        }
        return result;
    }

    private static void simplify(List<LatLng> polyline, int first, int last, double tolerance, boolean[] keep) {
        double maxDistance = 0;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            final double distance = distanceToLine(polyline.get(i), polyline.get(first), polyline.get(last));
            if (distance > maxDistance) {
                maxDistance = distance;
                index = i;
            }
        }
        if (index >= 0 && maxDistance > tolerance) {
            keep[index] = true;
            simplify(polyline, first, index, tolerance, keep);
            simplify(polyline, index, last, tolerance, keep);
        }
    }
}
