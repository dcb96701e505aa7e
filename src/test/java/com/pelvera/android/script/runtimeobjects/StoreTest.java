package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Amazon app store object: without the store, a purchase is answered at once and is not paid.
 * The answer (the SDK's PurchaseResponse) is not a class scripts may see, so the script gets an
 * error instead of a purchase.
 */
public class StoreTest extends RuntimeObjectTestBase {

    @Test
    public void amazonAppStorePurchaseIsNotPaidWithoutTheStore() {
        AmazonAppStore store = create("AmazonAppStore");
        assertFalse(store.isAmazonAppStoreInstalled());
        long start = System.nanoTime();
        try {
            store.purchase("premium");
            throw new AssertionError("a purchase without the store is not paid");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().contains("PurchaseResponse"));
        }
        // the store's answer ended the wait (no 60 s timeout)
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }
}
