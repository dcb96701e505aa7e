package app.tilecache;

import tilestorage.TileDatabase;
import tilestorage.TileException;
import org.osmdroid.tileprovider.modules.IFilesystemCache;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.util.MyMath;
import org.osmdroid.util.MapTileIndex;

import android.graphics.Point;

import org.osmdroid.views.MapView;

import org.osmdroid.tileprovider.MapTileProviderBase;

import org.osmdroid.config.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public final class CacheManager {

    public final ITileSource tileSource;
    public final TileDatabase database;
    public final IFilesystemCache tileWriter;
    public final int minZoom;
    public final int maxZoom;

    public CacheManager(final MapView mapView) {
        final MapTileProviderBase tileProvider = mapView.getTileProvider();

        tileSource = tileProvider.getTileSource();
        tileWriter = tileProvider.getTileWriter();
        minZoom = (int) mapView.getMinZoomLevel();
        maxZoom = (int) mapView.getMaxZoomLevel();
        database = new TileDatabase(mapView.getContext());
    }

    public static File tileFile(final ITileSource tileSource, final long tileIndex) {
        final File tileCache = Configuration.getInstance().getOsmdroidTileCache();

        return new File(tileCache, tileSource.getTileRelativeFilenameString(tileIndex) + ".tile");
    }

    public static List tilesForZoomRange(final List geoPoints, final int fromZoom, final int toZoom) {
        final List result = new ArrayList();

        for (int zoom = fromZoom; zoom <= toZoom; zoom++)
            result.addAll(tilesAlongPath(geoPoints, zoom));

        return result;
    }

    public static Set tilesAlongPath(final List geoPoints, final int zoom) {
        final Set result = new HashSet();
        final int max = 1 << zoom;

        Point last = null;
        GeoPoint firstPoint = null;

        for (GeoPoint geoPoint : (List<GeoPoint>) geoPoints) {
            final double step = TileSystem.GroundResolution(geoPoint.getLatitude(), zoom);

            if (result.isEmpty()) {
                final TileSystem tileSystem = MapView.getTileSystem();
                final Point p = new Point(tileSystem.getTileXFromLongitude(geoPoint.getLongitude(), zoom),
                        tileSystem.getTileYFromLatitude(geoPoint.getLatitude(), zoom));

                last = p;

                int xOffset = 0, yOffset = 0;
                if (p.x < 0)
                    xOffset = -p.x;

                if (p.y < 0)
                    yOffset = -p.y;

                for (int x = p.x + xOffset; x <= p.x + 1 + xOffset; x++)
                    for (int y = p.y + yOffset; y <= p.y + 1 + yOffset; y++)
                        result.add(MapTileIndex.getTileIndex(zoom, MyMath.mod(x, max), MyMath.mod(y, max)));

                firstPoint = geoPoint;
            } else {
                final double slope = (geoPoint.getLatitude() - firstPoint.getLatitude()) / (geoPoint.getLongitude() - firstPoint.getLongitude());

                double bearing;
                if (geoPoint.getLongitude() > firstPoint.getLongitude())
                    bearing = Math.PI / 2 - Math.atan(slope);
                else
                    bearing = 3 * Math.PI / 2 - Math.atan(slope);

                int xOffset, yOffset;
                final GeoPoint d = new GeoPoint(firstPoint.getLatitude(), firstPoint.getLongitude());

                while (((geoPoint.getLatitude() > firstPoint.getLatitude() && d.getLatitude() < geoPoint.getLatitude()) || (geoPoint.getLatitude() < firstPoint.getLatitude() && d.getLatitude() > geoPoint.getLatitude())) &&
                        ((geoPoint.getLongitude() > firstPoint.getLongitude() && d.getLongitude() < geoPoint.getLongitude()) || (geoPoint.getLongitude() < firstPoint.getLongitude() && d.getLongitude() > geoPoint.getLongitude()))) {
                    final double phi = d.getLatitude() * Math.PI / 180;
                    final double lam = d.getLongitude() * Math.PI / 180;
                    final double phi_ = Math.asin(Math.sin(phi) * Math.cos(step / 6378137) + Math.cos(phi) * Math.sin(step / 6378137) * Math.cos(bearing));
                    final double lam_ = lam + Math.atan2(Math.sin(bearing) * Math.sin(step / 6378137) * Math.cos(phi), Math.cos(step / 6378137) - Math.sin(phi) * Math.sin(phi_));
                    d.setLatitude((phi_ * 180) / Math.PI);
                    d.setLongitude((lam_ * 180) / Math.PI);

                    final TileSystem tileSystem = MapView.getTileSystem();
                    final Point p = new Point(tileSystem.getTileXFromLongitude(d.getLongitude(), zoom),
                            tileSystem.getTileYFromLatitude(d.getLatitude(), zoom));

                    if (!p.equals(last)) {
                        last = p;

                        xOffset = 0;
                        yOffset = 0;
                        if (p.x < 0)
                            xOffset = -p.x;

                        if (p.y < 0)
                            yOffset = -p.y;

                        for (int x = p.x + xOffset; x <= p.x + 1 + xOffset; x++)
                            for (int y = p.y + yOffset; y <= p.y + 1 + yOffset; y++)
                                result.add(MapTileIndex.getTileIndex(zoom, MyMath.mod(x, max), MyMath.mod(y, max)));
                    }
                }

                firstPoint = geoPoint;
            }
        }

        return result;
    }

    /**
     * Counts the tiles near the given geoPoints (they will be joined consecutively) for the zoom levels passed that are not available yet in any cache.
     * Depending on the length of the geoPoints and on the zoom range, that process may take a long time.
     * A callback interface can be provided to track progress.
     *
     * @param geoPoints geoPoints to check tiles near
     * @param fromZoom  start zoom level
     * @param toZoom    end zoom level
     * @param callback  call back for operation progress tracking
     */
    public Future downloadTiles(final List geoPoints, final int fromZoom, final int toZoom, final CacheManagerCallback callback) {
        CacheManagerTask bgt = new CacheManagerTask(this, geoPoints, fromZoom, toZoom, callback);
        return bgt.start();
    }

    /**
     * Check if a tile is stored in the db cache
     *
     * @param tileSource the tile source
     * @param tileIndex  the tile index
     * @return true if tile is cached
     */
    public boolean isInDatabase(final OnlineTileSourceBase tileSource, final long tileIndex) {
        try {
            if (database.getTile(tileIndex, tileWriter, tileSource) != null)
                return true;
        } catch (TileException ignore) {
            // Ignore
        }

        return false;
    }

    /**
     * Gets the tile source used by this cache manager.
     */
    public ITileSource getTileSource() {
        return tileSource;
    }

    /**
     * Check if a tile is available in any cache
     *
     * @param tileSource the tile source
     * @param tileIndex  the tile index
     * @return true if tile is available in any cache
     */
    public boolean isTileAvailable(final OnlineTileSourceBase tileSource, final long tileIndex) {
        if (tileFile(tileSource, tileIndex).exists())
            return true;

        if (tileWriter.exists(tileSource, tileIndex))
            return true;

        return isInDatabase(tileSource, tileIndex);
    }

}
