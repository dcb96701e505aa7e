package xone.runtime.core;

import app.script.ScriptDescriptor;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.ValueConverter;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import invocation.CallContext;

import app.core.StateConstants;
import app.core.ScriptDispatcher;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.ScriptEnvironment;
import app.core.XmlNode;
import app.core.XmlNodeList;
import script.vbs.PropertyReference;

/**
 * Implementation of the XML node list wrapper object
 */
@ScriptAllowed
public final class XoneXmlNodeListWrapper implements IRuntimeObject {

    /* Data members */
    /** Node list object wrapped by this object */
    public final XmlNodeList nodeList;
    /** Context object into which this object operates */
    public final ScriptEnvironment scope;
    /** Type information structure */
    public static final Map typeInfo = createTypeInfo();

    /**
     * Create a wrapper around a node list
     * @param context The script context this object operates in
     * @param nlist The node list to wrap around
     */
    public XoneXmlNodeListWrapper (ScriptEnvironment context, XmlNodeList nlist) {
        // A null list is rejected here, so getCount and get never test nodeList for null. The
        // context is not checked, and getScope dereferences it.
        if (nlist != null) {
            this.scope = context;
            this.nodeList = nlist;
        } else {
            throw new NullPointerException ("Node list parameter cannot be null");
        }
    }

    /**
     * Obtain the type information associated with a member of this object
     * @param member Member name
     * @return Structure describing the member, or null if it doesn't exist
     */
    @Override
    public MethodSignature GetTypeInfo(String member) {
        // Keys are lower case; a member with no entry yields null.
        String liMember = member.toLowerCase();
        return (typeInfo.containsKey(liMember)) ? (MethodSignature) typeInfo.get(liMember) : null;
    }

    /**
     * Dispatch a property get/set to an instance property of this object
     * @param name The property to create a PropertyManager for
     * @param args Arguments from the script that reference this property, if any
     * @return A PropertyReference for this property
     * @see #GetTypeInfo
     */
    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        ScriptDispatcher pm = new PropertyReference(name, this, this.scope);
        pm.dispatch (args);
        return pm;
    }

    /**
     * Invoke a property/method/function
     * @param name The property to invoke
     * @param callContext Context for this call
     * @param arguments Arguments to pass into the called property
     * @return The return value of the called property
     * @see #GetTypeInfo
     * @see #getName()
     */
    @Override
    public Object Invoke(String name, CallContext callContext, Object[] arguments) {
        // "count" and "getcount" are aliases for the same value. Names are lowercased with
        // Locale.US before matching.
        switch (name.toLowerCase(Locale.US)) {
            case "count": case "getcount":
                return getCount();
            case "get":
                return get(arguments);
            default:
                return null;    // Unknown members are not a runtime error here
        }
    }

    /**
     * Obtain the name of this object
     */
    @Override
    public String getName() {
        return "XmlNodeList";
    }

    /**
     * Obtain the default method, if not later invoked by any other name
     * @return The default method, relative to this object
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Obtain the scope this object is connected to
     * @return The stack of the script context
     */
    @Override
    public ScriptStack getScope() {
        return this.scope.getStack();
    }

    /**
     * Obtain the node list count
     * @return The number of nodes in this collection
     */
    @ScriptAllowed
    public int count() {
        return getCount();
    }

    /**
     * Obtain the node at the given index
     * @param args Arguments to this function
     * @return Wrapper for the given node
     */
    @ScriptAllowed
    public XoneXmlObjectWrapper get (Object... args) {
        try {
            Utils.checkArgsPresent("Get", args);
            Utils.checkArgCount("Get", args, 1);
            // A value that cannot be converted becomes -1 and is rejected, for example "abc"
            // becomes -1 and throws. Other out-of-range values, such as -2 or one past the count,
            // are passed on to nodeList.get unchanged.
            int index = ValueConverter.toIntOr(args[0], -1);
            if (index == -1) {
                throw new Exception ("Get" + "(): Invalid index");
            }
            XmlNode elt = this.nodeList.get (index);
            return new XoneXmlObjectWrapper (this.scope, elt);
        } catch (Throwable th) {
            // Rethrows whatever was caught, including the checked Exception above, as the same
            // object without wrapping it. Callers therefore see the original exception type.
            throw sneakyThrow (th);
        }
    }

    /**
     * Obtain the node list count
     * @return The number of nodes in this collection
     */
    @ScriptAllowed
    public int getCount() {
        return this.nodeList.count();
    }

    /**
     * For debugging : render the node count of this collection, as a string.
     * @return Node count, as a string ... or some alternate value indicating the node list is empty
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.nodeList == null) {
            sb.append("Empty XML node list object");
        } else {
            sb.append("XML node list object.\nNode count: ").append (this.nodeList.count());
        }
        return sb.toString();
    }

    /* Internal methods */
    private static Map createTypeInfo() {
        Map<String, ScriptDescriptor> mSigs = new Hashtable<>();

        // Count and GetCount share one descriptor, so both names report the same signature.
        ScriptDescriptor ms = new ScriptDescriptor("Count", StateConstants.firstState);
        mSigs.put("count", ms);
        mSigs.put("getcount", ms);
        ms = new ScriptDescriptor("Get", StateConstants.firstState);
        // Get has one required parameter; the type code 6 is passed through as given.
        ms.addParameter("index", 6, false);
        mSigs.put ("get", ms);

        return mSigs;
    }

    /** Rethrow any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
