package com.pelvera.interfaces;

import app.script.ScriptSpec;

import androidx.annotation.Keep;

import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
@Keep
public interface IBindable {

	/**
	 * Binds a give source to event names with name pattern [objectname]_[eventname]. 
	 * @param sSource
	 */
	void bindJava(boolean hasToBeRecursive,Object ... sSource);
	
	
	/**
	 * Binds a give source to event names with name pattern [objectname]_[eventname]. 
	 * @param sSource
	 */
	void bind(boolean hasToBeRecursive,Object ... sSource);
	
	/**
	 * Binds a given script block to event names with name pattern [objectname]_[eventname]. 
	 * @param sScript Script code to bind.
	 */
	void bindVbscript(boolean hasToBeRecursive,String sEventName, String sScript, String sName);

	// The two overloads differ only by the extra sSub argument.
	List<ScriptSpec> getEventCallback(String sEvent);
	List<ScriptSpec> getEventCallback(String sEvent, String sSub);
}
