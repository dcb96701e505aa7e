package markerdata;

import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

/**
 * One point of the Google map and its marker list: the collection object, address, position,
 * icons, description text and font. Once drawn it holds its map marker and that marker's id.
 */
public final class MapMarker {
    public final IXoneObject dataObject;
    public final String address;
    public LatLng position;
    public File iconFile;
    public final File routeIcon;
    public final int fontColor;
    public final int fontSize;
    public final Typeface typeface;
    public String description;
    public Marker marker;
    public String markerId;

    public MapMarker(IXoneObject dataObject, String address, LatLng position, File iconFile, File routeIcon,
                     int fontColor, int fontSize, Typeface typeface, String description) {
        this.dataObject = dataObject;
        this.address = address;
        this.position = position;
        this.iconFile = iconFile;
        this.routeIcon = routeIcon;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        this.typeface = typeface;
        this.description = description;
    }

    public IXoneObject getDataObject() { return dataObject; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public File getIconFile() { return iconFile; }
    public void setIconFile(File iconFile) { this.iconFile = iconFile; }
    public File getImageFile() { return routeIcon; }
    public int getFontColor() { return fontColor; }
    public int getFontSize() { return fontSize; }
    public Typeface getTypeface() { return typeface; }
    public void setDescription(String description) { this.description = description; }
    public String getTitle() { return description; }
    public String getLabel() { return address; }
    public Marker getMarker() { return marker; }
    public void setMarker(Marker marker) { this.marker = marker; }
    public String getMarkerId() { return markerId; }
    public void setMarkerId(String markerId) { this.markerId = markerId; }

    @Override
    public String toString() {
        return "MapMarker " + position + (address == null ? "" : " (" + address + ")");
    }
}
