/*
 * Talks to a UART-style BLE service through the BleManager request queue. UartGattCallback fills
 * the four characteristic fields on discovery, and initialization enables Tx notifications and
 * TxCredits indications and then writes credits. After that, callers read text or numbers from Tx
 * and write text, single bytes or credits to Rx and RxCredits. Reads either enqueue and pass the
 * value to a script callback, or block and return it, rethrowing any request failure. Every read
 * and write uses the characteristic fields directly, so it only works between discovery and
 * invalidation.
 */
package app.ble.uart;

import app.bluetooth.data.IntValueReader;
import app.bluetooth.data.StringValueReader;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.pelvera.android.javascript.XOneJavascript;

import app.util.StringUtils;

import app.error.Throwables;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.MutableData;
import no.nordicsemi.android.ble.exception.BluetoothDisabledException;
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException;
import no.nordicsemi.android.ble.exception.InvalidRequestException;
import no.nordicsemi.android.ble.exception.RequestFailedException;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

/**
 * Client for the UART service. The four characteristic fields are filled by UartGattCallback.isRequiredServiceSupported
 * when the service is found and set back to null by onServicesInvalidated.
 */
public final class UartBleClient extends BleManager {

    /**
     * Created in the constructor with this client as its manager; the GATT hooks below delegate to
     * it.
     */
    public final UartGattCallback gattCallback;

    /**
     * Assigned by gattCallback during discovery and set to null on invalidation; every read and
     * write passes these straight to the request builders.
     */
    public BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;
    public BluetoothGattCharacteristic rxCreditsCharacteristic, txCreditsCharacteristic;

    /**
     * Checked on every log call, so a change takes effect for the next message.
     */
    public boolean debugMode;

    public UartBleClient(Context context) {
        super(context);
        gattCallback = new UartGattCallback(this);
        // gattCallback must be assigned on the line before, or null would be registered here.
        setGattCallbacks(getUartGattCallback());
    }

    /**
     * All four characteristics must be set. Before isRequiredServiceSupported succeeds, or after onServicesInvalidated, this throws
     * NullPointerException.
     */
    public Map characteristicsByUuid() {
        // Keys are each characteristic's UUID in UUID.toString form, so callers look entries up
        // with that lowercase hyphenated text.
        Map result = new ConcurrentHashMap();

        result.put(rxCharacteristic.getUuid().toString(), rxCharacteristic);
        result.put(txCharacteristic.getUuid().toString(), txCharacteristic);
        result.put(rxCreditsCharacteristic.getUuid().toString(), rxCreditsCharacteristic);
        result.put(txCreditsCharacteristic.getUuid().toString(), txCreditsCharacteristic);

        return result;
    }

    /**
     * With debug mode on, the manager's log goes to logcat; with it off, nothing is logged.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void log(int priority, String message) {
        if (debugMode)
            Log.println(priority, "UartBleClient", message);
    }

    public UartGattCallback getUartGattCallback() {
        return gattCallback;
    }

    // The GATT hooks are handed on to gattCallback (see BleManagerGattCallback).
    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        return gattCallback.isRequiredServiceSupported(gatt);
    }

    @Override
    protected void initialize() {
        gattCallback.initialize();
    }

    @Override
    protected void onServicesInvalidated() {
        gattCallback.onServicesInvalidated();
    }

    @Override
    public WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        // Passes straight through to BleManager; declaring it public lets UartGattCallback call it
        // on the manager.
        return super.enableNotifications(characteristic);
    }

    @Override
    public ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        return super.setNotificationCallback(characteristic);
    }

    @Override
    public WriteRequest enableIndications(BluetoothGattCharacteristic characteristic) {
        return super.enableIndications(characteristic);
    }

    /**
     * With a callback, the read is enqueued and "" returned at once, and the callback later gets
     * the value as text, or "" when the data yields no string. Without one, the calling thread
     * blocks until the read ends and gets StringValueReader's value.
     */
    public String readStringValue(final Object callback) {
        final StringValueReader readRequestData = new StringValueReader();
        final ReadRequest readRequest = readCharacteristic(txCharacteristic);

        if (callback != null) {
            readRequest.with((device, data) -> {
                String value = data.getStringValue(0);
                XOneJavascript.invokeOnObject(callback, value != null ? value : "");
            });
            readRequest.enqueue();
            return "";
        }
        else {
            try {
                readRequest.await(readRequestData);
            } catch (RequestFailedException | DeviceDisconnectedException | BluetoothDisabledException | InvalidRequestException ex) {
                // Each of the four request failures is rethrown through Throwables.propagate, so
                // callers of the blocking path see an exception, not a default value.
                throw Throwables.propagate(ex);
            }
            return readRequestData.getValue();
        }
    }

    /**
     * Same flow as readStringValue, but the blocking path returns IntValueReader's value and the
     * immediate return is 0; the callback path still hands the script a string.
     */
    public int readIntValue(final Object callback) {
        final IntValueReader readRequestData = new IntValueReader();
        final ReadRequest readRequest = readCharacteristic(txCharacteristic);

        if (callback != null) {
            readRequest.with((device, data) -> {
                String value = data.getStringValue(0);
                XOneJavascript.invokeOnObject(callback, value != null ? value : "");
            });
            readRequest.enqueue();
            return 0;
        }
        else {
            try {
                readRequest.await(readRequestData);
            } catch (RequestFailedException | DeviceDisconnectedException | BluetoothDisabledException | InvalidRequestException ex) {
                throw Throwables.propagate(ex);
            }
            return readRequestData.getValue();
        }
    }

    public void requestCredits() {
        // A one-byte buffer fits FORMAT_UINT8 at offset 0, so 250 is sent as a single unsigned
        // byte to RxCredits.
        MutableData data = new MutableData(new byte[1]);
        data.setValue(250, Data.FORMAT_UINT8, 0);
        writeCharacteristic(rxCreditsCharacteristic, data).enqueue();
    }

    public void writeText(String text) {
        // CR LF is appended before encoding, so it counts toward the 20-byte frame: if each
        // character encodes to one byte, "hello" becomes 7 bytes plus 13 zeros, while text over 18
        // characters loses part or all of the terminator.
        byte[] uartData = StringUtils.toBytes(text + "\r\n");
        // Always sends a 20-byte frame: longer text is cut, shorter is zero-padded
        byte[] result = new byte[20];
        System.arraycopy(uartData, 0, result, 0, Math.min(uartData.length, 20));
        MutableData data = new MutableData(result);
        writeCharacteristic(rxCharacteristic, data).enqueue();
    }

    public void writeByte(int value) {
        // Sends value as one unsigned byte on Rx, with no CR LF and no padding, unlike writeText.
        MutableData data = new MutableData(new byte[1]);
        data.setValue(value, Data.FORMAT_UINT8, 0);
        writeCharacteristic(rxCharacteristic, data).enqueue();
    }
}
