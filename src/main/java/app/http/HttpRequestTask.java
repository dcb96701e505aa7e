/*
 * Runs one HTTP request as a Callable and hands its outcome to script callbacks. call() tags
 * traffic stats, logs the request and runs performRequest. performRequest opens the connection,
 * sets up TLS from the client key, certificate chain, rootCa and trust options, sends headers and
 * body, and passes the response stream to buildResponse, which turns a 2xx status into a
 * MultipartPart and throws for any other. Failures go through wrapConnectionError and recordError,
 * which fill the mutable errorMessage and responseCode fields that the error callback later
 * receives. setFuture must be called before call() reaches a callback, because dispatchCallback
 * reads future to decide whether to defer the callback or run it at once.
 */
package app.http;

import app.http2.HttpMethod;
import app.http2.MultipartPart;

import app.javascript.ScriptUtils;

import android.content.Context;
import android.net.TrafficStats;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.util.JsonUtils;
import app.util.RequestHeaders;

import app.error.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import app.core.ErrorReporter;
import app.core.ActivityHost2;
import app.core.AppContext;

import tls.ClientKeyManager;
import tls.AllowAllHostnameVerifier;
import tls.AllowAllTrustManager;

import app.net.tls.PinningTrustManager;
import app.net.tls.TlsVersion;

import static android.text.TextUtils.isEmpty;
import static android.util.Base64.NO_WRAP;
import static android.util.Base64.encodeToString;
import static java.lang.Math.min;

public final class HttpRequestTask implements Callable {
	public final HttpMethod method;
	public final String url;
	public final boolean allowUnsafeCertificates;
	/**
	 * Pins handed to PinningTrustManager; must stay null when allowUnsafeCertificates is set, or
	 * performRequest throws.
	 */
	public final Set<?> rootCa;
	public final AppContext app;
	/**
	 * Captured once in the constructor from the global script scope, and bound as self while a
	 * Function callback runs.
	 */
	public final IXoneObject scriptSelf;
	public final String requestBody;
	public final JSONObject requestHeaders;
	public final int connectTimeout;
	public final int readTimeout;
	public final Object successCallback;
	public final Object errorCallback;
	public final PrivateKey privateKey;
	public final X509Certificate[] certificatesChain;
	public final boolean verifyHostname;
	public final boolean binaryResponse;
	/**
	 * Passed to PinningTrustManager.setTlsVersions in both TLS branches of performRequest.
	 */
	public final Set<TlsVersion> trustedHosts;
	public final String certDumpDir;
	public final boolean includeHeaders;
	public final boolean debugLogging;
	/**
	 * Set by recordError to the exception's simple class name, plus ": message" when the message
	 * is non-empty, for example "SocketTimeoutException: timeout".
	 */
	public String errorMessage;
	/**
	 * Stays 0 until performRequest reads the status; recordError fills in a code from 1001 to 1007
	 * only while it is still 0.
	 */
	public int responseCode;
	/**
	 * Must be set through setFuture before call() dispatches any callback, since dispatchCallback
	 * reads it without a null check.
	 */
	public Future future;

	public HttpRequestTask(Context context, HttpMethod method, Set<TlsVersion> trustedHosts, String url,
							boolean allowUnsafeCertificates, Set<?> rootCa,
							int connectTimeout, int readTimeout, String body, JSONObject headers, JSONObject jsonBody,
							PrivateKey privateKey, X509Certificate[] certificatesChain,
							Object successCallback, Object errorCallback, String certDumpDir, boolean verifyHostname,
							boolean binaryResponse, boolean includeHeaders, boolean debugLogging) {
		// The application context is cast to AppContext, so construction fails with a
		// ClassCastException if it is another type.
		this.app = (AppContext) context.getApplicationContext();
		this.scriptSelf = findScriptSelf();

		this.method = method;
		this.trustedHosts = trustedHosts;
		this.url = url;
		this.allowUnsafeCertificates = allowUnsafeCertificates;
		this.rootCa = rootCa;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		// A JSON body takes precedence: when jsonBody is non-null, the plain body argument is
		// ignored.
		if (jsonBody != null) {
			this.requestBody = String.valueOf(jsonBody);
		} else {
			this.requestBody = body;
		}

		this.requestHeaders = headers;
		this.privateKey = privateKey;
		this.certificatesChain = certificatesChain;
		this.successCallback = successCallback;
		this.errorCallback = errorCallback;
		this.verifyHostname = verifyHostname;

		// Asking for headers forces a binary read, so readStream returns bytes whatever
		// binaryResponse was passed.
		if (includeHeaders) {
			this.binaryResponse = true;
			this.includeHeaders = true;
		} else {
			this.binaryResponse = binaryResponse;
			this.includeHeaders = false;
		}

		this.certDumpDir = certDumpDir;

		this.debugLogging = debugLogging;
	}

