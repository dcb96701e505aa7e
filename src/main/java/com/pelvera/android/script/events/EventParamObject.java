/*
 * Base for event objects passed to scripts, holding the affected object, a target string and
 * optional data. Scripts reach members through the IRuntimeObject methods. GetTypeInfo looks names
 * up in a static map shared by this class and every subclass that registers into it. Invoke
 * returns target or scope, and GetPropertyManager caches one dispatcher per lowercased name.
 * appData must implement both ScriptEnvironment and IRuntimeObject, because several methods cast
 * it to those types.
 */
package com.pelvera.android.script.events;

import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptDispatcher;
import app.core.ScriptObject;
import app.core.ScriptStack;
import app.core.SourceParseException;
import app.core.StateConstants;
import app.script.ScriptDescriptor;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import invocation.CallContext;

import script.vbs.PropertyReference;

@Keep
@ScriptAllowed
public abstract class EventParamObject implements IRuntimeObject
{
	@ScriptAllowed
	public final IXoneObject objItem;

	@ScriptAllowed
	public final String target;

	@ScriptAllowed
	public Object data;

	/**
	 * This map is static and shared, so a descriptor that one subclass registers is visible to
	 * GetTypeInfo on every event type.
	 */
	protected static final Map<String,MethodSignature> mapTypeInfo;
	/**
	 * Keyed by lowercased property name; as a Hashtable it rejects null keys and values.
	 */
	protected final Map<String, ScriptDispatcher> propertyManagers = new Hashtable<>();
	protected final IXoneApp appData;

	public EventParamObject(IXoneApp appData, IXoneObject objItem, String target)
	{
		this(appData, objItem, target, null);
	}

	public EventParamObject(IXoneApp appData, IXoneObject objItem, String target, Object data)
	{
	    this.appData = appData;

		// Script wrappers are unwrapped to the underlying object
		if((objItem instanceof ScriptObject))
			this.objItem = ((ScriptObject)objItem).getXoneObject();
		else
			this.objItem = objItem;

		this.target = target;
		this.data = data;

	}

	private static Map<String, MethodSignature> createTypeInfoData()
	{
		Map<String, MethodSignature> mapRet = new Hashtable<>();
		ScriptDescriptor scriptDescriptor = new ScriptDescriptor("target", StateConstants.secondState);
		mapRet.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

		scriptDescriptor = new ScriptDescriptor("scope", StateConstants.secondState);
		mapRet.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

		return mapRet;

	}

	@Override
	public Object Invoke(String strItem, CallContext cx, Object[] args)
	{
		// For an unknown name, a parse error at the environment's current line is thrown only when
		// objItem is set; without an item the call returns null.
		switch (strItem.toLowerCase(Locale.US))
		{
			case "target":
				return target;

			case "scope":
				return objItem;

			default:
			{
				if(objItem != null)
					throw new SourceParseException("Function/Method/Property " + strItem + " not implemented", -1, ((ScriptEnvironment) appData).getCurrentLine());
			}
			break;
		}

		return null;
	}

	@Override
	public ScriptStack getScope()
	{
		return ((IRuntimeObject) appData).getScope();
	}

	@Override
	public MethodSignature GetTypeInfo(String strEvt)
	{
		String strEvtLc = strEvt.toLowerCase(Locale.US);
		if(mapTypeInfo.containsKey(strEvtLc))
			return mapTypeInfo.get(strEvtLc);

		return null;
	}

	@Override
	public Object GetPropertyManager(String strEvt, Object[] params)
	{
		// The first request for a name builds a PropertyReference, dispatches params to it and
		// caches it; later requests get the cached one without dispatching their new params.
		if(!propertyManagers.containsKey(strEvt.toLowerCase(Locale.US)))
		{
			GetTypeInfo(strEvt);
			ScriptDispatcher objMgr = new PropertyReference(strEvt, this, (ScriptEnvironment) appData);
			objMgr.dispatch(params);
			propertyManagers.put(strEvt.toLowerCase(Locale.US), objMgr);
			return objMgr;
		}

		return propertyManagers.get(strEvt.toLowerCase(Locale.US));
	}

	@Override
	public String getName()
	{
		return("EventObject");
	}

	@Override
	public String getDefaultMethod()
	{
		return("target");
	}

	static
	{
		mapTypeInfo = createTypeInfoData();
	}

	/**
	 * Returns an empty string when there is no target and no item; each part starts with a newline
	 * so subclasses can append it after their own text.
	 */
	@Override
	@ScriptAllowed
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(target))
		{
			sb.append("\nTarget: ");
			sb.append(target);
		}

		if(objItem != null)
		{
			sb.append("\nData object: ");
			sb.append(objItem);
		}

		return sb.toString();
	}

}
