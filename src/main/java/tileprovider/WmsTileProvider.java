package tileprovider;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import tilesource.WmsOptions;

/**
 * Tile provider of a WMS overlay. It starts on the given source and serves the WMS layer once
 * setOptions has been called.
 */
public final class WmsTileProvider extends MapTileProviderBasic {

    public WmsTileProvider(final Context context, final ITileSource tileSource) {
        super(context, tileSource);
    }

    public void setOptions(final WmsOptions options) {
        setTileSource(new OnlineTileSourceBase(options.name, 0, 22, options.width, ".png", new String[]{options.urlFormat}) {
            @Override
            public String getTileURLString(final long tileIndex) {
                final String url = options.getTileUrl(tileIndex);
                if (options.debug) {
                    Utils.logLine("XOneOpenStreetMap", "WMS tile: " + url);
                }
                return url;
            }
        });
    }
}