	/**
	 * Each key is sent as a header whose value comes from JsonUtils.optString; setRequestProperty
	 * replaces any earlier value for that key, so callers can override default headers by applying
	 * these afterwards.
	 */
	public static void applyRequestHeaders(HttpURLConnection connection, JSONObject requestHeaders) {
		if (requestHeaders != null) {
			final Iterator<String> keysIterator = requestHeaders.keys();
			while (keysIterator.hasNext()) {
				final String key = keysIterator.next();
				final String value = JsonUtils.optString(requestHeaders, key);
				connection.setRequestProperty(key, value);
			}
		}
	}

	public static void tagTrafficStats() {
		try {
			// Any exception from tagging is printed and swallowed so that it never stops the
			// request.
			TrafficStats.setThreadStatsTag(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" for a null connection, a missing error stream or any read failure, so callers
	 * only need to check for an empty string.
	 */
	public static String readErrorBody(HttpURLConnection connection) {
		if (connection == null) return "";
		InputStream errorStream = null;

		try {
			errorStream = connection.getErrorStream();
			if (errorStream == null) return "";

			Object result = readStream(errorStream, false);
			if (result instanceof CharSequence) {
				return String.valueOf(result);
			}

			return "";
		} catch (Exception e) {
			return "";
		} finally {
			Utils.closeQuietly(errorStream);
		}
	}

	/**
	 * Reads until end of stream in 8192-byte chunks and does not close the stream, which stays the
	 * caller's job; text is decoded with the platform default charset. An IOException is rethrown
	 * unchecked through Throwables.propagate.
	 */
	public static Object readStream(InputStream inputStream, boolean readAsBytes) {
		try {
			byte[] bytes = new byte[8192];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int read;
			while (-1 != (read = inputStream.read(bytes))) {
				output.write(bytes, 0, read);
			}
			bytes = output.toByteArray();
			if (readAsBytes) {
				return bytes;
			}
			return new String(bytes);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Converts HttpURLConnection-style headers into a script object: a single value becomes a
	 * string, several values become an array in their original order, and a missing or empty list
	 * becomes "".
	 */
	public static NativeObject toPropertyHeaders(Map<String, List<String>> headers) {
		final NativeObject result = new NativeObject();

		for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
			String headerName = headerEntry.getKey();
			List<String> headerValues = headerEntry.getValue();
			// Skips the entry that HttpURLConnection stores under a null key for the status line,
			// along with any empty name.
			if (isEmpty(headerName)) continue;

			if (headerValues == null || headerValues.isEmpty()) {
				ScriptUtils.putString(result, headerName, "");
				continue;
			}
			if (headerValues.size() == 1) {
				String headerValue = headerValues.get(0);
				if (isEmpty(headerValue)) {
					ScriptUtils.putString(result, headerName, "");
				} else {
					ScriptUtils.putString(result, headerName, headerValue);
				}
				continue;
			}
			final int headerValuesSize = headerValues.size();
			final NativeArray array = new NativeArray(headerValuesSize);
			for (int i = 0; i < headerValuesSize; i++) {
				final String headerValue = headerValues.get(i);
				ScriptableObject.putProperty(array, i, headerValue);
			}
			ScriptUtils.putObject(result, headerName, array);
		}

		return result;
	}

	/**
	 * Wraps the DER bytes, Base64-encoded without line breaks, in PEM armour with 64-character
	 * lines. For example, 1000 encoded characters give fifteen full lines plus a final line of 40.
	 */
	public static String toPem(X509Certificate certificate) {
		try {
			String certificateText = encodeToString(certificate.getEncoded(), NO_WRAP);
			List<String> certificateLines = new ArrayList<>();
			int charIndex = 0;
			int certificateTextSize = certificateText.length();

			while (charIndex < certificateTextSize) {
				int endIndex = charIndex + 64;
				String line = certificateText.substring(charIndex, min(endIndex, certificateTextSize));
				certificateLines.add(line);
				// The next start can pass the text length; the loop then ends, and min() has
				// already clipped the last substring.
				charIndex = endIndex;
			}

			StringBuilder certAsCharSequence = new StringBuilder();
			certAsCharSequence.append("-----BEGIN CERTIFICATE-----");

			for (String line : certificateLines) {
				certAsCharSequence.append("\n").append(line);
			}

			certAsCharSequence.append("\n-----END CERTIFICATE-----");

			return certAsCharSequence.toString();
		} catch (CertificateEncodingException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public Object call() {
		tagTrafficStats();
		// Logging runs before the request, so the request is logged even when the connection
		// fails.
		logRequest();

		MultipartPart response = null;
		try {
			// If errorCallback is null, recordError rethrows, so the exception leaves call()
			// directly and neither callback runs.
			response = performRequest();
		} catch (Exception e) {
			recordError(e);
		}
		try {
			// The response is logged on both the success path and the error path; with a null
			// response only the status and error are written.
			logResponse(response);
			if (response != null) {
				// We have a result
				Object result = response.getValue();
				NativeObject headers = toPropertyHeaders(response.getHeaders());
				// Result callback
				dispatchCallback(successCallback, result, headers, responseCode);
				return result;
			}
			// Error callback
			dispatchCallback(errorCallback, responseCode, errorMessage);
			return "";
		} catch (Exception e) {
			// Exceptions from logging or the callbacks are reported, and call() returns "" as it
			// does on failure.
			reportException(e);
			return "";
		}
	}

	public final void dumpServerCertificates(HttpURLConnection connection) {
		// Runs only when a dump directory is configured and the connection is HTTPS; otherwise it
		// does nothing.
		if (isEmpty(certDumpDir) || !HttpsURLConnection.class.isInstance(connection)) return; // Only for https connections

		File dumpFolder = new File(certDumpDir);
		if (!dumpFolder.exists() && !dumpFolder.mkdirs()) {
			throw Throwables.throwIo("Error while creating output folder directory " + dumpFolder.getAbsolutePath());
		}

		try {
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
			Certificate[] serverCerts = httpsURLConnection.getServerCertificates();
			for (int i = 0; i < serverCerts.length; i++) {
				Certificate cert = serverCerts[i];
				if (cert == null) {
					throw new IllegalArgumentException("Null certificate found in chain position " + i + " while dumping connection certificates");
				}
				if (!X509Certificate.class.isInstance(cert)) {
					throw new IllegalArgumentException("Certificate found in chain position " + i + " that is not an instance of X509Certificate while dumping connection certificates");
				}
				X509Certificate x509ServerCert = (X509Certificate) cert;
				String pemString = toPem(x509ServerCert);
				// The file name is the chain index and the subject's X.500 name, for example
				// "0_CN=host,O=Org.crt" for the first certificate.
				String certFileName = i + "_" + x509ServerCert.getSubjectX500Principal().getName() + ".crt";
				File certFile = new File(dumpFolder, certFileName);
				// A subject name holding path separators or ".." could resolve outside the folder;
				// such a certificate makes the method throw before anything is written.
				if (!isInsideFolder(dumpFolder, certFile)) {
					throw new IllegalArgumentException("Certificate found in chain position " + i + " has a subject name that resolves outside of the dump folder");
				}
				Utils.writeTextToFile(certFile, false, "UTF-8", pemString);
			}
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/certs2/x" from matching the folder
		// "/data/certs".
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	public final MultipartPart performRequest() {
		URL url;
		HttpURLConnection connection = null;
		OutputStreamWriter streamToRead = null;
		OutputStream streamToWrite = null;
		InputStream inputStream = null;

		try {
			url = new URL(this.url);

			connection = (HttpURLConnection) url.openConnection();

			// Client-certificate authentication applies only when both the key and the chain are
			// present; with just one of them, the plain HTTPS branch below is used.
			if (privateKey != null && certificatesChain != null) {
				KeyManager keyManager = new ClientKeyManager(certificatesChain, privateKey);
				TrustManager trustManager = new PinningTrustManager.Builder()
						.setContext((Context) this.app)
						.setTlsVersions(trustedHosts)
						.setPinningEnabled(verifyHostname)
						.setIncludeBuiltInCas(true)
						.setPins(this.rootCa)
						.build();

				SSLContext context = SSLContext.getInstance("TLS");
				// A null SecureRandom makes SSLContext use its default source of randomness.
				context.init(new KeyManager[]{ keyManager }, new TrustManager[]{ trustManager }, null);
				SSLSocketFactory socketFactory = context.getSocketFactory();

				if (connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
				} else {
					// Client-certificate authentication requires HTTPS, so a plain http URL fails
					// here before any data is sent.
					throw new IllegalStateException("Certificate authentication is enabled, but connection is not secure");
				}
			} else if (connection instanceof HttpsURLConnection) {

				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

				if (allowUnsafeCertificates && rootCa != null) {
					throw new IllegalArgumentException("Arguments allowUnsafeCertificates and rootCa cannot be used together");
				}

				// With this flag the connection uses AllowAllTrustManager and
				// AllowAllHostnameVerifier instead of PinningTrustManager.
				if (allowUnsafeCertificates) {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, new AllowAllTrustManager[] { new AllowAllTrustManager() }, new SecureRandom());
					httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
					// Allow all host names
					httpsConnection.setHostnameVerifier(new AllowAllHostnameVerifier());
				} else {
					PinningTrustManager trustManager = new PinningTrustManager.Builder()
							.setContext((Context) this.app)
							.setTlsVersions(trustedHosts)
							.setPinningEnabled(verifyHostname)
							.setIncludeBuiltInCas(true)
							.setPins(this.rootCa)
							.build();
					httpsConnection.setSSLSocketFactory(trustManager.getSocketFactory());
				}
			}

			connection.setRequestMethod(method.toString());
			// Only GET leaves output disabled; every other method can write a body.
			if (method != HttpMethod.GET) {
				connection.setDoOutput(true);
			}
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);

			RequestHeaders.setDefaultUserAgent((Context) this.app, connection);

			connection.setRequestProperty("Content-Language", "es");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setDefaultUseCaches(false);

			// GET never sends a body or a Content-Type, even when requestBody is set.
			if (method == HttpMethod.GET) {
				applyRequestHeaders(connection, requestHeaders);
			} else if (requestBody != null) {
				// The length is the body's byte count in the platform default charset, the same
				// charset the OutputStreamWriter below uses to write it.
				connection.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Custom headers are applied after the defaults so they can replace Content-Type
				// or Content-Length.
				applyRequestHeaders(connection, requestHeaders);
				streamToWrite = connection.getOutputStream();
				streamToRead = new OutputStreamWriter(streamToWrite);
				streamToRead.write(requestBody);
				streamToRead.flush();
			} else {
				connection.setRequestProperty("Content-Type", "text/plain");
				applyRequestHeaders(connection, requestHeaders);
			}

			// The status is saved before getInputStream, so a failing status such as 404 is
			// already stored when recordError runs and is not replaced by a 100x code.
			this.responseCode = connection.getResponseCode();
			inputStream = connection.getInputStream();
			return buildResponse(connection, inputStream);
		} catch (Exception e) {
			// The catch runs before the finally block disconnects, so the server's error body can
			// still be read into the thrown exception.
			throw wrapConnectionError(connection, e);
		} finally {
			Utils.disconnectQuietly(connection);
			Utils.closeAll(inputStream, streamToWrite, streamToRead);
		}
	}

	/**
	 * Prints the exception and records its message. With no error callback it rethrows unchecked;
	 * otherwise it maps the exception type to a code in responseCode, but only if no HTTP status
	 * was read.
	 */
	public final void recordError(Exception e) {
		e.printStackTrace();
		errorMessage = e.getClass().getSimpleName();
		if (!isEmpty(e.getMessage())) {
			errorMessage += ": " + e.getMessage();
		}
		if (errorCallback == null) {
			throw Throwables.propagate(e);
		} else {
			if (responseCode == 0) {
				// The order matters because most of these types extend IOException: more specific
				// types are tested first, SSLHandshakeException and SSLException share 1004, other
				// IOExceptions get 1006, and anything else gets 1001.
				if (e instanceof SocketTimeoutException) {
					responseCode = 1002;
				} else if (e instanceof ConnectException) {
					responseCode = 1003;
				} else if (e instanceof SSLHandshakeException) {
					responseCode = 1004;
				} else if (e instanceof SSLException) {
					responseCode = 1004;
				} else if (e instanceof FileNotFoundException) {
					responseCode = 1005;
				} else if (e instanceof IOException) {
					responseCode = 1006;
				} else if (e instanceof SecurityException) {
					responseCode = 1007;
				} else { responseCode = 1001; }
			}
		}
	}

	/**
	 * Returns null when there is no application or its files path is empty; buildResponse passes
	 * the result on to MultipartPart.
	 */
	public final File getFilesDirectory() {
		if (app == null) return null;
		String path = app.getFilesPath();
		if (isEmpty(path)) return null;
		return new File(path);
	}

	/**
	 * Finds the current script's self object, which is bound as self for the callbacks of this task.
	 */
	public final IXoneObject findScriptSelf() {
		ScriptableObject jsContext = XOneJavascript.getGlobalScope();
		if (jsContext == null) return null;

		// Returns null when self is missing or is not an IXoneObject.
		Object scope = jsContext.get("self");
		if (!IXoneObject.class.isInstance(scope)) {
			return null;
		}

		return (IXoneObject) scope;
	}

	/**
	 * Prefers the host activity's handleError, then the settings' error reporter, and finally
	 * printing the stack trace.
	 */
	public void reportException(Exception e) {
		if (e == null) return;

		FragmentActivity fragmentManager = app.getFragmentManager();
		if (fragmentManager instanceof ActivityHost2) {
			((ActivityHost2) fragmentManager).handleError(e);
		} else {
			final ErrorReporter reporter = app.getSettings();
			if (reporter != null) {
				reporter.logError(e);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Never returns normally; the return type lets callers write "throw wrapConnectionError(...)".
	 * A non-empty error body becomes the IOException message, with the original exception kept as
	 * its cause.
	 */
	public final RuntimeException wrapConnectionError(HttpURLConnection connection, Exception e) {
		String errorBody = readErrorBody(connection);
		if (!isEmpty(errorBody)) {
			throw Throwables.throwIo(errorBody, e);
		}
		throw Throwables.propagate(e);
	}

	public final void dispatchCallback(Object callback, Object... params) {
		if (callback == null) return;

		// While call() is still running, the future is not yet done, so the callback goes to a
		// BackgroundTask through runSeriallyAsyncTask; only after completion is it run in this
		// thread.
		boolean done = future.isDone();
		if (!done) {
			final BackgroundTask callbackTask = new BackgroundTask(HttpRequestTask.this, callback, params);
			callbackTask.runSeriallyAsyncTask();
		} else {
			invokeCallback(callback, params);
		}
	}

	/**
	 * Objects that are not Functions, and Functions without a parent scope, are invoked as they
	 * are; otherwise self in the parent scope is swapped for scriptSelf during the call.
	 */
	public final void invokeCallback(Object callback, Object... params) {
		if (!Function.class.isInstance(callback)) {
			XOneJavascript.invokeOnObject(callback, params);
			return;
		}

		Function callbackFun = (Function) callback;

		Scriptable parentScope = callbackFun.getParentScope();

		if (parentScope == null) {
			XOneJavascript.invokeOnObject(callback, params);
			return;
		}

		Object originalSelf = ScriptableObject.getProperty(parentScope, "self");
		ScriptableObject.putProperty(parentScope, "self", scriptSelf);

		try {
			XOneJavascript.invokeOnObject(callback, params);
		} finally {
			// The finally block restores the previous self even when the callback throws, so the
			// change never outlasts the call.
			ScriptableObject.putProperty(parentScope, "self", originalSelf);
		}
	}

	/**
	 * Same as invokeCallback, but any exception is reported instead of thrown, and the result is
	 * always null.
	 */
	public final Void invokeCallbackSafely(Object callback, Object[] params) {
		try {
			invokeCallback(callback, params);
		} catch (Exception e) {
			reportException(e);
		}
		return null;
	}

	/**
	 * Builds a multi-line message from the URL, method and body, skipping any that are empty, and
	 * writes it only when debug logging is enabled.
	 */
	public final void logRequest() {
		if (!debugLogging) return;

		StringBuilder builder = new StringBuilder();
		builder
				.append("New HTTP call.");
		if (!isEmpty(url)) {
			builder
					.append("\n")
					.append("URL: ")
					.append(url);
		}
		if (method != null) {
			builder
					.append("\n")
					.append("Method: ")
					.append(method);
		}
		if (!isEmpty(requestBody)) {
			builder
					.append("\n")
					.append("Request body: ")
					.append(requestBody);
		}
		HttpRuntimeObject.DebugLog(builder);
	}

	public final void logResponse(MultipartPart response) {
		if (!debugLogging) return;

		StringBuilder builder = new StringBuilder();

		builder
				.append("HTTP call response received.")
				.append("\n")
				.append("HTTP status code: ")
				.append(responseCode);
		if (!isEmpty(errorMessage)) {
			builder
					.append("\n")
					.append("Error: ").append(errorMessage);
		}
		if (response != null) {
			// Text is logged as is, or as "[empty]"; byte buffers are shown only by their length;
			// other non-null values use their toString.
			final Object body = response.getValueSafe();
			if (CharSequence.class.isInstance(body)) {
				final String content = String.valueOf(body);
				if (!isEmpty(content)) {
					builder
							.append("\n")
							.append("Response: ")
							.append(content);
				} else {
					builder
							.append("\n")
							.append("Response: [empty]");
				}
			} else if (NativeInt8Array.class.isInstance(body)) {
				builder
						.append("\n")
						.append("Response: [byte buffer, length: ")
						.append(NativeInt8Array.class.cast(body).size())
						.append("]");
			} else if (body != null) {
				builder
						.append("\n")
						.append("Response: ")
						.append(body);
			}
			final Map<String, List<String>> headers = response.getHeaders();
			if (headers != null && !headers.isEmpty()) {
				builder
						.append("\n")
						.append("HTTP call response headers: ");
				for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
					final String key = headerEntry.getKey();
					final List<String> value = headerEntry.getValue();
					// Each header gets its own line; an entry with no name shows only its values,
					// joined with ", ".
					builder.append("\n");
					if (!isEmpty(key)) {
						builder.append(key).append(": ");
					}
					if (value != null && !value.isEmpty()) {
						final int size = value.size();
						for (int i = 0; i < size; i++) {
							final String headerValue = value.get(i);
							builder.append(headerValue);
							if (i != size - 1) {
								builder.append(", ");
							}
						}
					}
				}
			}
		}
		HttpRuntimeObject.DebugLog(builder);
	}

	public final MultipartPart buildResponse(HttpURLConnection connection, InputStream inputStream) {
		// Certificates are dumped before the body is read, so an error thrown while dumping means
		// the response is never read.
		dumpServerCertificates(connection);
		final Object value = readStream(inputStream, binaryResponse);
		final Map<String, List<String>> headers = connection.getHeaderFields();
		// Only statuses 200 through 299 produce a result; any other status that still returned an
		// input stream is turned into an IOException carrying the response text.
		if (responseCode >= 200 && responseCode <= 299) {
			return new MultipartPart(getFilesDirectory(), value, headers, includeHeaders);
		}

		if (CharSequence.class.isInstance(value)) {
			throw Throwables.throwIo(String.valueOf(value));
		} else if (byte[].class.isInstance(value)) {
			// A binary body is decoded with the platform default charset so that the error still
			// carries readable text.
			throw Throwables.throwIo(new String((byte[]) value));
		}
		throw Throwables.throwIo("Unknown error response");
	}

	public void setFuture(Future future) {
		this.future = future;
	}
}
