/*
 * Defines the map operations that scripts can call, each annotated @ScriptAllowed. They cover user
 * location, the scale, compass, points-of-interest menu, minimap and rotation. They also cover
 * drawn areas, markers, lines, circles and routes, zoom, bounds and map type, tiles, Street View,
 * and KML, GeoJSON and WMS layers. Most methods take Object..., so each implementation does its
 * own argument count and type checks.
 */
package app.core;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;

public interface MapControl {

    /**
     * This and addWmsTileOverlay, showStreetView and removeStreetView are the four methods that
     * return the control itself, so their calls can be chained.
     */
    @ScriptAllowed
    MapControl removeWmsTileOverlay(Object... args);

    @ScriptAllowed
    Object getUserLocation();

    @ScriptAllowed
    void setFollowUserLocation(Object... args);

    @ScriptAllowed
    boolean isUserLocationEnabled();

    @ScriptAllowed
    void disableUserLocation();

    @ScriptAllowed
    void enableUserLocation();

    @ScriptAllowed
    void showScale();

    @ScriptAllowed
    void hideScale();

    @ScriptAllowed
    void showCompass();

    @ScriptAllowed
    void hideCompass();

    /**
     * The points-of-interest menu and the compass have show, hide and toggle, while the scale has
     * only show and hide.
     */
    @ScriptAllowed
    void showPoisMenu();

    @ScriptAllowed
    void hidePoisMenu();

    @ScriptAllowed
    void togglePoisMenu();

    @ScriptAllowed
    void toggleCompass();

    @ScriptAllowed
    void disableRotation();

    @ScriptAllowed
    void enableRotation();

    @ScriptAllowed
    void showMinimap();

    @ScriptAllowed
    void hideMinimap();

    @ScriptAllowed
    String drawArea(Object... args);

    @ScriptAllowed
    boolean removeArea(Object... args);

    @ScriptAllowed
    void clearAllAreas();

    @ScriptAllowed
    Object addMarker(Object... args);

    @ScriptAllowed
    boolean removeMarker(Object... args);

    @ScriptAllowed
    void drawLine(Object... args);

    @ScriptAllowed
    void clearLine(Object... args);

    @ScriptAllowed
    void clearAllLines();

    @ScriptAllowed
    boolean removePolylines(Object... args);

    @ScriptAllowed
    void clearAllPolylines();

    @ScriptAllowed
    Object drawCircle(Object... args);

    @ScriptAllowed
    void stopDistanceMeter();

    @ScriptAllowed
    void startDistanceMeter(Object... args);

    @ScriptAllowed
    Object downloadTiles(Object... args);

    @ScriptAllowed
    String drawEncodeArea(Object... args);

    @ScriptAllowed
    String drawEncode(Object... args);

    @ScriptAllowed
    boolean zoomToEncodeData(Object... args);

    /**
     * Unlike its neighbours, clearRoute takes String varargs, so script values must already be
     * strings to reach it.
     */
    @ScriptAllowed
    void clearRoute(String... args);

    @ScriptAllowed
    void clearAllRoutes();

    @ScriptAllowed
    void drawRoute(Object... args);

    @ScriptAllowed
    void routeTo(Object... args);

    @ScriptAllowed
    void moveTo(Object... args);

    @ScriptAllowed
    Object getMapCenter();

    /**
     * The zoom comes back as a double, so fractional zoom levels reach scripts unrounded.
     */
    @ScriptAllowed
    double getZoom();

    @ScriptAllowed
    void setMinZoom(Object... args);

    @ScriptAllowed
    void setMaxZoom(Object... args);

    @ScriptAllowed
    void resetMinMaxZoom(Object... args);

    @ScriptAllowed
    void setMapType(Object... args);

    @ScriptAllowed
    String getMapType();

    @ScriptAllowed
    Object getMapBounds();

    @ScriptAllowed
    void restrictMapToBounds(Object... args);

    @ScriptAllowed
    void zoomToBounds(Object... args);

    @ScriptAllowed
    Object zoomToMyLocation(Object... args);

    @ScriptAllowed
    void zoomTo(Object... args);

    @ScriptAllowed
    void setZoom(Object... args);

    @ScriptAllowed
    String captureImage(Object... args);

    @ScriptAllowed
    MapControl showStreetView(Object... args);

    @ScriptAllowed
    MapControl removeStreetView(Object... args);

    @ScriptAllowed
    void removeGeoJson(Object... args);

    @ScriptAllowed
    void removeKml(Object... args);

    @ScriptAllowed
    Object getKmlLayerIds(Object... args);

    @ScriptAllowed
    void addKml(Object... args);

    @ScriptAllowed
    Object getGeoJsonLayerIds(Object... args);

    @ScriptAllowed
    void addGeoJson(Object... args);

    @ScriptAllowed
    MapControl addWmsTileOverlay(Object... args);

    /**
     * This is the only method here that returns a data collection instead of acting on the map
     * view.
     */
    @ScriptAllowed
    IXoneCollection getContentCollection();
}
