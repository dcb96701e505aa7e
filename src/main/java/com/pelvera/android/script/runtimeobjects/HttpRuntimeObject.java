/*
 * Exposes HTTP calls to Rhino JavaScript. The get, post, put, delete and patch methods each turn
 * script arguments into a URL, timeouts, TLS options, headers, a body and callbacks, build an
 * HttpRequestTask and pass it to submit. submit queues the task on a lazily created single-thread
 * executor and returns a FutureScriptWrapper around its Future. request chooses one of those verb
 * methods from a "method" field, and download forces parameters.download to true and delegates to
 * post. setProxy replaces the process-wide default ProxySelector, so it affects every later lookup
 * through ProxySelector, not only requests made here.
 */
package com.pelvera.android.script.runtimeobjects;

import app.http.HttpRequestTask;

import app.javascript.ScriptUtils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.XmlNode;
import app.core.AppContext;

import app.http2.HttpMethod;
import app.net.proxy.DisabledProxySelector;
import app.net.proxy.HostsProxySelector;
import app.net.proxy.GlobalProxySelector;
import app.net.proxy.SkipHostsProxySelector;
import app.net.tls.PinningUtil;
import app.net.tls.TlsVersion;
import app.task3.NamedThreadFactory;

/**
 * Script-facing HTTP object. The VBScript-style IRuntimeObject members are stubs, and the
 * JavaScript methods below do the work. Invoking the object itself as a Rhino function builds a
 * new instance.
 */
@ScriptAllowed
public final class HttpRuntimeObject extends BaseFunction implements IRuntimeObject {
    /**
     * Static, so every instance shares one queue. It is created on the first submit, and because
     * it has a single thread, tasks run one at a time in the order they were submitted.
     */
    public static ExecutorService executor;
    /**
     * Read only by isDebugEnabled; may be null, which that method treats as debug off.
     */
    public final IXoneApp xoneApp;
    /**
     * Application-level context handed to every HttpRequestTask. loadRootCas also casts it to
     * AppContext to get the version name and language.
     */
    public final Context appContext;

	public HttpRuntimeObject(Context context, IXoneApp appInterface) {
		super();

		// Keeping the application context rather than the caller's context means this long-lived
		// object never holds on to a shorter-lived one.
		this.appContext = context.getApplicationContext();
		this.xoneApp = appInterface;

		// Runs only after both fields are assigned, so the instance handed over is already fully
		// initialised.
		XOneJavascript.addFunctions(this);
	}

    /**
     * Writes the message under the fixed tag "HttpRuntimeObject".
     */
    public static void DebugLog(CharSequence message) {
        Utils.logMessage("HttpRuntimeObject", message);
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        // There is no method metadata for the VBScript side, so every lookup yields null.
        return null;
    }

