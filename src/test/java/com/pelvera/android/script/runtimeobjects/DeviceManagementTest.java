package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;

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
}
