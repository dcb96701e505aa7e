/*
 * Wraps a platform AuthenticatorDescription as a read-only script object that exposes its account
 * type, package name and customTokens flag. Each value is available both as an @ScriptAllowed
 * method and through the IRuntimeObject Invoke dispatcher, which matches lower-cased names.
 * GetTypeInfo answers from a static table of three descriptors built once. ScriptAccountManager
 * creates one wrapper per authenticator description, and calling the object as a function always
 * throws.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.AuthenticatorDescription;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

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
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.ScriptEnvironment;
import app.script.ScriptDescriptor;
import invocation.CallContext;

@Keep
public final class ScriptAuthenticatorDescription extends BaseFunction implements IRuntimeObject {
    private final AuthenticatorDescription description;
    private final ScriptEnvironment scriptRuntime;
    /**
     * Built once when the class loads and keyed by lower-cased name, for example
     * "hascustomtokens".
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    public ScriptAuthenticatorDescription(final AuthenticatorDescription description, final ScriptEnvironment scriptRuntime) {
        // Rejecting null here lets every getter read description fields without a null check.
        if (description == null) {
            throw new IllegalArgumentException("AuthenticatorDescription object cannot be null");
        }

        this.description = description;
        this.scriptRuntime = scriptRuntime;
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();

        //	Create "GetPackageName" descriptor
        ScriptDescriptor getPackageName = new ScriptDescriptor("GetPackageName", StateConstants.firstState);
        mapTypeInfo.put(getPackageName.getName().toLowerCase(), getPackageName);

        //	Create "GetAccountType" descriptor
        ScriptDescriptor getAccountType = new ScriptDescriptor("GetAccountType", StateConstants.firstState);
        mapTypeInfo.put(getAccountType.getName().toLowerCase(), getAccountType);

        //	Create "hasCustomTokens" descriptor
        ScriptDescriptor hasCustomTokens = new ScriptDescriptor("HasCustomTokens", StateConstants.firstState);
        mapTypeInfo.put(hasCustomTokens.getName().toLowerCase(), hasCustomTokens);

        return mapTypeInfo;
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        // Case-insensitive lookup; unknown names return null rather than throwing.
        methodName = methodName.toLowerCase();

        if (mapTypeInfo.containsKey(methodName)) {
            return mapTypeInfo.get(methodName);
        }

        return null;
    }

    @Override
    public Object Invoke(String methodName, CallContext callContext, Object[] arguments) {
        // Lower case the parameter
        final String methodNameLowCase = methodName.toLowerCase(Locale.US);

        //	Dispatch the call
        switch (methodNameLowCase) {
            case "getpackagename":
                return getPackageName();
            case "getaccounttype":
                return getAccountType();
            case "hascustomtokens":
                return hasCustomTokens();
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + methodName + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        return null;
    }

    @ScriptAllowed
    public String getAccountType() {
        return description.type;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "AuthenticatorDescription";
    }

    @ScriptAllowed
    public String getPackageName() {
        return description.packageName;
    }

    @Override
    public ScriptStack getScope() {
        // Returns the stack of the runtime given at construction.
        return scriptRuntime.getStack();
    }

    @ScriptAllowed
    public boolean hasCustomTokens() {
        return description.customTokens;
    }

    @NonNull
    @Override
    @ScriptAllowed
    public String toString() {
        return "ScriptAuthenticatorDescription";
    }

    @Override
    public ScriptAuthenticatorDescription call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Scripts cannot construct these objects; they only come from the manager's authenticator
        // listings.
        throw new UnsupportedOperationException("Cannot instance objects of Account type");
    }
}
