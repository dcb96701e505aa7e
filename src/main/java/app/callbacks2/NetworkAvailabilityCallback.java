/*
 * Turns a network request's outcome into a blocking answer: onAvailable or onUnavailable records
 * the result and marks completion, and awaitAvailable polls for that mark. The other callbacks
 * only call the base class and change nothing.
 */
package app.callbacks2;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Volatile, so the polling thread sees writes made on the callback thread. Each callback
     * writes available before completed, so once completed reads true, available is current.
     */
    public volatile boolean completed;
    public volatile boolean available;

    public NetworkAvailabilityCallback() {

    }

    public Boolean awaitAvailable() throws InterruptedException {
        // Checks every 100 ms and returns only after onAvailable or onUnavailable; an interrupt
        // ends the wait with InterruptedException.
        while (!this.completed) {
            Thread.sleep(100);
        }
        return this.available;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        this.available = true;
        this.completed = true;
    }

    @Override
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        super.onBlockedStatusChanged(network, blocked);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        super.onCapabilitiesChanged(network, capabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        super.onLinkPropertiesChanged(network, properties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        // Losing the network later resets neither available nor completed.
        super.onLost(network);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        this.available = false;
        this.completed = true;
    }
}
