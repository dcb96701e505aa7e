package routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.standin.MapServicesServer;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Google Directions fetch of the Google map's routes, against the directions stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RouteSegmentsProviderTest {

    MapServicesServer server;
    String savedUrl;

    @Before
    public void setUp() throws Exception {
        server = new MapServicesServer();
        savedUrl = RouteSegmentsProvider.directionsUrl;
        RouteSegmentsProvider.directionsUrl = server.url() + "/maps/api/directions/json";
    }

    @After
    public void tearDown() {
        RouteSegmentsProvider.directionsUrl = savedUrl;
        server.close();
    }

    @Test
    public void routeWithAStopFollowsTheOverviewPolyline() {
        LatLng origin = new LatLng(40.4168, -3.7038);
        LatLng stop = new LatLng(40.4200, -3.7000);
        LatLng destination = new LatLng(40.4300, -3.6900);

        List points = RouteSegmentsProvider.fetchSegments("KEY", "ES", TravelMode.Walking, true,
                Arrays.asList(origin, stop, destination), origin, destination);

        assertEquals(3, points.size());
        assertEquals(40.42, ((LatLng) points.get(1)).latitude, 1e-5);
        assertEquals(-3.69, ((LatLng) points.get(2)).longitude, 1e-5);
        String query = server.last().query;
        assertTrue(query, query.contains("origin=40.416800,-3.703800") && query.contains("&mode=walking") && query.contains("&region=es") && query.contains("&key=KEY"));
    }

    @Test
    public void refusedKeyOrUnknownOriginGivesNoPoints() {
        LatLng a = new LatLng(1, 1), b = new LatLng(2, 2);
        assertTrue(RouteSegmentsProvider.fetchSegments("", null, null, false, null, a, b).isEmpty());
        int requests = server.requests.size();
        assertTrue(RouteSegmentsProvider.fetchSegments("KEY", null, null, false, null, null, b).isEmpty());
        assertEquals(requests, server.requests.size());
    }
}
