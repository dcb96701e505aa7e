package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.routing.RouteResult;
import app.standin.MapServicesServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The OSRM client of the map control's routes, against the route service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OsrmRouteProviderTest {

    MapServicesServer server;

    @Before
    public void setUp() throws Exception {
        server = new MapServicesServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    OsrmRouteProvider provider() {
        return new OsrmRouteProvider(RuntimeEnvironment.getApplication(), server.url() + "/route/v1", "XOne test", "driving");
    }

    @Test
    public void routeThroughThreePointsIsDecodedWithLengthInKilometres() {
        RouteResult route = provider().getRoute(Arrays.asList(
                new GeoPoint(40.41680, -3.70380), new GeoPoint(40.42000, -3.70000), new GeoPoint(40.43000, -3.69000)));

        assertEquals("/route/v1/driving/-3.703800,40.416800;-3.700000,40.420000;-3.690000,40.430000", server.last().path);
        assertEquals("overview=full", server.last().query.split("&")[1]);
        assertEquals("XOne test", server.last().header("User-Agent"));
        assertEquals(0, route.code);
        assertEquals(3, route.points.size());
        assertEquals(40.42, route.points.get(1).getLatitude(), 1e-5);
        assertEquals(-3.69, route.points.get(2).getLongitude(), 1e-5);
        assertTrue(route.totalLength > 1.5 && route.totalLength < 2.5);
        assertEquals(route.totalLength * 100, route.duration, 0.1);
        assertEquals(40.43, route.bounds.getLatNorth(), 1e-5);
    }

    @Test
    public void noRouteOrHttpErrorGivesNull() {
        assertNull(provider().getRoute(Arrays.asList(new GeoPoint(40.0, -3.0))));
        assertNull(new OsrmRouteProvider(RuntimeEnvironment.getApplication(), server.url() + "/nothing/", "XOne test", "driving")
                .getRoute(Arrays.asList(new GeoPoint(40.0, -3.0), new GeoPoint(41.0, -3.0))));
    }
}
