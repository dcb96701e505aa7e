/*
 * Collects named column values from script code and turns them into a single-row MatrixCursor,
 * with the caller's package name carried alongside. columnNames and values are parallel lists that
 * add keeps in step.
 */
package com.pelvera.android.framework.runtimeobjects;

import android.database.MatrixCursor;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;

@ScriptAllowed
public final class DataProviderResult extends BaseFunction
{
	public final List<String> columnNames;
	public final List<Object> values;
	public final String callingPackageName;
	
	//---------------------------------------------------------------------------------------
	public DataProviderResult(String callingPackageName)
	{
		this.columnNames = new ArrayList<>();
		this.values = new ArrayList<>();
		this.callingPackageName = callingPackageName;
		
		XOneJavascript.addFunctions(this);
	}
	
	//---------------------------------------------------------------------------------------
	public MatrixCursor toCursor()
	{
		// Column i gets values[i]: add("id", 7).add("name", "x") yields columns id and name and
		// one row holding 7 and "x". With no add calls the cursor has no columns and one empty
		// row.
		final MatrixCursor c = new MatrixCursor(columnNames.toArray(new String[0]), 1);
		c.addRow(values.toArray(new Object[0]));
		
		return c;
	}
	
	//---------------------------------------------------------------------------------------
	/**
	 * 
	 * @param col Column name
	 * @param value Column value
	 */
	@ScriptAllowed
	public DataProviderResult add(String col, Object value)
	{
		// Duplicate column names are accepted and kept in order. Both lists grow together, so the
		// row length in toCursor matches its column count.
		columnNames.add(col);
		values.add(value);
		
		return this;
	}
	
	//---------------------------------------------------------------------------------------
	/**
	 * 
	 * @return Calling package name.
	 */
	@ScriptAllowed
	public String getCallingPackageName()
	{
		return callingPackageName;
	}
}
