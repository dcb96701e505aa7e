/*
 * Connects scripts to paired wearable devices through the Google Play services Wearable API. It
 * discovers nodes advertising a fixed capability, sends text or JSON messages to a node, and
 * forwards incoming messages on the same path back to script. setCallbacks must run before
 * anything is received: it stores three script callbacks, lazily creates the capability and
 * message clients, registers this object as message listener and starts discovery. Discovery
 * results, discovery failures and incoming messages each become a JavascriptTask run with one
 * lazily created single-thread executor and the self object captured at setCallbacks time.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.JsonUtils;
import app.util.StringUtils;

import app.error.Throwables;

import app.callbacks2.JavascriptTask;

import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;

import app.script.ScriptDescriptor;

import app.task3.NamedThreadFactory;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import invocation.CallContext;

@ScriptAllowed
@Keep
final public class WearableConnection extends BaseFunction implements IRuntimeObject, MessageClient.OnMessageReceivedListener {

    /**
     * Serves as the message path that send writes to and onMessageReceived accepts, and as the
     * capability name queried during discovery, so both ends must use this exact string.
     */
    private static final String WEARABLE_MESSAGE_CHANNEL = "wearable_message_channel";

    private final AppContext app;
    private final IXoneApp appData;
    private final Context context;

    /**
     * Created on first use by getExecutor and shared by message delivery and both discovery
     * callbacks.
     */
    private ExecutorService executor;
    /**
     * Set by setCallbacks and read on every incoming message; while it is null, incoming messages
     * are dropped.
     */
    private Object jsOnDataReceived;
    /**
     * Global self captured by setCallbacks and passed to every callback task. It is null when
     * there is no global scope or the global self is not a data object.
     */
    private IXoneObject selfObject;

    private CapabilityClient client;
    private MessageClient messageClient;

    public WearableConnection(Context context, IXoneApp appData) {
        super();

        this.context = context.getApplicationContext();
        // The given context must itself be an AppContext. call passes the stored application
        // context here, so that context must be an AppContext as well.
        this.app = (AppContext) context;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        return null;
    }

    /// region Type info

    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Signatures are keyed by lower-case names so that GetTypeInfo's lower-casing finds them.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> map = new Hashtable<>();
        ScriptDescriptor descriptor;

        descriptor = new ScriptDescriptor("SetCallbacks", StateConstants.firstState);
        descriptor.addParameter("NodeChangedCallback", 8, false);
        descriptor.addParameter("DataCallback", 8, false);
        map.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("RemoveCallbacks", StateConstants.firstState);
        map.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("Send", StateConstants.firstState);
        descriptor.addParameter("Data", 8, false);
        map.put(descriptor.getName().toLowerCase(), descriptor);

        return map;
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        name = name.toLowerCase(Locale.US);
        if(mapTypeInfo.containsKey(name))
            return mapTypeInfo.get(name);
        return null;
    }

    /// endregion

    @Override
    public Object Invoke(String s, CallContext callContext, Object[] objects) {
        throw new UnsupportedOperationException("Not available in VBScript");
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new WearableConnection(this.context, appData);
    }

    @Override
    public String getName() {
        return "WearableConnection";
    }

    ////////////////////////////////////////////////////////
    // Object implementation
    ///////////////////////////////////////////////////////
    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if(jsOnDataReceived == null) return;

        final String channel = messageEvent.getPath();
        // Messages on any other path are ignored, so only traffic sent on the same channel reaches
        // the script.
        if(!TextUtils.equals(channel, WEARABLE_MESSAGE_CHANNEL)) return;

        final String nodeID = messageEvent.getSourceNodeId();
        final int requestId = messageEvent.getRequestId();
        final byte[] data = messageEvent.getData();
        final JSONObject jsObject = JsonUtils.parseJsonObjectOrNull(StringUtils.bytesToString(data));
        // The payload is decoded as text and tried as a JSON object. For example, bytes of {"a":1}
        // arrive as a script object with a equal to 1, while bytes of hello arrive as the plain
        // string.
        final Object oValue = (jsObject != null) ? JsConversions.jsonObjectToScriptable(jsObject) : StringUtils.bytesToString(data);
        final NativeObject soArgs = new NativeObject();
        ScriptableObject.putProperty(soArgs, "nodeId", nodeID);
        ScriptableObject.putProperty(soArgs, "requestId", requestId);
        ScriptableObject.putProperty(soArgs, "data", oValue);

        final ExecutorService executor = this.getExecutor();
        // The script gets one argument object holding nodeId, requestId and data, together with
        // the self object captured by setCallbacks.
        JavascriptTask js = new JavascriptTask(this.app, this.selfObject, false, this.jsOnDataReceived, soArgs);
        js.runExecutor(executor);
    }

    @ScriptAllowed
    public void removeCallbacks(Object... args) {
        // Only the message listener is detached; the stored callbacks and the capability client
        // are kept. Without a prior setCallbacks or send there is no client, so nothing happens.
        if(messageClient == null) return;
        messageClient.removeListener(this);
    }

    @ScriptAllowed
    public void send(Object... args) {
        // Takes exactly two arguments: the target node id, where null becomes an empty string, and
        // the payload.
        Utils.checkArgCount("Send", args, 2) ;
        final String sNode = StringUtils.safeToString(args[0], "");
        final Object objData = args[1];
        try {
            final byte[] data;
            // Script objects are serialized to JSON text and strings are sent as their bytes,
            // matching the two forms onMessageReceived decodes. Null and every other type are
            // rejected before any client is created.
            if(objData instanceof NativeObject) {
                final JSONObject jsObject = ScriptUtils.toJsonObject(objData);
                data = StringUtils.stringToBytes(jsObject.toString());
            } else if(objData instanceof CharSequence) {
                data = StringUtils.stringToBytes(objData.toString());
            } else if(objData == null) {
                throw new IllegalArgumentException("Send(): Empty data argument");
            } else {
                throw new IllegalArgumentException("Send(): Unknown data argument type");
            }
            if(messageClient == null) messageClient = Wearable.getMessageClient(context);
            messageClient.sendMessage(sNode, WEARABLE_MESSAGE_CHANNEL, data);
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    @ScriptAllowed
    public void setCallbacks(Object... args) {
        Utils.checkArgCount("SetCallbacks", args, 1);
        // The single argument must be a script object; the three callbacks are read from its
        // onNodeFound, onNodeDiscoveryFailed and onDataReceived properties.
        final NativeObject so = (NativeObject) args[0];
        final Object jsOnNodeFound = ScriptUtils.getRawOr(so, "onNodeFound", null);
        final Object jsOnNodeDiscoveryFailed = ScriptUtils.getRawOr(so, "onNodeDiscoveryFailed", null);
        // The data callback field is assigned before the checks below, so a call that fails
        // validation has still replaced it.
        jsOnDataReceived = ScriptUtils.getRawOr(so, "onDataReceived", null);

        if(jsOnNodeFound == null) throw new IllegalArgumentException("SetCallbacks(): Empty onNodeFound callback");
        if(jsOnNodeDiscoveryFailed == null) throw new IllegalArgumentException("SetCallbacks(): Empty onNodeDiscoveryFailed callback");
        if(jsOnDataReceived == null) throw new IllegalArgumentException("SetCallbacks(): Empty onDataReceived callback");

        if(client == null) {
            CapabilityClient capabilities = Wearable.getCapabilityClient(context);
            client = capabilities;
        }
        if(messageClient == null) {
            MessageClient messageClient = Wearable.getMessageClient(context);
            this.messageClient = messageClient;
        }

        // The self object and executor are fixed here and captured by the discovery callbacks. A
        // later change to the global self does not reach any callback until setCallbacks runs
        // again.
        this.selfObject = getSelfObject();
        final ExecutorService executor = this.getExecutor();

        messageClient.removeListener(this);  // Remove first so the listener is registered only once
        messageClient.addListener(this);
        // Discovery is asynchronous: results arrive through the listeners below, either as one
        // callback task per node found or as a single failure task.
        client.getCapability(
                WEARABLE_MESSAGE_CHANNEL,
                1
        )
        .addOnSuccessListener(new NodeListCallback(this.app, executor, this.selfObject, jsOnNodeFound))
        .addOnFailureListener(new NodeFailureCallback(this.app, executor, this.selfObject, jsOnNodeDiscoveryFailed))
        ;
    }

    /**
     * Lazily creates a single-thread executor with a named thread factory and reuses it for the
     * life of this instance.
     */
    private ExecutorService getExecutor() {
        final ExecutorService executor = this.executor;
        if(executor != null) return executor;
        return this.executor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory("WearableConnection"));
    }

    public static class NodeListCallback implements OnSuccessListener {

        final public AppContext app;
        final public ExecutorService executor;
        final public IXoneObject selfObject;
        final public Object callback;

        public NodeListCallback(AppContext app, ExecutorService executor, IXoneObject selfObject, Object callback) {
            this.app = app;
            this.executor = executor;
            this.selfObject = selfObject;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object o) {
            dispatchNodes((CapabilityInfo) o);
        }

        /**
         * Each node in the capability result becomes its own callback task carrying nodeId,
         * displayName and nearby. An empty node set calls the script not at all.
         */
        public void dispatchNodes(final CapabilityInfo nodeList) {
            Set<Node> nodes = nodeList.getNodes();
            for(Node node : nodes) {
                String nodeID = node.getId();
                String displayName = node.getDisplayName();
                boolean nearby = node.isNearby();
                NativeObject soArgs = new NativeObject();
                ScriptableObject.putProperty(soArgs, "nodeId", nodeID);
                ScriptableObject.putProperty(soArgs, "displayName", displayName);
                ScriptableObject.putProperty(soArgs, "nearby", nearby);
                JavascriptTask js = new JavascriptTask(this.app, this.selfObject, false, this.callback, soArgs);
                js.runExecutor(this.executor);
            }
        }
    }

    public static class NodeFailureCallback implements OnFailureListener {

        final public AppContext app;
        final public ExecutorService executor;
        final public IXoneObject selfObject;
        final public Object callback;

        public NodeFailureCallback(AppContext app, ExecutorService executor, IXoneObject selfObject, Object callback) {
            this.app = app;
            this.executor = executor;
            this.selfObject = selfObject;
            this.callback = callback;
        }

        @Override
        public void onFailure(Exception e) {
            NativeObject soArgs = new NativeObject();
            // The script receives the exception's simple class name and a readable description
            // rather than the exception object.
            ScriptableObject.putProperty(soArgs, "name", e.getClass().getSimpleName());
            ScriptableObject.putProperty(soArgs, "error", Utils.describeException(e));
            JavascriptTask js = new JavascriptTask(this.app, this.selfObject, false, this.callback, soArgs);
            js.runExecutor(this.executor);
        }

    }

    /**
     * Reads the global self and keeps it only if it is a data object; any other value, or a
     * missing global scope, yields null.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if(scope == null) return null;
        Object val = scope.get("self");
        if(val instanceof IXoneObject) return (IXoneObject) val;
        return null;
    }
}
