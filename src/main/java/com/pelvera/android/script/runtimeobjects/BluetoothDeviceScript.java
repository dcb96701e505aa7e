package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;

import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import script.vbs.PropertyReference;

/**
 * The following code implements the Bluetooth devices javascript
 * object.
 */
@Keep
@ScriptAllowed
@SuppressLint("MissingPermission")
public final class BluetoothDeviceScript extends BaseFunction implements
        IRuntimeObject {

    /**
     * Built once and shared by every instance; Hashtable makes lookups from several threads
     * synchronized.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    private final IXoneApp appData;
    private final BluetoothDevice btDevice;
    /**
     * The RSSI is a value taken when the object is made and never changes afterwards.
     */
    private final short nRssi;

    /**
     * Creates a new BluetoothDeviceScript object.
     *
     * @param appDataValue Reference to the application data.
     */
    public BluetoothDeviceScript(IXoneApp appDataValue, BluetoothDevice btDeviceValue, short rssiValue) {
        super();

        // A null device is rejected here, so every getter below can use btDevice without a null
        // check.
        if(null == btDeviceValue) {
            throw new IllegalArgumentException("Bluetooth device argument cannot be null");
        }

        this.appData = appDataValue;
        this.btDevice = btDeviceValue;
        this.nRssi = rssiValue;
        XOneJavascript.addFunctions(this);
    }

    /**
     * This function creates the type information data for every
     * individual property member and method inside this object.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> result = new Hashtable<>();

        ScriptDescriptor descriptor = new ScriptDescriptor("name", StateConstants.secondState);
        // Keys are stored lowercased with Locale.US so they match the lowercased names used in
        // GetTypeInfo and Invoke.
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("macaddress", StateConstants.secondState);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("bondstate", StateConstants.secondState);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("deviceclass", StateConstants.secondState);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("rssi", StateConstants.secondState);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        return result;
    }

    /**
     * This function gives outside objects a mean of knowing
     * how many members and methods this object has. It also
     * provides information regarding the property number of
     * parameters the member has.
     *
     * @param sFuncName Function name to be queried.
     * @return The method signature of the desired member.
     */
    @Override
    public MethodSignature GetTypeInfo(String sFuncName) {
        MethodSignature sig = null;

        // Lookup does not depend on case. An unknown name returns null instead of throwing.
        sFuncName = sFuncName.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(sFuncName)) {
            sig = mapTypeInfo.get(sFuncName);
        }

        return sig;
    }

    /**
     * This function allow outside code to invoke any given method
     * or property indexed by its member name.
     *
     * @param functionName Member name to be invoked.
     * @param callContext Method or property get / set?
     * @param arguments Invocation parameters.
     * @return The function return value.
     */
    @Override
    public Object Invoke(final String functionName, final invocation.CallContext callContext,
                         final Object[] arguments) {
        // Locale.US keeps lowercasing the same on every device locale, so "MacAddress" always
        // matches "macaddress".
        final String functionNameLowercase = functionName.toLowerCase(Locale.US);
        Object retVal = null;

        switch (callContext) {
            case GetProperty:
                switch (functionNameLowercase) {
                    case "name":
                        retVal = getDeviceName();
                        break;

                    case "macaddress":
                        retVal = getMacAddress();
                        break;

                    case "bondstate":
                        retVal = getBondState();
                        break;

                    case "deviceclass":
                        retVal = getDeviceClass();
                        break;

                    case "rssi":
                        retVal = getRssi();
                        break;

                    default:
                        throw new UnsupportedOperationException(getName() + ": Property " + functionName + " not implemented");
                }
                break;

            case SetProperty:
                // Every property is read-only, and no methods can be called through Invoke; only
                // the getters listed under GetProperty work.
                throw new UnsupportedOperationException(getName() + ": Properties are read-only");

            case Method:
                throw new UnsupportedOperationException(getName() + ": Function " + functionName + " not implemented");
        }

        return retVal;
    }

    /**
     * Returns the bond state of this device:
     * "none", "bonding" or "bonded".
     * @return The bond state.
     */
    @ScriptAllowed
    public String getBondState() {
        final String bondState;
        final int nState = btDevice.getBondState();

        switch(nState) {
            case BluetoothDevice.BOND_BONDED:
                bondState = "bonded";
                break;

            case BluetoothDevice.BOND_BONDING:
                bondState = "bonding";
                break;

            case BluetoothDevice.BOND_NONE:
                bondState = "none";
                break;

            default:
                // Any state other than the three bond constants throws, instead of returning an
                // unlisted string.
                throw new IllegalStateException("Unknown bond state " + nState);
        }

        return bondState;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Returns the device class for this device.
     * @return The bluetooth device class.
     */
    @ScriptAllowed
    public int getDeviceClass() {
        return btDevice.getBluetoothClass().getDeviceClass();
    }

    /**
     * Returns the device name for this device.
     * @return The device name.
     */
    @ScriptAllowed
    public String getDeviceName() {
        return btDevice.getName();
    }

    /**
     * Returns the MAC address of this device.
     * @return The MAC address.
     */
    @ScriptAllowed
    public String getMacAddress() {
        return btDevice.getAddress();
    }

    @Override
    public String getName() {
        return "BluetoothDevice";
    }

    /**
     * Returns the signal strength in dBm.
     * @return The signal strength in dBm.
     */
    @ScriptAllowed
    public int getRssi() {
        return nRssi;
    }

    @Override
    public ScriptStack getScope() {
        // appData must implement ScriptEnvironment, or this cast fails with ClassCastException.
        return ((ScriptEnvironment)appData).getStack();
    }

    /**
     * Show a manageable type name.
     */
    @Override
    @ScriptAllowed
    public String toString() {
        return "BluetoothDeviceScript";
    }

    @Override
    public ScriptDispatcher GetPropertyManager(String propertyName, Object[] arguments) {
        // The same ScriptEnvironment requirement applies here. The arguments are dispatched before
        // the reference is returned.
        ScriptDispatcher scriptDispatcher = new PropertyReference(propertyName, this, (ScriptEnvironment)appData);
        scriptDispatcher.dispatch(arguments);

        return scriptDispatcher;
    }

}
