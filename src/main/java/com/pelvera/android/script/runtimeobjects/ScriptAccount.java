/*
 * Wraps an Android Account so scripts can read its name and type, either through the ScriptAllowed
 * methods or through the IRuntimeObject Invoke path, which dispatches on the lower-cased method
 * name. A static table of two descriptors answers GetTypeInfo for the same two names, and creating
 * instances from script is refused.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.script.ScriptDescriptor;
import invocation.CallContext;

/**
 * Script object wrapping an Android Account.
 */
@Keep
public final class ScriptAccount extends BaseFunction implements IRuntimeObject
{
    private final Account account;
    private final ScriptEnvironment scriptRuntime;

    /**
     * Built once when the class loads; keys are lower-cased names so lookups ignore case.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    public ScriptAccount(final Account account, final ScriptEnvironment scriptRuntime)
    {
        // A null account is rejected, so the getters never dereference null; scriptRuntime may be
        // null.
        if (account == null)
            throw new IllegalArgumentException("Account object cannot be null");

        this.account = account;
        this.scriptRuntime = scriptRuntime;

        XOneJavascript.addFunctions(this);
    }

    private static Map<String, MethodSignature> createTypeInfoData()
    {
        Map<String, MethodSignature> r = new Hashtable<>();

        ScriptDescriptor sd1 = new ScriptDescriptor("GetAccountName", StateConstants.firstState);
        r.put(sd1.getName().toLowerCase(), sd1);

        ScriptDescriptor sd2 = new ScriptDescriptor("GetAccountType", StateConstants.firstState);
        r.put(sd2.getName().toLowerCase(), sd2);

        return r;
    }

    @Override
    public Object GetPropertyManager(String FunctionName, Object[] args)
    {
        return null;
    }

    @Override
    public MethodSignature GetTypeInfo(final String FunctionName)
    {
        String key = FunctionName.toLowerCase();

        // Unknown names yield null rather than throwing: "GetAccountName" or "GETACCOUNTNAME" both
        // find the descriptor, while "GetEmail" gives null.
        if (!mapTypeInfo.containsKey(key))
            return null;

        return mapTypeInfo.get(key);
    }

    @Override
    public Object Invoke(String FunctionName, CallContext InvocationContext, Object[] args)
    {
        // "GetAccountType" lowers to "getaccounttype" and returns account.type; any other name
        // falls through to the exception below.
        String fName = FunctionName.toLowerCase(Locale.US);

        switch (fName)
        {
            case "getaccountname":
                return getAccountName();
            case "getaccounttype":
                return getAccountType();
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + FunctionName + " not implemented.");
    }

    /**
     * Get account name.
     * @return Account name
     */
    @ScriptAllowed
    public String getAccountName()
    {
        return account.name;
    }

    /**
     * Get account type.
     * @return Account type.
     */
    @ScriptAllowed
    public String getAccountType()
    {
        return account.type;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return "Account";
    }

    @Override
    public ScriptStack getScope()
    {
        // With no script runtime there is no stack to report, so null is returned.
        if (scriptRuntime == null)
            return null;

        return scriptRuntime.getStack();
    }

    public Account getWrappedAccount()
    {
        return account;
    }

    @ScriptAllowed
    @Override
    public String toString()
    {
        return "ScriptAccount";
    }

    @Override
    public ScriptAccount call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Script code cannot create accounts with new; instances come only from Java code that
        // already holds an Account.
        throw new UnsupportedOperationException("Cannot instance objects of Account type");
    }
}
