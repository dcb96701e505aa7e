/*
 * Wraps one network for scripts as a "VpnInfo" object. Its data comes either from Android
 * NetworkCapabilities, through the first public constructor, or from a java.net.NetworkInterface,
 * through the second; both pass through the private constructor. Each query checks its own source
 * and returns false or "" when that source was not supplied. Capability queries therefore answer
 * only for the first form and interface queries only for the second. Invoke maps lowercased script
 * names to these queries, and GetTypeInfo serves descriptors from a static table with the same
 * keys.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.error.Throwables;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import invocation.CallContext;
import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.script.ScriptDescriptor;

@ScriptAllowed
@Keep
public final class XOneVpnInfo extends BaseFunction implements IRuntimeObject {

	private final Network network;
    private final Context context;
	private final NetworkInterface networkInterface;
	private final NetworkCapabilities networkCapabilities;

    private final static Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    public XOneVpnInfo(final Context context,
                       final Network network,
                       final NetworkCapabilities networkCapabilities){
        this(context, network, networkCapabilities, null);
    }

    public XOneVpnInfo(final Context context,
                       final NetworkInterface networkInterface){
        this(context, null, null, networkInterface);
    }

	private XOneVpnInfo(Context context,
                                Network network,
                                NetworkCapabilities networkCapabilities,
                                NetworkInterface networkInterface){
        // Only the application context is kept, so the object does not hold on to the Context
        // passed in, such as an Activity.
        this.context = context.getApplicationContext();
        this.network = network;
        this.networkCapabilities = networkCapabilities;
        this.networkInterface = networkInterface;

        XOneJavascript.addFunctions(this);
    }

    /**
     * Builds seven descriptors, none with parameters, each keyed by its lowercased name to match
     * the cases in Invoke.
     */
    private static Map<String, MethodSignature> createTypeInfoData(){
        Map<String, MethodSignature> mapHelper = new Hashtable<>();
        ScriptDescriptor desc;

        desc = new ScriptDescriptor("GetName", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        desc = new ScriptDescriptor("IsRestrictedNetwork", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        desc = new ScriptDescriptor("IsMeteredNetwork", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        // API 9
        desc = new ScriptDescriptor("IsUp", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        desc = new ScriptDescriptor("IsLoopback", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        desc = new ScriptDescriptor("IsPointToPoint", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        desc = new ScriptDescriptor("IsVirtual", StateConstants.firstState);
        mapHelper.put(desc.getName().toLowerCase(Locale.US), desc);

        return mapHelper;
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        String loweredName = methodName.toLowerCase(Locale.US);

        if(mapTypeInfo.containsKey(loweredName)) {
            return mapTypeInfo.get(loweredName);
        }

        return null;
    }

    @Override
    public Object Invoke(String methodName, CallContext caller, Object[] params) {
        // "getname" goes to getVpnName, not to getName, which returns the object's type name
        // "VpnInfo".
        switch(methodName.toLowerCase(Locale.US)){
            case "getname":
                return getVpnName();
            case "isrestrictednetwork":
                return isRestrictedNetwork();
            case "ismeterednetwork":
                return isMeteredNetwork();
            case "isup":
                return isUp();
            case "isloopback":
                return isLoopback();
            case "ispointtopoint":
                return isPointToPoint();
            case "isvirtual":
                return isVirtual();
            default:
                // Unknown names throw UnsupportedOperationException here, where Socket throws
                // IllegalArgumentException.
                throw new UnsupportedOperationException(getName() + ": Function/method/property "
                        +  methodName + " not implemented");
        }
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object from script gives a copy over the same context, network, capabilities
        // and interface.
        return new XOneVpnInfo(context,
                network,
                networkCapabilities,
                networkInterface);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String method, Object[] params) {
        return null;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public String getName() {
        return "VpnInfo";
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Keep
    public boolean isLoopback() {
        if(networkInterface == null)
            return false;

        try {
            // A SocketException leaves through Throwables.propagate, so the method needs no throws
            // clause. toString relies on catching it.
            return networkInterface.isLoopback();
        } catch(SocketException caught) {
            throw Throwables.propagate(caught);
        }
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Keep
    public boolean isMeteredNetwork() {
        // Metered means the capabilities lack NET_CAPABILITY_NOT_METERED. Without capabilities the
        // answer is false.
        if(networkCapabilities == null)
            return false;

        return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Keep
    public boolean isPointToPoint() {
        if(networkInterface == null)
            return false;

        try {
            return networkInterface.isPointToPoint();
        } catch(SocketException caught) {
            throw Throwables.propagate(caught);
        }
    }

    @ScriptAllowed
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Keep
    public boolean isRestrictedNetwork() {
        if(networkCapabilities == null)
            return false;

        // Restricted means NET_CAPABILITY_NOT_RESTRICTED is absent. Without capabilities the
        // answer is false.
        return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Keep
    public boolean isUp() {
        if(networkInterface == null)
            return false;

        try {
            return networkInterface.isUp();
        } catch(SocketException caught) {
            throw Throwables.propagate(caught);
        }
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Keep
    public boolean isVirtual() {
        if(networkInterface == null)
            return false;

        // There is no try block here because NetworkInterface.isVirtual declares no
        // SocketException, unlike isUp, isLoopback and isPointToPoint.
        return networkInterface.isVirtual();
    }

    @ScriptAllowed
    @Keep
    public String getVpnName(){
        if(networkInterface == null)
            return "";
        // The display name is preferred. The system name is used when the display name is null or
        // empty, and "" is returned when that is null too.
        String name = networkInterface.getDisplayName();
        if(TextUtils.isEmpty(name)){
            name = networkInterface.getName();
        }
        if(name == null)
            return "";
        return name;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Each query is wrapped so that one which throws, such as a propagated SocketException
        // from isUp, drops only its own part. Parts are appended with no separators, as in "VPN
        // info script object.Metered: false".
        StringBuilder results = new StringBuilder();

        results.append("VPN info script object.");

        try { results.append("Metered: " + isMeteredNetwork()); } catch(Exception caught) {}
        try { results.append("Restricted: " + isRestrictedNetwork()); } catch(Exception caught) {}
        try { results.append("Up: " + isUp()); } catch(Exception caught) {}
        try { results.append("Loopback: " + isLoopback()); } catch(Exception caught) {}
        try { results.append("Point to point: " + isPointToPoint()); } catch(Exception caught) {}
        try { results.append("Virtual: " + isVirtual()); } catch(Exception caught) {}

        return results.toString();
    }

}
