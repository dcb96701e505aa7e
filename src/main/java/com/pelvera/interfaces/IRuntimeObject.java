package com.pelvera.interfaces;

import androidx.annotation.Keep;

import invocation.CallContext;

import app.core.ScriptStack;
import app.core.MethodSignature;

@Keep
public interface IRuntimeObject {
	String getDefaultMethod();

	/**
	 * Returns the object name as it is as referenced in the VBScript.
	 */
	String getName();
	
	Object Invoke(String name, CallContext cc, Object[] params);
	
	Object GetPropertyManager(String propertyName, Object[] params);

	MethodSignature GetTypeInfo(String name);

	ScriptStack getScope();
}
