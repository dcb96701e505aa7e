/*
 * Gives scripts payment provider objects chosen by name, and lets them override the static
 * packageName field of TPVVConfiguration through reflection. The constructor keeps the application
 * context and registers the object's script methods through XOneJavascript.addFunctions.
 * getProvider lowercases the requested name and builds a new provider with that context on every
 * call, so no instance is cached or shared. Every IRuntimeObject lookup and invoke method throws
 * UnsupportedOperationException, so only the methods registered through addFunctions can be used.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.PaymentProvider;

import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;

import java.lang.reflect.Field;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;

import app.core.ScriptStack;
import app.core.MethodSignature;
import invocation.CallContext;

@ScriptAllowed
@Keep
public final class PaymentManager extends BaseFunction implements IRuntimeObject {
	private final Context context;

	public PaymentManager(Context iContext) {
		// The application-level context outlives any single activity, so providers created later
		// from it do not tie their lifetime to whatever screen built this object.
		context = iContext.getApplicationContext();

		XOneJavascript.addFunctions(this);
	}

	@Override
	public Object GetPropertyManager(String sProp, Object[] args) {
		// The same exception is thrown from getDefaultMethod, getName, GetTypeInfo, Invoke and
		// getScope, so the name-based dispatch path has no working entry for this object.
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public MethodSignature GetTypeInfo(String sMethod) {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public Object Invoke(String sMethod, CallContext frame, Object[] args) {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public String getDefaultMethod() {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	/**
	 * Gets a payment provider instance by its name
	 * @param aArgs Array of parameters
	 */
	@ScriptAllowed
	public PaymentProvider getProvider(Object... aArgs) {
		final String sMethod = "GetProvider";

		// Exactly one argument is required; any other count stops here before the name is read.
		Utils.checkArgCount(sMethod, aArgs, 1);

		final String sProvider = StringUtils.toStr(aArgs[0]);
		if(TextUtils.isEmpty(sProvider)) {
			throw new IllegalArgumentException(sMethod + "(): Empty provider argument");
		}

		// Matching ignores case, so "LorlaVan" and "LORLAVAN" select the same provider. Locale.US
		// keeps the lowercasing independent of the device language.
		final String sProviderLower = sProvider.toLowerCase(Locale.US);

		switch (sProviderLower) {
			case "lorlavan":
				// A fresh provider is built on each call, so two calls with the same name return
				// separate, independent instances.
				return new LorlaVanProvider(context);

			case "googlepay":
				return new GooglePayProvider(context);

			default:
				// The message shows the lowercased form, so input "GooglePAY2" is reported as
				// "googlepay2".
				throw new IllegalArgumentException("Unknown payment provider: " + sProviderLower);
		}
	}

	@Override
	public ScriptStack getScope() {
		throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
	}

	/**
	 * Sets the customized {@code packageName} for lorlavan provider internal use
	 * @param aArgs Array of parameters
	 */
	@ScriptAllowed
	public void setPackageName(Object... aArgs) {
		final String sMethod = "SetPackageName";

		Utils.checkArgCount(sMethod, aArgs, 1);

		// With a null fallback, a missing or null argument reaches the empty check below and is
		// rejected with the same message as an empty string.
		final String sPackageName = StringUtils.toStrOr(aArgs[0], null);
		if(TextUtils.isEmpty(sPackageName)) {
			throw new IllegalArgumentException(sMethod + "(): Empty package name");
		}

		// The field is found by name at runtime rather than referenced directly; if the lookup
		// returns null, nothing is changed and the call fails.
		final Field oField = Reflect.findField(TPVVConfiguration.class, "packageName");
		if(oField == null) {
			throw new IllegalStateException(sMethod + "(): Method not found");
		}

		try {
			// Passing null as the target of Field.set works only for a static field, so the new
			// value applies to every later TPVVConfiguration use in the process, not to one
			// provider instance.
			oField.set(null, sPackageName);
		} catch (IllegalAccessException e) {
			// The checked IllegalAccessException is rethrown through Throwables.propagate so the
			// script caller sees the failure.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * toString. Object definition
	 * @return String
	 */
	@Override
	@ScriptAllowed
	public String toString() {
		return "PaymentManager";
	}
}
