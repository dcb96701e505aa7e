package app.ble.uart;

import app.bluetooth.data.IntValueReader;
import app.bluetooth.data.StringValueReader;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.pelvera.android.javascript.XOneJavascript;

import app.util.StringUtils;

import app.error.Throwables;

import j$.util.concurrent.ConcurrentHashMap;

import j7.d_2;
import j7.z_2;

import java.util.Map;

/**
 * Client for the UART service. The four characteristic fields are filled by UartGattCallback.N
 * when the service is found and set back to null by s0.
 */
public final class UartBleClient extends d_2 {

    public final UartGattCallback gattCallback;

    public BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;
    public BluetoothGattCharacteristic rxCreditsCharacteristic, txCreditsCharacteristic;

    public UartBleClient(Context context) {
        super(context);
        gattCallback = new UartGattCallback(this);
        I(j());
    }

    /**
     * All four characteristics must be set. Before N succeeds, or after s0, this throws
     * NullPointerException.
     */
    public Map characteristicsByUuid() {
        Map result = new ConcurrentHashMap();

        result.put(rxCharacteristic.getUuid().toString(), rxCharacteristic);
        result.put(txCharacteristic.getUuid().toString(), txCharacteristic);
        result.put(rxCreditsCharacteristic.getUuid().toString(), rxCreditsCharacteristic);
        result.put(txCreditsCharacteristic.getUuid().toString(), txCreditsCharacteristic);

        return result;
    }

    @Override
    public UartGattCallback j() {
        return gattCallback;
    }

    /**
     * With a callback, returns "" at once and later passes the value to the script callback, with
     * null sent as "". Without one, waits for the read and rethrows an interrupt as an unchecked
     * exception.
     */
    public String readStringValue(final Object callback) {
        final StringValueReader readRequestData = new StringValueReader();
        final z_2 readRequest = G(txCharacteristic);

        if (callback != null) {
            readRequest.s((device, data) -> {
                String value = data.b(0);
                XOneJavascript.invokeOnObject(callback, value != null ? value : "");
            });
            readRequest.d();
            return "";
        }
        else {
            try {
                readRequest.k(readRequestData);
            } catch (InterruptedException ex) {
                throw Throwables.propagate(ex);
            }
            return readRequestData.getValue();
        }
    }

    /**
     * Same as readStringValue, but the async path returns 0 and the callback still receives the
     * value as a string.
     */
    public int readIntValue(final Object callback) {
        final IntValueReader readRequestData = new IntValueReader();
        final z_2 readRequest = G(txCharacteristic);

        if (callback != null) {
            readRequest.s((device, data) -> {
                String value = data.b(0);
                XOneJavascript.invokeOnObject(callback, value != null ? value : "");
            });
            readRequest.d();
            return 0;
        }
        else {
            try {
                readRequest.k(readRequestData);
            } catch (InterruptedException ex) {
                throw Throwables.propagate(ex);
            }
            return readRequestData.getValue();
        }
    }

    /**
     * Writes 250 as one unsigned byte at offset 0 of the RxCredits characteristic.
     */
    public void requestCredits() {
        k7.b_2 data = new k7.b_2();
        data.k(250, l7.c_2.FORMAT_UINT8, 0);
        M(rxCreditsCharacteristic, data).d();
    }

    public void writeText(String text) {
        // The line ending is added before the cut, so any text over 18 bytes loses it. A 19-byte
        // text becomes 21 bytes, and only the first 20 are sent.
        byte[] uartData = StringUtils.toBytes(text + "\r\n");
        // Always sends a 20-byte frame: longer text is cut, shorter is zero-padded
        byte[] result = new byte[20];
        System.arraycopy(uartData, 0, result, 0, Math.min(uartData.length, 20));
        k7.b_2 data = new k7.b_2(result);
        M(rxCharacteristic, data).d();
    }

    public void writeByte(int value) {
        k7.b_2 data = new k7.b_2();
        data.k(value, l7.c_2.FORMAT_UINT8, 0);
        M(rxCharacteristic, data).d();
    }
}
