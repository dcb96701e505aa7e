/*
 * Fetches a route from an HTTP routing service as three blocking GET requests. routeBetween checks
 * its input, then calls fetchNearest once for each endpoint to map it to a graph vertex, then
 * passes both vertex ids to route. route converts the returned GeoJSON feature collection into a
 * RouteResult. Each request opens its own connection, rejects non-200 status and empty bodies, and
 * releases the stream and connection in finally. Checked I/O and JSON failures are rethrown
 * through Throwables.propagate.
 */
package app.map3;

import android.text.TextUtils;

import org.osmdroid.util.GeoPoint;
import app.routing.NearestVertex;
import app.routing.RouteResult;

import app.error.Throwables;
import com.pelvera.android.utils.Utils;

import app.util.JsonUtils;

import app.routing.geojson.FeatureCollection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RoutingApi {

    /**
     * Second step of routeBetween: requests the route between two vertex ids in GeoJSON form.
     */
    public static RouteResult route(String url, NearestVertex source, NearestVertex target) {
        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            String baseUrl = url.endsWith("/") ? url : (url + '/');
            StringBuilder builder = new StringBuilder();
            builder.append(baseUrl);
            builder.append("?cmd=fr&source=");
            builder.append(source.getId());
            builder.append("&target=");
            builder.append(target.getId());
            builder.append("&findShortestPath=false&ignoreRestrictions=false&ignoreOneWays=false");
            builder.append("&routerId=0&heuristicFactor=0.0&maxCost=0.0&hull=false&format=geojson");

            String routeUrl = builder.toString();

            URL realUrl = new URL(routeUrl);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            // Throws for any status other than 200 before the body is read.
            GeoUtils.checkResponse(connection);

            is = connection.getInputStream();

            // The buffer starts empty and grows; the whole body is read up to end of stream before
            // decoding.
            ByteArrayOutputStream os = new ByteArrayOutputStream(0);
            byte[] buf = newBuffer();

            for (int count; (count = is.read(buf)) != -1;) {
                os.write(buf, 0, count);
            }

            byte[] arr = os.toByteArray();
            // An empty body is rejected here, before it can reach the JSON parser.
            if (arr == null || arr.length == 0) {
                throw new IOException("Empty byte array response from server");
            }

            String geoJson = decodeUtf8(arr);

            if (TextUtils.isEmpty(geoJson)) {
                throw new IOException("Empty response from server");
            }

            // A body that is not a JSON object gives null here and is reported together with the
            // full response text.
            JSONObject json = JsonUtils.parseJsonObjectOrNull(geoJson);

            if (json == null) {
                throw new IOException("Invalid response from server: " + geoJson);
            }

            FeatureCollection collection = new FeatureCollection(json);
            return collection.toRoute();
        }
        catch (IOException | JSONException e) {
            throw Throwables.propagate(e);
        }
        finally {
            // Runs on success and on failure, so each call releases its own stream and connection.
            Utils.closeQuietly(is);
            Utils.disconnectQuietly(connection);
        }
    }

    /**
     * Malformed UTF-8 sequences become replacement characters instead of throwing.
     */
    public static String decodeUtf8(byte[] arr) {
        return new String(arr, StandardCharsets.UTF_8);
    }

    /**
     * A new 8192-byte read buffer for each request.
     */
    public static byte[] newBuffer() {
        return new byte[8192];
    }

    /**
     * First step of routeBetween: asks the service for the vertex nearest to a point and builds a
     * NearestVertex from the response text.
     */
    public static NearestVertex fetchNearest(String url, GeoPoint point) {
        InputStream is = null;
        HttpURLConnection connection = null;

        double lat = point.getLatitude();
        double lng = point.getLongitude();

        try {
            String baseUrl = url.endsWith("/") ? url : (url + '/');
            StringBuilder builder = new StringBuilder();
            builder.append(baseUrl);
            builder.append("?cmd=fv&lat=");
            // Coordinates are written with Double.toString, so 40.4 appears as "40.4", but very
            // small values use exponent form such as 1.0E-5.
            builder.append(lat);
            builder.append("&lon=");
            builder.append(lng);

            String findUrl = builder.toString();

            URL realUrl = new URL(findUrl);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            GeoUtils.checkResponse(connection);

            is = connection.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream(0);
            byte[] buf = newBuffer();

            for (int count; (count = is.read(buf)) != -1;) {
                os.write(buf, 0, count);
            }

            byte[] arr = os.toByteArray();
            if (arr == null || arr.length == 0) {
                throw new IOException("Empty byte array response from server");
            }

            String jsonVertex = decodeUtf8(arr);

            if (TextUtils.isEmpty(jsonVertex)) {
                throw new IOException("Empty response from server");
            }

            return new NearestVertex(jsonVertex);
        }
        catch (IOException e) {
            throw Throwables.propagate(e);
        }
        finally {
            Utils.closeQuietly(is);
            Utils.disconnectQuietly(connection);
        }
    }

    /**
     * Checks input before any network use: an empty or null URL throws IllegalArgumentException,
     * and out-of-range coordinates throw from checkPoint. Both vertex lookups must finish before
     * route, because route needs their ids.
     */
    public static RouteResult routeBetween(String url, GeoPoint source, GeoPoint target) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Empty base URL");

        GeoUtils.checkPoint(source);
        GeoUtils.checkPoint(target);

        NearestVertex sourceVertex = fetchNearest(url, source);
        NearestVertex targetVertex = fetchNearest(url, target);

        return route(url, sourceVertex, targetVertex);
    }

}
