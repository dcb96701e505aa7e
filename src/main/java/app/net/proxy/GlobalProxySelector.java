/*
 * Proxy selector that routes every URI through the one proxy given to the constructor; select
 * returns the same one-element list each time and connectFailed only logs the URI.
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

public final class GlobalProxySelector extends ProxySelector {
	public final List proxies;
	
	public GlobalProxySelector(Proxy proxy) {
		proxies = new ArrayList();
		proxies.add(proxy);
	}
	
	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		Utils.logLine("SampleFramework",
			"Connect by globally enabled proxy failed for URI: " + uri);
	}
	
	@Override
	public List select(URI uri) {
		return proxies;
	}
}
