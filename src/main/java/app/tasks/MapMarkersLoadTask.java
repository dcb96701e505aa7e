/*
 * Fills a map view with one marker per item of a collection. onPreExecute clears the adapter and
 * marker layer, then call() on the worker thread caches the field names bound to map aliases and
 * either loads and indexes the whole collection or walks it with a browse cursor. Each item
 * becomes a MapMarker that is published on its own, so onProgressUpdate adds it to the layer and
 * adapter. call() returns any exception instead of throwing it, and onLoadComplete either reports
 * it or zooms to the positions and refreshes the adapter. The view is held weakly; once it is
 * collected or the thread is interrupted, the job counts as cancelled and stops at its next check.
 */
package app.tasks;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.task3.TaskRunner;
import app.task3.AsyncJob;

import app.util.ValueConverter;
import app.util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ErrorReporter;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.ActivityHost2;
import app.core.AppContext;

import app.map.marker.MarkerListAdapter;
import app.map.marker.MarkerManager;
import markerdata.MapMarker;
import exceptions.AddressNotFoundException;
import app.error.Throwables;

/**
 * Loads the markers of a collection in the background and adds them to a map view.
 */
public final class MapMarkersLoadTask implements AsyncJob {

    /**
     * Weak, so the job does not keep the view alive; a cleared reference is one of the two
     * cancellation signals in isCancelled.
     */
    public final WeakReference<XoneMapsViewEmbed> mapViewRef;
    public final MarkerManager markerLayer;
    public final MarkerListAdapter markerAdapter;
    public final IXoneCollection collection;
    /**
     * When true, an item with neither coordinates nor a geocodable address yields no marker; when
     * false, createMarker throws AddressNotFoundException and the whole load ends with that error.
     */
    public final boolean skipMissingAddress;

    // cached property names
    public String address;
    /**
     * These fields are set by call() before any marker is built, and createMarker reads them; each
     * is null when getPropertyName finds no node for its alias.
     */
    public String latitudeField;
    public String longitudeField;
    public String markerIconField;
    public String routeIconField;
    public String descriptionColorField;
    public String descriptionFontSizeField;
    public String descriptionFontField;
    /**
     * The prop nodes tagged mapview-description="true"; each contributes one line to a marker's
     * description, in list order.
     */
    public XmlNodeList descriptionProperties;

    public MapMarkersLoadTask(XoneMapsViewEmbed mapView,
                              MarkerManager markerLayer,
                              MarkerListAdapter markerAdapter,
                              IXoneCollection collection,
                              boolean skipMissingAddress) {
        this.mapViewRef = new WeakReference<>(mapView);
        this.markerLayer = markerLayer;
        this.markerAdapter = markerAdapter;
        this.collection = collection;
        this.skipMissingAddress = skipMissingAddress;
    }

    private ActivityHost2 getHostActivity() {
        View mapView = getMapView();
        return mapView == null ? null : (ActivityHost2) mapView.getContext();
    }

    private IXoneApp getXoneApp() {
        View mapView = getMapView();
        return mapView == null ? null
                : ((AppContext) mapView.getContext().getApplicationContext()).getXoneApp();
    }

    /**
     * After cancellation the error is only printed, since the host view may already be gone.
     */
    private void handleError(Exception exception) {
        if (exception == null) {
            return;
        }

        if (isCancelled()) {
            exception.printStackTrace();
            return;
        }

        ErrorReporter activity = getHostActivity();
        if (activity != null) {
            activity.logError(exception);
        } else {
            exception.printStackTrace();
        }
    }

