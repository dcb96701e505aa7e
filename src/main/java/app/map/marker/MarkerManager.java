/*
 * Owns the MapMarker entries for one host map view and places them on the map, writing each
 * created Marker and its id back into its entry. addMarker appends an entry, links its data object
 * to an activity-scoped view model in auto data store modes, and draws only that entry. The first
 * link registers a single observer whose changes reach applyChanges for every linked entry. The
 * matching entry updates its description, coordinates or icon, and then all markers are redrawn.
 * clearMarkers removes drawn markers from the map and empties the list.
 */
package app.map.marker;

import markerdata.MapMarker;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.config.ExecutionMode;
import app.core.AppContext;

import viewmodel.ViewModelState;
import viewmodel.XoneViewModel;

import xone.runtime.core.XoneDataObject;

/**
 * Keeps the marker data list. Once an entry is drawn, it holds its Marker and that item's id.
 */
public final class MarkerManager {

    /**
     * Host view; receives the map markers and supplies the Context.
     */
    public final XoneMapsViewEmbed map;
    public final List markers;
    /**
     * Set by the first auto-linked marker so the change observer is registered once; clearMarkers
     * does not reset it, so the observer stays registered after the list is cleared.
     */
    private boolean changesObserved;

    public MarkerManager(final XoneMapsViewEmbed parentMap) {
        this.map = parentMap;
        this.markers = new LinkedList<MapMarker>();
    }

    /**
     * Takes each drawn Marker off the map before emptying the list; entries never drawn are simply
     * dropped.
     */
    public void clearMarkers() {
        for(Object obj : this.markers) {
            final MapMarker data = (MapMarker) obj;
            final Marker orig = data.getMarker();
            if(orig == null) {
                continue;
            }
            orig.remove();
        }
        this.markers.clear();
    }

    public void addMarker(final MapMarker data) {
        // Entries without a position are discarded, not stored, so every stored entry has
        // coordinates to draw.
        if(data.getPosition() == null) {
            return;
        }

        this.markers.add(data);
        // Requires the host view's Context to be a FragmentActivity whose application is an
        // AppContext, otherwise the casts throw.
        final FragmentActivity activity = (FragmentActivity) map.getContext();
        final AppContext app = (AppContext) activity.getApplicationContext();
        final ExecutionMode exec = app.getDataStore();
        // Data-object linking happens only in the Auto and FullAuto data store modes.
        final boolean dataAutoLink = (exec == ExecutionMode.Auto)
            || (exec == ExecutionMode.FullAuto);
        if(dataAutoLink) {
            final IXoneObject xoWrapper = data.getDataObject();
            if(xoWrapper instanceof XoneDataObject) {
                // Scoped to the activity, so every marker gets the same view model. A single
                // observer on the change stream serves all current markers; applyChanges filters by
                // data object.
                final ViewModelProvider provider = new ViewModelProvider(activity);
                final XoneViewModel model = provider.get(XoneViewModel.class);
                ((XoneDataObject) xoWrapper).setOwnerLock(model);
                if(!this.changesObserved) {
                    this.changesObserved = true;
                    model.getChanges().observe(activity,
                        (state) -> this.onChanges(state)
                    );
                }
            }
        }
        // Draws only the entry just appended, which is the last in the list.
        this.addMarkerAt(markers.size() - 1);
    }

    /**
     * Returns the drawn Marker objects in list order, skipping entries not yet placed on the map.
     */
    public List getMarkers() {
        final List markerIds = new ArrayList();
        for(Object obj : markers) {
            final MapMarker data = (MapMarker) obj;
            final Marker marker = data.getMarker();
            if(marker == null) {
                continue;
            }
            markerIds.add(marker);
        }
        return markerIds;
    }

    //******** DATA CHANGED *****/

    public final void onDataChanged(final MapMarker markerData, final ViewModelState ms) {
        applyChanges(markerData, ms);
    }

    /**
     * Offers the change to every entry linked to a XoneDataObject; applyChanges discards it for
     * all entries whose data object differs.
     */
    private void onChanges(final ViewModelState state) {
        for(Object obj : this.markers) {
            final MapMarker data = (MapMarker) obj;
            if(data.getDataObject() instanceof XoneDataObject) {
                this.onDataChanged(data, state);
            }
        }
    }

