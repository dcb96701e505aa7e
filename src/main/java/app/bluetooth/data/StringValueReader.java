/*
 * Keeps the latest BLE payload, read as a string from offset 0. It can be read through the public
 * field or getValue.
 */
package app.bluetooth.data;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public final class StringValueReader
    implements DataReceivedCallback {

    /** Valor leido. */
    public String value;

    // region DataReceivedCallback Implementation

    @Override public void
    onDataReceived(BluetoothDevice device, Data data) {
        // Each callback overwrites the previous text; value is null before the first one.
        this.value = data.getStringValue(0);
    }

    // endregion

    /** Obtener el valor leido. */
    public String
    getValue() {
        return value;
    }

}
