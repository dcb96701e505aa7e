package tilesource;

import android.text.TextUtils;

import java.util.Locale;

import org.osmdroid.util.MapTileIndex;

/**
 * Options of a WMS layer drawn over the OSM map. build() turns them into a GetMap URL pattern
 * whose bbox getTileUrl fills in for each tile.
 */
public final class WmsOptions {

    /**
     * Web Mercator extent in metres, the same one the Google-side WmsTileProvider uses.
     */
    public static final double MERCATOR_EXTENT = 20037508.34789244;

    public final boolean debug;
    public final String name;
    public final String urlFormat;
    public final int width;
    public final int height;

    public WmsOptions(final boolean debug, final String name, final String urlFormat, final int width, final int height) {
        this.debug = debug;
        this.name = name;
        this.urlFormat = urlFormat;
        this.width = width;
        this.height = height;
    }

    /**
     * The URL of one tile: the pattern with the tile's Web Mercator box as minX,minY,maxX,maxY.
     */
    public String getTileUrl(final long tileIndex) {
        final int zoom = MapTileIndex.getZoom(tileIndex);
        final double tileSize = 2 * MERCATOR_EXTENT / (1 << zoom);
        final double minX = -MERCATOR_EXTENT + MapTileIndex.getX(tileIndex) * tileSize;
        final double maxY = MERCATOR_EXTENT - MapTileIndex.getY(tileIndex) * tileSize;

        return String.format(Locale.US, urlFormat, minX, maxY - tileSize, minX + tileSize, maxY);
    }

    public static final class Builder {
        public boolean debug;
        public String name;
        public String urlDomain;
        public String version;
        public String request;
        public String cqlFilter;
        public String layers;
        public String boundingBox;
        public String backgroundColor;
        public int width;
        public int height;
        public String srs;
        public String format;
        public Boolean transparent;

        public Builder setDebug(final boolean debug) { this.debug = debug; return this; }
        public Builder setName(final String name) { this.name = name; return this; }
        public Builder setUrlDomain(final String urlDomain) { this.urlDomain = urlDomain; return this; }
        public Builder setVersion(final String version) { this.version = version; return this; }
        public Builder setRequest(final String request) { this.request = request; return this; }
        public Builder setCqlFilter(final String cqlFilter) { this.cqlFilter = cqlFilter; return this; }
        public Builder setLayers(final String layers) { this.layers = layers; return this; }
        public Builder setBoundingBox(final String boundingBox) { this.boundingBox = boundingBox; return this; }
        public Builder setBackgroundColor(final String backgroundColor) { this.backgroundColor = backgroundColor; return this; }
        public Builder setWidth(final int width) { this.width = width; return this; }
        public Builder setHeight(final int height) { this.height = height; return this; }
        public Builder setSpatialReferenceSystem(final String srs) { this.srs = srs; return this; }
        public Builder setFormat(final String format) { this.format = format; return this; }
        public Builder setTransparent(final Boolean transparent) { this.transparent = transparent; return this; }

        private static String escapePercent(final String value) {
            return value.replace("%", "%%");
        }

        /**
         * Name and domain are required; empty version and request fall back to 1.1.1 and GetMap.
         */
        public WmsOptions build() {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("Name argument cannot be empty");
            }
            if (TextUtils.isEmpty(urlDomain)) {
                throw new IllegalStateException("You must provide a domain URL first");
            }

            final StringBuilder sb = new StringBuilder();
            sb.append(escapePercent(urlDomain));
            sb.append("?service=WMS&version=").append(TextUtils.isEmpty(version) ? "1.1.1" : escapePercent(version));
            sb.append("&request=").append(TextUtils.isEmpty(request) ? "GetMap" : escapePercent(request));
            if (!TextUtils.isEmpty(cqlFilter)) {
                sb.append("&cql_filter=").append(escapePercent(cqlFilter));
            }
            if (!TextUtils.isEmpty(layers)) {
                sb.append("&layers=").append(escapePercent(layers));
            }
            sb.append("&bbox=").append(TextUtils.isEmpty(boundingBox) ? "%f,%f,%f,%f" : boundingBox);
            if (!TextUtils.isEmpty(backgroundColor)) {
                sb.append("&bgcolor=0x").append(escapePercent(backgroundColor.startsWith("#") ? backgroundColor.substring(1) : backgroundColor));
            }
            sb.append("&width=").append(width > 0 ? width : 256);
            sb.append("&height=").append(height > 0 ? height : 256);
            if (!TextUtils.isEmpty(srs)) {
                sb.append("&srs=").append(escapePercent(srs));
            }
            if (!TextUtils.isEmpty(format)) {
                sb.append("&format=").append(escapePercent(format));
            }
            if (transparent != null) {
                sb.append("&transparent=").append(transparent.booleanValue());
            }
            return new WmsOptions(debug, name, sb.toString(), width > 0 ? width : 256, height > 0 ? height : 256);
        }
    }
}