    @Override
    public Object Invoke(String methodName,
            invocation.CallContext callContext,
            Object[] args) {
        // Always throws, so this object cannot be driven through the Invoke path; scripts must
        // call its @ScriptAllowed methods.
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String methodName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public String getName() {
        return "HttpRuntimeObject";
    }

    /**
     * Calling the object as a function from JavaScript returns a fresh instance with the same
     * context and app. All instances still share the static executor and the global proxy setting.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args) {
        return new HttpRuntimeObject(this.appContext, this.xoneApp);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Accepts 2 to 4 arguments with the URL in args[0]. With exactly three, args[1] and args[2]
     * are the success and error callbacks. Otherwise args[1] is either a query string or an
     * options object, and args[2] and args[3] are optional callbacks. The request body is always
     * empty.
     */
    @ScriptAllowed
    public FutureScriptWrapper<Object> get(Object... args) {
        Utils.checkArgsPresent("Get", args);
        Utils.checkArgRange("Get", args, 2, 4);

        String url = StringUtils.asString(args[0]);
        final PrivateKey clientPrivateKey;
        final X509Certificate[] clientCertificate;
        final Function successCallback;
        final Function errorCallback;
        final Set<?> allowedRootCas;
        final Set<TlsVersion> tlsVersions;
        final String dumpCertificate;
        final JSONObject headersObj;
        final int timeoutConnect;
        final int timeoutRead;
        final boolean allowUnsafeCertificates;
        final boolean certificatePinningEnabled;
        final boolean outputBytes;
        final boolean download;

        // Checked before the type of args[1], so with three arguments the second must be a
        // Function or the cast fails. A string or options object in args[1] is only recognised
        // with two or four arguments.
        if (args.length == 3) {
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            // The same 60000 is the fallback used when an options object gives no timeout, so each
            // form starts from the same default.
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowedRootCas = null;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
            headersObj = null;
        } else if (args[1] instanceof CharSequence) {
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowedRootCas = null;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            download = false;
            outputBytes = false;

            // The string argument is used as the query string
            final String query = args[1].toString();
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;

            headersObj = null;
            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);
        } else if (args[1] instanceof NativeObject) {
            final NativeObject arg = (NativeObject) args[1];

            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);

            // Transport options (timeouts, certificate checks, pinning, output mode) live under
            // the "parameters" key. Certificates, TLS versions, headers and the dump path are read
            // from the top-level object instead.
            NativeObject request = ScriptUtils.getScriptObjectOr(arg, "parameters", null);

            // "timeout" is the shared fallback. For example, {timeout: 5000, readTimeout: 20000}
            // gives a connect timeout of 5000 and a read timeout of 20000.
            final int timeout = ScriptUtils.getIntOr(request, "timeout", 60000);
            timeoutConnect = ScriptUtils.getIntOr(request, "connectTimeout", timeout);
            timeoutRead = ScriptUtils.getIntOr(request, "readTimeout", timeout);
            allowUnsafeCertificates = ScriptUtils.getBoolean(request, "allowUnsafeCertificates", false);
            // Returns null unless "parameters" holds an allowedRootCas array with at least one
            // entry.
            allowedRootCas = loadRootCas(request);
            dumpCertificate = ScriptUtils.getStringOr(arg, "dumpCertificateChainPath", null);
            certificatePinningEnabled = ScriptUtils.getBoolean(request, "enablePinning", false);
            outputBytes = ScriptUtils.getBoolean(request, "outputBytes", false);
            download = ScriptUtils.getBoolean(request, "download", false);

            // The set keeps the script's order, and fromJavaNames converts those names to
            // TlsVersion values.
            final Set<String> tlsVersionStrings = ScriptUtils.getLinkedSet(arg, "tlsVersions", null);
            tlsVersions = TlsVersion.fromJavaNames(tlsVersionStrings);

            // The same variable is reused to hold the "data" sub-object, which supplies the query
            // parameters.
            request = ScriptUtils.getScriptObjectOr(arg, "data", null);
            // Without a data object the whole argument is used as the query string
            if (request == null) {
                // In this case every top-level key, including "parameters" and "headers" if
                // present, becomes a query parameter, with its value turned into text by
                // String.valueOf.
                request = arg;
            }

            final Uri.Builder builder = Uri.parse(url).buildUpon();
            appendParams(builder, request);

            url = builder.build().toString();

            final NativeObject headers = ScriptUtils.getScriptObjectOr(arg, "headers", null);
            // Headers are converted to a JSONObject only when the key is present; otherwise the
            // task receives null.
            headersObj = headers != null ? ScriptUtils.toJsonObjectFormattedUnchecked(headers, false) : null;

            clientPrivateKey = ScriptUtils.getPrivateKey(arg, "privateKey");
            clientCertificate = ScriptUtils.getX509Certificates(arg, "certificateChain");
        } else {
            throw new IllegalArgumentException("Get(): Unknown class "
                    + args[1].getClass().getSimpleName()
                    + " type for request parameter");
        }

