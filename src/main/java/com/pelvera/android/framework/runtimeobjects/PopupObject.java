/*
 * Wraps either a Dialog or a PopupWindow with its anchor view so script code can show, dismiss,
 * update, refresh and read it. References are weak, so once the dialog, window or anchor is
 * collected, the methods do nothing. show and dismiss try the dialog first and fall back to the
 * window, while getDataObject, refresh and update act only on the window. UI calls are handed to
 * TaskExecutors.submitRunnable or View.post rather than run inline.
 */
package com.pelvera.android.framework.runtimeobjects;

import app.javascript.ScriptUtils;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskExecutors;

import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import android.app.Dialog;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

/**
 * 
 * Popups objects
 *
 */
@ScriptAllowed
public final class PopupObject extends BaseFunction
{
	/**
	 * Null when built from a PopupWindow, while windowRef and anchorRef are null when built from a
	 * Dialog, hence the null checks before every get.
	 */
	public final WeakReference<Dialog> dialogRef;
	public final WeakReference<PopupWindow> windowRef;
	public final WeakReference<View> anchorRef;
	
	//------------------------------------------------------------------------------------------------------
	public PopupObject(final Dialog dialog)
	{
		this.dialogRef = new WeakReference<>(dialog);
		this.windowRef = null;
		this.anchorRef = null;
		
		XOneJavascript.addFunctions(this);
	}
	
	//------------------------------------------------------------------------------------------------------
	public PopupObject(final PopupWindow window, final View anchor)
	{
		this.dialogRef = null;
		this.windowRef = new WeakReference<PopupWindow>(window);
		this.anchorRef = new WeakReference<View>(anchor);
		
		XOneJavascript.addFunctions(this);
	}
	
	//------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * Close popup
	 *
	 */
	@ScriptAllowed
	public void dismiss()
	{
		// While the dialog is reachable only it is dismissed; the window branch serves
		// window-based popups.
		final Dialog dialog = dialogRef != null	?
				dialogRef.get()		:	null;
				
		if(dialog != null)
		{
			TaskExecutors.submitRunnable(() -> {dialog.dismiss();});
			return;
		}
		
		final PopupWindow popup = (windowRef		!= null			?
										windowRef.get()				: 
											null);
			
		if(popup == null)
			return;
			
		TaskExecutors.submitRunnable(() -> { popup.dismiss();});
	}
	
	//------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * Gets the data object
	 *
	 */
	@ScriptAllowed
	public IXoneObject getDataObject()
	{
		final PopupWindow popup = (windowRef		!= null			?
									windowRef.get()				: 
										null);

		if(popup == null)
			return null;
		
		final View v = popup.getContentView();
		
		// Returns null for dialog-based popups and for windows whose content is not an
		// EditFramePage.
		if(v instanceof EditFramePage)
			return ((EditFramePage)v).getDataObject();
		else
			return null;
	}
	
	//------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * Refresh popup. Optionally pass the fields to refresh.
	 */
	@ScriptAllowed
	public void refresh(Object... fields)
	{
		// Arguments are converted to strings; nulls and empty strings are dropped and duplicates
		// collapse, so refresh("name", "", "name") collects just name, and no arguments give an
		// empty set.
		final Set<String> f = new HashSet<String>();
		
		if(fields != null)
		{
			for(Object field : fields)
			{
				final String fieldStr = StringUtils.safeToString(field, null);
				
				if(!TextUtils.isEmpty(fieldStr))
					f.add(fieldStr);
			}
		}
		
		final PopupWindow popup = (windowRef		!= null			?
				windowRef.get()				: 
					null);
					
		if(popup == null)
			return;
		
		final View v = popup.getContentView();
		
		if(!(v instanceof EditFramePage))
			return;
		
		final EditFramePage page = (EditFramePage)v;
		
		// View.post runs the refresh on the page's UI thread. Errors go to the page's own handler,
		// since the script caller has already returned.
		page.post(() -> {
			try
			{
				page.refreshFrame(100, f, true, 100, 100, false);
			}
			catch (Exception e)
			{
				page.handleError(e);
			}});
	}
	
	//------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * Shows the popup
	 */
	@ScriptAllowed
	public void show()
	{
		final Dialog dialog = dialogRef != null	?
				dialogRef.get()		:	null;
				
		if(dialog != null)
		{
			TaskExecutors.submitRunnable(() -> { dialog.show();});
			return;
		}
		
		final PopupWindow popup = (windowRef		!= null			?
										windowRef.get()				: 
											null);
	
		final View anchor = (anchorRef		!= null			?
				anchorRef.get()				: 
					null);									
									
		// A window popup is shown only when both the window and its anchor are still reachable; it
		// drops below the anchor with no offset.
		if(popup == null	||
		   anchor == null)
			return;
		
		TaskExecutors.submitRunnable(() -> { popup.showAsDropDown(anchor, 0, 0, Gravity.CENTER);});
	}
	
	//------------------------------------------------------------------------------------------------------
	@ScriptAllowed
	public void update(Object... args)
	{
		Utils.checkArgsPresent("Update", args);
		Utils.checkArgCount("Update", args, 1);
		
		// The first argument must be a script object or the cast throws ClassCastException.
		// Missing x and y default to 0 and force to false.
		final NativeObject jsObject = (NativeObject)args[0];
		final int x = ScriptUtils.getIntOr(jsObject, "x", 0);
		final int y = ScriptUtils.getIntOr(jsObject, "y", 0);
		final boolean force = ScriptUtils.getBoolean(jsObject, "force", false);
		
		final PopupWindow popup = (windowRef		!= null			?
										windowRef.get()				: 
											null);
		
		if(popup == null)
			return;
		
		// Width and height are read from the popup when the task runs, so only the position
		// changes.
		TaskExecutors.submitRunnable(() -> { popup.update(x, y, popup.getWidth(), popup.getHeight(), force);});
	}
	
	//------------------------------------------------------------------------------------------------------
}
