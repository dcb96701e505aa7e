/*
 * Exposes a WebSocket constructor to a Rhino JavaScript runtime, where each script call creates a
 * new instance that works as either a client or a server. The constructor copies the script's
 * options into the instance's own script properties, loads any extra certificate files, and then
 * either starts a plain or TLS server or connects out as a client. Connection events are passed
 * back through the onopen, onmessage, onclose and onerror properties, which are read when each
 * event fires, so a script can swap handlers after construction. The wsClient field is shared
 * state: it is set when a connection opens, and send and close act on it.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;

import app.javascript.ScriptUtils;

import app.net.tls.PinningTrustManager;

import app.util.StringUtils;

import app.error.Reflect;

import app.error.Throwables;

import app.core.AppContext;

import app.core.MethodSignature;

import app.core.ScriptStack;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import invocation.CallContext;

import websocket.WebSocketClient;
import websocket.HttpRequest;
import websocket.HandshakeInfo;
import websocket.ValueParser;

import frames.WebSocketFrame;

import http.HttpClient;
import http.ClientSettings;

import server.WebSocketServer;

/**
 * Works as a Rhino function whose call builds a fresh configured instance; the VBScript-facing
 * IRuntimeObject methods either return null or refuse to run.
 */
@Keep
public final class XOneWebSocket extends BaseFunction implements IRuntimeObject {

	/**
	 * Also returned by getName, so it is the name this object reports to the script runtime.
	 */
	private static final String TAG = "WebSocket";

	private final Context context;
	/**
	 * Certificates loaded from the "certificate" option; getParameters leaves an empty set when
	 * none are given. setSecureCertificate reads it only for wss or https URLs.
	 */
	private Set<X509Certificate> setExtraCas;
	/**
	 * Created lazily, either by setSecureCertificate or by the client branch of the constructor,
	 * whichever runs first.
	 */
	private HttpClient httpClient;
	/**
	 * The connection that opened most recently; in server mode each new connection replaces it, so
	 * send goes to the latest client.
	 */
	private WebSocketClient wsClient;
	/**
	 * Created lazily by whichever listen method runs; the constructor calls at most one of them.
	 */
	private WebSocketServer wsServer;

	/**
	 * Assumes the application context is an AppContext; any other context type fails here with a
	 * ClassCastException.
	 */
	private AppContext getApp() {
		return (AppContext) context;
	}

