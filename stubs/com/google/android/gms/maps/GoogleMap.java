// Stand-in for Google Play services Maps (play-services-maps is not served by any registry here): only the members the app and android-maps-utils call.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, shapes, camera and map type in memory; nothing is drawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> shapes = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextId;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private Location myLocation;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCircleClickListener { void onCircleClick(Circle circle); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + (nextId++), options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        shapes.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        shapes.add(polyline);
        return polyline;
    }

    public void removeShape(Object shape) {
        shapes.remove(shape);
    }

    public List<Object> getShapes() {
        return shapes;
    }

    public void clear() {
        markers.clear();
        shapes.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(this);
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The last fix of the my-location layer, or null before one arrives.
     */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(Location location) {
        myLocation = location;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public float getMinZoomLevel() {
        return 2f;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    int getViewWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 256;
    }

    int getViewHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 256;
    }

    /**
     * The region a view of this size shows around the camera target, 256 px per world width at
     * zoom 0.
     */
    VisibleRegion computeVisibleRegion() {
        double worldPx = 256 * Math.pow(2, cameraPosition.zoom);
        double lngSpan = Math.min(360, 360.0 * getViewWidth() / worldPx);
        double latSpan = Math.min(170, 360.0 * getViewHeight() / worldPx);
        LatLng t = cameraPosition.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(t.latitude - latSpan / 2, t.longitude - lngSpan / 2),
                new LatLng(t.latitude + latSpan / 2, t.longitude + lngSpan / 2)));
    }

    /**
     * Taps a marker, as a user would: the click listener decides whether the tap is consumed.
     */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { }
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { }
    public void setOnCircleClickListener(OnCircleClickListener listener) { }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.draw(new android.graphics.Canvas(bitmap));
        }
        callback.onSnapshotReady(bitmap);
    }
}
