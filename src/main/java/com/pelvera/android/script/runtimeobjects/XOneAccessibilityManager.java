/*
 * Gives scripts access to the system accessibility service. The constructor looks up
 * AccessibilityManager once from the application context. Script calls arrive either by name
 * through Invoke, which lowercases the name and dispatches to the matching public method, or
 * directly on the annotated methods. GetTypeInfo answers from a static table of call signatures
 * that is built once when the class loads. SendText is the only call that takes an argument, and
 * it posts an announcement only while the service is enabled.
 */
package com.pelvera.android.script.runtimeobjects;


import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Keep;

import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.util.StringUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import invocation.CallContext;

@ScriptAllowed
@Keep
public final class XOneAccessibilityManager extends BaseFunction implements IRuntimeObject {
    /**
     * Built once at class load and shared by every instance, keyed by lowercase method name so
     * lookups ignore case.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    private final Context context;
    private final AccessibilityManager manager;

    public XOneAccessibilityManager(final Context context) {
        super();

        // Holding the application context instead of the caller's context keeps this object from
        // keeping a short-lived context such as an activity reachable; the service handle fetched
        // from it is reused for every call.
        this.context = context.getApplicationContext();
        manager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        XOneJavascript.addFunctions(this);
    }

    /**
     * Names are lowercased with Locale.US so that, for example, "IsEnabled" always becomes
     * "isenabled" and matches the case labels in Invoke whatever the device locale.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> map = new Hashtable<>();

        ScriptDescriptor descriptor;

        descriptor = new ScriptDescriptor("IsEnabled", StateConstants.firstState);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("IsTouchExplorationEnabled", StateConstants.firstState);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("SendText", StateConstants.firstState);
        descriptor.addParameter("text", 1, false);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("Interrupt", StateConstants.firstState);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        return map;
    }

    /**
     * From API 30 (R) the public constructor is used; older releases only offer the pooled
     * obtain() factory.
     */
    private static AccessibilityEvent newEvent() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new AccessibilityEvent();
        } else {
            return AccessibilityEvent.obtain();
        }
    }

    @Override
    public MethodSignature GetTypeInfo(final String name) {
        // Case-insensitive: "SENDTEXT" and "SendText" both map to "sendtext"; an unknown name
        // yields null, not an exception.
        final String methodKey = name.toLowerCase(Locale.US);
        if(mapTypeInfo.containsKey(methodKey)) {
            return mapTypeInfo.get(methodKey);
        }
        return null;
    }

    @Override
    public Object Invoke(final String name, final CallContext cc, final Object[] args) {
        // Case labels must stay lowercase to match the lowered name; any name without a label
        // falls through to the exception below.
        switch (name.toLowerCase(Locale.US)) {
            case "isenabled": {
                return isEnabled();
            }
            case "interrupt": {
                return interrupt();
            }
            case "sendtext": {
                return sendText(args);
            }
            case "istouchexplorationenabled": {
                return isTouchExplorationEnabled();
            }
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj,
                       final Object[] args) {
        // Calling the script constructor function yields a fresh manager over the same application
        // context; no per-instance state exists to copy.
        return new XOneAccessibilityManager(context);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "AccessibilityManager";
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        return null;
    }
    
    @ScriptAllowed
    public boolean isEnabled() {
        return manager.isEnabled();
    }

    @ScriptAllowed
    public Object interrupt() {
        manager.interrupt();
        return null;
    }

    @ScriptAllowed
    public boolean isTouchExplorationEnabled() {
        return manager.isTouchExplorationEnabled();
    }

    @ScriptAllowed
    public boolean sendText(final Object... args) {
        // Exactly one argument is required; both checks run before the enabled test, so a
        // malformed call is rejected even while the service is off.
        Utils.checkArgsPresent("SendText", args);
        Utils.checkArgCount("SendText", args, 1);

        final String sText = StringUtils.asString(args[0]);

        // When the service is off nothing is sent and false is returned; true only means the event
        // was handed to the manager, not that any service spoke it.
        if(!manager.isEnabled()) {
            return false;
        }

        final AccessibilityEvent event = newEvent();
        // An announcement event carries its text in getText(), which services such as screen
        // readers read aloud.
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(sText);
        manager.sendAccessibilityEvent(event);

        return true;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "XOneAccessibilityManager script runtime object";
    }

}
