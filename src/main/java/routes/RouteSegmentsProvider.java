package routes;

import app.util.JsonUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Google Directions API: the points of the first route, from its encoded overview
 * polyline.
 */
public abstract class RouteSegmentsProvider {

    public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";

    public static String toParam(final LatLng point) {
        return String.format(Locale.US, "%.6f,%.6f", point.latitude, point.longitude);
    }

    public static String buildUrl(final String apiKey, final String countryCode, final TravelMode travelMode,
                                  final List waypoints, final LatLng origin, final LatLng destination) {
        final StringBuilder sb = new StringBuilder(directionsUrl);
        sb.append("?origin=").append(toParam(origin));
        sb.append("&destination=").append(toParam(destination));
        if (travelMode != null) {
            sb.append("&mode=").append(travelMode.getValue());
        }
        // The first and last waypoints are the origin and the destination; the others are stops.
        if (waypoints != null && waypoints.size() > 2) {
            final StringBuilder stops = new StringBuilder();
            for (int i = 1; i < waypoints.size() - 1; i++) {
                if (stops.length() > 0) {
                    stops.append('|');
                }
                stops.append(toParam((LatLng) waypoints.get(i)));
            }
            sb.append("&waypoints=").append(URLEncoder.encode(stops.toString(), StandardCharsets.UTF_8));
        }
        if (countryCode != null && !countryCode.isEmpty()) {
            sb.append("&region=").append(countryCode.toLowerCase(Locale.US));
        }
        sb.append("&key=").append(URLEncoder.encode(apiKey, StandardCharsets.UTF_8));
        return sb.toString();
    }

    /**
     * Returns an empty list when the origin is unknown, the service cannot be reached or it finds
     * no route. The polylines are drawn geodesic by the caller.
     */
    public static List fetchSegments(final String apiKey, final String countryCode, final TravelMode travelMode,
                                     final boolean geodesic, final List waypoints, final LatLng origin, final LatLng destination) {
        final List points = new ArrayList();
        if (origin == null || destination == null) {
            return points;
        }
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl(apiKey, countryCode, travelMode, waypoints, origin, destination)).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return points;
            }
            is = connection.getInputStream();
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            for (int count; (count = is.read(buf)) != -1; ) {
                os.write(buf, 0, count);
            }
            final JSONObject json = JsonUtils.parseJsonObjectOrNull(new String(os.toByteArray(), StandardCharsets.UTF_8));
            if (json == null || !"OK".equals(json.optString("status"))) {
                return points;
            }
            final JSONArray routes = json.optJSONArray("routes");
            if (routes == null || routes.length() == 0) {
                return points;
            }
            final JSONObject overview = routes.getJSONObject(0).optJSONObject("overview_polyline");
            if (overview != null) {
                points.addAll(PolyUtil.decode(overview.getString("points")));
            }
            return points;
        } catch (IOException | org.json.JSONException e) {
            e.printStackTrace();
            return points;
        } finally {
            Utils.closeQuietly(is);
            Utils.disconnectQuietly(connection);
        }
    }
}
