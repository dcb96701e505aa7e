package tilestorage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Reads tiles back from the map's tile cache.
 */
public final class TileDatabase {

    public final Context context;

    public TileDatabase(final Context context) {
        this.context = context;
    }

    /**
     * Returns the cached tile, or null when the cache has none.
     */
    public Drawable getTile(final long tileIndex, final IFilesystemCache tileWriter, final ITileSource tileSource) throws TileException {
        if (tileWriter == null) {
            return null;
        }
        try {
            return tileWriter.loadTile(tileSource, tileIndex);
        } catch (Exception e) {
            throw new TileException(e);
        }
    }
}
