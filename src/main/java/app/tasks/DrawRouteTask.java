/*
 * Fetches route points from RouteSegmentsProvider and draws them on a map view as one polyline per
 * consecutive pair of points. call() first fills a null origin from the map's current location
 * through TaskExecutors.callAndWait. It then takes the country from the app locale, fetches the
 * points, and draws them through TaskExecutors.runAndWait. The map view is held weakly and counts
 * as gone once its hosting ActivityHost2 is closing, and call() then stops without drawing. The
 * remaining AsyncJob methods hand the task to TaskRunner.
 */
package app.tasks;

import routes.LatLngProperty;
import routes.RouteSegmentsProvider;
import routes.TravelMode;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.PolylineOptions;

import app.task3.AsyncJob;
import app.task3.TaskExecutors;
import app.task3.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ActivityHost2;

/**
 * Draws route between waypoints
 */
public final class DrawRouteTask implements AsyncJob {

    /**
     * Read from the map view's context in the constructor; a null or empty key makes construction
     * throw.
     */
    public final String apiKey;
    public final List patterns;
    /**
     * The full list, endpoints included, from the first constructor; an empty list from the
     * second.
     */
    public final List waypoints;
    public final LatLng destination;
    public final TravelMode travelMode;
    public final int color;
    public final float width;
    public final boolean geodesic;
    public final String layerId;
    /**
     * Weak, so the task does not keep the map view reachable; read only through getEmbed.
     */
    public final WeakReference embedRef;

    /**
     * Not final because call() replaces a null origin with the device location, which may itself
     * stay null.
     */
    public LatLng origin;

