package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/** GpsTools: distances and polylines of script coordinates. */
public class GpsTest extends RuntimeObjectTestBase {

    @Test
    public void gpsToolsMeasuresAndEncodesCoordinates() {
        GpsTools gps = create("GpsTools");
        // Madrid (Puerta del Sol) to Barcelona (Plaça de Catalunya): about 505 km
        double metres = gps.distanceBetweenCoordinates(obj("latitude", 40.4169, "longitude", -3.7035),
                obj("latitude", 41.3870, "longitude", 2.1701));
        assertEquals(505_000, metres, 3_000);

        NativeArray path = (NativeArray) cx.newArray(scope, new Object[] {
                obj("latitude", 38.5, "longitude", -120.2),
                obj("latitude", 40.7, "longitude", -120.95),
                obj("latitude", 43.252, "longitude", -126.453) });
        String encoded = gps.encode(path);
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", encoded);
        NativeArray decoded = gps.decode(encoded);
        assertEquals(3, decoded.size());
        assertEquals(40.7, ((Number) ((NativeObject) decoded.get(1)).get("latitude")).doubleValue(), 1e-5);
    }
}
