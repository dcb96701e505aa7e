/*
 * A scriptable expandable list that shows the rows of one collection of a data object as groups
 * and the rows of a child collection as their children, configured from the owning field's
 * properties and the collection's attributes. createView stores the sizing and style inputs and
 * calls initialize, which reads those attributes, adds the toolbar header and the footer, and
 * binds an XoneExpandableAdapter. Later Refresh calls only re-run applyLayout. Loading goes
 * through loadContent, where cancelPendingLoad merges requests that arrive while a ContentLoadTask
 * is running, and setRowSelected switches the footer between its loading, no-data and end states.
 * Clicks, long presses, child clicks and group expand or collapse either run script callbacks
 * attached to the property or fall back to edit activities started with request code 503.
 */
package com.pelvera.android.framework.views;

import app.style.FieldStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.adapter.XoneExpandableAdapter;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.FlagHolder;
import app.core.ListPagingView;
import app.core.Panel;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.core.XmlNode;
import app.core.XmlNodeList;

import app.css.CssStyle;

import app.dispatch.EditInRowEvents;


import app.error.ImageUtils;

import app.events.EventArg;

import app.field.uri.FieldUriUtils;

import app.gesture.GestureHelper;

import app.image.ViewLayoutHelper;

import app.page.PageSource;
import app.layout.ViewLayout;

import app.list.ItemLookup;
import app.list.ListItemCache;

import app.macro.MacroUtils;

import app.messaging.MessageDispatcher;

import app.resources.ThemeUtils;

import app.script.ScriptSpec;

import app.style.BoxStyle;
import app.style.ViewStyler;

import app.task2.ContentLoadTask;
import app.task2.ExecuteNodeTask;
import app.task2.LoadExpandableTask;

import app.task3.CallbackJob;
import app.task3.TaskExecutors;

import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnChildClick;
import com.pelvera.android.script.events.EventOnParentClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import xone.runtime.core.XoneDataObject;

/**
 * The list is its own click, long-click, group and child listener, and it forwards most host calls
 * (UI handler, activity, web view, screen size) to parentBaseContent, which must be set by
 * createView or Refresh before any of them run.
 */
