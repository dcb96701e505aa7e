/*
 * Exposes one osmdroid Marker to scripts. Getters read its id, position, visibility and drag
 * state, while setters validate their arguments, change the marker and return this so calls can be
 * chained. The map view is held weakly, so icon resolution throws and removal does nothing once
 * the view is gone. The constructor registers the wrapper's functions with XOneJavascript.
 * dispatchClick runs the optional script handler with an EventOnMarkerClick built from the parent
 * object and this wrapper.
 */
package app.map.script;

import org.osmdroid.util.GeoPoint;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Marker;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnMarkerClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;
import app.util.ValueConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import app.core.AppContext;

public final class ScriptMarker extends BaseFunction {

    /**
     * Held weakly so the wrapper does not keep the map view alive; getHost returns null once it is
     * collected.
     */
    public final WeakReference<MapView> viewRef;
    public final Marker marker;
    /**
     * Script function run by dispatchClick; when null, clicks are not dispatched.
     */
    public final Object handler;
    public final IXoneObject parent;

    public ScriptMarker(
        final MapView hostView,
        final Marker mutableMarker) {
        this(hostView, mutableMarker, null, null);
    }

    public ScriptMarker(
        final MapView hostView,
        final Marker mutableMarker,
        final Object scriptHandler,
        final IXoneObject scriptParent) {

        viewRef = new WeakReference<>(hostView);
        marker = mutableMarker;
        handler = scriptHandler;
        parent = scriptParent;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Throws when the view is gone, since no Context remains to reach the application.
     */
    private AppContext getApp() {
        final Context context = this.getContext();
        if(context == null) {
            throw new NullPointerException("context == null");
        }
        return (AppContext) context.getApplicationContext();
    }

    private Context getContext() {
        final MapView view = this.getHost();
        if(view == null) {
            return null;
        }
        return view.getContext();
    }

    public MapView getHost() {
        return viewRef.get();
    }

    /**
     * When a global scope exists, the parent object is bound to "self" while the handler runs, and
     * the previous value is put back in finally even if the handler throws. Without a scope the
     * handler runs with no "self" binding.
     */
    public void dispatchClick() {
        if(handler == null) {
            return;
        }

        final EventOnMarkerClick evt = new EventOnMarkerClick(parent, this);
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if(scope == null) {
            XOneJavascript.invokeOnObject(handler, evt);
            return;
        }

        // Expose the parent object as "self" while the handler runs
        final Object oldSelf = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", parent);
        try {
            XOneJavascript.invokeOnObject(handler, evt);
        }
        finally {
            ScriptableObject.putProperty(scope, "self", oldSelf);
        }
    }

    @ScriptAllowed
    public String getId() {
        return this.marker != null
            ?this.marker.getId()
            :"";
    }

    /**
     * Returns the marker id as the tag, but null rather than an empty string when there is no
     * marker.
     */
    @ScriptAllowed
    public Object getTag() {
        return this.marker != null
            ?this.marker.getId()
            :null;
    }

    @ScriptAllowed
    public Marker getMarker() {
        return this.marker;
    }

    /**
     * These coordinate getters, like isVisible, isDraggable and getPosition, read the marker
     * directly and so require one to be set.
     */
    @ScriptAllowed
    public double getLatitude() {
        return this.marker.getPosition().getLatitude();
    }

    @ScriptAllowed
    public double getLongitude() {
        return this.marker.getPosition().getLongitude();
    }

    @ScriptAllowed
    public NativeArray getPosition() {
        final GeoPoint point = marker.getPosition();

        return new NativeArray(new Object[] {
            point.getLatitude(),
            point.getLongitude()
        });
    }

    /**
     * Visibility is reported through the marker's enabled flag, which setVisible also writes.
     */
    @ScriptAllowed
    public boolean isVisible() {
        return marker.isEnabled();
    }

    @ScriptAllowed
    public boolean isDraggable() {
        return marker.isDraggable();
    }

    @ScriptAllowed
    public ScriptMarker setVisible(final Object... args) {
        Utils.checkArgsPresent("SetVisible", args);
        Utils.checkArgRange("SetVisible", args, 0, 1);

        // Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" is true
        // while "1", "yes" or a null string are false.
        final String sVisible = StringUtils.safeToString(args[0], null);
        final boolean visible = Boolean.parseBoolean(sVisible);
        if(this.marker != null) {
            this.marker.setEnabled(visible);
        }
        return this;
    }

    @ScriptAllowed
    public ScriptMarker setDraggable(final Object... args) {
        Utils.checkArgsPresent("SetDraggable", args);
        Utils.checkArgRange("SetDraggable", args, 0, 1);

        final String sDraggable = StringUtils.safeToString(args[0],null);
        final boolean draggable = Boolean.parseBoolean(sDraggable);
        if(this.marker != null) {
            this.marker.setDraggable(draggable);
        }
        return this;
    }

    @ScriptAllowed
    public ScriptMarker setPosition(final Object... args) {
        Utils.checkArgsPresent("SetPosition", args);
        Utils.checkArgCount("SetPosition", args, 2);

        final double lat = ValueConverter.toDoubleOr(args[0], 0d);
        final double lng = ValueConverter.toDoubleOr(args[1], 0d);
        final GeoPoint location = new GeoPoint(lat, lng);
        if(this.marker != null) {
            this.marker.setPosition(location);
        }

        return this;
    }

    /**
     * Checks run in this order: a non-empty argument, a non-empty resolved path, an existing file,
     * and a regular file. Only after all four pass is the drawable loaded and set.
     */
    @ScriptAllowed
    public ScriptMarker setIcon(final Object... args) throws FileNotFoundException {
        Utils.checkArgCount("SetIcon", args, 1);

        final String path = StringUtils.safeToString(args[0], null);
        if(TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("SetIcon"
                + "(): Empty icon path argument"
            );
        }

        final AppContext app = getApp();
        // The path is resolved against the app's version name and language.
        final String resolvedPath = Utils.resolveResourcePath(
            null,
            app.getVersionName(),
            app.getLanguage(),
            path,
            false,
            2
        );

        if(TextUtils.isEmpty(resolvedPath)) {
            throw new IllegalArgumentException("SetIcon"
                + "(): Empty icon path"
            );
        }
        final File file = new File(resolvedPath);
        if(!file.exists()) {
            throw new FileNotFoundException("SetIcon()"
                + ": Icon file "
                + file.getAbsolutePath()
                + " does not exist"
            );
        }
        if(!file.isFile()) {
            throw new IllegalArgumentException("SetIcon()"
                + ": Path "
                + file.getAbsolutePath()
                + " is not a file"
            );
        }

        final Drawable drawable = Drawable.createFromPath(resolvedPath);
        this.marker.setIcon(drawable);
        return this;
    }

    /**
     * Removal needs both a still-living map view and a marker; otherwise nothing happens and the
     * wrapper is returned as is.
     */
    @ScriptAllowed
    public ScriptMarker remove() {
        final MapView map = getHost();
        final Marker mutMarker = this.marker;
        if((map != null) && (mutMarker != null)) {
            mutMarker.remove(map);
        }
        return this;
    }
}
