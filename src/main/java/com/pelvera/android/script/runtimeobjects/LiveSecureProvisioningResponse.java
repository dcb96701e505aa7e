/*
 * Script-visible read-only record of five strings (database path, live package name, receiver, app
 * name and task id), set once in the constructor. They can be read through the IRuntimeObject
 * Invoke and GetPropertyManager path or as Rhino properties. Both routes end in getProperty, which
 * matches names case-insensitively and throws MemberNotFoundException for unknown ones. Each write
 * path throws, so the values never change after construction.
 */
package com.pelvera.android.script.runtimeobjects;

import androidx.annotation.Keep;

import invocation.CallContext;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import exceptions.MemberNotFoundException;
import app.script.ScriptDescriptor;
import script.vbs.PropertyReference;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

@Keep
public final class LiveSecureProvisioningResponse extends ScriptableObject implements
		IRuntimeObject {

	private static final String NAME = "LiveSecureProvisioningResponse";

	/**
	 * Keys are lower-case literals, matching the lower-casing in GetTypeInfo.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
	private final ScriptEnvironment runtime;

	private final String sDatabasePath;
	private final String sLivePackageName;
	private final String sLiveReceiver;
	private final String sAppName;
	private final String sIdTask;

	public LiveSecureProvisioningResponse(ScriptEnvironment runtime,
			String databasePath, String livePackageName, String liveReceiver,
			String appName, String idTask) {
		super();
		this.runtime = runtime;
		this.sDatabasePath = databasePath;
		this.sLivePackageName = livePackageName;
		this.sLiveReceiver = liveReceiver;
		this.sAppName = appName;
		this.sIdTask = idTask;
	}

	private static Map<String, MethodSignature> createTypeInfoData() {
		final Map<String, MethodSignature> map = new Hashtable<String, MethodSignature>();
		{
			ScriptDescriptor descriptor = new ScriptDescriptor("databasepath",
					StateConstants.secondState);
			map.put(descriptor.getName(), descriptor);
		}
		{
			ScriptDescriptor descriptor = new ScriptDescriptor(
					"livepackagename", StateConstants.secondState);
			map.put(descriptor.getName(), descriptor);
		}
		{
			ScriptDescriptor descriptor = new ScriptDescriptor("livereceiver",
					StateConstants.secondState);
			map.put(descriptor.getName(), descriptor);
		}
		{
			ScriptDescriptor descriptor = new ScriptDescriptor("appname",
					StateConstants.secondState);
			map.put(descriptor.getName(), descriptor);
		}
		{
			ScriptDescriptor descriptor = new ScriptDescriptor("idtask",
					StateConstants.secondState);
			map.put(descriptor.getName(), descriptor);
		}
		return map;
	}

	private Object getProperty(String propertyName) {
		// Matched case-insensitively: Invoke() passes lower-cased names
		switch (propertyName.toLowerCase(Locale.US)) {

		case "databasepath":
			return sDatabasePath;
		case "livepackagename":
			return sLivePackageName;
		case "livereceiver":
			return sLiveReceiver;
		case "appname":
			return sAppName;
		case "idtask":
			return sIdTask;
		}
		// The message text is in Spanish; callers may match on MemberNotFoundException but not on
		// this wording.
		throw new MemberNotFoundException("" + getName() + ": Propiedad "
				+ propertyName + " no implementada.");
	}

	@Override
	public final MethodSignature GetTypeInfo(String funcName) {
		final String name = funcName.toLowerCase(Locale.US);

		if (mapTypeInfo.containsKey(name))
			return mapTypeInfo.get(name);

		return null;
	}

	@Override
	public final ScriptDispatcher GetPropertyManager(String memberName, Object[] args) {
		final ScriptDispatcher rto = new PropertyReference(memberName, this,
				runtime);
		rto.dispatch(args);
		return rto;
	}

	@Override
	public String getDefaultMethod() {
		// No default method, signalled with null.
		return null;
	}

	@Override
	public final Object Invoke(String memberName, CallContext context,
			Object[] args) {
		final String name = memberName.toLowerCase(Locale.US);
		// Only GetProperty succeeds; SetProperty and Method always throw.
		switch (context) {
		case GetProperty:
			return getProperty(name);
		case SetProperty:

			throw new UnsupportedOperationException("Properties of object "
					+ getName() + " are read-only");
		case Method:
			throw new UnsupportedOperationException("Object " + getName()
					+ " has no methods");

		}
		// Reached only if CallContext has a constant not handled above.
		throw new IncompatibleClassChangeError();
	}

	@Override
	public final String getName() {
		return NAME;
	}

	@Override
	public final ScriptStack getScope() {
		return runtime.getStack();
	}

	@ScriptAllowed
	@Override
	public String toString() {

		return NAME;
	}

	@Override
	public String getClassName() {
		return NAME;
	}

	/**
	 * "AppName" resolves through getProperty; a name such as "foo" throws there and is looked up
	 * in ScriptableObject's own slots instead.
	 */
	@Override
	public Object get(String name, Scriptable start) {
		try {
			return getProperty(name);
		} catch (MemberNotFoundException any) {
			return super.get(name, start);
		}
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		throw new UnsupportedOperationException("Cannot set properties of object " + getName());
	}

	/**
	 * Plain Java accessors that skip the script lookup.
	 */
	public String getDatabasePath() {
		return sDatabasePath;
	}

	public String getLivePackageName() {
		return sLivePackageName;
	}

	public String getLiveReceiver() {
		return sLiveReceiver;
	}

	public String getAppName() {
		return sAppName;
	}

	public String getIdTask() {
		return sIdTask;
	}
}
