/*
 * Shows a multi-level expandable tree of collection objects inside a RecyclerView and turns row
 * clicks, long clicks, focus changes and check changes into edits, script nodes and events on
 * those objects. createView must run first: it sizes the view, builds one CollectionCellSize per
 * depth by following each collection's child-contents link (collectLevels), then creates the
 * ExpandItemAdapter, the EditInRowEvents handler and a PrepareTask. Load tasks enter through the
 * static refresh* methods into loadNodeData. loadNodeData builds TreeNodes off the main thread,
 * then hands a new root or a reloaded branch to the adapter on the main executor. selectedNode and
 * selectedItemView hold the current selection: click and selection code writes them, and the
 * script-callable toggle, expand, collapse and invoke methods read them.
 */
package com.pelvera.android.framework.views.multilevelexpand;


import app.events.EventArg;

import app.expand.view.ExpandItemAdapter;
import app.expand.view.ExpandTask;
import app.expand.view.ItemLoadTask;
import app.expand.view.PrepareTask;
import app.expand.view.RefreshTask;
import app.expand.view.ResetTask;
import app.expand.view.SelectTask;

import app.image.ViewLayoutHelper;

import app.javascript.ScriptUtils;

import app.page.PageSource;
import app.layout.ViewLayout;

import app.list.FieldRegistry;
import app.list.ItemLookup;
import app.list.ListItemCache;

import app.messaging.MessageDispatcher;

import app.script.ScriptSpec;

import app.sound.SoundManager;

import app.style.BoxStyle;
import app.style.FieldStyle;
import app.style.ViewStyler;

import app.task2.ExecuteNodeTask;

import app.task3.CallbackJob;
import app.task3.TaskExecutors;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.dispatch.EditInRowEvents;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.FlagHolder;
import app.core.ListPagingView;
import app.core.PropertyNamed;
import app.core.ScriptCaller;
import app.core.ScriptObject;
import app.core.SelectableContainer;
import app.core.WebViewHost;
import app.core.XmlNode;
import app.core.XmlNodeList;

import androidx.core.view.NestedScrollingChildHelper;

