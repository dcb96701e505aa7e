package app.bluetooth.data;

import android.bluetooth.BluetoothDevice;

import k7.a_2;
import n7.b_2;

public final class StringValueReader
    implements b_2 {

    /** Valor leido. */
    public String value;

    // region b_2 Implementation

    @Override public void
    a(BluetoothDevice device, a_2 data) {
        // Keeps the string taken from offset 0. Each callback replaces the previous value.
        this.value = data.b(0);
    }

    // endregion

    /** Obtener el valor leido. */
    public String
    getValue() {
        return value;
    }

}
