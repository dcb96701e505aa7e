package selector;

import com.pelvera.android.framework.R;

/**
 * Layout of the Bluetooth device picker.
 */
public abstract class SelectorLayouts {
    public static int bluetoothDeviceSelector = R.layout.bluetooth_device_selector;
}
