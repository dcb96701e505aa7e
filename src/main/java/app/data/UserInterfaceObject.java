/*
 * Script runtime object exposed under the name "UserInterface". Its method signatures are built
 * once into a table keyed by lower-case name for GetTypeInfo. Invoke dispatches on the lower-cased
 * procedure name. MsgBox and MsgBoxEx only write their text to the log, and a few other names log
 * "not implemented" or return null. Any other name throws SourceParseException, including names
 * that appear in the type table but not in the switch. Property access creates a PropertyReference
 * per lower-cased name, dispatches it once and caches it for later lookups.
 */
package app.data;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.StringUtils;

import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.SourceParseException;
import app.core.StateConstants;

import app.script.ScriptDescriptor;

import script.vbs.PropertyReference;

import errors.CodedException;

import invocation.CallContext;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public final class UserInterfaceObject implements IRuntimeObject {

    /**
     * Thrown as CodedException -92119 when the argument count differs from the exact number
     * expected.
     */
    private void checkArgCount(String functionName, Object[] arguments, int expectedLength) {
        if (arguments.length != expectedLength) {
            throw new CodedException(-92119, "Error de ejecución. Número incorrecto de parámetros para '" + functionName + "'");
        }
    }

    /**
     * A null argument array is rejected with code -92113 before any count check, so the count
     * check never sees null.
     */
    private void checkArgsPresent(String functionName, Object[] arguments) {
        if (arguments == null) {
            throw new CodedException(-92113, "Error de ejecución. Faltan parámetros para '" + functionName + "'");
        }
    }

    /**
     * No dialog is shown: message and title are logged joined by ":::", so "Done" and "Hi" log
     * "Done:::Hi". The result is always 0.
     */
    public final int showMessage(String title, String message) {
        Utils.logLine("XOneAndroidFramework", message + ":::" + title);
        return 0;
    }

    public final ScriptEnvironment context;
    /**
     * Holds the PropertyReference objects already created, keyed by lower-cased property name.
     */
    public final Map testObjectCache;
    /**
     * Signatures from buildTypeTable, keyed by lower-cased name.
     */
    public final Map typeInfos;

    @Override
    public Object GetPropertyManager(String propertyName, Object[] args) {
        Object testObject;
        if (testObjectCache.containsKey(propertyName.toLowerCase())) {
            testObject = testObjectCache.get(propertyName.toLowerCase());
        } else {
            ScriptDispatcher requestedTestObject = new PropertyReference(propertyName, this, context);
            // Dispatch runs only on the first request for a name, with that call's args. Later
            // requests for the same name return the cached object without dispatching, whatever
            // args they pass.
            requestedTestObject.dispatch(args);
            testObjectCache.put(propertyName.toLowerCase(), requestedTestObject);
            testObject = requestedTestObject;
        }
        return testObject;
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        // Lookup ignores case, because buildTypeTable also stores lower-cased keys. Unknown names
        // give null.
        String lcName = name.toLowerCase();
        if (typeInfos.containsKey(lcName)) {
            return (MethodSignature) typeInfos.get(lcName);
        }
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "UserInterface";
    }

    @Override
    public ScriptStack getScope() {
        return context.getStack();
    }

    @Override
    public Object Invoke(String procedureName, CallContext context, Object[] args) {
        // The context parameter shadows the field, which is why the error below reads
        // this.context.
        switch (procedureName.toLowerCase(Locale.US)) {
            case "msgbox":
            case "msgboxex":
                // Both names need exactly three arguments, and their result is showMessage's 0.
                return messageBox(args);
            case "showcollection":
            case "openmenu":
            case "getinputstring":
                // These names log a notice and return null, so scripts continue.
                Utils.logLine("XOneAndroidFramework", "Not implemented '" + procedureName + "' on this version");
                return null;
            case "playsoundandvibrate":
            case "stopplaysoundandvibrate":
            case "startgps":
            case "stopgps":
            case "msgboxwithsound":
                // These names do nothing and return null without logging.
                return null;
            default:
                // Unlisted names such as openfile, openurl, ensurevisible, startscanner and
                // signdataobject throw here, even though GetTypeInfo describes them.
                throw new SourceParseException("Function/Method/Property '" + procedureName + "' not implemented.", -1, this.context.getCurrentLine());
        }
    }

    public final Object messageBox(Object[] parameterValues) {
        checkArgsPresent("MessageBox", parameterValues);
        checkArgCount("MessageBox", parameterValues, 3);
        // Only the first two arguments are read, as title then message; the third must be present
        // but is not used.
        String title = StringUtils.asString(parameterValues[0]);
        String message = StringUtils.asString(parameterValues[1]);
        return showMessage(title, message);
    }

    /**
     * Each descriptor is stored under its lower-cased name, so "MsgBox" is found as "msgbox". A
     * name added twice would replace the earlier entry.
     */
    private Map buildTypeTable() {
        Map result = new Hashtable();
        ScriptDescriptor MethodSignature = new ScriptDescriptor("MsgBox", StateConstants.firstState);
        MethodSignature.addParameter("MessageText", 1, false);
        MethodSignature.addParameter("Caption", 1, false);
        MethodSignature.addParameter("Options", 3, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("MsgBoxEx", StateConstants.firstState);
        MethodSignature.addParameter("MessageText", 1, false);
        MethodSignature.addParameter("Caption", 1, false);
        MethodSignature.addParameter("Options", 3, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("ShowCollection", StateConstants.firstState);
        MethodSignature.addParameter("CollName", 1, false);
        MethodSignature.addParameter("Options", 3, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("GetInputString", StateConstants.firstState);
        MethodSignature.addParameter("MessageText", 1, false);
        MethodSignature.addParameter("Caption", 1, false);
        MethodSignature.addParameter("Options", 3, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("MsgBoxWithSound", StateConstants.firstState);
        MethodSignature.addParameter("MessageText", 1, false);
        MethodSignature.addParameter("Caption", 1, false);
        MethodSignature.addParameter("Options", 3, false);
        MethodSignature.addParameter("Sound", 1, false);
        MethodSignature.addParameter("Vibrate", 1, false);
        MethodSignature.addParameter("Repeat", 3, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("PlaySoundAndVibrate", StateConstants.firstState);
        MethodSignature.addParameter("Sound", 1, false);
        MethodSignature.addParameter("Vibrate", 1, false);
        MethodSignature.addParameter("Repeat", 3, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("StopPlaySoundAndVibrate", StateConstants.firstState);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("StartGPS", StateConstants.firstState);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("StopGPS", StateConstants.firstState);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("SignDataObject", StateConstants.firstState);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("openfile", StateConstants.firstState);
        MethodSignature.addParameter("path", 1, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("openurl", StateConstants.firstState);
        MethodSignature.addParameter("path", 1, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("ensurevisible", StateConstants.firstState);
        MethodSignature.addParameter("target", 1, false);
        MethodSignature.addParameter("targettype", 1, false);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        MethodSignature = new ScriptDescriptor("startscanner", StateConstants.firstState);
        MethodSignature.addParameter("scanertype", 1, false);
        // This is the only parameter added with true as its third argument; all the others use
        // false.
        MethodSignature.addParameter("barcodetype", 1, true);
        result.put(MethodSignature.getName().toLowerCase(), MethodSignature);
        return result;
    }

    public UserInterfaceObject(ScriptEnvironment context) {
        // Each instance builds its own signature table and starts with an empty property cache.
        typeInfos = buildTypeTable();
        this.context = context;
        testObjectCache = new Hashtable();
    }
}