import ui.tree.CollectionCellSize;
import ui.tree.TreeNode;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
public final class XOneMultiLevelExpandView extends LinearLayout implements
		IXoneView, WebViewHost, SelectableContainer, ScriptCaller, FlagHolder {

	/**
	 * Always a BoxStyle once createView or Refresh has run: a passed-in BoxStyle is kept, anything
	 * else is replaced by one built from the data object and the page properties.
	 */
	public PropertyNamed cssItem;
	/**
	 * Owner object whose contentsName collection supplies the rows; in Refresh a ListItemCache
	 * passed in is replaced by the real object it stands for.
	 */
	public IXoneObject dataObject;
	/**
	 * Enclosing host; scroll positions are read by casting it to View, so it must be a View, and
	 * several WebViewHost calls are forwarded to it.
	 */
	public WebViewHost host;
	/**
	 * Name of this view's own property in the page layout, taken from the page source in
	 * createView; getPropertyValue reads its attributes and it becomes the view tag.
	 */
	public String propName;
	public RecyclerView recyclerView;
	public ExpandItemAdapter adapter;

	/**
	 * Value of the "contents" attribute: the name of the collection under dataObject that feeds
	 * the root level and row lookups.
	 */
	public String contentsName;

	/**
	 * One CollectionCellSize per tree depth, index 0 being the root collection; loadChildren uses
	 * a parent node's depth as the index into this list.
	 */
	public List levels;

	/**
	 * Node last matched to a selected view or toggled; the reload-selection tasks and the script
	 * methods ToggleSelected, ExpandSelected and CollapseSelected act on it.
	 */
	public TreeNode selectedNode;
	/**
	 * Value of the "autosave" attribute, default false; it decides whether edits are saved, and
	 * isChanged reports it.
	 */
	public boolean autoSave;
	/**
	 * Set only at the end of a createView that was not cut short by a hidden property; Refresh
	 * calls createView again while it is false.
	 */
	public boolean created;

	/**
	 * Space offered by the parent; applySizeLayout resolves percentage sizes against it.
	 */
	public int availableWidth;
	public int availableHeight;
	public int spacingX;
	public int spacingY;
	public int marginX;
	public int marginY;

	/**
	 * Resolved size of this view; collectLevels passes it to every CollectionCellSize, so sizing
	 * must happen before the levels are built.
	 */
	public int viewWidth;
	public int viewHeight;

	/**
	 * Row view most recently passed to setItemSelected; getSelectedObject and getSelectedProperty
	 * derive the current target from it.
	 */
	public View selectedItemView;
	/**
	 * Created in createView; click paths that need it do nothing when it is still null.
	 */
	public EditInRowEvents eventHandler;
	/**
	 * UI handler taken from the host in createView; script nodes for ordinary fields and error
	 * messages are posted through it.
	 */
	public Handler uiHandler;

	public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

	public XOneMultiLevelExpandView(Context context) {
		super(context);
	}

	/**
	 * Resolves the "width" and "height" attributes, each defaulting to "100%", against the
	 * available space, then sets layout params reduced by the margin percentages.
	 */
	private void applySizeLayout() {
		int versionCode = getApp().getVersionCode();
		int stackSize = getApp().getStackSize();

		String width = getPropertyValue("width");
		String height = getPropertyValue("height");

		if (TextUtils.isEmpty(width)) {
			width = "100%";
		}

		if (TextUtils.isEmpty(height)) {
			height = "100%";
		}

		Context ctx = (Context) getApp();
		viewWidth = Utils.parseSizeScaled(ctx, width, versionCode,
				availableWidth, spacingX);
		viewHeight = Utils.parseSizeScaled(ctx, height, stackSize,
				availableHeight, spacingY);

		// Height is capped to the available space: with availableHeight 800 and a height that
		// resolves to 1000, viewHeight becomes 800.
		if (viewHeight > availableHeight) {
			viewHeight = availableHeight;
		}

		// A width that resolves to zero or less falls back to the full available width.
		if (viewWidth <= 0) {
			viewWidth = Utils.parseSizeScaled(ctx, "100%", versionCode,
					availableWidth, spacingX);
		}

		ViewGroup.LayoutParams ll = getLayoutParams();
		// No layout params exist yet before the view is added to a parent, so margin-aware params
		// are created with the same scaled sizes.
		if (ll == null) {
			ll = new MarginLayoutParams(Utils.scaleByPercent(viewWidth, marginX),
					Utils.scaleByPercent(viewHeight, marginY));
		} else {
			ll.width = Utils.scaleByPercent(viewWidth, marginX);
			ll.height = Utils.scaleByPercent(viewHeight, marginY);
		}

		setLayoutParams(ll);
	}

	/**
	 * Group Item Click Listener
	 */

	@Override
	public void onClick(final View view) {
		// Buttons in multi-level mode select their node and go to the event handler. Other
		// IXoneView rows run the method property named by their tag. The field edit button opens
		// the field editor after pending changes are flushed, and any other view becomes a row
		// event. A button that is not in multi-level mode, or that has no handler yet, gets no
		// action. All exceptions go to showError.
		try {
			if (view instanceof XOneButton) {
				XOneButton xOneButton = (XOneButton) view;

				if (adapter.isMultiLevel()) {
					setSelectedTreeNode(view);
					if (eventHandler != null) {
						IXoneObject obj = xOneButton
								.getDataObject();
						// The handler receives the underlying object, not its script wrapper.
						if (obj instanceof ScriptObject)
							obj = ((ScriptObject) obj).getXoneObject();
						// The host's scroll offsets go with the click so the screen can return to
						// the same place.
						int scrollX = ((View) host).getScrollX();
						int scrollY = ((View) host).getScrollY();
						eventHandler.handleClick(obj, null, xOneButton, scrollX,
								scrollY);
						return;
					} 
				}
			} else if (view instanceof IXoneView) {
				if (adapter.isMultiLevel()) {
					// The row key may be a String name or an Integer index; dispatchViewMethod
					// handles both.
					Object parentId = XoneBaseActivity.getViewObjectId(view);

					if (parentId != null) {
						dispatchViewMethod(parentId, (String) view.getTag(), view);
						return;
					}
				}
			} else if (view.getId() == ViewIds.fieldEditButton) {
				final XoneBaseActivity activity = getBaseActivity();
				// The edit button sits inside a field view: that parent supplies the data object,
				// and the parent's tag is the field name.
				final IXoneObject dataObject = ((IXoneView) ((View) view.getParent()))
						.getDataObject();
				final IXoneObject objectToSelect = (dataObject instanceof ScriptObject
						)  ? ((ScriptObject) dataObject).getXoneObject()
						: dataObject;
				final String fieldName = (String) ((View) view.getParent()).getTag();

				// Pending changes are flushed in doInBackground; onSuccess then clears the row
				// selection, saves the scroll position and starts editing the field.
				CallbackJob quickOperationJob =  new CallbackJob(new CallbackJob.Callback() {
					@Override
					public void onStart() {
					}


					@Override
					public void onSuccess() {
						View parentView = Utils.findAncestorById(view, ViewIds.rowLayout);

						// Without an enclosing row layout the editor is not opened.
						if (parentView == null) 
							return;

						setItemSelected(parentView, false);

						int scrollX = ((View) host).getScrollX();
						int scrollY = ((View) host).getScrollY();

						activity.saveScrollPosition(scrollX, scrollY);

						activity.startFieldEdit(fieldName, objectToSelect);
					}

					@Override
					public void doInBackground() throws InterruptedException, ParseException {

						activity.flushPendingChanges();
					}

					@Override
					public void onError(Exception e) {
						MessageDispatcher.postErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
					}
				});

				quickOperationJob.runParallel();

			} else if (adapter.isMultiLevel() && eventHandler != null) {

				int scrollX = ((View) host).getScrollX();
				int scrollY = ((View) host).getScrollY();

				eventHandler.handleRowEvent(dataObject, this, contentsName, view, scrollX,
						scrollY);
			}
		} catch (Exception ex) {
			showError(ex);
		}
	}

	private XoneBaseActivity getBaseActivity() {
		// The context must be a XoneBaseActivity; any other context makes this cast throw.
		return (XoneBaseActivity) getContext();
	}

	private AppContext getApp() {
		return ((AppContext) getContext().getApplicationContext());
	}

	/**
	 * Runs the method property of the object behind the clicked view.
	 */
	private void dispatchViewMethod(
			Object containerKey, String methodName, View v) {
		// Looks up the row object by name or index, reads the "method" attribute of the field
		// methodName, and runs the node named inside an executenode(...) or fireevent(...) call;
		// any other text is ignored.
		final XoneBaseActivity activity = getBaseActivity();
		IXoneCollection contents = getContents();
		IXoneObject container = null;

		if (containerKey instanceof String) {
			container = findObjectOrNull(contents, (String)containerKey);
		} else {
			// A key that is not a String is cast to Integer, and this lookup is outside the try,
			// so its failures reach the caller's catch.
			container = contents.get(((Integer) containerKey).intValue());
		}

		try {
			// A missing row or field name leaves the click without effect.
			if (container == null || StringUtils.isEmpty(methodName)) {
				return;
			}

			String methodToExecute = container.FieldPropertyValue(methodName,
					"method");

			if (StringUtils.isEmpty(methodToExecute)) {
				return;
			}

			// Trimming lets leading spaces still match the prefix test below.
			methodToExecute = methodToExecute.trim();

			//handle executenode calls
			if (methodToExecute.toLowerCase(Locale.US).startsWith("executenode")) {
				final int firstParen = methodToExecute.indexOf("(");
				final int lastParen = methodToExecute.lastIndexOf(")");

				// "executenode" has 11 characters, so the first parenthesis must come after them:
				// for "executenode(save)" firstParen is 11 and lastParen 16, which leaves the node
				// name "save".
				if (firstParen > 10 && firstParen < lastParen) {
					methodToExecute = methodToExecute.substring(firstParen + 1,
							lastParen);
					if (!StringUtils.isEmpty(methodToExecute)) {
						// A node name the row's layout does not know raises an error, which the
						// catch below posts as a message.
						if (ItemLookup.getItemProperty(container, contentsName, methodToExecute) == null) {
							throw new IllegalArgumentException("Error, node " + methodToExecute + " not found");
						}

						//check for buttons, from buttonGrid
						if (!(v instanceof XOneButton)) {
							//Run a normal node for regular fields
							new ExecuteNodeTask.Builder().activity(activity)
							.target(container)
							.methodName(methodToExecute)
							.handler(uiHandler)
							.build()
							.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						} else {
							//Run a node with button event for buttons in buttonGrid
							if (!StringUtils.isEmpty(methodToExecute)) {
								// Grid buttons use the activity's handler instead of uiHandler and
								// pass the view as the button; both kinds run on the serial
								// executor, so nodes run in click order.
								new ExecuteNodeTask.Builder().activity(activity)
								.target(container)
								.methodName(methodToExecute)
								.handler(activity.getHandler())
								.button((Button) v)
								.build()
								.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
							}
						}
					}
				}
			} else {
				//handle fireevent calls
				if (methodToExecute.toLowerCase(Locale.US).startsWith("fireevent")) { 
					final int firstParen = methodToExecute.indexOf("(");
					final int lastParen = methodToExecute.lastIndexOf(")");

					// "fireevent" has 9 characters: for "fireevent(refresh)" firstParen is 9, and
					// the text between the parentheses is run with the host's activity and
					// handler.
					if (firstParen > 8 && firstParen < lastParen) {
						methodToExecute = methodToExecute.substring(firstParen + 1,
								lastParen);
						if (!StringUtils.isEmpty(methodToExecute)) {
							//run the node with the host's activity and handler
							new ExecuteNodeTask.Builder().activity(host.getXoneActivity())
							.target(container)
							.methodName(methodToExecute)
							.handler(host.getUiHandler())
							.build()
							.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Failures are posted as error messages through uiHandler instead of being rethrown to
			// the click listener.
			MessageDispatcher.postErrorMessage(uiHandler, "", ex,
					container.getOwnerApp());
			return;
		}
	}

	private static IXoneObject findObjectOrNull(IXoneCollection contents, String name) {
		// A failed name lookup counts as no row, so dispatchViewMethod simply returns.
		try {
			return contents.get(name);
		} catch (Exception e) {
			return null;
		}
	}

	private IXoneCollection getContents() {
		// Checked failures of the lookup come back unchecked through Throwables.propagate.
		try {
			return dataObject.Contents(contentsName);
		} catch (Exception ex) {
			throw Throwables.propagate(ex);
		}
	}

	public final String getPropertyValue(String name) {
		// Reads an attribute of this view's own property; propName and dataObject must already be
		// set, which createView does before its first call.
		try {
			return dataObject.FieldPropertyValue(propName, name);
		} catch (Exception ex) {
			throw Throwables.propagate(ex);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// field long click, group long click handled here
		final XOneButton button;

		// Only a button in multi-level mode with an event handler is handled: the long click is
		// then consumed with true even if onSuccess later finds nothing to run. Every other view
		// returns false.
		try{
			if (view instanceof XOneButton) {
				button = (XOneButton) view;
				
				if (!adapter.isMultiLevel()) {
					return false;
				}
	
				setSelectedTreeNode(view);
	
				if (eventHandler == null) {
					return false;
				}
	
				IXoneObject dataObject = button.getDataObject();
				if (dataObject instanceof ScriptObject)
					dataObject = ((ScriptObject) dataObject).getXoneObject();
	
				final IXoneObject objectToSelect = dataObject;
				final int scrollX = ((View) host).getScrollX();
				final int scrollY = ((View) host).getScrollY();
				final XoneBaseActivity activity = getBaseActivity();
	
				final String tag = (String) button.getTag();
	
				// Focus is removed from whichever view in the window holds it before the job
				// flushes pending changes.
				View rootView = button.getRootView();
	
				if (rootView != null) {
					View v = rootView.findFocus();
					if (v != null) {
						v.clearFocus();
					}
				}

				// Further clicks on the button are blocked while the job runs. Every path that
				// starts no task re-enables it.
				button.setClickable(false);

				CallbackJob unselectOjbectJob = new CallbackJob(new CallbackJob.Callback() {
					@Override
					public void onStart() {
					}

	
					@Override
					public void onSuccess () {
						// A button without a tag has no field to select, so it is simply
						// re-enabled.
						if (StringUtils.isEmpty(tag)) {
							button.setClickable(true);
							return;
						}
	
						if (objectToSelect == null) {
							Utils.logLine("XOneAndroidFramework", "EditInRowEvents onClick(): Empty data object");
							button.setClickable(true);
							return;
						}
						// The previously selected view's soft input is updated before the
						// selection moves to this button.
						if (activity.getSelectedView() != null)
							XOneContentPager.updateSoftInput(activity.getSelectedView(), objectToSelect, tag);
	
						activity.setSelectedProperty(tag);
						activity.setSelectedView(button);
	
						activity.saveScrollPosition(scrollX, scrollY);
						SoundManager.playFile(button.getSound());
	
						// Only callbacks registered for "onlongclick" on this tag run; with none,
						// the button is re-enabled and nothing else happens.
						List<ScriptSpec>callbackList = objectToSelect.getEventCallback("onlongclick", tag);
	
						if (callbackList == null) {
							button.setClickable(true);
							return;
						}
	
						// The event object is passed to the callbacks as a single argument named
						// "e".
						EventOnClick clickEvent = 
								new EventOnClick(objectToSelect.getOwnerApp(), objectToSelect, tag);
	
						Object[] args = new Object[1];
						args[0] = new EventArg("e", clickEvent);
	
						EventCallbackTask task = 
								new EventCallbackTask.Builder().setActivity(activity).setDataObject(objectToSelect)
								.setHandler(activity.getHandler()).setEventHolders(callbackList).setArguments(args)
								.setButton(button).build();
	
						// The button is handed to the task and is not re-enabled here.
						task.runSeriallyAsyncTask();
					}
	
					@Override
					public void onError (Exception ex) {
						// A failed flush re-enables the button before the error is posted.
						button.setClickable(true);
						MessageDispatcher.postErrorMessage(activity.getHandler(), "", ex, xoneApp.getAppData());
					}
	
					@Override
					public void doInBackground() throws InterruptedException, ParseException {
						activity.flushPendingChanges();
					}
				});
				
				unselectOjbectJob.runParallel();
				return true;
			} 
		} catch (Exception exc) {
			showError(exc);
		}
		
		
		return false;
	}

	@Override
	public void onFocusChange(final View view, boolean hasFocus) {
		try {
			// Focus changes are ignored while the activity closes and outside multi-level mode.
			if (host.getXoneActivity().isClosing() || !adapter.isMultiLevel()) {
				return;
			}

			int scrollX = ((View) host).getScrollX();
			int scrollY = ((View) host).getScrollY();
			final XoneBaseActivity activity = getBaseActivity();
			final IXoneObject object = XoneBaseActivity.findDataObjectForView(view);

			if (object == null) {
				Utils.logLine("XOnePerformanceTests", "No data object in EditInRowEvents.onFocusChange()");
				return;
			}

			if (view.getId() == ViewIds.textEdit) {
				// A row text field finds its field name through the row tag; a property editor,
				// further down, uses its own tag.
				final String fieldName = EditInRowEvents.getRowTag(view);
				FieldStyle fieldStyle = new FieldStyle(object, fieldName, 1);

				if (!hasFocus) {
					// The text is read now, on the UI thread; the background job only gets the
					// copied value.
					final String value = ((EditText) view).getText().toString();
					ViewStyler.applyFocusStyle(getContext(), (EditText) view, fieldStyle, false);

					// store the edited value in the background
					new CallbackJob(new CallbackJob.Callback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess() {
						}

						@Override
						public void doInBackground() {
							IXoneObject wrappedObject;
							if (object instanceof ScriptObject) {
								wrappedObject = ((ScriptObject) object).getXoneObject();
							} else {
								wrappedObject = null;
							}
							activity.setFieldValue(object, fieldName, new String[]{value}, false);
							if (XOneMultiLevelExpandView.this.isChanged()) {
								object.Save();
								if (wrappedObject != null) {
									activity.setFieldValue(wrappedObject, fieldName, new String[]{value}, false);
									wrappedObject.Save();
								}
							}
						}

						@Override
						public void onError(Exception ex) {
							activity.logError(ex);
						}
					}).runSeriallyAsyncTask();
					return;
				}

				// Boolean.parseBoolean accepts only "true" in any letter case, so any other value
				// of "clear-on-edit" keeps the text.
				if (Boolean.parseBoolean(object.FieldPropertyValue(fieldName, "clear-on-edit"))) {
					EditText editText = (EditText) view;
					// The listener is detached while the text is cleared and then reattached to
					// this view.
					editText.setOnFocusChangeListener(null);
					editText.setText("");
					editText.setOnFocusChangeListener(this);
				}
				// Gaining focus makes this field the activity's selected property, clears its
				// selected view and keeps the scroll position.
				activity.setSelectedProperty(fieldName);
				activity.setSelectedView(null);
				activity.saveScrollPosition(scrollX, scrollY);
				ViewStyler.applyFocusStyle(getContext(), (EditText) view, fieldStyle, true);
				return;
			}

			if (view.getId() == ViewIds.propertyEdit) {
				String tag = (String) view.getTag();
				FieldStyle fieldStyle = new FieldStyle(object, tag, 1);
				if (hasFocus) {
					activity.setSelectedProperty(tag);
					activity.setSelectedView(null);
					activity.saveScrollPosition(scrollX, scrollY);
					ViewStyler.applyFocusStyle(getContext(), (EditText) view, fieldStyle, true);
					return;
				}
				ViewStyler.applyFocusStyle(getContext(), (EditText) view, fieldStyle, false);
			}
		} catch (Exception ex) {
			showError(ex);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The row is marked selected first, because invokeArray reads the selection to choose its
		// target object and property.
		if (!adapter.isMultiLevel()) {
			return;
		}
		setItemSelected(button, false);
		invokeArray(new Object[]{isChecked}, true);
	}

	@Override
	public synchronized void invokeArray(final Object[] args, boolean retValExpected) {
		// The property and object are taken from the current selection before the job starts. The
		// action runs in the background, and on success only that object's row is refreshed.
		// Without a selected object nothing happens.
		try {
			final String propertyName = getSelectedProperty();
			final IXoneObject objectToSelect = getSelectedObject();

			if (objectToSelect == null) return;

			CallbackJob modifyCurrentQueryJob = new CallbackJob(new CallbackJob.Callback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onError(Exception ex) {
					showError(ex);
				}

				@Override
				public void onSuccess() {
					try {
						refreshObjectNode(objectToSelect);
					} catch (final Exception ex) {
						showError(ex);
					}
				}

				@Override
				public void doInBackground() {
					executeObjectAction(objectToSelect, propertyName, args);
				}
			});

			modifyCurrentQueryJob.runParallel();
		} catch (Exception ex) {
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * A date and time chosen for the tree go to the host screen.
	 */
	@Override
	public void invokeMethod(String date, String time, boolean refreshAfter) {
		getBaseActivity().setDateTime(date, time, refreshAfter);
	}

	@Override
	public synchronized void invokeNamed(final String name, final Object[] args,
			boolean retValExpected) {
		// Same as invokeArray, but the caller names the property instead of the selection
		// supplying it.
		try {
			final IXoneObject objectToSelect = getSelectedObject();

			if (objectToSelect == null) return;

			CallbackJob modifyCurrentQueryJob = new CallbackJob(new CallbackJob.Callback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onError(Exception ex) {
					showError(ex);
				}

				@Override
				public void onSuccess() {
					try {
						refreshObjectNode(objectToSelect);
					} catch (final Exception ex) {
						showError(ex);
					}
				}

				@Override
				public void doInBackground() {
					executeObjectAction(objectToSelect, name, args);
				}
			});
			
			modifyCurrentQueryJob.runParallel();
		} catch(Exception ex) {
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * The method always runs on the object. With autosave off, it also runs on the object a
	 * ScriptObject wraps, without saving either. With autosave on, the object is saved first, then
	 * the wrapped object gets the method and is saved if it is non-null. Errors are logged, not
	 * thrown.
	 */
	public void executeObjectAction(IXoneObject object, String propertyName, Object[] args) {
		XoneBaseActivity activity = getBaseActivity();
		try {
			activity.invokeMethod(object, propertyName, args);
			if (!autoSave) {
				if (object instanceof ScriptObject) {
					activity.invokeMethod(((ScriptObject) object).getXoneObject(), propertyName, args);
				}
			} else {
				object.Save();
				if (object instanceof ScriptObject) {
					IXoneObject wrappedObject = ((ScriptObject) object).getXoneObject();
					activity.invokeMethod(wrappedObject, propertyName, args);
					if (wrappedObject != null) {
						wrappedObject.Save();
					}
				}
			}
		} catch (Exception ex) {
			activity.logError(ex);
		}
	}

	@Override
	public void Refresh(Context context, AppContext app, WebViewHost host,
			IXoneObject dataObject, PageSource pageSource, Boolean append,
			PropertyNamed cssItem, int availableWidth, int availableHeight,
			int spacingX, int spacingY, int stackSize, List percents,
			int marginX, int marginY) {
		// Before the first successful createView, a refresh creates the view, with false for the
		// recycled, visible and selected-container flags.
		if (!isCreated()) {
			Boolean notSet = Boolean.FALSE;
			createView(context, app, host, dataObject, pageSource, notSet, notSet, notSet, append, cssItem,
					availableWidth, availableHeight, spacingX, spacingY, stackSize, percents, marginX, marginY);
			return;
		}

		IXoneObject targetObject = dataObject;
		this.host = host;

		// a row cache stands for an object of its owner collection
		if (dataObject instanceof ListItemCache) {
			// The cached row's key picks the matching lookup on its owner collection: String by
			// name, Integer or Long by index. Any other key keeps the cache object itself.
			Object key = ((ListItemCache) dataObject).getObjectKey();
			if (key instanceof String) {
				targetObject = dataObject.getOwnerCollection().get((String) key);
			} else if (key instanceof Integer) {
				targetObject = dataObject.getOwnerCollection().get(((Integer) key).intValue());
			} else if (key instanceof Long) {
				targetObject = dataObject.getOwnerCollection().get(((Long) key).longValue());
			}
		}

		this.dataObject = targetObject;
		this.cssItem = cssItem instanceof BoxStyle ? cssItem : new BoxStyle(
				targetObject, pageSource.getProperties());

		this.availableWidth = availableWidth;
		this.availableHeight = availableHeight;
		this.spacingX = spacingX;
		this.spacingY = spacingY;
		this.marginX = marginX;
		this.marginY = marginY;

		// A hidden property leaves the view gone without resizing or reloading it.
		if (ViewLayoutHelper.isPropertyHidden(targetObject, pageSource, propName)) {
			this.setVisibility(GONE);
			return;
		}
		this.setVisibility(VISIBLE);

		ViewLayoutHelper.applyMargins(this, targetObject, this.propName,
				availableWidth, availableHeight, spacingX, spacingY, marginX,
				marginY);
		applySizeLayout();

		// With the new bindings and size in place, the reload runs through SelectTask on the
		// serial task queue.
		new SelectTask(this).runSeriallyAsyncTask();
	}

	@Override
	public void createView(Context context, AppContext app,
			WebViewHost host, IXoneObject collection,
			PageSource pageSource, Boolean recycledView, Boolean visible,
			Boolean selectedContainer, Boolean append, PropertyNamed cssItem,
			int availableWidth, int availableHeight, int spacingX, int spacingY,
			int stackSize, List percents, int marginX, int marginY) {
		// The order matters: propName must be set before getPropertyValue, and the size must be
		// resolved before the levels are built. If the property is hidden the method returns early
		// and created stays false, so the next Refresh comes back here.
		this.host = host;
		this.dataObject = collection;
		this.cssItem = cssItem instanceof BoxStyle ? cssItem : new BoxStyle(
				collection, pageSource.getProperties());

		this.availableWidth = availableWidth;
		this.availableHeight = availableHeight;
		this.spacingX = spacingX;
		this.spacingY = spacingY;
		this.marginX = marginX;
		this.marginY = marginY;

		this.propName = pageSource.getProperties().getName();

		this.uiHandler = host.getUiHandler();

		if (ViewLayoutHelper.isPropertyHidden(dataObject, pageSource, propName)) {
			this.setVisibility(GONE);
			return;
		} else {
			this.setVisibility(VISIBLE);
		}

		ViewLayoutHelper.applyMargins(this, this.dataObject, this.propName,
				availableWidth, availableHeight, spacingX, spacingY, marginX,
				marginY);
		applySizeLayout();

		this.setTag(propName);

		// Rows are edited in place only when the view is not appended and "edit-inrow" is true;
		// the default is false.
		boolean editInRow = !append
				&& StringUtils.toBoolean(getPropertyValue("edit-inrow"),
						false);


		// A missing "bgcolor" gives color 0, which is fully transparent.
		this.setBackgroundColor(StringUtils.toColor(
				getPropertyValue("bgcolor"), 0));

		this.recyclerView = new RecyclerView(context);
		LinearLayoutManager llm = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(llm);
		XoneBaseActivity activity = (XoneBaseActivity) context;
		eventHandler = new EditInRowEvents(activity, uiHandler);

		this.autoSave = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName,
				"autosave"), false);

		contentsName = getPropertyValue("contents");
		// All levels are resolved now, on the calling thread, by following child collections from
		// the contents collection.
		levels = flattenCollections(getContents());

		adapter = new ExpandItemAdapter(XOneMultiLevelExpandView.this, levels, editInRow, spacingX, spacingY, marginX, marginY);
		recyclerView.setAdapter(adapter);
		addView(recyclerView);

		// Initial row loading is queued on the serial task queue; created is set right after the
		// task is started.
		new PrepareTask(this).runSeriallyAsyncTask();

		created = true;
	}

	public void setSelectedTreeNode(View view) {
		// The previous selection stays when the view has no data object or the adapter has no node
		// for it.
		IXoneObject xoneObject = XoneBaseActivity.findDataObjectForView(view);
		if (xoneObject != null) {
			TreeNode treeNode = adapter.findNode(xoneObject);

			if (treeNode != null) {
				selectedNode = treeNode;
			}
		}
	}

	public void showError(Throwable ex) {
		// Errors go to the context's logger when it has one; otherwise they are only printed.
		Context ctx = this.getContext();

		if (ctx instanceof ErrorReporter) {
			((ErrorReporter) ctx).logError(ex);
		} else {
			ex.printStackTrace();
		}
	}

	public final void collapseNode(final TreeNode childToCollapse) {
		// Installs a newly built root in the adapter; loadNodeData calls it on the main executor
		// after a full reload.
		adapter.setRoot(childToCollapse);
	}

	public final void expandNode(final TreeNode nodeToExpand) {
		// Notifies the adapter of the reloaded children before expanding the branch.
		adapter.notifyDataSetChanged();
		adapter.expand(nodeToExpand);
	}

	@Override
	public void setItemSelected(View buttonReference, boolean requestFocus) {
		// The activity's selected view becomes this whole tree, not the row, and its selected
		// property becomes propName; only requestFocus makes it update the last focused view.
		setSelectedTreeNode(buttonReference);
		this.selectedItemView = buttonReference;
		final XoneBaseActivity activity = getBaseActivity();

		if (requestFocus) {
			activity.updateLastFocusedView2();
		}

		activity.setSelectedView(this);
		activity.setSelectedProperty(propName);
	}

	@Override
	public void setSelectedView(View view) {
		setItemSelected(view, true);
	}

	@Override
	public boolean isChanged() {
		return autoSave;
	}

	@Override
	public void openItem(Context context, View view, IXoneObject dataObject,
			String propName, boolean autoOpen, int stackSize) {
		host.openItem(context, view, dataObject, propName, autoOpen, stackSize);
	}

	@Override
	public void openUrl(Context context, View v, String url) {
	}

	@Override
	public void openItemDialog(Context context, View view,
			IXoneObject dataObject, String propName, boolean independent,
			int stackSize) {
		host.openItemDialog(context, view, dataObject, propName, independent,
				stackSize);
	}

	@Override
	public PropertyNamed getCssItem() {
		return cssItem;
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public String getPropName() {
		return propName;
	}

	@Override
	public int getScreenHeight() {
		return host.getScreenHeight();
	}

	@Override
	public int getScreenWidth() {
		return host.getScreenWidth();
	}

	public IXoneObject getSelectedObject() {
		// The selected view resolves in order: an IXoneView gives its own object, a paging list
		// gives its selection, and a plain view uses its parent's object. Otherwise the row id
		// stored on the view is looked up in the contents collection. No selection gives null.
		final IXoneObject objectToSelect;

		if (selectedItemView instanceof IXoneView) {
			objectToSelect = ((IXoneView) selectedItemView).getDataObject();
		} else if (selectedItemView instanceof ListPagingView) {
			objectToSelect = ((ListPagingView) selectedItemView).getSelectedObject();
		} else if (selectedItemView != null) {
			ViewParent parent = selectedItemView.getParent();

			if (parent instanceof IXoneView) {
				objectToSelect = ((IXoneView) parent).getDataObject();
			} else {
				Object tag2 = EditInRowEvents.getRowId(selectedItemView);
				
				objectToSelect = EditInRowEvents.getRowObject(getDataObject(),
						contentsName, tag2);
			}
		} else {
			objectToSelect = null;
		}

		return objectToSelect;
	}

	public String getSelectedProperty() {
		// A paging list that fails to report its property posts the error and yields null; an
		// IXoneView gives its tag, and a plain view gives its parent's tag.
		String propertyName = null;

		if (selectedItemView == null)
			return null;

		if (selectedItemView instanceof ListPagingView) {
			try {
				propertyName = ((ListPagingView) selectedItemView).getSelectedProperty();
			} catch (Exception e) {
				MessageDispatcher.postErrorMessage(uiHandler, "",
						e, this.getDataObject().getOwnerApp());
			}
		} else if (selectedItemView instanceof IXoneView) {
			propertyName = (String) selectedItemView.getTag();
		} else {
			propertyName = (String) ((View) selectedItemView.getParent()).getTag();
		}
		return propertyName;
	}

	public View getSelectedView() {
		return selectedItemView;
	}

	@Override
	public Handler getUiHandler() {
		return host.getUiHandler();
	}

	@Override
	public WebView getWebView() {
		return host.getWebView();
	}

	@Override
	public List<WebView> getWebViewVideoPlayers() {
		return null;
	}

	@Override
	public ActivityHost2 getXoneActivity() {
		return host.getXoneActivity();
	}

	@Override
	public boolean isCreated() {
		return created;
	}

	@Override
	public void setTouchLocked(boolean touchLocked, boolean makeTransparent) {
	}

	@Override
	public void handleClick(View v) {
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
		// Enabling from outside applies to this container view.
		setEnabled(enabled);
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		// nested scrolling stays always on
		try {
			super.setNestedScrollingEnabled(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return super.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		super.stopNestedScroll();
	}

	@Override
	public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
		// With no list yet, or with a layout manager that is not linear, the fling is not claimed.
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			return false;
		}
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
			// the fling is consumed once the list has reached its last item
			if (this.recyclerView.getAdapter() != null && this.recyclerView.getChildCount() >= 0
					&& manager.findLastCompletelyVisibleItemPosition() == this.recyclerView.getAdapter().getItemCount() - 1) {
				return true;
			}
			return super.onNestedFling(target, velocityX, velocityY, consumed);
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touches are never consumed here, so the rows handle them.
		return false;
	}

	/*
	 * Entry points for the background load tasks
	 */

	public static Void refreshChildItems(XOneMultiLevelExpandView obj) {
		// Each entry point returns the Void result of loadNodeData, which is always null.
		return obj.reloadRootNodes();
	}

	public static Void refreshCurrentlySelectedItem(XOneMultiLevelExpandView obj) {
		return obj.reloadCurrentSelection();
	}

	public static Void refreshSelectedItem(XOneMultiLevelExpandView obj) {
		return obj.reloadSelectedNode();
	}

	public static Void refreshRootItems(XOneMultiLevelExpandView obj) {
		return obj.reloadRootLevel();
	}

	public static Void refreshSelectionBranch(XOneMultiLevelExpandView obj) {
		return obj.reloadSelectedSubtree();
	}

	/**
	 * A null node reloads the whole root level, because loadNodeData treats null that way.
	 */
	public static Void refreshFromObject(XOneMultiLevelExpandView obj, TreeNode node) {
		return obj.reloadBranch(node);
	}

	@ScriptAllowed
	@Keep
	public void refreshItem(Object... args) {
		// Each argument is a child index at the next depth, starting at the root: (2, 0) picks the
		// third root row and then its first child. If any index is out of range, nothing is
		// refreshed.
		Utils.checkArgsPresent("RefreshItem", args);
		Utils.checkArgRange("RefreshItem", args, 1, -1);
		
		int[] rowPos = new int[args.length];
		for (int i = 0; i < args.length; i++) {
			rowPos[i] = ValueConverter.toInt(args[i].toString());
		}
		
		TreeNode current = adapter.getRoot();
		boolean allRowPositionsFound = true;
		
		for (int i = 0; i < rowPos.length; i++) {
			List <TreeNode> children = current.getChildren();
			
			if (rowPos[i] < children.size())
			{
				current = children.get(rowPos[i]);
			}
			else
			{
				allRowPositionsFound = false;
				break;
			}
		}

		// The node's cache is reloaded from its object, then the row at the node's index is
		// redrawn later on the UI thread; a negative index skips the redraw.
		if (allRowPositionsFound && current != null) {
			ListItemCache cache = (ListItemCache) current.getValue();

			if (cache != null) {
				IXoneObject dataObject = cache.getXoneObject();
				try {
					cache.refresh(dataObject);
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
				int index = current.getIndex();
				if (index >= 0) {
					final int i = index;
					post(new Runnable() {
						public void run() {
							refreshPosition(i);
						}
					});
				}
			}
		}
	}

	@ScriptAllowed
	@Keep
	public void refreshItem(NativeArray rowPositionsNestedArray) {
		// Each inner array is one index path, and repeated paths are kept once: [[1,0],[1,0],[2]]
		// gives two paths. All rows found are redrawn in a single posted pass.
		List<int[]> rowPositionsList = new ArrayList<int[]>();

		for (int i = 0; i < rowPositionsNestedArray.size(); i++) {
			NativeArray innerArray = (NativeArray) rowPositionsNestedArray.get(i);
			int[] rowPos = new int[innerArray.size()];
			for (int j = 0; j < innerArray.size(); j++) {
				rowPos[j] = ValueConverter.toInt(innerArray.get(j).toString());
			}
			if (!containsPath(rowPositionsList, rowPos)) {
				rowPositionsList.add(rowPos);
			}
		}
		
		List<Integer> flatIndexes = new ArrayList<Integer>();
		for (int[] rowPos : rowPositionsList) {
			TreeNode current = adapter.getRoot();
			
			// positions beyond the children of a level are skipped
			for (int position : rowPos) {
				if (current == null) {
					// A missing root makes the walk fail at once.
					throw new NullPointerException("node == null");
				}
				List <TreeNode> children = current.getChildren();
				
				if (position < children.size())
				{
					current = children.get(position);
				}
			}
	
			// Paths that end on a node without a cache, or with a negative index, refresh nothing
			// and are skipped.
			if (current == null) {
				continue;
			}
			ListItemCache cache = (ListItemCache) current.getValue();
			if (cache == null) {
				continue;
			}
			IXoneObject dataObject = cache.getXoneObject();
			try {
				cache.refresh(dataObject);
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
			int index = current.getIndex();
			if (index < 0) {
				continue;
			}
			flatIndexes.add(index);
		}		
		final List<Integer> finalIndexes = flatIndexes;
		post(new Runnable() {
			public void run() {
				refreshPositions(finalIndexes);
			}
		});
	}

	/*
	 * Utility functions for path checking
	 */
	
	public static boolean containsPath(List<int[]> pathList, int[] path) {
		if (pathList == null) {
			throw new IllegalArgumentException("Null array list to check");
		}
		if (path == null) {
			throw new IllegalArgumentException("Null array to check");
		}
		for (int[] listItem : pathList) {
			if (Arrays.equals(path, listItem)) {
				return true;
			}
		}
		return false;
	}

	@ScriptAllowed
	@Keep
	public void refreshAllItems() {
		// The full refresh runs later on the UI thread, where the adapter can be notified.
		post(new Runnable() {
			public void run() {
				refreshTree();
			}
		});
	}

	/**
	 * The root variants pass null and rebuild the whole tree; the selection variants pass
	 * selectedNode, so with no selection they rebuild the root as well.
	 */
	public final Void reloadRootLevel() {
		return loadNodeData(null);
	}
	
	public final Void reloadRootNodes() {
		return loadNodeData(null);
	}

	public final Void reloadBranch(TreeNode nodeToReload) {
		return loadNodeData(nodeToReload);
	}
	
	public final Void reloadCurrentSelection() {
		return loadNodeData(selectedNode);
	}
	
	public final Void reloadSelectedSubtree() {
		return loadNodeData(selectedNode);
	}

	public final Void reloadSelectedNode() {
		return loadNodeData(selectedNode);
	}
	
	/**
	 * Runs on a load task's thread, which it renames. With no branch, it builds a fresh root and
	 * swaps it in on the main executor. With a branch, it reloads that branch's children in place
	 * and then expands it on the main executor. Errors are shown and null is returned either way.
	 */
	public final Void loadNodeData(final TreeNode branch) {
		final Thread curThread = Thread.currentThread();
		curThread.setName("LoadDataTaskMultiLevel");

		try {
			if (branch == null) {
				final TreeNode root = new TreeNode(null);
			
				loadRootChildren(root);
				
				TaskExecutors.getMainExecutor().execute(() -> collapseNode(root));
			} else {
				loadChildren(branch);
				
				TaskExecutors.getMainExecutor().execute(() -> expandNode(branch));
			}
			return null;
		} catch (Exception ex) {
			showError(ex);
			return null;
		}
	}

	public final void loadChildren(final TreeNode parentNode) {

		// Old children are dropped first, so a reload replaces the branch instead of adding to it.
		parentNode.getChildren().clear();
		
		int nextLevelPosition = parentNode.getDepth();
		
		// A node whose depth reaches the number of levels has no child level and stays a leaf.
		if (nextLevelPosition >= levels.size()) {
			return;
		}
		
		IXoneObject parentDataObject = ((ListItemCache) parentNode.getValue()).getXoneObject();
		
		CollectionCellSize cellSize = (CollectionCellSize) levels.get(nextLevelPosition);
		PageSource layout = cellSize.getHost();
		// Children come from the parent object's first contents collection and are shown with the
		// layout of the level for this depth.
		IXoneCollection collection = parentDataObject.Contents(0);
		
		// The collection is fully loaded first unless it is already full or marked "manual-load".
		if (!collection.getFull() 
				&& !StringUtils.toBoolean(collection.CollPropertyValue("manual-load"), false))
		{
			collection.LoadAll();
		}
		
		long count = collection.getCount();
		
		// One registry serves every row of this level; each row cache gets its container and field
		// maps.
		FieldRegistry fieldRegistry = new FieldRegistry (collection,
				layout,
				2, 
				false);

		for (int i = 0; i < count; ++i) {
			IXoneObject dataObject = collection.get(i);
			
			// An interrupted load stops here and leaves the children added so far.
			if (Thread.currentThread().isInterrupted()){
				return;
			}

			Map containerMap = fieldRegistry.getContainerMap();
			Map fieldMap = fieldRegistry.getFieldMap();
			ListItemCache cache = new ListItemCache(containerMap, fieldMap, dataObject, layout, null);
			TreeNode treeNode = parentNode.addChild(cache);

			// Rows that the level reports as expanded get their own children loaded right away,
			// recursively, and are marked expanded.
			boolean closed = cellSize.isExpanded(dataObject);
			
			if (closed) 
				loadChildren(treeNode);
			
			treeNode.setExpanded(closed);
		}
		
		ListItemCache cache = (ListItemCache) parentNode.getValue();
		// The parent's cache is reloaded last, so its row reflects the reloaded children.
		cache.refresh(parentDataObject);
	}

	public final void loadRootChildren(final TreeNode parentNode) {
		// The root rows come from the first level's own collection, not from a parent object's
		// contents.
		if (levels.isEmpty()) {
			return;
		}
		
		CollectionCellSize cellSize = (CollectionCellSize) levels.get(0);
		IXoneCollection collection = cellSize.getCollection();
		
		PageSource layout = cellSize.getHost();
		
		if (!collection.getFull() 
				&& !StringUtils.toBoolean(collection.CollPropertyValue("manual-load"), false))
		{
			collection.LoadAll();
		}
		
		long count = collection.getCount();
		
		// An empty collection or an interrupted thread leaves the root without children.
		if (count <= 0 || Thread.currentThread().isInterrupted()) {
			return;
		}
		
		FieldRegistry fieldRegistry = new FieldRegistry (collection,
				layout,
				2, 
				false);

		for (int i = 0; i < count; ++i) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			IXoneObject dataObject = collection.get(i);
			
			Map containerMap = fieldRegistry.getContainerMap();
			Map fieldMap = fieldRegistry.getFieldMap();
			ListItemCache cache = new ListItemCache(containerMap, fieldMap, dataObject, layout, null);
			TreeNode treeNode = parentNode.addChild(cache);

			boolean closed = cellSize.isExpanded(dataObject);
			
			if (closed) 
				loadChildren(treeNode);
			
			treeNode.setExpanded(closed);
		}
	}

	/**
	 * Runs the oncollapse or onexpand node of the item if it has one,
	 * otherwise collapses or loads and expands it.
	 */
	public void toggleNode(TreeNode node) {
		// selectedNode is set first because ExpandTask and the collapse act on the selection. A
		// row with an oncollapse or onexpand node runs that node instead of the default collapse
		// or expand.
		try {
			selectedNode = node;
			if (node.isExpanded()) {
				if (!fireNodeEvent(node, "oncollapse")) {
					adapter.collapse(selectedNode);
				}
			} else if (!fireNodeEvent(node, "onexpand")) {
				new ExpandTask(this).runSeriallyAsyncTask();
			}
		} catch (Exception ex) {
			showError(ex);
		}
	}

	public final boolean fireNodeEvent(TreeNode node, String eventName) {
		// Returns true as soon as the node has been queued on the serial executor, not when it has
		// finished, and false when the object has no node of that name.
		IXoneObject object = ((ListItemCache) node.getValue()).getXoneObject();
		if (object.GetNode(eventName) == null) {
			return false;
		}
		XoneBaseActivity activity = getBaseActivity();
		new ExecuteNodeTask.Builder().activity(activity)
		.target(object)
		.handler(activity.getHandler())
		.methodName(eventName)
		.build()
		.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return true;
	}

	public static List <String> collectChildNames(IXoneCollection parentCollection) {
		
		// Only properties of type "Z" count. The contents value of the first one is the reference,
		// and every Z property with that same contents value is collected: A(c1), B(c1), C(c2)
		// gives [A, B].
		XmlNodeList propList = parentCollection.GetNodeList("prop", "type", "Z");
		int nodeIndex = 0;
		int nodeTotal = propList.count();
		
		// Without Z properties the list is empty and the later checks are not reached.
		if (nodeTotal <= 0) {
			return new ArrayList<String>();
		}
		
		String name = null;
		String contentsValue = propList.get(nodeIndex).getAttribute("contents");
		List <String> result = new ArrayList<String>();
		
		while (nodeIndex < nodeTotal) {
			XmlNode item = propList.get(nodeIndex);
			
			name = item.getAttribute("name");
			String cVal = item.getAttribute("contents");
			
			if (!TextUtils.isEmpty(name) 
					&& !TextUtils.isEmpty(cVal) 
					&& cVal.equals(contentsValue)) {
				result.add(name);
			}
			
			nodeIndex = nodeIndex + 1;
		}
		
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null) {
			throw new NullPointerException("appData is not loaded yet");
		}

		// An empty contents value on the first Z property is an error even after the names have
		// been collected.
		if (TextUtils.isEmpty(contentsValue)) {
			throw new IllegalArgumentException("No child content found for expandable content ");
			
		} 
		
		return result;
	}

	public static IXoneCollection getCollectionByName(String collectionName) {
		// Collections are resolved through the application's data, which must already be loaded.
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null) {
			throw new NullPointerException("appData is not loaded yet");
		}

		try {
			return appData.GetCollection(collectionName);
		} catch (Exception ex) {
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * Copies the collection's layout with mask 4 and hides the child-group properties so they do
	 * not show as row fields. It keeps the first top-level entry and returns its resolved form, or
	 * the unresolved entry when resolving yields no items.
	 */
	public static PageSource buildLayoutTree(IXoneCollection collection, List <String> childNames) {
		ViewLayout viewLayout = collection.getViewLayout();
		if (viewLayout == null) {
			throw new NullPointerException("View layout data not found for collection " + collection.getName());
		}
		ViewLayout rawViewLayout = viewLayout
				.copyWithMask(4);
		
		for (String childName : childNames) {
			rawViewLayout.hideProperty(childName);
		}
		
		PageSource ps= rawViewLayout.getPageSource();
		
		List <String> rootLayoutItemNames = ps.getKeys();
		
		if (rootLayoutItemNames.isEmpty()) {
			throw new IllegalArgumentException("Empty root layout keys");
		}
		
		String rootLayoutKey = rootLayoutItemNames.get(0);
		
		PageSource result = ps.getChild(rootLayoutKey);
		
		PageSource updateResult = ViewLayout.resolveLayout(result);
		
		if (!updateResult.hasItems()) {
			return result;
		} else {
			return updateResult;
		}
	}

	public final List flattenCollections(IXoneCollection collection) {
		// Fills one CollectionCellSize per depth, starting with the given collection.
		List <CollectionCellSize> result = new ArrayList<CollectionCellSize>();
		collectLevels(result, collection);
		
		return result;
	}
	
	/**
	 * Adds this collection as a level, then follows the first Z property: its contents value names
	 * a contents node whose "src" names the next level's collection, and that collection is
	 * processed the same way. Orders, with a Z property pointing at contents "lines" and src
	 * "OrderLines", gives [Orders, OrderLines, ...].
	 */
	public final void collectLevels(List <CollectionCellSize> cellSizes, IXoneCollection collection) {
		List <String> childGroupNames = collectChildNames(collection);
		PageSource rootLayoutTree = buildLayoutTree(collection, childGroupNames);
		Context context = getContext();
		
		XmlNodeList propList = collection.GetNodeList("prop", "type", "Z");
	
		String childCollName = "";
		
		if (propList.count() > 0) {
			childCollName = propList.get(0).getAttribute("contents");
			
			// A Z property with an empty contents value, a missing contents node or an empty src
			// ends the walk without adding this level.
			if (TextUtils.isEmpty(childCollName)) {
				return;
			}
			
			XmlNodeList contentNodeList = collection.GetNodeList("contents", "name", childCollName);
			
			if (contentNodeList.count() <= 0) {
				return;
			}
			
			XmlNode contentItem = contentNodeList.get(0);
			
			childCollName = contentItem.getAttribute("src");
			
			if (TextUtils.isEmpty(childCollName)) {
				return;
			}
		}
		
		CollectionCellSize cellSize = new CollectionCellSize(context, collection, rootLayoutTree, viewWidth, viewHeight , spacingX, spacingY);
		cellSizes.add(cellSize);
		
		if (!TextUtils.isEmpty(childCollName)) {
			collectLevels(cellSizes, getCollectionByName(childCollName));
		}
	}

	@ScriptAllowed
	public void toggleSelected(Object... args) {
		// Animation defaults to false here. An expanded selection gets its row refreshed and is
		// then collapsed. A collapsed one is reloaded through ResetTask when animated or when it
		// has no loaded descendants; otherwise it is expanded in place.
		Utils.checkArgRange("ToggleSelected", args, 0, 1);

		boolean animate = Utils.getArgBoolean(args, 0, false);

		if (selectedNode == null) {
			return ;
		}

		if (selectedNode.isExpanded()) {
			// Collapse case and refresh selected node
			ListItemCache cachedItem = (ListItemCache) selectedNode.getValue();
			if (cachedItem != null) {
				cachedItem.refresh(cachedItem.getXoneObject());
			}
			adapter.collapse(selectedNode);
		} else {
			// Expand case
			if (animate || selectedNode.countDescendants() == 0) {
				new ResetTask(this).runSeriallyAsyncTask();
			} else {
				adapter.expand(selectedNode);
			}
		}
	}

	@ScriptAllowed
	public void expandSelected(Object... args) {
		// Animation defaults to true, so by default the selection is reloaded through RefreshTask;
		// only a non-animated call on a node with loaded descendants refreshes its row and expands
		// it in place.
		Utils.checkArgRange("ExpandSelected", args, 0, 1);

		boolean animate = Utils.getArgBoolean(args, 0, true);

		if (selectedNode == null) {
			return; 
		}
		
		if (animate || selectedNode.countDescendants() == 0) {
			new RefreshTask(this).runSeriallyAsyncTask();
		} else {
			ListItemCache cachedItem = (ListItemCache) selectedNode.getValue();
			if (cachedItem != null) {
				cachedItem.refresh(cachedItem.getXoneObject());
			}
			adapter.expand(selectedNode);
		}
	}

	@ScriptAllowed
	public void expand(Object... args) {
		Utils.checkArgsPresent("Expand", args);
		Utils.checkArgRange("Expand", args, 1, -1);

		Object firstArg = args[0];
		boolean reloadData;
		int[] rowIndexes;

		// An NativeObject options object supplies reloadData, which defaults to true, and positions, which
		// defaults to empty.
		if (firstArg instanceof NativeObject) {
			NativeObject options = (NativeObject) firstArg;
			reloadData = ScriptUtils.getBoolean(options, "reloadData", true);
			rowIndexes = ScriptUtils.getIntArray(options, "positions", new int[0]);
		} else {
			rowIndexes = new int[args.length];
			for (int i = 0; i < args.length; ++i) {
				final Integer index = ValueConverter.toIntegerBoxedOr(args[i], null);

				if (index == null) {
					throw new IllegalArgumentException("Expand(): Invalid index value passed as argument");
				}

				rowIndexes[i] = index;
			}
			reloadData = true;
		}

		TreeNode node = adapter.findNodeAt(rowIndexes);
		if (reloadData || node == null || node.countDescendants() == 0) {
			new ItemLoadTask(this, node).runSeriallyAsyncTask();
			return;
		}
		adapter.expandSubtree(rowIndexes);
	}

	@ScriptAllowed
	public boolean isSelectedItemExpanded() {
		// A missing selection counts as not expanded.
		final TreeNode selected = this.selectedNode;
		if (selected == null) {
			return false;
		}
		
		return selected.isExpanded();
	}

	@ScriptAllowed
	public void collapse(Object... args) {
		// Each argument is a child index at the next depth, as in Expand; every argument must
		// convert to an integer.
		Utils.checkArgsPresent("Collapse", args);

		Utils.checkArgRange("Collapse", args, 1, -1);

		final int[] rowIndexes = new int[args.length];

		for (int i = 0; i < args.length; ++i) {
			final Object arg = args[i];
			final Integer index = ValueConverter.toIntegerBoxedOr(arg, null);
			
			if (index == null) {
				throw new IllegalArgumentException("Collapse(): Empty index value passed as argument");
			}
			
			rowIndexes[i] = index;
		}
		
		adapter.collapseAt(rowIndexes);
	}

	@ScriptAllowed
	public void collapseSelected() {
		// The row is refreshed before collapsing so that it shows current data.
		final TreeNode selected = this.selectedNode;
		if (selected == null) {
			return;
		}
		ListItemCache cachedItem = (ListItemCache) selected.getValue();
		if (cachedItem != null) {
			cachedItem.refresh(cachedItem.getXoneObject());
		}
		adapter.collapse(selectedNode);
	}

	public void refreshTree() {
		// Every cached row is reloaded from its object, then the whole list is redrawn; failures
		// are shown, not thrown.
		try {
			refreshTreeNodes(adapter.getRoot());
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			showError(ex);
		}
	}

	public final void refreshPosition(int treePosition) {
		try {
			// The position is the adapter row index, as reported by TreeNode.getIndex in the
			// callers.
			adapter.notifyItemChanged(treePosition);
		} catch (Exception ex) {
			showError(ex);
		}
	}

	public final void refreshPositions(List<Integer> rowIndexes) {
		try {
			for(int rowIndex: rowIndexes) {
				adapter.notifyItemChanged(rowIndex);
			}
		} catch (Exception ex) {
			showError(ex);
		}
	}

	public final void refreshTreeNodes(TreeNode current) {
		// Depth-first over every node, collapsed branches included; the root, which holds no
		// cache, is only walked through.
		if (current != null) {
			ListItemCache cache = (ListItemCache) current.getValue();
			if (cache != null) {
				IXoneObject dataObject = cache.getXoneObject();
				cache.refresh(dataObject);
			}
			for (TreeNode node : current.getChildren()) {
				refreshTreeNodes(node);
			}
		} 
	}

	public void refreshObjectNode(IXoneObject object) {
		// A script wrapper is unwrapped because the row caches hold the objects taken directly
		// from the collections.
		if (object instanceof ScriptObject) {
			object = ((ScriptObject) object).getXoneObject();
		}
		TreeNode node = findNode(adapter.getRoot(), object);
		if (node != null) {
			ListItemCache cache = (ListItemCache) node.getValue();
			if (cache != null) {
				cache.refresh(object);
				int index = node.getIndex();
				adapter.notifyItemChanged(index);
			}
		}
	}

	public TreeNode findNode(TreeNode node, IXoneObject object) {
		// Pre-order search that returns the first node whose cached object equals the given one,
		// or null.
		if (node == null) {
			return null;
		}
		ListItemCache cache = (ListItemCache) node.getValue();
		if (cache != null && object.equals(cache.getXoneObject())) {
			return node;
		}
		for (TreeNode child : node.getChildren()) {
			TreeNode found = findNode(child, object);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
