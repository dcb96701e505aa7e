package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.ParamSet;
import app.task2.DemoApp;

import org.junit.Test;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The Amazon app store object: without the store, a purchase is answered at once and is not paid.
 * The script gets the store's answer, its request id and status.
 */
public class StoreTest extends RuntimeObjectTestBase {

    @Test
    public void amazonAppStorePurchaseIsNotPaidWithoutTheStore() {
        XoneApplication demo = (XoneApplication) DemoApp.load();
        demo.GetCollection("Items").LoadAll();
        XoneDataObject item = (XoneDataObject) demo.GetCollection("Items").get(0);
        long start = System.nanoTime();
        demo.runScript("vbs", "vbscript", "\r\nSet store = CreateObject(\"AmazonAppStore\")\r\n"
                + "Set answer = store.Purchase(\"premium\")\r\n"
                + "This(\"NAME\") = answer.requestStatus & \" \" & Len(answer.requestId)\r\n", new ParamSet(item));
        assertEquals("FAILED 36", item.get("NAME"));
        // the store's answer ended the wait (no 60 s timeout)
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }
}
