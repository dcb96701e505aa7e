package selector;

import com.pelvera.android.framework.R;

/**
 * Messages the Bluetooth device picker shows while it looks for devices.
 */
public abstract class SelectorStrings {
    public static int noBluetoothAdapter = R.string.noBluetoothAdapter;
    public static int enablingBluetooth = R.string.enablingBluetooth;
    public static int searchingDevices = R.string.searchingDevices;
    public static int pairingRequested = R.string.pairingRequested;
    public static int downloadChannelName = R.string.downloadChannelName;
}
