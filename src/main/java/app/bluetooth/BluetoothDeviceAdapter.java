/*
 * Keeps a RecyclerView list of Bluetooth devices keyed by hardware address, so a second report of
 * the same device refreshes its row instead of adding a new one. addOrUpdateDevice and clear
 * change the list and send the matching change notifications, while onCreateViewHolder and
 * bindDeviceRow build and fill the rows. A row click can first require the device to be bonded,
 * starting pairing and stopping if it is not; otherwise it saves the chosen name and address to
 * preferences and finishes the selector. Failures go to the selector while its activity is alive.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.ItemHolder;
import selector.SelectorStrings;
import app.widget.DeviceRowView;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BluetoothDeviceAdapter extends RecyclerView.Adapter<ItemHolder>{
    public final BluetoothDeviceSelector selector;
    /**
     * Copy-on-write so that binding and the scan in indexOfAddress can iterate without a
     * ConcurrentModificationException while another thread adds; every write path goes through a
     * synchronized method.
     */
    public final List<BluetoothDevice> devices;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; the bonded-device loop in
     * onDeviceClicked would then throw inside its try, and the error reaches handleError.
     */
    public final BluetoothAdapter bluetoothAdapter;

    public BluetoothDeviceAdapter(BluetoothDeviceSelector selector) {
        this.selector = selector;
        devices = new CopyOnWriteArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Errors are shown through the selector only while its activity exists; after it is destroyed
     * they are only printed, so nothing reaches a torn-down screen.
     */
    private void handleError(Throwable e){
        if (!selector.isActivityDestroyed()){
            selector.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        bindDeviceRow(holder, position);
    }

    /**
     * Synchronized so that two callers cannot both miss the same address and append it twice. With
     * [A, B], a new report of B replaces index 1 and calls notifyItemChanged(1); C appends and
     * calls notifyItemInserted(2), the new last index.
     */
    public synchronized void addOrUpdateDevice(BluetoothDevice device) {
        int postion = indexOfAddress(device.getAddress());

        if (postion == -1) {
            devices.add(device);
            notifyItemInserted(devices.size() - 1);
        } else {
            devices.set(postion, device);
            notifyItemChanged(postion);
        }
    }

    /**
     * Linear scan that returns the index of the first device whose address matches, or -1.
     * TextUtils.equals also treats two null addresses as equal.
     */
    public final int indexOfAddress(String _address) {
        for (BluetoothDevice tempDevice : devices){
            if (android.text.TextUtils.equals(tempDevice.getAddress(), _address)){
                return devices.indexOf(tempDevice);
            }
        }

        return  -1;
    }

    public void bindDeviceRow(ItemHolder holder, int position){
        // The cast holds because onCreateViewHolder creates only DeviceRowView rows.
        final DeviceRowView deviceRowView = (DeviceRowView) holder.itemView;
        final BluetoothDevice device = devices.get(position);
        final String name = device.getName();
        final String address = device.getAddress();

        // A null or empty device name is shown as "Unknown", and the address is shown as it is.
        deviceRowView.getName().setText(TextUtils.isEmpty(name) ? "Unknown" : name);
        deviceRowView.getAddress().setText(address);
        deviceRowView.setPosition(device);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final DeviceRowView view = new DeviceRowView(selector);
        // All rows share one handler, which reads the device from the clicked row when the click
        // happens, so it does not depend on a position captured earlier.
        view.setOnClickListener(this::onDeviceClicked);
        return new ItemHolder(view);
    }

    public final void onDeviceClicked(View _v){
        // Clicks from any other view type, or clicks after the activity is destroyed, are dropped.
        if (!(_v instanceof DeviceRowView) || selector.isActivityDestroyed()) {
            return;
        }

        try {
            final DeviceRowView deviceRowView = (DeviceRowView) _v;
            final BluetoothDevice device = deviceRowView.getBluetoothDevice();

            // With forced authentication, the device counts as paired only if its address matches
            // a bonded device's address, compared without regard to case.
            if (selector.isForceAuthentication()){
                final String deviceAddress = device.getAddress();
                boolean hasBound = false;

                /*
                 * Check if bluetooth device is paired
                 */
                for (final BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
                    if (pairedDevice.getAddress().compareToIgnoreCase(deviceAddress) == 0) {
                        //Bluetooth device is paired
                        hasBound = true;
                        break;
                    }
                }

                //Need to bound the device
                if (!hasBound){
                    // Bonding is only requested here and the method returns without saving, so the
                    // user has to choose the device again once pairing finishes.
                    device.createBond();
                    selector.showMessage(SelectorStrings.pairingRequested);
                    return;
                }
            }

            final SharedPreferences.Editor editor = BluetoothSerialPort.getBluetoothPreferences(selector).edit();
            editor.putString("name", device.getName());
            editor.putString("address", device.getAddress());
            // commit writes synchronously, so the saved choice is on disk before finish closes the
            // selector.
            editor.commit();
            selector.finish();
        } catch (Exception e){
            handleError(e);
        }
    }

    public synchronized void clear(){
        // The size is read before clearing because notifyItemRangeRemoved needs the old count; for
        // example, three devices give notifyItemRangeRemoved(0, 3). An empty list returns without
        // any notification.
        final int count = devices.size();

        if (count == 0) {
            return;
        }

        devices.clear();

        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemCount(){
        return devices.size();
    }

    @Override
    public long getItemId(int position){
        // The id is the row position, so it changes when rows move.
        return position;
    }
}
