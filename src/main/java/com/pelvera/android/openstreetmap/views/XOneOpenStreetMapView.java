/*
 * Hosts an osmdroid map inside a drawer layout and exposes script-callable methods that draw
 * markers, lines, areas, routes, KML and GeoJSON layers and WMS tiles on it. The drawer's side
 * panel is a list of points of interest. createView runs initViews, then initialize, which reads
 * the bound property's attributes and calls setupMap to build the MapView and its built-in
 * overlays, load markers and fire the map-ready event. Later Refresh calls go to refreshMap, which
 * strips the drawn overlays and re-adds stored items from the routes, lines, markers, areas and
 * polylines maps. Overlays are inserted at positions derived from LayerType ordinals through
 * addOverlayAtLayer. Script calls may arrive off the UI thread, so many entry points check
 * Utils.isMainThread and otherwise post their work.
 */
package com.pelvera.android.openstreetmap.views;

import static app.javascript.ScriptUtils.getArrayOr;
import static app.javascript.ScriptUtils.getBoolean;
import static app.javascript.ScriptUtils.getColor;
import static app.javascript.ScriptUtils.getDouble;
import static app.javascript.ScriptUtils.getFloat;
import static app.javascript.ScriptUtils.getInt;
import static app.javascript.ScriptUtils.getRaw;
import static app.javascript.ScriptUtils.getRawOr;
import static app.javascript.ScriptUtils.getStringOr;
import static app.javascript.ScriptUtils.putDouble;
import static app.javascript.ScriptUtils.putFloat;
import static app.javascript.ScriptUtils.putLong;
import static app.javascript.ScriptUtils.requireDouble;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.SumPathEffect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Keep;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.map.MapItemAdapter;

import app.tilecache.CacheManager;
import app.tilecache.CacheManagerCallback;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMapReady;
import com.pelvera.android.script.events.EventOnMapZoomChanged;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.script.runtimeobjects.FutureScriptWrapper;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.compass.CompassOverlay;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import org.osmdroid.api.IMapController;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.ErrorReporter;
import app.core.MapControl;
import app.core.WebViewHost;

import documents.LayerOverlay;
import documents.MapDocument;

import app.error.Throwables;

import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ZoomEvent;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

import app.markers.MapItem;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import app.javascript.JsConversions;

import app.image.ViewLayoutHelper;

import app.map2.MapLifecycleCallbacks;

import app.map3.CirclePathDashEffect;
import app.map3.GeoUtils;
import app.map3.LayerType;
import app.map3.LineStyle;
import app.map3.PolylineCodec;
import app.map3.RoutingApi;

import app.map.script.ScriptMarker;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import app.location.LocationOverlay;

import org.json.JSONException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import app.page.PageSource;

import resources.DefaultIcons;
import resources.Strings;

import routing.OsrmRouteProvider;
import routing.RouteOverlayFactory;
import app.routing.RouteResult;

import app.events.EventArg;

import app.script.ScriptSpec;

import app.task.ExecuteSelectedItemTask;
import app.task.OpenStreetMarkersTask;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import tileprovider.WmsTileProvider;

import tilesource.GoogleTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import tilesource.WmsOptions;

import app.util.ValueConverter;
import app.util.RequestHeaders;
import app.util.StringUtils;

import org.osmdroid.views.Projection;
import org.osmdroid.views.MapView;
import org.osmdroid.views.CustomZoomButtonsController;

/**
 * The view is its own listener for marker clicks and drags, map taps and long presses
 * (MapEventsReceiver), zoom and scroll (MapListener) and the menu button click. Nothing is built
 * in the constructor, so createView must run before any map method is used.
 */
