package app.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the Bluetooth device list: the device name above its address. The row keeps the
 * device it shows.
 */
public final class DeviceRowView extends LinearLayout {
    private final TextView name;
    private final TextView address;
    private BluetoothDevice bluetoothDevice;

    public DeviceRowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        address = new TextView(context);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(name);
        addView(address);
        setClickable(true);
    }

    public TextView getName() {
        return name;
    }

    public TextView getAddress() {
        return address;
    }

    public void setPosition(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
