/*
 * Bridges Android's abstract BluetoothGattCallback to the GattEventListener interface. Each of the
 * twelve overrides passes its arguments unchanged to the listener and adds no logic of its own. A
 * class can therefore receive GATT events by implementing an interface rather than by extending
 * the framework class.
 */
package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public final class GattCallbackAdapter extends BluetoothGattCallback {

    /**
     * The listener is set once in the constructor and never checked for null, so a null listener
     * makes the first delivered callback throw NullPointerException.
     */
    public final GattEventListener gattListener;

    public GattCallbackAdapter(GattEventListener gattListener) {
        this.gattListener = gattListener;
    }

    /**
     * Nothing is posted to another thread, so the listener runs on whichever thread the Bluetooth
     * stack uses to deliver this callback.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gattListener.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        gattListener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        gattListener.onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * status carries the GATT result and newState the profile connection state; both reach the
     * listener in the same order.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        gattListener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        gattListener.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        gattListener.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * The MTU value is forwarded even when status reports a failure, so the listener must check
     * status before trusting mtu.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        gattListener.onMtuChanged(gatt, mtu, status);
    }

    /**
     * onPhyRead and onPhyUpdate share one signature, so swapping their forwarding calls would
     * still compile while misrouting events.
     */
    @Override
    public void onPhyRead(BluetoothGatt gatt, int rxPhy, int txPhy, int status) {
        gattListener.onPhyRead(gatt, rxPhy, txPhy, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int rxPhy, int txPhy, int status) {
        gattListener.onPhyUpdate(gatt, rxPhy, txPhy, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        gattListener.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        gattListener.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        gattListener.onServicesDiscovered(gatt, status);
    }
}
