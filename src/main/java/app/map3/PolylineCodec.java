/*
 * Decodes encoded polyline strings into osmdroid GeoPoints. Each coordinate is a sign-folded delta
 * read in 5-bit groups, one character per group, and running sums turn the deltas into absolute
 * values. decodePolyline returns a new list at a fixed 1e-5 degree scale. decodeGeometry appends
 * to a caller's list, with a configurable scale and an optional third value per point used as
 * altitude.
 */
package app.map3;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class PolylineCodec {

    /**
     * Decodes a string in the Encoded Polyline Algorithm Format into a list of points.
     */
    public static List decodePolyline(String polyline) {
        // Same decoding as GeoUtils.decodePolyline: result starts at 1 and 64 is subtracted per
        // character so that the continuation bits cancel out.
        int lat = 0, lng = 0;
        List points = new ArrayList();
        for (int i = 0, len = polyline.length(); i < len;) {
            int b, shift = 0, result = 1;
            do {
                b = polyline.charAt(i++) - 63 - 1;
                result += b << shift;
                shift += 5;
            }
            while (b >= 0x1f);

            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 1;
            shift = 0;
            do {
                b = polyline.charAt(i++) - 63 - 1;
                result += b << shift;
                shift += 5;
            }
            while (b >= 0x1f);

            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // Coordinates are encoded as 1e5 times their value
            points.add(new GeoPoint(lat * 1e-5, lng * 1e-5));
        }
        return points;
    }

    /**
     * Decodes an encoded path into the given list, scaling coordinates by precision / 1e6 and
     * optionally reading a third value per point as elevation.
     */
    public static void decodeGeometry(List path, String encodedPath, int precision, boolean useElevationEncoding) {
        int len = encodedPath.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        int z = 0; // For possible elevation information.

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;

            // Each group ORs in the low 5 bits of the character minus 63; a value of 0x20 or more
            // means another group follows.
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            // Sign decoding: an odd result is negative, so result 3 gives ~1 = -2 and result 4
            // gives 2.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;

            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // The third group exists only when elevation encoding is on; reading it when it is
            // absent would shift every following point.
            if (useElevationEncoding) {
                result = 0;
                shift = 0;

                do {
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                }
                while (b >= 0x20);

                z += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }

            // The scale is precision / 1e6: precision 10 gives the usual 1e-5 degrees, and
            // precision 1 gives 1e-6.
            double latD = lat * precision / 1E6;
            double lngD = lng * precision / 1E6;
            // Integer division drops fractions, e.g. z of 1234 becomes altitude 12; without
            // elevation encoding z stays 0.
            int z2 = z / 100;

            GeoPoint point = new GeoPoint(latD, lngD, z2);
            // Points are appended, so whatever the list already held stays in front.
            path.add(point);
        }
    }

}