    /**
     * Creates a new DrawRouteTask instance
     */
    public DrawRouteTask(XoneMapsViewEmbed vParentMap, List lstWaypoints,
                         TravelMode enumTravelMode, int intColor,
                         float floatWidth, boolean booGeodesic, String idLayer, List patternList) {
        if (vParentMap == null) {
            throw new NullPointerException("vParentMap == null");
        }

        if (lstWaypoints == null) {
            throw new NullPointerException("lstWaypoints == null");
        }

        embedRef = new WeakReference<>(vParentMap);
        waypoints = lstWaypoints;
        // The list must be non-empty, or get(0) throws IndexOutOfBoundsException. With a single
        // waypoint, origin and destination are the same point.
        origin = (LatLng) waypoints.get(0);
        destination = (LatLng) waypoints.get(waypoints.size() - 1);
        travelMode = enumTravelMode;
        color = intColor;
        width = floatWidth;
        geodesic = booGeodesic;
        layerId = idLayer;
        patterns = patternList;
        // Looked up after every field is set; a missing key throws IllegalArgumentException, so no
        // task exists without one.
        apiKey = LatLngProperty.getApiKey(vParentMap.getContext());
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Google Maps browser API key not found. " +
                    "Please configure it in license.ini with key GoogleMapsBrowserApiKey");
        }
    }

    /**
     * Creates a new DrawRouteTask instance
     */
    public DrawRouteTask(XoneMapsViewEmbed vParentMap, LatLng latLngOrigin, LatLng latLngDestination,
                         TravelMode enumTravelMode, int intColor, float floatWidth,
                         boolean booGeodesic, String idLayer, List patternList) {
        // Only the map and destination are checked; a null origin is allowed and resolved in
        // call().
        if (vParentMap == null) {
            throw new NullPointerException("vParentMap == null");
        }

        if (latLngDestination == null) {
            throw new NullPointerException("latLngDestination == null");
        }

        embedRef = new WeakReference<>(vParentMap);
        // An empty list rather than null is passed on as waypoints.
        waypoints = new ArrayList<>();
        origin = latLngOrigin;
        destination = latLngDestination;
        travelMode = enumTravelMode;
        color = intColor;
        width = floatWidth;
        geodesic = booGeodesic;
        layerId = idLayer;
        patterns = patternList;
        apiKey = LatLngProperty.getApiKey(vParentMap.getContext());
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Google Maps browser API key not found. " +
                    "Please configure it in license.ini with key GoogleMapsBrowserApiKey");
        }
    }

    @Override
    public Void call() {

        // The thread is renamed and its name is not restored afterwards.
        Thread.currentThread().setName("DrawRouteTask");

        // Only a null origin triggers the location lookup; if the map is gone or closing, the task
        // ends with nothing drawn.
        if (origin == null) {
            XoneMapsViewEmbed vParentMap = getEmbed();
            if (vParentMap == null) {
                return null;
            }

            // The lambda returns the map's my-location fix, or null. With no fix and both the GPS
            // and network providers off, it shows a toast and opens the location settings screen,
            // leaving origin null.
            origin = (LatLng) TaskExecutors.callAndWait(() -> {
                GoogleMap mapView = vParentMap.getGoogleMap();
                if (mapView != null) {
                    Location location = mapView.getMyLocation();
                    if (location != null) {
                        return new LatLng(location.getLatitude(), location.getLongitude());
                    } else {
                        final Context context = vParentMap.getContext().getApplicationContext();
                        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager != null &&
                                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                            Utils.showToastShort(context, "Por favor active los ajustes de localización en su dispositivo");

                            Intent mapIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The activity is started from the application context, which Android
                            // only allows with FLAG_ACTIVITY_NEW_TASK.
                            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(mapIntent);
                        }
                    }
                }

                return null;
            });
        }

        // Retrieves country code from the current configuration locale
        final Locale locale = getLocale();
        // A missing map, configuration or locale ends the task before any fetch.
        if (locale == null) {
            return null;
        }

        final String countryCode = locale.getCountry();

        // origin may still be null here when no location was found; fetchSegments receives it as
        // is.
        final List listPoints = RouteSegmentsProvider.fetchSegments(apiKey, countryCode, travelMode, geodesic, waypoints, origin, destination);

        // The map is looked up again after the fetch because it may have closed meanwhile; an
        // empty point list draws nothing.
        final XoneMapsViewEmbed vParentMap = getEmbed();
        if (vParentMap != null && !listPoints.isEmpty()) {

            // Then, draws the segments
            TaskExecutors.runAndWait(() -> drawSegments(listPoints, vParentMap));

        }

        return null;
    }

    /**
     * Together with the methods below, this forms the chain map view to context to application
     * context to resources to configuration to locale; each step returns null when the previous
     * one did.
     */
    public final Context getAppContext() {
        Context context = getEmbedContext();
        if (context == null) {
            return null;
        }

        return context.getApplicationContext();
    }

    private Context getEmbedContext() {
        View v = getEmbed();
        if (v == null) {
            return null;
        }

        return v.getContext();
    }

    public final Configuration getConfiguration() {
        Resources res = getResources();
        if (res == null) {
            return null;
        }

        return res.getConfiguration();
    }

    public final Locale getLocale() {
        Configuration configuration = getConfiguration();
        if (configuration == null) {
            return null;
        }

        Locale locale;
        // From API 24 the first entry of the locale list is used; older versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {

            locale = configuration.locale;
        }
        return locale;
    }

    /**
     * Returns null both when the view was collected and when its ActivityHost2 host is closing, so
     * callers treat a closing screen like a missing one.
     */
    public final XoneMapsViewEmbed getEmbed() {
        XoneMapsViewEmbed vParentMap = (XoneMapsViewEmbed) embedRef.get();
        if (vParentMap == null) {
            return null;
        }

        Context context = vParentMap.getContext();
        if (context instanceof ActivityHost2) {
            if (((ActivityHost2) context).isClosing()) {
                return null;
            }
        }
        return vParentMap;
    }

    public final Resources getResources() {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        return context.getResources();
    }

    /**
     * Add polylines according to the segments in the list
     */
    public final void drawSegments(List segments, XoneMapsViewEmbed vParentMap) {
        // n points give n-1 polylines joining point i to i+1; for example 4 points draw 3 lines,
        // and 0 or 1 point draws none.
        for (int i = 0; i < segments.size() - 1; i++) {
            LatLng latLngStart = (LatLng) segments.get(i);
            LatLng latLngEnd = (LatLng) segments.get(i + 1);

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.add(latLngStart, latLngEnd);
            polylineOptions.width(5);
            polylineOptions.color(color);
            // This replaces the width(5) set two lines above, so the configured width is the one
            // used.
            polylineOptions.width(width);
            polylineOptions.geodesic(geodesic);
            if (patterns != null) {
                polylineOptions.pattern(patterns);
            }

            // The map is fetched again for each segment, and a segment is skipped when it is null.
            GoogleMap vMapView = vParentMap.getGoogleMap();
            if (vMapView != null) {
                // Every segment of this route is added under the same layerId.
                vParentMap.addRouteOverlay(layerId, vMapView.addPolyline(polylineOptions));
            }
        }
    }

    public Future execute() {
        // Runs on the parallel executor; runSerially and runSeriallyAsyncTask use serial executors
        // instead.
        return TaskRunner.runOnParallelExecutor(this);
    }

    @Override
    public void onPostExecute(Object result) {
        TaskRunner.publishResult(this, result);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... args) {
        TaskRunner.publishProgress(this, args);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