@ScriptAllowed
public final class XOneContentExpandable extends ExpandableListView implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
		ListPagingView, FlagHolder, IXoneView, WebViewHost {
	/**
	 * Group index to highlight and scroll to after a load, or -1 for none; initialize takes it
	 * from selected-item-start-index only when a selected-item node exists and show-selected-item
	 * is true, and updateMask or selectItem can replace it later.
	 */
	public int selectedItemIndex;
	/**
	 * Page layout for group rows, chosen in initialize from level 4 of the collection's view
	 * layout and passed to the adapter and to every ContentLoadTask.
	 */
	public PageSource layoutNode;
	public Handler uiHandler;
	public boolean showSelectedItem;
	/**
	 * Set by the loader through setRecordsEof; when rows exist and this is true, setRowSelected
	 * collapses the footer.
	 */
	public boolean recordsEof;
	public String noDataText;
	public String loadingText;
	public boolean showLoading;
	public boolean showNoData;
	/**
	 * Text size in dp for the no-data label; 0 or less keeps the layout's own size.
	 */
	public int noDataFontSize;
	/**
	 * Defaults to true; when set, expanding one group posts a collapse for every other expanded
	 * group.
	 */
	public boolean autoCollapse;
	/**
	 * Name of the child contents node shown under each group: the first contents node of the
	 * collection, replaced by any later node whose viewmode is "expanview".
	 */
	public String childContentName;
	public String childSrc;
	public boolean allowExpand;
	public boolean allowCollapse;
	public boolean listViewRefreshing;
	/**
	 * Read from the field's autosave property and reported by isChanged.
	 */
	public boolean autosave;
	public String propName;
	public PropertyNamed cssStyle;
	public String contentName;
	public WebViewHost parentBaseContent;

	public IXoneObject dataObject;
	public int availableWidth;
	public int availableHeight;
	public int maxWidth;
	public int maxHeight;
	public int scaleX;
	public int scaleY;
	/**
	 * Bit 1 (value 1) allows new and edit and is set when the layout is not locked; bit 2 (value
	 * 2) comes from allow-view. Example: unlocked layout with allow-view "true" gives 3, so
	 * canEdit is true and the toolbar New button may show.
	 */
	public int mask;
	public String maskString;
	public String[] macros;
	/**
	 * False until initialize reaches its last line; while false, Refresh goes through createView
	 * instead of applyLayout, so a failed initialize is retried on the next Refresh.
	 */
	public boolean created;
	public boolean layoutApplied;
	public PageSource cssNode;
	public View selectedView;
	/**
	 * Bit set for the long-press menu: 0x200 Edit, 0x2 View, 0x4 Delete. The fallback 255 holds
	 * 0x2 and 0x4 but not 0x200, so by default the menu offers View and Delete only.
	 */
	public int editMask;
	/**
	 * Handles clicks on XOneButton views inside rows; built in initialize with the activity and UI
	 * handler.
	 */
	public EditInRowEvents clickHandler;
	/**
	 * Inflated by createFooter and returned by getFooterView; stays null when show-footer is
	 * false, which setRowSelected handles separately.
	 */
	public LinearLayout footerLayout;
	public IXoneCollection toolbarContents;
	public String cellBackgroundImage;

	/**
	 * Future of the last ContentLoadTask; cancelPendingLoad inspects it to decide whether a new
	 * load may start now.
	 */
	public Future recordsTask;
	/**
	 * Records per load, from records-limit with a default of 20.
	 */
	public int recordsLimit;
	/**
	 * Set by the loader; setRowSelected treats 0 as no rows loaded and shows the no-data text.
	 */
	public int lastIndexObjectView;
	public final GestureHelper eventHandler = new GestureHelper(this);
	/**
	 * Key of the long-pressed row: its String or Integer tag, or the Integer list position minus
	 * headerCount when the tag is null or empty. The edit and delete menu actions both use it, and
	 * a successful delete clears it.
	 */
	public Object pendingDeleteKey;
	/**
	 * Delayed reload queued by cancelPendingLoad; it is removed from the UI handler before a newer
	 * one is queued.
	 */
	public Runnable pendingRunnable;
	/**
	 * 1 when the toolbar header view was added, else 0; every list position is reduced by it
	 * before being used as a row index.
	 */
	public int headerCount;
	/**
	 * Adapter built in initialize; most methods dereference it, so they must not run before
	 * initialize succeeds.
	 */
	public XoneExpandableAdapter adapter;

	public XOneContentExpandable(Context context) {
		super(context);
	}

	/**
	 * Unchecked cast of the context; the context must be the expected activity type or the caller
	 * gets a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity() {
		return (T) getContext();
	}

	@SuppressWarnings("unchecked")
	private <T extends XoneBaseActivity> T getBaseActivity() {
		return (T) getContext();
	}

	/**
	 * Delegates to the host content, so parentBaseContent must be non-null; logError relies on
	 * this for its activity lookup.
	 */
	@Override
	public ActivityHost2 getXoneActivity() {
		return parentBaseContent.getXoneActivity();
	}

	/**
	 * Dispatches by view: toolbar New opens EditViewHyper for a new object, but only when mask bit
	 * 1 is set; toolbar Refresh reloads through updateMask with the current masks; an XOneButton
	 * goes to clickHandler together with the host's scroll offsets; any other IXoneView runs the
	 * method named by its tag on the row that its id selects.
	 */
	@Override
	public void onClick(View v) {
		try {
			final XoneBaseActivity baseActivity = getBaseActivity();
			if (v.getId() == ViewIds.toolbarNew) {
				baseActivity.updateLastFocusedView2();
				if ((mask & 1) > 0) {
					baseActivity.setSelectedView(this);
					baseActivity.setSelectedProp(propName);
					Intent intent = new Intent(this.getContext(),
							EditViewHyper.class);
					// New-object intent asks the editor to save and close; the result comes back
					// to the activity with request code 503, the same code that row edits use.
					intent.setAction("android.intent.action.MAIN");
					intent.putExtra("contentName", contentName);
					intent.putExtra("parentID",
							baseActivity.getRequestCode());
					intent.putExtra("newobject", true);
					intent.putExtra("saveandquit", true);
					baseActivity.startActivityForResult(intent, 503);
				}
			} else if (v.getId() == ViewIds.toolbarRefresh) {
				baseActivity.updateLastFocusedView2();
				updateMask(mask, maskString);
			} else if (v instanceof XOneButton) {
				if(clickHandler == null){
					return;
				}
				IXoneObject dataObject = ((XOneButton) v).getDataObject();
				// Script wrappers are unwrapped so the handler receives the underlying data
				// object.
				if (dataObject instanceof ScriptObject) {
					dataObject = ((ScriptObject) dataObject)
							.getXoneObject();
				}

				// The host is cast to View to read its scroll position, so parentBaseContent must
				// be a View here.
				clickHandler.handleClick(dataObject, this, v,
						((View) parentBaseContent).getScrollX(),
						((View) parentBaseContent).getScrollY());

			} else if (v instanceof IXoneView) {
				// The row key comes from the view, and the view's tag names the field whose
				// "method" property decides the action.
				Object viewObject = XoneBaseActivity
						.getViewObjectId(v);
				if (viewObject != null) {
					final String methodName = (String) v.getTag();
					runRowAction(dataObject, contentName,
							viewObject, methodName);
				}
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Finds the row by String id or by Integer index (any other key type throws and is only
	 * logged), reads the "method" property of the named field, and acts only on the
	 * executenode(...) and fireevent(...) forms; a blank method name or method text, or a missing
	 * collection or row, does nothing.
	 */
	public final void runRowAction(final IXoneObject dataObject, String contentName,
			Object keyId, String methodName) {
		try {
			final IXoneCollection rowCollection = dataObject
					.Contents(contentName);
			if (rowCollection == null) {
				return;
			}
			final IXoneObject rowObject;

			if (keyId instanceof String) {
				rowObject = rowCollection.get((String) keyId);
			} else {
				rowObject = rowCollection.get(((Integer) keyId).intValue());
			}

			if (rowObject == null) {
				return;
			}

			try {
				if (StringUtils.isBlank(methodName)) {
					return;
				}
				String methodCode = null;
				try {
					methodCode = rowObject.FieldPropertyValue(methodName,
							"method");
				} catch (Exception _e) {
					_e.printStackTrace();
				}
				if (StringUtils.isBlank(methodCode)) {
					return;
				}
				methodCode = methodCode.trim();
				// The "(" must come after the 11-character prefix, hence index greater than 10.
				// Example: "executeNode(save)" gives start 11 and end 16, so node "save" runs on a
				// new thread against the row, provided ItemLookup finds that node for this view's
				// content.
				if (methodCode.toLowerCase(Locale.US)
						.startsWith("executenode")) {
					final int startParams = methodCode.indexOf("(");
					final int endParams = methodCode.lastIndexOf(")");
					if (startParams > 10
							&& startParams < endParams) {
						final String executeNode = methodCode.substring(
								startParams + 1, endParams);
						if (!StringUtils.isBlank(executeNode)
								&& ItemLookup.getItemProperty(this.dataObject,
										this.contentName, executeNode) != null) {
							app.editview2.ExecuteNodeTask.startThread(getBaseActivity(),
									rowObject, uiHandler, executeNode,
									0, false, null,
									null).start();
						}
					}
				} else if (methodCode.toLowerCase(Locale.US).startsWith(
						"fireevent")) {
					// "fireevent" is 9 characters, so "(" must be past index 8. Example:
					// "fireEvent(onrefresh)" yields "onrefresh", which runs serially against the
					// dataObject argument rather than the row.
					final int startParams = methodCode.indexOf("(");
					final int endParams = methodCode.lastIndexOf(")");
					if (startParams > 8
							&& startParams < endParams) {
						final String executeEvent = methodCode.substring(
								startParams + 1, endParams);
						if (!StringUtils.isBlank(executeEvent)) {
							new ExecuteNodeTask.Builder()
									.activity(parentBaseContent.getXoneActivity())
									.target(dataObject).handler(parentBaseContent.getUiHandler())
									.methodName(executeEvent).build()
									.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						}
					}
				}
			} catch (Exception _e) {
				// Failures while reading or starting the method are posted to the UI handler as
				// error messages; failures in the row lookup are only logged.
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Returns true once a selected-item node exists for the content and the row is found, which
	 * tells onItemClick the tap is handled; false makes the caller fall back to its default
	 * handling. Key rules: a non-empty String is an object id, an Integer is an index, and null or
	 * an empty String uses position minus headerCount. Example: with the toolbar header, an
	 * untagged tap at position 3 picks row 2.
	 */
	public final boolean onRowSelected(final IXoneObject dataObject,
			String contentName, int headerCount, int position, Object keyId,
			View row) {
		try {
			XmlNode callbackNode = ItemLookup.getSelectedItem(dataObject,
					contentName);
			if (callbackNode == null) {
				return false;
			}
			final IXoneCollection rowCollection = dataObject
					.Contents(contentName);
			if (rowCollection == null) {
				return false;
			}
			IXoneObject rowObject = null;

			if (keyId != null
					&& ((!(keyId instanceof String)) || (!TextUtils
							.isEmpty((String) keyId)))) {
				if (keyId instanceof String) {
					rowObject = rowCollection.get((String) keyId);
				} else {
					rowObject = rowCollection.get(((Integer) keyId).intValue());
				}
			} else {
				rowObject = rowCollection.get(position - headerCount);
			}
			if (rowObject == null) {
				return false;
			}
			try {

				// When selection is shown, the tapped group stays highlighted; otherwise any
				// highlight is cleared.
				if (showSelectedItem) {
					adapter.setSelectedGroup(position - headerCount);
				} else {
					adapter.setSelectedGroup(-1);
				}
				// The row view is handed to the script only when its class carries @ScriptAllowed,
				// so scripts receive only exposed view types.
				Object[] scriptRow = null;
				if (row != null
						&& (row.getClass().getAnnotation(
								ScriptAllowed.class)) != null) {
					scriptRow = new Object[] { row };
				}
				app.editview2.ExecuteNodeTask.startThread(this.getBaseActivity(),
						rowObject, uiHandler,
						"selecteditem", 0, false,
						scriptRow, null).start();
				// If the first entry of refresh-owner is not a number, the whole set names menu
				// owners to enable. Example: "menu1,menu2" enables both; "3,menu1" fails nothing
				// and enables nothing.
				final String refreshElement = callbackNode
						.getAttribute("refresh-owner");
				final Set owners = Utils.parseRefreshSet(refreshElement,
						false);
				if (owners != null && !owners.isEmpty()) {
					try {
						Integer.parseInt((String) owners.iterator().next());
					} catch (NumberFormatException nfe) {
						getBaseActivity().setMenuItemsEnabled(true, owners);
					}
				}
				return true;
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
				// Once the row is found, a failure to start the script still counts as handled, so
				// no edit activity opens.
				return true;
			}
		} catch (Exception e) {
			// Any failure before the script starts counts as unhandled.
			return false;
		}
	}

	/**
	 * Opens the collection's edit activity for one row when mask allows new or view. A String id
	 * goes out as "ID" and any other id as the Integer "index", so a non-Integer key throws and is
	 * logged. The editor saves and closes, and returns with request code 503.
	 */
	public final void startEditActivity(Object id) {
		try {
			if (!canEdit()) {
				return;
			}
			XoneBaseActivity baseActivity = getBaseActivity();
			baseActivity.setSelectedView(this);
			baseActivity.setSelectedProp(propName);
			Intent intent = XoneBaseActivity.createActivityIntent(dataObject
					.Contents(contentName));
			intent.setAction("android.intent.action.MAIN");
			intent.putExtra("contentName", contentName);
			intent.putExtra("parentID", parentBaseContent.getXoneActivity()
					.getRequestCode());
			intent.putExtra("saveandquit", true);
			intent.putExtra("maskedit", this.mask);
			if (id instanceof String) {
				intent.putExtra("ID", (String) id);
			} else {
				intent.putExtra("index", (Integer) id);
			}
			baseActivity.startActivityForResult(intent, 503);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Returns null when the collection is missing or the lookup throws; keys other than String
	 * must be Integer.
	 */
	public final IXoneObject getItemObject(Object keyId) {
		try {
			IXoneCollection iterator = this.dataObject
					.Contents(contentName);
			if (iterator == null) {
				return null;
			}
			if (keyId instanceof String) {
				return iterator.get((String) keyId);
			}
			return iterator.get(((Integer) keyId).intValue());
		} catch (Exception e) {
			logError(e);
			return null;
		}
	}

	/**
	 * Each entry maps "title" to the list text and "mask" to the action code that
	 * handleMenuSelection switches on.
	 */
	private static void addMenuItem(List list, String title, int action) {
		Map entry = new HashMap();
		entry.put("title", title);
		entry.put("mask", Integer.valueOf(action));
		list.add(entry);
	}

	/**
	 * Shows a themed single-choice dialog with nothing preselected (-1); a tap goes to
	 * onMenuItemSelected, and cancelling does nothing, so pendingDeleteKey keeps its value.
	 */
	public final void showMenu(List items) {
		AlertDialog.Builder builder = ThemeUtils
				.createAlertDialogBuilderWithTheme(this.getContext(),
						xoneApp.getApp().getSavedState());
		builder.setTitle(StringIds.chooseAction);

		ListAdapter adapter = new SimpleAdapter(this.getContext(), items,
				LayoutIds.simpleListItem, new String[] { "title" },
				new int[] { android.R.id.text1 });

		builder.setSingleChoiceItems(adapter, -1,
				(dialog, item) -> onMenuItemSelected(dialog, item)

		);
		builder.setOnCancelListener(di -> {

		});
		Dialog dialog = builder.create();
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}

	/**
	 * The listener receives only an index, so the adapter is read back from the dialog's ListView
	 * to get the entry's action code.
	 */
	public final void onMenuItemSelected(DialogInterface dialog, int item) {
		try {
			AlertDialog dlg = (AlertDialog) dialog;
			ListView lv = dlg.getListView();
			SimpleAdapter adapter = (SimpleAdapter) lv.getAdapter();
			handleMenuSelection(adapter, item);
			dialog.dismiss();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Confirmation dialog: Yes goes to confirmDelete and No only dismisses.
	 */
	private void showDeleteDialog() {
		XoneBaseActivity activity = (XoneBaseActivity) getActivity();

		AlertDialog.Builder builder = ThemeUtils
				.createAlertDialogBuilderWithTheme(getContext(), xoneApp
						.getApp().getSavedState());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(StringIds.deleteLabel);
		builder.setMessage(StringIds.deleteMessage);
		builder.setPositiveButton(StringIds.yesLabel, (dialog, which) -> {

			confirmDelete(dialog, which);
		});

		builder.setNegativeButton(StringIds.noLabel, (dialog, id) -> {
			dialog.dismiss();

		});
		Dialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		dialog.show();
	}

	/**
	 * A String key deletes by object id and an Integer key removes by index; then updateMask, with
	 * the current masks, reloads the list. Errors are posted as an "Error" message, and the dialog
	 * is dismissed in every case.
	 */
	public final void confirmDelete(DialogInterface dialog, int which) {
		if (pendingDeleteKey != null) {
			try {
				IXoneCollection rowCollection = this.dataObject
						.Contents(contentName);
				if (pendingDeleteKey instanceof String) {
					rowCollection
							.DeleteItem((String) pendingDeleteKey);
				} else {
					rowCollection.RemoveItem(((Integer) pendingDeleteKey)
							.intValue());
				}
				pendingDeleteKey = null;
				updateMask(mask, maskString);
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "Error", _e,
						dataObject.getOwnerApp());
			}
		}
		dialog.dismiss();
	}

	/**
	 * Codes 2 (view) and 512 (edit) both open the edit activity for pendingDeleteKey, code 4 asks
	 * to confirm a delete, and entries without a code are ignored.
	 */
	public void handleMenuSelection(SimpleAdapter adapter, int item) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map object = (Map) adapter.getItem(item);
		Integer mask = (Integer) object.get("mask");
		if (mask == null) {
			return;
		}
		switch (mask.intValue()) {
		case 2:
		case 512:
			startEditActivity(this.pendingDeleteKey);
			break;
		case 4:
			showDeleteDialog();
			break;
		default:
			break;
		}
	}

	public String getString2(int stringId) {
		return getResources().getString(stringId);
	}

	/**
	 * True when mask bit 1 or bit 2 is set; it gates the long-press menu and startEditActivity.
	 */
	public boolean canEdit() {
		return ((this.mask & 1) > 0) || ((this.mask & 2) > 0);
	}

	/**
	 * Each entry needs canEdit plus its own editMask bit, and entries appear in the order Edit,
	 * View, Delete. Example: mask 2 with editMask 255 gives View and Delete; editMask 0x204 gives
	 * Edit and Delete.
	 */
	private List buildMenuItems() {
		List itemsList = new ArrayList();
		if ((canEdit()) && ((this.editMask & 0x200) > 0)) {
			addMenuItem(itemsList, getString2(StringIds.editLabel), 512);
		}
		if ((canEdit()) && ((this.editMask & 0x2) > 0)) {
			addMenuItem(itemsList, getString2(StringIds.viewLabel), 2);
		}
		if ((canEdit()) && ((this.editMask & 0x4) > 0)) {
			addMenuItem(itemsList, getString2(StringIds.deleteLabel), 4);
		}
		return itemsList;
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Always returns true, even when the menu is empty or an error occurs, so a long press never
	 * also produces a normal item click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView av, View v, int pos, long id) {
		try {
			((XoneBaseActivity) getActivity()).updateLastFocusedView2();
			Object keyId = v.getTag();
			// An untagged row is addressed by its index. Example: long press at position 4 with
			// the header present stores Integer 3.
			if ((keyId == null)
					|| ((keyId instanceof String) && TextUtils
							.isEmpty((String) keyId))) {
				this.pendingDeleteKey = Integer.valueOf(pos
						- this.headerCount);
			} else {
				this.pendingDeleteKey = keyId;
			}
			List itemsList = buildMenuItems();
			if (itemsList.isEmpty()) {
				return true;
			}
			showMenu(itemsList);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Gives onRowSelected the first chance to handle the tap. If it does not, rows with neither
	 * mask bit are selected in place; otherwise the edit activity opens for the row. The host must
	 * be an XOneContentPager on that path, or the cast fails and the click is only logged.
	 */
	@Override
	public void onItemClick(AdapterView av, View v, int pos, long id) {
		try {
			setSelectedView(getSelectedView());
			final Object keyId = v.getTag();

			if (onRowSelected(dataObject, contentName, headerCount,
					pos, keyId, v)) {
				return;
			}
			if (((this.mask & 1) <= 0) && ((this.mask & 2) <= 0)) {
				selectItem(pos, keyId);
			} else {
				IXoneCollection iterator = safeContents(
						this.dataObject, this.contentName);
				if (iterator == null) {
					return;
				}
				Intent intent = XoneBaseActivity
						.createActivityIntent(iterator);
				intent.putExtra("contentName", this.contentName);
				intent.putExtra("parentID", ((XOneContentPager) this.parentBaseContent)
								.getBaseActivity().getRequestCode());
				intent.putExtra("saveandquit", true);
				intent.putExtra("maskedit", this.mask);
				// Key-to-extra rules match onRowSelected: null or empty means "index" = position
				// minus headerCount, a String means "ID", anything else is an Integer "index".
				if ((keyId == null)
						|| ((keyId instanceof String) && TextUtils
								.isEmpty((String) keyId))) {
					intent.putExtra("index", pos - this.headerCount);
				} else if (keyId instanceof String) {
					intent.putExtra("ID", (String) keyId);
				} else {
					intent.putExtra("index", (Integer) keyId);
				}
				this.getActivity().startActivityForResult(intent, 503);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Swallows any exception from Contents and reports it as null, so onItemClick simply returns.
	 */
	private static IXoneCollection safeContents(IXoneObject target,
			String contentName) {
		try {
			return target.Contents(contentName);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Highlights and remembers the group, finds the row by key or index, and, if the collection's
	 * row-selected prop evaluates true, writes 0 into that field on every row other than index pos
	 * minus headerCount and 1 on the chosen row, then notifies the UI handler through
	 * onLoadComplete.
	 */
	private void selectItem(int pos, Object keyId) {
		try {
			if (showSelectedItem) {
				adapter.setSelectedGroup(selectedItemIndex = pos
						- headerCount);
			} else
				adapter.setSelectedGroup(-1);

			IXoneCollection iterator = this.dataObject
					.Contents(contentName);
			if (iterator == null) {
				return;
			}
			IXoneObject obj = null;
			if ((keyId == null)
					|| ((keyId instanceof String) && TextUtils
							.isEmpty((String) keyId))) {
				obj = iterator.get(pos - headerCount);
			} else if (keyId instanceof String) {
				obj = iterator.get((String) keyId);
			} else {
				obj = iterator.get(((Integer) keyId).intValue());
			}
			if (obj == null) {
				return;
			}

			// The prop node carrying row-selected supplies the field name; that field's
			// row-selected property decides whether the exclusive 0/1 marking is done at all.
			XmlNode node = iterator.getProperties().createElement("prop",
					"row-selected", true);
			if (node != null) {
				String fldName = node.getAttribute("name");
				String val = iterator.FieldPropertyValue(fldName,
						"row-selected");
				if (StringUtils.parseBoolean(val, false)) {
					for (int i = 0; i < iterator.getCount(); i++) {
						if (i != pos - headerCount) {
							iterator.get(i).put(fldName, Long.valueOf(0L));
						}
					}
					obj.put(fldName, Long.valueOf(1L));
				}
			}

			onLoadComplete();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * An empty divider-color gives null; a value that does not parse falls back to colour 0, which
	 * is transparent.
	 */
	private Drawable getDividerBackgroundColor() {
		String color = this.dataObject.FieldPropertyValue(this.propName,
				"divider-color");
		if (TextUtils.isEmpty(color)) {
			return null;
		}
		return new ColorDrawable(
				StringUtils.parseColorOr(color, 0));
	}

	/**
	 * The image path is resolved for the current app name and language; a missing path or an
	 * undecodable bitmap gives null, so applyDivider falls back to the colour.
	 */
	private Drawable getDividerBackgroundImage() {
		String image = this.dataObject.FieldPropertyValue(this.propName,
				"divider-background");
		if (TextUtils.isEmpty(image)) {
			return null;
		}
		xoneApp app = xoneApp.getApp();

		String resolvedImage = Utils.resolvePath(app.getAppName(),
				app.getLanguage(), image, false, 2);
		if (TextUtils.isEmpty(resolvedImage)) {
			return null;
		}
		Bitmap bitmap = ImageUtils.loadBitmap(resolvedImage, 0, 0, false);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(this.getResources(), bitmap);
	}

	/**
	 * The image wins over the colour, and null for both removes the divider; the height is read in
	 * dp (default 4) and converted to pixels.
	 */
	public final void applyDivider() {
		int dividerHeight = ValueConverter.toIntOr(dataObject
				.FieldPropertyValue(propName, "divider-height"), 4);
		Drawable backgound = getDividerBackgroundImage();
		if (backgound == null) {
			backgound = getDividerBackgroundColor();
		}
		setDivider(backgound);
		setDividerHeight((int) Utils.dpToPxCtx(getContext(), dividerHeight));
	}

	/**
	 * Builds the whole view from the properties of the field and its collection and needs cssNode,
	 * dataObject and parentBaseContent to be set first. A missing app data set, child contents
	 * node or view layout throws to the caller, created stays false, and the adapter is not bound.
	 */
	private void initialize() {
		this.created = false;
		setBackgroundColor(0);
		setDivider(null);
		setDividerHeight((int) Utils.dpToPxCtx(getContext(), 4.0f));
		this.setSelector(Drawables.selectorTransparent);
		setTextFilterEnabled(false);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);

		// Group expand, group click, child click and group collapse are routed to the *Internal
		// methods below.
		setOnGroupExpandListener(groupPosition -> onGroupExpandInternal(groupPosition));
		setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClickInternal(
				parent, v, groupPosition, childPosition, id));
		setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClickInternal(
				parent, v, groupPosition, id));
		setOnGroupCollapseListener(groupPosition -> onGroupCollapseInternal(groupPosition));

		setCacheColorHint(0);
		setGroupIndicator(null);
		setNestedScrollingEnabled(true);
		AppContext appContext = xoneApp.getApp();
		// A cached list item is exchanged for the live row from its owner collection, fetched by
		// the key's type (String id, Integer index or Long id); other key types keep the cached
		// object.
		if (dataObject instanceof ListItemCache) {
			Object objectKey = ((ListItemCache) dataObject).getObjectKey();
			if (objectKey instanceof String) {
				dataObject = dataObject.getOwnerCollection().get(
						(String) objectKey);
			} else if (objectKey instanceof Integer) {
				dataObject = dataObject.getOwnerCollection().get(
						((Integer) objectKey).intValue());
			} else if (objectKey instanceof Long) {
				dataObject = dataObject.getOwnerCollection().get(
						((Long) objectKey).longValue());
			}
		}
		String name = cssNode.getPageConfig().getPropName();
		boolean layoutHidden = cssNode.isHidden();
		// A layout that is not already marked applied becomes so when the property is locked,
		// which later clears mask bit 1.
		if (layoutApplied == false) {
			layoutApplied = ViewLayoutHelper.isPropertyLocked(dataObject,
					cssNode, name);
		}

		ViewLayoutHelper.applyMargins(this, dataObject, name, availableWidth,
				availableHeight, maxWidth, maxHeight, scaleX, scaleY);

		// Width and height default to "100%" of the available space, and the height is then capped
		// at availableHeight.
		int width = Utils.parseSizeScaled(this.getContext(),
				ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(name,
						"width"), "100%"), appContext.getVersionCode(),
				availableWidth, maxWidth);
		int height = Utils.parseSizeScaled(this.getContext(),
				ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(name,
						"height"), "100%"), appContext.getStackSize(),
				availableHeight, maxHeight);
		if (height > availableHeight) {
			height = availableHeight;
		}

		// A non-positive width falls back to the full maxWidth.
		if (width <= 0) {
			width = Utils.parseSizeScaled(this.getContext(), "100%",
					appContext.getVersionCode(), maxWidth, maxWidth);
		}

		// A non-positive height uses the "lines" property: fewer than 10 lines gives 50% of
		// maxHeight, and 10 or more (also the default when missing) gives 100%. Example: lines "5"
		// gives half of maxHeight.
		if (height <= 0) {
			String linesText = dataObject.FieldPropertyValue(name, "lines");
			int lines = Utils.decodeInt(linesText, 10);
			
			height = Utils.parseSizeScaled(this.getContext(),lines < 10 ? "50%" : "100%",
					appContext.getStackSize(), maxHeight, maxHeight);
		}
		// apply mask edit and view
		String value = dataObject.FieldPropertyValue(name, "allow-view");
		// Same mask rule as applyLayout: bit 1 when the layout is not locked, bit 2 when
		// allow-view is true.
		int mask = 0;
		if (!layoutApplied) {
			mask |= 1;
		}
		mask |= StringUtils.parseBoolean(value, false) ? 2 : 0;

		// Sizes are scaled by the scaleX and scaleY percentages; new params are
		// AbsListView.LayoutParams because this view may itself sit inside a list.
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(Utils.scaleByPercent(width,
					scaleX), Utils.scaleByPercent(height, scaleY));
		} else {
			lp.width = Utils.scaleByPercent(width, scaleX);
			lp.height = Utils.scaleByPercent(height, scaleY);
		}
		this.setLayoutParams(lp);
		setTag(name);

		this.uiHandler = this.parentBaseContent.getUiHandler();
		this.propName = name;
		// The collection shown as groups is named by the field's "contents" attribute.
		this.contentName = XOneContentExpandable
				.findContentsName(dataObject, this.propName);
		this.macros = parseMacros(dataObject, this.propName);
		this.mask = mask;
		this.maskString = dataObject.FieldPropertyValue(this.propName, "mask");
		this.clickHandler = new EditInRowEvents(this.getBaseActivity(),
				this.uiHandler);

		final IXoneCollection iterator = dataObject.Contents(contentName);
		// These texts and flags are macro-evaluated against this object and the collection;
		// show-no-data and show-loading default to true.
		final String showNoDataMacro = MacroUtils
				.getPropertyValue(propName, "show-no-data",
						this.getDataObject(), iterator);
		this.showNoData = StringUtils.parseBoolean(showNoDataMacro, true);
		this.noDataText = MacroUtils.getPropertyValue(propName,
				"no-data-text", getDataObject(), iterator);
		this.noDataFontSize = ValueConverter.toIntOr(MacroUtils
				.getPropertyValue(propName, "no-data-fontsize",
						getDataObject(), iterator), 0);
		final String showLoadingMacro = MacroUtils.getPropertyValue(
				this.propName, "show-loading", this.getDataObject(), iterator);
		this.showLoading = StringUtils.parseBoolean(showLoadingMacro, true);
		this.loadingText = MacroUtils.getPropertyValue(this.propName,
				"loading-text", this.getDataObject(), iterator);
		this.cellBackgroundImage = dataObject.Contents(this.contentName)
				.CollPropertyValue("cell-imgbk");

		// auto-collapse, allow-expand and allow-collapse each default to true, and autosave
		// defaults to false.
		autoCollapse = StringUtils.parseBoolean(dataObject.FieldPropertyValue(
				this.propName, "auto-collapse"), true);
		allowExpand = StringUtils.parseBoolean(dataObject.FieldPropertyValue(
				this.propName, "allow-expand"), true);
		allowCollapse = StringUtils
				.parseBoolean(dataObject.FieldPropertyValue(this.propName,
						"allow-collapse"), true);

		autosave = StringUtils.parseBoolean(
				dataObject.FieldPropertyValue(this.propName, "autosave"),
				false);
		// The field's mask wins; otherwise the collection's editmask is used and also becomes
		// maskString. A blank value gives 255. An unparseable collection editmask leaves editMask
		// unchanged, while an unparseable field mask gives 255.
		if (TextUtils.isEmpty(this.maskString)) {
			String labelMask = iterator.CollPropertyValue("editmask");
			try {
				if (StringUtils.isBlank(labelMask)) {
					this.editMask = 255;
				} else {
					this.maskString = labelMask;
					this.editMask = Integer.parseInt(labelMask);
				}
			} catch (NumberFormatException localNumberFormatException) {
			}
		} else {
			try {
				this.editMask = Integer.parseInt(this.maskString);
			} catch (NumberFormatException localNumberFormatException) {
				this.editMask = 255;
			}
		}

		this.applyDivider();
		// Rows stack from the bottom and the list keeps scrolling to the newest row.
		String stackHideAuto = iterator.CollPropertyValue("start-from-bottom");
		if (StringUtils.parseBoolean(stackHideAuto, false)) {
			setStackFromBottom(true);
			setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}

		String selecteditem = iterator.CollPropertyValue("show-selected-item");
		showSelectedItem = StringUtils.parseBoolean(selecteditem, false);
		// Without shown selection, the selector is transparent and the list keeps no checked
		// state.
		if (!showSelectedItem) {
			this.setSelector(new ColorDrawable(Color.TRANSPARENT));
			this.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		int si = ValueConverter.toIntOr(iterator.CollPropertyValue(
				"selected-item-start-index"), 0);
		XmlNode node = ItemLookup.getSelectedItem(dataObject, contentName);
		if (node != null && showSelectedItem) {
			selectedItemIndex = si;
		} else
			selectedItemIndex = -1;

		this.recordsLimit = Utils.decodeInt(iterator
				.CollPropertyValue("records-limit"), 20);

		// Reuses a toolbar view already present or inflates one, adds it as the single header and
		// sets headerCount to 1; with show-toolbar false, headerCount keeps its earlier value.
		toolbarContents = dataObject.Contents(contentName);
		String showToolBarString = toolbarContents.CollPropertyValue("show-toolbar");
		if (StringUtils.parseBoolean(showToolBarString, true)) {
			View toolbarLayout = findViewById(ViewIds.toolbar);
			if (toolbarLayout == null) {
				toolbarLayout = View.inflate(getContext(),
						LayoutIds.toolbarLayout, null);
			}
			initToolbar(toolbarLayout);
			this.addHeaderView(toolbarLayout);
			this.headerCount = 1;
		}

		// The footer is added as a non-selectable footer before setAdapter, so the list wraps the
		// adapter with it and with the toolbar header.
		String showFooterString = iterator.CollPropertyValue("show-footer");
		if (StringUtils.parseBoolean(showFooterString, true)) {
			addFooterView(this.createFooter(), null, false);
		}

		// Default child is the first contents node; any node with viewmode "expanview" replaces
		// the name (the last one wins), while childSrc is always taken from the first node.
		final XmlNodeList contentList = iterator.GetNodeList("contents");
		final int contentsCount = contentList.count();
		if (contentsCount > 0) {
			final XmlNode firstNode = contentList.get(0);
			childContentName = firstNode.getAttribute("name");
			childSrc = firstNode.getAttribute("src");

			for (int i = 0; i < contentsCount; i++) {
				final String viewMode = contentList.get(i).getAttribute(
						"viewmode");
				if (TextUtils.equals("expanview", viewMode)) {
					childContentName = contentList.get(i)
							.getAttribute("name");
					childSrc = firstNode.getAttribute("src");
				}
			}
		}

		// Collects the fields whose contents attribute names the child content, so the group
		// layout below also carries those fields.
		final XmlNodeList props = iterator.GetNodeList("prop");
		final List propNames = new ArrayList();
		final int propsCount = props.count();
		for (int i = 0; i < propsCount; i++) {
			XmlNode propNode = props.get(i);
			final String fieldName = propNode.getAttribute("name");
			final String contents = propNode.getAttribute("contents");
			if (!TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(contents)
					&& contents.equals(this.childContentName)) {
				propNames.add(fieldName);
			}
		}
		final IXoneApp appContainer = xoneApp.getAppData();
		if (appContainer == null) {
			throw new NullPointerException("appData is not loaded yet");
		}

		if (TextUtils.isEmpty(this.childContentName)) {
			throw new IllegalArgumentException(
					"No child content found for expandable content "
							+ this.propName);
		}

		ViewLayout mainLayout = iterator.getViewLayout();
		if (mainLayout == null) {
			throw new NullPointerException(
					"View layout data not found for collection "
							+ iterator.getName());
		}
		// The group layout is level 4 of the collection's layout; its first page is used, or that
		// page's full-size form when isFullSize is true.
		final ViewLayout viewLayout = mainLayout.forLevel(4);
		for (Object prop : propNames) {
			viewLayout.addField((String) prop);
		}
		PageSource page = viewLayout.getSource().findPage(
				viewLayout.getSource().getPages().get(0));
		PageSource fs = ViewLayout.fromPage(page);
		if (fs.isFullSize()) {
			page = fs;
		}

		this.layoutNode = page;

		// Edit-in-row flags come from the parent field and from the child contents field; both
		// default to false.
		boolean parentEditInRow = StringUtils.parseBoolean(
				dataObject.FieldPropertyValue(this.propName, "edit-inrow"),
				false);

		boolean childEditInRow = StringUtils.parseBoolean(
				iterator.FieldPropertyValue(this.childContentName,
						"edit-inrow"), false);

		// Child data source: the app collection named by the child node's src attribute.
		final IXoneCollection childDs = appContainer
				.GetCollection(childSrc);

		this.adapter = new XoneExpandableAdapter(this.getContext(), iterator,
				layoutNode, this, childDs, parentEditInRow, childEditInRow,
				selectedItemIndex, width, height, maxWidth, maxHeight, scaleX,
				scaleY);
		this.setAdapter(this.adapter);
		if (this.cssStyle instanceof BoxStyle) {
			ViewStyler.applyBackgroundStyle(appContext.getAppName(),
					appContext.getLanguage(), this, (BoxStyle) cssStyle);
		}

		// autocreatefill defaults to true and starts a non-forced first load; otherwise the footer
		// is hidden and nothing loads until a later refresh.
		String autoCreateFillString = iterator
				.CollPropertyValue("autocreatefill");
		if (StringUtils.parseBoolean(autoCreateFillString, true)) {
			this.loadContent(null, false);
		} else if (this.getFooterView() != null) {
			this.getFooterView().setVisibility(GONE);
		}

		// A cell-selected-bgcolor that Color.parseColor rejects throws and is only printed,
		// keeping the earlier selector.
		try {
			String bgColor = dataObject.Contents(contentName)
					.CollPropertyValue("cell-selected-bgcolor");
			if (!TextUtils.isEmpty(bgColor)) {
				setSelector(new ColorDrawable(Color.parseColor(bgColor)));
			}

		} catch (Exception _e) {
			_e.printStackTrace();
		}

		if (layoutHidden) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}

		// Reached only when every step above succeeded.
		created = true;
	}

	private LinearLayout createFooter() {
		this.footerLayout = (LinearLayout) View.inflate(this.getContext(),
				LayoutIds.footerLayoutRes, null);
		// The footer must not take clicks or focus, so taps on it never reach onItemClick.
		this.footerLayout.setClickable(false);
		this.footerLayout.setFocusableInTouchMode(false);
		return this.footerLayout;
	}

	/**
	 * Script handlers attached as "onchildclick" run serially with an EventOnChildClick passed as
	 * "e". Without them, the group row is looked up by the id of the adapter's group object and
	 * onRowSelected runs against the child content. Returns true unless an exception occurs, which
	 * is logged and returns false.
	 */
	public final boolean onChildClickInternal(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		try {
			final List<ScriptSpec> attachedMethods = this.dataObject
					.getEventCallback("onchildclick", this.propName);
			if (attachedMethods != null) {
				final IXoneApp app = this.dataObject.getOwnerApp();
				final EventOnChildClick ev = new EventOnChildClick(app,
						this.dataObject, this.propName, groupPosition,
						childPosition);
				final Object[] scriptRow = new Object[] { new EventArg("e", ev) };
				final XoneBaseActivity act = this.getBaseActivity();
				final EventCallbackTask eventTask = new EventCallbackTask.Builder()
						.setActivity(act).setDataObject(this.dataObject)
						.setHandler(act.getHandler())
						.setEventHolders(attachedMethods).setArguments(scriptRow)
						.build();
				eventTask.runSeriallyAsyncTask();
			} else {
				setSelectedView(getSelectedView());
				final IXoneCollection iterator = this.dataObject.Contents(contentName);
				if (iterator == null) {
					return true;
				}
				// Groups past the adapter's count resolve to no row, and the click is consumed
				// without action.
				IXoneObject rowObject = adapter.getGroupCount() > groupPosition ? iterator.get(((IXoneObject) adapter.getGroup(groupPosition)).GetObjectIdString()) : null;
				if (rowObject == null) {
					return true;
				}
				IXoneCollection childSet = rowObject.Contents(0);
				if (childSet == null) {
					return true;
				}
				if (TextUtils.isEmpty(this.childContentName)) {
					return true;
				}
				// The child id is passed boxed as an Integer key, so onRowSelected fetches the
				// child by that index; childPosition is used only as a fallback for null keys.
				onRowSelected(rowObject,this.childContentName, 0, childPosition, (int) id, v);
			}
			return true;
		} catch (Exception _e) {
			final Activity activity = this.getActivity();
			if ((activity instanceof ActivityHost2)) {
				((ActivityHost2) activity).logError(_e);
			} else {
				_e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returning true consumes the click, so the list does not toggle the group itself. Group views
	 * that are not ContentFramePage toggle normally. With "onparentclick" handlers the click is
	 * always consumed and only the scripts run; otherwise expand is blocked when allowExpand is
	 * false and collapse when allowCollapse is false.
	 */
	public final boolean onGroupClickInternal(ExpandableListView parent, View v,
			int groupPosition, long id) {
		boolean expanded;
		setSelectedView(getSelectedView());
		// The group is highlighted before any decision, even when the toggle is then blocked.
		adapter.setSelectedGroup(groupPosition);

		if (v instanceof ContentFramePage) {
			expanded = ((ContentFramePage) v).isExpanded();
		} else {
			return false;
		}
		List<ScriptSpec> attachedMethods = dataObject.getEventCallback(
				"onparentclick", this.propName);
		if (attachedMethods != null) {
			final IXoneApp app = dataObject.getOwnerApp();
			EventOnParentClick ev = new EventOnParentClick(app, dataObject,
					propName, expanded, groupPosition);
			Object[] scriptRow = new Object[] { new EventArg("e", ev) };
			XoneBaseActivity act = this.getBaseActivity();
			final EventCallbackTask eventTask = new EventCallbackTask.Builder()
					.setActivity(act).setDataObject(dataObject)
					.setHandler(act.getHandler())
					.setEventHolders(attachedMethods).setArguments(scriptRow)
					.build();
			eventTask.runSeriallyAsyncTask();
			return true;
		} else {
			if (!expanded && !allowExpand) {
				return true;
			} else if (expanded && !allowCollapse) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the row up by the id of the adapter's group object. Only when that row defines an
	 * "oncollapse" node does it mark a visible script group view collapsed, run the node serially
	 * with that view as its argument, and clear the list selection. A missing row throws and is
	 * logged.
	 */
	public final void onGroupCollapseInternal(int groupPosition) {
		try {
			// A group index at or beyond the group count clears the selection and skips the
			// "oncollapse" script.
			if (adapter.getGroupCount() <= groupPosition) {
				setSelection(-1);
				return;
			}
			final IXoneObject rowObject = this.dataObject.Contents(this.contentName).get(((IXoneObject) adapter.getGroup(groupPosition)).GetObjectIdString());
			if (rowObject.GetNode("oncollapse") != null) {
				final View groupView = findScriptGroupView(groupPosition);
				if ((groupView instanceof ContentFramePage)) {
					((ContentFramePage) groupView).setExpanded(false);
				}
				final ExecuteNodeTask executeTask = new ExecuteNodeTask.Builder()
						.activity((ActivityHost2) this.getActivity())
						.target(rowObject).handler(this.uiHandler)
						.methodName("oncollapse").args(groupView).build();

				executeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				setSelection(-1);
			}
		} catch (Exception ex) {
			final Activity activity = this.getActivity();
			if (activity instanceof ActivityHost2) {
				((ActivityHost2) activity).logError(ex);
			} else {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * After the optional auto-collapse, loads the expanded group's children with a serial
	 * LoadExpandableTask built from level 4 of the child collection's layout; onExpandTaskFinished
	 * then runs the "onexpand" script. Without a child content name nothing loads, and a missing
	 * child layout throws and is logged.
	 */
	public final void onGroupExpandInternal(int groupPosition) {
		try {
			if (autoCollapse)
				// find and collapse all other groups
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (i != groupPosition && isGroupExpanded(i)) {
						final int index = i;
						// Collapses are posted rather than run inside this expand callback; index
						// is copied to a final local for the lambda.
						post(() -> collapseGroupSafe(index));
					}
				}

			if (adapter.getGroupCount() > groupPosition) {
				// A browsed collection keeps no rows in memory and its groups share the object that
				// browsed them, so the row is looked up by its group's id
				final IXoneObject rowObject = this.dataObject.Contents(contentName).get(((IXoneObject) adapter.getGroup(groupPosition)).GetObjectIdString());
				if (TextUtils.isEmpty(childContentName) == false) {
					final IXoneCollection childCollection = rowObject
							.Contents(childContentName);
					ViewLayout mainLayout = childCollection.getViewLayout();
					if (mainLayout == null) {
						throw new NullPointerException(
								"View layout data not found for collection "
										+ childCollection.getName());
					}
					ViewLayout viewLayout = mainLayout.forLevel(4);

					PageSource pageSource = viewLayout.getSource().findPage(
							viewLayout.getSource().getPages().get(0));

					new LoadExpandableTask(this, adapter, pageSource,
							groupPosition, childCollection, true,
							e -> onExpandTaskFinished(rowObject, groupPosition, e)).runSeriallyAsyncTask();

					return;
				}
			}
		} catch (Exception e) {
			Activity activity = this.getActivity();
			if (activity instanceof ActivityHost2) {
				((ActivityHost2) activity).logError(e);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Completion callback of LoadExpandableTask; it only reorders the arguments for
	 * onExpandComplete.
	 */
	public final void onExpandTaskFinished(IXoneObject rowObject, int groupId, Exception ex) {
		onExpandComplete(ex, rowObject, groupId);
	}

	/**
	 * A load error is logged and skips the script. Otherwise an "onexpand" node on the row runs
	 * serially on the host's handler, with the group view as argument after it is marked expanded;
	 * that view is null when the group is off screen or its class is not script-allowed.
	 */
	public final void onExpandComplete(final Exception ex,
			final IXoneObject rowObject, final int groupId) {
		if (ex != null) {
			logError(ex);
			return;
		} else {
			final XmlNode expandNode = rowObject.GetNode("onexpand");
			if (expandNode != null) {
				final View groupView = findScriptGroupView(groupId);
				if ((groupView instanceof ContentFramePage)) {
					((ContentFramePage) groupView).setExpanded(true);
				}
				final WebViewHost parent = getParentBaseContent();
				new ExecuteNodeTask.Builder().activity(parent.getXoneActivity())
				.target(rowObject).handler(parent.getUiHandler())
				.methodName("onexpand").args(groupView).build()
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

			}
		}
	}

	/**
	 * Script call Expand(index[, animate]). One or two arguments are required; an index that is
	 * negative or not numeric becomes -1 and throws. The expand is posted, so scripts may call it
	 * off the UI thread.
	 */
	@ScriptAllowed
	@Keep
	public void expand(Object... args) {
		Utils.checkArgRange("Expand", args, 1, 2);
		int index = ValueConverter.toIntOr(args[0], -1);
		if (index < 0) {
			throw new IllegalArgumentException(
					"Expand(): Invalid group position " + index);
		}
		// A missing second argument stays null, so expandGroupAt uses the plain expandGroup
		// overload and its default animation.
		final Boolean animate = Utils.getArgBooleanObj(args, 1, null);
		post(() -> expandGroupAt(animate, index));
	}

	/**
	 * Script call Collapse(index); same argument checks as Expand, and the collapse is posted to
	 * the UI thread.
	 */
	@ScriptAllowed
	@Keep
	public void collapse(Object... args) {
		Utils.checkArgRange("Collapse", args, 1, 2);
		int index = ValueConverter.toIntOr(args[0], -1);
		if (index < 0) {
			throw new IllegalArgumentException(
					"Collapse(): Invalid group position " + index);
		}
		post(() -> collapseGroupAt(index));
	}

	/**
	 * Target of the posted Collapse call; collapseGroupSafe does the same for auto-collapse.
	 */
	public final void collapseGroupAt(int index) {
		collapseGroup(index);
	}

	public final void collapseGroupSafe(int index) {
		collapseGroup(index);
	}

	public final void expandGroupAt(Boolean animate, int index) {
		if (animate == null) {
			expandGroup(index);
		} else {
			expandGroup(index, animate);
		}
	}

	public View findScriptGroupView(int groupId) {
		View result = null;
		result = findGroupView(groupId);
		if (result == null) {
			return null;
		}
		ScriptAllowed sa = result.getClass()
				.getAnnotation(ScriptAllowed.class);
		if (sa == null) {
			return null;
		}
		return result;
	}

	/**
	 * Only on-screen groups can be found; an off-screen group returns null.
	 */
	public final View findGroupView(int groupId) {
		final int firstVisibleItem = XOneContentExpandable.this.getFirstVisiblePosition();
		int visibleItemCount = XOneContentExpandable.this.getLastVisiblePosition()
				- firstVisibleItem;
		// Scans visible children from last to first, mapping child i to flat position first + i.
		// Example: first 5, last 9 checks flat positions 9 down to 5.
		for (int i = visibleItemCount; i >= 0; i--) {
			final View view = XOneContentExpandable.this.getChildAt(i);
			if (view != null) {
				// A child matches only if its packed position is a group row with the wanted group
				// id, so child rows and headers are skipped.
				long packedPos = XOneContentExpandable.this
						.getExpandableListPosition(i + firstVisibleItem);
				if ((ExpandableListView.getPackedPositionType(packedPos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
						&& (ExpandableListView
								.getPackedPositionGroup(packedPos) == groupId)) {
					return view;
				}
			}
		}
		return null;
	}

	/**
	 * Script call RefreshChildView(group, child) with exactly two arguments. Negative or
	 * non-numeric indexes are ignored silently, unlike Expand. Runs at once on the main thread,
	 * otherwise posted.
	 */
	@ScriptAllowed
	@Keep
	public void refreshChildView(Object... args) {
		Utils.checkArgsPresent("RefreshChildView", args);
		Utils.checkArgCount("RefreshChildView", args, 2);
		int groupId = ValueConverter.toIntOr(args[0], -1);
		int childId = ValueConverter.toIntOr(args[1], -1);
		if (groupId < 0 || childId < 0) {
			return;
		}
		if (Utils.isMainThread()) {
			refreshChildAt(groupId, childId);
		} else {
			post(() -> refreshChildAsync(groupId, childId));
		}
	}

	/**
	 * Refreshes one child in place: bounds are checked against the adapter, the group row and the
	 * child are fetched by index, the adapter's cached panel is refreshed, and the visible view
	 * found by the adapter's child key is rebound as the convert view. Example: a group with 3
	 * children and childId 2 rebinds it as the last child.
	 */
	public void refreshChildAt(int groupId, int childId) {
		try {
			if ((adapter.getGroupCount() <= groupId)
					|| (adapter.getChildrenCount(groupId) <= childId)) {
				return;
			}
			final IXoneObject rowObject = dataObject.Contents(
					contentName).get(groupId);
			if (rowObject == null) {
				return;
			}
			final IXoneObject childObject = rowObject.Contents(
					childContentName).get(childId);
			if (childObject == null) {
				return;
			}
			final ScriptObject childPanel = adapter.getChild(groupId,
					childId);
			if (!(childPanel instanceof ListItemCache)) {
				return;
			}
			((ListItemCache) childPanel).refresh(childObject);
			final View view = Utils.findChildByTag(this,
					adapter.buildChildKey(groupId, childPanel));
			if (!(view instanceof ContentFramePage)) {
				return;
			}
			adapter.getChildView(groupId, childId,
					childId == adapter.getChildrenCount(groupId) - 1,
					view, this);

		} catch (Exception ex) {
			logError(ex);
		}
	}

	public final void refreshChildAsync(int groupId, int childId) {
		refreshChildAt(groupId, childId);
	}

	/**
	 * Script call RefreshGroupView(group) with one argument; a negative or non-numeric index is
	 * ignored. Main-thread callers run at once, others post.
	 */
	@ScriptAllowed
	@Keep
	public void refreshGroupView(Object... args) {
		Utils.checkArgsPresent("RefreshGroupView", args);
		Utils.checkArgCount("RefreshGroupView", args, 1);
		int groupId = ValueConverter.toIntOr(args[0], -1);
		if (groupId < 0) {
			return;
		}
		if (Utils.isMainThread()) {
			refreshGroupAt(groupId);
		} else {
			post(() -> refreshGroupAsync(groupId));
		}
	}

	/**
	 * Unlike expand and collapse, this fetches the group row by index, refreshes the adapter's
	 * cached panel, and rebinds the visible group view in place as not expanded.
	 */
	public void refreshGroupAt(int groupId) {
		try {
			if (adapter.getGroupCount() <= groupId) {
				return;
			}
			final IXoneObject rowObject = dataObject.Contents(
					contentName).get(groupId);
			if (rowObject == null) {
				return;
			}
			final Panel groupPanel = adapter.getGroup(groupId);
			if (!(groupPanel instanceof ListItemCache)) {
				return;
			}
			((ListItemCache) groupPanel).refresh(rowObject);
			final View view = findGroupView(groupId);
			if (!(view instanceof ContentFramePage)) {
				return;
			}
			adapter.getGroupView(groupId, false, view, this);

		} catch (Exception ex) {
			logError(ex);
		}
	}

	public final void refreshGroupAsync(int groupId) {
		refreshGroupAt(groupId);
	}

	/**
	 * Item opening is handled entirely by the host content.
	 */
	@Override
	public void openItem(Context context, View view, IXoneObject dataObject,
			String propName, boolean isEdit, int position) {
		parentBaseContent.openItem(context, view, dataObject, propName, isEdit, position);

	}

	@Override
	public void openItemDialog(Context context, View view, IXoneObject dataObject,
			String propName, boolean isEdit, int position) {
		parentBaseContent.openItemDialog(context, view, dataObject, propName, isEdit, position);
	}

	@Override
	public Handler getUiHandler() {
		return parentBaseContent.getUiHandler();
	}

	@Override
	public String getPropName() {
		return this.propName;
	}

	@Override
	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	@Override
	public PropertyNamed getCssItem() {
		return this.cssStyle;
	}

	@Override
	public String getCellBackgroundImage() {
		return this.cellBackgroundImage;
	}

	/**
	 * The first call (created false) builds everything through createView with editing, focus and
	 * hyper off. Later calls only store the new inputs and run applyLayout, which reloads content
	 * through updateMask without rebuilding the adapter. layoutApplied is unboxed, so it must not
	 * be null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void Refresh(Context context, final AppContext appContainer,
			WebViewHost parent, IXoneObject dataObject, PageSource cssItem,
			Boolean layoutApplied, PropertyNamed cssItemValue,
			int availableWidth, int availableHeight, int maxWidth,
			int maxHeight, int mask, List listBkImgObject, int scaleX,
			int scaleY) {
		if (created == false) {
			createView(context, appContainer, parent, dataObject, cssItem,
					Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, layoutApplied,
					cssItemValue, availableWidth, availableHeight, maxWidth,
					maxHeight, mask, listBkImgObject, scaleX, scaleY);
			return;
		}
		this.parentBaseContent = parent;
		IXoneObject localCastedObject = dataObject;
		// Same cached-item replacement as in initialize, by key type.
		if (localCastedObject instanceof ListItemCache) {
			Object objectKey = ((ListItemCache) localCastedObject)
					.getObjectKey();
			if (objectKey instanceof String) {
				localCastedObject = dataObject.getOwnerCollection().get(
						(String) objectKey);
			} else if (objectKey instanceof Integer) {
				localCastedObject = dataObject.getOwnerCollection()
						.get(((Integer) objectKey).intValue());
			} else if (objectKey instanceof Long) {
				localCastedObject = dataObject.getOwnerCollection().get(
						((Long) objectKey).longValue());
			}
		}
		this.dataObject = localCastedObject;
		this.cssNode = cssItem;
		// applyLayout may still turn this true when the property is locked.
		this.layoutApplied = layoutApplied.booleanValue();
		if (cssItemValue instanceof BoxStyle) {
			this.cssStyle = cssItemValue;
		} else {
			this.cssStyle = new BoxStyle(localCastedObject,
					cssItem.getPageConfig());
		}
		this.availableWidth = availableWidth;
		this.availableHeight = availableHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.scaleX = scaleX;
		this.scaleY = scaleY;

		applyLayout();
	}

	/**
	 * Stores the inputs and runs initialize; any exception from initialize propagates to the
	 * caller.
	 */
	@Override
	public void createView(Context context, final AppContext appContainer,
			WebViewHost parent, IXoneObject dataObject, PageSource cssSelector,
			Boolean isEditing, Boolean isFocused, Boolean isHyper,
			Boolean layoutApplied, PropertyNamed cssItemValue,
			int availableWidth, int availableHeight, int maxWidth,
			int maxHeight, int mask, List listBkImgObject, int scaleX,
			int scaleY) {
		this.parentBaseContent = parent;
		this.dataObject = dataObject;
		this.cssNode = cssSelector;
		this.layoutApplied = layoutApplied;
		// A BoxStyle passed in is kept; anything else is replaced by a BoxStyle built from the
		// data object and the page configuration.
		if (cssItemValue instanceof BoxStyle) {
			this.cssStyle = cssItemValue;
		} else {
			this.cssStyle = new BoxStyle(dataObject,
					cssSelector.getPageConfig());
		}
		this.availableWidth = availableWidth;
		this.availableHeight = availableHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		initialize();
	}

	/**
	 * Repeats initialize's sizing and mask rules, without its fallbacks for non-positive sizes,
	 * then applies the background and calls updateMask, which starts a reload. A hidden layout
	 * only sets GONE and keeps its old layout params.
	 */
	public final void applyLayout() {
		final AppContext appContext = xoneApp.getApp();
		final String propName = cssNode.getPageConfig().getPropName();
		final boolean layoutHidden = cssNode.isHidden();
		if (layoutApplied == false) {
			this.layoutApplied = ViewLayoutHelper.isPropertyLocked(dataObject,
					cssNode, propName);
		}
		ViewLayoutHelper.applyMargins(this, dataObject, propName,
				availableWidth, availableHeight, maxWidth, maxHeight, scaleX,
				scaleY);
		final int versionCode = appContext.getVersionCode();
		final int stackSize = appContext.getStackSize();
		final String widthString = ViewStyler.firstNonEmpty(
				dataObject.FieldPropertyValue(propName, "width"), "100%");
		final String heightString = ViewStyler.firstNonEmpty(
				dataObject.FieldPropertyValue(propName, "height"), "100%");
		final Context context = this.getContext();
		final int width = Utils.parseSizeScaled(context, widthString,
				versionCode, availableWidth, maxWidth);
		int height = Utils.parseSizeScaled(context, heightString,
				stackSize, availableHeight, maxHeight);
		if (height > availableHeight) {
			height = availableHeight;
		}
		final String value = dataObject.FieldPropertyValue(propName,
				"allow-view");
		// Example: a locked layout without allow-view gives mask 0, which hides the New button and
		// turns row taps into plain selection.
		int mask = 0;
		if (!layoutApplied) {
			mask |= 1;
		}
		mask |= StringUtils.parseBoolean(value, false) ? 2 : 0;
		if (this.cssStyle instanceof BoxStyle) {
			ViewStyler.applyBackgroundStyle(appContext.getAppName(),
					appContext.getLanguage(), this, (BoxStyle) cssStyle);
		}
		this.updateMask(mask, dataObject.FieldPropertyValue(propName, "mask"));

		if (layoutHidden) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = this.getLayoutParams();
			if (lp == null) {
				lp = new AbsListView.LayoutParams(Utils.scaleByPercent(width,
						scaleX), Utils.scaleByPercent(height, scaleY));
			}
			lp.width = Utils.scaleByPercent(width, scaleX);
			lp.height = Utils.scaleByPercent(height, scaleY);
			this.setLayoutParams(lp);
		}
	}

	/**
	 * Replaces mask, and editMask when maskString parses, re-initializes an existing toolbar,
	 * applies a pending "selecteditem" collection variable, then starts a non-forced load using
	 * the "refreshindex" variable. Does nothing beyond setting the masks while dataObject is null.
	 */
	public void updateMask(int mask, String maskString) {
		try {
			this.mask = mask;
			if (!TextUtils.isEmpty(maskString)) {
				try {
					this.editMask = Integer.parseInt(maskString);
				} catch (NumberFormatException _e) {
				}
			}
			if (this.dataObject != null) {
				String showToolbarString = null;
				View toolbarView = null;
				this.toolbarContents = this.dataObject.Contents(contentName);
				showToolbarString = this.toolbarContents.CollPropertyValue("show-toolbar");
				if (StringUtils.parseBoolean(showToolbarString, true)) {
					toolbarView = findViewById(ViewIds.toolbar);
					if (toolbarView != null) {
						initToolbar(toolbarView);
					}
				}
				try {
					// The variable is consumed: it is read, applied to the selection and
					// highlight, then set to null so later refreshes do not reapply it. Example:
					// "3" selects group 3; a non-numeric String is printed and still cleared.
					Object selIndex = toolbarContents.getVariables("selecteditem");
					if (selIndex != null) {

						if (selIndex instanceof String) {
							try {
								this.selectedItemIndex = Integer
										.parseInt((String) selIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							this.selectedItemIndex =  ValueConverter.toInt(selIndex);
						}
						toolbarContents.setVariables("selecteditem",null);
						adapter.setSelectedGroup(selectedItemIndex);
					}

				} catch (Exception e) {
					if (getActivity() instanceof ActivityHost2) {
						((ActivityHost2) getActivity()).logError(e);
					} else {
						e.printStackTrace();
					}
				}
				final String refreshString = StringUtils
						.asString(this.toolbarContents
								.getVariables("refreshindex"));
				this.loadContent(refreshString, false);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T getParentActivity() {
		return (T) getContext();
	}

	public WebViewHost getParentBaseContent() {
		return parentBaseContent;
	}

	/**
	 * Paging call: starts another serial ContentLoadTask for the same collection and limit and
	 * keeps its future in recordsTask.
	 */
	@Override
	public void getMoreRecords() {
		try {
			final IXoneCollection iterator = dataObject.Contents(contentName);
			this.recordsTask = new ContentLoadTask(this, iterator, layoutNode,
					adapter, false, null, recordsLimit, true)
					.runSeriallyAsyncTask();
		} catch (Exception e) {
			XoneBaseActivity parentActivity = getParentActivity();
			if (parentActivity != null) {
				parentActivity.logError(e);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forced load that skips cancelPendingLoad; the delayed runnable uses it so it does not
	 * reschedule itself.
	 */
	public final void reloadContent(String refreshIndex) {
		loadContent(refreshIndex, true);
	}

	/**
	 * A non-forced call returns without loading when cancelPendingLoad has queued a delayed reload
	 * instead. Otherwise macros are applied to the collection, an empty refreshIndex shows the
	 * loading footer, and a serial ContentLoadTask starts.
	 */
	public void loadContent(String refreshIndex, boolean force) {
		if (!force) {
			if (!cancelPendingLoad(refreshIndex))
				return;
		}
		try {
			MacroUtils.applyMacros(this.dataObject,
					this.dataObject.Contents(this.contentName),
					this.macros);

			if (TextUtils.isEmpty(refreshIndex)) {
				setRowSelected(0, false);
			}

			IXoneCollection iterator = this.dataObject
					.Contents(this.contentName);
			this.recordsTask = new ContentLoadTask(this, iterator, layoutNode,
					this.adapter, true, refreshIndex, recordsLimit, false)
					.runSeriallyAsyncTask();

		} catch (Exception ex) {
			final Activity activity = this.getActivity();
			if (activity instanceof ActivityHost2) {
				((ActivityHost2) activity).logError(ex);
			} else {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * State 0 disables the list and shows the loading footer; state 2 only notifies the adapter;
	 * any other state re-enables the list, sets the footer to no-data, hidden or visible, and
	 * scrolls to the selected group.
	 */
	@Override
	public void setRowSelected(int state, boolean refresh) {
		try {
			if (state == 0) {
				// Show the loading footer
				setEnabled(false);
				final View footerView = getFooterView();
				if (footerView != null) {
					footerView.setVisibility(View.VISIBLE);
					final ViewGroup.LayoutParams lp = footerView.getLayoutParams();
					if (lp != null) {
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						footerView.setLayoutParams(lp);
					}
					final ImageView loadingImage = (ImageView) footerView
							.findViewById(ViewIds.footerLoadingImage);
					if (loadingImage != null) {
						if (showLoading) {
							loadingImage.setVisibility(View.VISIBLE);
							// The loading image slides down 36 px to its place once a second,
							// repeating until the end states clear it.
							final Animation animation = new TranslateAnimation(0.0f, 0.0f, -36.0f, 0.0f);
							animation.setRepeatCount(Animation.INFINITE);
							animation.setDuration(1000L);
							loadingImage.setAnimation(animation);
						} else {
							loadingImage.setVisibility(View.GONE);
						}
					}
					final TextView loadingLabel = (TextView) footerView
							.findViewById(ViewIds.footerLoadingText);
					if (loadingLabel != null) {
						if (showLoading) {
							loadingLabel.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(loadingText)) {
								loadingLabel.setText(loadingText);
							} else {
								loadingLabel.setText(StringIds.loading);
							}
						} else {
							loadingLabel.setVisibility(View.GONE);
						}
					}
				}
				adapter.notifyDataSetChanged();
				return;
			}
			// State 2 leaves enabled state and footer as they are.
			if (state == 2) {
				adapter.notifyDataSetChanged();
				return;
			}
			setEnabled(true);
			final View footerView = getFooterView();
			// Without a footer the list can only refresh and restore the selection.
			if (footerView == null) {
				adapter.notifyDataSetChanged();
				if (selectedItemIndex >= 0 && showSelectedItem) {
					setSelection(selectedItemIndex);
				}
				return;
			}
			if (getLastIndexObjectView() == 0) {
				// No records loaded
				footerView.setVisibility(View.VISIBLE);
				final ImageView loadingImage = (ImageView) footerView
						.findViewById(ViewIds.footerLoadingImage);
				if (loadingImage != null) {
					if (loadingImage.getAnimation() != null) {
						loadingImage.getAnimation().setDuration(0L);
						loadingImage.setAnimation(null);
					}
					loadingImage.setVisibility(View.GONE);
				}
				final TextView noDataLabel = (TextView) footerView
						.findViewById(ViewIds.footerLoadingText);
				if (noDataLabel != null) {
					if (showNoData) {
						noDataLabel.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(noDataText)) {
							noDataLabel.setText(noDataText);
						} else {
							noDataLabel.setText(StringIds.noData);
						}
						if (noDataFontSize > 0) {
							ViewStyler.setTextSizeDp(noDataLabel, noDataFontSize, false);
						}
					} else {
						noDataLabel.setVisibility(View.GONE);
					}
				}
			} else if (getRecordsEof()) {
				footerView.setVisibility(View.GONE);
				final ViewGroup.LayoutParams lp = footerView.getLayoutParams();
				if (lp != null) {
					// Besides GONE, the params height is set to 5 px.
					lp.height = 5;
					footerView.setLayoutParams(lp);
				}
				final View loadingImage = (ImageView) footerView
						.findViewById(ViewIds.footerLoadingImage);
				if (loadingImage != null) {
					final Animation animation = loadingImage.getAnimation();
					if (animation != null) {
						animation.setDuration(0L);
						loadingImage.setAnimation(null);
					}
				}
			} else {
				// Rows loaded and more remain, so the footer stays visible at its natural height.
				footerView.setVisibility(View.VISIBLE);
				final ViewGroup.LayoutParams lp = footerView.getLayoutParams();
				if (lp != null) {
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					footerView.setLayoutParams(lp);
				}
			}
			adapter.notifyDataSetChanged();
			// Restores the highlighted group after every completed load.
			if (selectedItemIndex >= 0 && showSelectedItem) {
				setSelection(selectedItemIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String findContentsName(IXoneObject dataObject,
			String propName) {
		if (dataObject == null || propName == null) {
			return null;
		}
		return dataObject.FieldPropertyValue(propName, "contents");
	}

	/**
	 * Reads the "macros" attribute of this field's contents node in the owner collection and
	 * splits it on ";". Example: "a;b" gives ["a","b"]. Returns null when the attribute is empty
	 * or an error is logged.
	 */
	public final String[] parseMacros(IXoneObject dataObject, String propName) {
		if (dataObject == null || propName == null) {
			return null;
		}
		try {
			final String contentName = dataObject.FieldPropertyValue(propName,
					"contents");
			final String macroList = dataObject
					.getOwnerCollection()
					.NodePropertyValue("contents", contentName, "macros");
			if (TextUtils.isEmpty(macroList)) {
				return null;
			}
			final String[] guids = macroList.split(";");
			return guids;

		} catch (Exception ex) {
			logError(ex);
		}
		return null;
	}

	// Walks up the view hierarchy looking for the closest IXoneView
	public static IXoneView findXoneView(View view) {
		if (view == null) {
			return null;
		}
		// The search starts at the parent, so the view itself is never returned even when it is an
		// IXoneView.
		return findXoneViewParent(view.getParent());
	}

	public static IXoneView findXoneViewParent(ViewParent parent) {
		if (parent == null) {
			return null;
		}
		if (parent instanceof IXoneView) {
			return (IXoneView) parent;
		}
		return findXoneViewParent(parent.getParent());
	}

	@Override
	public List<CssStyle> getListPropData() {
		return null;
	}

	/**
	 * Reports the autosave flag, not whether data changed.
	 */
	@Override
	public boolean isChanged() {
		return autosave;
	}

	/**
	 * Ignored while the activity is missing or canGoBack is true. For a script-wrapped row, the
	 * new state is first written into the field named by the parent's tag; the change then goes to
	 * a CheckedChangeTask that runs serially with this list's scroll offsets.
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		try {
			final XoneBaseActivity act = this.getBaseActivity();
			if (act == null || act.canGoBack()) {
				return;
			}
			final ViewParent parent1 = view.getParent();
			if (parent1 instanceof IXoneView) {
				IXoneObject dataObject = ((IXoneView) parent1)
						.getDataObject();
				if (dataObject instanceof ScriptObject) {
					String propName = (String) ((View) view.getParent())
							.getTag();
					final Object[] lValues = new Object[] { isChecked };
					FieldUriUtils.assignFieldValues(xoneApp.getApp(),
							dataObject, propName, lValues);
					dataObject = ((ScriptObject) dataObject).getXoneObject();
				}
				if (dataObject == null) {
					return;
				}
				XOneContentPager.CheckedChangeTask checkedTask = new XOneContentPager.CheckedChangeTask(
						act, view, dataObject, isChecked, this.getScrollX(),
						getScrollY());
				new CallbackJob(checkedTask).runSeriallyAsyncTask();
			}
		} catch (Exception ex) {
			logError(ex);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * The superclass handles the event first. ACTION_DOWN starts vertical nested scrolling and
	 * ACTION_UP stops it, both only while the last adapter item is not yet visible. Example: 10
	 * items with position 9 visible starts nothing. ACTION_UP also records this list as the
	 * activity's selected view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		final boolean processed = super.onTouchEvent(ev);
		switch (action) {
		case MotionEvent.ACTION_UP:
			final XoneBaseActivity act = this.getBaseActivity();
			act.setSelectedView(this);
			act.setSelectedProp(propName);
			if (getAdapter() != null && getChildCount() >= 0
					&& getLastVisiblePosition() < getAdapter().getCount() - 1) {
				stopNestedScroll();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			if (getAdapter() != null && getChildCount() >= 0
					&& getLastVisiblePosition() < getAdapter().getCount() - 1) {
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopNestedScroll();
			break;
		}
		return processed;
	}
	
	/**
	 * Once the last item is visible, the fling is consumed here so the parent does not fling
	 * further.
	 */
	@Override
	public boolean onNestedFling(View target, float velocityX, float velocityY,
			boolean consumed) {

		if (getAdapter() != null && getChildCount() >= 0
				&& getLastVisiblePosition() == getAdapter().getCount() - 1) {
			return true;
		}
		return super.onNestedFling(target, velocityX, velocityY, consumed);
	}

	/**
	 * Nested scrolling is always enabled whatever the argument is; errors are logged.
	 */
	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		try {
			super.setNestedScrollingEnabled(true);
		} catch (Exception e) {
			final Activity activity = this.getActivity();
			if (activity instanceof ActivityHost2) {
				((ActivityHost2) activity).logError(e);
			} else {
				e.printStackTrace();
			}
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
	public void handleClick(View v) {

	}

	/**
	 * Ignored while the activity can go back. fieldEditText views only switch focus style (and
	 * record selection on focus gain). xoneEditText views resolve the enclosing IXoneView for prop
	 * and style: losing focus sends the text through showMessage for that row, and gaining focus
	 * may clear the text and then records the selection and applies the focused style.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String propName;
		FieldStyle style;
		try {
			if (parentBaseContent.getXoneActivity().canGoBack()) {
				return;
			}
			final int vId = v.getId();
			if (vId != ViewIds.xoneEditText) {
				if (vId == ViewIds.fieldEditText) {
					final String fieldName = (String) v.getTag();
					final FieldStyle fieldStyle = new FieldStyle(
							dataObject, fieldName, 1);

					if (hasFocus) {
						parentBaseContent.getXoneActivity().setSelectedView(this);
						parentBaseContent.getXoneActivity().setSelectedProp(this.propName);
						parentBaseContent.getXoneActivity().setDimensions(this.getScrollX(), getScrollY());
						ViewStyler.applyFocusStyle(this.getContext(), (EditText) v,
								fieldStyle, true);
						return;
					}
					ViewStyler.applyFocusStyle(this.getContext(), (EditText) v,
							fieldStyle, false);
				}
				return;
			}
			IXoneView endParent = findXoneView(v);
			if (endParent == null) {
				return;
			}
			propName = endParent.getPropName();
			style = (FieldStyle) endParent
					.getCssItem();
			// On blur, a direct XoneDataObject receives the text; otherwise the row is found from
			// the view's key through getItemObject.
			if (!hasFocus) {
				String value = ((EditText) v).getText().toString();
				if (style != null) {
					ViewStyler.applyFocusStyle(this.getContext(),
							(EditText) v, style, false);
				}
				try {
					endParent = findXoneView(v);
					if (endParent != null) {
						IXoneObject xODataObject = endParent.getDataObject();
						if (xODataObject instanceof ScriptObject) {
							xODataObject = ((ScriptObject) xODataObject).getXoneObject();
						}
						if (xODataObject instanceof XoneDataObject) {
							parentBaseContent.getXoneActivity().showMessage(
									xODataObject, propName, value);
							return;
						} 
					}
					final Object keyObj = XoneBaseActivity
							.getViewObjectId(v);
					if (keyObj != null) {
						final IXoneObject dataObject = getItemObject(keyObj);
						parentBaseContent.getXoneActivity().showMessage(dataObject, propName, value);
					}
				} catch (Exception e1) {
					MessageDispatcher.postErrorMessage(uiHandler, "", e1,
							xoneApp.getAppData());
				}
				return;
			}
		} catch (Exception e) {
			logError(e);
			return;
		}
		// clear-on-edit is read from this list's data object, using the prop name of the enclosing
		// view.
		try {
			if (Boolean.parseBoolean(dataObject.FieldPropertyValue(propName,
					"clear-on-edit"))) {
				EditText et = (EditText) v;
				// The listener is detached while the text is cleared so the change cannot re-enter
				// this method, then it is restored.
				et.setOnFocusChangeListener(null);
				et.setText("");
				et.setOnFocusChangeListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			parentBaseContent.getXoneActivity().setSelectedView(this);
			parentBaseContent.getXoneActivity().setSelectedProp(this.propName);
			parentBaseContent.getXoneActivity().setDimensions(this.getScrollX(), getScrollY());
			if (style != null) {
				ViewStyler.applyFocusStyle(this.getContext(), (EditText) v,
						style, true);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Styles the toolbar and wires both buttons to onClick. The refresh icon follows
	 * show-toolbar-icon-refresh (default true). The New icon is hidden without mask bit 1; with no
	 * maskString it follows show-toolbar-icon-new, otherwise flag 1 of maskString. Errors are only
	 * printed.
	 */
	public final void initToolbar(View toolbar) {
		try {
			applyToolbarStyle(toolbarContents, toolbar);
			ImageButton toobarRefreshButton = (ImageButton) toolbar
					.findViewById(ViewIds.toolbarRefresh);
			if (toobarRefreshButton != null) {
				toobarRefreshButton.setOnClickListener(this);
				boolean show = StringUtils.parseBoolean(toolbarContents
						.CollPropertyValue("show-toolbar-icon-refresh"), true);
				toobarRefreshButton.setVisibility(show ? View.VISIBLE
						: View.GONE);
			}
			ImageButton toolbarNewButton = (ImageButton) toolbar
					.findViewById(ViewIds.toolbarNew);
			if (toolbarNewButton == null) {
				return;
			}
			toolbarNewButton.setOnClickListener(this);
			if ((this.mask & 1) <= 0) {
				toolbarNewButton.setVisibility(View.GONE);
				return;
			}
			if (TextUtils.isEmpty(this.maskString)) {
				boolean show = StringUtils.parseBoolean(toolbarContents
						.CollPropertyValue("show-toolbar-icon-new"), true);
				toolbarNewButton.setVisibility(show ? View.VISIBLE : View.GONE);
				return;
			}
			toolbarNewButton.setVisibility(Utils.isFlagSet(this.maskString, 1) ? View.VISIBLE
					: View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints a rounded top-to-bottom gradient from comma-separated toolbar-bgcolor values. When
	 * that is empty, it uses white if isVisibleNow is true, else colours from the app's page
	 * title. A colour Color.parseColor rejects aborts styling and is logged.
	 */
	public final void applyToolbarStyle(IXoneCollection contents, View toolbarStyle) {
		try {
			String bgColor = contents.CollPropertyValue("toolbar-bgcolor");
			String fgColor = contents.CollPropertyValue("toolbar-forecolor");
			String gravity = ViewStyler.firstNonEmpty(contents
					.CollPropertyValue("toolbar-align"), "left");

			// toolbar-border-width (default 2) is used both as stroke width and as padding on
			// every side.
			int height = Utils.decodeInt(contents
					.CollPropertyValue("toolbar-border-width"), 2);
			xoneApp app = xoneApp.getApp();
			List<Integer> bgColorArr = new ArrayList<Integer>();
			if (TextUtils.isEmpty(bgColor)) {
				if (app.isVisibleNow()) {
					bgColorArr.add(Color.WHITE);
				} else {
					String[] bgColorSplit;
					String pageTitle = app.getPageTitle();
					bgColorSplit = pageTitle.split(",");
					for (String bgColorSplitItem : bgColorSplit) {
						Collections
								.addAll(bgColorArr, Color
										.parseColor(bgColorSplitItem));
					}
				}
			} else {
				String[] bgColorSplit;
				bgColorSplit = bgColor.split(",");
				for (String bgColorSplitItem : bgColorSplit) {
					Collections.addAll(bgColorArr, Color
							.parseColor(bgColorSplitItem));
				}
			}
			int borderColorResult = app.getBorderColor();
			if (!TextUtils.isEmpty(fgColor)) {
				borderColorResult = Color.parseColor(fgColor);
			}

			if (bgColorArr.isEmpty()) {
				bgColorArr.add(Color.WHITE);
			}
			// A single colour gets a second one, the instance colour or a copy of itself, so the
			// gradient always has two or more colours.
			if (bgColorArr.size() == 1) {
				String instaceColor = app.getInstanceId();
				if (TextUtils.isEmpty(instaceColor)) {
					bgColorArr.add(bgColorArr.get(0));
				} else {
					bgColorArr.add(Color.parseColor(instaceColor));
				}
			}

			if (gravity == null) {
				gravity = "";
			}
			int labelGravity;
			// "center" centres the label and "right" aligns it to the end; anything else aligns to
			// the start.
			switch (gravity) {
			case "center":
				labelGravity = Gravity.CENTER;
				break;
			case "right":
				labelGravity = Gravity.END;
				break;
			default:
				labelGravity = Gravity.START;
				break;
			}

			((LinearLayout) toolbarStyle).setGravity(labelGravity);
			final int[] colors = Utils.toIntArray(bgColorArr);
			final float radius = 4.0f;
			final float[] corners = new float[]{radius,radius,radius,radius,
								radius,radius,radius,radius};
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gd.setCornerRadii(corners);
			gd.setCornerRadius(radius);
			gd.setShape(GradientDrawable.RECTANGLE);
			gd.setStroke(height, borderColorResult);
			toolbarStyle.setBackground(gd);
			toolbarStyle.setPadding(height, height, height, height);
		} catch (Exception e) {
			XoneBaseActivity baseActivity = getBaseActivity();
			if (baseActivity != null){
				baseActivity.logError(e);
			}else{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-reads the highlighted group's row and redraws the list.
	 */
	@Override
	public void refreshList() {
		scrollTo2(adapter.getSelectedGroup());
	}

	/**
	 * Does not scroll: it re-reads the row behind the panel at this position and refreshes the
	 * panel. The key type selects the lookup: CharSequence id (empty throws), Long id, other
	 * Number as int index; any other key throws. Non-panel items are skipped.
	 */
	@Override
	public void scrollTo2(int position) {
		final ScriptObject panel = adapter.getItem(position);
		if (panel instanceof ListItemCache) {
			final ListItemCache listPanel = (ListItemCache) panel;
			final Object objectId = listPanel.getObjectKey();
			IXoneObject target;
			if (objectId instanceof CharSequence) {
				final String key = objectId.toString();
				if (TextUtils.isEmpty(key)) {
					throw new NullPointerException(
							"refreshItem(): Error, cannot get object id");
				}
				final IXoneCollection iterator = dataObject
						.Contents(contentName);
				target = iterator.get(key);
			} else if (objectId instanceof Long) {
				final long objId = ((Long) objectId).longValue();
				final IXoneCollection iterator = dataObject
						.Contents(contentName);
				target = iterator.get(objId);
			} else if (objectId instanceof Number) {
				final int objId = ((Number) objectId).intValue();
				final IXoneCollection iterator = dataObject
						.Contents(contentName);
				target = iterator.get(objId);
			} else {
				throw new NullPointerException(
						"refreshItem(): Error, cannot get object");
			}
			listPanel.refresh(target);
			// Off the main thread, the adapter notification is handed to TaskExecutors instead of
			// being called directly.
			if (Utils.isMainThread()) {
				adapter.notifyDataSetChanged();
			} else {
				TaskExecutors.submitRunnable(adapter::notifyDataSetChanged);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T getFooterView() {
		return (T) footerLayout;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return this.listViewRefreshing;
	}

	@Override
	public void setIsListViewRefreshing(boolean listRefreshing) {
		this.listViewRefreshing = listRefreshing;
	}

	@Override
	public int getLastIndexObjectView() {
		return this.lastIndexObjectView;
	}

	@Override
	public void setLastIndexObjectView(int lastIndexObjectView) {
		this.lastIndexObjectView = lastIndexObjectView;
	}

	@Override
	public boolean getRecordsEof() {
		return recordsEof;
	}

	@Override
	public void setRecordsEof(boolean value) {
		recordsEof = value;
	}

	@Override
	public int getScreenWidth() {
		return this.parentBaseContent.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return this.parentBaseContent.getScreenHeight();
	}

	@Override
	public void setTouchLocked(boolean isScrollableEnable, boolean scrolling) {
	}

	/**
	 * Answers only through a selected child that is itself a paging view; errors are posted and
	 * give null.
	 */
	@Override
	public IXoneObject getSelectedObject() {
		if (selectedView instanceof ListPagingView) {
			try {
				return ((ListPagingView) selectedView)
						.getSelectedObject();
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
			}
		}
		return null;
	}

	@Override
	public String getSelectedProperty() {
		if (selectedView instanceof ListPagingView) {
			try {
				return ((ListPagingView) selectedView)
						.getSelectedProperty();
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
			}
		}
		return null;
	}

	@Override
	public void setSelectedView(View v) {
		setItemSelected(v, true);
	}

	/**
	 * dimensions true also updates the activity's last focused view; in both cases this list and
	 * its prop become the activity's selection.
	 */
	@Override
	public void setItemSelected(View v, boolean dimensions) {
		selectedView = v;
		final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
		if (dimensions) {
			activity.updateLastFocusedView2();
		}
		activity.setSelectedView(this);
		activity.setSelectedProp(propName);
	}

	/**
	 * Needs a non-empty "ID" extra. Forwards the intent to a selected paging child, then notifies
	 * the UI handler.
	 */
	@Override
	public void startIntent(Intent data) {
		String id = data.getStringExtra("ID");
		if (TextUtils.isEmpty(id)) {
			return;
		}
		final View view = selectedView;
		if (view instanceof ListPagingView) {
			try {
				((ListPagingView) view).startIntent(data);
				onLoadComplete();
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
			}
		}
	}

	/**
	 * Sends arg1 404 with this list's prop name in the bundle to the UI handler.
	 */
	@Override
	public void onLoadComplete() {
		final Message msg = uiHandler.obtainMessage();
		msg.arg1 = 404;

		final Bundle data = new Bundle();
		data.putString("prop", this.propName);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Same message shape as onLoadComplete with arg1 405 and the index in arg2.
	 */
	@Override
	public void setSelectedIndex(int index) {
		final Message msg = uiHandler.obtainMessage();
		msg.arg1 = 405;
		msg.arg2 = index;

		final Bundle data = new Bundle();
		data.putString("prop", this.propName);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	@Override
	public List<WebView> getWebViewVideoPlayers() {
		return null;
	}

	@Override
	public void openUrl(Context context, View selectedRow, String refreshItem) {

	}

	@Override
	public void setExternalEnabled(boolean enabled) {

	}

	/**
	 * Forwards to a selected paging child and then notifies; failures are posted as errors.
	 */
	@Override
	public synchronized void invokeMethod(String method, String params, boolean isBinary) {
		final View view = selectedView;
		if (view instanceof ListPagingView) {
			try {
				((ListPagingView) view).invokeMethod(method, params,
						isBinary);
				onLoadComplete();
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
			}
		}
	}

	@Override
	public synchronized void invokeArray(Object[] arrArgs, boolean isVideo) {
		final View view = selectedView;
		if (view instanceof ListPagingView) {
			try {
				((ListPagingView) view).invokeArray(arrArgs, isVideo);
				onLoadComplete();
			} catch (Exception _e) {
				MessageDispatcher.postErrorMessage(uiHandler, "", _e,
						dataObject.getOwnerApp());
			}
		}
	}

	/**
	 * Unlike the two calls above, exceptions from the child are not caught and reach the caller.
	 */
	@Override
	public synchronized void invokeNamed(String objName, Object[] arrArgs, boolean isVideo) {
		final View view = selectedView;
		if (view instanceof ListPagingView) {
			((ListPagingView) view).invokeNamed(objName, arrArgs,
					isVideo);
			onLoadComplete();
		}
	}

	/**
	 * Falls back to printing the stack trace when the host has no activity.
	 */
	@Override
	public void logError(Throwable t) {
		ErrorReporter errorReporter = this.getXoneActivity();
		if (errorReporter == null) {
			t.printStackTrace();
			return;
		} else {
			errorReporter.logError(t);
		}
	}

	@Override
	public boolean isCreated() {
		return created;
	}

	@Override
	public WebView getWebView() {
		return parentBaseContent.getWebView();
	}

	@Override
	public String getFilter() {
		return null;
	}

	/**
	 * Returns true when a load may start now. With no task, or a finished task (after dropping any
	 * queued reload), it returns true. While a task runs, it cancels it without interrupting,
	 * replaces any queued reload with one for this refreshIndex 50 ms later, and returns false, so
	 * a burst of requests ends in one forced reload with the last index.
	 */
	public boolean cancelPendingLoad(String refreshIndex) {
		if (recordsTask == null) {
			return true;
		}
		if (!recordsTask.isDone()) {
			recordsTask.cancel(false);
		} else {
			if (pendingRunnable != null) {
				try {
					uiHandler.removeCallbacks(pendingRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			pendingRunnable = null;
			return true;
		}
		if (pendingRunnable != null) {
			try {
				uiHandler.removeCallbacks(pendingRunnable);
			} catch (Exception e) {
			}
			// When an earlier reload was queued, the calling thread sleeps 100 ms before queuing
			// the new one.
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		pendingRunnable = () -> {
			reloadContent(refreshIndex);
		};
		// The reload goes through the UI handler, so it runs on that handler's thread.
		uiHandler.postDelayed(pendingRunnable, 50L);

		return false;
	}
}