@ScriptAllowed
public final class XOneOpenStreetMapView
        extends DrawerLayout
        implements IXoneView, MapControl, Marker.OnMarkerClickListener, View.OnClickListener, MapEventsReceiver,
        Marker.OnMarkerDragListener, MapListener {

    /**
     * Read from "offline-maps". When true, setupMap disables the data connection, so tiles can
     * only come from the tile cache.
     */
    public boolean
            useOfflineMaps;
    /**
     * When true, createOverlays starts location updates on the user-location overlay as soon as it
     * is built.
     */
    public boolean
            showUserLocation;
    /**
     * Set by updateVisibility from the property's hidden state. refreshMap stops right after
     * updating visibility when it is true, so a hidden map reloads nothing.
     */
    public boolean hidden;
    /**
     * Base directory for the osmdroid cache, resolved against the app's directories. When empty,
     * setupMap uses an "openStreetMap" folder under the app cache dir instead.
     */
    public String
            storagePath;
    /**
     * Icon paths for the user-location overlay, loaded through loadBitmap. If both fail to load,
     * the overlay keeps its own icons.
     */
    public String userLocationIconPath;
    public String directionArrowIconPath;
    /**
     * Forced to true when geocoding is not available on the device. Otherwise it comes from
     * "ignore-geocoding-errors". It is passed to OpenStreetMarkersTask on every marker load.
     */
    public boolean ignoreGeocodingErrors;
    /**
     * Marker anchor as fractions of the icon's width and height, parsed by parseAnchor. The
     * defaults of 0.5 and 1 anchor the icon at its bottom centre. Both values are handed to the
     * marker load task.
     */
    public float
            markerAnchorWidth,
            markerAnchorHeight;
    /**
     * Decides the initial visibility of the user-location overlay in createOverlays. It is read
     * only from "follow-location-on-background".
     */
    public boolean followLocationOnBackground;
    /**
     * One of "always", "never" or "show_and_fade". Any other value falls to the show-and-fade case
     * in setupMap.
     */
    public String zoomButtonsVisibility;
    /**
     * Feeds the drawer's list. addMarkerOverlay appends one MapItem per marker overlay, and
     * onMarkerClick looks items up by marker id.
     */
    public MapItemAdapter poisAdapter;
    /**
     * Kept as Object and created lazily on the first attach. It holds a MapLifecycleCallbacks that
     * is registered with the Application on attach and unregistered on detach.
     */
    public Object lifecycleCallbacks;
    public MapView mapView;
    /**
     * Future of the running marker load. loadMarkers cancels it before starting another, and
     * onDetachedFromWindow cancels and clears it.
     */
    public Future loadTask;
    /**
     * Stays null until createOverlays or enableUserLocation builds it. The location getters return
     * null or false while it is null.
     */
    public LocationOverlay userLocationOverlay;
    /**
     * The optional overlays stay null when they are disabled or hidden. The show and enable
     * methods test for null, so repeated calls do not stack duplicates.
     */
    public RotationGestureOverlay rotationOverlay;
    public MinimapOverlay minimapOverlay;
    public CompassOverlay compassOverlay;
    public ScaleBarOverlay scaleOverlay;
    /**
     * Read from collection properties, not from field properties. autoCreateFill makes setupMap
     * load markers right away, and the repetition flags let the map wrap horizontally and
     * vertically.
     */
    public boolean
            autoCreateFill,
            horizontalMapRepetition,
            verticalMapRepetition;
    /**
     * Encoded polyline whose bounds the map fits once after setup, through a posted
     * applyInitialBounds call.
     */
    public String encodedInitialBounds;
    /**
     * Null when the attributes are absent or unparseable. In that case setupMap keeps the zoom
     * limits set by initMapDefaults.
     */
    public Double
            minZoom, maxZoom;
    /**
     * Reset by initViews and set only at the end of initialize. When the host activity is not a
     * FragmentActivity, initialize returns early and the flag stays false, so the next Refresh
     * rebuilds the view through createView.
     */
    public boolean
            created;
    /**
     * Name of the bound property. It is the key for every attribute read and event lookup, and it
     * is also set as the view's tag.
     */
    public String propName;
    /**
     * Name mapped to an osmdroid tile source by getTileSource.
     */
    public String tileSourceName;
    public WebViewHost pageHost;
    /**
     * The current WMS tile layer and its provider, replaced together by addWmsTileOverlay.
     */
    public TilesOverlay wmsOverlay;
    public MapTileProviderBase wmsTileProvider;
    public IXoneObject dataObject;
    /**
     * Zoom level last seen by onZoom. It is null until the first zoom event, and it lets the
     * script event fire only when the level actually changes.
     */
    public Double lastZoom;
    public PageSource propertyHolder;
    /**
     * Created on the first downloadTiles call and reused for later calls.
     */
    public CacheManager tileDownloader;
    /**
     * Main content of the drawer. It holds the MapView and, when points of interest are shown, the
     * menu button drawn over the map.
     */
    public FrameLayout container;
    /**
     * Becomes the drawer panel once updateLayoutSize gives it START gravity.
     */
    public ListView poiListView;
    public Button menuButton;
    /**
     * Size hints from the host, passed to Utils.parseSizeScaled together with the screen size when
     * the layout is computed.
     */
    public int defaultWidth;
    public int defaultHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * Contents collection of the bound property. It is the marker source, and
     * getCollectionBooleanProperty reads its properties.
     */
    public IXoneCollection collection;
    /**
     * Display and behaviour flags read once in initialize. Later code, such as refreshMap and
     * createOverlays, consults them.
     */
    public boolean
            zoomToUserLocationOnStart,
            zoomToPois,
            showPois,
            clearLinesOnRefresh,
            clearMarkersOnRefresh,
            allowRotate,
            showCompassOverlay,
            showScaleOverlay,
            showMinimapOverlay;

    /**
     * Map of routes, lines, markers, areas and polylines
     */
    public final Map<String, List<Overlay>> routes = new HashMap<>();
    /**
     * Each id keeps a list because registerLine appends. Drawing twice with the same id leaves
     * both lines on the map and both in this list.
     */
    public final Map<String, List<Polyline>> lines = new HashMap<>();
    /**
     * Holds only markers created with persist set to true, keyed by the Marker id. It is a
     * concurrent map, so restoreMarkers' snapshot walk and script-thread puts can overlap.
     */
    public final Map<String, ScriptMarker>
            markers = new ConcurrentHashMap<>();
    /**
     * One area per id. addAreaOnUi takes any old overlay with the same id off the map before
     * storing the new one.
     */
    public final Map<String, PolyOverlayWithIW> areas = new ConcurrentHashMap<>();
    /**
     * Re-added at the Line layer by restorePolylines during a refresh.
     */
    public final Map<String, Polyline> polylines = new ConcurrentHashMap<>();

    /**
     * Only passes the context to DrawerLayout. Child views and the map are created later in
     * createView.
     */
    public XOneOpenStreetMapView(final Context context) {
        super(context);
    }

    /**
     * Copies the keys so callers can remove entries from a plain HashMap while looping over them,
     * as clearAllLines does.
     */
    public static Set<String> copyKeys(Map<String, ?> map) {
        return new HashSet<>(map.keySet());
    }

    /**
     * Unchecked cast of the view's context. Callers cast it further to ActivityHost2 or
     * ErrorReporter, which fails with ClassCastException when the context is not one.
     */
    private <T extends Activity> T getActivity() {

        return (T) getContext();
    }

    private AppContext getApp() {
        return (AppContext) getApplicationContext();
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Returns null until the map and its projection exist. boundsToArray turns null into two 0,0
     * corners, and getMapCenter turns it into 0,0.
     */
    private BoundingBox getBoundsInternal() {

        if (mapView == null) {
            return null;
        }

        final Projection projection = mapView.getProjection();

        if (projection == null) {
            return null;
        }

        return projection.getBoundingBox();
    }

    /**
     * Resolves the contents collection that the markers come from. Both the missing-attribute and
     * missing-collection cases throw, and any failure inside Contents is rethrown through
     * Throwables.propagate.
     */
    private IXoneCollection getContentCollectionInternal() {

        final String contentsName = getContentsName();

        if (TextUtils.isEmpty(contentsName)) {
            throw new IllegalArgumentException("Property " + propName + " in collection " +
                    dataObject.getOwnerCollection().getName() + " has not declared contents attribute");
        }

        try {

            final IXoneCollection coll = dataObject.Contents(contentsName);

            if (coll == null) {
                throw new IllegalArgumentException("Collection " + contentsName + " not found");
            }

            return coll;

        } catch (Exception e) {

            throw Throwables.propagate(e);
        }
    }

    /**
     * A corner radius of 10 px rounds the joints of the outline.
     */
    private static PathEffect getCornerPathEffect() {

        return new CornerPathEffect(10);
    }

    /**
     * Dashes 10 px long with 20 px gaps, starting at phase 0.
     */
    private static PathEffect getDashedPathEffect() {

        return new DashPathEffect(new float[]{10, 20}, 0);
    }

    /**
     * Breaks the path into 20 px segments that are shifted by up to 10 px.
     */
    private static PathEffect getDiscretePathEffect() {

        return new DiscretePathEffect(20, 10);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getContext().getResources()
                .getDisplayMetrics();
    }

    /**
     * CirclePathDashEffect with spacing 40 gives the dotted look.
     */
    private static PathEffect getDottedPathEffect() {

        return new CirclePathDashEffect(40);
    }

    /**
     * SumPathEffect draws the dashed and dotted effects on top of each other.
     */
    private static PathEffect getMixedPathEffect() {

        return new SumPathEffect(getDashedPathEffect(), getDottedPathEffect());
    }

    /**
     * Prefers the script global "self" when it is an IXoneObject, and otherwise uses the bound
     * data object. Callbacks capture this object when they are created, so they later run with the
     * same self.
     */
    private IXoneObject getSelfObject() {

        final ScriptableObject scope = XOneJavascript.getGlobalScope();

        if (scope == null) {

            return dataObject;
        }

        // scope.get returns Scriptable.NOT_FOUND, not null, for a missing name. The instanceof
        // test therefore covers both absence and a wrong type.
        final Object objSelf = scope.get("self");

        if (objSelf instanceof IXoneObject) {

            return (IXoneObject) objSelf;
        }

        return dataObject;
    }

    /**
     * An empty name gives the library's default source, and any unrecognised name gives MAPNIK.
     */
    private ITileSource getTileSource() {

        if (TextUtils.isEmpty(tileSourceName)) {

            return TileSourceFactory.DEFAULT_TILE_SOURCE;
        }

        switch (tileSourceName) {

            case "chart_bundle_wac":
            { return TileSourceFactory.ChartbundleWAC; }
            case "chart_bundle_enrh":
            { return TileSourceFactory.ChartbundleENRH; }
            case "chart_bundle_enrl":
            { return TileSourceFactory.ChartbundleENRL; }
            // Builds a new GoogleTileSource on every call, so the map and the minimap each hold
            // their own instance.
            case "google":
            { return new GoogleTileSource(); }
            case "hikebike":
            { return TileSourceFactory.HIKEBIKEMAP; }
            case "mapnik":
            { return TileSourceFactory.MAPNIK; }
            case "open_sea":
            { return TileSourceFactory.OPEN_SEAMAP; }
            case "open_topo":
            { return TileSourceFactory.OpenTopo; }
            case "public_transport":
            { return TileSourceFactory.PUBLIC_TRANSPORT; }
            case "usgs_sat":
            { return TileSourceFactory.USGS_SAT; }
            case "usgs_topo":
            { return TileSourceFactory.USGS_TOPO; }
            default:
            { return TileSourceFactory.MAPNIK; }
        }
    }

    /**
     * Order matters. Visibility is checked first so a hidden map does no work.
     * removeCustomOverlays then strips everything drawn, and loadMarkers reloads from the
     * collection. Stored items come back only where the clear flags allow it. With the defaults
     * (markers kept, lines cleared), persisted markers return, while routes, lines, polylines and
     * areas stay off the map although they remain in their maps.
     */
    private void refreshMap() {

        updateVisibility();

        if (hidden) {

            return;
        }

        {
            removeCustomOverlays();

            loadMarkers();
        }

        if (!clearMarkersOnRefresh) {

            restoreMarkers();
        }

        if (!clearLinesOnRefresh) {

            {
                restoreRoutes();
                restoreLines();
                restorePolylines();
                restoreAreas();
            }

        }

    }

    /**
     * Needs the view's context to be an Activity.
     */
    private void runOnUi(final Runnable task) {

        getActivity().runOnUiThread(task);
    }

    public final boolean isShowPois() {
        return showPois;
    }

    /**
     * Builds the drawer's children. The container is added first as the full-size content, and the
     * list is added second; updateLayoutSize later gives the list its size and START gravity.
     */
    public final void initViews() {

        // Cleared here so a rebuild that stops early in initialize leaves the view marked as not
        // created.
        created = false;

        final Context context = getContext();

        container = new FrameLayout(context);

        poiListView = new ListView(context);

        poiListView.setBackgroundColor(Color.WHITE);

        poisAdapter = new MapItemAdapter(this);

        poiListView.setAdapter(poisAdapter);
        // The container fills the drawer. The map and the menu button are added into it later.
        addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(poiListView);
    }

    /**
     * Builds a script location object where only latitude and longitude carry data. Altitude,
     * accuracy, bearing, speed and time are all zero.
     */
    public static NativeObject createLocation(
            final double latitude,
            final double longitude) {

        final NativeObject locationObj = new NativeObject();

        putDouble(locationObj, "latitude", latitude);
        putDouble(locationObj, "longitude", longitude);
        putDouble(locationObj, "altitude", 0);
        putFloat(locationObj, "accuracy", 0);
        putFloat(locationObj, "bearing", 0);
        putFloat(locationObj, "speed", 0);
        putLong(locationObj, "time", 0);

        return locationObj;
    }

    /**
     * Returns null for an empty or unknown pattern. When applied through Paint.setPathEffect, null
     * clears any earlier effect, so the outline is drawn solid.
     */
    public static PathEffect createPathEffect(final String pattern) {

        if (TextUtils.isEmpty(pattern)) {

            return null;
        }


        switch (pattern) {

            case "corner":
            { return getCornerPathEffect(); }
            case "dashed":
            { return getDashedPathEffect(); }
            case "dotted":
            { return getDottedPathEffect(); }
            case "mixed":
            { return getMixedPathEffect(); }
            case "discrete":
            { return getDiscretePathEffect(); }
            default:
            { break; }
        }

        return null;
    }

    /**
     * Returns a two-element array: the north-west corner first, then the south-east corner.
     */
    public static NativeArray boundsToArray(final BoundingBox bounds) {

        final double topLeftLat, topLeftLon, bottomRightLat, bottomRightLon;

        // A missing bounding box gives two 0,0 corners instead of null, so scripts always get a
        // two-element array.
        if (bounds == null) {

            topLeftLat = topLeftLon = bottomRightLat = bottomRightLon = 0;
        }
        else {

            topLeftLat = bounds.getLatNorth();
            topLeftLon = bounds.getLonWest();
            bottomRightLat = bounds.getLatSouth();
            bottomRightLon = bounds.getLonEast();
        }

        final Object[] locations = new Object[] {

                createLocation(topLeftLat, topLeftLon),
                createLocation(bottomRightLat, bottomRightLon) };

        return new NativeArray(locations);
    }

    /**
     * An empty array returns false without touching the map. Otherwise the combined bounds of all
     * decoded polylines are fitted with no padding, animated, up to the map's maximum zoom.
     */
    public final boolean zoomToEncodedStrings(final String[] encodedStrs) {

        if (encodedStrs.length == 0) {

            return false;
        }

        final BoundingBox bounds = GeoUtils.boundsOfPolylines(encodedStrs);
        // On the UI thread the zoom runs directly. From any other thread it goes through
        // fitBoundsOnUi, which reports errors through handleError instead of throwing them.
        final boolean isMainThread = Utils.isMainThread();

        final int paddingPixels = 0;

        if (isMainThread) {

            mapView.zoomToBoundingBox(
                    bounds, true, paddingPixels, mapView.getMaxZoomLevel(), null);
        }
        else {

            runOnUi(() -> fitBoundsOnUi(bounds));
        }

        return true;
    }

    /**
     * Resolves the path against the app's name and directory. It returns null when the path is
     * empty or the file is missing, not a regular file or unreadable. decodeFile can also return
     * null for data it cannot decode.
     */
    public final Bitmap loadBitmap(final String fullIconPath) {

        if (TextUtils.isEmpty(fullIconPath)) {

            return null;
        }

        final AppContext app = getApp();

        final File file = Utils.getFileFromPath(
                app.getAppName(), app.getAppPath(), fullIconPath, false, 2);

        if (file == null) {

            return null;
        }

        if (!file.exists() || !file.isFile() || !file.canRead()) {

            return null;
        }

        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Depends on createOverlays having built userLocationOverlay first. The zoom is deferred until
     * the overlay gets its first fix.
     */
    public final void maybeZoomToUserLocation() {

        if (!zoomToUserLocationOnStart) {

            return;
        }

        userLocationOverlay.runWhenFixed(() -> zoomToMyLocationOnUi());
    }

    /**
     * Zooms to level 16 without centring on the latest fix. Errors go to handleError because this
     * runs from the overlay's fix callback, where no caller would catch them.
     */
    public final void zoomToMyLocationOnUi() {

        try {

            zoomToLocation(userLocationOverlay.getLastLocation(), 16.0, false);

        } catch (Exception e) {

            handleError(e);
        }
    }

    public final int dpToPx(final float startDpValue) {

        return GeoUtils.dpToPx(getDisplayMetrics(), startDpValue);
    }

    /**
     * Markers go right after the last Polygon in the list, so areas stay drawn beneath them. For
     * example, with polygons at 3 and 5 the result is 6. When there are no polygons, the Marker
     * layer ordinal is used. The method is synchronized on the same monitor as the add methods, so
     * the index is not computed while another thread inserts.
     */
    public final synchronized int getMarkerLayerIndex() {

        final List<Overlay> overlays = mapView.getOverlays();
        final int overlayCount = overlays.size();

        int lastPosition = -1;

        for (int i = 0; i < overlayCount; i++) {

            final Overlay currOvr = overlays.get(i);

            if (currOvr instanceof Polygon) {

                lastPosition = i;
            }
        }

        if (lastPosition != -1) {

            return lastPosition + 1;
        }

        return app.map3.LayerType.Marker.ordinal();
    }

    public boolean isZoomToPois() {

        return zoomToPois;
    }

    /**
     * Returns false when there is no bound property or when the contents collection declares no
     * "selecteditem" node. Otherwise it runs ExecuteSelectedItemTask serially and returns true,
     * which marks the click as handled.
     */
    public final boolean onPoiSelected(final IXoneObject propHolder) {

        if (TextUtils.isEmpty(propName)) {

            return false;
        }

        final IXoneCollection collPropContents = getContentCollectionInternal();

        if (collPropContents.getProperties()
                .selectNode("selecteditem") == null) {

            return false;
        }

        final ActivityHost2 activity = (ActivityHost2) getActivity();

        new ExecuteSelectedItemTask(activity, propHolder).runSeriallyAsyncTask();

        return true;
    }

    /**
     * Fits bounds with no padding up to the map's maximum zoom. Errors are passed to handleError
     * because the method runs from a posted Runnable.
     */
    public final void fitBoundsOnUi(final BoundingBox bounds) {

        try {

            final MapView mapView = getOpenStreetMap();

            mapView.zoomToBoundingBox(
                    bounds, true, 0, mapView.getMaxZoomLevel(), null);

        }
        catch (Exception ex) {

            handleError(ex);
        }
    }

    /**
     * Uses the library's two-argument zoomToBoundingBox, which animates. Errors go to handleError.
     */
    public final void zoomToBoundsOnUi(final BoundingBox bounds) {

        try {

            getOpenStreetMap().zoomToBoundingBox(bounds, true);

        }
        catch (Exception ex) {

            handleError(ex);
        }
    }

    /**
     * Does nothing when both icons fail to load. Otherwise it sets both icons, even when one of
     * them is null.
     */
    public final void setUserLocationIcons(final LocationOverlay locationOvr) {

        final Bitmap specialIcon, arrowIcon;

        specialIcon = loadBitmap(userLocationIconPath);
        arrowIcon = loadBitmap(directionArrowIconPath);

        if (specialIcon == null &&
                arrowIcon == null) {

            return;
        }

        locationOvr.setIcons(specialIcon, arrowIcon);
    }

    /**
     * Respects the LOCKED_CLOSED mode that initialize sets when points of interest are hidden, so
     * a locked drawer is never opened or closed from script.
     */
    public void closeLeftDrawer() {

        if (getDrawerLockMode(Gravity.START) ==
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {

            return;
        }

        closeDrawer(Gravity.START);
    }

    public final void zoomToOnUi(
            final GeoPoint startGeoPoint,
            final double zoomLevel,
            final boolean center) {

        try {

            zoomToPoint(
                    startGeoPoint, zoomLevel, center);

        } catch (Exception e) {

            handleError(e);
        }
    }

    public final String getStringProperty(final String propName) {

        return getStringPropertyOrDefault(propName, "");
    }

    /**
     * Turns CacheManager callbacks into script calls. Each script function may be null, and a null
     * one is skipped. owner is the self object captured when the download started, and it becomes
     * "self" during each call.
     */
    public static class TileDownloadListener
            implements CacheManagerCallback {

        /**
         * Only used to reach the current activity when a script callback fails.
         */
        public final AppContext app;
        public final Object
                onCompletedFn,
                onProgressUpdatedFn,
                onDownloadStartedFn;

        public final IXoneObject owner;

        public TileDownloadListener(
                final Context context,
                final Object onCompletedFn,
                final Object onProgressUpdatedFn,
                final Object onDownloadStartedFn,
                final IXoneObject owner) {

            app = (AppContext) context.getApplicationContext();

            this.onCompletedFn = onCompletedFn;
            this.onProgressUpdatedFn = onProgressUpdatedFn;
            this.onDownloadStartedFn = onDownloadStartedFn;
            this.owner = owner;
        }

        /**
         * Hands the download result code to the onCompleted function.
         */
        @Override
        public void onTaskComplete(int result) {

            invokeScript(onCompletedFn, result);
        }

        @Override
        public void downloadStarted(int tileCount) {

            invokeScript(onDownloadStartedFn, tileCount);
        }

        /**
         * Passes only the progress and the current zoom level. The zoom range bounds are not
         * forwarded.
         */
        @Override
        public void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax) {

            invokeScript(onProgressUpdatedFn, progress, currentZoomLevel);
        }

        /**
         * Swaps the global "self" to the owner for the duration of the call. The finally block
         * puts the previous value back even when the script throws. Failures are reported rather
         * than rethrown, so an error in a script callback cannot stop the download.
         */
        public final void invokeScript(final Object fn, final Object... args) {

            if (fn == null) {

                return;
            }

            try {

                final ScriptableObject scope = XOneJavascript.getGlobalScope();

                if (scope == null) {

                    XOneJavascript.invokeOnObject(fn, args);

                    return;
                }

                // When there is no global scope, the function runs without any self swap.
                final Object objSelf = ScriptableObject.getProperty(
                        scope, "self");

                ScriptableObject.putProperty(
                        scope, "self", owner);

                try {

                    XOneJavascript.invokeOnObject(fn, args);

                } finally {

                    ScriptableObject.putProperty(
                            scope, "self", objSelf);
                }


            } catch (Exception e) {

                reportError(e);
            }

        }

        /**
         * Logs to the current activity when it is an ErrorReporter. Otherwise it prints the stack
         * trace.
         */
        public void reportError(final Throwable throwable) {

            final FragmentActivity activity = app.getCurrentActivity();

            if (activity instanceof ErrorReporter) {

                ((ErrorReporter) activity).logError(throwable);

                return;
            }

            throwable.printStackTrace();
        }
    }

    /**
     * Iterates over an array copy of the keys and skips ids whose value vanished meanwhile.
     * refreshMap calls this only after removeCustomOverlays, so areas are not inserted into the
     * list twice.
     */
    public final void restoreAreas() {

        if (areas.isEmpty()) {

            return;
        }

        if (mapView == null) {

            return;
        }

        final Set<String> keys = areas.keySet();

        for (String key : keys.toArray(new String[0])) {

            final PolyOverlayWithIW area = areas.get(key);

            if (area == null) {

                continue;
            }

            // Each area is inserted at the Area layer index, below the marker index that
            // getMarkerLayerIndex computes from polygon positions.
            addOverlayAtLayer(app.map3.LayerType.Area, area);
        }
    }

    /**
     * Re-adds every stored line of every id at the Line layer. Ids whose list is missing are
     * skipped.
     */
    public final void restoreLines() {

        if (lines.isEmpty()) {

            return;
        }

        if (mapView == null) {

            return;
        }

        for (String key : lines.keySet()) {

            List<Polyline> lineOverlays = lines.get(key);

            if (lineOverlays == null) {

                continue;
            }

            for (Polyline lineOverlay : lineOverlays) {

                addOverlayAtLayer(app.map3.LayerType.Line, lineOverlay);
            }
        }
    }

    /**
     * Works like restoreAreas, walking a key snapshot and placing each polyline at the Line layer.
     */
    public final void restorePolylines() {

        if (polylines.isEmpty()) {

            return;
        }

        if (mapView == null) {

            return;
        }

        final Set<String> keys = polylines.keySet();

        for (String key : keys.toArray(new String[0])) {

            final Polyline polyOvr = polylines.get(key);

            if (polyOvr == null) {

                continue;
            }

            addOverlayAtLayer(app.map3.LayerType.Line, polyOvr);
        }
    }

    /**
     * Re-adds each route polyline at the Route layer, keeping the order of the per-id lists.
     */
    public final void restoreRoutes() {

        if (routes.isEmpty()) {

            return;
        }

        if (mapView == null) {

            return;
        }

        for (String key : routes.keySet()) {

            final List<Overlay> routeLst = routes.get(key);

            if (routeLst == null) {

                continue;
            }

            for (Overlay route : routeLst) {

                addOverlayAtLayer(app.map3.LayerType.Route, route);
            }
        }
    }

    /**
     * Does nothing without a data object or an "onmapready" handler. Otherwise it queues the
     * handlers serially on the activity's handler, with an event object as the argument "e".
     */
    public final void fireMapReady() {

        if (dataObject == null) {
            return;
        }

        final List<ScriptSpec> evtHolders = dataObject.getEventCallback(
                "onmapready", propName);

        if (evtHolders == null) {

            return;
        }

        final EventOnMapReady evtMapReady = new EventOnMapReady(
                dataObject.getOwnerApp(), dataObject, propName);

        final Object[] args = new Object[] { new EventArg("e", evtMapReady) };
        final ActivityHost2 activity = (ActivityHost2) getActivity();

        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(evtHolders)
                .setArguments(args)
                .build()
                .runSeriallyAsyncTask();
    }

    /**
     * Walks a snapshot of the keys, so entries removed meanwhile do not disturb the loop.
     */
    public final void restoreMarkers() {

        // The key snapshot taken here is the walk the Javadoc above describes.
        final Set<String> keys = markers.keySet();

        for (String key : keys.toArray(new String[0])) {

            final ScriptMarker m = markers.get(key);

            if (m == null) {

                continue;
            }

            // Each re-added marker also goes through addMarkerOverlay, which appends an item to
            // the drawer's list.
            addMarkerOverlay(m.getMarker());
        }
    }

    /**
     * Reads the bound property's attributes into the fields and then builds the map. Missing or
     * empty attributes fall back to the default given in each call.
     */
    public final void initialize() {

        // Needs poiListView from initViews, because the list's width is derived here.
        updateLayoutSize();

        // The collection must be assigned before the getCollectionBooleanProperty calls below,
        // because they return their defaults while it is null.
        collection = getContentCollectionInternal();

        zoomToUserLocationOnStart = getBooleanProperty("zoom-to-my-location", false);
        zoomToPois = getBooleanProperty("zoom-to-pois", true);
        showPois = getBooleanProperty("show-pois", true);
        clearLinesOnRefresh = getBooleanProperty("clear-lines-on-refresh", true);
        clearMarkersOnRefresh = getBooleanProperty("clear-markers-on-refresh", false);
        allowRotate = getBooleanProperty("allow-rotate", true);
        showCompassOverlay = getBooleanProperty("show-compass", true);
        showScaleOverlay = getBooleanProperty("show-scale", true);
        showMinimapOverlay = getBooleanProperty("show-minimap", true);
        useOfflineMaps = getBooleanProperty("offline-maps", false);
        showUserLocation = getBooleanProperty("show-user-location", true);
        storagePath = getStringProperty("storage-path");
        userLocationIconPath = getStringProperty("user-location-icon");
        directionArrowIconPath = getStringProperty("direction-arrow-icon");

        // When geocoding is unavailable, errors are always ignored and the attribute is not read.
        if (!Utils.isGeocodingAvailable(getApplicationContext())) {

            ignoreGeocodingErrors = true;
        }
        else {

            ignoreGeocodingErrors = getBooleanProperty("ignore-geocoding-errors", false);
        }

        // For example, "center" gives 0.5, "0.25" gives 0.25, and an empty value keeps the default
        // of 0.5 for the width or 1 for the height.
        markerAnchorWidth = parseAnchor(getStringProperty("marker-anchor-width"), .5f);
        markerAnchorHeight = parseAnchor(getStringProperty("marker-anchor-height"), 1f);
        followLocationOnBackground = getBooleanProperty("follow-location-on-background", false);
        zoomButtonsVisibility = getStringPropertyOrDefault("zoom-buttons-visibility", "show_and_fade");
        autoCreateFill = getCollectionBooleanProperty("autocreatefill", true);
        horizontalMapRepetition = getCollectionBooleanProperty("horizontal-map-repetition", true);
        verticalMapRepetition = getCollectionBooleanProperty("vertical-map-repetition", true);
        encodedInitialBounds = getStringProperty("encoded-initial-bounds");
        // Empty or unparseable values give null, so setupMap leaves the defaults from
        // initMapDefaults.
        minZoom = ValueConverter.toDoubleBoxedOr(getStringProperty("min-zoom"), null);
        maxZoom = ValueConverter.toDoubleBoxedOr(getStringProperty("max-zoom"), null);
        tileSourceName = getStringPropertyOrDefault("tile-source", "");

        // Without a FragmentActivity host the method returns before created is set, so the map is
        // never built and the next Refresh tries again through createView.
        if (!(pageHost.getXoneActivity() instanceof FragmentActivity)) {

            return;
        }

        container.setId(getApp().getId());

        pageHost.registerView(this);

        // The menu button is added only together with the POI list. Otherwise the drawer is locked
        // closed, which also turns the drawer methods into no-ops.
        if (isShowPois()) {

            addMenuButton();
        }
        else {

            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        }

        setupMap();

        created = true;
    }

    /**
     * Configures osmdroid, builds the MapView, adds overlays and then loads data. fireMapReady
     * runs last, so scripts handling "onmapready" see a map with its overlays and settings in
     * place.
     */
    public final void setupMap() {

        final AppContext app = getApp();

        // Configuration.getInstance is a process-wide singleton, so the paths set here apply to
        // every osmdroid map in the app. They are set before the MapView and its tile provider are
        // created.
        final IConfigurationProvider config =
                Configuration.getInstance();

        final File cacheDir;

        if (!TextUtils.isEmpty(storagePath)) {

            cacheDir = Utils.getDirectoryFromAllDirectoriesByPath(
                    app.getAppName(), app.getAppPath(), storagePath, false);
        }
        else {

            cacheDir = new File(app.getCacheDir(), "openStreetMap");
        }

        // Tiles are cached in a "tiles" folder under the chosen base directory. The user agent
        // sent with tile requests is the app name.
        config.setOsmdroidBasePath(cacheDir);
        config.setOsmdroidTileCache(new File(cacheDir, "tiles"));
        config.setUserAgentValue(app.getAppName());

        // Created with the default tile source and switched to the configured one a few lines
        // below.
        mapView = new MapView(getContext(), new MapTileProviderBasic(getContext(), TileSourceFactory.DEFAULT_TILE_SOURCE));

        if (!TextUtils.isEmpty(encodedInitialBounds)) {

            // Posted so the bounds are applied after the view has been laid out and the map has a
            // size to fit into.
            post(() -> applyInitialBounds());
        }

        // With destroy mode off, the map is not torn down automatically on detach.
        // onDetachedFromWindow in this class calls mapView.onDetach itself.
        mapView.setDestroyMode(false);
        mapView.setTileSource(getTileSource());
        mapView.setUseDataConnection(!useOfflineMaps);

        // Sets world scroll limits, a minimum zoom of 1.1 and a starting zoom of 3. The min-zoom
        // and max-zoom attributes applied below override these limits because they run later.
        initMapDefaults();

        mapView.setHorizontalMapRepetitionEnabled(horizontalMapRepetition);
        mapView.setVerticalMapRepetitionEnabled(verticalMapRepetition);

        if (minZoom != null) {
            mapView.setMinZoomLevel(minZoom);
        }

        if (maxZoom != null) {
            mapView.setMaxZoomLevel(maxZoom);
        }

        // -1 is MATCH_PARENT for both width and height.
        container.addView(mapView, -1, -1);

        // Routes mouse-wheel and other pointer motion events to onGenericMotionEvent, which turns
        // them into zoom steps.
        mapView.setOnGenericMotionListener(this::onGenericMotionEvent);

        // The switch below maps the attribute string to a Visibility constant. Any unknown value
        // behaves like "show_and_fade".
        final CustomZoomButtonsController zoomControls = mapView.getZoomController();

        // Handle visibility
        switch (zoomButtonsVisibility) {

            case "always":
            {
                zoomControls.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
            }
            break;
            case "never":
            {
                zoomControls.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
            }
            break;
            case "show_and_fade":
            {
                zoomControls.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
            }
            break;
            default:
            {
                zoomControls.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
            }
        }

        // Enables pinch zoom. Tiles are drawn at their native pixel size, without scaling to the
        // screen density.
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(false);
        // Registers onZoom and onScroll, which raise the script zoom event.
        mapView.addMapListener(this);

        // Add overlays
        createOverlays();

        // Markers load at setup only when the collection's "autocreatefill" allows it. It defaults
        // to true.
        if (autoCreateFill) {

            loadMarkers();
        }

        maybeZoomToUserLocation();

        fireMapReady();
    }

    /**
     * Sizes the whole view from the "width" and "height" attributes, scaled against the screen and
     * capped by the host's limits. The drawer list takes two thirds of the view width, truncated
     * to whole pixels. For example, a 900 px wide view gives a 600 px list.
     */
    public final void updateLayoutSize() {

        final String   w, h;

        w = getStringProperty("width");
        h = getStringProperty("height");

        final Context context = getContext();
        final AppContext app = getApp();
        final int screenWidth = app.getScreenWidth();
        final int screenHeight = app.getScreenHeight();

        final int viewWidth = Utils.parseSizeScaled(
                context, w, screenWidth, defaultWidth, maxWidth);
        final int viewHeight = Utils.parseSizeScaled(
                context, h, screenHeight, defaultHeight, maxHeight);

        // Uses LinearLayout params, so the view expects a LinearLayout parent.
        setLayoutParams(new LinearLayout.LayoutParams(
                viewWidth, viewHeight
        ));

        // START gravity is what makes DrawerLayout treat the list as the left drawer.
        final LayoutParams lp =
                new LayoutParams((int)(viewWidth / 1.5), viewHeight);

        lp.gravity = Gravity.START;

        poiListView.setLayoutParams(lp);
    }

    /**
     * GONE removes the map from layout entirely, not only from sight. Any failure in the hidden
     * check is rethrown.
     */
    public final void updateVisibility() {

        try {

            hidden = ViewLayoutHelper.isPropertyHidden(dataObject, propertyHolder, propName);

        } catch (RuntimeException e) {

            throw Throwables.propagate(e);
        }

        if (hidden) {

            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles only pointer-class sources, such as a mouse. The return value is true only for a
     * scroll action, which is then consumed.
     */
    public boolean onGenericMotionEvent(
            final View v,
            final MotionEvent ev) {

        if (mapView == null) {
            return false;
        }

        if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) {
            return false;
        }

        switch (ev.getAction()) {

            case MotionEvent.ACTION_SCROLL: {
                // Process the scroll wheel movement...
                final IMapController ctrl = mapView.getController();

                // A negative vertical axis value zooms out. Zero or positive zooms in, so a purely
                // horizontal scroll with a vertical value of 0 also zooms in.
                if (ev.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                    // scroll down ...
                    ctrl.zoomOut();

                } else {
                    // scroll up ...
                    ctrl.zoomIn();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * An 80 x 45 dp button placed 10 dp from the left and 9 dp from the top of the container, over
     * the map. onClick opens the drawer when it is pressed.
     */
    public final void addMenuButton() {

        menuButton = new Button(getContext());

        menuButton.setBackgroundResource(DefaultIcons.menuButtonBackground);
        menuButton.setTextColor(Color.parseColor("#777777"));
        menuButton.setText(Strings.menuButtonText);

        menuButton.setOnClickListener(this);

        final int buttonWidth = dpToPx(80);
        final int buttonHeight = dpToPx(45);

        final FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(buttonWidth, buttonHeight);

        final int topMargin = dpToPx(9);
        final int leftMargin = dpToPx(10);

        lp.setMargins(leftMargin, topMargin, 0, 0);

        container.addView(
                menuButton, lp);
    }

    /**
     * Adds the built-in overlays in a fixed order. The map-events overlay must come first, because
     * addOverlayAtLayer only accepts it at index 0. removeCustomOverlays later leaves the overlay
     * types created here in place.
     */
    public final void createOverlays() {

        final Context context = getContext();
        final DisplayMetrics metrics = getDisplayMetrics();

        // MapEventsOverlay delivers taps and long presses to singleTapConfirmedHelper and
        // longPressHelper.
        final MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this);

        addOverlayAtLayer(app.map3.LayerType.MapEvents, mapEventsOverlay);

        final GpsMyLocationProvider locationSource = new GpsMyLocationProvider(context);

        userLocationOverlay = new LocationOverlay(locationSource, mapView);

        setUserLocationIcons(userLocationOverlay);

        // Visibility and location updates are separate settings. The overlay can be tracking while
        // it is hidden, or visible while it is not tracking.
        userLocationOverlay.setVisible(followLocationOnBackground);

        if (showUserLocation) {
            userLocationOverlay.enableMyLocation();
        }

        addOverlayAtLayer(app.map3.LayerType.Location, userLocationOverlay);

        if (allowRotate) {
            rotationOverlay =
                    new RotationGestureOverlay(mapView);

            rotationOverlay.setEnabled(true);

            addOverlayAtLayer(app.map3.LayerType.Rotation, rotationOverlay);
        }

        if (showCompassOverlay) {

            InternalCompassOrientationProvider dir = new InternalCompassOrientationProvider(context);

            compassOverlay = new CompassOverlay(context, dir, mapView);


            // Only when points of interest are shown, the same flag that adds the menu button in
            // initialize, the compass centre moves 80 px right, from (35, 35) to (115, 35).
            if (showPois) {
                final float x = 35f; // osmdroid CompassOverlay's default centre (it has no getter)
                final float y = 35f;
                final float k = 80;

                compassOverlay.setCompassCenter(x + k, y);
            }

            compassOverlay.enableCompass();
            addOverlayAtLayer(app.map3.LayerType.Compass, compassOverlay);

        }

        if (showScaleOverlay) {

            scaleOverlay =
                    new ScaleBarOverlay(mapView);

            scaleOverlay.setCentred(true);
            // The bar is centred on an offset of half the screen width, 10 px from the top.
            scaleOverlay.setScaleBarOffset(metrics.widthPixels / 2, 10);

            addOverlayAtLayer(app.map3.LayerType.Scale, scaleOverlay);

        }

        // The minimap gets its own tile provider for the same tile source. It shares the map's
        // tile-complete handler, so finished tiles trigger a redraw.
        if (showMinimapOverlay) {

            final ITileSource tileSource = getTileSource();
            final Handler handler = mapView.getTileRequestCompleteHandler();

            minimapOverlay =
                    new MinimapOverlay(context, handler, new MapTileProviderBasic(context, tileSource));

            // Takes one fifth of the screen in each dimension. For example, a 1080 x 1920 screen
            // gives 216 x 384 px.
            minimapOverlay.setWidth(metrics.widthPixels / 5);
            minimapOverlay.setHeight(metrics.heightPixels / 5);

            addOverlayAtLayer(app.map3.LayerType.Minimap, minimapOverlay);

        }

    }

    /**
     * Logs through the activity. The context must implement ErrorReporter, because the cast
     * happens before the null check. A null context only prints the stack trace.
     */
    public void handleError(final Throwable t) {

        final ErrorReporter activity = (ErrorReporter) getActivity();

        if (activity == null) {

            t.printStackTrace();

            return;
        }

        activity.logError(t);
    }

    @Override
    @ScriptAllowed
    @Keep
    public IXoneCollection getContentCollection() {

        return collection;
    }

    /**
     * Always pairs the scroll limits with a minimum zoom of 1.1.
     */
    public final void setScrollLimits(final BoundingBox bounds) {

        mapView.setScrollableAreaLimitDouble(bounds);
        mapView.setMinZoomLevel(1.1);
    }

    public final void initMapDefaults() {

        setScrollLimits(GeoUtils.worldBounds());
        mapView.getController().setZoom(3.0);
    }

    /**
     * Returns null when there is no data object or bound property. Otherwise it returns the
     * "contents" attribute, which is empty when not set.
     */
    public String getContentsName() {

        if (dataObject == null) {
            return null;
        }

        if (TextUtils.isEmpty(propName)) {
            return null;
        }

        return getStringProperty("contents");
    }

    /**
     * Stores the latest inputs on every call. On the first call, or after an initialize that
     * stopped early, it builds the view through createView with the section flags false. Later
     * calls only refresh.
     */
    @Override
    public void Refresh(
            Context context, AppContext app, WebViewHost host, IXoneObject dataObject, PageSource propertyHolder, Boolean isEnabled, PropertyNamed cssItem, int defaultWidth, int defaultHeight, int maxWidth, int maxHeight, int minZoomIconWidth, List actionEvents, int minZoomIconHeight, int maxZoomIconWidth) {

        this.pageHost = host;
        this.dataObject = dataObject;
        this.propertyHolder = propertyHolder;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        if (!isCreated()) {

            final Boolean no = Boolean.FALSE;

            createView(context, app, host, dataObject, propertyHolder, no, no, no, isEnabled, cssItem,
                    defaultWidth, defaultHeight, maxWidth, maxHeight, minZoomIconWidth, actionEvents,
                    minZoomIconHeight, maxZoomIconWidth);

            return;
        }

        refreshMap();
    }

    /**
     * initViews must run first, because removeAllViews and initialize both use the container and
     * list it creates.
     */
    @Override
    public void createView(
            Context context, AppContext app, WebViewHost host, IXoneObject dataObject, PageSource propertyHolder, Boolean isXTabOrSection, Boolean isSubSection, Boolean absoluteContents, Boolean isEnabled, PropertyNamed cssItem, int defaultWidth, int defaultHeight, int maxWidth, int maxHeight, int minZoomIconWidth, List actionEvents, int minZoomIconHeight, int maxZoomIconWidth) {

        initViews();

        this.pageHost = host;
        this.dataObject = dataObject;
        this.propertyHolder = propertyHolder;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        // The property name comes from the property holder and drives every later attribute read.
        this.propName = propertyHolder.getProperty().getName();

        container.removeAllViews();

        setTag(propName);

        initialize();
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Inserts each overlay at the same layer index, so each new one lands before the previous one
     * in the list. osmdroid draws the list in order, which puts later layers underneath earlier
     * ones of the same type.
     */
    public final void addGeoJsonOverlays(final List<Overlay> overlays) {

        for (Overlay overlay : overlays) {

            addOverlayAtLayer(app.map3.LayerType.GeoJson, overlay);
        }
    }

    /**
     * Uses the same same-index insertion as addGeoJsonOverlays, at the Kml layer.
     */
    public final void addKmlOverlays(final List<Overlay> overlays) {

        for (Overlay overlay : overlays) {

            addOverlayAtLayer(app.map3.LayerType.Kml, overlay);
        }
    }

    /**
     * Requires an id and either inline "data" or a "dataFile" path. Inline data wins when both are
     * set. The overlay is built against the map on the calling thread but is not added here;
     * addGeoJson adds it on the UI thread.
     */
    public final Overlay createGeoJsonOverlay(final NativeObject obj) {

        try {

            final String id = getStringOr(obj, "id", null);

            if (TextUtils.isEmpty(id)) {

                throw new IllegalArgumentException("Empty layer id argument");
            }

            final String data = getStringOr(obj, "data", null);
            final String dataFile = getStringOr(obj, "dataFile", null);

            // Both checks throw IllegalArgumentException, so a script learns of bad options before
            // any file is opened.
            if (TextUtils.isEmpty(data) && TextUtils.isEmpty(dataFile)) {

                throw new IllegalArgumentException("Empty data argument");
            }

            final InputStream is;

            final MapDocument parser = new MapDocument(getContext());

            if (!TextUtils.isEmpty(data)) {

                final byte[] bytes = StringUtils.toBytes(data);

                is = new ByteArrayInputStream(bytes);
            }
            else {
                final AppContext app = getApp();

                final File geoJson = Utils.getFileFromPath(
                        app.getAppName(), app.getAppPath(), dataFile, false, 1);

                is = new FileInputStream(geoJson);
            }

            try {

                parser.parseGeoJson(is);

                // The root folder of the parsed document becomes a single LayerOverlay. The id and
                // layer type let getGeoJsonLayerIds and removeOverlayById find it again.
                final LayerOverlay overlay = parser.getRootFolder().buildOverlay(mapView, null, parser);

                overlay.setId(id);
                overlay.setLayerType(app.map3.LayerType.GeoJson);

                return overlay;

            } catch (JSONException |
                     IOException ex) {

                // Parse errors leave as unchecked exceptions, and the finally block below closes
                // the stream either way.
                throw Throwables.propagate(ex);

            } finally {

                Utils.closeQuietly(is);
            }

        } catch (IOException ex) {

            throw Throwables.propagate(ex);
        }

    }

    /**
     * Always returns true, so the click counts as handled even when the script callback fails and
     * the error goes to handleError.
     */
    public final boolean onMarkerClick(
            final ScriptMarker marker,
            final Marker overlay,
            final MapView mapView) {

        try {

            marker.dispatchClick();

            return true;

        } catch (Exception ex) {

            handleError(ex);
        }

        return true;
    }

    public final void removeAllLineOverlays(final List<Polyline> lines) {

        removeOverlays(lines);
    }

    public final void removeLineOverlays(final List<Polyline> lines) {

        removeOverlays(lines);
    }

    public final void removeOverlay(final Polyline polyline) {

        getOpenStreetMap().getOverlays().remove(polyline);
    }

    /**
     * Fits the decoded bounds without animation and with no padding, up to the map's maximum zoom.
     */
    public final void applyInitialBounds() {

        final BoundingBox bounds = GeoUtils.polylineBounds(
                encodedInitialBounds);

        mapView.zoomToBoundingBox(
                bounds, false, 0, mapView.getMaxZoomLevel(), null);
    }

    /**
     * Ignores the polygon, map and tap point. It reports the tap as unhandled because
     * runScriptCallback always returns false.
     */
    public final boolean runAreaCallback(
            final Object fn,
            final IXoneObject dataObject,
            final PolyOverlayWithIW area,
            final MapView sender,
            final GeoPoint tapPoint) {

        return runScriptCallback(fn, dataObject);
    }

    /**
     * Runs the function with "self" set to the given data object and restores the previous self in
     * a finally block. Errors go to handleError, and the result is always false.
     */
    public final boolean runScriptCallback(
            final Object fn,
            final IXoneObject dataObject) {

        try {

            final ScriptableObject scope = XOneJavascript.getGlobalScope();

            // Without a global scope there is nothing to swap, so the function runs directly.
            if (scope == null) {

                XOneJavascript.invokeOnObject(fn);

                return false;
            }

            final Object prevObjSelf = ScriptableObject.getProperty(scope, "self");

            ScriptableObject.putProperty(scope, "self", dataObject);

            try {

                XOneJavascript.invokeOnObject(fn);

            } finally {

                ScriptableObject.putProperty(scope, "self", prevObjSelf);
            }

        } catch (Exception ex) {

            handleError(ex);
        }

        return false;
    }

    /**
     * Takes the old overlay for the same id off the map before storing the new one. Repeated draws
     * with one id therefore replace each other instead of piling up.
     */
    public final void addAreaOnUi(
            final String id,
            final Polygon area) {

        if (areas.containsKey(id)) {

            final PolyOverlayWithIW oldArea = areas.get(id);

            if (oldArea != null) {

                getOpenStreetMap()
                        .getOverlays()
                        .remove(oldArea);
            }
        }

        addOverlayAtLayer(app.map3.LayerType.Area, area);

        areas.put(id, area);
    }

    /**
     * Appends to the id's list, creating the list on first use. Lines with the same id accumulate.
     */
    public final void registerLine(
            final String id,
            final Polyline line) {

        List<Polyline> lines = this.lines.get(id);

        if (lines == null) {

            lines = new ArrayList<>();

            this.lines.put(id, lines);
        }

        lines.add(line);
    }

    /**
     * Builds a Polygon from the points and the options and adds it on the UI thread. The id is
     * returned at once, even when the add is only posted.
     */
    public final String addAreaFromData(
            final NativeObject obj,
            final List<GeoPoint> points) {

        // Without an "id", the id is the string form of the point list's hash code.
        final String id = getStringOr(obj, "id",
                StringUtils.safeToString(points.hashCode()));

        final int strokeColor = getColor(obj, "color", Color.BLACK);
        final int fillColor = getColor(obj, "fillcolor", Color.parseColor("#339966"));
        final String strokePattern = getStringOr(obj, "pattern", "");

        final float strokeWidth = getFloat(
                obj, "width", 2f);

        final Object fn = getRaw(obj, "onClick");

        // Closes an open ring of three or more points by appending a copy of the first point. For
        // example, A, B, C becomes A, B, C, A. Two points stay open. This changes the caller's
        // list.
        if (!GeoUtils.isClosed(points)) {

            if (points.size() > 2) {

                final GeoPoint firstPoint = points.get(0);

                points.add(
                        new GeoPoint(firstPoint.getLatitude(), firstPoint.getLongitude()));
            }
        }

        final Polygon area =
                new Polygon();

        area.setPoints(points);
        area.setStrokeColor(strokeColor);

        final Paint strokePaint = area.getOutlinePaint();

        // An empty or unknown "pattern" gives null, which leaves the outline solid.
        final PathEffect pathEffect = createPathEffect(strokePattern);

        strokePaint.setPathEffect(pathEffect);

        area.setFillColor(fillColor);
        area.setStrokeWidth(strokeWidth);

        // The self object is captured now, so a later click runs with the self that was current
        // when the area was drawn.
        if (fn != null) {

            final IXoneObject dataObject = getSelfObject();

            area.setOnClickListener((polygon, sender, tapPoint) -> runAreaCallback(
                    fn, dataObject, polygon, sender, tapPoint));
        }

        // addAreaOnUi touches the overlay list, so off-thread calls are posted to the activity's
        // UI thread.
        if (Utils.isMainThread()) {

            addAreaOnUi(id, area);
        }
        else {

            runOnUi(() -> addAreaOnUi(id, area));
        }

        return id;
    }

    /**
     * Adds the line at the Line layer and records it under the id. When there is no map yet, the
     * line is dropped and not registered, so a refresh cannot restore it.
     */
    public final void addStyledLine(
            final String id,
            final int strokeColor,
            final float strokeWidth,
            final LineStyle lineStyle,
            final List<GeoPoint> points) {

        if (mapView == null) {

            return;
        }

        final Polyline line =
                new Polyline();

        line.setPoints(points);
        line.setColor(strokeColor);
        line.setWidth(strokeWidth);
        // Geodesic mode draws each segment along a great-circle path instead of a straight screen
        // line.
        line.setGeodesic(true);

        final Paint linePaint = line.getPaint();

        final PathEffect pathEffect;

        switch (lineStyle) {

            case Dashed: {

                pathEffect = new DashPathEffect(new float[]{10, 20}, 0);

                break;
            }
            case Dotted: {

                pathEffect = new CirclePathDashEffect(40);

                break;
            }
            case Mixed: {

                pathEffect = null;

                break;
            }

            default:
            case Normal: {

                pathEffect = null;

                break;
            }
        }

        if (pathEffect != null) {

            linePaint.setPathEffect(pathEffect);
        }

        addOverlayAtLayer(app.map3.LayerType.Line, line);

        registerLine(id, line);
    }

    public final void addLineOnUi(
            final String mode,
            final String id,
            final int strokeColor,
            final float strokeWidth,
            final List<GeoPoint> points) {

        drawLineWithStyle(
                mode, id, strokeColor, strokeWidth, points);
    }

    /**
     * Accepts the same options as createGeoJsonOverlay. For a file, a "kmz" extension is parsed as
     * an archive and anything else as plain KML. Streams are closed in finally blocks.
     */
    public final Overlay createKmlOverlay(final NativeObject obj) {

        try {

            final String id = getStringOr(obj, "id", null);

            if (TextUtils.isEmpty(id)) {

                throw new IllegalArgumentException("Empty layer id argument");
            }

            final String data = getStringOr(obj, "data", null);
            final String dataFile = getStringOr(obj, "dataFile", null);

            if (TextUtils.isEmpty(data) && TextUtils.isEmpty(dataFile)) {

                throw new IllegalArgumentException("Empty data argument");
            }

            final MapDocument parser = new MapDocument(getContext());

            if (!TextUtils.isEmpty(data)) {

                final byte[] bytes = StringUtils.toBytes(data);

                final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

                try {

                    parser.parseKml(bis, null);

                } finally {

                    Utils.closeQuietly(bis);
                }
            }
            else {

                final AppContext app = getApp();

                final File kml = Utils.getFileFromPath(
                        app.getAppName(), app.getAppPath(), dataFile, false, 1);

                // The extension check is an exact match, so an upper-case "KMZ" is read as plain
                // KML.
                final String ext = Utils.getFileExtension(kml);

                if (TextUtils.equals(ext, "kmz")) {

                    parser.parseKmz(kml);
                }
                else {

                    final FileInputStream fis = new FileInputStream(kml);

                    try {

                        parser.parseKml(fis, null);

                    } finally {

                        Utils.closeQuietly(fis);
                    }
                }
            }

            // The overlay is tagged with the Kml type, so getKmlLayerIds can find it.
            final LayerOverlay overlay = parser.getRootFolder().buildOverlay(mapView, null, parser);

            overlay.setId(id);
            overlay.setLayerType(app.map3.LayerType.Kml);

            return overlay;

        } catch (IOException ex) {

            throw Throwables.propagate(ex);
        }

    }

    public void openLeftDrawer() {

        if (getDrawerLockMode(Gravity.START) ==
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {

            return;
        }

        openDrawer(Gravity.START);
    }

    /**
     * Builds an OSRM route provider for the given base URL and mode, and returns the route for the
     * points, or null when none is found.
     */
    public final RouteResult createOsrmRoute(
            final String functionName,
            final String baseOsrmUrl,
            final String sMode,
            final List<GeoPoint> points) {

        if (TextUtils.isEmpty(baseOsrmUrl)) {

            throw new IllegalArgumentException(functionName + "(): Empty url argument");
        }

        final Context appContext = getApplicationContext();

        final String headerUserAgent = RequestHeaders.getUserAgent(appContext);

        final String userAgent;

        // Without a configured user agent header, it falls back to the app name followed by "/1".
        // For example, an app named "Demo" sends "Demo/1".
        if (TextUtils.isEmpty(headerUserAgent)) {

            final AppContext app = getApp();

            userAgent = app.getAppName() +
                    '/' +
                    1;
        }
        else {

            userAgent = headerUserAgent;
        }

        final OsrmRouteProvider osrmProvider =
                new OsrmRouteProvider(appContext, baseOsrmUrl, userAgent, sMode);

        return osrmProvider.getRoute(points);
    }

    /**
     * Only the first two points are sent, as start and destination. A list with fewer than two
     * points throws IndexOutOfBoundsException.
     */
    public static RouteResult createOsm2poRoute(
            final String functionName,
            final String baseOsm2poUrl,
            final List<GeoPoint> points) {

        if (TextUtils.isEmpty(baseOsm2poUrl)) {

            throw new IllegalArgumentException(functionName + "(): Empty url argument");
        }

        return RoutingApi.routeBetween(
                baseOsm2poUrl, points.get(0), points.get(1));
    }

    /**
     * Every marker overlay also becomes an item in the drawer's list, so the list mirrors what
     * addMarkerOverlay has placed.
     */
    public final void addMarkerOverlay(final Marker overlay) {

        addOverlayAtMarkerIndex(overlay);

        final MapItem mapItem = new MapItem.Builder()
            .setMarker(overlay)
            .build();

        poisAdapter.add(mapItem);
    }

    /**
     * The callbacks object is created once and registered on every attach. onDetachedFromWindow
     * unregisters it, so registrations pair up across re-attaches.
     */
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (lifecycleCallbacks == null) {

            lifecycleCallbacks =
                    new MapLifecycleCallbacks(this);
        }

        ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(
                (Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
    }

    /**
     * Cancels a marker load that is still running, detaches the map because destroy mode is off,
     * and unregisters the lifecycle callbacks if they were created.
     */
    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (mapView != null) {

            mapView.onDetach();
        }

        if (!(lifecycleCallbacks instanceof Application.ActivityLifecycleCallbacks)) {
            return;
        }

        ((Application)getApplicationContext()).unregisterActivityLifecycleCallbacks(
                (Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
    }

    /**
     * Default handler for markers that have no script callback. It returns false, leaving the
     * click to osmdroid, when the marker has no list item or the item has no data object.
     * Otherwise it returns the result of onPoiSelected.
     */
    @Override
    public boolean onMarkerClick(final Marker item,
                     final MapView mapView) {

        try {

            final MapItem mapItem = poisAdapter.findItem(item.getId());

            if (mapItem == null) {

                return false;
            }

            if (mapItem.getDataObject() == null) {

                return false;
            }

            return onPoiSelected(mapItem.getDataObject());

        } catch (Exception e) {

            handleError(e);
        }

        return false;
    }

    /**
     * Cancels any running load before starting a new serial marker load from the contents
     * collection. Without a map, the old load is still cancelled but no new one starts.
     */
    public final void loadMarkers() {

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (mapView == null) {

            return;
        }

        loadTask = new OpenStreetMarkersTask(this, poisAdapter, collection,
                ignoreGeocodingErrors, markerAnchorWidth, markerAnchorHeight).runSeriallyAsyncTask();
    }

    /**
     * Only the menu button is handled. It opens the drawer unless the drawer is locked closed.
     */
    @Override
    public void onClick(final View v) {

        if (v == menuButton) {

            if (getDrawerLockMode(Gravity.START) ==
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                return;
            }

            openDrawer(Gravity.START);
        }
    }

    /**
     * Returns false when no "onmaplongclicked" handler exists, so the press is not consumed.
     * Otherwise it queues the handlers with the pressed coordinates and returns true.
     */
    @Override
    public boolean longPressHelper(final GeoPoint geoPoint) {

        final List<ScriptSpec> evtHolders = dataObject.getEventCallback(
                "onmaplongclicked", propName);

        if (evtHolders == null) {

            return false;
        }

        final IXoneApp app = dataObject.getOwnerApp();
        final double lat = geoPoint.getLatitude();
        final double lon = geoPoint.getLongitude();

        final EventOnMapLongClicked evtMapLongClicked = new EventOnMapLongClicked(
                app, dataObject, propName, lat, lon);

        final EventArg arg = new EventArg("e", evtMapLongClicked);
        final Object[] args = new Object[] { arg };
        final ActivityHost2 activity = (ActivityHost2) getActivity();

        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(evtHolders)
                .setArguments(args)
                .build()
                .runSeriallyAsyncTask();

        return true;
    }

    /**
     * Same pattern as longPressHelper, using the "onmapclicked" handlers.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {

        final List<ScriptSpec> evtHolders =
                dataObject.getEventCallback(
                        "onmapclicked", propName);

        if (evtHolders == null) {

            return false;
        }

        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final double lat = p.getLatitude();
        final double lon = p.getLongitude();

        final EventOnMapClicked evtMapClicked = new EventOnMapClicked(
                ownerApp, dataObject, propName, lat, lon);

        final EventArg arg = new EventArg("e", evtMapClicked);
        final Object[] args = new Object[] { arg };
        final ActivityHost2 activity = (ActivityHost2) getActivity();

        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(evtHolders)
                .setArguments(args)
                .build()
                .runSeriallyAsyncTask();

        return true;
    }

    /**
     * Places an overlay at the list position given by its layer's ordinal, so the order of
     * overlays in the list follows app.map3.LayerType. Position 0 is reserved for the MapEventsOverlay, and
     * any other overlay aimed there is rejected.
     */
    public synchronized void addOverlayAtLayer(app.map3.LayerType layerType,
                                                Overlay overlay) {

        // The target index is the layer type's ordinal, not a count of overlays already present.
        final int layerIndex = layerType.ordinal();

        final List<Overlay> overlays = mapView.getOverlays();

        if (layerIndex == 0 &&
                !(overlay instanceof MapEventsOverlay)) {

            throw new IllegalArgumentException("Overlay at index 0 can only be the maps event overlay");
        }

        // When the list is shorter than the target index, empty overlays pad it so that add(index, ...)
        // cannot throw IndexOutOfBoundsException. Example: with 2 overlays and ordinal 5, fillers go
        // in at 2, 3 and 4, the overlay lands at 5, and the size becomes 6. Anything that walks
        // getOverlays() must skip nulls, as the layer-id getters do.
        if (layerIndex > overlays.size()) {

            int overlayDif = layerIndex -
                    overlays.size();

            for (int i = 0; i < overlayDif; i++) {

                // osmdroid walks its overlays without null checks on pause, resume and touch.
                overlays.add(new Overlay() { });
            }
        }

        // A List insert at the index shifts the overlays already at or after it one place toward
        // the end.
        overlays.add(layerIndex, overlay);
    }

    /**
     * Places a marker right after the last polygon, padding the list the same way
     * addOverlayAtLayer does when the index is past its end.
     */
    public synchronized void addOverlayAtMarkerIndex(Marker overlay) {

        final int layerIndex = getMarkerLayerIndex();

        final List<Overlay> overlays = mapView.getOverlays();

        if (layerIndex > overlays.size()) {

            int overlayDif = layerIndex -
                    overlays.size();

            for (int i = 0; i < overlayDif; i++) {

                // osmdroid walks its overlays without null checks on pause, resume and touch.
                overlays.add(new Overlay() { });
            }
        }

        overlays.add(layerIndex, overlay);
    }

    /**
     * Replaces any current WMS overlay and detaches the old tile provider. Registering the
     * map's handler lets finished tile requests reach the map. Options are applied after the
     * overlay has been added.
     */
    @Override
    @ScriptAllowed
    @Keep
    public XOneOpenStreetMapView addWmsTileOverlay(final Object... args) {

        Utils.checkArgCount(
                "AddWmsTileOverlay", args, 1);

        // The single argument must be a script object, otherwise the cast throws
        // ClassCastException. Missing strings become null, and width and height are read as
        // integers.
        final NativeObject rawExtras = (NativeObject) args[0];

        final WmsOptions wmsTileSourceOptions = new WmsOptions.Builder()
                .setDebug(getBoolean(rawExtras, "debug", false))
                .setName(getStringOr(rawExtras, "name", null))
                .setUrlDomain(getStringOr(rawExtras, "urlDomain", null))
                .setVersion(getStringOr(rawExtras, "version", null))
                .setRequest(getStringOr(rawExtras, "request", null))
                .setCqlFilter(getStringOr(rawExtras, "cqlFilter", null))
                .setLayers(getStringOr(rawExtras, "layers", null))
                .setBoundingBox(getStringOr(rawExtras, "boundingBox", null))
                .setBackgroundColor(getStringOr(rawExtras, "backgroundColor", null))
                .setWidth(getInt(rawExtras, "width"))
                .setHeight(getInt(rawExtras, "height"))
                .setSpatialReferenceSystem(getStringOr(rawExtras, "spatialReferenceSystem", null))
                .setFormat(getStringOr(rawExtras, "format", null))
                .setTransparent(getBoolean(rawExtras, "transparent", true))
                .build();

        // Removes any current WMS layer first and detaches its provider, so only one WMS overlay
        // is active at a time.
        removeWmsOverlay(true);

        final WmsTileProvider wmsTileSource = new WmsTileProvider(
                getApplicationContext(), TileSourceFactory.DEFAULT_TILE_SOURCE);

        wmsTileSource.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());

        wmsOverlay = new TilesOverlay(wmsTileSource, getContext());
        wmsTileProvider = wmsTileSource;

        wmsOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

        addOverlayAtLayer(app.map3.LayerType.Wms, wmsOverlay);

        wmsTileSource.setOptions(wmsTileSourceOptions);

        return this;
    }

    /**
     * Parses every entry on the calling thread before anything is added. If one entry fails, the
     * exception leaves here and none of the layers reach the map. The successful list is added in
     * one UI-thread pass.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void addGeoJson(final Object... args) {

        String sFn = "AddGeoJson";

        Utils.checkArgMin(
                sFn, args, 1);

        List<Overlay> listOverlay = new ArrayList<>();

        final NativeObject[] geoJsonArray =
                (NativeObject[]) JsConversions.castArray(
                        args, NativeObject.class, NativeObject[].class);

        if (geoJsonArray == null) {

            return;
        }

        for (NativeObject geoJson : geoJsonArray) {

            final Overlay o = createGeoJsonOverlay(geoJson);

            listOverlay.add(o);
        }

        // Overlays are added on the UI thread even when parsing ran elsewhere.
        runOnUi(() -> addGeoJsonOverlays(listOverlay));
    }

    /**
     * Same flow as addGeoJson, using createKmlOverlay for each entry.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void addKml(final Object... args) {

        final String sFn = "AddKml";

        Utils.checkArgMin(
                sFn, args, 1);

        final List<Overlay> listOverlay = new ArrayList<>();

        final NativeObject[] kmlArray = (NativeObject[])
                JsConversions.castArray(
                        args,
                        NativeObject.class,
                        NativeObject[].class);

        if (kmlArray == null) {
            return;
        }

        for (final NativeObject kml : kmlArray) {

            final Overlay o = createKmlOverlay(kml);

            listOverlay.add(o);
        }

        runOnUi(() -> addKmlOverlays(listOverlay));
    }

    /**
     * Fits all points with 20 dp of padding and a 2000 ms animation, up to the map's maximum zoom.
     * An empty list or a missing map does nothing, and errors go to handleError.
     */
    public void zoomToPoints(final List<GeoPoint> points) {

        try {

            if (points == null || points.isEmpty()) {

                return;
            }

            if (mapView == null) {

                return;
            }

            final BoundingBox bounds = GeoUtils.boundsOfPoints(points);

            final int paddingPixels = dpToPx(20);

            mapView.zoomToBoundingBox(
                    bounds, true, paddingPixels, mapView.getMaxZoomLevel(), 2000L);

        } catch (Exception e) {

            handleError(e);
        }
    }

    /**
     * Draws the map into an ARGB bitmap and saves it as a PNG in the "files" folder of the app
     * directory. It returns only the file name, not the full path. It returns an empty string when
     * the map is missing or has not been laid out yet.
     */
    @Keep
    @Override
    @ScriptAllowed
    public String captureImage(final Object... captureImageArgs) {

        final View mapView = getOpenStreetMap();

        if (mapView == null) {

            return "";
        }

        final Bitmap bitmap;

        final int width = mapView.getWidth();
        final int height = mapView.getHeight();

        if (width <= 0 || height <= 0) {

            return "";
        }

        bitmap = Bitmap.createBitmap(
                width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);

        mapView.draw(canvas);

        final AppContext app = getApp();

        // The folder is created on demand. Failure to create it throws IllegalStateException
        // before any file is written.
        final File folder = new File(
                app.getAppPath(), "files");

        if (!folder.exists() && !folder.mkdirs()) {

            throw new IllegalStateException("CaptureImage(): Cannot create directory " + folder);
        }

        // A random UUID in the name keeps successive captures from overwriting each other.
        final UUID uid = UUID.randomUUID();
        final File file = new File(folder, "map_capture_" + uid.toString() + ".png");

        FileOutputStream fos = null;

        try {

            fos = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            return file.getName();

        } catch (FileNotFoundException e) {

            throw Throwables.propagate(e);

        } finally {

            // The bitmap is recycled and the stream closed after the write, including when opening
            // the file failed.
            Utils.recycleBitmap(bitmap);

            Utils.closeQuietly(fos);
        }
    }

    /**
     * Collects the ids of the GeoJSON layers into a set, so two layers sharing an id are reported
     * once. Null entries in the overlay list are skipped.
     */
    @ScriptAllowed
    @Keep
    @Override
    public Object getGeoJsonLayerIds(Object... getGeoJsonLayersIdsArgs) {

        final List<Overlay> overlays = mapView.getOverlays();

        final Set<String> layerIds = new HashSet<>();

        for (final Overlay overlay : overlays) {

            if (overlay == null) {

                continue;
            }

            final boolean isGeoJsonLayer =
                    overlay instanceof LayerOverlay && ((LayerOverlay) overlay).getLayerType() == app.map3.LayerType.GeoJson;

            if (!isGeoJsonLayer) {

                continue;
            }

            layerIds.add(((LayerOverlay) overlay).getId());
        }

        return JsConversions.setToScriptable(layerIds);
    }

    /**
     * Same as getGeoJsonLayerIds, but for layers tagged with the Kml type.
     */
    @ScriptAllowed
    @Keep
    @Override
    public Object getKmlLayerIds(Object... getKmlLayerIdsArgs) {

        final List<Overlay> overlays = mapView.getOverlays();

        final Set<String> layerIds = new HashSet<>();

        for (Overlay overlay : overlays) {

            if (overlay == null) {

                continue;
            }

            final boolean isKmlLayer =
                    overlay instanceof LayerOverlay && ((LayerOverlay) overlay).getLayerType() == app.map3.LayerType.Kml;

            if (!isKmlLayer) {

                continue;
            }

            layerIds.add(((LayerOverlay) overlay).getId());
        }

        return JsConversions.setToScriptable(layerIds);
    }

    /**
     * Takes every stored area off the map and then empties the map of areas. Synchronized with the
     * overlay insert methods.
     */
    @ScriptAllowed
    @Keep
    @Override
    public synchronized void clearAllAreas() {

        if (areas.isEmpty()) {

            return;
        }

        final List<Overlay> overlays = mapView.getOverlays();

        for (final Map.Entry<String, PolyOverlayWithIW> entry : areas.entrySet()) {

            overlays.remove(entry.getValue());
        }

        areas.clear();
    }

    /**
     * Removes the entries from lines first and then takes their overlays off the map, directly on
     * the UI thread or through a post from other threads.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void clearAllLines() {

        if (lines.isEmpty()) {

            return;
        }

        // Uses a key copy because entries are removed from the HashMap inside the loop.
        final Set<String> keys = copyKeys(lines);

        for (String id : keys) {

            final List<Polyline> lineOverlays = lines.remove(id);

            if (lineOverlays == null) {

                return;
            }

            if (lineOverlays.isEmpty()) {

                return;
            }

            if (Utils.isMainThread()) {

                removeOverlays(lineOverlays);
            }
            else {

                post(() -> removeAllLineOverlays(lineOverlays));
            }
        }
    }

    @ScriptAllowed
    @Keep
    @Override
    public void clearAllPolylines() {

        final String funcName = "ClearAllPolylines";

        throw new UnsupportedOperationException(funcName + "(): Not implemented yet");
    }

    /**
     * Copies the ids into an array before calling clearRoute, which removes entries from routes
     * while looping.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void clearAllRoutes() {

        if (routes.isEmpty()) {

            return;
        }

        final Set<String> keys = routes.keySet();
        final String[] routeIds = keys.toArray(new String[0]);

        clearRoute(routeIds);
    }

    /**
     * Takes one or more ids. Null arguments are skipped, the others are turned into strings, and
     * at least one id must remain.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void clearLine(Object... clearLineArgs) {

        String sFn = "ClearLine";

        Utils.checkArgRange(
                sFn, clearLineArgs, 1, -1);

        final List<String> ids = new ArrayList<>();

        for (final Object arg : clearLineArgs) {

            if (arg == null) {

                continue;
            }

            ids.add(arg.toString());
        }

        if (ids.isEmpty()) {

            throw new IllegalArgumentException(sFn + "(): Empty line ID argument");
        }

        if (lines.isEmpty()) {
            return;
        }

        for (final String id : ids) {

            List<Polyline> lineOverlays = lines.remove(id);
            if (lineOverlays == null) {
                continue;
            }

            if (lineOverlays.isEmpty()) {

                return;
            }

            if (Utils.isMainThread()) {

                removeOverlays(lineOverlays);
            }
            else {

                post(() -> removeLineOverlays(lineOverlays));
            }
        }
    }

    /**
     * Route lists hold only the Polylines that drawRoute stores, so the cast holds for them.
     * Overlay removal runs directly on the UI thread or through a post, and the id is dropped from
     * routes afterwards.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void clearRoute(String... args) {

        if (args == null) {

            return;
        }

        for (final String id : args) {

            if (!routes.containsKey(id)) {

                continue;
            }

            final List<Overlay> overlays =
                    routes.get(id);

            if (overlays == null) {

                return;
            }


            // Each overlay gets its own removal. Off the UI thread, each one is posted separately.
            for (final Overlay item : overlays) {

                final Polyline ovr = (Polyline) item;

                if (Utils.isMainThread()) {

                    mapView.getOverlays().remove(ovr);
                }
                else {

                    post(() -> removeOverlay(ovr));
                }
            }

            overlays.clear();

            routes.remove(id);
        }
    }

    /**
     * Removes the gesture overlay and clears the field, so enableRotation builds a new one next
     * time.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void disableRotation() {

        if (rotationOverlay == null) {

            return;
        }

        removeOverlayNow(rotationOverlay);

        rotationOverlay = null;
    }

    /**
     * Stops location updates but keeps the overlay, so enableUserLocation can restart it.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void disableUserLocation() {

        final LocationOverlay overlay = userLocationOverlay;

        if (overlay == null) {

            return;
        }

        overlay.disableLocation();
    }

    /**
     * Expects one script object whose "data" is parsed as a geometry. Unparseable data gives an
     * empty polygon instead of an error. Any non-object argument returns an empty string.
     */
    @ScriptAllowed
    @Keep
    @Override
    public String drawArea(final Object... drawAreaArgs) {

        final String sFn = "DrawArea";

        Utils.checkArgsPresent(
                sFn, drawAreaArgs);

        Utils.checkArgCount(
                sFn, drawAreaArgs, 1);

        final Object arg = drawAreaArgs[0];

        if (arg instanceof NativeObject) {

            NativeObject options =
                    (NativeObject) arg;

            final Object dataVal =
                    getRawOr(options, "data", null);

            List<GeoPoint> points = GeoUtils.parseGeometry(dataVal);

            if (points == null) {

                points = new ArrayList<>();
            }

            return addAreaFromData(options, points);
        }

        return "";
    }

    @ScriptAllowed
    @Keep
    @Override
    public Object drawCircle(final Object... drawCircleArgs) {

        String sFn = "DrawCircle";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    @ScriptAllowed
    @Keep
    @Override
    public String drawEncode(final Object... drawEncodeArgs) {

        String sFn = "DrawEncode";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    /**
     * Expects one script object whose "data" is an encoded polyline. The area's id is returned,
     * and a non-object argument returns an empty string.
     */
    @ScriptAllowed
    @Keep
    @Override
    public String drawEncodeArea(final Object... drawEncodeAreaArgs) {

        final String sFn = "DrawEncodeArea";

        Utils.checkArgsPresent(
                sFn, drawEncodeAreaArgs);

        Utils.checkArgCount(
                sFn, drawEncodeAreaArgs, 1);

        final Object arg = drawEncodeAreaArgs[0];

        if (arg instanceof NativeObject) {

            final NativeObject options =
                    (NativeObject) arg;

            return encodeArea(options);
        }

        return "";
    }

    /**
     * Accepts either an options object or positional arguments: id, color, mode, then coordinates.
     * Both forms must produce at least one point.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void drawLine(final Object... drawLineArgs) {

        String sFn = "DrawLine";

        Utils.checkArgsPresent(
                sFn, drawLineArgs);

        Utils.checkArgRange(
                sFn, drawLineArgs, 1, -1);

        final String id, mode;
        final List<GeoPoint> points;
        final int strokeColor;
        final float strokeWidth;

        final Object arg = drawLineArgs[0];

        if (arg instanceof NativeObject) {

            final NativeObject options =
                    (NativeObject) arg;

            id = getStringOr(options, "line", "");

            final String sStrokeColor = getStringOr(
                    options, "strokeColor", "");

            // strokeColor must be a colour string that Color.parseColor accepts. The empty default
            // makes it throw IllegalArgumentException.
            strokeColor = Color.parseColor(sStrokeColor);
            strokeWidth = getFloat(
                    options, "strokeWidth", 5f);

            mode = getStringOr(options, "mode", "normal");

            final String sEncodedPolyline = getStringOr(
                    options, "data", "");

            // An encoded polyline in "data" wins over a "locations" array.
            if (!TextUtils.isEmpty(sEncodedPolyline)) {

                points = PolylineCodec.decodePolyline(sEncodedPolyline);
            }
            else {

                final NativeArray coords = getArrayOr(
                        options, "locations", null);

                points = GeoUtils.arrayToPoints(coords);
            }

        }
        else {

            // Positional form: argument 0 is the id, 1 is the colour and 2 is the mode.
            // Coordinates start at index 3, and the stroke width is fixed at 5.
            id = StringUtils.safeToString(arg);
            strokeColor = Color.parseColor(StringUtils.safeToString(drawLineArgs[1]));

            mode = StringUtils.toStringOr(drawLineArgs[2], "normal");

            final Object loc = drawLineArgs[3];
            final Object[] locPoints;

            final int currIndex = 3;

            // The coordinates are either one array at index 3 or every remaining argument as a
            // flat list of numbers.
            if (loc instanceof NativeArray) {

                locPoints = JsConversions.toArrayOf(
                        (NativeArray) loc, Double[].class);
            }
            else {

                locPoints = new Object[drawLineArgs.length - currIndex];
                System.arraycopy(
                        drawLineArgs,currIndex, locPoints, 0,drawLineArgs.length - currIndex);
            }

            points = new ArrayList<>();

            // Reads latitude and longitude pairs. A trailing odd value is dropped, so five numbers
            // give two points. Values that cannot be parsed become -1.
            for (int i = 0; i <= locPoints.length - 2; i += 2) {

                final double latitude = ValueConverter.toDoubleOr(
                        locPoints[i], -1d);
                final double longitude = ValueConverter.toDoubleOr(
                        locPoints[i + 1], -1d);


                final GeoPoint geoPoint =
                        new GeoPoint(latitude, longitude);

                points.add(geoPoint);
            }

            strokeWidth = 5;
        }

        if (points.isEmpty()) {

            throw new IllegalArgumentException(sFn + "(): List of points is empty");
        }

        // Drawing needs the UI thread. From elsewhere it is posted to the view and goes through
        // addLineOnUi.
        if (Utils.isMainThread()) {

            drawLineWithStyle(mode, id, strokeColor, strokeWidth, points);
        }
        else {

            post(() -> addLineOnUi(mode, id, strokeColor, strokeWidth, points));
        }
    }

    /**
     * Maps "dashed", "dotted" and "mixed" to their LineStyle. Any other mode draws a normal line.
     */
    public void drawLineWithStyle(
            final String mode,
            final String id,
            final int strokeColor,
            final float strokeWidth,
            final List<GeoPoint> points) {

        switch (mode) {

            case "dashed": {

                addStyledLine(
                        id, strokeColor, strokeWidth, LineStyle.Dashed, points);

                break;
            }
            case "dotted": {

                addStyledLine(
                        id, strokeColor, strokeWidth, LineStyle.Dotted, points);

                break;
            }
            case "mixed": {

                addStyledLine(
                        id, strokeColor, strokeWidth, LineStyle.Mixed, points);

                break;
            }
            default: {

                addStyledLine(
                        id, strokeColor, strokeWidth, LineStyle.Normal, points);

                break;
            }
        }
    }

    /**
     * Computes a route through a routing service and draws it as a polyline stored under its route
     * id. The routing request is made on the calling thread.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void drawRoute(final Object... drawRouteArgs) {

        String sFn = "DrawRoute";

        Utils.checkArgsPresent(
                sFn, drawRouteArgs);

        Utils.checkArgRange(
                sFn, drawRouteArgs, 1, 7);

        final String routeId, sMode, urlOsm, routeServiceType;
        final List<GeoPoint> points;
        final int strokeColor;
        final float strokeWidth;

        final Object arg = drawRouteArgs[0];

        // Object form: "waypoints" wins over the source and destination coordinates, and an object
        // with neither throws.
        if (arg instanceof NativeObject) {

            final NativeObject options = (NativeObject) arg;

            routeId = getStringOr(options, "route", "");

            if (options.containsKey("waypoints")) {

                final NativeArray waypoints = getArrayOr(
                        options, "waypoints", null);

                points = GeoUtils.parseMapPoints(waypoints);
            }
            else
            if (options.containsKey("destinationLatitude")) {

                // Missing coordinates default to -200, so an absent value reaches
                // GeoUtils.checkPoint as an out-of-range number.
                final double destLatitude = getDouble(
                        options, "destinationLatitude", -200d);
                final double destLongitude = getDouble(
                        options, "destinationLongitude", -200d);

                final GeoPoint destPoint =
                        new GeoPoint(destLatitude, destLongitude);

                GeoUtils.checkPoint(destPoint);

                // The source is placed ahead of the destination, as in the positional form.
                points = new ArrayList<>();
                points.add(destPoint);

                final double srcLatitude = getDouble(
                        options, "sourceLatitude", -200d);
                final double srcLongitude = getDouble(
                        options, "sourceLongitude", -200d);

                final GeoPoint sourcePoint =
                        new GeoPoint(srcLatitude, srcLongitude);

                GeoUtils.checkPoint(sourcePoint);

                points.add(0, sourcePoint);
            }
            else {

                throw new IllegalArgumentException(sFn + "(): Error, empty destination latitude");
            }

            // Mode defaults to "driving" and the colour to pure blue. The service type comes from
            // "urlType", and "url" is the custom base URL.
            sMode = getStringOr(options, "mode", "driving");

            final String sStrokeColor = getStringOr(
                    options, "strokeColor", "#0000FF");

            strokeColor = Color.parseColor(sStrokeColor);
            strokeWidth = getFloat(
                    options, "strokeWidth", 5f);

            routeServiceType = getStringOr(options, "urlType", "default");
            urlOsm = getStringOr(options, "url", null);
        }
        else {

            // Positional form: id, start latitude and longitude, destination latitude and
            // longitude, then an optional mode at index 5 and an optional colour at index 6.
            routeId = StringUtils.safeToString(arg);

            final double startLatitude = ValueConverter.toDoubleOr(
                    drawRouteArgs[1], -200d);
            final double startLongitude = ValueConverter.toDoubleOr(
                    drawRouteArgs[2], -200d);

            final GeoPoint startPoint = new GeoPoint(
                    startLatitude, startLongitude);

            GeoUtils.checkPoint(startPoint);

            points = new ArrayList<>();
            points.add(startPoint);

            final double destLatitude = ValueConverter.toDoubleOr(
                    drawRouteArgs[3], -200d);
            final double destLongitude = ValueConverter.toDoubleOr(
                    drawRouteArgs[4], -200d);

            final GeoPoint destPoint =
                    new GeoPoint(destLatitude, destLongitude);

            GeoUtils.checkPoint(destPoint);

            points.add(destPoint);

            // Indexes 5 and 6 are read only when present, so five arguments give driving mode in
            // blue.
            sMode = (drawRouteArgs.length >= 6) ? StringUtils.safeToString(drawRouteArgs[5]) : "driving";
            strokeColor = (drawRouteArgs.length >= 7) ? Color.parseColor(StringUtils.safeToString(drawRouteArgs[6])) : Color.BLUE;
            strokeWidth = 5;

            urlOsm = null;

            routeServiceType = "default";
        }

        // An empty "urlType" throws here instead of falling into the unknown-type branch below.
        if (TextUtils.isEmpty(routeServiceType)) {

            throw new IllegalArgumentException("Empty route service type");
        }

        RouteResult routeResult;

        switch (routeServiceType) {

            // "default" sends the request to a fixed public OSRM base URL, ignoring any "url"
            // option.
            case "default":
            {
                final String defaultBaseUrl = "https://router.project-osrm.org/route/v1/";

                routeResult = createOsrmRoute(sFn, defaultBaseUrl, sMode, points);

                break;
            }
            // "osm2po" and "osrm" both need a non-empty "url". A missing one throws from the route
            // helpers.
            case "osm2po":
            {
                routeResult = createOsm2poRoute(sFn, urlOsm, points);

                break;
            }
            case "osrm":
            {
                routeResult = createOsrmRoute(sFn, urlOsm, sMode, points);

                break;
            }
            default:
            {
                throw new IllegalArgumentException(sFn + "(): Unknown service type " + routeServiceType);
            }
        }

        // A null result is reported as a wrapped IOException, so nothing is drawn or stored.
        if (routeResult == null) {

            throw Throwables.propagate(new IOException(sFn + "(): Route not found"));
        }

        final Polyline polyline =
                RouteOverlayFactory
                        .create(routeResult, strokeColor, strokeWidth);

        polyline.setId(routeId);

        // Routes with the same id accumulate in one list, and clearRoute removes them together.
        List<Overlay> coll = routes.get(routeId);

        if (coll == null) {

            coll = new ArrayList<>();
        }

        coll.add(polyline);

        routes.put(routeId, coll);

        // Inserted directly on the calling thread, with no check for the UI thread.
        addOverlayAtLayer(app.map3.LayerType.Route, polyline);
    }

    /**
     * Does nothing when the rotation overlay already exists. Otherwise it builds one and inserts
     * it at the Rotation layer.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void enableRotation() {

        if (rotationOverlay == null) {

            rotationOverlay =
                    new RotationGestureOverlay(mapView);

            rotationOverlay.setEnabled(true);

            addOverlayAtLayer(app.map3.LayerType.Rotation, rotationOverlay);
        }
    }

    /**
     * Builds and enables a new overlay when none exists. Otherwise it restarts updates on the
     * existing one, posting to the UI thread when called from elsewhere.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void enableUserLocation() {

        // A new overlay keeps its default visibility, unlike createOverlays, which sets visibility
        // from followLocationOnBackground.
        if (userLocationOverlay == null) {

            final Context context = getContext();

            final GpsMyLocationProvider locationSource = new GpsMyLocationProvider(context);

            userLocationOverlay = new LocationOverlay(locationSource, mapView);

            setUserLocationIcons(userLocationOverlay);

            userLocationOverlay.enableMyLocation();

            addOverlayAtLayer(app.map3.LayerType.Location, userLocationOverlay);
        }
        else {

            if (Utils.isMainThread()) {

                userLocationOverlay.enableMyLocation();
            }
            else {

                runOnUi(() -> startUserLocationOnUi());
            }
        }
    }

    /**
     * Runs from a posted Runnable, so errors go to handleError.
     */
    public final void startUserLocationOnUi() {

        try {

            userLocationOverlay.enableMyLocation();

        } catch (Exception e) {

            handleError(e);
        }
    }

    /**
     * Removes every overlay that is not a built-in type. That covers markers, lines, areas,
     * routes, KML, GeoJSON and WMS layers, and also the empty filler overlays. Removing the
     * fillers lets later inserts pad the list again as needed.
     */
    public final void removeCustomOverlays() {

        final MapView mapView = this.mapView;

        if (mapView == null) {

            return;
        }

        final List<Overlay> overlays = mapView.getOverlays();

        if (overlays == null || overlays.isEmpty()) {

            return;
        }

        final List<Overlay> toRemove = new ArrayList<>();

        for (Overlay overlay : overlays) {

            // The built-in types kept here are exactly those that createOverlays can add.
            if (!(overlay instanceof RotationGestureOverlay) && !(overlay instanceof CompassOverlay)
                    && !(overlay instanceof ScaleBarOverlay) && !(overlay instanceof MinimapOverlay)
                    && !(overlay instanceof LocationOverlay) && !(overlay instanceof MapEventsOverlay)) {

                toRemove.add(overlay);
            }
        }

        // Matches are collected first and removed together, so the list is not changed while it is
        // being iterated.
        overlays.removeAll(toRemove);
    }

    /**
     * Caches tiles that cover the given coordinates for every zoom level between the map's current
     * minimum and maximum. The levels are truncated to integers, so a minimum of 1.1 starts at
     * level 1. The returned wrapper exposes the Future of the download.
     */
    @ScriptAllowed
    @Keep
    @Override
    @SuppressWarnings("rawtypes")
    public FutureScriptWrapper<Integer> downloadTiles(Object... downloadTilesArgs) {

        String sFn = "DownloadTiles";

        Utils.checkArgCount(
                sFn, downloadTilesArgs, 1);

        final NativeObject obj =
                (NativeObject) downloadTilesArgs[0];

        final NativeArray coords = getArrayOr(
                obj, "coordinates", null);

        final Object onCompletedFn = getRawOr(
                obj, "onCompleted", null);

        final Object onProgressUpdatedFn = getRawOr(
                obj, "onProgressUpdated", null);

        final Object onDownloadStartedFn = getRawOr(
                obj, "onDownloadStarted", null);

        // A missing or empty "coordinates" array and a list that converts to no points are both
        // rejected before any download starts.
        if (coords == null || coords.isEmpty()) {

            throw new IllegalArgumentException(sFn + "(): Empty coordinates argument");
        }

        final List<GeoPoint> coordsList = GeoUtils.arrayToPoints(coords);

        if (coordsList.isEmpty()) {

            throw new IllegalArgumentException(sFn + "(): Empty coordinates list");
        }

        if (mapView == null) {

            throw new IllegalStateException(sFn + "(): Map is not loaded yet");
        }

        // One CacheManager serves every later download for this map.
        if (tileDownloader == null) {

            tileDownloader =
                    new CacheManager(mapView);
        }

        final int minZoom = (int) mapView.getMinZoomLevel();
        final int maxZoom = (int) mapView.getMaxZoomLevel();

        final TileDownloadListener listener;

        // A listener is built only when at least one callback is given. It captures the current
        // self for use in those callbacks.
        if (onCompletedFn != null ||
                onProgressUpdatedFn != null ||
                onDownloadStartedFn != null) {

            listener = new TileDownloadListener(
                    getContext(), onCompletedFn, onProgressUpdatedFn,
                    onDownloadStartedFn, getSelfObject());
        }
        else {

            listener = null;
        }

        final Future f = tileDownloader.downloadTiles(
                coordsList, minZoom, maxZoom, listener);

        return new FutureScriptWrapper<>(f);
    }

    /**
     * Returns the visible area as two corners, or two 0,0 corners before the map exists.
     */
    @ScriptAllowed
    @Keep
    @Override
    public NativeArray getMapBounds() {

        final BoundingBox bounds = getBoundsInternal();

        return boundsToArray(bounds);
    }

    /**
     * Returns the centre of the visible area as a location object, or 0,0 before the map exists.
     */
    @ScriptAllowed
    @Keep
    @Override
    public NativeObject getMapCenter() {

        final BoundingBox bounds = getBoundsInternal();

        if (bounds == null) {

            return createLocation(0, 0);
        }

        final GeoPoint center = bounds.getCenter();

        final double latitude = center.getLatitude();
        final double longitude = center.getLongitude();

        return createLocation(latitude, longitude);
    }

    @ScriptAllowed
    @Keep
    @Override
    public String getMapType() {

        String sFn = "GetMapType";

        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    public MapView getOpenStreetMap() {

        return mapView;
    }

    @Override
    public String getPropName() {

        return propName;
    }

    @Override
    public PropertyNamed getCssItem() {

        return null;
    }

    @Override
    public IXoneObject getDataObject() {

        return dataObject;
    }

    /**
     * Returns null when there is no location overlay, the provider is off, or no fix has arrived
     * yet. Otherwise it returns the last fix as a script map.
     */
    @ScriptAllowed
    @Keep
    @Override
    public NativeObject getUserLocation() {

        LocationOverlay overlay = userLocationOverlay;

        if (overlay == null) {

            return null;
        }

        final boolean isUserLocationEnabled = overlay.isProviderEnabled();

        if (!isUserLocationEnabled) {

            return null;
        }

        final Location lastLocation = userLocationOverlay.getLastLocation();

        if (lastLocation == null) {

            return null;
        }

        return GpsTools.locationToMap(lastLocation);
    }

    /**
     * Only disables the compass and keeps the overlay, so showCompass and toggleCompass can enable
     * it again.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void hideCompass() {

        final CompassOverlay overlay = compassOverlay;

        if (overlay == null) {

            return;
        }

        overlay.disableCompass();
    }

    /**
     * Removes the overlay and clears the field, so showMinimap builds a fresh one.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void hideMinimap() {

        if (minimapOverlay == null) {

            return;
        }

        mapView.getOverlays().remove(minimapOverlay);

        minimapOverlay = null;
    }

    /**
     * Closing touches the drawer, so calls from other threads are posted to the UI thread.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void hidePoisMenu() {

        if (Utils.isMainThread()) {

            closeLeftDrawer();
        }
        else {

            runOnUi(this::closeLeftDrawer);
        }
    }

    /**
     * Returns false for an empty or unknown id. Otherwise it drops the area from the map of areas
     * and takes it off the overlay list.
     */
    @ScriptAllowed
    @Keep
    @Override
    public boolean removeArea(
            final Object... removeAreaArgs) {

        final String sFn = "RemoveArea";

        Utils.checkArgsPresent(
                sFn, removeAreaArgs);

        Utils.checkArgCount(
                sFn, removeAreaArgs, 1);

        final String id = StringUtils.safeToString(
                removeAreaArgs[0]);

        if (TextUtils.isEmpty(id)) {

            return false;
        }

        if (!areas.containsKey(id)) {

            return false;
        }

        final PolyOverlayWithIW area =
                areas.remove(id);

        if (area != null) {

            mapView.getOverlays().remove(area);
        }

        return true;
    }

    /**
     * Accepts an array of ids or a single string id. Removal is posted to the UI thread, and this
     * method returns before it happens.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void removeGeoJson(final Object... removeGeoJsonArgs) {

        final String sFn = "RemoveGeoJson";

        Utils.checkArgCount(
                sFn, removeGeoJsonArgs, 1);

        String[] idArray;

        final Object idsArg = removeGeoJsonArgs[0];

        if (idsArg instanceof NativeArray) {

            final NativeArray ids = (NativeArray) idsArg;

            idArray = (String[]) JsConversions.toObjectArray(ids);
        }
        else
        if (idsArg instanceof CharSequence) {

            final String id = idsArg.toString();

            idArray = new String[] { id };
        }
        else {

            if (idsArg == null) {

                throw new IllegalArgumentException(sFn + "(): Empty IDs argument");
            }

            throw new IllegalArgumentException(
                    sFn + "(): Invalid argument of type " + idsArg.getClass().getSimpleName());
        }

        final String[] finalIds = idArray;

        runOnUi(() -> removeGeoJsonOverlays(finalIds));
    }

    /**
     * Removes each id in turn through removeOverlayById.
     */
    public final void removeGeoJsonOverlays(final String[] ids) {

        for (String id : ids) {

            removeOverlayById(id);
        }
    }

    /**
     * Same argument rules as removeGeoJson, using the KML removal path.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void removeKml(final Object... removeKmlArgs) {

        final String sFn = "RemoveKml";

        Utils.checkArgCount(
                sFn, removeKmlArgs, 1);

        String[] idArray;

        final Object idsArg = removeKmlArgs[0];

        if (idsArg instanceof NativeArray) {

            final NativeArray ids = (NativeArray) idsArg;

            idArray = (String[]) JsConversions.toObjectArray(ids);
        }
        else
        if (idsArg instanceof CharSequence) {

            final String id = idsArg.toString();

            idArray = new String[] { id };
        }
        else {

            if (idsArg == null) {

                throw new IllegalArgumentException(sFn + "(): Empty IDs argument");
            }

            throw new IllegalArgumentException(
                    sFn + "(): Invalid argument of type " + idsArg.getClass().getSimpleName());
        }

        final String[] finalIds = idArray;

        runOnUi(() -> removeKmlOverlays(finalIds));
    }

    /**
     * Removes the KML or GeoJSON layers that carry this id.
     */
    public final void removeOverlayById(final String id) {

        final List<Overlay> toRemove = new ArrayList<>();

        for (Overlay overlay : mapView.getOverlays()) {

            // Any LayerOverlay with a matching id is removed, whatever its layer type.
            // TextUtils.equals also treats two null ids as equal.
            if (overlay instanceof LayerOverlay && TextUtils.equals(((LayerOverlay) overlay).getId(), id)) {

                toRemove.add(overlay);
            }
        }

        mapView.getOverlays().removeAll(toRemove);
    }

    /**
     * Same per-id loop as removeGeoJsonOverlays.
     */
    public final void removeKmlOverlays(final String[] ids) {

        for (String id : ids) {

            removeOverlayById(id);
        }
    }

    /**
     * Accepts a marker id or a ScriptMarker. Only markers stored in the markers map can be found,
     * so a marker created with persist false returns false here and stays on the map.
     */
    @ScriptAllowed
    @Keep
    @Override
    public boolean removeMarker(final Object... removeMarkerArgs) {

        String sFn = "RemoveMarker";

        Utils.checkArgsPresent(
                sFn, removeMarkerArgs);

        Utils.checkArgCount(
                sFn, removeMarkerArgs, 1);

        final Object markerArg = removeMarkerArgs[0];

        // A string id is removed from the map before its overlay is taken off the map.
        if (markerArg instanceof CharSequence) {

            final String id = markerArg.toString();

            if (!markers.containsKey(id)) {

                return false;
            }

            final ScriptMarker m = markers.remove(id);

            if (m != null) {

                removeMarkerOverlay(m.getMarker());
            }

            return true;
        }
        else
        if (markerArg instanceof ScriptMarker) {

            // A ScriptMarker is resolved to its overlay's id and then goes through the string path
            // above.
            final ScriptMarker scriptMarker = (ScriptMarker) markerArg;

            final Marker overlayItem =
                    scriptMarker.getMarker();

            // Removed through its id, which is the key of the markers map
            return removeMarker(overlayItem.getId());
        }

        return false;
    }

    @ScriptAllowed
    @Keep
    @Override
    public boolean removePolylines(Object... removePolylinesArgs) {

        String sFn = "RemovePolylines";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    @ScriptAllowed
    @Keep
    @Override
    public XOneOpenStreetMapView removeStreetView(Object... removeStreetViewArgs) {

        String sFn = "RemoveStreetView";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    /**
     * Passing null to both limits clears them, which also overrides any min-zoom or max-zoom
     * attribute applied at setup.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void resetMinMaxZoom(Object... resetMinMaxZoomArgs) {

        if (mapView == null) {

            return;
        }

        mapView.setMinZoomLevel(null);
        mapView.setMaxZoomLevel(null);
    }

    @ScriptAllowed
    @Keep
    @Override
    public void restrictMapToBounds(Object... restrictMapToBoundsArgs) {

        String sFn = "RestrictMapToBounds";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    /**
     * Hands navigation to an external map app chosen by the "source" option. The preset names map
     * to fixed package names, and any other value is used as a package name directly. Arguments
     * that are not objects are ignored.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void routeTo(Object... routeToArgs) {

        String sFn = "RouteTo";

        Utils.checkArgsPresent(sFn, routeToArgs);
        Utils.checkArgCount(sFn, routeToArgs, 1);

        final Object routeArg = routeToArgs[0];

        if (routeArg instanceof NativeObject) {

            final NativeObject scriptObject = (NativeObject) routeArg;

            // An empty "source" is treated the same as an absent one, which means "internal".
            String routeAppId = getStringOr(
                    scriptObject, "source", "internal");

            if (TextUtils.isEmpty(routeAppId)) {

                routeAppId = "internal";
            }

            switch (routeAppId) {

                case "google_maps":
                case "external":
                {
                    final String googlePackageName = "com.google.android.apps.maps";

                    checkMapAppInstalled(sFn, googlePackageName);

                    routeWithApp(
                            scriptObject,
                            googlePackageName);

                    break;
                }
                case "osmand":
                {
                    final String osmAndPackageName = "net.osmand";

                    checkMapAppInstalled(sFn, osmAndPackageName);

                    routeWithApp(scriptObject, osmAndPackageName);

                    break;
                }
                case "osmand_plus":
                {
                    final String osmAndPlusPackageName = "net.osmand.plus";

                    checkMapAppInstalled(sFn, osmAndPlusPackageName);

                    routeWithApp(scriptObject, osmAndPlusPackageName);

                    break;
                }
                // The internal source only strips the "source" key from the options object.
                case "internal":
                {
                    scriptObject.remove("source");

                    break;
                }
                default:
                {
                    checkMapAppInstalled(sFn, routeAppId);

                    routeWithApp(scriptObject, routeAppId);

                    break;
                }
            }

            return;
        }
    }

    /**
     * Throws IllegalArgumentException when the package is not installed, with a dedicated message
     * for each preset package and a generic one for any other name.
     */
    public final void checkMapAppInstalled(
            final String functionName, final String packageName) {

        if (TextUtils.isEmpty(functionName)) {
            throw new IllegalArgumentException("Empty function name argument");
        }

        if (TextUtils.isEmpty(packageName)) {

            throw new IllegalArgumentException(functionName + "(): Empty package name argument");
        }

        final Context app = getContext().getApplicationContext();

        PackageManager pm;

        // getApplicationInfo throws NameNotFoundException for a package that is not installed.
        // That is the only signal checked here.
        try {

            pm = app.getPackageManager();

            pm.getApplicationInfo(packageName, 0);

            return;

        } catch (PackageManager.NameNotFoundException e) {

            switch (packageName) {

                case "com.google.android.apps.maps":
                {
                    throw new IllegalArgumentException(
                            functionName + "(): Google Maps is not installed on this device");
                }
                case "net.osmand":
                {
                    throw new IllegalArgumentException(
                            functionName + "(): OsmAnd is not installed on this device");
                }
                case "net.osmand.plus":
                {
                    throw new IllegalArgumentException(
                            functionName + "(): OsmAnd+ is not installed on this device");
                }
                default:
                {
                    throw new IllegalArgumentException(
                            functionName + "(): Map application " + packageName + " is not installed on this device");
                }
            }
        }
    }

    /**
     * Reads the destination, address and mode from the options and passes the mode on as its first
     * letter. For example, "driving" becomes "d", "walking" becomes "w", and an empty mode becomes
     * "d".
     */
    public final void routeWithApp(
            final NativeObject options, final String packageName) {

        final double otherLatitude = getDouble(
                options, "destinationLatitude", -1);
        final double otherLongitude = getDouble(
                options, "destinationLongitude", -1);

        final String address = getStringOr(
                options, "address", null);

        final String mode = getStringOr(
                options, "mode", "driving");

        GeoPoint otherPoint;

        // -1 marks a missing coordinate. A point is built when either value differs from -1, so
        // latitude 40 with no longitude gives the point (40, -1).
        if (otherLatitude != -1 ||
                otherLongitude != -1) {

            otherPoint = new GeoPoint(
                    otherLatitude, otherLongitude);
        }
        else {

            otherPoint = null;
        }

        openExternalNavigation(
                address, otherPoint, TextUtils.isEmpty(mode) ? "d" : mode.substring(0, 1),
                packageName);
    }

    @ScriptAllowed
    @Keep
    public XOneOpenStreetMapView showMap(final Object... showMapArgs) {

        String sFn = "ShowMap";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    /**
     * Builds a navigation URI with the coordinates or the search text as the query and an optional
     * mode, then starts it in the given package. With neither coordinates nor text, nothing is
     * launched.
     */
    public final void openExternalNavigation(
            final String searchQuery,
            final GeoPoint destGeoPoint,
            final String mode,
            final String appPackageName) {

        final StringBuilder builder = new StringBuilder();

        builder.append("google.navigation:q=");

        if (destGeoPoint != null) {

            builder.append(destGeoPoint.getLatitude());
            builder.append(",");
            builder.append(destGeoPoint.getLongitude());
        }
        else
        if (!TextUtils.isEmpty(searchQuery)) {

            builder.append(searchQuery);
        }
        else {

            // Coordinates win over the search text, and having neither returns before any intent
            // is built.
            return;
        }

        if (!TextUtils.isEmpty(mode)) {

            builder.append("&mode=");
            builder.append(mode);
        }

        // For example, a destination of 40.4, -3.7 with mode "d" gives a query of "40.4,-3.7"
        // followed by "&mode=d".
        final Uri gmmIntentUri = Uri.parse(builder.toString());

        final Intent mapIntent =
                new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Make the Intent explicit for the chosen map application
        mapIntent.setPackage(appPackageName);

        // Starting the intent needs an Activity context.
        final Activity activity = getActivity();

        activity.startActivity(mapIntent);
    }

    /**
     * Turns the first argument into a boolean with StringUtils.isTrue. The location overlay must
     * already exist, both on the UI thread and in the posted call.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void setFollowUserLocation(final Object... setFollowUserLocationArgs) {

        String sFn = "SetFollowUserLocation";

        Utils.checkArgCount(
                sFn, setFollowUserLocationArgs, 1);

        final boolean follow = StringUtils.isTrue(setFollowUserLocationArgs[0]);

        if (Utils.isMainThread()) {

            userLocationOverlay.setFollowing(follow);
        }
        else {

            runOnUi(() -> setFollowUserLocationOnUi(follow));
        }
    }

    public final void setFollowUserLocationOnUi(final boolean enable) {

        userLocationOverlay.setFollowing(enable);
    }

    @ScriptAllowed
    @Keep
    @Override
    public void setMapType(final Object... setMapTypeArgs) {

        String sFn = "SetMapType";

        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    /**
     * -1 marks an unparseable value and is ignored, so -1 itself can never be set as a zoom limit.
     * The limit is applied on the calling thread.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void setMaxZoom(final Object... setMaxZoomArgs) {

        String sFn = "SetMaxZoom";

        Utils.checkArgsPresent(
                sFn, setMaxZoomArgs);

        Utils.checkArgCount(
                sFn, setMaxZoomArgs, 1);

        final double maxZoom = ValueConverter.toDoubleOr(setMaxZoomArgs[0], -1d);

        if (maxZoom == -1) {

            return;
        }

        if (mapView == null) {

            return;
        }

        mapView.setMaxZoomLevel(maxZoom);
    }

    /**
     * Same sentinel rule as setMaxZoom, applied to the minimum zoom.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void setMinZoom(final Object... setMinZoomArgs) {

        String sFn = "SetMinZoom";

        Utils.checkArgsPresent(
                sFn, setMinZoomArgs);

        Utils.checkArgCount(
                sFn, setMinZoomArgs, 1);

        final double minZoom = ValueConverter.toDoubleOr(setMinZoomArgs[0], -1d);

        if (minZoom == -1) {

            return;
        }

        if (mapView == null) {

            return;
        }

        mapView.setMinZoomLevel(minZoom);
    }

    /**
     * Ignores unparseable values and a missing map. Otherwise it sets the zoom level, posting to
     * the UI thread when called from another thread.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void setZoom(final Object... setZoomArgs) {

        String sFn = "SetZoom";

        Utils.checkArgCount(
                sFn, setZoomArgs, 1);

        final double zoom = ValueConverter.toDoubleOr(setZoomArgs[0], -1d);

        if (zoom == -1d) {

            return;
        }

        if (mapView == null) {

            return;
        }

        if (Utils.isMainThread()) {

            mapView.getController().setZoom(zoom);
        }
        else {

            runOnUi(() -> setZoomOnUi(zoom));
        }
    }

    /**
     * Posted target of setZoom. It does not catch errors the way the other UI-thread helpers do.
     */
    public final void setZoomOnUi(final double zoomLevel) {

        mapView.getController().setZoom(zoomLevel);
    }

    /**
     * Builds the compass with the same placement rule as createOverlays when none exists.
     * Otherwise it only enables the existing one.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void showCompass() {

        if (compassOverlay == null) {

            final Context context = getContext();

            compassOverlay =
                    new CompassOverlay(
                            context, new InternalCompassOrientationProvider(context), mapView);

            if (showPois) {
                final float x = 35f; // osmdroid CompassOverlay's default centre (it has no getter)
                final float y = 35f;
                final float k = 80;

                compassOverlay.setCompassCenter(x + k, y);
            }

            compassOverlay.enableCompass();

            addOverlayAtLayer(app.map3.LayerType.Compass, compassOverlay);
        }
        else {

            compassOverlay.enableCompass();
        }
    }

    /**
     * Does nothing when a minimap already exists. Otherwise it builds one at a fifth of the screen
     * size with its own tile provider.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void showMinimap() {

        if (minimapOverlay == null) {

            final Context context = getContext();
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            final ITileSource tileSource = getTileSource();
            final Handler handler = mapView.getTileRequestCompleteHandler();

            minimapOverlay =
                    new MinimapOverlay(context, handler, new MapTileProviderBasic(context, tileSource));

            minimapOverlay.setWidth(metrics.widthPixels / 5);
            minimapOverlay.setHeight(metrics.heightPixels / 5);

            addOverlayAtLayer(app.map3.LayerType.Minimap, minimapOverlay);
        }
    }

    /**
     * Does nothing when a scale bar already exists. Otherwise it builds one, centred at half the
     * screen width.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void showScale() {

        if (scaleOverlay == null) {

            final Context context = getContext();
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            scaleOverlay =
                    new ScaleBarOverlay(mapView);

            scaleOverlay.setCentred(true);
            scaleOverlay.setScaleBarOffset(metrics.widthPixels / 2, 10);

            addOverlayAtLayer(app.map3.LayerType.Scale, scaleOverlay);
        }
    }

    /**
     * Opens the drawer on the UI thread. A locked drawer stays shut.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void showPoisMenu() {

        if (Utils.isMainThread()) {

            openLeftDrawer();
        }
        else {

            runOnUi(this::openLeftDrawer);
        }
    }

    @ScriptAllowed
    @Keep
    @Override
    public XOneOpenStreetMapView showStreetView(Object... showStreetViewArgs) {

        String sFn = "ShowStreetView";

        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    @ScriptAllowed
    @Keep
    @Override
    public void startDistanceMeter(Object... startDistanceMeterArgs) {

        String sFn = "StartDistanceMeter";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    @ScriptAllowed
    @Keep
    @Override
    public void stopDistanceMeter() {

        String sFn = "StopDistanceMeter";
        throw new UnsupportedOperationException(sFn + "(): Not implemented yet");
    }

    /**
     * Same effect as disableUserLocation, and a missing overlay is ignored.
     */
    public void stopLocationTracking() {

        final LocationOverlay overlay = userLocationOverlay;

        if (overlay == null) {

            return;
        }

        overlay.disableLocation();
    }

    /**
     * Lists the data object and the collection when they are set.
     */
    @ScriptAllowed
    @Keep
    @Override
    public String toString() {

        StringBuilder builder =
                new StringBuilder();

        builder.append("OpenStreetMap view object.");

        if (dataObject != null) {

            builder.append("\nData object: ")
                   .append(dataObject.toString());
        }

        if (collection != null) {

            builder.append("\nData collection: ")
                   .append(collection.toString());
        }

        return builder.toString();
    }

    /**
     * Flips the compass between enabled and disabled. It does nothing before a compass overlay
     * exists.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void toggleCompass() {

        if (compassOverlay == null) {

            return;
        }

        final boolean visible = compassOverlay
                .isCompassEnabled();

        if (!visible) {

            compassOverlay.enableCompass();
        }
        else {

            compassOverlay.disableCompass();
        }
    }

    @ScriptAllowed
    @Keep
    @Override
    public void togglePoisMenu() {

        if (Utils.isMainThread()) {

            toggleLeftDrawer();
        }
        else {

            runOnUi(this::toggleLeftDrawer);
        }
    }

    /**
     * Opens a closed drawer or closes an open one, unless the drawer is locked closed.
     */
    public void toggleLeftDrawer() {

        if (getDrawerLockMode(Gravity.START) ==
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {

            return;
        }

        if (isDrawerOpen(Gravity.START)) {

            closeDrawer(Gravity.START);
        }
        else {

            openDrawer(Gravity.START);
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {

    }

    /**
     * Needs exactly a latitude and a longitude. Double.parseDouble throws NumberFormatException
     * for text that is not a number.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void moveTo(final Object... moveToArgs) {

        String sFn = "MoveTo";

        Utils.checkArgCount(
                sFn, moveToArgs, 2);

        final double latitude = Double.parseDouble(
                StringUtils.safeToString(moveToArgs[0]));

        final double longitude = Double.parseDouble(
                StringUtils.safeToString(moveToArgs[1]));

        final GeoPoint point = new GeoPoint(latitude, longitude);

        moveToPoint(point);
    }

    /**
     * Fits the bounds of the single point at the current zoom level, so the view pans to the point
     * without changing zoom.
     */
    public void moveToPoint(final GeoPoint point) {

        if (mapView == null) {

            return;
        }

        if (point == null) {

            return;
        }

        if (Utils.isMainThread()) {

            final BoundingBox bounds = GeoUtils.boundsOfPoint(point);
            final int paddingPixels = dpToPx(20);

            mapView.zoomToBoundingBox(bounds, true, paddingPixels, getZoom(), null);

        }
        else {

            runOnUi(() -> moveToOnUi(point));
        }
    }

    /**
     * Posted target of moveToPoint. It calls back into moveToPoint, which now runs on the UI
     * thread, and errors go to handleError.
     */
    public final void moveToOnUi(final GeoPoint point) {

        try {

            moveToPoint(point);
        } catch (Exception ex) {

            handleError(ex);
        }
    }

    /**
     * The argument decides whether the WMS tile provider is detached as well as the overlay being
     * removed.
     */
    @ScriptAllowed
    @Keep
    @Override
    public XOneOpenStreetMapView removeWmsTileOverlay(Object... args) {

        final String sFn = "RemoveWmsTileOverlay";

        Utils.checkArgCount(
                sFn, args, 1);

        removeWmsOverlay(StringUtils.toBoolean(args[0], false));

        return this;
    }

    /**
     * Only a detached provider stops serving tiles. Passing false keeps it attached after its
     * overlay leaves the map.
     */
    public final void removeWmsOverlay(boolean freeTileSource) {

        if (wmsOverlay == null) {
            return;
        }

        final MapTileProviderBase tileSource =
                wmsTileProvider;

        if (tileSource != null && freeTileSource) {
            tileSource.detach();
        }

        mapView.getOverlays().remove(wmsOverlay);
    }

    /**
     * Array overload: converts the script array to strings. A failed conversion returns false.
     */
    @ScriptAllowed
    @Keep
    public boolean zoomToEncodeData(final NativeArray encodedStrings) {

        final String[] encodedStrArray = (String[]) JsConversions.toArrayOf(
                encodedStrings, String[].class);

        if (encodedStrArray == null) {

            return false;
        }

        return zoomToEncodedStrings(encodedStrArray);
    }

    /**
     * Varargs overload: each argument is one encoded polyline.
     */
    @ScriptAllowed
    @Keep
    @Override
    public boolean zoomToEncodeData(final Object... zoomToEncodeDataArgs) {

        Utils.checkArgsPresent(
                "ZoomToEncodeData", zoomToEncodeDataArgs);

        final String[] encodedStrArray = (String[]) JsConversions.castArray(
                zoomToEncodeDataArgs, String.class, String[].class);

        if (encodedStrArray == null) {

            return false;
        }

        return zoomToEncodedStrings(encodedStrArray);
    }

    /**
     * Does nothing without a map or a location. Otherwise it zooms to the location's coordinates.
     */
    public void zoomToLocation(
            final Location location,
            final double zoomLevel,
            final boolean center) {

        if (mapView == null) {

            return;
        }

        if (location == null) {

            return;
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        final GeoPoint point = new GeoPoint(latitude, longitude);

        zoomToPoint(
                point, zoomLevel, center);
    }

    /**
     * Needs a latitude and a longitude, then optionally a zoom level (default 16) and a centre
     * flag (default false).
     */
    @ScriptAllowed
    @Keep
    @Override
    public void zoomTo(Object... zoomToArgs) {

        String sFn = "ZoomTo";

        Utils.checkArgsPresent(
                sFn, zoomToArgs);

        Utils.checkArgRange(
                sFn, zoomToArgs, 2, 4);

        final double latitude = Double.parseDouble(
                StringUtils.safeToString(zoomToArgs[0]));

        final double longitude = Double.parseDouble(
                StringUtils.safeToString(zoomToArgs[1]));

        final double zoomLevel = Utils.getArgDouble(zoomToArgs, 2, 16d);
        final boolean center = Utils.getArgBoolean(zoomToArgs, 3, false);

        final GeoPoint point =
                new GeoPoint(latitude, longitude);

        zoomToPoint(
                point, zoomLevel, center);
    }

    /**
     * Fits the bounds of every point taken from the arguments. Only the off-thread path catches
     * errors.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void zoomToBounds(Object... zoomToBoundsArgs) {

        Utils.checkArgsPresent(
                "ZoomToBounds", zoomToBoundsArgs);

        final BoundingBox bounds = GeoUtils.boundsOfPoints(GeoUtils.toPoints(zoomToBoundsArgs));

        if (Utils.isMainThread()) {

            mapView.zoomToBoundingBox(bounds, true);
        }
        else {

            runOnUi(() -> zoomToBoundsOnUi(bounds));
        }
    }

    /**
     * Returns null when there is no overlay, no enabled provider or no fix. Otherwise it zooms to
     * the fix, by default to level 14 without centring, and returns its latitude and longitude.
     */
    @ScriptAllowed
    @Keep
    @Override
    public Object zoomToMyLocation(Object... zoomToMyLocationArgs) {

        final LocationOverlay overlay = userLocationOverlay;

        if (overlay == null) {

            return null;
        }

        if (!overlay.isProviderEnabled()) {

            return null;
        }

        final Location location = userLocationOverlay.getLastLocation();

        if (location == null) {

            return null;
        }

        final double zoomLevel = Utils.getArgDouble(zoomToMyLocationArgs, 0, 14d);
        final boolean center = Utils.getArgBoolean(zoomToMyLocationArgs, 1, false);

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        zoomToPoint(new GeoPoint(latitude, longitude), zoomLevel, center);

        final NativeObject result = new NativeObject();

        ScriptableObject.putProperty(result, "latitude", Double.valueOf(latitude));
        ScriptableObject.putProperty(result, "longitude", Double.valueOf(longitude));

        return result;
    }

    /**
     * With center true, the bounds are a circle around the point sized for the zoom level.
     * Otherwise the bounds are the point alone. Both cases animate for 2000 ms with 20 dp of
     * padding and zoom in no further than zoomLevel.
     */
    public void zoomToPoint(
            final GeoPoint startGeoPoint,
            final double zoomLevel,
            final boolean center) {

        if (mapView == null) {

            return;
        }

        if (startGeoPoint == null) {

            return;
        }

        if (Utils.isMainThread()) {

            final BoundingBox bounds;

            if (center) {

                bounds = GeoUtils.circleBounds(startGeoPoint, zoomLevel);
            }
            else {

                bounds = GeoUtils.boundsOfPoint(startGeoPoint);
            }

            final int paddingPixels = dpToPx(20);

            mapView.zoomToBoundingBox(
                    bounds, true, paddingPixels, zoomLevel, 2000L);

        }
        else {

            // Off the UI thread the call is posted through zoomToOnUi, which reports errors
            // through handleError.
            runOnUi(() -> zoomToOnUi(startGeoPoint, zoomLevel, center));
        }

    }

    /**
     * Removes the bar and clears the field, so showScale builds a new one.
     */
    @ScriptAllowed
    @Keep
    @Override
    public void hideScale() {

        if (scaleOverlay == null) {

            return;
        }

        mapView.getOverlays().remove(scaleOverlay);

        scaleOverlay = null;
    }

    /**
     * Takes either one options object or a latitude and longitude pair. It adds the marker to the
     * map and the drawer's list, and stores it in markers only when persist is true.
     */
    @ScriptAllowed
    @Keep
    @Override
    public ScriptMarker addMarker(final Object... addMarkerArgs) {

        String sFn = "AddMarker";

        Utils.checkArgsPresent(
                sFn, addMarkerArgs);

        Utils.checkArgRange(
                sFn, addMarkerArgs, 1, 2);

        final double latitude;
        final double longitude;
        final String iconPath;
        final boolean draggable;
        final boolean persist;
        final float alpha;
        final float rotation;
        final String anchor;
        final Object tag;
        final Object callback;

        // The object form requires "latitude" and "longitude". The icon path is resolved against
        // the app's directories.
        if (addMarkerArgs.length == 1) {

            final NativeObject obj =
                    (NativeObject) addMarkerArgs[0];

            latitude = requireDouble(obj, "latitude");
            longitude = requireDouble(obj, "longitude");

            final String icon = getStringOr(obj, "icon", "");

            iconPath = Utils.resolveLowerCasePathOfType(
                    getApp().getAppName(), getApp().getAppPath(), icon, 2);

            draggable = getBoolean(
                    obj, "draggable", false);

            persist = getBoolean(
                    obj, "persist", true);

            alpha = getFloat(
                    obj, "alpha", 1f);

            rotation = getFloat(
                    obj, "rotation", 0);

            anchor = getStringOr(obj, "anchor", "");

            tag = getRawOr(obj, "tag", null);

            Object callbackValue = getRawOr(obj, "onClick", null);

            if (callbackValue == null) {
                // Old implementation
                callbackValue = getRawOr(obj, "callback", null);
            }

            callback = callbackValue;
        }
        // Other signature
        else {

            // The positional form turns unparseable values into 0 and uses defaults for everything
            // else: no icon, not draggable, persisted and fully opaque.
            final Object lat = addMarkerArgs[0];
            final Object lon = addMarkerArgs[1];

            latitude = ValueConverter.toDoubleOr(lat, 0);
            longitude = ValueConverter.toDoubleOr(lon, 0);

            iconPath = null;
            draggable = false;
            persist = true;

            alpha = 1f;
            rotation = 0f;

            anchor = "";

            tag = null;
            callback = null;
        }

        final GeoPoint point =
                new GeoPoint(latitude, longitude);

        final Marker overlay =
                new Marker(mapView);

        overlay.setPosition(point);

        final File file;

        // A missing, empty or non-file icon path falls back to the default marker drawable.
        if (TextUtils.isEmpty(iconPath)) {

            file = null;
        }
        else {

            file = new File(iconPath);
        }

        if (file == null ||
                !file.exists() || !file.isFile()) {

            final Drawable icon =
                    getResources().getDrawable(
                            DefaultIcons.defaultMarker);

            overlay.setIcon(icon);
        }
        else {

            final Drawable icon =
                    Drawable.createFromPath(file.getAbsolutePath());

            overlay.setIcon(icon);
        }

        // Only draggable markers get this view as their drag listener, which is what makes
        // onMarkerDragEnd fire for them.
        overlay.setDraggable(draggable);

        if (draggable) {

            overlay.setOnMarkerDragListener(this);
        }

        overlay.setAlpha(alpha);
        overlay.setRotation(rotation);

        // Only "center", "top" and "bottom" change the anchor here. Any other value keeps the
        // Marker's default anchor.
        if (TextUtils.equals(anchor, "center")) {
            overlay.setAnchor(0.5f, 0.5f);
        }
        else
        if (TextUtils.equals(anchor, "top")) {
            overlay.setAnchor(0.5f, 0);
        }
        else
        if (TextUtils.equals(anchor, "bottom")) {
            overlay.setAnchor(0.5f, 1f);
        }

        // The tag's string form becomes the marker id, with a random UUID as a fallback. A second
        // marker with the same tag replaces the first in markers, so only the newer one can be
        // removed or restored by id.
        overlay.setId((tag == null ? UUID.randomUUID().toString() : tag).toString());

        addMarkerOverlay(overlay);

        // The wrapper captures the current self for the script callback.
        final ScriptMarker marker = new ScriptMarker(
                mapView, overlay, callback, getSelfObject());

        // Markers with a callback get their own click listener, which always reports the click as
        // handled.
        if (callback != null) {

            overlay.setOnMarkerClickListener(
                    (clicked, sender) ->
                            onMarkerClick(marker, clicked, sender));
        }

        if (persist) {

            markers.put(overlay.getId(), marker);
        }

        return marker;
    }

    /**
     * Marker.remove takes the marker off the given map. The item it added to the drawer's list is
     * not touched here.
     */
    public final void removeMarkerOverlay(final Marker overlay) {

        final MapView mapView = getOpenStreetMap();

        if (mapView == null) {

            return;
        }

        overlay.remove(mapView);
    }

    /**
     * Decodes the encoded polyline in "data" and draws it as an area with the same options as
     * drawArea.
     */
    public final String encodeArea(final NativeObject opts) {

        final String encodedStr =
                getStringOr(opts, "data", "");

        final List<GeoPoint> points =
                GeoUtils.decodePolyline(encodedStr);

        return addAreaFromData(opts, points);
    }

    /**
     * Ignores a missing map, a null overlay and an empty overlay list. Otherwise it removes the
     * overlay from the list.
     */
    public void removeOverlayNow(final Overlay overlay) {

        final MapView mapView = this.mapView;

        if (mapView == null) {

            return;
        }

        if (overlay == null) {

            return;
        }

        final List<Overlay> overlays = mapView.getOverlays();

        if (overlays == null) {

            return;
        }

        if (overlays.isEmpty()) {

            return;
        }

        overlays.remove(overlay);
    }

    /**
     * Removes each overlay through removeOverlayNow. A null list is ignored.
     */
    public void removeOverlays(final List<? extends Overlay> overlays) {

        if (overlays == null) {

            return;
        }

        for (Overlay overlay : overlays) {

            removeOverlayNow(overlay);
        }
    }

    /**
     * Returns the attribute's value, or the default when there is no data object, property or
     * name, or when the value is empty. Any exception while reading also gives the default. An
     * attribute set to an empty string therefore cannot override the default.
     */
    public final String getStringPropertyOrDefault(
            final String name,
            final String defaultVal) {

        if (dataObject == null) {
            return defaultVal;
        }

        if (TextUtils.isEmpty(propName)) {
            return defaultVal;
        }

        if (TextUtils.isEmpty(name)) {
            return defaultVal;
        }
        
        try {

            String value = dataObject.FieldPropertyValue(propName, name);

            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            
        } catch (Exception e) {
            // Ignore
        }
        
        return defaultVal;
    }

    /**
     * Same fallback rules as getStringPropertyOrDefault, with the value parsed as a boolean and
     * the default used for text that does not parse.
     */
    public final boolean getBooleanProperty(final String name, final boolean defaultVal) {

        if (dataObject == null) {
            return defaultVal;
        }

        if (TextUtils.isEmpty(propName)) {
            return defaultVal;
        }

        if (TextUtils.isEmpty(name)) {
            return defaultVal;
        }

        try {

            final String value = dataObject.FieldPropertyValue(propName, name);

            if (!TextUtils.isEmpty(value)) {
                return StringUtils.parseBoolean(
                        value, defaultVal);
            }


        } catch (Exception e) {
            // Ignore
        }

        return defaultVal;
    }

    /**
     * Reads from the collection rather than the field. Only a null value gives the default here,
     * while an empty string still goes to parseBoolean. Read failures are rethrown instead of
     * being ignored.
     */
    public final boolean getCollectionBooleanProperty(final String name, final boolean defaultVal) {

        if (collection == null) {
            return defaultVal;
        }

        if (TextUtils.isEmpty(name)) {
            return defaultVal;
        }

        try {

            final String value = collection.CollPropertyValue(name);

            if (value != null) {
                return StringUtils.parseBoolean(
                        value, defaultVal);
            }

        } catch (Exception e) {

            throw Throwables.propagate(e);
        }

        return defaultVal;
    }

    /**
     * A number wins. For example, " 0.25 " gives 0.25. Otherwise the names map to edge fractions:
     * "top" and "left" give 0, "center" gives 0.5, and "bottom" and "right" give 1. Any other
     * text, such as "middle", gives the default.
     */
    public static float parseAnchor(final String v, final float defaultValue) {

        if (v != null) {

            final String str = v.trim()
                    .toLowerCase(Locale.US);

            if (!TextUtils.isEmpty(str)) {

                try {

                    return Float.parseFloat(str);

                } catch (NumberFormatException ex) {

                    switch (str) {

                        case "top":
                        case "left":
                        { return 0f; }
                        case "center":
                        { return .5f; }
                        case "bottom":
                        case "right":
                        { return 1f; }
                    }

                }

            }

        }

        return defaultValue;
    }

    /**
     * Starts location updates on the existing overlay. A missing overlay is ignored.
     */
    public void startUserLocationTracking() {

        final LocationOverlay overlay = userLocationOverlay;

        if (overlay == null) {

            return;
        }

        overlay.enableMyLocation();
    }

    /**
     * Scrolling raises no script event and is left unconsumed.
     */
    @Override
    public boolean onScroll(final ScrollEvent event) {

        return false;
    }

    /**
     * Fires "onmapzoomchanged" only when the level changes. For example, 12.0 followed by 12.0
     * fires once, and a change to 12.5 fires again with 12.5 and the current bounds. It always
     * returns false, leaving the event unconsumed.
     */
    @Override
    public boolean onZoom(final ZoomEvent event) {

        final Double previousZoom = lastZoom;

        if (previousZoom != null && previousZoom.doubleValue() == event.getZoomLevel()) {

            return false;
        }

        // lastZoom is updated before the data object check, so a zoom seen without a data object
        // still suppresses the same level later.
        lastZoom = event.getZoomLevel();

        if (dataObject == null) {

            return false;
        }

        final List<ScriptSpec> evtHolders =
                dataObject.getEventCallback(
                        "onmapzoomchanged", propName);

        if (evtHolders == null) {

            return false;
        }

        final NativeArray bounds =
                GeoUtils.boundsToJson(getBoundsInternal());

        final EventOnMapZoomChanged evtMapZoomChanged = new EventOnMapZoomChanged(
                dataObject.getOwnerApp(), dataObject, propName, lastZoom, bounds);

        final EventArg arg = new EventArg("e", evtMapZoomChanged);
        final Object[] args = new Object[] { arg };
        final ActivityHost2 activity = (ActivityHost2) getActivity();

        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(evtHolders)
                .setArguments(args)
                .build()
                .runSeriallyAsyncTask();

        return false;
    }

    @Override
    public void onMarkerDrag(Marker overlay) {

    }

    @Override
    public void onMarkerDragStart(Marker overlay) {

    }

    /**
     * Sends the drop position and a ScriptMarker wrapping the dragged overlay to the
     * "onmarkerdragend" handlers. Nothing runs when no handler exists.
     */
    @Override
    public void onMarkerDragEnd(Marker overlay) {

        final GeoPoint endPoint = overlay.getPosition();

        final List<ScriptSpec> evtHolders = dataObject.getEventCallback(
                "onmarkerdragend", propName);

        if (evtHolders != null) {

            EventOnMarkerDragEnd evtMarkerDragEnd = new EventOnMarkerDragEnd(dataObject.getOwnerApp(), dataObject, propName,
                    endPoint.getLatitude(), endPoint.getLongitude(), null);

            evtMarkerDragEnd.marker = new ScriptMarker(mapView, overlay);

            EventArg arg = new EventArg("e", evtMarkerDragEnd);

            Object[] args = new Object[]{arg};

            final ActivityHost2 activity = (ActivityHost2) getActivity();
            new EventCallbackTask.Builder()
                    .setActivity(activity)
                    .setDataObject(dataObject)
                    .setHandler(activity.getHandler())
                    .setEventHolders(evtHolders)
                    .setArguments(args)
                    .build()
                    .runSeriallyAsyncTask();
        }
    }

    /**
     * Returns 16 before the map exists. Otherwise it returns the current fractional zoom level.
     */
    @ScriptAllowed
    @Keep
    @Override
    public double getZoom() {

        if (mapView == null) {

            return 16;
        }

        return mapView.getZoomLevelDouble();
    }

    /**
     * True only when a location overlay exists and its provider is enabled.
     */
    @ScriptAllowed
    @Keep
    @Override
    public boolean isUserLocationEnabled() {

        final LocationOverlay overlay = userLocationOverlay;

        if (overlay == null) {

            return false;
        }

        return overlay.isProviderEnabled();
    }

}
