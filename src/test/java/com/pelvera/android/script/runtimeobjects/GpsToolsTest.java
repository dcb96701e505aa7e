package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The script object "GpsTools": current position from the location service, whether a point lies
 * inside an area (containsLocation) and distances between coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsToolsTest {

    xoneApp app;
    org.mozilla.javascript.Context cx;
    org.mozilla.javascript.ScriptableObject scope;

    @Before
    public void setUp() {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.createAppData("demo");
        cx = org.mozilla.javascript.Context.enter();
        scope = cx.initStandardObjects();
    }

    @After
    public void tearDown() {
        org.mozilla.javascript.Context.exit();
    }

    /** The object a script gets from CreateObject("GpsTools"). */
    GpsTools create(String name) {
        return (GpsTools) app.createObject(name);
    }

    NativeObject obj(Object... keysAndValues) {
        NativeObject o = (NativeObject) cx.newObject(scope);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], o, keysAndValues[i + 1]);
        }
        return o;
    }

    static final String AREA = "40.40,-3.72 40.40,-3.68 40.43,-3.68 40.43,-3.72";

    @Test
    public void currentPositionComesFromTheLocationService() {
        GpsTools gps = create("GpsTools");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(8f);
        fix.setTime(1_700_000_000_000L);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NativeObject position = gps.getLastKnownLocation();
        assertEquals(40.4168, ((Number) position.get("latitude")).doubleValue(), 1e-9);
        assertEquals(-3.7038, ((Number) position.get("longitude")).doubleValue(), 1e-9);
        assertEquals(8.0, ((Number) position.get("accuracy")).doubleValue(), 1e-6);
    }

    @Test
    public void pointInsideOrOutsideAnArea() {
        GpsTools gps = create("GpsTools");
        assertTrue(gps.containsLocation("40.4168,-3.7038", AREA));
        assertFalse(gps.containsLocation("41.3851,2.1734", AREA));
        assertFalse(gps.containsLocation(obj("latitude", 0, "longitude", 0), AREA));
    }

    @Test
    public void pointOnAnOpenPathButNotOnTheLineFromItsEndToItsStart() {
        GpsTools gps = create("GpsTools");
        String path = "40.40,-3.72 40.40,-3.68 40.43,-3.68";
        assertTrue(gps.isLocationOnPath("40.40,-3.70", path));
        assertFalse(gps.isLocationOnPath("40.415,-3.70", path));
    }

    @Test
    public void distanceBetweenCoordinatesInMetres() {
        double madridBarcelona = GpsTools.distanceBetweenCoordinates(40.4168, -3.7038, 41.3851, 2.1734);
        assertEquals(505_000, madridBarcelona, 2_000);
        assertEquals(madridBarcelona, GpsTools.distanceBetweenCoordinates(
                obj("latitude", 40.4168, "longitude", -3.7038), obj("latitude", 41.3851, "longitude", 2.1734)), 1e-6);
    }
}
