package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mozilla.javascript.Context;

import app.data.ParamSet;
import app.task2.DemoApp;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/** Intune MAM and analytics as scripts reach them, through systemSettings. */
public class DeviceManagementTest extends RuntimeObjectTestBase {

    @Test
    public void intuneReportsNoManagedUser() {
        SystemSettings settings = create("systemSettings");
        // The MAM classes are in the build, but no company portal enrolled anybody
        assertTrue(settings.isIntuneCompilation());
        assertEquals("", settings.getIntuneId());
        assertFalse(settings.isIntunePinRequired());
        assertFalse(settings.isIntuneAgentOutdated());
        assertEquals("", settings.getIntuneAgentOutdatedMessage());
    }

    @Test
    public void analyticsLogsTheScriptsEventWhileEnabled() {
        SystemSettings settings = create("systemSettings");
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        logged.clear();

        assertTrue(settings.setAnalyticsEnabled(true));
        assertTrue(settings.logAnalyticsEvent(obj("eventTag", "order_sent", "items", "3")));
        assertEquals(1, logged.size());
        assertEquals("order_sent", logged.get(0).first);
        // the tag names the event and is not one of its parameters
        assertFalse(logged.get(0).second.containsKey("eventTag"));
        assertEquals("3", String.valueOf(logged.get(0).second.get("items")));

        assertTrue(settings.setAnalyticsEnabled(false));
        settings.logAnalyticsEvent(obj("eventTag", "order_cancelled"));
        assertEquals(1, logged.size());
    }

    @Test
    public void analyticsTakesNullNestedAndArrayParameters() {
        XoneApplication demo = (XoneApplication) DemoApp.load();
        demo.GetCollection("Items").LoadAll();
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        logged.clear();

        // the app runs its scripts in a context of its own, not in the test's
        Context.exit();
        demo.runScript("js", "javascript", "systemSettings.setAnalyticsEnabled(true);\n"
                + "systemSettings.logAnalyticsEvent({ eventTag: 'order_sent', coupon: null, place: { city: 'Lugo' }, tags: ['a', 'b'] });",
                new ParamSet((XoneDataObject) demo.GetCollection("Items").get(0)));
        Context.enter();
        Bundle params = logged.get(0).second;
        assertTrue(params.containsKey("coupon"));
        assertEquals(null, params.get("coupon"));
        assertEquals("Lugo", params.getBundle("place").getString("city"));
        assertEquals("[a, b]", Arrays.toString(params.getStringArray("tags")));
    }
}
