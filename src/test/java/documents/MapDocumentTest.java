package documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Map layers from KML, KMZ and GeoJSON, read and built the way the map control's addKmlLayer /
 * addGeoJsonLayer do: parse, then getRootFolder().buildOverlay(mapView, null, parser).
 */
@RunWith(RobolectricTestRunner.class)
public class MapDocumentTest {

    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Style id=\"red\"><LineStyle><color>ff0000ff</color><width>4</width></LineStyle>"
            + "<PolyStyle><color>7f00ff00</color></PolyStyle></Style>"
            + "<Placemark><name>Office</name><description>HQ</description>"
            + "<Point><coordinates>-3.7038,40.4168,650</coordinates></Point></Placemark>"
            + "<Placemark><name>Road</name><styleUrl>#red</styleUrl>"
            + "<LineString><coordinates>-3.70,40.41 -3.71,40.42 -3.72,40.43</coordinates></LineString></Placemark>"
            + "<Placemark><name>Park</name><styleUrl>#red</styleUrl><Polygon>"
            + "<outerBoundaryIs><LinearRing><coordinates>0,0 1,0 1,1 0,0</coordinates></LinearRing></outerBoundaryIs>"
            + "<innerBoundaryIs><LinearRing><coordinates>0.2,0.2 0.3,0.2 0.3,0.3 0.2,0.2</coordinates></LinearRing></innerBoundaryIs>"
            + "</Polygon></Placemark>"
            + "</Document></kml>";

    Context context;
    MapView mapView;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        mapView = new MapView(context);
    }

    LayerOverlay build(MapDocument parser) {
        return parser.getRootFolder().buildOverlay(mapView, null, parser);
    }

    @Test
    public void kmlLayerGivesMarkerLineAndPolygonWithSharedStyle() throws Exception {
        MapDocument parser = new MapDocument(context);
        assertTrue(parser.parseKml(new ByteArrayInputStream(KML.getBytes(StandardCharsets.UTF_8)), null));
        List<Overlay> items = build(parser).getItems();
        assertEquals(3, items.size());

        Marker office = (Marker) items.get(0);
        assertEquals("Office", office.getTitle());
        assertEquals("HQ", office.getSnippet());
        assertEquals(40.4168, office.getPosition().getLatitude(), 1e-9);
        assertEquals(-3.7038, office.getPosition().getLongitude(), 1e-9);
        assertEquals(650, office.getPosition().getAltitude(), 1e-9);

        // KML colours are aabbggrr: ff0000ff is opaque red.
        Polyline road = (Polyline) items.get(1);
        assertEquals(3, road.getActualPoints().size());
        assertEquals(Color.RED, road.getOutlinePaint().getColor());
        assertEquals(4f, road.getOutlinePaint().getStrokeWidth(), 0f);

        // Only the outer ring of a polygon is kept; 7f00ff00 is half-transparent green.
        Polygon park = (Polygon) items.get(2);
        assertEquals(Color.argb(0x7f, 0, 0xff, 0), park.getFillPaint().getColor());
        assertEquals(1.0, park.getActualPoints().get(1).getLongitude(), 1e-9);
    }

    @Test
    public void kmzReadsItsFirstKmlEntry() throws Exception {
        File kmz = new File(context.getCacheDir(), "layer.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("images/readme.txt"));
            zip.write("not kml".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("doc.KML"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        MapDocument parser = new MapDocument(context);
        assertTrue(parser.parseKmz(kmz));
        assertEquals(3, parser.getRootFolder().placemarks.size());
        assertEquals("red", parser.styles.keySet().iterator().next());
    }

    @Test
    public void kmzWithoutKmlAndBrokenKmlAreErrors() throws Exception {
        File kmz = new File(context.getCacheDir(), "empty.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
        }
        try {
            new MapDocument(context).parseKmz(kmz);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("No KML document"));
        }
        try {
            new MapDocument(context).parseKml(new ByteArrayInputStream("<kml><Placemark>".getBytes(StandardCharsets.UTF_8)), null);
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid KML document", expected.getMessage());
        }
    }

    @Test
    public void geoJsonLayerReadsLonLatAndFeatureStyle() throws Exception {
        String geoJson = "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Stop\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[2.1734,41.3851]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Lines\",\"stroke\":\"#0000ff\",\"stroke-width\":6},"
                + "\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[[0,0],[1,1]],[[2,2],[3,3],[4,4]]]}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[0,0],[0,5],[5,5],[0,0]],[[1,1],[1,2],[2,2],[1,1]]]}}]}";
        MapDocument parser = new MapDocument(context);
        parser.parseGeoJson(new ByteArrayInputStream(geoJson.getBytes(StandardCharsets.UTF_8)));
        List<Overlay> items = build(parser).getItems();
        // Point, two lines of the MultiLineString, polygon (outer ring only)
        assertEquals(4, items.size());

        Marker stop = (Marker) items.get(0);
        assertEquals("Stop", stop.getTitle());
        assertEquals(41.3851, stop.getPosition().getLatitude(), 1e-9);
        assertEquals(2.1734, stop.getPosition().getLongitude(), 1e-9);

        Polyline second = (Polyline) items.get(2);
        assertEquals(3, second.getActualPoints().size());
        assertEquals(Color.BLUE, second.getOutlinePaint().getColor());
        assertEquals(6f, second.getOutlinePaint().getStrokeWidth(), 0f);

        // A feature without properties takes the default style.
        Polygon polygon = (Polygon) items.get(3);
        assertNull(polygon.getTitle());
        assertEquals(new MapDocument.Style().fillColor, polygon.getFillPaint().getColor());
        assertEquals(5.0, polygon.getActualPoints().get(1).getLatitude(), 1e-9);
    }
}
