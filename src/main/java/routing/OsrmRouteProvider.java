package routing;

import android.content.Context;

import app.map3.PolylineCodec;
import app.routing.RouteResult;
import app.util.JsonUtils;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * Client of an OSRM route service (API v1): baseUrl + mode + "/" + lon,lat;lon,lat with the full
 * route geometry as an encoded polyline.
 */
public final class OsrmRouteProvider {

    public final Context context;
    public final String baseUrl;
    public final String userAgent;
    public final String mode;

    public OsrmRouteProvider(final Context context, final String baseUrl, final String userAgent, final String mode) {
        this.context = context;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.userAgent = userAgent;
        this.mode = mode;
    }

    public String buildUrl(final List<GeoPoint> points) {
        final StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(mode).append('/');
        for (int i = 0; i < points.size(); i++) {
            final GeoPoint p = points.get(i);
            if (i > 0) {
                sb.append(';');
            }
            sb.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        sb.append("?alternatives=false&overview=full&geometries=polyline");
        return sb.toString();
    }

    /**
     * Returns null when the server cannot be reached or finds no route.
     */
    public RouteResult getRoute(final List<GeoPoint> points) {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl(points)).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            is = connection.getInputStream();
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            for (int count; (count = is.read(buf)) != -1; ) {
                os.write(buf, 0, count);
            }
            final JSONObject json = JsonUtils.parseJsonObjectOrNull(new String(os.toByteArray(), StandardCharsets.UTF_8));
            if (json == null || !"Ok".equals(json.optString("code"))) {
                return null;
            }
            final JSONArray routes = json.optJSONArray("routes");
            if (routes == null || routes.length() == 0) {
                return null;
            }
            final JSONObject route = routes.getJSONObject(0);
            final RouteResult result = new RouteResult();
            result.points.addAll(PolylineCodec.decodePolyline(route.getString("geometry")));
            // OSRM gives metres and seconds; the length is kept in kilometres.
            result.totalLength = route.optDouble("distance", 0) / 1000.0;
            result.duration = route.optDouble("duration", 0);
            result.bounds = BoundingBox.fromGeoPoints(result.points);
            result.code = 0;
            return result;
        } catch (IOException | org.json.JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            Utils.closeQuietly(is);
            Utils.disconnectQuietly(connection);
        }
    }
}
