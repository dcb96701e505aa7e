package com.pelvera.maps.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The GPS service (version 1) as a script's ui.StartGPS(provider, ms, metres) starts it: fixes from
 * the location manager are kept, and a fix closer than the distance range to the last one only
 * refreshes its time.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneGPSServiceTest {

    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(time);
        return location;
    }

    @Test
    public void startGpsKeepsFixesFartherApartThanTheDistanceRange() {
        xoneApp app = xoneApp.getInstance();
        app.setGpsServiceVersion("v1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        assertTrue(new XoneGlobalUI().startGps("network", 1000, 10));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XoneGPSService.class.getName(), started.getComponent().getClassName());
        XoneGPSService service = Robolectric.buildService(XoneGPSService.class, started).create().startCommand(0, 1).get();
        assertEquals(10, service.minDistanceMeters);

        shadowOf(lm).simulateLocation(fix(40.41680, -3.70380, 1000));
        // About 5 m away: the stored fix only gets the new time.
        shadowOf(lm).simulateLocation(fix(40.41684, -3.70382, 2000));
        // About 1.6 km away: a new fix.
        shadowOf(lm).simulateLocation(fix(40.41530, -3.68440, 3000));
        shadowOf(Looper.getMainLooper()).idle();

        List items = service.getItems();
        assertEquals(2, items.size());
        Map newest = (Map) items.get(0);
        assertEquals("40.4153", newest.get("LATITUD"));
        assertEquals("network", newest.get("FUENTE"));
        assertEquals(2000, service.locations.get(0).getTime());
        service.onDestroy();
    }
}
