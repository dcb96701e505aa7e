package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvera.interfaces.IRuntimeObject;

import invocation.CallContext;

import org.junit.Test;

/** The factory's rules that every script name rests on, and CreateObjectEx. */
public class FactoryTest extends RuntimeObjectTestBase {

    @Test
    public void namesIgnoreCaseReservedObjectsAreKeptAndUnknownNamesGiveNull() {
        assertTrue(app.createObject("gpstools") instanceof GpsTools);
        assertNotSame(app.createObject("GpsTools"), app.createObject("GpsTools"));
        assertSame(app.findObject("clipboard"), app.findObject("Clipboard"));
        assertNull(app.createObject("NoSuchObject"));
        // a VBScript bare name reaches the same kept object
        assertSame(app.findObject("deviceInfo"), app.createRuntimeObject("deviceinfo"));
    }

    @Test
    public void createObjectExBuildsAnyClassAndReachesItsFields() {
        IRuntimeObject point = app.invokeRuntime(new Object[] { "android.graphics.Point" });
        point.Invoke("x", CallContext.SetProperty, new Object[] { 5 });
        assertEquals(5, point.Invoke("x", CallContext.GetProperty, new Object[0]));
    }

    @Test
    public void scriptNamesWithoutAClassInTheProgramStayUnknown() {
        String[] names = { "SerialPort", "serial", "XOnePrinter", "XOnePDF", "QRGenerator", "XOneOCR",
                "XOneTwitter", "XOneSigner", "PinpadPayment", "Loomis", "TensorFlow", "VeridasManager", "RTCClient",
                "GeoTabKeyless", "MobbSign", "codeScanner", "push", "crypto", "efiDiagItv", "ml" };
        for (String name : names) {
            assertNull(name, app.createObject(name));
            assertNull(name, app.findObject(name));
        }
    }
}
