package documents;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A KML, KMZ or GeoJSON document read into placemarks (points, lines and polygons with their
 * name, description and line/fill style), from which the map overlays are built.
 */
public final class MapDocument {

    public final Context context;
    public final Folder rootFolder = new Folder();
    public final Map<String, Style> styles = new HashMap<>();

    public MapDocument(final Context context) {
        this.context = context;
    }

    public Folder getRootFolder() {
        return rootFolder;
    }

    // region Model

    /**
     * Line and fill colours (ARGB) and line width of a placemark.
     */
    public static final class Style {
        public int lineColor = Color.BLACK;
        public float lineWidth = 2f;
        public int fillColor = 0x80808080;
    }

    public static final class Placemark {
        public String name;
        public String description;
        public String styleUrl;
        public Style style;
        /**
         * One entry per geometry. A point has one point, a line its points, a polygon its outer ring.
         */
        public final List<List<GeoPoint>> points = new ArrayList<>();
        public final List<String> kinds = new ArrayList<>();
    }

    public static final class Folder {
        public final List<Placemark> placemarks = new ArrayList<>();

        /**
         * Builds a folder overlay holding a Marker, Polyline or Polygon for each geometry.
         * defaultStyle is used for placemarks that carry no style of their own.
         */
        public LayerOverlay buildOverlay(final MapView mapView, final Style defaultStyle, final MapDocument document) {
            final LayerOverlay folder = new LayerOverlay();
            for (Placemark placemark : placemarks) {
                Style style = placemark.style;
                if (style == null && placemark.styleUrl != null && document != null) {
                    style = document.styles.get(placemark.styleUrl.startsWith("#") ? placemark.styleUrl.substring(1) : placemark.styleUrl);
                }
                if (style == null) {
                    style = defaultStyle != null ? defaultStyle : new Style();
                }
                for (int i = 0; i < placemark.points.size(); i++) {
                    folder.add(buildGeometry(mapView, placemark, placemark.kinds.get(i), placemark.points.get(i), style));
                }
            }
            return folder;
        }

        public static Overlay buildGeometry(final MapView mapView, final Placemark placemark, final String kind,
                                            final List<GeoPoint> points, final Style style) {
            switch (kind) {
                case "Point": {
                    final Marker marker = new Marker(mapView);
                    marker.setPosition(points.get(0));
                    marker.setTitle(placemark.name);
                    marker.setSnippet(placemark.description);
                    return marker;
                }
                case "Polygon": {
                    final Polygon polygon = new Polygon();
                    polygon.setPoints(points);
                    polygon.getOutlinePaint().setColor(style.lineColor);
                    polygon.getOutlinePaint().setStrokeWidth(style.lineWidth);
                    polygon.setFillColor(style.fillColor);
                    polygon.setTitle(placemark.name);
                    polygon.setSnippet(placemark.description);
                    return polygon;
                }
                default: {
                    final Polyline line = new Polyline();
                    line.setPoints(points);
                    line.getOutlinePaint().setColor(style.lineColor);
                    line.getOutlinePaint().setStrokeWidth(style.lineWidth);
                    line.setTitle(placemark.name);
                    line.setSnippet(placemark.description);
                    return line;
                }
            }
        }
    }

    // endregion

    // region KML

    /**
     * Reads a KML stream. kmzFile is the archive it came from, or null.
     */
    public boolean parseKml(final InputStream stream, final ZipFile kmzFile) throws IOException {
        final Document xml;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            xml = factory.newDocumentBuilder().parse(stream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid KML document", e);
        }

        final NodeList styleNodes = xml.getElementsByTagName("Style");
        for (int i = 0; i < styleNodes.getLength(); i++) {
            final Element styleElement = (Element) styleNodes.item(i);
            final String id = styleElement.getAttribute("id");
            if (!TextUtils.isEmpty(id)) {
                styles.put(id, parseKmlStyle(styleElement));
            }
        }

        final NodeList placemarkNodes = xml.getElementsByTagName("Placemark");
        for (int i = 0; i < placemarkNodes.getLength(); i++) {
            final Element element = (Element) placemarkNodes.item(i);
            final Placemark placemark = new Placemark();
            placemark.name = childText(element, "name");
            placemark.description = childText(element, "description");
            placemark.styleUrl = childText(element, "styleUrl");
            final NodeList inlineStyles = element.getElementsByTagName("Style");
            if (inlineStyles.getLength() > 0) {
                placemark.style = parseKmlStyle((Element) inlineStyles.item(0));
            }
            addKmlGeometries(placemark, element, "Point");
            addKmlGeometries(placemark, element, "LineString");
            addKmlGeometries(placemark, element, "Polygon");
            rootFolder.placemarks.add(placemark);
        }
        return true;
    }

