package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** WifiManager (the adapter and the saved networks), WifiConfiguration, BluetoothSerialPort (paired devices) and bleManager (scans). */
public class WirelessTest extends RuntimeObjectTestBase {

    @Test
    public void wifiManagerSwitchesTheAdapterAndHandlesSavedNetworks() {
        WifiManager system = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Casa\"";
        system.addNetwork(saved);

        XOneWifiManager wifi = create("WifiManager");
        wifi.disableWifiAdapter();
        assertEquals(Boolean.FALSE, wifi.isWifiAdapterEnabled());
        wifi.enableWifiAdapter();
        assertEquals(Boolean.TRUE, wifi.isWifiAdapterEnabled());

        assertEquals(1, wifi.listSavedNetworks().size());
        assertTrue(wifi.enableNetwork("Casa"));
        assertTrue(wifi.removeNetwork("Casa"));
        assertEquals(0, wifi.listSavedNetworks().size());
        try {
            wifi.removeNetwork("Casa");
            throw new AssertionError("a network that is not saved is reported");
        } catch (NullPointerException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }

    @Test
    public void bluetoothSerialPortFindsThePairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        BluetoothSerialPort port = create("BluetoothSerialPort");
        assertTrue(port.isEnabled());
        assertTrue(port.setMacAddress("00:11:22:33:44:55").isDevicePaired());
        assertFalse(((BluetoothSerialPort) create("BluetoothSerialPort")).setMacAddress("00:11:22:33:44:66").isDevicePaired());
    }

    @Test
    public void wifiConfigurationPutsThePasswordWhereTheSecurityTypeWantsIt() {
        XOneWifiConfiguration wpa2 = create("WifiConfiguration");
        wpa2.setSsid("Casa").setNetworkSecurity("wpa2").setPassword("clave");
        assertEquals("Casa", wpa2.getSsid());
        assertEquals("WPA2", wpa2.getNetworkSecurity());
        assertEquals("clave", wpa2.getPassword());

        XOneWifiConfiguration open = create("WifiConfiguration");
        open.setSsid("Libre").setNetworkSecurity("OPEN");
        assertEquals("OPEN", open.getNetworkSecurity());
        try {
            open.setPassword("clave");
            throw new AssertionError("an open network takes no password");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bleManagerScansForTheNamedDeviceAndReportsWhatItFinds() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BlockingQueue<Object> found = new LinkedBlockingQueue<>();
        BlockingQueue<Object> completed = new LinkedBlockingQueue<>();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleManager ble = (BleManager) app.findObject("bleManager");
        ble.startScan(obj("deviceName", "Sensor", "onDiscovered", collect(found), "onCompleted", collect(completed),
                "onError", collect(new LinkedBlockingQueue<>())));
        assertEquals("Sensor", shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getDeviceName());

        // the platform hands a result of the scan to the scan's callback
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0L));
        assertTrue(found.poll(5, TimeUnit.SECONDS) instanceof BleDeviceScript);

        ble.stopScan();
        assertTrue(completed.poll(5, TimeUnit.SECONDS) != null);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
