package app.wifip2p;

import static app.wifip2p.WifiP2pConnectionTest.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;
import com.pelvera.android.script.runtimeobjects.XOneSocket;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import robolectric.ShadowWifiP2pPeers;

/**
 * A Wi-Fi Direct transfer as a script does it with "WifiP2p": StartDiscovery() finds the peer in
 * range and onDevicesFound gets it; Connect() to its address as client; once the group forms,
 * onConnectionEstablished gets the group owner's address, and the script sends a file to the owner
 * with a "Socket" and reads its answer. The owner is the other device, listening on 127.0.0.1 (the
 * group's 192.168.49.1 on a device).
 */
@Config(shadows = ShadowWifiP2pPeers.class)
public class WifiP2pTransferTest extends RuntimeObjectTestBase {

    @Test
    public void scriptFindsThePeerAndSendsItAFile() throws Exception {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Tablet almacen";
        peer.deviceAddress = "02:11:22:33:44:55";
        peer.status = WifiP2pDevice.AVAILABLE;
        ShadowWifiP2pPeers radio = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));
        radio.addPeer(peer);

        byte[] file = "pedido 42;3 cajas;entregar lunes".getBytes(StandardCharsets.UTF_8);
        ExecutorService ownerThread = Executors.newSingleThreadExecutor();
        try (ServerSocket owner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<byte[]> atOwner = ownerThread.submit(() -> {
                try (Socket client = owner.accept()) {
                    byte[] got = new byte[file.length];
                    new DataInputStream(client.getInputStream()).readFully(got);
                    client.getOutputStream().write("OK".getBytes(StandardCharsets.UTF_8));
                    client.shutdownOutput();
                    return got;
                }
            });
            BlockingQueue<Object> found = new LinkedBlockingQueue<>();
            BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
            BaseFunction sendFile = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    NativeObject connection = (NativeObject) args[0];
                    XOneSocket socket = create("Socket");
                    socket.setProtocol("tcp").setAddress(connection.get("ownerIp")).setPort(owner.getLocalPort()).connect();
                    NativeArrayBuffer data = new NativeArrayBuffer(file.length);
                    System.arraycopy(file, 0, data.getBuffer(), 0, file.length);
                    socket.send(data);
                    NativeInt8Array answer = socket.receiveAll();
                    socket.disconnect();
                    answers.add(Arrays.copyOfRange(answer.getBuffer().getBuffer(), answer.getByteOffset(),
                            answer.getByteOffset() + answer.getByteLength()));
                    return null;
                }
            };
            WifiP2pModule p2p = create("WifiP2p");
            p2p.create(obj("onDevicesFound", collect(found), "onConnectionEstablished", sendFile,
                    "onConnectionClosed", collect(new LinkedBlockingQueue<>())));

            p2p.startDiscovery();
            NativeArray devices = (NativeArray) next(found);
            assertEquals(1, devices.size());
            NativeObject device = (NativeObject) devices.get(0);
            assertEquals("Tablet almacen", device.get("name"));
            assertEquals(false, device.get("groupOwner"));

            p2p.connect(obj("macAddress", device.get("macAddress"), "isServer", false));
            shadowOf(Looper.getMainLooper()).idle();
            // the group has formed with the peer as owner
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.isGroupOwner = false;
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));

            assertArrayEquals("OK".getBytes(StandardCharsets.UTF_8), (byte[]) next(answers));
            assertArrayEquals(file, atOwner.get(5, TimeUnit.SECONDS));
            p2p.close();
        } finally {
            ownerThread.shutdownNow();
        }
    }
}