    /**
     * Reads the first .kml entry of a KMZ archive.
     */
    public boolean parseKmz(final File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            final java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.getName().toLowerCase(java.util.Locale.US).endsWith(".kml")) {
                    try (InputStream is = zip.getInputStream(entry)) {
                        return parseKml(is, zip);
                    }
                }
            }
        }
        throw new IOException("No KML document in " + file.getAbsolutePath());
    }

    public static Style parseKmlStyle(final Element styleElement) {
        final Style style = new Style();
        final NodeList lineStyles = styleElement.getElementsByTagName("LineStyle");
        if (lineStyles.getLength() > 0) {
            final Element line = (Element) lineStyles.item(0);
            final String color = childText(line, "color");
            if (!TextUtils.isEmpty(color)) {
                style.lineColor = parseKmlColor(color);
            }
            final String width = childText(line, "width");
            if (!TextUtils.isEmpty(width)) {
                style.lineWidth = Float.parseFloat(width);
            }
        }
        final NodeList polyStyles = styleElement.getElementsByTagName("PolyStyle");
        if (polyStyles.getLength() > 0) {
            final String color = childText((Element) polyStyles.item(0), "color");
            if (!TextUtils.isEmpty(color)) {
                style.fillColor = parseKmlColor(color);
            }
        }
        return style;
    }

    /**
     * KML colours are aabbggrr hex.
     */
    public static int parseKmlColor(final String color) {
        final long abgr = Long.parseLong(color.trim(), 16);
        final int a = (int) ((abgr >> 24) & 0xff);
        final int b = (int) ((abgr >> 16) & 0xff);
        final int g = (int) ((abgr >> 8) & 0xff);
        final int r = (int) (abgr & 0xff);
        return Color.argb(a, r, g, b);
    }

    public static void addKmlGeometries(final Placemark placemark, final Element element, final String kind) {
        final NodeList nodes = element.getElementsByTagName(kind);
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element geometry = (Element) nodes.item(i);
            final Element source;
            if ("Polygon".equals(kind)) {
                final NodeList outer = geometry.getElementsByTagName("outerBoundaryIs");
                source = outer.getLength() > 0 ? (Element) outer.item(0) : geometry;
            } else {
                source = geometry;
            }
            final String coordinates = childText(source, "coordinates");
            if (TextUtils.isEmpty(coordinates)) {
                continue;
            }
            placemark.kinds.add(kind);
            placemark.points.add(parseKmlCoordinates(coordinates));
        }
    }

    /**
     * "lon,lat[,alt] lon,lat[,alt] ..."
     */
    public static List<GeoPoint> parseKmlCoordinates(final String text) {
        final List<GeoPoint> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            final String[] parts = tuple.split(",");
            if (parts.length < 2) {
                continue;
            }
            final double lon = Double.parseDouble(parts[0]);
            final double lat = Double.parseDouble(parts[1]);
            points.add(parts.length > 2 ? new GeoPoint(lat, lon, Double.parseDouble(parts[2])) : new GeoPoint(lat, lon));
        }
        return points;
    }

    /**
     * Text of the first descendant with this tag, or null.
     */
    public static String childText(final Element element, final String tag) {
        final NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        final Node node = nodes.item(0);
        return node.getTextContent() == null ? null : node.getTextContent().trim();
    }

    // endregion

    // region GeoJSON

    public boolean parseGeoJson(final InputStream stream) throws IOException, JSONException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int count; (count = stream.read(buf)) != -1; ) {
            os.write(buf, 0, count);
        }
        return parseGeoJson(new String(os.toByteArray(), StandardCharsets.UTF_8));
    }

    public boolean parseGeoJson(final String text) throws JSONException {
        final JSONObject json = new JSONObject(text);
        final String type = json.optString("type");
        if ("FeatureCollection".equals(type)) {
            final JSONArray features = json.optJSONArray("features");
            for (int i = 0; features != null && i < features.length(); i++) {
                addGeoJsonFeature(features.getJSONObject(i));
            }
        } else if ("Feature".equals(type)) {
            addGeoJsonFeature(json);
        } else {
            final Placemark placemark = new Placemark();
            addGeoJsonGeometry(placemark, json);
            rootFolder.placemarks.add(placemark);
        }
        return true;
    }

    public void addGeoJsonFeature(final JSONObject feature) throws JSONException {
        final Placemark placemark = new Placemark();
        final JSONObject properties = feature.optJSONObject("properties");
        if (properties != null) {
            placemark.name = properties.optString("name", null);
            placemark.description = properties.optString("description", null);
            final String stroke = properties.optString("stroke", null);
            final String fill = properties.optString("fill", null);
            if (stroke != null || fill != null || properties.has("stroke-width")) {
                final Style style = new Style();
                if (stroke != null) {
                    style.lineColor = parseGeoJsonColor(stroke);
                }
                if (fill != null) {
                    style.fillColor = parseGeoJsonColor(fill);
                }
                style.lineWidth = (float) properties.optDouble("stroke-width", style.lineWidth);
                placemark.style = style;
            }
        }
        final JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry != null) {
            addGeoJsonGeometry(placemark, geometry);
        }
        rootFolder.placemarks.add(placemark);
    }

    private static int parseGeoJsonColor(final String color) {
        if (color.length() == 4 && color.charAt(0) == '#') {
            final char r = color.charAt(1);
            final char g = color.charAt(2);
            final char b = color.charAt(3);
            return Color.parseColor("#" + r + r + g + g + b + b);
        }
        return Color.parseColor(color);
    }

    public static void addGeoJsonGeometry(final Placemark placemark, final JSONObject geometry) throws JSONException {
        final String type = geometry.optString("type");
        final JSONArray coordinates = geometry.optJSONArray("coordinates");
        switch (type) {
            case "Point":
                addGeoJsonPart(placemark, "Point", wrap(coordinates));
                break;
            case "MultiPoint":
                for (int i = 0; i < coordinates.length(); i++) {
                    addGeoJsonPart(placemark, "Point", wrap(coordinates.getJSONArray(i)));
                }
                break;
            case "LineString":
                addGeoJsonPart(placemark, "LineString", coordinates);
                break;
            case "MultiLineString":
                for (int i = 0; i < coordinates.length(); i++) {
                    addGeoJsonPart(placemark, "LineString", coordinates.getJSONArray(i));
                }
                break;
            case "Polygon":
                addGeoJsonPart(placemark, "Polygon", coordinates.getJSONArray(0));
                break;
            case "MultiPolygon":
                for (int i = 0; i < coordinates.length(); i++) {
                    addGeoJsonPart(placemark, "Polygon", coordinates.getJSONArray(i).getJSONArray(0));
                }
                break;
            case "GeometryCollection": {
                final JSONArray geometries = geometry.getJSONArray("geometries");
                for (int i = 0; i < geometries.length(); i++) {
                    addGeoJsonGeometry(placemark, geometries.getJSONObject(i));
                }
                break;
            }
            default:
                break;
        }
    }

    public static JSONArray wrap(final JSONArray position) {
        final JSONArray array = new JSONArray();
        array.put(position);
        return array;
    }

    /**
     * GeoJSON positions are [longitude, latitude].
     */
    public static void addGeoJsonPart(final Placemark placemark, final String kind, final JSONArray positions) throws JSONException {
        final List<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            final JSONArray position = positions.getJSONArray(i);
            points.add(new GeoPoint(position.getDouble(1), position.getDouble(0)));
        }
        placemark.kinds.add(kind);
        placemark.points.add(points);
    }

    // endregion
}
