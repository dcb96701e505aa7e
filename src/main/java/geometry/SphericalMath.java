package geometry;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Distances, headings, offsets, lengths and areas on a sphere of the mean Earth radius. Angles
 * are in degrees, distances in meters and areas in square meters.
 */
public final class SphericalMath {

    public static final double EARTH_RADIUS = 6371009;

    private SphericalMath() {
    }

    /**
     * Initial heading from one point to another, in degrees clockwise from north, in [-180, 180).
     */
    public static double computeHeading(LatLng from, LatLng to) {
        final double lat1 = Math.toRadians(from.latitude);
        final double lat2 = Math.toRadians(to.latitude);
        final double dLng = Math.toRadians(to.longitude - from.longitude);
        final double heading = Math.toDegrees(Math.atan2(
                Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        return wrap(heading);
    }

    /**
     * The point reached by going distance meters from a point with the given heading.
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        final double angle = distance / EARTH_RADIUS;
        final double bearing = Math.toRadians(heading);
        final double lat1 = Math.toRadians(from.latitude);
        final double lng1 = Math.toRadians(from.longitude);
        final double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle) + Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing));
        final double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), wrap(Math.toDegrees(lng2)));
    }

    /**
     * Great-circle distance between two points (haversine).
     */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        return EARTH_RADIUS * centralAngle(from, to);
    }

    /**
     * Length of a path: the sum of the distances between consecutive points.
     */
    public static double computeLength(List<LatLng> path) {
        double length = 0;
        for (int i = 1; i < path.size(); i++)
            length += computeDistanceBetween(path.get(i - 1), path.get(i));
        return length;
    }

    /**
     * Area of the closed polygon through the points (the last point joins the first).
     */
    public static double computeArea(List<LatLng> path) {
        return Math.abs(computeSignedArea(path));
    }

    /**
     * Positive for counter-clockwise polygons. Sums, for each edge, the spherical area between
     * the edge and the equator.
     */
    public static double computeSignedArea(List<LatLng> path) {
        final int size = path.size();
        if (size < 3)
            return 0;
        double total = 0;
        LatLng prev = path.get(size - 1);
        for (LatLng point : path) {
            final double lng1 = Math.toRadians(prev.longitude);
            final double lng2 = Math.toRadians(point.longitude);
            final double lat1 = Math.toRadians(prev.latitude);
            final double lat2 = Math.toRadians(point.latitude);
            double dLng = lng2 - lng1;
            if (dLng > Math.PI)
                dLng -= 2 * Math.PI;
            else if (dLng < -Math.PI)
                dLng += 2 * Math.PI;
            total += dLng * (2 + Math.sin(lat1) + Math.sin(lat2));
            prev = point;
        }
        return -total * EARTH_RADIUS * EARTH_RADIUS / 2;
    }

    /**
     * Angle at the center of the sphere between two points, in radians.
     */
    static double centralAngle(LatLng from, LatLng to) {
        final double lat1 = Math.toRadians(from.latitude);
        final double lat2 = Math.toRadians(to.latitude);
        final double dLat = lat2 - lat1;
        final double dLng = Math.toRadians(to.longitude - from.longitude);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Brings an angle in degrees into [-180, 180).
     */
    static double wrap(double degrees) {
        return ((degrees + 180) % 360 + 360) % 360 - 180;
    }
}
