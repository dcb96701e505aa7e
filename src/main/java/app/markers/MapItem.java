package app.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.map3.GeoUtils;
import app.map3.TextLabelDrawable;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import resources.DefaultIcons;

/**
 * One point of interest of the OpenStreetMap control: a marker built from a collection item, or
 * one a script added. Its name is the id of its marker overlay.
 */
public final class MapItem {
    public final String name;
    public final IXoneObject dataObject;
    public final String address;
    public final GeoPoint point;
    public final Drawable icon;
    public final String snippet;
    public final String label;
    public final float anchorX;
    public final float anchorY;
    public final Marker marker;

    public MapItem(String name, IXoneObject dataObject, String address, GeoPoint point, Drawable icon, String snippet,
                   String label, float anchorX, float anchorY, Marker marker) {
        this.name = name;
        this.dataObject = dataObject;
        this.address = address;
        this.point = point;
        this.icon = icon;
        this.snippet = snippet;
        this.label = label;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.marker = marker;
    }

    public String getName() {
        return name;
    }

    public GeoPoint getPoint() {
        return marker != null ? marker.getPosition() : point;
    }

    public String getTitle() {
        if (marker != null) {
            return marker.getTitle();
        }
        return TextUtils.isEmpty(address) ? snippet : address;
    }

    public String getLabel() {
        return label;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * The marker overlay of this item; taps on it select the item on the map view.
     */
    public Marker createOverlay(XOneOpenStreetMapView view) {
        if (marker != null) {
            return marker;
        }
        final Marker overlay = new Marker(view.getOpenStreetMap());
        overlay.setId(name);
        overlay.setPosition(point);
        overlay.setTitle(getTitle());
        overlay.setSnippet(snippet);
        overlay.setAnchor(anchorX, anchorY);
        overlay.setIcon(icon != null ? icon : view.getResources().getDrawable(DefaultIcons.defaultMarker));
        overlay.setOnMarkerClickListener(view);
        return overlay;
    }

    /**
     * Wraps a marker overlay that already exists.
     */
    public static final class Builder {
        private Marker marker;

        public Builder setMarker(Marker marker) {
            this.marker = marker;
            return this;
        }

        public MapItem build() {
            return new MapItem(marker.getId(), null, null, marker.getPosition(), marker.getIcon(), marker.getSnippet(),
                    marker.getTitle(), Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM, marker);
        }
    }

    /**
     * Builds the item of a collection object. With a style, the icon is drawn with its text label.
     */
    public static final class MapMarkerBuilder {
        private IXoneObject dataObject;
        private String address;
        private GeoPoint position;
        private Drawable icon;
        private String label;
        private String snippet;
        private float anchorX = Marker.ANCHOR_CENTER;
        private float anchorY = Marker.ANCHOR_BOTTOM;

        public MapMarkerBuilder setDataObject(IXoneObject dataObject) { this.dataObject = dataObject; return this; }
        public MapMarkerBuilder setAddress(String address) { this.address = address; return this; }
        public MapMarkerBuilder setPosition(GeoPoint position) { this.position = position; return this; }
        public MapMarkerBuilder setSnippet(String snippet) { this.snippet = snippet; return this; }
        public MapMarkerBuilder setAnchorX(float anchorX) { this.anchorX = anchorX; return this; }
        public MapMarkerBuilder setAnchorY(float anchorY) { this.anchorY = anchorY; return this; }

        public MapMarkerBuilder setIcon(Context context, String iconPath, MarkerStyle style) {
            Drawable drawable = null;
            if (!TextUtils.isEmpty(iconPath) && new File(iconPath).isFile()) {
                drawable = Drawable.createFromPath(iconPath);
            }
            if (style != null && context != null) {
                final Bitmap base = drawable != null ? GeoUtils.drawableToBitmap(drawable)
                        : GeoUtils.resourceToBitmap(context, DefaultIcons.defaultMarker);
                Typeface typeface = Typeface.DEFAULT;
                if (!TextUtils.isEmpty(style.fontName) && new File(style.fontName).isFile()) {
                    typeface = Typeface.createFromFile(style.fontName);
                }
                drawable = new TextLabelDrawable(base, style.text, typeface, style.textColor, style.textSize,
                        style.backgroundColor, style.borderColor);
                label = style.text;
            }
            this.icon = drawable;
            return this;
        }

        public MapItem build() {
            return new MapItem(UUID.randomUUID().toString(), dataObject, address, position, icon, snippet, label,
                    anchorX, anchorY, null);
        }
    }
}
