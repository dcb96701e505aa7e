package tilesource;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Google road map tiles addressed by x, y and zoom. osmdroid has no Google source of its own.
 */
public final class GoogleTileSource extends OnlineTileSourceBase {

    public GoogleTileSource() {
        super("Google", 0, 20, 256, ".png", new String[]{
                "https://mt0.google.com/vt/lyrs=m",
                "https://mt1.google.com/vt/lyrs=m",
                "https://mt2.google.com/vt/lyrs=m",
                "https://mt3.google.com/vt/lyrs=m"});
    }

    @Override
    public String getTileURLString(final long tileIndex) {
        return getBaseUrl() + "&x=" + MapTileIndex.getX(tileIndex) + "&y=" + MapTileIndex.getY(tileIndex)
                + "&z=" + MapTileIndex.getZoom(tileIndex);
    }
}