        // GET always sends an empty string as the body and null parameters; everything else parsed
        // above is passed through by position. isDebugEnabled is evaluated for each request, so a
        // change to the app setting affects the next call.
        return submit(new HttpRequestTask(this.appContext,
                HttpMethod.GET,
                tlsVersions,
                url,
                allowUnsafeCertificates,
                allowedRootCas,
                timeoutConnect,
                timeoutRead,
                "",
                headersObj,
                null,
                clientPrivateKey,
                clientCertificate,
                successCallback,
                errorCallback,
                dumpCertificate,
                certificatePinningEnabled,
                outputBytes,
                download,
                isDebugEnabled()));
	}

	/**
	 * Accepts the same argument forms as get, except that a string in args[1] is sent as the
	 * request body rather than appended to the URL. Callbacks are kept as plain Objects here and
	 * are not cast to Function.
	 */
	@ScriptAllowed
    public FutureScriptWrapper<Object> post(Object... args) {
        Utils.checkArgsPresent("Post", args);
        Utils.checkArgRange("Post", args, 2, 4);

        final String url = StringUtils.asString(args[0]);
        final PrivateKey clientPrivateKey;
        final X509Certificate[] clientCertificate;
        final Set<?> allowedRootCas;
        final Set<TlsVersion> tlsVersions;
        final boolean allowUnsafeCertificates;
        final boolean certificatePinningEnabled;
        final boolean outputBytes;
        final boolean download;
        final String dumpCertificate;
        final Object successCallback;
        final Object errorCallback;
        final JSONObject parameters;
        // Not final because the object branch sets a default body and then may replace it,
        // depending on the type of "data".
        String data;
        final JSONObject headersObj;
        final int timeoutConnect;
        final int timeoutRead;

        // With three arguments the body and options are absent and only the two callbacks are
        // passed on.
        if (args.length == 3) {
            data = null;
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;
            successCallback = args[1];
            errorCallback = args[2];
            parameters = null;
            headersObj = null;
        } else if (args[1] instanceof CharSequence) {
            // A plain string becomes the whole body, with no headers and default transport
            // options.
            data = args[1].toString();
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;

            parameters = null;
            headersObj = null;
            successCallback = Utils.getArgOr(args, 2, null);
            errorCallback = Utils.getArgOr(args, 3, null);
        } else if (args[1] instanceof NativeObject) {
            final NativeObject arg = (NativeObject) args[1];

            successCallback = Utils.getArgOr(args, 2, null);
            errorCallback = Utils.getArgOr(args, 3, null);

            // Default body: the entire options object as JSON, including its "parameters" and
            // "headers" keys. It stays the body unless "data" is an array or a string.
            data = ScriptUtils.toJsonStringFormatted(arg, false);

            NativeObject request = ScriptUtils.getScriptObjectOr(arg, "parameters", null);

            final int timeout = ScriptUtils.getIntOr(request, "timeout", 60000);
            timeoutConnect = ScriptUtils.getIntOr(request, "connectTimeout", timeout);
            timeoutRead = ScriptUtils.getIntOr(request, "readTimeout", timeout);
            allowUnsafeCertificates = ScriptUtils.getBoolean(request, "allowUnsafeCertificates", false);
            allowedRootCas = loadRootCas(request);
            dumpCertificate = ScriptUtils.getStringOr(arg, "dumpCertificateChainPath", null);
            certificatePinningEnabled = ScriptUtils.getBoolean(request, "enablePinning", false);
            outputBytes = ScriptUtils.getBoolean(request, "outputBytes", false);
            download = ScriptUtils.getBoolean(request, "download", false);

            // Dispatch on the type of "data". A script object or JSONObject becomes the parameters
            // while the body stays the whole-object JSON. An array or a string replaces the body.
            // Any other value, including an absent key, leaves parameters null and keeps the
            // default body. For example, {data: [1, 2]} sends "[1,2]", and {data: "x=1"} sends
            // "x=1".
            final Object obj = arg.get("data");

            if (obj instanceof NativeObject) {
                parameters = ScriptUtils.toJsonObjectUnchecked(obj);
                // Headers are read the same way in every branch, so the type of "data" never
                // changes which headers are sent.
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof NativeArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ScriptUtils.toJsonArray(obj).toString();
            } else if (obj instanceof JSONObject) {
                parameters = (JSONObject) obj;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof JSONArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ((JSONArray) obj).toString();
            } else if (obj instanceof CharSequence) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = obj.toString();
            } else {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            }

            clientPrivateKey = ScriptUtils.getPrivateKey(arg, "privateKey");
            clientCertificate = ScriptUtils.getX509Certificates(arg, "certificateChain");

            final Set<String> tlsVersionStrings = ScriptUtils.getLinkedSet(arg, "tlsVersions", null);
            tlsVersions = TlsVersion.fromJavaNames(tlsVersionStrings);
        } else if (args[1] == null) {
            throw new NullPointerException("Post"
                    + "(): Empty post request parameter");
        } else {
            throw new IllegalArgumentException("Post(): Unknown class "
                    + args[1].getClass().getSimpleName()
                    + " type for request parameter");
        }

        // Only the HttpMethod value differs from the put, delete and patch calls; otherwise the
        // body, parameters and options pass through in the same positions.
        return submit(new HttpRequestTask(this.appContext,
                HttpMethod.POST,
                tlsVersions,
                url,
                allowUnsafeCertificates,
                allowedRootCas,
                timeoutConnect,
                timeoutRead,
                data,
                headersObj,
                parameters,
                clientPrivateKey,
                clientCertificate,
                successCallback,
                errorCallback,
                dumpCertificate,
                certificatePinningEnabled,
                outputBytes,
                download,
                isDebugEnabled()));
	}

	/**
	 * Parses arguments exactly like post. The only difference is that the callbacks are cast to
	 * Function, so a non-function callback fails here with a ClassCastException instead of being
	 * passed on.
	 */
	@ScriptAllowed
    public FutureScriptWrapper<Object> put(Object... args) {
        Utils.checkArgsPresent("Put", args);
        Utils.checkArgRange("Put", args, 2, 4);

        final String url = StringUtils.asString(args[0]);
        final PrivateKey clientPrivateKey;
        final X509Certificate[] clientCertificate;
        final Set<?> allowedRootCas;
        final Function successCallback;
        final Function errorCallback;
        final Set<TlsVersion> tlsVersions;
        final JSONObject parameters;
        String data;
        final JSONObject headersObj;
        final int timeoutConnect;
        final int timeoutRead;
        final boolean certificatePinningEnabled;
        final boolean allowUnsafeCertificates;
        final String dumpCertificate;
        final boolean outputBytes;
        final boolean download;

        // Three arguments mean callbacks only, with no body, headers or options.
        if (args.length == 3) {
            data = null;
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
            parameters = null;
            headersObj = null;
        } else if (args[1] instanceof CharSequence) {
            data = args[1].toString();
            tlsVersions = null;
            allowUnsafeCertificates = false;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;

            parameters = null;
            headersObj = null;

            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);
        } else if (args[1] instanceof NativeObject) {
            final NativeObject arg = (NativeObject) args[1];

            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);

            // As in post, the whole options object is the default body, and it is replaced only
            // when "data" is an array or a string.
            data = ScriptUtils.toJsonStringFormatted(arg, false);

            NativeObject request = ScriptUtils.getScriptObjectOr(arg, "parameters", null);

            final int timeout = ScriptUtils.getIntOr(request, "timeout", 60000);
            timeoutConnect = ScriptUtils.getIntOr(request, "connectTimeout", timeout);
            timeoutRead = ScriptUtils.getIntOr(request, "readTimeout", timeout);
            allowUnsafeCertificates = ScriptUtils.getBoolean(request, "allowUnsafeCertificates", false);
            allowedRootCas = loadRootCas(request);
            dumpCertificate = ScriptUtils.getStringOr(arg, "dumpCertificateChainPath", null);
            certificatePinningEnabled = ScriptUtils.getBoolean(request, "enablePinning", false);
            outputBytes = ScriptUtils.getBoolean(request, "outputBytes", false);
            download = ScriptUtils.getBoolean(request, "download", false);

            // Same type dispatch as post. An object in "data" becomes the parameters, an array or
            // string becomes the body, and anything else leaves the default body unchanged.
            final Object obj = arg.get("data");

            if (obj instanceof NativeObject) {
                parameters = ScriptUtils.toJsonObjectUnchecked(obj);
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof NativeArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ScriptUtils.toJsonArray(obj).toString();
            } else if (obj instanceof JSONObject) {
                parameters = (JSONObject) obj;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof JSONArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ((JSONArray) obj).toString();
            } else if (obj instanceof CharSequence) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = obj.toString();
            } else {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            }

            clientPrivateKey = ScriptUtils.getPrivateKey(arg, "privateKey");
            clientCertificate = ScriptUtils.getX509Certificates(arg, "certificateChain");

            // Read last, but still before the task is built; the order among these getters has no
            // effect.
            final Set<String> tlsVersionStrings = ScriptUtils.getLinkedSet(arg, "tlsVersions", null);
            tlsVersions = TlsVersion.fromJavaNames(tlsVersionStrings);
        } else if (args[1] == null) {
            throw new NullPointerException("Put"
                    + "(): Empty post request parameter");
        } else {
            throw new IllegalArgumentException("Put(): Unknown class "
                    + args[1].getClass().getSimpleName()
                    + " type for request parameter");
        }

        // Sent with HttpMethod.PUT; all other arguments match the post call position for position.
        return submit(new HttpRequestTask(this.appContext,
                HttpMethod.PUT,
                tlsVersions,
                url,
                allowUnsafeCertificates,
                allowedRootCas,
                timeoutConnect,
                timeoutRead,
                data,
                headersObj,
                parameters,
                clientPrivateKey,
                clientCertificate,
                successCallback,
                errorCallback,
                dumpCertificate,
                certificatePinningEnabled,
                outputBytes,
                download,
                isDebugEnabled()));
	}

	/**
	 * Same argument handling as put, so a DELETE can carry a body built from "data" or from the
	 * whole options object.
	 */
	@ScriptAllowed
    public FutureScriptWrapper<Object> delete(Object... args) {
        Utils.checkArgsPresent("Delete", args);
        Utils.checkArgRange("Delete", args, 2, 4);

        final String url = StringUtils.asString(args[0]);
        final PrivateKey clientPrivateKey;
        final X509Certificate[] clientCertificate;
        final Function successCallback;
        final Function errorCallback;
        final Set<TlsVersion> tlsVersions;
        final String dumpCertificate;
        final boolean allowUnsafeCertificates;
        final boolean certificatePinningEnabled;
        final boolean outputBytes;
        final boolean download;
        final Set<?> allowedRootCas;
        final JSONObject parameters;
        String data;
        final JSONObject headersObj;
        final int timeoutConnect;
        final int timeoutRead;

        // With three arguments both callbacks must be Functions, because of the casts below.
        if (args.length == 3) {
            data = null;
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
            parameters = null;
            headersObj = null;
        } else if (args[1] instanceof CharSequence) {
            data = args[1].toString();
            tlsVersions = null;
            allowUnsafeCertificates = false;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;

            parameters = null;
            headersObj = null;

            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);
        } else if (args[1] instanceof NativeObject) {
            final NativeObject arg = (NativeObject) args[1];

            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);

            // DELETE receives the same default JSON body as post and put when an options object is
            // given.
            data = ScriptUtils.toJsonStringFormatted(arg, false);

            NativeObject request = ScriptUtils.getScriptObjectOr(arg, "parameters", null);

            final int timeout = ScriptUtils.getIntOr(request, "timeout", 60000);
            timeoutConnect = ScriptUtils.getIntOr(request, "connectTimeout", timeout);
            timeoutRead = ScriptUtils.getIntOr(request, "readTimeout", timeout);
            allowUnsafeCertificates = ScriptUtils.getBoolean(request, "allowUnsafeCertificates", false);
            allowedRootCas = loadRootCas(request);
            dumpCertificate = ScriptUtils.getStringOr(arg, "dumpCertificateChainPath", null);
            certificatePinningEnabled = ScriptUtils.getBoolean(request, "enablePinning", false);
            outputBytes = ScriptUtils.getBoolean(request, "outputBytes", false);
            download = ScriptUtils.getBoolean(request, "download", false);

            // Same "data" dispatch as post: an object becomes the parameters, an array or string
            // becomes the body.
            final Object obj = arg.get("data");

            if (obj instanceof NativeObject) {
                parameters = ScriptUtils.toJsonObjectUnchecked(obj);
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof NativeArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ScriptUtils.toJsonArray(obj).toString();
            } else if (obj instanceof JSONObject) {
                parameters = (JSONObject) obj;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof JSONArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ((JSONArray) obj).toString();
            } else if (obj instanceof CharSequence) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = obj.toString();
            } else {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            }

            clientPrivateKey = ScriptUtils.getPrivateKey(arg, "privateKey");
            clientCertificate = ScriptUtils.getX509Certificates(arg, "certificateChain");

            final Set<String> tlsVersionStrings = ScriptUtils.getLinkedSet(arg, "tlsVersions", null);
            tlsVersions = TlsVersion.fromJavaNames(tlsVersionStrings);
        } else if (args[1] == null) {
            throw new NullPointerException("Delete"
                    + "(): Empty post request parameter");
        } else {
            throw new IllegalArgumentException("Delete(): Unknown class "
                    + args[1].getClass().getSimpleName()
                    + " type for request parameter");
        }

        // Sent with HttpMethod.DELETE and the same argument order as the other verbs.
        return submit(new HttpRequestTask(this.appContext,
                HttpMethod.DELETE,
                tlsVersions,
                url,
                allowUnsafeCertificates,
                allowedRootCas,
                timeoutConnect,
                timeoutRead,
                data,
                headersObj,
                parameters,
                clientPrivateKey,
                clientCertificate,
                successCallback,
                errorCallback,
                dumpCertificate,
                certificatePinningEnabled,
                outputBytes,
                download,
                isDebugEnabled()));
	}

	/**
	 * Needs a script object in args[1], and modifies it in place before delegating to post, so a
	 * download is always a POST. The script's own object gains parameters.download = true, which
	 * the script can see after the call.
	 */
	@ScriptAllowed
    public FutureScriptWrapper<Object> download(Object... args) {
        // Returns null when args[1] is missing, which the check below rejects. A non-object value
        // fails on this cast instead.
        NativeObject requestDataObj = (NativeObject) Utils.getArgOr(args, 1, null);

        if (requestDataObj == null) {
            throw new IllegalArgumentException("Download"
                    + "(): Parameter must be a javascript object");
        }

        NativeObject parametersObj = ScriptUtils.getScriptObjectOr(requestDataObj, "parameters", null);

        if (parametersObj == null) {
            // A "parameters" object is created and attached when absent, so post finds the
            // download flag where it reads transport options.
            parametersObj = new NativeObject();
            ScriptUtils.putObject(requestDataObj, "parameters", parametersObj);
        }

        // Overwrites any value the script set, so download can never be turned off through this
        // method.
        ScriptUtils.putBoolean(parametersObj, "download", true);
        // The unchanged args array is passed through, so the URL, callbacks and the now-modified
        // object all reach post.
        return post(args);
    }

    /**
     * Same argument handling as put and delete, but sent with HttpMethod.PATCH.
     */
    @ScriptAllowed
    public FutureScriptWrapper<Object> patch(Object... args) {
        Utils.checkArgsPresent("Patch", args);
        Utils.checkArgRange("Patch", args, 2, 4);

        final String url = StringUtils.asString(args[0]);
        final PrivateKey clientPrivateKey;
        final X509Certificate[] clientCertificate;
        final Set<?> allowedRootCas;
        final Set<TlsVersion> tlsVersions;
        final boolean allowUnsafeCertificates;
        final boolean certificatePinningEnabled;
        final boolean outputBytes;
        final boolean download;
        final String dumpCertificate;
        final Function successCallback;
        final Function errorCallback;
        final JSONObject parameters;
        String data;
        final JSONObject headersObj;
        final int timeoutConnect;
        final int timeoutRead;

        // Three arguments mean callbacks only. The casts require both to be Functions.
        if (args.length == 3) {
            data = null;
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
            parameters = null;
            headersObj = null;
        } else if (args[1] instanceof CharSequence) {
            data = args[1].toString();
            tlsVersions = null;
            dumpCertificate = null;
            clientPrivateKey = null;
            clientCertificate = null;
            allowedRootCas = null;
            timeoutConnect = 60000;
            timeoutRead = 60000;
            allowUnsafeCertificates = false;
            certificatePinningEnabled = false;
            outputBytes = false;
            download = false;

            parameters = null;
            headersObj = null;
            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);
        } else if (args[1] instanceof NativeObject) {
            final NativeObject arg = (NativeObject) args[1];

            successCallback = (Function) Utils.getArgOr(args, 2, null);
            errorCallback = (Function) Utils.getArgOr(args, 3, null);

            // The whole options object as JSON is the default PATCH body until "data" replaces it.
            data = ScriptUtils.toJsonStringFormatted(arg, false);

            NativeObject request = ScriptUtils.getScriptObjectOr(arg, "parameters", null);

            final int timeout = ScriptUtils.getIntOr(request, "timeout", 60000);
            timeoutConnect = ScriptUtils.getIntOr(request, "connectTimeout", timeout);
            timeoutRead = ScriptUtils.getIntOr(request, "readTimeout", timeout);
            allowUnsafeCertificates = ScriptUtils.getBoolean(request, "allowUnsafeCertificates", false);
            allowedRootCas = loadRootCas(request);
            dumpCertificate = ScriptUtils.getStringOr(arg, "dumpCertificateChainPath", null);
            certificatePinningEnabled = ScriptUtils.getBoolean(request, "enablePinning", false);
            outputBytes = ScriptUtils.getBoolean(request, "outputBytes", false);
            download = ScriptUtils.getBoolean(request, "download", false);

            // An object in "data" becomes the parameters, while an array or string becomes the
            // body, as in post.
            final Object obj = arg.get("data");

            if (obj instanceof NativeObject) {
                parameters = ScriptUtils.toJsonObjectUnchecked(obj);
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof NativeArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ScriptUtils.toJsonArray(obj).toString();
            } else if (obj instanceof JSONObject) {
                parameters = (JSONObject) obj;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            } else if (obj instanceof JSONArray) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = ((JSONArray) obj).toString();
            } else if (obj instanceof CharSequence) {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
                data = obj.toString();
            } else {
                parameters = null;
                headersObj = ScriptUtils.getJsonObject(arg, "headers");
            }

            clientPrivateKey = ScriptUtils.getPrivateKey(arg, "privateKey");
            clientCertificate = ScriptUtils.getX509Certificates(arg, "certificateChain");

            final Set<String> tlsVersionStrings = ScriptUtils.getLinkedSet(arg, "tlsVersions", null);
            tlsVersions = TlsVersion.fromJavaNames(tlsVersionStrings);
        } else if (args[1] == null) {
            throw new NullPointerException("Patch"
                    + "(): Empty post request parameter");
        } else {
            throw new IllegalArgumentException("Patch(): Unknown class "
                    + args[1].getClass().getSimpleName()
                    + " type for request parameter");
        }

        // Sent with HttpMethod.PATCH and the same argument layout as the other verbs.
        return submit(new HttpRequestTask(this.appContext,
                HttpMethod.PATCH,
                tlsVersions,
                url,
                allowUnsafeCertificates,
                allowedRootCas,
                timeoutConnect,
                timeoutRead,
                data,
                headersObj,
                parameters,
                clientPrivateKey,
                clientCertificate,
                successCallback,
                errorCallback,
                dumpCertificate,
                certificatePinningEnabled,
                outputBytes,
                download,
                isDebugEnabled()));
    }

    /**
     * Picks the verb from the "method" field of the options object and passes the unchanged args
     * to that verb method. That method then checks the argument count again and reads all other
     * options. The "method" key stays in the object, so it ends up in a verb's default JSON body
     * or, for GET without "data", as a "method=GET" query parameter.
     */
    @ScriptAllowed
    public FutureScriptWrapper<Object> request(Object... args) {
        Utils.checkArgsPresent("Request", args);
        Utils.checkArgRange("Request", args, 2, 4);

        final Object requestObject = args[1];

        // Only an options object is accepted here, because the verb must come from its "method"
        // field. The string and callback-only forms of the verb methods are unavailable through
        // request.
        if (requestObject == null) {
            throw new NullPointerException("Request"
                    + "(): Empty request parameter");
        } else if (!(requestObject instanceof NativeObject)) {
            throw new IllegalArgumentException("Request(): Unknown class "
                    + requestObject.getClass().getSimpleName()
                    + " type for request parameter");
        }

        final String method = ScriptUtils.getStringOr((NativeObject) requestObject, "method", "");

        if (TextUtils.isEmpty(method)) {
            throw new IllegalArgumentException("Request"
                    + "(): Empty method parameter");
        }

        // Upper-casing with Locale.US makes "get" or "Get" match no matter what the device locale
        // is. Any other verb, including HEAD, is rejected.
        switch (method.toUpperCase(Locale.US)) {
            case "GET":
                return get(args);
            case "PUT":
                return put(args);
            case "POST":
                return post(args);
            case "PATCH":
                return patch(args);
            case "DELETE":
                return delete(args);
            default:
                throw new IllegalArgumentException("Request(): Unknown request method " + method);
        }
    }

    /**
     * Takes exactly one argument: null to switch proxies off, or an object with host, port, type
     * and optionally enabledHosts or skipHosts. The chosen selector becomes the JVM-wide default,
     * and the method returns this so calls can be chained.
     */
    @ScriptAllowed
    public HttpRuntimeObject setProxy(Object... args) {
        Utils.checkArgsPresent("SetProxy", args);
        Utils.checkArgCount("SetProxy", args, 1);

        final NativeObject proxyObj = (NativeObject) args[0];

        if (proxyObj == null) {
            // A null argument installs the selector that disables proxying instead of clearing the
            // default.
            ProxySelector.setDefault(new DisabledProxySelector());
            return this;
        }

        final String address = ScriptUtils.getStringOr(proxyObj, "host", "");
        // A missing port defaults to 0, which the check below rejects, so a port is required in
        // practice.
        final int port = ScriptUtils.getIntOr(proxyObj, "port", 0);
        // Type defaults to "http" and is matched case-sensitively, so "HTTP" is rejected as an
        // invalid type.
        final String type = ScriptUtils.getStringOr(proxyObj, "type", "http");

        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("SetProxy"
                    + "(): Empty host address argument");
        } else if (port <= 0) {
            throw new IllegalArgumentException("SetProxy"
                    + "(): Invalid port number argument");
        } else if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("SetProxy"
                    + "(): Empty proxy type argument");
        }

        final Proxy.Type proxyType;

        switch (type) {
            case "http":
            case "https":
                // "http" and "https" both map to an HTTP proxy, since Proxy.Type has no separate
                // HTTPS value.
                proxyType = Proxy.Type.HTTP;
                break;
            case "socks":
                proxyType = Proxy.Type.SOCKS;
                break;
            default:
                throw new IllegalArgumentException("SetProxy(): Invalid proxy type " + type);
        }

        final List<String> enabledHosts = ScriptUtils.getList(proxyObj, "enabledHosts", new ArrayList<String>());
        final List<String> skipHosts = ScriptUtils.getList(proxyObj, "skipHosts", new ArrayList<String>());

        // The two lists are mutually exclusive: one names the only hosts that use the proxy, the
        // other names hosts that bypass it.
        if (!enabledHosts.isEmpty() && !skipHosts.isEmpty()) {
            throw new IllegalArgumentException("SetProxy"
                    + "(): Cannot use enabledHosts and skipHosts arguments simultaneously");
        }

        // InetSocketAddress tries to resolve the host name when it is constructed. A port above
        // 65535, such as 70000, makes it throw IllegalArgumentException here.
        final InetSocketAddress socketAddress = new InetSocketAddress(address, port);
        final Proxy proxy = new Proxy(proxyType, socketAddress);
        final ProxySelector selector;

        // With neither list, every connection uses the proxy. Otherwise the non-empty list decides
        // which selector filters hosts.
        if (enabledHosts.isEmpty() && skipHosts.isEmpty()) {
            selector = new GlobalProxySelector(proxy);
        } else if (!enabledHosts.isEmpty()) {
            selector = new HostsProxySelector(proxy, enabledHosts);
        } else {
            selector = new SkipHostsProxySelector(proxy, skipHosts);
        }

        // Affects all later connections in the process that consult the default selector,
        // including those of other instances.
        ProxySelector.setDefault(selector);

        return this;
    }

    /**
     * Debug builds always log HTTP details. Release builds log only when the app node's
     * "debug-http-requests" attribute is "true" in any letter case, because Boolean.parseBoolean
     * returns false for null or any other text.
     */
    public boolean isDebugEnabled() {
        if (Utils.isDebugBuild()) {
            return true;
        }

        final IXoneApp app = this.xoneApp;
        if (app == null) {
            return false;
        }

        final XmlNode appXml = app.getAppNode();
        if (appXml == null) {
            return false;
        }

        return Boolean.parseBoolean(appXml.getAttribute("debug-http-requests"));
    }
    
    /**
     * Reads the "allowedRootCas" array from the parameters object and loads each path as an
     * X509Certificate. Each path is resolved through getFileFromPath using the app's version name,
     * language and a fixed level of 5. Returns null when the key is absent or the array is empty.
     */
    public final Set loadRootCas(NativeObject requestData) {
        final Set ret;
        final NativeArray certs = ScriptUtils.getArrayOr(requestData, "allowedRootCas", null);
        
        if (certs == null) {
            ret = null;
        } else {
            final int count = certs.size();
            // The application context must also be an AppContext for this cast to succeed. It is
            // reached only when allowedRootCas is present.
            final AppContext appContext = (AppContext) this.appContext;
            final String packageVersion = appContext.getVersionName();
            final String packageLang = appContext.getLanguage();
            final int securityLevel = 5;
            
            // Stays null when the list is empty
            Set<X509Certificate> localRootCas = null;

            for (int i = 0; i < count; i++) {
                // A null entry becomes an empty path rather than failing here.
                final String path = StringUtils.asStringOr(certs.get(i), "");
                final File certFile = Utils.getFileFromPath(packageVersion, packageLang, path, false, securityLevel);
                // The set is created on the first entry, so an empty array returns null, the same
                // result as no array.
                if (localRootCas == null) {
                    localRootCas = new HashSet<>();
                }
                final X509Certificate cert = PinningUtil.readCertificateFile(certFile);
                // Because the set is a HashSet, two paths that load equal certificates leave a
                // single entry.
                localRootCas.add(cert);
            }
            
            ret = localRootCas;
        }
        
        return ret;
    }

    /**
     * Appends every entry of the script object as a query parameter. Keys use toString and values
     * use String.valueOf, so null becomes "null" and nested objects become their toString text.
     * The order follows the object's entry set.
     */
    public final void appendParams(Uri.Builder uriBuilder, NativeObject scriptParameters) {
        
        for (Map.Entry<Object, Object> param : scriptParameters.entrySet()) {
            uriBuilder.appendQueryParameter(param.getKey().toString(), String.valueOf(param.getValue()));
        }
    }

    /**
     * Creates the shared executor on first use, queues the task, gives the task its own Future,
     * and wraps that Future for the script. The returned wrapper and the task hold the same
     * Future.
     */
    public final FutureScriptWrapper submit(HttpRequestTask task) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("HttpThread"));
        }
        
        // The task starts asynchronously, so this method returns before the request completes;
        // results reach the script through the callbacks or the wrapper.
        final Future future = executor.submit(task);
        task.setFuture(future);
        return new FutureScriptWrapper(future);
    }
}
