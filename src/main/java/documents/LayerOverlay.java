package documents;

import app.map3.LayerType;

import org.osmdroid.views.overlay.FolderOverlay;

/**
 * Folder of the overlays built from one KML or GeoJSON document, with the id and layer type the
 * map view keeps it under.
 */
public final class LayerOverlay extends FolderOverlay {

    public String id;
    public LayerType layerType;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public void setLayerType(final LayerType layerType) {
        this.layerType = layerType;
    }
}
