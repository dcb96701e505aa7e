/*
 * Proxy selector that sends hosts in the given list through the proxy and every other host direct.
 * Both answers are one-element lists built once, and select picks one by checking uri.getHost()
 * against hosts; connectFailed only logs.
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

public final class HostsProxySelector extends ProxySelector {
	public final List directList;
	public final List proxyList;
	public final List hosts;
	
	public HostsProxySelector(Proxy proxy, List hosts) {
		this.directList = new ArrayList();
		this.proxyList = new ArrayList();
		
		this.directList.add(Proxy.NO_PROXY);
		this.proxyList.add(proxy);
		
		this.hosts = hosts;
	}
	
	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		Utils.logLine("SampleFramework", "Connect by enabled hosts proxy failed for URI: "
				+ uri);
	}
	
	@Override
	public List select(URI uri) {
		String userHost = uri.getHost();
		
		// Exact membership decides, so a subdomain of a listed host goes direct.
		if (hosts.contains(userHost)) {
			return proxyList;
		}
		
		return directList;
	}
}
