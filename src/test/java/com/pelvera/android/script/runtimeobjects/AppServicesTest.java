package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Worker (a script function on a background executor), paymentManager (provider choice), replica (licence facts), live (companion launch). */
public class AppServicesTest extends RuntimeObjectTestBase {

    @Test
    public void workerRunsTheScriptFunctionInTheBackground() throws Exception {
        WebWorker worker = create("Worker");
        Object function = cx.compileFunction(scope, "function () { return 6 * 7; }", "test", 1, null);
        FutureScriptWrapper<?> result = worker.setCallback(function).setExecutor("pruebas").start();
        assertEquals(42, ((Number) result.get(new Object[] { 10_000 })).intValue());
    }

    @Test
    public void paymentManagerChoosesTheProviderByName() {
        PaymentManager payments = (PaymentManager) app.findObject("paymentManager");
        assertTrue(payments.getProvider("LorlaVan") instanceof LorlaVanProvider);
        assertTrue(payments.getProvider("googlepay") instanceof GooglePayProvider);
        try {
            payments.getProvider("otro");
            throw new AssertionError("an unknown provider is reported");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void replicaReadsTheLicenceOfTheApp() throws Exception {
        Files.write(new File(app.getLanguage(), "license.ini").toPath(),
                "License=ABCDEFGHIJKLMNOPQR004207XYZ\nHostname=127.0.0.1\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        XoneReplicaConsole replica = (XoneReplicaConsole) app.findObject("replica");
        assertEquals("ABCDEFGHIJKLMNOPQR004207XYZ", replica.getLicense());
        assertEquals(42, replica.getMid());
        assertEquals(7, replica.getDatabaseId());
        assertEquals("127.0.0.1", replica.getHostname((Object[]) null)); // scripts pass null for no arguments
    }

    @Test
    public void liveStartsTheCompanionScreen() {
        XoneLiveScriptObject live = (XoneLiveScriptObject) app.findObject("live");
        live.start();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelvera.live.services.CheckServiceStatus", started.getComponent().getClassName());
    }
}
