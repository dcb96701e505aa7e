package com.pelvera.maps.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.collections.MarkerManager;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnMarkerClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.maps.script.MarkerScriptWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.mozilla.javascript.ScriptableObject;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.map.marker.MarkerListAdapter;
import app.page.PageSource;
import app.task.ExecuteSelectedItemTask;
import app.task3.TaskExecutors;
import app.task4.ViewInfo;
import app.tasks.MapMarkersLoadTask;
import app.util.StringUtils;

import maps.MarkerClusterFilter;

import markerdata.MapMarker;

/**
 * The Google map control: the map, a drawer listing its markers, the markers loaded from the
 * property's contents collection and the routes drawn on it. Map objects are touched on the main
 * thread, which the static helpers here hop to.
 */
public final class XoneMapsViewEmbed extends DrawerLayout implements IXoneView, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    public final MapView mapView;
    public final ListView markerListView;
    public final MarkerListAdapter markerAdapter;
    public final app.map.marker.MarkerManager markerLayer;
    /**
     * Routes drawn under each layer id; clearRoutes removes them all.
     */
    public final Map<String, List<Polyline>> routes = new HashMap<>();
    /**
     * Work that needs the map waits here until onMapReady.
     */
    public final List<Runnable> pendingMapTasks = new ArrayList<>();

    public GoogleMap googleMap;
    public MarkerClusterFilter markerManager;
    public IXoneObject dataObject;
    public PageSource propertyHolder;
    public String propName;
    public IXoneCollection collection;
    public Future loadTask;
    public boolean created;
    public boolean zoomToPois = true;

    public XoneMapsViewEmbed(final Context context) {
        super(context);

        mapView = new MapView(context);
        addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        markerAdapter = new MarkerListAdapter(this);
        markerLayer = new app.map.marker.MarkerManager(this);

        markerListView = new ListView(context);
        markerListView.setAdapter(markerAdapter);
        final LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START;
        addView(markerListView, lp);

        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    // region Map

    @Override
    public void onMapReady(final GoogleMap map) {
        googleMap = map;
        markerManager = new MarkerClusterFilter(this);
        map.setOnMarkerClickListener(markerManager);

        final List<Runnable> tasks = new ArrayList<>(pendingMapTasks);
        pendingMapTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Runs now when the map is ready, otherwise once it is.
     */
    public void whenMapReady(final Runnable task) {
        if (googleMap != null) {
            task.run();
        } else {
            pendingMapTasks.add(task);
        }
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public Marker addMarker(final MarkerOptions options) {
        if (googleMap == null) {
            return null;
        }
        return googleMap.addMarker(options);
    }

    public void addRouteOverlay(final String layerId, final Polyline polyline) {
        List<Polyline> layer = routes.get(layerId);
        if (layer == null) {
            layer = new ArrayList<>();
            routes.put(layerId, layer);
        }
        layer.add(polyline);
    }

    public void clearRoutes() {
        for (List<Polyline> layer : routes.values()) {
            for (Polyline polyline : layer) {
                polyline.remove();
            }
        }
        routes.clear();
    }

    public boolean isZoomToPoisEnabled() {
        return zoomToPois;
    }

    /**
     * Moves the camera so every given position shows, with 50 px of padding.
     */
    public void zoomToBoundsInternal(final List positions) {
        if (positions == null || positions.isEmpty() || googleMap == null) {
            return;
        }
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Object position : positions) {
            if (position != null) {
                builder.include((LatLng) position);
            }
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    /**
     * First match of the platform geocoder, or null when there is none or it fails.
     */
    public LatLng geocodeAddress(final String address) {
        if (TextUtils.isEmpty(address) || !Geocoder.isPresent()) {
            return null;
        }
        try {
            final List<Address> addresses = new Geocoder(getContext()).getFromLocationName(address, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A tap on a marker of the list selects its object, running the contents' selecteditem
     * handler as a list would. Other markers keep the map's default behaviour.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        final MapMarker data = findMarkerData(marker);
        if (data == null || data.getDataObject() == null || !(getContext() instanceof ActivityHost2)) {
            return false;
        }
        new ExecuteSelectedItemTask((ActivityHost2) getContext(), data.getDataObject()).runSeriallyAsyncTask();
        return true;
    }

    public MapMarker findMarkerData(final Marker marker) {
        for (int i = 1; i < markerAdapter.getCount(); i++) {
            final MapMarker data = markerAdapter.getItem(i);
            if (marker.getId().equals(data.getMarkerId())) {
                return data;
            }
        }
        return null;
    }

    public void hideMarkerList() {
        closeDrawer(Gravity.START);
    }

    public void reportError(final Throwable t) {
        if (getContext() instanceof ErrorReporter) {
            ((ErrorReporter) getContext()).logError(t);
            return;
        }
        t.printStackTrace();
    }

    // endregion

    // region Data

    /**
     * Shows the points MapViewButton hands to the full screen map: "lat##lng" coordinates or, when
     * absent, the geocoded address, and a description ending in "##ID##" and the object id.
     */
    public void applyItemData(final String propName, final String contentName, final List<String> descriptions,
                              final List<String> coords, final List<String> addresses, final String markerIcon) {
        this.propName = propName;
        File iconFile = null;
        if (!TextUtils.isEmpty(markerIcon) && getContext().getApplicationContext() instanceof AppContext) {
            final IXoneApp app = ((AppContext) getContext().getApplicationContext()).getXoneApp();
            final String path = app == null ? null : Utils.resolvePath(app.getApplicationName(), app.getAppPath(), markerIcon, false, 2);
            if (!TextUtils.isEmpty(path)) {
                iconFile = new File(path);
            }
        }

        final List<MapMarker> items = new ArrayList<>();
        for (int i = 0; i < descriptions.size(); i++) {
            final String coord = i < coords.size() ? coords.get(i) : null;
            final String address = i < addresses.size() ? addresses.get(i) : null;
            LatLng position = null;
            if (!TextUtils.isEmpty(coord) && coord.contains("##")) {
                final String[] parts = coord.split("##");
                position = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } else if (!TextUtils.isEmpty(address)) {
                position = geocodeAddress(address);
            }
            if (position == null) {
                continue;
            }
            String description = descriptions.get(i);
            final int idMark = description == null ? -1 : description.indexOf("##ID##");
            if (idMark >= 0) {
                description = description.substring(0, idMark);
            }
            items.add(new MapMarker(null, address, position, iconFile, null, 0, 0, null, description));
        }

        whenMapReady(() -> {
            for (MapMarker item : items) {
                markerLayer.addMarker(item);
                markerAdapter.addMarkerData(item);
            }
            markerAdapter.notifyDataSetChanged();
            if (zoomToPois) {
                zoomToBoundsInternal(markerAdapter.getPositions());
            }
        });
    }

    public String getStringProperty(final String name, final String defaultValue) {
        if (dataObject == null || TextUtils.isEmpty(propName)) {
            return defaultValue;
        }
        try {
            final String value = dataObject.FieldPropertyValue(propName, name);
            return TextUtils.isEmpty(value) ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Loads the markers of the contents collection in the background, replacing the earlier ones.
     */
    public void loadMarkers() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        final String contents = getStringProperty("contents", null);
        if (TextUtils.isEmpty(contents)) {
            return;
        }
        collection = dataObject.Contents(contents);
        if (collection == null) {
            throw new IllegalArgumentException("Collection " + contents + " not found");
        }
        final boolean skipMissing = StringUtils.parseBoolean(getStringProperty("ignore-geocoding-errors", null), false);
        whenMapReady(() -> {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new MapMarkersLoadTask(this, markerLayer, markerAdapter, collection, skipMissing)
                    .runSeriallyAsyncTask();
        });
    }

    // endregion

    // region IXoneView

    @Override
    public void createView(Context context, AppContext appContext, WebViewHost host, IXoneObject dataObject, PageSource propertyHolder,
                           Boolean isXTabOrSection, Boolean isSubSection, Boolean absoluteContents, Boolean isEnabled,
                           PropertyNamed cssItem, int defaultWidth, int defaultHeight, int maxWidth, int maxHeight,
                           int minZoomIconWidth, List<ViewInfo> actionEvents, int minZoomIconHeight, int maxZoomIconWidth) {
        this.dataObject = dataObject;
        this.propertyHolder = propertyHolder;
        this.propName = propertyHolder.getProperty().getName();
        setTag(propName);
        zoomToPois = StringUtils.parseBoolean(getStringProperty("zoom-to-pois", null), true);
        loadMarkers();
        created = true;
    }

    @Override
    public void Refresh(Context context, AppContext appContext, WebViewHost host, IXoneObject dataObject, PageSource propertyHolder,
                        Boolean isEnabled, PropertyNamed cssItem, int defaultWidth, int defaultHeight, int maxWidth,
                        int maxHeight, int minZoomIconWidth, List<ViewInfo> actionEvents, int minZoomIconHeight, int maxZoomIconWidth) {
        if (!created) {
            createView(context, appContext, host, dataObject, propertyHolder, false, false, false, isEnabled, cssItem,
                    defaultWidth, defaultHeight, maxWidth, maxHeight, minZoomIconWidth, actionEvents, minZoomIconHeight, maxZoomIconWidth);
            return;
        }
        this.dataObject = dataObject;
        loadMarkers();
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    // endregion

    // region Map thread

    public static void runOnMapThread(final Runnable task) {
        TaskExecutors.runAndWait(task);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callOnMapThread(final Callable<T> task) {
        return (T) TaskExecutors.callAndWait(task);
    }

    public static <T> T runOnMapThreadWithResult(final Callable<T> task) {
        return callOnMapThread(task);
    }

    /**
     * Runs the marker's click callback with the map's data object as "self".
     */
    public static Object forwardMarkerClick(final XoneMapsViewEmbed view, final MarkerScriptWrapper markerScript) {
        if (markerScript.hasCallback()) {
            markerScript.invokeCallback(view.getDataObject());
        }
        return null;
    }

    /**
     * Calls a script function with an onMarkerClick event for the marker and any extra argument,
     * "self" being the given object while it runs.
     */
    public static Object forwardMarkerCallback(final XoneMapsViewEmbed view, final IXoneObject self, final Object function,
                                               final MarkerScriptWrapper markerScript, final Object extraArg) {
        if (function == null) {
            return null;
        }
        final EventOnMarkerClick event = new EventOnMarkerClick(self, markerScript);
        final Object[] args = extraArg == null ? new Object[]{event} : new Object[]{event, extraArg};
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return XOneJavascript.invokeOnObject(function, args);
        }
        final Object previous = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", self);
        try {
            return XOneJavascript.invokeOnObject(function, args);
        } finally {
            ScriptableObject.putProperty(scope, "self", previous);
        }
    }

    /**
     * A tap on a cluster or marker position: the camera zooms in on it and, when the payload is a
     * script function, it is called with the marker id and position.
     */
    public static Object notifyClusterClicked(final XoneMapsViewEmbed view, final String markerId, final double latitude,
                                              final double longitude, final Object payload) {
        runOnMapThread(() -> {
            final GoogleMap map = view.getGoogleMap();
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                        Math.min(map.getMaxZoomLevel(), map.getCameraPosition().zoom + 1)));
            }
        });
        if (payload == null) {
            return null;
        }
        return XOneJavascript.invokeOnObject(payload, markerId, latitude, longitude);
    }

    // endregion
}
