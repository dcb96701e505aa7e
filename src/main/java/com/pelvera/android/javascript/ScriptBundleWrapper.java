/*
 * Wraps an Android Bundle so scripts can use it both as a Rhino object and through the
 * IRuntimeObject calls Invoke, GetTypeInfo and GetPropertyManager. Rhino reads go through get,
 * which checks the bundle before the function's own properties. Rhino writes go through put, which
 * picks a typed Bundle setter from the value's runtime class. Construction records one descriptor
 * per key present at that moment in typeInfo, which GetTypeInfo searches case-insensitively.
 * Calling the object as a function returns a new wrapper, and toString renders the bundle as JSON.
 */
package com.pelvera.android.javascript;

import app.javascript.JsConversions;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.util.JsonUtils;
import app.util.StringUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import invocation.CallContext;

import script.vbs.PropertyReference;

@ScriptAllowed
public final class ScriptBundleWrapper extends BaseFunction implements IRuntimeObject {

    /**
     * Never null after either constructor runs; every read and write in the class goes straight to
     * this object.
     */
    public final Bundle bundle;
    /**
     * Filled only by populateBindings, so keys added later through put or Invoke have no entry
     * here.
     */
    public final Map typeInfo = new Hashtable<>();

    public ScriptBundleWrapper(Bundle bundle) {
        // A null argument gives an empty bundle, which keeps bundle non-null for every later
        // method.
        this.bundle = (bundle != null) ? bundle : new Bundle();
        populateBindings();
    }

    public ScriptBundleWrapper(ScriptBundleWrapper from) {
        super();
        // The source wrapper's Bundle is shared, not copied: a later put through either wrapper
        // changes what both see.
        if ((from == null) || (from.getBundle() == null))
            this.bundle = new Bundle();

        else this.bundle = from.getBundle();

        populateBindings();
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Returns the first non-null element, or null when the list is empty or holds only nulls.
     */
    public final Object firstNonNull(NativeArray list) {
        for (Object obj : list) {
            if (obj != null)
                return obj;
        }
        return null;
    }

    @Override // BaseFunction
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Bundle(b) wraps b, Bundle(w) shares w's bundle, and any other argument or no argument
        // gives a wrapper over a new empty bundle.
        if ((args != null) && (args.length > 0)) {
            Object arg = args[0];
            if (arg instanceof Bundle)
                return new ScriptBundleWrapper((Bundle) arg);

            else if (arg instanceof ScriptBundleWrapper)
                return new ScriptBundleWrapper((ScriptBundleWrapper) arg);
        }
        return new ScriptBundleWrapper((Bundle)null);
    }

    public final void populateBindings() {
        for (String key : bundle.keySet()) {
            // GetTypeInfo lower-cases the requested name before looking it up, so the entry is
            // built from the lower-cased key; for example "UserId" can then be found by "USERID".
            ScriptDescriptor scriptDescriptor = new ScriptDescriptor(key.toLowerCase(Locale.US), StateConstants.secondState);
            typeInfo.put(scriptDescriptor.getName(), scriptDescriptor);
        }

        XOneJavascript.addFunctions(this);
    }

    @Override // BaseFunction
    public Object get(String name, Scriptable start) {
        // Exact-case lookup, unlike Invoke's GetProperty. A bundle key hides any function property
        // of the same name, and a key stored with a null value still returns null instead of
        // falling back.
        if (bundle != null && bundle.containsKey(name))
            return bundle.get(name);

        return super.get(name, start);
    }

    @Override // BaseFunction
    public String getClassName() {
        return "Bundle";
    }

    @Override // BaseFunction
    public String getDefaultMethod() {
        return null;
    }

    @Override // BaseFunction
    public Object getDefaultValue(Class<?> typeHint) {
        // Any type hint yields the JSON text, so string concatenation in a script sees the
        // bundle's JSON form.
        return toString();
    }