    /**
     * Returns true only when check-owner (default true) is on, an owner exists and its id string
     * is empty; a failure while reading the id counts as saved.
     */
    private boolean isOwnerUnsaved() {
        try {
            if (!StringUtils.parseBoolean(
                collection.CollPropertyValue("check-owner"), true)) {
                return false;
            }

            if (collection.getOwnerObject() == null) {
                return false;
            }

            try {
                String ownerId = collection.getOwnerObject().GetObjectIdString();
                return TextUtils.isEmpty(ownerId);
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private void loadMarkers() {
        if (isCancelled()) {
            return;
        }

        try {
            // LoadAll runs only when the collection is not yet full, the owner is saved and
            // manual-load (default false) is off; otherwise the items already present are used.
            if (!collection.getFull() && !isOwnerUnsaved()
                && !StringUtils.parseBoolean(
                        collection.CollPropertyValue("manual-load"), false)) {
                collection.LoadAll();
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        if (isCancelled()) {
            return;
        }

        // Read after the optional load, so the loop covers exactly the items now present, by
        // position from 0 to count minus one.
        long itemCount = collection.getCount();

        for (int i = 0; i < itemCount; i++) {
            // A one-element array, so each item is published as its own progress update; a null
            // marker from a skipped item is filtered out in addMarkers.
            MapMarker[] markers = {createMarker(collection.get(i))};
            publishProgress((Object[]) markers);

            if (isCancelled()) {
                return;
            }
        }
    }

    // Walks the collection with a browse cursor, which is always closed afterwards
    private void browseMarkers() {
        if (isCancelled()) {
            return;
        }

        try {
            collection.StartBrowse();

            if (isCancelled()) {
                // Returning inside the try still runs the finally block, so EndBrowse is reached
                // on cancellation too.
                return;
            }

            IXoneObject point = collection.getCurrentItem();

            while (point != null) {
                MapMarker[] markers = {createMarker(point)};
                publishProgress((Object[]) markers);

                if (isCancelled()) {
                    return;
                }

                // The walk stops either when MoveNext reports no further item or when
                // getCurrentItem yields null.
                if (!collection.MoveNext()) {
                    break;
                }

                point = collection.getCurrentItem();
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            try {
                collection.EndBrowse();
            } catch (Exception e) {
                // An exception from EndBrowse replaces any exception already leaving the try
                // block.
                throw Throwables.propagate(e);
            }
        }
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("GoogleMapLoadMarkersAsyncTask::" + collection.getName());

        try {

            if (isCancelled()) {
                return null;
            }

            // Used here only for the description list; the other aliases are resolved through
            // getPropertyName.
            XmlNode properties = collection.getProperties();

            address = getPropertyName("mapview-address");

            latitudeField = getPropertyName("mapview-latitude");
            longitudeField = getPropertyName("mapview-longitude");
            descriptionProperties = properties.selectNodesByTag(
                    "prop", "mapview-description", "true");

            markerIconField = getPropertyName("mapview-marker-icon");
            routeIconField = getPropertyName("mapview-route-icon");
            descriptionColorField = getPropertyName("mapview-description-forecolor");
            descriptionFontSizeField =
                    getPropertyName("mapview-description-fontsize");
            descriptionFontField = getPropertyName("mapview-description-font");

            if (isCancelled()) {
                return null;
            }

            // loadall defaults to true, and an unsaved owner forces the load path even when it is
            // false; for example, loadall="false" with a saved owner takes browseMarkers.
            boolean loadAllMarkers =
                    StringUtils.parseBoolean(collection.CollPropertyValue("loadall"), true)
                || isOwnerUnsaved();

            if (!loadAllMarkers) {
                browseMarkers();
            } else {
                loadMarkers();
            }

            return null;
        } catch (Exception e) {
            // Errors from either path, including wrapped ones from createMarker, become the job's
            // result instead of being thrown.
            return e;
        }
    }

    /**
     * Geocodes through the map view; returns null for an empty address or when the view is already
     * gone.
     */
    public final LatLng parseLatLng(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        XoneMapsViewEmbed mapView = getMapView();
        if (mapView == null) {
            return null;
        }
        return mapView.geocodeAddress(address);
    }

    public final LatLng getLatLng(IXoneObject point) {
        // Example: a latitude of "" with a longitude of "12.5" becomes 0 and 12.5, giving
        // LatLng(0, 12.5). Two empty or unparsable values give 0 and 0, so the method returns null
        // and createMarker falls back to the address. A point exactly at 0,0 is therefore treated
        // as having no coordinates.
        if (TextUtils.isEmpty(latitudeField) || TextUtils.isEmpty(longitudeField)) {
            return null;
        }
        try {
            String latStr = point.GetRawStringField(latitudeField);
            String lngStr = point.GetRawStringField(longitudeField);
            latStr = TextUtils.isEmpty(latStr) ? "0" : latStr;
            lngStr = TextUtils.isEmpty(lngStr) ? "0" : lngStr;
            double lat = ValueConverter.toDoubleOr(latStr, 0.0D);
            double lng = ValueConverter.toDoubleOr(lngStr, 0.0D);
            if (lat == 0.0D && lng == 0.0D) {
                return null;
            }
            return new LatLng(lat, lng);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public final XoneMapsViewEmbed getMapView() {
        return mapViewRef.get();
    }

    public final String getPropertyName(String aliasName) {
        // Returns the name attribute of the node that createChildNode gives for tag prop,
        // attribute aliasName and value true, or null when it gives none.
        XmlNode item = collection.getProperties().createChildNode(
                "prop", aliasName, "true");
        return item == null ? null : item.getAttribute("name");
    }

    public boolean isCancelled() {
        // Also covers interruption of the worker thread, so cancelling the Future stops the loops
        // even while the view is still alive.
        return getMapView() == null || Thread.currentThread().isInterrupted();
    }

    public void onLoadComplete(Exception exc) {
        if (exc != null) {
            handleError(exc);
            return;
        }

        try {
            XoneMapsViewEmbed mapView = getMapView();
            // isCancelled is checked as well so that an interrupted thread skips the zoom and
            // refresh.
            if (mapView == null || isCancelled()) {
                return;
            }

            if (mapView.isZoomToPoisEnabled()) {
                // Zooms over every position collected in the adapter during the load.
                mapView.zoomToBoundsInternal(markerAdapter.getPositions());
            }

            // Notification is skipped when no marker was added.
            if (markerAdapter.getCount() > 0) {
                markerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void addMarkers(MapMarker... markers) {
        if (isCancelled()) {
            return;
        }
        try {
            // Each non-null marker is added to both the layer and the adapter; null entries are
            // items skipped for a missing position.
            for (MapMarker marker : markers) {
                if (marker != null) {
                    markerLayer.addMarker(marker);
                    markerAdapter.addMarkerData(marker);
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The position comes from the coordinate fields first and from geocoding the address second,
     * with cancellation checked after each step; each failure is rethrown through
     * Throwables.propagate.
     */
    public final MapMarker createMarker(IXoneObject point) {
        try {
            // Read even when coordinates exist, because the marker also stores the address text.
            String addressValue = point.GetRawStringField(address);
            LatLng position = getLatLng(point);

            if (isCancelled()) {
                return null;
            }

            if (position == null) {
                position = parseLatLng(addressValue);
            }

            if (isCancelled()) {
                return null;
            }

            if (position == null) {
                if (skipMissingAddress) {
                    return null;
                } else {
                    throw new AddressNotFoundException(addressValue);
                }
            }

            File markerIcon = null;
            File routeIcon = null;
            Typeface descriptionFont = null;
            // Zero and null mean unset; when no app is available, every styling value keeps these
            // defaults.
            int descriptionFontColor = 0;
            int descriptionFontSize = 0;

            IXoneApp app = getXoneApp();
            if (app != null) {

                if (!TextUtils.isEmpty(markerIconField)) {
                    String value = StringUtils.normalize(
                            point.GetRawStringField(markerIconField));
                    if (!TextUtils.isEmpty(value)) {
                        value = Utils.resolvePath(
                                app.getApplicationName(),
                                app.getAppPath(), value, false, 2);
                        if (!TextUtils.isEmpty(value)) {
                            markerIcon = new File(value);
                        }
                    }
                }

                if (!TextUtils.isEmpty(routeIconField)) {
                    String value = StringUtils.normalize(
                            point.GetRawStringField(routeIconField));
                    if (!TextUtils.isEmpty(value)) {
                        value = Utils.resolvePath(
                                app.getApplicationName(),
                                app.getAppPath(), value, false, 2);
                        if (!TextUtils.isEmpty(value)) {
                            routeIcon = new File(value);
                            if (!routeIcon.exists()) {
                                // Unlike the marker icon, a route icon path that resolves to a
                                // missing file throws, which ends the whole load.
                                throw Throwables.throwFileNotFound("Route icon file "
                                        + routeIcon.getAbsolutePath() + " does not exist");
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(descriptionColorField)) {
                    String colorStr = StringUtils.normalize(
                            point.GetRawStringField(descriptionColorField));
                    if (!TextUtils.isEmpty(colorStr)) {
                        // An unparsable color falls back to black, while an empty field leaves the
                        // color at 0.
                        descriptionFontColor = StringUtils.parseColor(colorStr, Color.BLACK);
                    }
                }

                if (!TextUtils.isEmpty(descriptionFontSizeField)) {
                    String sizeStr = StringUtils.normalize(
                            point.GetRawStringField(descriptionFontSizeField));
                    if (!TextUtils.isEmpty(sizeStr)) {
                        descriptionFontSize = ValueConverter.toIntOr(sizeStr, 0);
                    }
                }

                if (!TextUtils.isEmpty(descriptionFontField)) {
                    String fontName = StringUtils.normalize(
                            point.GetRawStringField(descriptionFontField));

                    // The font name is passed to resolvePath even when empty; only the resolved
                    // result is checked before loading the typeface.
                    fontName = Utils.resolvePath(app.getApplicationName(), app.getAppPath(),
                            fontName, false, 3);
                    if (!TextUtils.isEmpty(fontName)) {
                        descriptionFont = Typeface.createFromFile(new File(fontName));
                    }
                }
            }

            StringBuilder description = new StringBuilder();

            // Values are joined with newlines, for example "Shop" and "Open" give "Shop\nOpen";
            // the separator depends on the builder being non-empty, so an empty first value adds
            // no leading newline.
            for (int j = 0; j < descriptionProperties.count(); j++) {
                if (!TextUtils.isEmpty(description)) {
                    description.append("\n");
                }
                XmlNode prop = descriptionProperties.get(j);
                String propName = prop == null ? null : prop.getAttribute("name");
                try {
                    description.append(point.GetRawStringField(propName));
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }

            MapMarker marker = new MapMarker(
                    point, addressValue, position,
                    markerIcon, routeIcon,
                    descriptionFontColor, descriptionFontSize, descriptionFont,
                    description.toString());

            return marker;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void onPostExecute(Object result) {
        // The result is null on success or the exception returned by call().
        onLoadComplete((Exception) result);
    }

    @Override
    public void onPreExecute() {
        try {
            // Cleared before the load starts, so markers from an earlier run do not remain beside
            // the new ones.
            markerAdapter.clear();
            markerLayer.clearMarkers();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // The cast relies on the array given to publishProgress being a MapMarker[] at runtime, as
        // both loops pass it.
        addMarkers((MapMarker[]) values);
    }

    public void publishProgress(Object... values) {
        TaskRunner.publishProgressToUi(this, values);
    }

    @Override
    public Future postToUiThread(Runnable action) {
        return TaskRunner.postToUiThread(this, action);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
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
