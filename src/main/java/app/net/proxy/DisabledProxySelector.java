/*
 * Proxy selector that sends every URI direct: select returns one shared list holding only
 * Proxy.NO_PROXY, and connectFailed just logs the failing URI.
 */
package app.net.proxy;

import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class DisabledProxySelector extends ProxySelector {
	/**
	 * Built once, so every select call returns this same list instance.
	 */
	public final List proxies;
	
	public DisabledProxySelector() {
		proxies = new ArrayList();
		proxies.add(Proxy.NO_PROXY);
	}
	
	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		Utils.logLine("SampleFramework", "Connect by disabled proxy selector failed for URI: "
				+ uri);
	}
	
	@Override
	public List select(URI uri) {
		return proxies;
	}
}
