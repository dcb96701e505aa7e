package com.pelvera.android.blelibrary;

import android.bluetooth.BluetoothGatt;

import no.nordicsemi.android.ble.BleManager;

/**
 * The GATT hooks of a Nordic BleManager kept in their own object, together with the manager they
 * serve. Nordic's BleManager.BleManagerGattCallback is a protected nested class, so it cannot be
 * extended from here: the manager overrides its own isRequiredServiceSupported, initialize and
 * onServicesInvalidated and hands them on to this object.
 */
public abstract class BleManagerGattCallback {

    private final BleManager manager;

    protected BleManagerGattCallback(BleManager manager) {
        this.manager = manager;
    }

    public BleManager getManager() {
        return manager;
    }

    /**
     * True when the connected device has the services and characteristics the manager needs.
     */
    public abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /**
     * Queues the requests that run once the required services were found.
     */
    public void initialize() {
    }

    /**
     * The services are gone (disconnection): references to their characteristics must be dropped.
     */
    public abstract void onServicesInvalidated();
}
