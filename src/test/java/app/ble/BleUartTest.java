package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.pelvera.android.script.runtimeobjects.BleSerialPort;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import app.ble.uart.BleUuid;

/**
 * The BLE UART client (Telit Terminal I/O service) as scripts reach it through "bleSerial":
 * connect to a peripheral offering the service, then write text to its Rx characteristic.
 */
public class BleUartTest extends RuntimeObjectTestBase {

    static final String MAC = "00:11:22:33:44:55";

    static BluetoothGattCharacteristic characteristic(BleUuid uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid.getUuid(), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BleUuid.TxAndTxCredits.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The peripheral's Terminal I/O service. */
    static BluetoothGattService uartService() {
        BluetoothGattService s = new BluetoothGattService(BleUuid.Service.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ;
        s.addCharacteristic(characteristic(BleUuid.Rx, write));
        s.addCharacteristic(characteristic(BleUuid.Tx, notify));
        s.addCharacteristic(characteristic(BleUuid.RxCredits, write));
        s.addCharacteristic(characteristic(BleUuid.TxCredits, notify));
        return s;
    }

    void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // the BLE library runs its requests (some delayed) on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(5);
        }
    }

    @Test
    public void scriptConnectsAndWritesTextToTheUart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();

        BleSerialPort ble = create("bleSerial");
        LinkedBlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Object> failed = new LinkedBlockingQueue<>();
        ble.connect(obj("macAddress", MAC, "onConnected", collect(connected), "onError", collect(failed)));

        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(uartService());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleUntil(() -> !connected.isEmpty() || !failed.isEmpty());
        assertNotNull("connect failed: " + failed.peek(), connected.peek());

        ble.write("hola");
        idleUntil(() -> shadowOf(gatt).getLatestWrittenBytes() != null && shadowOf(gatt).getLatestWrittenBytes().length == 20);
        assertArrayEquals(Arrays.copyOf("hola\r\n".getBytes(StandardCharsets.US_ASCII), 20), shadowOf(gatt).getLatestWrittenBytes());
    }
}