    /**
     * Redraws every entry: the old Marker is removed first so the map does not end up with
     * duplicates, then a new one is added and its id and reference are written back. Entries get
     * new ids each time, so ids read before the call no longer match.
     */
    public final void addMarkersToMap() {
        for(Object o : markers) {
            final MapMarker data = (MapMarker) o;

            final Marker orig = data.getMarker();
            if(orig != null) {
                orig.remove();
            }

            final LatLng point = data.getPosition();
            final MarkerOptions ops = new MarkerOptions();
            ops.position(point);

            // A custom icon is used only when the file exists and is a regular file; otherwise
            // MarkerOptions keeps the default marker icon.
            final File iconFile = data.getIconFile();
            if((iconFile != null)
                && iconFile.exists()
                && iconFile.isFile()
                ) {
                final String iconPath = iconFile.getAbsolutePath();
                ops.icon(BitmapDescriptorFactory.fromPath(iconPath));
            }

            final Marker marker = map.addMarker(ops);
            if(marker == null) {
                // Throwing stops the loop, so later entries keep their previous Marker untouched.
                throw new IllegalStateException("Error adding marker for position: "
                    + data
                );
            }

            data.setMarkerId(marker.getId());
            data.setMarker(marker);
        }
    }

    /**
     * Draws a single entry. Negative indexes and already drawn entries are ignored, while an index
     * past the end makes LinkedList.get throw.
     */
    public final void addMarkerAt(final int index) {
        if(index < 0) {
            return;
        }
        final MapMarker data = (MapMarker) markers.get(index);
        if(data == null) {
            return;
        }

        final Marker orig = data.getMarker();
        if(orig != null) {
            return;
        }

        final LatLng point = data.getPosition();
        final MarkerOptions ops = new MarkerOptions();
        ops.position(point);

        final File iconFile = data.getIconFile();
        if((iconFile != null)
            && iconFile.exists()
            && iconFile.isFile()
            ) {
            final String iconPath = iconFile.getAbsolutePath();
            ops.icon(BitmapDescriptorFactory.fromPath(iconPath));
        }

        final Marker marker = map.addMarker(ops);
        if(marker == null) {
            throw new IllegalStateException("Error adding marker for position: "
                + data
            );
        }

        data.setMarkerId(marker.getId());
        data.setMarker(marker);
    }

    /**
     * Applies the changed properties of one data object to this entry, then redraws all markers so
     * the new position and icon show. Example: position (40.0, -3.0) with LATITUDE "41.5" becomes
     * (41.5, -3.0). When both coordinates change, each case reads the position the other just
     * wrote, so both survive whatever order the set yields.
     */
    public final void applyChanges(
        final MapMarker data,
        final ViewModelState ms) {

        try {
            final Set<String> props = ms.getChangedProperties();
            final IXoneObject xoWrapper = ms.getDataObject();
            final IXoneObject dataWrapper = data.getDataObject();
            // Every marker receives every change. Only changes to this marker's own
            // data object apply.
            if(!xoWrapper.equals(dataWrapper)) {
                return;
            }

            // Property names outside the four cases are ignored.
            for(final String prop : props) {
                final Object propValue = xoWrapper.get(prop);
                switch(prop) {
                case "DESCRIPTION":
                    data.setDescription(propValue.toString());
                    break;
                case "LATITUDE":
                    final LatLng latLng = data.getPosition();
                    final double latValue = Double.parseDouble(
                        propValue.toString()
                    );

                    data.setPosition(new LatLng(latValue, latLng.longitude));
                    break;
                case "LONGITUDE":
                    final LatLng lngPoint = data.getPosition();
                    final double lngValue = Double.parseDouble(
                        propValue.toString()
                    );

                    data.setPosition(new LatLng(lngPoint.latitude, lngValue));
                    break;
                case "ICON":
                    final String newIcon = propValue.toString();
                    final AppContext app = (AppContext)
                        this.map.getContext().getApplicationContext();
                    final IXoneApp xoApp = app.getXoneApp();
                    final String iconPath = Utils.resolvePath(xoApp.getApplicationName(),
                        xoApp.getAppPath(),
                        newIcon,
                        false, 2
                    );
                    // An empty resolved path keeps the previous icon file.
                    if(!TextUtils.isEmpty(iconPath)) {
                        final File iconFile = new File(iconPath);
                        data.setIconFile(iconFile);
                    }

                    break;
                }
            }

            addMarkersToMap();
        }
        catch(Exception ex) {
            // A null value, an unparseable number or any other failure is printed and ends the
            // pass. Properties already stored stay in the entry, but the redraw is skipped, so the
            // map shows them only after a later redraw.
            ex.printStackTrace();
        }
    }

}
