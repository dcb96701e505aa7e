/*
 * Supplies the GATT hooks for UartBleClient. Discovery looks up the service and its four
 * characteristics and stores them on the client. Initialization subscribes to Tx and TxCredits and
 * writes credits. Invalidation clears the stored characteristics. The device event callbacks have
 * empty bodies, and every other method reaches the client by casting getManager() back to
 * UartBleClient.
 */
package app.ble.uart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.pelvera.android.blelibrary.BleManagerGattCallback;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Binds the UART characteristics to the client on discovery and clears them in onServicesInvalidated. The device
 * event callbacks below do nothing.
 */
public final class UartGattCallback extends BleManagerGattCallback implements BleManagerCallbacks {

    /**
     * The methods below cast getManager() back to UartBleClient, which this constructor's
     * parameter type keeps consistent.
     */
    public UartGattCallback(UartBleClient bleManager) {
        super(bleManager);
    }

    /**
     * Order: notifications on Tx and indications on TxCredits are queued first, and only then are credits written to
     * RxCredits.
     */
    @Override
    public void initialize() {
        // Uses the fields filled by isRequiredServiceSupported, so it has to run after that has
        // returned true.
        UartBleClient bleManager = (UartBleClient) getManager();
        bleManager.enableNotifications(bleManager.txCharacteristic).enqueue();
        bleManager.enableIndications(bleManager.txCreditsCharacteristic).enqueue();
        bleManager.requestCredits();
    }

    /**
     * Connection, bonding, discovery and error events all lead to no action here.
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean requestMtu) {
    }

    @Override
    public void onError(BluetoothDevice device, String name, int batteryLevel) {
    }

    @Override
    public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        // A missing service returns false before any field is touched, so the client keeps
        // whatever characteristics it had.
        BluetoothGattService service = gatt.getService(BleUuid.Service.getUuid());
        if (service == null) {
            return false;
        }
        UartBleClient client = (UartBleClient) getManager();
        // All four fields are assigned before any check, so on a false return the characteristics
        // that were found stay set and the missing ones are null.
        client.rxCharacteristic = service.getCharacteristic(BleUuid.Rx.getUuid());
        client.txCharacteristic = service.getCharacteristic(BleUuid.Tx.getUuid());
        client.rxCreditsCharacteristic = service.getCharacteristic(BleUuid.RxCredits.getUuid());
        client.txCreditsCharacteristic = service.getCharacteristic(BleUuid.TxCredits.getUuid());

        // Returns false at the first missing characteristic; true only once all four are present.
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
     * After this, characteristicsByUuid and the reads and writes have no characteristics until isRequiredServiceSupported
     * succeeds again.
     */
    @Override
    public void onServicesInvalidated() {
        UartBleClient client = (UartBleClient) getManager();
        client.rxCharacteristic = null;
        client.txCharacteristic = null;
        client.rxCreditsCharacteristic = null;
        client.txCreditsCharacteristic = null;
    }
}
