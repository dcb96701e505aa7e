package app.bluetooth.data;

import android.bluetooth.BluetoothDevice;

import k7.a_2;
import l7.c_2;
import n7.b_2;

public final class IntValueReader
    implements b_2 {

    /** Valor leido. */
    public int value;

    // region b_2 Implementation

    @Override public void
    a(BluetoothDevice device, a_2 data) {
        Integer integer;

        // Reads one FORMAT_UINT8 value at offset 0.
        integer = data.a(c_2.FORMAT_UINT8, 0);

        // A null read is stored as 0, so 0 can also mean no value.
        this.value = (null != integer) ? integer.intValue() : 0;
    }

    // endregion

    /** Obtener el valor leido. */
    public int
    getValue() {
        return value;
    }

}
