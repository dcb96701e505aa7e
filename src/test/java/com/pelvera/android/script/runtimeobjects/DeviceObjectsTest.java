package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import app.driver.DriverCallback;
import app.driver.DriverInterface;
import app.wifip2p.WifiP2pModule;

import com.google.android.gms.wearable.MessageEvent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.mozilla.javascript.NativeObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/** DeviceManager, BeaconyManager, WearableConnection, ItronDeviceManager and WifiP2p. */
public class DeviceObjectsTest extends RuntimeObjectTestBase {

    /** Script callbacks run on a worker that first waits for the main thread: keep it running. */
    private static Object awaitOnMainThread(BlockingQueue<Object> queue) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object value = queue.poll(50, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void deviceManagerHidesAndShowsAnApp() {
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.other"));
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "com.example.Admin");
        shadowOf(policy).setDeviceOwner(admin);
        policy.setDelegatedScopes(admin, app.getPackageName(), Collections.singletonList(DevicePolicyManager.DELEGATION_PACKAGE_ACCESS));

        DeviceManager devices = create("DeviceManager");
        assertTrue(devices.setAppVisibility("com.example.other", "false"));
        assertTrue(policy.isApplicationHidden(null, "com.example.other"));
        assertTrue(devices.toggleAppVisibility("com.example.other"));
        assertFalse(policy.isApplicationHidden(null, "com.example.other"));
    }

    @Test
    public void beaconyManagerReportsEachBeaconOncePerScan() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BlockingQueue<Object> found = new LinkedBlockingQueue<>();
        BeaconyManager beacons = create("BeaconyManager");
        beacons.startDeviceScan(obj("onScanResults", collect(found), "onScanFailed", collect(new LinkedBlockingQueue<>())));
        assertEquals(4, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().size());

        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0L);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        assertTrue(awaitOnMainThread(found) instanceof BleScanResultScript);
        assertEquals(null, found.poll(1, TimeUnit.SECONDS));

        beacons.stopDeviceScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void wearableConnectionHandsAMessageFromTheWatchToTheScript() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        WearableConnection wearable = create("WearableConnection");
        wearable.setCallbacks(obj("onNodeFound", collect(new LinkedBlockingQueue<>()),
                "onNodeDiscoveryFailed", collect(new LinkedBlockingQueue<>()), "onDataReceived", collect(received)));
        // the data layer delivers a message of the object's channel, and one of another channel
        wearable.onMessageReceived(message("other_channel", "{\"pasos\":1}"));
        wearable.onMessageReceived(message("wearable_message_channel", "{\"pasos\":1200}"));
        NativeObject args = (NativeObject) awaitOnMainThread(received);
        assertEquals("reloj", args.get("nodeId"));
        assertEquals(1200, ((Number) ((NativeObject) args.get("data")).get("pasos")).intValue());
        assertEquals(null, received.poll(1, TimeUnit.SECONDS));
    }

    private static MessageEvent message(final String path, final String text) {
        return new MessageEvent() {
            public byte[] getData() {
                return text.getBytes(StandardCharsets.UTF_8);
            }

            public String getPath() {
                return path;
            }

            public int getRequestId() {
                return 7;
            }

            public String getSourceNodeId() {
                return "reloj";
            }
        };
    }

    /** The meter driver app's service, in this process. */
    static final class FakeDriverService extends DriverInterface.Stub {
        final List<String> messages = new java.util.ArrayList<>();

        @Override
        public int sendMessageRaw(String message) {
            messages.add(message);
            return 0;
        }

        @Override
        public int sendRequestWithCallback(String packageName, String request, DriverCallback callback) throws android.os.RemoteException {
            messages.add(request);
            callback.onStatusUpdated("{\"reading\":42}");
            return 0;
        }
    }

    @Test
    public void itronDeviceManagerTalksToTheDriverService() throws Exception {
        String pkg = "com.itron.wh.androiddriver.driverservice";
        shadowOf(app.getPackageManager()).installPackage(packageInfo(pkg));
        FakeDriverService driver = new FakeDriverService();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(pkg, pkg + ".services.ItronDriverService"), driver);
        BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        BlockingQueue<Object> messages = new LinkedBlockingQueue<>();

        ItronDeviceManager itron = create("ItronDeviceManager");
        itron.connect(obj("onConnected", collect(connected), "onDisconnected", collect(new LinkedBlockingQueue<>()),
                "onMessage", collect(messages)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.poll(5, TimeUnit.SECONDS) != null);
        assertTrue(itron.isConnected());
        // the fixed settings go first
        assertTrue(driver.messages.get(0).contains("\"ATS\":true"));

        itron.send(obj("command", "read"));
        assertEquals("read", new JSONObject(driver.messages.get(1)).getString("command"));
        assertEquals(42, ((Number) ((NativeObject) messages.poll(5, TimeUnit.SECONDS)).get("reading")).intValue());
    }

    @Test
    public void itronDeviceManagerNeedsTheDriverApp() {
        ItronDeviceManager itron = create("ItronDeviceManager");
        try {
            itron.connect(obj("onConnected", collect(new LinkedBlockingQueue<>()), "onDisconnected", collect(new LinkedBlockingQueue<>()),
                    "onMessage", collect(new LinkedBlockingQueue<>())));
            throw new AssertionError("connecting without the driver app is reported");
        } catch (IllegalStateException expected) {
            assertEquals("You must install Itron Driver Service first", expected.getMessage());
        }
    }

    @Test
    public void wifiP2pReportsAClosedConnection() throws Exception {
        BlockingQueue<Object> closed = new LinkedBlockingQueue<>();
        WifiP2pModule p2p = create("WifiP2p");
        p2p.create(obj("onDevicesFound", collect(new LinkedBlockingQueue<>()),
                "onConnectionEstablished", collect(new LinkedBlockingQueue<>()), "onConnectionClosed", collect(closed)));

        Intent changed = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        changed.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                0, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(changed);
        assertTrue(awaitOnMainThread(closed) != null);
    }
}
