package robolectric;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Test environment, not program code: Robolectric's WifiP2pManager has no peer discovery. This one
 * plays the Wi-Fi Direct service for the peers a test puts in range: discovery succeeds and, as the
 * service does when it finds peers, broadcasts WIFI_P2P_PEERS_CHANGED_ACTION; requestPeers answers
 * with the peers found. Listeners run on the main looper, the channel's looper. Register it with
 * {@code @Config(shadows = ShadowWifiP2pPeers.class)} on the test that needs it.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {

    private final ArrayList<WifiP2pDevice> inRange = new ArrayList<>();
    private final ArrayList<WifiP2pDevice> found = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A device that discovery will find. */
    public void addPeer(WifiP2pDevice device) {
        inRange.add(device);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        main.post(() -> {
            if (listener != null) {
                listener.onSuccess();
            }
            found.clear();
            found.addAll(inRange);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(found)));
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        main.post(() -> {
            if (listener != null) {
                listener.onSuccess();
            }
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list = new WifiP2pDeviceList(found);
        main.post(() -> listener.onPeersAvailable(list));
    }
}
