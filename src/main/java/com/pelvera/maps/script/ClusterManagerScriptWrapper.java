/*
 * Exposes a marker cluster manager to scripts through chainable methods that return the wrapper
 * itself. Clear resets the clusters and reclusters on the map thread. Hide, show and setVisible
 * all go through setClusterVisible on the map thread. getMarkers rebuilds options from each
 * cluster marker and wraps it for script use. Every method tolerates a null manager by doing
 * nothing, and getMarkers returns an empty array in that case.
 */
package com.pelvera.maps.script;

import maps.MarkerClusterManager;

import app.javascript.JsConversions;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final class ClusterManagerScriptWrapper extends BaseFunction {

    private final MarkerClusterManager clusterManager;

    private final String sAppName;

    private final String sExecutionPath;

    /**
     * The app name and execution path are only stored here so getMarkers can hand them to each
     * marker wrapper it builds.
     */
    public ClusterManagerScriptWrapper(MarkerClusterManager pClusterManager,
                                       String pAppName,
                                       String pRmxExec) {
        clusterManager = pClusterManager;
        sAppName = pAppName;
        sExecutionPath = pRmxExec;

        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    @Keep
    public ClusterManagerScriptWrapper clear() {
        if (clusterManager == null) {
            return this;
        }

        XoneMapsViewEmbed.runOnMapThread(() -> {
            // Passes false to the reset, where hiding passes true, and reclusters straight away so
            // the map reflects the reset.
            clusterManager.resetClusters(false);
            clusterManager.cluster();
        });

        return this;
    }

    @ScriptAllowed
    @Keep
    public ClusterManagerScriptWrapper cluster() {
        if (clusterManager == null) {
            return this;
        }

        // Unlike clear, this reclusters on the calling thread rather than posting to the map
        // thread.
        clusterManager.cluster();

        return this;
    }

    @ScriptAllowed
    @Keep
    public NativeArray getMarkers() {
        Collection<Marker> clusterMarkers = clusterManager == null ? null : clusterManager.getMarkerCollection().getMarkers();

        if(clusterMarkers == null|| clusterMarkers.isEmpty()) {
            // A null manager and an empty marker collection both give a zero-length array, not
            // null.
            return new NativeArray(0L);
        }

        List<MarkerScriptWrapper> results = new ArrayList<>();

        for(Marker clusterMarker : clusterMarkers) {
            // Copies position, title, snippet, alpha and rotation, so the options mirror the
            // marker's current state when this call runs.
            MarkerOptions markerOptions = new MarkerOptions();

            markerOptions.position(clusterMarker.getPosition());
            markerOptions.title(clusterMarker.getTitle());
            markerOptions.snippet(clusterMarker.getSnippet());
            markerOptions.alpha(clusterMarker.getAlpha());
            markerOptions.rotation(clusterMarker.getRotation());

            results.add(new MarkerScriptWrapper(clusterMarker, markerOptions, null, null, sAppName, sExecutionPath));
        }

        return JsConversions.listToScriptable(results);
    }
    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        return "Google Maps cluster manager object.";
    }

    @ScriptAllowed
    @Keep
    public ClusterManagerScriptWrapper hide(final Object... args) {
        XoneMapsViewEmbed.callOnMapThread(() -> setClusterVisible(false));
        return this;
    }

    @ScriptAllowed
    @Keep
    public ClusterManagerScriptWrapper setVisible(final Object... args) {
        Utils.checkArgsPresent("SetVisible", args);

        Utils.checkArgRange("SetVisible", args, 0, 1);

        // Only a case-insensitive "true" gives true, so "1", "yes" or a null argument all hide the
        // clusters.
        final boolean visible = Boolean.parseBoolean(StringUtils.asString(args[0], null));
        XoneMapsViewEmbed.callOnMapThread(() -> setClusterVisible(visible));

        return this;
    }

    @ScriptAllowed
    @Keep
    public ClusterManagerScriptWrapper show(final Object... args) {
        XoneMapsViewEmbed.callOnMapThread(() -> setClusterVisible(true));
        return this;
    }

    private Void setClusterVisible(boolean visible) {
        // Returns early when the manager is null or holds no markers, so neither branch runs.
        Collection clusterItems = clusterManager == null ? null : clusterManager.getMarkers();

        if(clusterItems == null || clusterItems.isEmpty()) {
            return null;
        }

        // Hiding resets with true and reclusters, while showing adds the same collection back to
        // the manager and reclusters.
        if(!visible) {
            clusterManager.resetClusters(true);
            clusterManager.cluster();
        } else {
            clusterManager.addItems(clusterItems);
            clusterManager.cluster();
        }

        return null;
    }
}
