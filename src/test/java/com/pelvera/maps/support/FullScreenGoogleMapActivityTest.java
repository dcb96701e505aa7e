package com.pelvera.maps.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.permissions.PermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Google map screen with its marker list, opened with the intent MapViewButton builds from a
 * contents collection (coordinates as "lat##lng", descriptions ending in "##ID##" and the row id).
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenGoogleMapActivityTest {

    @Test
    public void markersOfTheRowsWithCoordinatesAreShownAndListed() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("start-zoom", 16);
        intent.putExtra("address", new ArrayList<>(Arrays.asList(null, null, null)));
        intent.putExtra("coords", new ArrayList<>(Arrays.asList("40.4168##-3.7038", null, "41.3851##2.1734")));
        intent.putExtra("descriptions", new ArrayList<>(Arrays.asList("Sol##ID##1", "Nowhere##ID##2", "Catalunya##ID##3")));
        intent.putExtra("propname", "MAP");
        intent.putExtra("contentname", "Places");
        final FullScreenGoogleMapActivity screen = Robolectric.buildActivity(FullScreenGoogleMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        final XoneMapsViewEmbed view = find(screen.getWindow().getDecorView());
        assertNotNull(view);
        assertNotNull(view.getGoogleMap());
        // The row without coordinates or address has no marker; the list has a header row on top.
        assertEquals(2, view.markerAdapter.markers.size());
        assertEquals(3, view.markerAdapter.getCount());
        // The camera takes in both markers.
        final LatLng target = view.getGoogleMap().getCameraPosition().target;
        assertEquals((40.4168 + 41.3851) / 2, target.latitude, 0.05);
    }

    @Test
    public void aLocationRequestGoesOnWhenTheUserGrantsIt() {
        final FullScreenGoogleMapActivity screen = Robolectric.buildActivity(FullScreenGoogleMapActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final List<Set<String>> results = new ArrayList<>();
        final PermissionRequest request = new PermissionRequest.Builder()
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION).setRequestCode(41)
                .onGranted(results::add).build();

        request.request(screen);
        // Nothing goes on before the user answers the system dialog.
        assertTrue(results.isEmpty());
        assertEquals(41, shadowOf(screen).getLastRequestedPermission().requestCode);

        screen.onRequestPermissionsResult(41, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList(Collections.singleton(Manifest.permission.ACCESS_FINE_LOCATION)), results);
    }

    static XoneMapsViewEmbed find(android.view.View v) {
        if (v instanceof XoneMapsViewEmbed) return (XoneMapsViewEmbed) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                XoneMapsViewEmbed found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