    @Override // BaseFunction
    public String getName() {
        return "Bundle";
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] params) {
        // The reference is bound to this wrapper and given the parameters before it is returned.
        ScriptDispatcher dispatch = new PropertyReference(name, this, null);
        dispatch.dispatch(params);
        return dispatch;
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        name = name.toLowerCase(Locale.US);
        // Yields null when no descriptor was recorded for the name, including keys added after
        // construction.
        if (typeInfo.containsKey(name))
            return (MethodSignature)typeInfo.get(name);

        return null;
    }

    @Override
    public Object Invoke(final String name, CallContext context, Object[] params) {
        String nameLower = name.toLowerCase(Locale.US);
        switch (context) {
            case GetProperty: {
                if (bundle == null)
                    return null;

                // Keys are compared in lower case, so two keys that differ only in case (for
                // example "a" and "A") make the result depend on keySet iteration order.
                for (String key : bundle.keySet()) {
                    if ((key.toLowerCase(Locale.US).compareTo(nameLower) == 0) && bundle.containsKey(key))
                        return bundle.get(key);
                }

                return null;
            }
            // Requires at least one parameter. Setting "QTY" when the bundle has "Qty" overwrites
            // "Qty" instead of adding a new key; if several keys match, the last one iterated is
            // used. With no match the name is used as given. Only String and Integer values are
            // stored; any other value leaves the bundle unchanged.
            case SetProperty: {
                //Descobrir caso exato a ser usado
                String realName = null;
                Set<String> keys = this.bundle.keySet();
                Object value = params[0];

                for (String key : keys) {
                    if (key.toLowerCase(Locale.US).compareTo(nameLower) == 0)
                        realName = key;
                }

                realName = (TextUtils.isEmpty(realName)) ? name : realName;
                if (value instanceof String)
                    this.bundle.putString(realName, (String)params[0]);

                else if (value instanceof Integer)
                    this.bundle.putInt(realName, (Integer)params[0]);

                return null;
            }
            default: {
                // Only property get and set are handled; every other call context throws.
                throw new UnsupportedOperationException(name + "(): Unsupported invoke type " + context);
            }
        }
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // String is tested before CharSequence, so Java strings get putString. Script numbers
        // usually arrive as Double. Method objects go to the function's own properties, reachable
        // through get's fallback. A null value matches no type test and is stored through
        // putSerializable; a value that is not Serializable makes that cast throw
        // ClassCastException.
        if (value instanceof String)
            this.bundle.putString(name, (String) value);

        else if (value instanceof CharSequence)
            this.bundle.putCharSequence(name, (CharSequence)value);

        else if (value instanceof Double)
            this.bundle.putDouble(name, (Double)value);

        else if (value instanceof Float)
            this.bundle.putFloat(name, (Float)value);

        else if (value instanceof Integer)
            this.bundle.putInt(name, (Integer)value);

        else if (value instanceof Long)
            this.bundle.putLong(name, (Long)value);

        else if (value instanceof Boolean)
            this.bundle.putBoolean(name, (Boolean)value);

        else if (value instanceof ScriptBundleWrapper)
            this.bundle.putBundle(name, ((ScriptBundleWrapper) value).getBundle());

        else if (value instanceof NativeArray) {
            NativeArray list = (NativeArray)value;
            // An empty script array is stored as an empty String[].
            if (list.isEmpty())
                this.bundle.putStringArray(name, new String[]{});

            else {
                // The element type is taken from the first non-null element. For [null, 2.5, 3]
                // that is Double 2.5, so the list becomes a double array. If it matches none of
                // the tested types, the key is left unchanged.
                Object first = null;
                for (int i = 0; i < list.size(); i++) {
                    first = list.get(i);
                    if (first != null)
                        break;
                }

                if (first instanceof CharSequence)
                    this.bundle.putStringArray(name, (String[]) JsConversions.toArrayOf(list, String[].class));

                else if (first instanceof Double)
                    this.bundle.putDoubleArray(name, JsConversions.toDoubleArray(list));

                else if (first instanceof Float)
                    this.bundle.putFloatArray(name, JsConversions.toFloatArray(list));

                else if (first instanceof Integer)
                    this.bundle.putIntArray(name, JsConversions.toIntArray(list));

                else if (first instanceof Boolean)
                    this.bundle.putBooleanArray(name, JsConversions.toBooleanArray(list));

                else if ((first instanceof Bundle) || (first instanceof ScriptBundleWrapper))
                    this.bundle.putParcelableArray(name, JsConversions.toBundleArray(list));
            }
        }
        else if ((value instanceof BaseFunctionJavaMethodWrapper) || (value instanceof Method))
            super.put(name, start, value);

        else if (bundle != null)
            bundle.putSerializable(name, (Serializable)value);

        else
            super.put(name, start, value);
    }

    @ScriptAllowed
    public ScriptBundleWrapper putArrayList(final Object... args) {
        final String callerName = "PutArrayList";

        Utils.checkArgCount(callerName, args, 2);
        String key = StringUtils.toStringOrDefault(args[0], null);
        Object value = args[1];

        if (TextUtils.isEmpty(key))
            throw new IllegalArgumentException(callerName + "(): Key cannot be null");

        if (value == null)
            throw new IllegalArgumentException(callerName + "(): Value cannot be null");

        if (value instanceof NativeArray) {
            NativeArray list = (NativeArray)value;
            Object first = firstNonNull(list);

            ArrayList arrayList;
            // An empty or all-null list becomes a String list. Bundle implements Parcelable, so
            // plain Bundles take the Parcelable branch. A list whose first non-null element is a
            // Double matches no branch, which leaves the key unchanged.
            if ((first == null) || (first instanceof String)) { // Null object, array vazio
                arrayList = JsConversions.toList(list, String.class);
                bundle.putStringArrayList(key, arrayList);
            }
            else if (first instanceof CharSequence) {
                arrayList = JsConversions.toList(list, CharSequence.class);
                bundle.putCharSequenceArrayList(key, arrayList);
            }
            else if (first instanceof Integer) {
                arrayList = JsConversions.toList(list, Integer.class);
                bundle.putIntegerArrayList(key, arrayList);
            }
            else if (first instanceof Parcelable) {
                arrayList = JsConversions.toList(list, Parcelable.class);
                bundle.putParcelableArrayList(key, arrayList);
            }
            else if (first instanceof ScriptBundleWrapper) {
                arrayList = JsConversions.toList(list, ScriptBundleWrapper.class);
                // Each wrapper is replaced by its underlying Bundle, so the stored list holds
                // Bundles rather than wrappers.
                ArrayList<Bundle> bundles = new ArrayList<>(arrayList.size());

                for (Object o : arrayList)
                    bundles.add(((ScriptBundleWrapper) o).getBundle());

                bundle.putParcelableArrayList(key, bundles);
            }
        }
        else {
            throw new IllegalArgumentException(callerName + "(): Unknown value of type " + value.getClass().getSimpleName());
        }

        return this;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        if (this.bundle == null)
            return new JSONObject().toString();

        // The same JSON text is returned by getDefaultValue.
        return JsonUtils.bundleToJson(this.bundle).toString();
    }
}
