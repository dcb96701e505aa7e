package app.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mozilla.javascript.NativeObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Wi-Fi Direct as a script reaches it ("WifiP2p"): Create() with the three callbacks, Connect() to a
 * peer as group owner, the platform's connection broadcast reaches onConnectionEstablished with the
 * addresses the transfer uses, and Close() reports onConnectionClosed. Robolectric's WifiP2pManager
 * has no peer discovery (discoverPeers/requestPeers are not shadowed), so the peer list is not
 * tested.
 */
public class WifiP2pConnectionTest extends RuntimeObjectTestBase {

    /** Script callbacks run on the module's thread once the main looper has started them. */
    static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        for (int i = 0; i < 200 && queue.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return queue.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void connectionAsGroupOwnerReachesTheScript() throws Exception {
        BlockingQueue<Object> established = new LinkedBlockingQueue<>();
        BlockingQueue<Object> closed = new LinkedBlockingQueue<>();
        WifiP2pModule p2p = create("WifiP2p");
        p2p.create(obj("onDevicesFound", collect(new LinkedBlockingQueue<>()), "onConnectionEstablished", collect(established),
                "onConnectionClosed", collect(closed)));
        assertNotNull(p2p.getChannel());
        p2p.connect(obj("macAddress", "02:11:22:33:44:55", "isServer", true));
        shadowOf(Looper.getMainLooper()).idle();

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new android.content.Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
        shadowOf(Looper.getMainLooper()).idle();

        NativeObject connection = (NativeObject) next(established);
        assertEquals(Boolean.TRUE, connection.get("isOwner"));
        assertEquals("192.168.49.1", connection.get("ownerIp"));
        assertEquals("192.168.49.1", connection.get("localIp"));

        p2p.close();
        assertNotNull(next(closed));
        assertEquals(null, p2p.getChannel());
    }
}