	/**
	 * Keeps the engine's enabled suites except empty names, any name containing EXPORT, and the
	 * two DHE-RSA CBC suites named below. The HashSet drops duplicates but also loses the engine's
	 * order, so the returned order is unspecified. An empty result throws rather than starting a
	 * server with no suites.
	 */
	private String[] getApprovedCipherSuites(@NonNull SSLEngine engine) {
		final String[] arr = engine.getEnabledCipherSuites();
		final Set<String> set = new HashSet<>();

		for (String s : arr) {
			if (TextUtils.isEmpty(s))
				continue;

			if (s.contains("EXPORT"))
				continue;

			if (s.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA"))
				continue;

			if (s.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA"))
				continue;

			set.add(s);
		}

		if (set.isEmpty())
			throw new UnsupportedOperationException("No secure cipher suite found");

		return set.toArray(new String[0]);
	}

	/**
	 * Returns only the single newest known version that the engine enables. For example, enabled
	 * {TLSv1, TLSv1.1, TLSv1.2} gives {TLSv1.2}. If none of the four names is present, the
	 * engine's own list is returned unchanged.
	 */
	private String[] getApprovedProtocols(@NonNull SSLEngine engine) {
		final String[] arr = engine.getEnabledProtocols();
		final List<String> list = Arrays.asList(arr);

		if (list.contains("TLSv1.3"))
			return new String[]{"TLSv1.3"};

		if (list.contains("TLSv1.2"))
			return new String[]{"TLSv1.2"};

		if (list.contains("TLSv1.1"))
			return new String[]{"TLSv1.1"};

		if (list.contains("TLSv1"))
			return new String[]{"TLSv1"};

		return arr;
	}

	/**
	 * Resolves the name against the app's path and name through Utils.getFile; it is used for both
	 * certificate files and the key store file. A missing path or a directory throws
	 * IllegalArgumentException.
	 */
	private File getCertificateFile(@NonNull String fileName) {
		final AppContext app = getApp();
		final File certFile = Utils.getFile(app.getAppPath(), app.getAppName(), fileName, false, 5);

		if (!certFile.exists())
			throw new IllegalArgumentException("WebSocket(): Error, certificate file " + certFile.getAbsolutePath() + " does not exist");

		if (!certFile.isFile())
			throw new IllegalArgumentException("WebSocket(): Error, " + certFile.getAbsolutePath() + " is not a certificate file");

		return certFile;
	}

	/**
	 * Parses one X.509 certificate from the file. Checked I/O and parsing exceptions are rethrown
	 * unchecked, and the streams are closed in finally whether or not parsing succeeds.
	 */
	private static X509Certificate getCertificateFromFile(@NonNull File certFile) {
		BufferedInputStream input = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(certFile);
			input = new BufferedInputStream(fis);
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");

			return (X509Certificate) cf.generateCertificate(input);
		} catch (FileNotFoundException | CertificateException e) {
			throw Throwables.propagate(e);
		} finally {
			Utils.closeAll(input, fis);
		}
	}

	/**
	 * Turns a Java exception into a plain script object {name: "Error", type, message}, using an
	 * empty message when the exception has none. A null error gives null, so onclose receives null
	 * after a close without an error.
	 */
	private NativeObject getErrorObject(Throwable error) {
		if (error == null)
			return null;

		final String type = error.getClass().getSimpleName();
		String message = error.getMessage();
		message = message == null ? "" : message;

		final NativeObject jseObject = new NativeObject();
		ScriptableObject.putProperty(jseObject, "name", "Error");
		ScriptableObject.putProperty(jseObject, "type", type);
		ScriptableObject.putProperty(jseObject, "message", message);

		return jseObject;
	}

	/**
	 * Tries, in order: the Wi-Fi address; then, if the device is a hotspot, the interface scan,
	 * the DHCP server address and a fixed default; otherwise any non-loopback IPv4 interface.
	 * Returns "" when Wi-Fi has no connection info.
	 */
	private String getIpAddress() {
		final WifiManager manager = (WifiManager) Utils.getSystemServiceOf(context, Context.WIFI_SERVICE);
		final WifiInfo info = manager.getConnectionInfo();

		if (info == null)
			return "";

		int intAddress = info.getIpAddress();

		// A zero address means Wi-Fi reports no address of its own, which is why the hotspot and
		// interface fallbacks below are tried.
		if (intAddress != 0)
			return intToStringAddress(intAddress);

		// if the device is provisioning a wireless access point
		if (isWifiApEnabled(manager)) {
			final String wifiApIpAddress = getWifiHotspotIpAddress();

			if (!TextUtils.isEmpty(wifiApIpAddress))
				return wifiApIpAddress;

			final String wifiApIpAlternative = getWifiHotspotIpAddressAlternative(manager);

			if (!TextUtils.isEmpty(wifiApIpAlternative))
				return wifiApIpAlternative;

			// assume a default fallback it's "192.168.43.1"
			return "192.168.43.1";
		}

		return getIpAddressFromNetworkInterfaces();
	}

	/**
	 * Returns the first IPv4, non-loopback address in enumeration order, or "" if the interfaces
	 * cannot be listed or none qualifies.
	 */
	private String getIpAddressFromNetworkInterfaces() {
		final Enumeration<NetworkInterface> ex;

		try {
			ex = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();

			return "";
		}

		String ipAddress;

		while (ex.hasMoreElements()) {
			final NetworkInterface interfaces = ex.nextElement();
			final Enumeration<InetAddress> addresses = interfaces.getInetAddresses();

			while (addresses.hasMoreElements()) {
				final InetAddress address = addresses.nextElement();

				if (!(address instanceof Inet4Address))
					continue;

				if (address.isLoopbackAddress())
					continue;

				ipAddress = address.getHostAddress();

				if (!TextUtils.isEmpty(ipAddress))
					return ipAddress;
			}
		}

		return "";
	}

	/**
	 * These four getters read the handler properties at event time rather than caching them, so
	 * later reassignment by the script takes effect.
	 */
	private Object getOnCloseCallback() {
		return ScriptableObject.getProperty(this, "onclose");
	}

	private Object getOnErrorCallback() {
		return ScriptableObject.getProperty(this, "onerror");
	}

	private Object getOnMessageCallback() {
		return ScriptableObject.getProperty(this, "onmessage");
	}

	private Object getOnOpenCallback() {
		return ScriptableObject.getProperty(this, "onopen");
	}

	/**
	 * Accepts either an options object or a bare URL string as the first argument. Option keys are
	 * copied under new names, for example onOpen becomes onopen, because that is where the getters
	 * look. A missing or null argument, an empty string, or any other type throws
	 * IllegalArgumentException.
	 */
	private void getParameters(@Nullable Object[] args) {
		Object object;

		if (args != null && args.length > 0)
			object = args[0];
		else
			object = null;

		if (object instanceof NativeObject) {
			final NativeObject jse = (NativeObject) object;

			ScriptableObject.putProperty(this, "url", jse.get("url"));
			ScriptableObject.putProperty(this, "protocol", jse.get("protocol"));
			ScriptableObject.putProperty(this, "certificate", jse.get("certificate"));

			ScriptableObject.putProperty(this, "onopen", jse.get("onOpen"));
			ScriptableObject.putProperty(this, "onmessage", jse.get("onMessage"));
			ScriptableObject.putProperty(this, "onclose", jse.get("onClose"));
			ScriptableObject.putProperty(this, "onerror", jse.get("onError"));
			ScriptableObject.putProperty(this, "verifyWithSystemTrustManagers", jse.get("verifyWithSystemTrustManagers"));

			// websocket server parameters
			ScriptableObject.putProperty(this, "port", jse.get("port"));
			ScriptableObject.putProperty(this, "path", jse.get("path"));
			ScriptableObject.putProperty(this, "listenInsecure", jse.get("listenInsecure"));
			ScriptableObject.putProperty(this, "listenSecure", jse.get("listenSecure"));
			ScriptableObject.putProperty(this, "keyStore", jse.get("keyStore"));
		} else if (object instanceof CharSequence) {
			final String url = object.toString();

			if (TextUtils.isEmpty(url))
				throw new IllegalArgumentException("WebSocket URL argument cannot be empty");

			ScriptableObject.putProperty(this, "url", url);
		} else if (object == null) {
			throw new IllegalArgumentException("WebSocket options argument cannot be null");
		} else {
			throw new IllegalArgumentException("Unknown options argument of type " + object.getClass().getSimpleName());
		}

		// Server mode is decided only after the copy, so a string argument always means client
		// mode and must carry a URL.
		final boolean hasServerMode = isListenInsecure() || isListenSecure();
		final String url = getUrl();

		if (!hasServerMode && TextUtils.isEmpty(url))
			throw new IllegalArgumentException("WebSocket(): URL argument cannot be empty is client mode");

		// "certificate" may be one file name or an array of names. Each name is resolved and
		// parsed, and a missing file throws. Other value types are ignored and leave the set
		// empty.
		final Set<X509Certificate> set = new HashSet<>();
		final Object oCertificate = ScriptableObject.getProperty(this, "certificate");

		if (oCertificate instanceof CharSequence) {
			final File certFile = getCertificateFile(oCertificate.toString());

			set.add(getCertificateFromFile(certFile));
		} else if (oCertificate instanceof NativeArray) {
			final NativeArray hl = (NativeArray) oCertificate;
			final List<String> list = JsConversions.toList(hl, String.class);

			for (final String fileName : list) {
				final File certFile = getCertificateFile(fileName);

				set.add(getCertificateFromFile(certFile));
			}
		}

		setExtraCas = set;
	}

	/**
	 * Returns "" when no string path was given, and that value is then used as the server route.
	 */
	private String getPath() {
		final Object path = ScriptableObject.getProperty(this, "path");

		if (path instanceof CharSequence)
			return path.toString();

		return "";
	}

	/**
	 * A missing or non-numeric port gives 0, while numbers at or below zero throw. Fractions are
	 * truncated, so 8080.9 becomes 8080.
	 */
	private int getPort() {
		final Object port = ScriptableObject.getProperty(this, "port");

		if (port instanceof Number) {
			final int portNumber = ((Number) port).intValue();

			if (portNumber <= 0)
				throw new IllegalArgumentException("WebSocket(): Invalid port number " + portNumber);

			return portNumber;
		}

		return 0;
	}

	/**
	 * Returns null when absent; the value is passed as-is to HttpClient.connect as the
	 * subprotocol.
	 */
	private String getProtocol() {
		final Object protocol = ScriptableObject.getProperty(this, "protocol");

		if (protocol instanceof CharSequence)
			return protocol.toString();

		return null;
	}

	/**
	 * Returns the context for the first name the platform supports. For example, with ("TLSv1.3",
	 * "TLSv1.2") on a platform without TLSv1.3, the first lookup fails and TLSv1.2 is returned. If
	 * every name fails, the last NoSuchAlgorithmException is rethrown.
	 */
	private SSLContext getServerSslContext(String... protocols) {
		if (protocols == null || protocols.length == 0)
			throw Throwables.propagate(new NoSuchAlgorithmException("Empty TLS versions argument"));

		SSLContext sc = null;
		NoSuchAlgorithmException lastError = null;

		for (String protocol : protocols) {
			if (TextUtils.isEmpty(protocol))
				throw Throwables.propagate(new NoSuchAlgorithmException("Empty TLS version argument"));

			try {
				sc = SSLContext.getInstance(protocol);

				if (sc != null)
					return sc;
			} catch (NoSuchAlgorithmException e) {
				lastError = e;
			}
		}

		if (lastError != null)
			throw Throwables.propagate(lastError);

		throw new IllegalArgumentException("Dead code");
	}

	/**
	 * Trims surrounding whitespace; any non-string value reads as "".
	 */
	private String getUrl() {
		final Object oURL = ScriptableObject.getProperty(this, "url");

		if (oURL instanceof CharSequence)
			return oURL.toString().trim();

		return "";
	}

	/**
	 * Picks the first interface that is up, is not loopback, virtual or point-to-point, and has a
	 * hardware address. From it, returns the first 4-byte, IPv4 address. Interfaces whose flags
	 * cannot be read are skipped.
	 */
	private String getWifiHotspotIpAddress() {
		final Enumeration<NetworkInterface> interfaces;

		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return "";
		}

		while (interfaces.hasMoreElements()) {
			boolean isUp;

			final NetworkInterface iface = interfaces.nextElement();

			try {
				if (iface.isLoopback() || iface.isVirtual())
					continue;

				isUp = iface.isUp();

				if (!isUp)
					continue;

				// we're not interested in PPP interfaces
				if (iface.isPointToPoint())
					continue;

				if (iface.getHardwareAddress() == null)
					continue;
			} catch (SocketException e) {
				continue;
			}

			final Enumeration<InetAddress> addresses = iface.getInetAddresses();

			while (addresses.hasMoreElements()) {
				final InetAddress address = addresses.nextElement();

				if (address.getAddress().length != 4)
					continue;

				final String ipAddress = address.getHostAddress();

				if (!TextUtils.isEmpty(ipAddress))
					return ipAddress;
			}
		}

		return "";
	}

