/*
 * Mirrors the BluetoothGattCallback parameters so GattCallbackAdapter can forward each event
 * without conversion. The int status values are BluetoothGatt status codes, with
 * BluetoothGatt.GATT_SUCCESS marking success. newState carries BluetoothProfile connection states.
 */
package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattEventListener {

    /**
     * This is the only event without a status, because it reports a value pushed by the remote
     * device through a notification or indication.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onPhyRead(BluetoothGatt gatt, int rxPhy, int txPhy, int status);

    void onPhyUpdate(BluetoothGatt gatt, int rxPhy, int txPhy, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
