/*
 * Keeps the first byte of the latest BLE payload, read as an unsigned 8-bit number. It can be read
 * through the public field or getValue, and stays 0 until data arrives.
 */
package app.bluetooth.data;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public final class IntValueReader
    implements DataReceivedCallback {

    /** Valor leido. */
    public int value;

    // region DataReceivedCallback Implementation

    @Override public void
    onDataReceived(BluetoothDevice device, Data data) {
        Integer integer;

        integer = data.getIntValue(Data.FORMAT_UINT8, 0);

        // When getIntValue returns null, as for an empty payload, 0 is stored. A first byte of
        // 0xFF stores 255.
        this.value = (null != integer) ? integer.intValue() : 0;
    }

    // endregion

    /** Obtener el valor leido. */
    public int
    getValue() {
        return value;
    }

}