	/**
	 * Uses the DHCP server address as the hotspot address; zero means unknown and yields "".
	 */
	private String getWifiHotspotIpAddressAlternative(WifiManager manager) {
		final int intAddress = manager.getDhcpInfo().serverAddress;

		if (intAddress == 0)
			return "";

		return intToStringAddress(intAddress);
	}

	private String intToStringAddress(int intAddress) {
		final byte[] arr = BigInteger.valueOf(intAddress).toByteArray();
		reverse(arr);

		final InetAddress address;

		try {
			address = InetAddress.getByAddress(arr);
			final String ipAddress = address.getHostAddress();

			if (TextUtils.isEmpty(ipAddress))
				return "";

			return ipAddress;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * A null handler is skipped. Exceptions thrown by the script handler are printed and
	 * swallowed, so they never reach the socket code that raised the event.
	 */
	private static void invokeCallback(Object callback, Object... args) {
		if (callback == null)
			return;

		try {
			if (args == null)
				XOneJavascript.invokeOnObject(callback, new Object[]{null});
			else
				XOneJavascript.invokeOnObject(callback, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a real Boolean true turns on server mode; strings such as "true" count as false.
	 */
	private boolean isListenInsecure() {
		final Object listenInsecure = ScriptableObject.getProperty(this, "listenInsecure");

		if (listenInsecure instanceof Boolean)
			return (Boolean) listenInsecure;

		return false;
	}

	private boolean isListenSecure() {
		final Object listenSecure = ScriptableObject.getProperty(this, "listenSecure");

		if (listenSecure instanceof Boolean)
			return (Boolean) listenSecure;

		return false;
	}

	/**
	 * Calls the platform's non-public isWifiApEnabled by reflection; any non-Boolean result counts
	 * as false.
	 */
	private boolean isWifiApEnabled(@NonNull WifiManager manager) {
		final Object result = Reflect.invokeByName(manager, "isWifiApEnabled");

		if (result instanceof Boolean)
			return (Boolean) result;

		if (boolean.class.isInstance(result))
			return (Boolean) result;

		return false;
	}

	/**
	 * Registers the connection route on the path, routes non-HTTP requests to onerror, listens on
	 * the port, and publishes the device address as the script property ipAddress.
	 */
	private void listenInsecure() {
		final int port = getPort();
		final String path = getPath();

		if (wsServer == null)
			wsServer = new WebSocketServer();

		wsServer.addRoute(path, (request, nativeClient) -> onWebSocketConnected(request, nativeClient));
		wsServer.setNotHttpHandler(this::onWebSocketNotHttpError);
		wsServer.listen(port);

		final String ipAddress = getIpAddress();
		ScriptableObject.putProperty(this, "ipAddress", ipAddress);
	}

	/**
	 * Reads file, password and keyAlias from the keyStore option and loads a BKS key store. The
	 * same store supplies both the server key and the trust material. Cipher suites and protocol
	 * versions are narrowed using an engine built from the same context, so the filters see what
	 * that context enables.
	 */
	private void listenSecure() {
		try {
			final int portSecure = getPort();
			final String pathSecure = getPath();
			final NativeObject jse = (NativeObject) ScriptableObject.getProperty(this, "keyStore");
			final String keyStoreFile = ScriptUtils.getStringOr(jse, "file", null);
			final String keyPass = ScriptUtils.getStringOr(jse, "password", "");
			final String keyAlias = ScriptUtils.getStringOr(jse, "keyAlias", null);

			// A keyStore option without a file fails here; keyPass defaults to "" so the key store
			// can still be loaded.
			if (TextUtils.isEmpty(keyStoreFile))
				throw new IllegalArgumentException("Empty key store file path");

			final File keyFile = getCertificateFile(keyStoreFile);
			final SSLContext sslContext = getServerSslContext("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS");
			final KeyStore keyStore = KeyStore.getInstance("BKS");
			final char[] clientPassword = keyPass.toCharArray();

			// The stream is closed even when load fails, for example because of a wrong password.
			final FileInputStream keyStream = new FileInputStream(keyFile);
			try {
				keyStore.load(keyStream, clientPassword);
			} finally {
				Utils.closeQuietly(keyStream);
			}

			final Certificate cert;

			// An alias that is absent from the store leaves cert null, which becomes the
			// NullPointerException below.
			if (keyStore.containsAlias(keyAlias))
				cert = keyStore.getCertificate(keyAlias);
			else
				cert = null;

			if (cert == null)
				throw new NullPointerException("Error, cannot find SSL certificate for websocket server");

			final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			keyManagerFactory.init(keyStore, clientPassword);
			trustManagerFactory.init(keyStore);
			// The null random source lets the platform choose its default SecureRandom.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

			if (wsServer == null)
				wsServer = new WebSocketServer();

			wsServer.setHandshakeErrorHandler(this::onHandshakeError);
			wsServer.setDataErrorHandler(this::onDataErrorCallback);
			wsServer.addRoute(pathSecure, (request, nativeClient) -> onWebSocketConnected(request, nativeClient));
			wsServer.setNotHttpHandler(this::onWebSocketNotHttpError);

			final SSLEngine sslEngine = sslContext.createSSLEngine();
			final String[] cipherSuites = getApprovedCipherSuites(sslEngine);
			final String[] protocols = getApprovedProtocols(sslEngine);

			wsServer.listenSecure(portSecure, sslContext, cipherSuites, protocols);

			final String ipAddress = getIpAddress();
			ScriptableObject.putProperty(this, "ipAddress", ipAddress);
		} catch (KeyStoreException
				| NoSuchAlgorithmException
				| KeyManagementException
				| UnrecoverableKeyException
				| IOException
				| CertificateException error) {
			throw Throwables.propagate(error);
		}
	}

	@Override
	public MethodSignature GetTypeInfo(String methodName) {
		return null;
	}

	@Override
	public Object GetPropertyManager(String propertyName, Object[] args) {
		return null;
	}

	/**
	 * Scripts run through the VBScript interface cannot use this object.
	 */
	@Override
	public Object Invoke(String methodName, CallContext callContext, Object[] args) {
		throw new UnsupportedOperationException("WebSocket object is not available on VBScript");
	}

	/**
	 * Stores only the application context and opens no connection; the registered instance uses
	 * this constructor and builds working sockets through call.
	 */
	public XOneWebSocket(@NonNull Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Order matters: the getters and setSecureCertificate read the properties and setExtraCas
	 * written by getParameters. Server flags are checked before the client path, and insecure wins
	 * if both flags are set.
	 */
	public XOneWebSocket(@NonNull Context context, Object[] args) {
		this.context = context.getApplicationContext();
		getParameters(args);
		XOneJavascript.addFunctions(this);
		setSecureCertificate();

		if (isListenInsecure()) {
			listenInsecure();

			return;
		}

		if (isListenSecure()) {
			listenSecure();

			return;
		}

		final String url = getUrl();
		final String protocol = getProtocol();

		// Runs only when setSecureCertificate did not already create the client, so pinned extra
		// CAs are not replaced by a trust manager that includes the built-in CAs.
		if (httpClient == null) {
			httpClient = HttpClient.create();
			final PinningTrustManager pinningTrustManager = new PinningTrustManager.Builder()
					.setContext(context)
					.setIncludeBuiltInCas(true)
					.build();
			final ClientSettings settings = httpClient.getSettings();
			settings.setSocketFactory(pinningTrustManager.getSslContext());
			settings.setTrustManagers(new TrustManager[]{pinningTrustManager});
		}

		// The outcome is reported through onWebSocketCompleted, which either raises onerror or
		// wires up the handlers.
		httpClient.connect(url, protocol, (error, client) -> onWebSocketCompleted(error, client));
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new XOneWebSocket(context, args);
	}

	@Override
	public ScriptStack getScope() {
		return null;
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	/**
	 * Ends and closes the current client and marks the server inactive; it does nothing when
	 * neither exists. The fields are not cleared afterwards.
	 */
	@ScriptAllowed
	public void close() {
		if (wsClient != null) {
			wsClient.end();
			wsClient.close();
		}

		if (wsServer != null)
			wsServer.setActive(false);
	}

	private void onDataErrorCallback(Exception error) {
		final Object onErrorCallback = getOnErrorCallback();
		final NativeObject jse = getErrorObject(error);
		invokeCallback(onErrorCallback, jse);
	}

	/**
	 * The failing request is not passed on; the script only sees the error object.
	 */
	private void onHandshakeError(Exception error, HttpRequest request) {
		final Object onErrorCallback = getOnErrorCallback();
		final NativeObject jse = getErrorObject(error);
		invokeCallback(onErrorCallback, jse);
	}

	private void onWebSocketClosed(@Nullable Exception error) {
		final Object onCloseCallback = getOnCloseCallback();
		final NativeObject jse = getErrorObject(error);
		invokeCallback(onCloseCallback, jse);
	}

	/**
	 * On failure, wsClient keeps its previous value and only onerror fires. On success, the text,
	 * data and close handlers are attached before onopen is invoked.
	 */
	private void onWebSocketCompleted(@Nullable Exception error, WebSocketClient client) {
		if (error != null) {
			error.printStackTrace();
			final Object onErrorCallback = getOnErrorCallback();
			final NativeObject jse = getErrorObject(error);
			invokeCallback(onErrorCallback, jse);

			return;
		}

		wsClient = client;

		wsClient.setStringHandler(this::onWebSocketStringAvailable);
		wsClient.setDataHandler(this::onWebSocketDataAvailable);
		wsClient.setCloseHandler(this::onWebSocketClosed);

		final Object onOpenCallback = getOnOpenCallback();
		invokeCallback(onOpenCallback);
	}

	/**
	 * Each accepted server connection replaces wsClient; earlier connections keep their handlers
	 * and still raise this object's callbacks.
	 */
	private void onWebSocketConnected(@NonNull WebSocketClient request, @NonNull HandshakeInfo nativeClient) {
		wsClient = request;

		wsClient.setStringHandler(this::onWebSocketStringAvailable);
		wsClient.setDataHandler(this::onWebSocketDataAvailable);
		wsClient.setCloseHandler(this::onWebSocketClosed);

		final Object onOpenCallback = getOnOpenCallback();
		invokeCallback(onOpenCallback);
	}

	private void onWebSocketDataAvailable(@NonNull ValueParser dataEmitter, WebSocketFrame data) {

	}

	/**
	 * Unlike the other error paths, onerror receives a plain string here, not an error object.
	 */
	private void onWebSocketNotHttpError(HttpRequest request) {
		final Object onErrorCallback = getOnErrorCallback();
		final String message = "Request to WS server made, but it is not HTTP";
		invokeCallback(onErrorCallback, message);
	}

	/**
	 * Each text frame reaches onmessage as a single string argument.
	 */
	private void onWebSocketStringAvailable(String s) {
		final Object onMessageCallback = getOnMessageCallback();
		invokeCallback(onMessageCallback, s);
	}

	/**
	 * Only the first argument is sent, converted to text. With no open connection the data is
	 * dropped without an error.
	 */
	@ScriptAllowed
	public void send(Object... args) {
		final String data = StringUtils.toStringValue(args[0]);

		if (wsClient != null)
			wsClient.sendText(data);
	}

	/**
	 * Reverses the array in place by swapping from both ends; [1,2,3] becomes [3,2,1], and the
	 * middle element of an odd-length array stays in place.
	 */
	private void reverse(byte[] a) {
		if (a == null)
			return;

		for (int i = a.length - 1, j = 0; i > j; i--, j++) {
			final byte b = a[i];
			a[i] = a[j];
			a[j] = b;
		}
	}

	/**
	 * Pins the client to the extra certificates only: built-in CAs are excluded, so a server is
	 * trusted only if its chain matches one of the listed files.
	 */
	private void setSecureCertificate() {
		// secure URLs trust the extra certificate authorities, if any
		final String url = getUrl();
		final Uri uri = Uri.parse(url);
		final String protocol = uri.getScheme();

		// An empty or scheme-less URL, as in server mode, has a null scheme and returns here.
		if (TextUtils.isEmpty(protocol))
			return;

		// compareTo is exact and case-sensitive, so "WSS" does not match and is treated as
		// insecure.
		if (protocol.compareTo("wss") != 0 && protocol.compareTo("https") != 0)
			return;

		if (setExtraCas == null)
			return;

		if (setExtraCas.isEmpty())
			return;

		if (httpClient == null)
			httpClient = HttpClient.create();

		final PinningTrustManager pinningTrustManager = new PinningTrustManager.Builder()
				.setContext(context)
				.setPinningEnabled(true)
				.setIncludeBuiltInCas(false)
				.setPins(setExtraCas)
				.build();
		final ClientSettings settings = httpClient.getSettings();
		settings.setSocketFactory(pinningTrustManager.getSslContext());
		settings.setTrustManagers(new TrustManager[]{pinningTrustManager});
	}

}
