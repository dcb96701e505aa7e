package xone.runtime.core;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.JsonUtils;
import app.util.ValueConverter;
import app.util.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;

import errors.CodedException;

import app.core.StateConstants;
import app.core.ScriptDispatcher;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.SqlError;
import app.script.ScriptDescriptor;
import script.vbs.PropertyReference;
import invocation.CallContext;

/**
 * Script-visible error holder with a numeric code, a message and the SQL text that failed. It is
 * reachable both as a Rhino function object and through the IRuntimeObject name dispatch below.
 */
@ScriptAllowed
public final class XoneError extends BaseFunction implements IRuntimeObject, SqlError {

    public int number;
    public String description;
    public String failedSql;

    /* Function/method/property descriptors for host invocation */
    public static final Map typeInfo = createTypeInfoData();

    public XoneError() {
        /* Register the script-callable methods */
        XOneJavascript.addFunctions (this);
    }
    
    /**
     * Resets all three fields: number to 0, description and failedSql to null.
     */
    @Override
    public void Clear() {
        setNumber(0);
        setDescription(null);
        setFailedSql(null);
    }

    /**
     * Create a property manager for the named property and dispatch the given arguments to it
     *
     * @param name the property name
     * @param arguments arguments (values) assigned to this property, if any
     *
     * @return the property manager for this property
     */
    @Override
    public Object GetPropertyManager (String name, Object[] arguments) {
        ScriptDispatcher pm = new PropertyReference(name, this, null);
        pm.dispatch(arguments);
        return pm;
    }

    /**
     * Obtain type information about the given property, if supported
     * @param name Name of the property
     */
    @Override
    public MethodSignature GetTypeInfo (String name) {
        // Keys in typeInfo are stored in lower case. Using Locale.US keeps names like "FailedSQL"
        // matching on devices whose default locale lowercases 'I' differently. A null name throws.
        return (MethodSignature) typeInfo.get (name.toLowerCase(Locale.US));
    }

    /**
     * "Invoke" the given property/method/function, get its value
     * @param name Name of the property/method/function
     */
    @Override
    public Object Invoke (String name, CallContext context, Object[] args) {
        // Member names are matched case-insensitively. The three properties go to accessProperty,
        // "clear" resets the object, and any other name raises CodedException -90101.
        String lowerName = name.toLowerCase(Locale.US);
        if (lowerName.equals("number") || lowerName.equals("description") || lowerName.equals("failedsql")) {
            return accessProperty (lowerName, context, args);

        } else if (lowerName.equals("clear")) {
            Clear();
            return null;
        }
        throw new CodedException(-90101, "Undefined method/function/property" + name);
    }

    /* IRuntimeObject implementation */
    /**
     * Obtain the name of this object
     **/
    @Override
    public String getName() {
        return "XoneError";
    }

    /**
     * Get the default property/method/function of this object to execute
     *
     * @return the default property/method/function, or "", if none exists
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    public void clear() {
        Clear();
    }

    @Override
    @ScriptAllowed
    public String getDescription() {
        return description;
    }

    @Override
    @ScriptAllowed
    public String getFailedSql() {
        return failedSql;
    }

    @Override
    @ScriptAllowed
    public int getNumber() {
        return number;
    }

    @ScriptAllowed
    public void setDescription(String description) {
        this.description = description;
    }

    @ScriptAllowed
    public void setFailedSql(String failedSql) {
        this.failedSql = failedSql;
    }

    @ScriptAllowed
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Obtain this object as a string
     * @return the object, stringized
     */
    @ScriptAllowed
    @Override
    public String toString() {
        // The JSON always carries errorCode. The error and failedSql keys go through
        // putStringIfNotEmpty.
        JSONObject jo = new JSONObject();
        JsonUtils.putStringIfNotEmpty(jo, "error", description);
        JsonUtils.putInt(jo, "errorCode", number);
        JsonUtils.putStringIfNotEmpty(jo, "failedSql", failedSql);
        return JsonUtils.toJsonString(jo, false);
    }

    /**
     * Get the scope of this object
     *
     * @return always null, this object has no scope
     */
    @Override
    public ScriptStack getScope() {
        return null;
    }

    /**
     * Access one of the supported properties of this object
     *
     * @param propName     the property name (already confirmed to be acceptable)
     * @param callContext  the kind of operation to perform for this property
     * @param propValue    the property value, for a "Set" operation
     *
     * @return the returned value for a "Get", or null for "Set"
     */
    private Object accessProperty (String propName, CallContext callContext, Object[] propValue) {
        // Only GetProperty and SetProperty do anything; any other call context returns null.
        switch (callContext) {
            case GetProperty: {
                switch (propName) {
                    default: return null;
                    case "description":
                        return getDescription();
                    case "failedsql":
                        return getFailedSql();
                    case "number":
                        // Widened to long, so a script reading Number receives a long rather than
                        // an int.
                        return (long) getNumber();
                }
            }
            case SetProperty:
                // A set needs exactly one value; both checks run before the property switch.
                Utils.checkArgsPresent(propName, propValue);
                Utils.checkArgCount(propName, propValue, 1);
                switch (propName) {
                    case "description":
                        setDescription(StringUtils.asString(propValue[0]));
                        break;
                    case "failedsql":
                        setFailedSql(StringUtils.asString(propValue[0]));
                        break;
                    case "number":
                        // The value is converted with ValueConverter.toInt rather than cast, so
                        // non-int script values such as strings or doubles are accepted.
                        setNumber(ValueConverter.toInt(propValue[0]));
                        break;
                }
                return null;
        }
        return null;
    }

    /**
     * Create the type information structure for this class
     *
     * @return the constructed type info object
     */
    private static Map createTypeInfoData() {
        // Keys must be lower case to match the lookups in GetTypeInfo and Invoke. The three
        // properties use secondState, while Clear uses firstState.
        Map mSigs = new Hashtable();

        /* Read/write properties */
        mSigs.put ("number", new ScriptDescriptor("Number", StateConstants.secondState));
        mSigs.put ("description", new ScriptDescriptor("Description", StateConstants.secondState));
        mSigs.put ("failedsql", new ScriptDescriptor("FailedSQL", StateConstants.secondState));

        ScriptDescriptor ms = new ScriptDescriptor("Clear", StateConstants.firstState);
        mSigs.put("clear", ms);

        return mSigs;
    }

}
