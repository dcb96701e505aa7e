package app.ble.uart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.pelvera.android.blelibrary.BleManagerGattCallback;

import n7.a_2;

/**
 * Binds the UART characteristics to the client on discovery and clears them in s0. The device
 * event callbacks below do nothing.
 */
public final class UartGattCallback extends BleManagerGattCallback implements a_2 {

    public UartGattCallback(UartBleClient bleManager) {
        super(bleManager);
    }

    /**
     * Order: two requests on TxCredits are queued first, and only then are credits written to
     * RxCredits.
     */
    @Override
    public void K() {
        UartBleClient bleManager = (UartBleClient) I();
        bleManager.e(bleManager.txCreditsCharacteristic).d();
        bleManager.d(bleManager.txCreditsCharacteristic).d();
        bleManager.requestCredits();
    }

    @Override
    public void a(BluetoothDevice device) {
    }

    @Override
    public void b(BluetoothDevice device) {
    }

    @Override
    public void c(BluetoothDevice device) {
    }

    @Override
    public void d(BluetoothDevice device) {
    }

    @Override
    public void e(BluetoothDevice device) {
    }

    @Override
    public void f(BluetoothDevice device) {
    }

    @Override
    public void g(BluetoothDevice device) {
    }

    @Override
    public void h(BluetoothDevice device) {
    }

    @Override
    public void i(BluetoothDevice device) {
    }

    @Override
    public void j(BluetoothDevice device) {
    }

    @Override
    public void k(BluetoothDevice device, boolean requestMtu) {
    }

    @Override
    public void l(BluetoothDevice device, String name, int batteryLevel) {
    }

    /**
     * Returns true only when the service and all four characteristics exist. Fields are assigned
     * before the checks, so on false some may already be non-null.
     */
    @Override
    public boolean N(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BleUuid.Service.getUuid());
        if (service == null) {
            return false;
        }
        UartBleClient client = (UartBleClient) I();
        client.rxCharacteristic = service.getCharacteristic(BleUuid.Rx.getUuid());
        client.txCharacteristic = service.getCharacteristic(BleUuid.Tx.getUuid());
        client.rxCreditsCharacteristic = service.getCharacteristic(BleUuid.RxCredits.getUuid());
        client.txCreditsCharacteristic = service.getCharacteristic(BleUuid.TxCredits.getUuid());

        if (client.rxCharacteristic == null) {
            return false;
        }

        if (client.txCharacteristic == null) {
            return false;
        }

        if (client.rxCreditsCharacteristic == null) {
            return false;
        }

        if (client.txCreditsCharacteristic == null) {
            return false;
        }

        return true;
    }

    /**
     * After this, characteristicsByUuid and the reads and writes have no characteristics until N
     * succeeds again.
     */
    @Override
    public void s0() {
        UartBleClient client = (UartBleClient) I();
        client.rxCharacteristic = null;
        client.txCharacteristic = null;
        client.rxCreditsCharacteristic = null;
        client.txCreditsCharacteristic = null;
    }
}
