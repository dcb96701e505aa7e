/*
 * Supplies Google Maps tiles by fetching them from a WMS server. Builder assembles a request URL
 * template whose bbox holds four %f slots. getTile turns tile x, y and zoom into bounds inside
 * MERCATOR_BOUNDS through tileBounds, fills them into the template in buildUrl and fetches the
 * image with downloadTile. When a cache directory is set, getTile first looks for a file named
 * from the coordinates and stores each new download there. getTile is synchronized, so one
 * provider handles one tile request at a time, download included.
 */
package app.map.wms;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.net.tls.PinningTrustManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import app.error.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class WmsTileProvider
    implements TileProvider {
    /**
     * Lower and upper limit shared by both axes. Every tile box lies between them, and their span
     * is the 40075016.69578488 used in tileBounds.
     */
    public static final double[] MERCATOR_BOUNDS = {-20037508.34789244, 20037508.34789244};

    /**
     * Application context, used to build the socket factory for HTTPS downloads.
     */
    public final Context appContext;
    /**
     * Used only by toString in this class.
     */
    public final String name;
    /**
     * Directory for cached tile files; null turns caching off in getTile.
     */
    public final File cacheDir;
    /**
     * Template from Builder.build, filled with four doubles per tile in buildUrl.
     */
    public final String urlFormat;
    /**
     * Pixel sizes reported in every Tile; they are not checked against the image bytes.
     */
    public final int tileWidth;
    public final int tileHeight;
    /**
     * When set, tile URLs and non-200 error bodies are logged.
     */
    public final boolean debug;

    // region Builder

    public static final class Builder {

        public boolean debug;

        public Context appContext;

        public String name;

        public File cacheDir;

        /**
         * Base URL. build appends "?service=WMS" directly to its text.
         */
        public URL domain;

        public String version;

        public String request;

        /**
         * Appended to the URL exactly as given, with no encoding.
         */
        public String cqlFilter;

        public String layers;

        /**
         * A non-empty value replaces the %f slots, so every tile then requests this same box.
         */
        public String boundingBox;

        /**
         * build strips one leading '#' from this field itself and sends the rest after "0x".
         */
        public String backgroundColor;

        /**
         * Values of 0 or below fall back to 256 in both the URL and the provider.
         */
        public int width;

        public int height;

        public String srs;

        public String format;

        /**
         * Null until setTransparent is called, and null leaves the parameter out of the URL.
         */
        public Boolean transparent;

        /**
         * Throws IllegalStateException unless name and domain are set. Example with domain D and
         * only layers "roads" set:
         * D?service=WMS&version=1.1.1&request=GetMap&layers=roads&bbox=%f,%f,%f,%f&width=256&height=256.
         * appContext must have been set through setContext, because the provider's constructor
         * calls getApplicationContext on it. cacheDir may stay null.
         */
        public WmsTileProvider
        build() {
            StringBuilder sb;
            String newFormat;

            // name never enters the URL; it is checked here and later shown only by toString.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("Name argument cannot be empty");
            }

            if (null == this.domain) {
                throw new IllegalStateException("You must provide a domain URL first");
            }

            sb = new StringBuilder();

            sb.append(domain.toString());
            // Service
            sb.append("?service=WMS");
            // Version
            sb.append("&version=");

            // Empty or null version falls back to 1.1.1.
            if (!TextUtils.isEmpty(version)) {
                sb.append(version);
            } else {
                sb.append("1.1.1");
            }

            // Request
            sb.append("&request=");

            // Empty or null request falls back to GetMap.
            if (!TextUtils.isEmpty(request)) {
                sb.append(request);
            } else {
                sb.append("GetMap");
            }

            if (!TextUtils.isEmpty(cqlFilter)) {
                sb.append("&cql_filter=");
                sb.append(cqlFilter);
            }

            if (!TextUtils.isEmpty(layers)) {
                sb.append("&layers=");
                sb.append(layers);
            }

            sb.append("&bbox=");

            if (!TextUtils.isEmpty(boundingBox)) {
                sb.append(boundingBox);
            } else {
                // buildUrl fills the four slots in the order min x, min y, max x, max y.
                sb.append("%f,%f,%f,%f");
            }

            if (!TextUtils.isEmpty(backgroundColor)) {
                // Example: "#FF8800" becomes bgcolor=0xFF8800, and the builder keeps the stripped
                // value afterwards.
                if (backgroundColor.startsWith("#")) {
                    backgroundColor = backgroundColor.substring(1);
                }

                sb.append("&bgcolor=0x");
                sb.append(backgroundColor);
            }

            // Width
            if (width > 0) {
                sb.append("&width=");
                sb.append(this.width);
            } else {
                sb.append("&width=");
                sb.append(256);
            }

            // Height
            if (height > 0) {
                sb.append("&height=");
                sb.append(this.height);
            } else {
                sb.append("&height=");
                sb.append(256);
            }

            // Spatial reference system
            if (!TextUtils.isEmpty(srs)) {
                sb.append("&srs=");
                sb.append(this.srs);
            }

            // Format
            if (!TextUtils.isEmpty(format)) {
                sb.append("&format=");
                sb.append(this.format);
            }

            // Transparent
            if (null != transparent) {
                sb.append("&transparent=");
                sb.append(transparent.booleanValue());
            }

            // The width and height fallbacks are applied again below, so the Tile size matches the
            // size in the URL.
            newFormat = sb.toString();
            // Create the provider
            return new WmsTileProvider(appContext, name, cacheDir, newFormat, width > 0 ? this.width : 256,
                                       height > 0 ? this.height : 256, this.debug);
        }

        public Builder
        setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder
        setBoundingBox(String boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder
        setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        /**
         * Stores context.getApplicationContext(); a null context throws NullPointerException here.
         */
        public Builder
        setContext(Context context) {
            this.appContext = context.getApplicationContext();
            return this;
        }

        public Builder
        setCqlFilter(String cqlFilter) {
            this.cqlFilter = cqlFilter;
            return this;
        }

        /**
         * Configurar si generar registros extra.
         *
         * @param debug Si generar registros extra.
         *
         * @return Referencia del constructor.
         */
        public Builder
        setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Parses the text into a URL. A malformed one is rethrown through Throwables.propagate
         * instead of as the checked MalformedURLException.
         */
        public Builder
        setDomain(String domain) {
            try {
                return this.setDomain(new URL(domain));
            } catch (MalformedURLException e) {
                throw Throwables.propagate(e);
            }
        }

        public Builder
        setDomain(URL domain) {
            this.domain = domain;
            return this;
        }

        public Builder
        setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder
        setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder
        setLayers(String layers) {
            this.layers = layers;
            return this;
        }

        public Builder
        setName(String name) {
            this.name = name;
            return this;
        }

        public Builder
        setRequest(String request) {
            this.request = request;
            return this;
        }

        public Builder
        setSrs(String srs) {
            this.srs = srs;
            return this;
        }

        /**
         * Boxes the flag so build can tell an explicit false from a value that was never set.
         */
        public Builder
        setTransparent(boolean transparent) {
            this.transparent = Boolean.valueOf(transparent);
            return this;
        }

        public Builder
        setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder
        setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * Describes the raw builder fields. Width and height show as set, even 0, before the 256
         * fallback, and transparent prints as "null" when unset.
         */
        @Override public String
        toString() {
            StringBuilder sb;

            sb = new StringBuilder();

            sb.append("WmsTileProviderGoogle.Builder object.");

            if (!TextUtils.isEmpty(name)) {
                sb.append("\nName: ");
                sb.append(name);
            }

            if (cacheDir != null) {
                sb.append("\nCache directory: ");
                sb.append(cacheDir.getAbsolutePath());
            }

            if (null != domain) {
                sb.append("\nURL domain: ");
                sb.append(domain.toString());
            }

            if (!TextUtils.isEmpty(version)) {
                sb.append("\nVersion: ");
                sb.append(this.version);
            }

            if (!TextUtils.isEmpty(version)) {
                sb.append("\nVersion: ");
                sb.append(this.version);
            }

            if (!TextUtils.isEmpty(request)) {
                sb.append("\nRequest: ");
                sb.append(request);
            }

            if (!TextUtils.isEmpty(cqlFilter)) {
                sb.append("\nCQL filter: ");
                sb.append(this.cqlFilter);
            }

            if (!TextUtils.isEmpty(layers)) {
                sb.append("\nLayers: ");
                sb.append(this.layers);
            }

            if (!TextUtils.isEmpty(boundingBox)) {
                sb.append("\nBounding box: ");
                sb.append(this.boundingBox);
            }

            if (!TextUtils.isEmpty(backgroundColor)) {
                sb.append("\nBackground color: ");
                sb.append(this.backgroundColor);
            }

            sb.append("\nWidth: ");
            sb.append(this.width);
            sb.append("\nHeight: ");
            sb.append(this.height);

            if (!TextUtils.isEmpty(srs)) {
                sb.append("\nSpatial reference system: ");
                sb.append(this.srs);
            }

            if (!TextUtils.isEmpty(format)) {
                sb.append("\nFormat: ");
                sb.append(this.format);
            }

            sb.append("\nTransparent: ");
            sb.append(this.transparent);

            return sb.toString();
        }

    }

    // endregion

    /**
     * Leer los datos de error desde una conexion HTTP.
     *
     * @param conn Conexion HTTP de la cual leer.
     *
     * @return Texto del error o cadena vacia si no se puede leer.
     */
    public static String
    readErrorStream(HttpURLConnection conn) {
        byte[] buffer;
        int read;
        ByteArrayOutputStream temp;
        InputStream err;

        String errorString;

        if (null == conn) {
            return "";
        }

        err = null;

        // The body is decoded with the platform default charset. Any exception while reading also
        // yields an empty string, and the stream is closed quietly in every case.
        try {
            err = conn.getErrorStream();

            // getErrorStream returns null when the server sent no error body.
            if (null == err) {
                return "";
            }

            buffer = new byte[8192];
            temp = new ByteArrayOutputStream();

            while (-1 != (read = err.read(buffer))) {
                temp.write(buffer, 0, read);
            }

            errorString = temp.toString();

        } catch (Exception ex) {
            errorString = "";
        } finally {
            Utils.closeQuietly(err);
        }

        return errorString;
    }

    /**
     * Creates cacheDir, parents included, when it does not exist yet. If that fails, the
     * constructor throws what Throwables.throwIo returns, so no provider is made with a cache
     * directory that could not be created.
     */
    public WmsTileProvider(Context appContext, String name, File cacheDir, String urlFormat, int tileWidth, int tileHeight,
                           boolean debug) {
        // Takes the application context again, so a Context passed directly to this constructor is
        // also reduced to it.
        this.appContext = appContext.getApplicationContext();
        this.name = name;
        this.cacheDir = cacheDir;
        this.urlFormat = urlFormat;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.debug = debug;

        if (null != cacheDir) {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw Throwables.throwIo("Cannot create tile cache directory: " + cacheDir.getAbsolutePath());
            }
        }
    }

    // region H_2 Implementation

    @Override public synchronized Tile
    getTile(int x, int y, int zoom) {
        String hashAsString;
        Tile cachedValue;
        byte[] downloadImage;

        // Without a cache directory every call downloads, and the result is not stored.
        if (null == this.cacheDir) {
            downloadImage = downloadTile(buildUrl(x, y, zoom));

            if (null == downloadImage) {
                // A failed download returns TileProvider.NO_TILE and nothing is cached.
                return TileProvider.NO_TILE;
            }

            return new Tile(tileWidth, tileHeight, downloadImage);
        }

        // The cache key comes from the coordinates only: x=3, y=5, zoom=4 gives tile_3_5_4.
        // Providers sharing one cacheDir therefore share files.
        hashAsString = "tile_" + x + "_" + y + "_" + zoom;
        cachedValue = readCachedTile(hashAsString);

        // A cached hit returns without any network access.
        if (null != cachedValue) {
            return cachedValue;
        }

        // Reached when the file is absent or unreadable. An IOException during the download leaves
        // getTile through Throwables.propagate.
        downloadImage = downloadTile(buildUrl(x, y, zoom));

        // A non-200 reply yields NO_TILE and leaves the cache untouched, so the tile is requested
        // again next time.
        if (null == downloadImage) {
            return TileProvider.NO_TILE;
        }

        // Store the server reply in cache
        writeCachedTile(downloadImage, hashAsString);

        return new Tile(tileWidth, tileHeight, downloadImage);
    }

    // endregion

    public final byte[]
    downloadTile(URL url) {
        HttpURLConnection conn;
        InputStream imageStream;
        byte[] buffer;
        int read;
        ByteArrayOutputStream temp;

        try {
            // Tags this thread's sockets for TrafficStats accounting. A failure to tag is printed
            // and ignored.
            TrafficStats.setThreadStatsTag(5069);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        conn = null;
        imageStream = null;

        try {
            conn = (HttpURLConnection)url.openConnection();

            // Each HTTPS connection gets a fresh socket factory from a PinningTrustManager built
            // with the app context and with built-in CAs included.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(new PinningTrustManager
                    .Builder()
                    .setContext(appContext)
                    .setIncludeBuiltInCas(true)
                    .build()
                    .getSocketFactory());
            }

            conn.setRequestMethod("GET");
            // no-cache asks caches between the device and the server to revalidate the tile.
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.connect();

            // Any status other than 200, including other 2xx codes, returns null. The error body
            // is read only in debug mode.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                if (debug) {
                    Utils.logLine("XOneAndroidFramework", "Error downloading tile: " + readErrorStream(conn));
                }

                return null;
            }

            imageStream = conn.getInputStream();
            buffer = new byte[8192];
            temp = new ByteArrayOutputStream();

            // Reads the whole body into memory in 8192-byte chunks.
            while (-1 != (read = imageStream.read(buffer))) {
                temp.write(buffer, 0, read);
            }

            return temp.toByteArray();
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        } finally {
            // Closing is best effort: errors from close or disconnect are swallowed, so they
            // cannot replace the result or the first exception.
            if (null != imageStream) {
                try {
                    imageStream.close();
                } catch (Exception e) {
                    // Nothing to do here
                }
            }

            if (null != conn) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
        }
    }

    /**
     * Splits the span of MERCATOR_BOUNDS, twice 20037508.34789244, into 2^zoom tiles per axis. x
     * grows from the minimum, and y grows downward from the maximum. Returns {minX, maxX, minY,
     * maxY}. Example: zoom 1, x 1, y 0 gives a size of 20037508.34789244 and {0,
     * 20037508.34789244, 0, 20037508.34789244}.
     */
    public final double[]
    tileBounds(int x, int y, int zoom) {
        double tileSize;
        double boundsMin;
        double boundsMax;

        // Compute the size of a tile
        tileSize = 40075016.69578488 / Math.pow(2.0d, zoom);
        // Projection bounds
        boundsMin = MERCATOR_BOUNDS[0];
        boundsMax = MERCATOR_BOUNDS[1];

        return new double[] {boundsMin + (x * tileSize), boundsMin + ((x + 1) * tileSize),
                             boundsMax - ((y + 1) * tileSize), boundsMax - (y * tileSize)};
    }

    /**
     * Returns null when the file does not exist or cannot be read. An unreadable file is deleted
     * so the next getTile downloads it and writes it again.
     */
    public final Tile
    readCachedTile(String key) {
        byte[] readFileBytes;

        File file;

        file = new File(cacheDir, key);

        if (!file.isFile()) {
            return null;
        }

        try {
            readFileBytes = Utils.readFileBytes(file);

            return new Tile(tileWidth, tileHeight, readFileBytes);
        } catch (IOException ex) {
            ex.printStackTrace();

            // A failed delete is only logged, and writeCachedTile later tries to replace the file.
            if (!file.delete()) {
                // Don't throw here
                Utils.logLine("XOneAndroidFramework", "Cannot delete cached broken tile: " + file.getAbsolutePath());
            }
        }

        return null;
    }

    public final URL
    buildUrl(int x, int y, int zoom) {
        String url;
        double[] boundingBox;
        URL result;

        boundingBox = tileBounds(x, y, zoom);
        // Reorders the tileBounds result to minX, minY, maxX, maxY for the slots. Locale.US keeps
        // '.' as the decimal separator whatever the device locale is. With a fixed bounding box
        // the template has no slots, and String.format ignores the extra arguments.
        url = String.format(Locale.US, urlFormat, boundingBox[0], boundingBox[2], boundingBox[1], boundingBox[3]);

        if (debug) {
            Utils.logLine("XOneAndroidFramework", "URL: " + url);
        }

        try {
            // A template that does not form a valid URL fails here on every tile, through
            // Throwables.propagate.
            result = new URL(url);
        } catch (MalformedURLException ex) {
            throw Throwables.propagate(ex);
        }

        return result;
    }

    /**
     * Replaces any existing file for the key. Within getTile this happens only when readCachedTile
     * could not delete a broken file. A failed delete is only logged and the write is still tried;
     * an IOException is rethrown.
     */
    public final void
    writeCachedTile(byte[] imageBytes, String key) {
        try {
            File cachedFile;

            cachedFile = new File(cacheDir, key);

            if (cachedFile.isFile()) {
                // Try to delete the file and replace it
                if (!cachedFile.delete()) {
                    Utils.logLine("XOneAndroidFramework", "Cannot replace cached tile: " + cachedFile.getAbsolutePath());
                }
            }

            // Store the file
            Utils.writeBytes(cachedFile, false, imageBytes);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Reports the name and the raw URL template, %f slots included, not a URL for a particular
     * tile.
     */
    @Override public String
    toString() {
        StringBuilder sb;

        sb = new StringBuilder();

        sb.append("WmsTileProviderGoogle object.");

        if (!TextUtils.isEmpty(name)) {
            sb.append("\nName: ");
            sb.append(name);
        }

        if (!TextUtils.isEmpty(urlFormat)) {
            sb.append("\nFormat URL: ");
            sb.append(urlFormat);
        }

        return sb.toString();
    }

}
