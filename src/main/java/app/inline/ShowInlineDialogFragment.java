/*
 * Shows a pick-one dialog for a linked field of a data object and passes the chosen entry on to a
 * script. Its entries come either from a fixed comma list or from rows of a linked collection.
 * setArguments reads the field name and object, then onCreateDialog builds either a plain
 * single-choice list or a variant with a search box and keyboard button. Both variants get their
 * rows from buildItems as maps with "title" and "id" keys. A choice goes through
 * applySelectedItem, which hands the title or id to the host's selected view when it is a
 * ScriptCaller, or else runs an InvokeTask on a new thread.
 */
package app.inline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.adapter.PostLayoutSimpleAdapter;
import app.core.ErrorReporter;
import app.core.ScriptCaller;
import app.core.XmlNodeList;
import app.editview2.InvokeTask;
import app.list.ListItemCache2;
import app.resources.ThemeUtils;
import app.util.BundleUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is itself the TextWatcher for the search box, so the watcher callbacks below only
 * fire in the keyboard variant.
 */
public final class ShowInlineDialogFragment extends DialogFragment implements TextWatcher {
	/**
	 * Filled from the "O" argument in setArguments; onCreateDialog dereferences it first, so a
	 * missing object ends in the empty fallback dialog.
	 */
	public IXoneObject dataObject;
	public String fieldName;
	/**
	 * Only the keyboard variant assigns the search box and list; both stay null for the plain list
	 * dialog.
	 */
	public EditText inputField;
	public ListView itemList;


	/**
	 * Each call starts a new thread for the InvokeTask; the lock only covers creating and starting
	 * it, not the task's own run.
	 */
	private synchronized void runInBackground(IXoneObject dat, String proc, Object[] args) {
		XoneBaseActivity activity = (XoneBaseActivity) this.requireActivity();
		InvokeTask task = new InvokeTask(activity, dat, proc, args, false, null);
		new Thread(task).start();
	}

	// =====================================================================
	// Dialog construction
	// =====================================================================

	private AlertDialog createKeyboardDialog(String theme) { // NOPMD
		if (dataObject == null) {
			throw new NullPointerException("createCustomEditInline(): dataObject == null");
		}

		Context context = this.requireContext();
		String title = dataObject.PropertyTitle(fieldName);
		// Rows are built before any view is inflated, so a bad field setup throws here and
		// onCreateDialog shows its fallback instead.
		List items = buildItems(dataObject, fieldName);

		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(context, theme);
		builder.setCancelable(true);
		builder.setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());

		LinearLayout layout = (LinearLayout) View.inflate(context, LayoutIds.showInlineKeyboardDialog, null);

		TextView titleView = layout.findViewById(ViewIds.showInlineTitle);
		titleView.setText(title);

		inputField = layout.findViewById(ViewIds.showInlineSearch);
		// The caret stays hidden; the soft keyboard is only requested through the keyboard button
		// below.
		inputField.setCursorVisible(false);

		ImageButton keyboardButton = layout.findViewById(ViewIds.showInlineKeyboardButton);
		itemList = layout.findViewById(ViewIds.showInlineList);

		// The clicked button is passed along but ignored; the keyboard is always requested for
		// inputField.
		keyboardButton.setOnClickListener((@SuppressWarnings("unused") View v) -> showSoftKeyboard(context, v));

		builder.setView(layout);

		SimpleAdapter adapter = new SimpleAdapter(context, items, LayoutIds.showInlineListItem,
				new String[] { "title" }, new int[] { android.R.id.text1 });
		itemList.setAdapter(adapter);
		itemList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
				onListItemClick(parent, view, position, id));

		// The watcher is attached after the adapter is set, so onTextChanged always finds an
		// adapter on itemList.
		inputField.addTextChangedListener(this);

		return builder.create();
	}

	/**
	 * Validates the field's linkedto setup and returns one map per row with a display "title" and
	 * an "id", throwing IllegalArgumentException for the first missing attribute.
	 */
	private List buildItems(IXoneObject obj, String field) {
		if (obj == null) {
			throw new IllegalArgumentException("Empty data object");
		}
		if (TextUtils.isEmpty(field)) {
			throw new IllegalArgumentException("Empty field name for object " + obj);
		}

		String linkedTo = obj.FieldPropertyValue(field, "linkedto");
		if (TextUtils.isEmpty(linkedTo)) {
			throw new IllegalArgumentException("Empty linkedto attribute for field " + field + " in object " + obj);
		}

		// Se já tem lista estática definida, devolve imediatamente
		String mapColValues = obj.FieldPropertyValue(linkedTo, "mapcol-values");
		if (!TextUtils.isEmpty(mapColValues)) {
			return parseMapColValues(mapColValues);
		}

		// linkedfield, mapcol and mapfld are only required once there is no fixed value list.
		String linkedField = obj.FieldPropertyValue(field, "linkedfield");
		if (TextUtils.isEmpty(linkedField)) {
			throw new IllegalArgumentException(
					"Empty linkedfield attribute for field " + field + " in object " + obj);
		}

		String mapCol = obj.FieldPropertyValue(linkedTo, "mapcol");
		if (TextUtils.isEmpty(mapCol)) {
			throw new IllegalArgumentException(
					"Empty mapcol attribute in linkedto field " + linkedTo + " while instancing property "
							+ field + " in object " + obj);
		}

		String mapFld = obj.FieldPropertyValue(linkedTo, "mapfld");
		if (TextUtils.isEmpty(mapFld)) {
			throw new IllegalArgumentException(
					"Empty mapfld attribute in field " + linkedTo + " while instancing property "
							+ field + " in object " + obj);
		}

		String filter = obj.FieldPropertyValue(linkedTo, "filter", false);

		IXoneCollection linkedColl = obj.getOwnerCollection().getOwnerApp().GetCollection(mapCol);
		if (linkedColl == null) {
			throw new NullPointerException("Cannot find collection " + mapCol);
		}

		// The collection is cleared only when the prepared filter differs from its current one, so
		// reopening with the same filter keeps already loaded rows.
		if (!StringUtils.isEmpty(filter)) {
			String newFilter = obj.PrepareSqlString(filter);
			if (!StringUtils.areEqual(linkedColl.getFilter(), newFilter)) {
				linkedColl.setFilter(obj.PrepareSqlString(filter));
				linkedColl.Clear();
			}
		} else {
			// With no filter configured, any previous filter is removed and the collection is
			// cleared only if one was set.
			boolean hadFilter = !StringUtils.isEmpty(linkedColl.getFilter());
			linkedColl.setFilter(null);
			if (hadFilter) {
				linkedColl.Clear();
			}
		}

		List props = new ArrayList();
		// Title columns come from the collection's visible prop nodes; when there are none, only
		// the linkedfield value is shown.
		XmlNodeList xmlProps = linkedColl.GetNodeList("prop", "visible", "15");
		if (xmlProps == null) {
			props.add(linkedField);
		} else if (xmlProps.count() == 0) {
			props.add(linkedField);
		} else {
			for (int i = 0; i < xmlProps.count(); i++) {
				props.add(xmlProps.get(i).getAttribute("name"));
			}
		}

		List body = new ArrayList();

		// showinline-cleaner adds a blank first row with id 0, which shifts every other row's
		// position by one.
		String cleaner = obj.FieldPropertyValue(field, "showinline-cleaner");
		boolean hasCleaner = StringUtils.parseBoolean(cleaner, false);
		if (hasCleaner) {
			Map init = new HashMap();
			init.put("title", "");
			init.put("id", 0);
			body.add(init);
		}

		String propSeparator = obj.FieldPropertyValue(field, "showinline-prop-separator");

		// loadall reads every record; otherwise records-limit caps the rows, defaulting to 1000,
		// so "50" gives at most 50 rows plus any cleaner row.
		boolean loadAll = StringUtils.parseBoolean(linkedColl.CollPropertyValue("loadall"), false);
		if (loadAll) {
			fillAllItems(linkedColl, props, body, propSeparator, mapFld);
		} else {
			String recordsLimitStr = obj.FieldPropertyValue(field, "records-limit");
			int recordsLimit = ValueConverter.toIntOr(recordsLimitStr, 1000);
			fillBrowsedItems(linkedColl, props, body, propSeparator, mapFld, recordsLimit);
		}

		// props and the node list are only needed while filling; body keeps its own title strings.
		props.clear();
		if (xmlProps != null) {
			xmlProps.clear();
		}

		return body;
	}

	/**
	 * Loads the whole collection if it is not yet full, then adds one row per object, with title
	 * joined from the prop values and id taken from the mapfld value.
	 */
	private void fillAllItems(IXoneCollection linkedColl, List propList, List body, String separator, String key) {
		if (!linkedColl.getFull()) {
			linkedColl.LoadAll();
		}
		for (int i = 0; i < linkedColl.getCount(); i++) {
			IXoneObject indice = linkedColl.get(i);
			StringBuilder str = new StringBuilder();
			for (int p = 0; p < propList.size(); p++) {
				// A separator goes in only once something is written, so with name "" and city
				// "Paris" the title is just "Paris"; with " - " and "Ann", "Paris" it is "Ann -
				// Paris".
				if (!TextUtils.isEmpty(str)) {
					// The "##CARRETURN##" marker and an empty separator both join with a newline.
					if (TextUtils.equals(separator, "##CARRETURN##")) {
						str.append("\n");
					} else if (!TextUtils.isEmpty(separator)) {
						str.append(separator);
					} else {
						str.append("\n");
					}
				}
				str.append(indice.GetRawStringField((String) propList.get(p)));
			}
			Object id = indice.get(key);
			Map item = new HashMap();
			item.put("title", str.toString());
			item.put("id", id);
			body.add(item);
		}
	}

	/**
	 * Same row format as fillAllItems but walks a browse cursor, stopping at the end or after
	 * maxRecords rows; zero or less gives no rows.
	 */
	private void fillBrowsedItems(IXoneCollection linkedColl, List propList, List body, String separator,
								  String key, int maxRecords) {
		linkedColl.StartBrowse();
		int count = 0;
		try {
			while (linkedColl.getCurrentItem() != null && count < maxRecords) {
				IXoneObject indice = linkedColl.getCurrentItem();
				StringBuilder str = new StringBuilder();
				for (int p = 0; p < propList.size(); p++) {
					if (!TextUtils.isEmpty(str)) {
						if (TextUtils.equals(separator, "##CARRETURN##")) {
							str.append("\n");
						} else if (!TextUtils.isEmpty(separator)) {
							str.append(separator);
						} else {
							str.append("\n");
						}
					}
					str.append(indice.GetRawStringField((String) propList.get(p)));
				}
				Object id = indice.get(key);
				Map item = new HashMap();
				item.put("title", str.toString());
				item.put("id", id);
				body.add(item);
				linkedColl.MoveNext();
				count++;
			}
		} finally {
			// The browse is always ended, even if reading a row throws.
			linkedColl.EndBrowse();
		}
	}

	/**
	 * Splits on commas without trimming and uses each value's position as its id: "Red,Green"
	 * gives Red with id 0 and Green with id 1; per String.split, trailing empty values are
	 * dropped.
	 */
	private List parseMapColValues(String mapColValues) {
		List body = new ArrayList();
		String[] values = mapColValues.split(",");
		for (int i = 0; i < values.length; i++) {
			Map item = new HashMap();
			item.put("title", values[i]);
			item.put("id", i);
			body.add(item);
		}
		return body;
	}

	// =====================================================================
	// Helpers
	// =====================================================================

	private View getHostView() {
		// The selected view is where applySelectedItem looks for a ScriptCaller.
		return ((XoneBaseActivity) this.requireActivity()).getSelectedView();
	}

	private SimpleAdapter createAdapter(List items) {
		Context ctx = this.requireContext();
		// Apps targeting SDK 26 or later get PostLayoutSimpleAdapter; both adapters map "title" to
		// text1.
		if (Utils.getTargetSdkVersion(ctx) >= 26) {
			return new PostLayoutSimpleAdapter(ctx, items, LayoutIds.showInlineListItem,
					new String[] { "title" }, new int[] { android.R.id.text1 });
		}
		return new SimpleAdapter(ctx, items, LayoutIds.showInlineListItem,
				new String[] { "title" }, new int[] { android.R.id.text1 });
	}

	private void selectFromDialog(SimpleAdapter adapter, IXoneObject parentObj,
								  String parentField, DialogInterface dialog, int which) {
		try {
			// The dialog is dismissed only after the choice has been applied.
			applySelectedItem(adapter, parentObj, parentField, which);
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * Reports the error to the context when it is an ErrorReporter, else prints the stack trace.
	 */
	public void handleError(Exception e) {
		// getContext is null once the fragment is detached; the instanceof check is then false and
		// the trace is printed.
		Context ctx = this.getContext();
		if (ctx instanceof ErrorReporter) {
			((ErrorReporter) ctx).logError(e);
		} else {
			e.printStackTrace();
		}
	}

	public final void showSoftKeyboard(Context context, @SuppressWarnings("unused") View v) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT asks for the keyboard as a non-explicit request on the search box.
			imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			handleError(e);
		}
	}

	// =====================================================================
	// Dialog event handlers
	// =====================================================================

	public final void onDialogItemChosen(SimpleAdapter adapter, DialogInterface dialog, int which) {
		selectFromDialog(adapter, dataObject, fieldName, dialog, which);
	}

	public final void onListItemClick(AdapterView<?> parent, @SuppressWarnings("unused") View view,
								 int position, @SuppressWarnings("unused") long id) {
		try {
			// Both adapters used here are SimpleAdapter, a BaseAdapter subclass, so this cast
			// holds for this fragment's own lists.
			BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
			applySelectedItem(adapter, dataObject, fieldName, position);
			dismiss();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * Returns quietly when the adapter, object, field name, linkedfield or linkedto is missing;
	 * any failure while passing the choice on goes to handleError.
	 */
	public void applySelectedItem(BaseAdapter adapter, IXoneObject parentObj, // NOPMD
									 String parentField, int selectedItem) {
		try {
			if (adapter == null || parentObj == null || StringUtils.isEmpty(parentField)) {
				return;
			}

			String linkedField = parentObj.FieldPropertyValue(parentField, "linkedfield");
			String linkedTo = parentObj.FieldPropertyValue(parentField, "linkedto");
			if (StringUtils.isEmpty(linkedField) || StringUtils.isEmpty(linkedTo)) {
				return;
			}

			// For a fixed value list the chosen title itself is sent, not its index.
			String listItem = parentObj.FieldPropertyValue(linkedTo, "mapcol-values");
			if (!TextUtils.isEmpty(listItem)) {
				Object selected = adapter.getItem(selectedItem);
				if (selected instanceof Map) {
					Map selectedItemMap = (Map) selected;
					View view = getHostView();
					// A ScriptCaller view gets the title through invokeArray; otherwise the field
					// name is run as the procedure in the background.
					if (view instanceof ScriptCaller) {
						Object[] params = { selectedItemMap.get("title") };
						((ScriptCaller) view).invokeArray(params, true);
					} else {
						runInBackground(parentObj, parentField, new Object[] { selectedItemMap.get("title") });
					}
				}
			} else {
				String mapCol = parentObj.FieldPropertyValue(linkedTo, "mapcol");
				String mapFld = parentObj.FieldPropertyValue(linkedTo, "mapfld");
				// The collection case needs both mapcol and mapfld, matching what buildItems
				// required.
				if (StringUtils.isEmpty(mapCol) || StringUtils.isEmpty(mapFld)) {
					return;
				}

				Object selected = adapter.getItem(selectedItem);
				Object id;
				// Maps come from buildItems and ListItemCache2 from other adapters; any other item
				// still sends a null id.
				if (selected instanceof Map) {
					id = ((Map) selected).get("id");
				} else if (selected instanceof ListItemCache2) {
					id = ((ListItemCache2) selected).getIdValue();
				} else {
					id = null; // NOPMD
				}

				View view = getHostView();
				// The collection case invokes by the linkedto name with the row id as its single
				// argument.
				if (view instanceof ScriptCaller) {
					((ScriptCaller) view).invokeNamed(linkedTo, new Object[] { id }, true);
				} else {
					runInBackground(parentObj, linkedTo, new Object[] { id });
				}
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	// =====================================================================
	// DialogFragment access API
	// =====================================================================

	public void showDialog(FragmentActivity activity) {
		// Shown under a fixed tag through the activity's support fragment manager.
		super.show(activity.getSupportFragmentManager(), "ShowInlineDialogFragment");
	}

	// =====================================================================
	// TextWatcher callbacks
	// =====================================================================

	@Override
	public void afterTextChanged(Editable theText) {
	}

	/**
	 * Moves the list to the first row whose title starts with the typed text, ignoring case:
	 * typing "pa" over Lima, Paris, Parma selects row 1; empty text changes nothing.
	 */
	@Override
	public void onTextChanged(CharSequence theText, int start, int before, int count) {
		try {
			String typedText = theText.toString();
			if (!TextUtils.isEmpty(typedText)) {
				typedText = typedText.toLowerCase(Locale.getDefault());
				Adapter adapter = itemList.getAdapter();
				Object text = null;
				for (int i = 0; i < adapter.getCount(); i++) {
					Object item = adapter.getItem(i);
					if (item instanceof Map) {
						text = ((Map) item).get("title");
					} else if (item instanceof ListItemCache2) {
						text = ((ListItemCache2) item).getHint();
					}
					if (text instanceof CharSequence && text.toString().toLowerCase().startsWith(typedText)) {
						itemList.setSelection(i);
						break;
					}
				}
			}
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence theText, int start, int count, int after) {
	}

	/**
	 * The field name and object are read before the superclass stores the bundle, so both are
	 * ready for onCreateDialog.
	 */
	@Override
	public void setArguments(Bundle args) {
		fieldName = BundleUtils.getString(args, "name");
		dataObject = (IXoneObject) BundleUtils.getParcelable(args, "O", null); // NOPMD
		super.setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle args) {
		try {
			FragmentActivity activity = this.requireActivity();

			// The field's own theme wins; the app theme is used when it is not set.
			String theme = StringUtils.valueOrDefault(
					dataObject.FieldPropertyValue(fieldName, "theme"),
					xoneApp.getInstance().getAppTheme());
			String value = dataObject.FieldPropertyValue(fieldName, "showinline-keyboard");
			boolean showKeyboard = StringUtils.parseBoolean(value, false);
			// showinline-keyboard true builds the search variant; any other value, or none, gives
			// the plain list.
			if (showKeyboard) {
				return createKeyboardDialog(theme);
			}

			String title = dataObject.PropertyTitle(fieldName);
			List items = buildItems(dataObject, fieldName);

			AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(activity, theme);
			builder.setCancelable(true);
			builder.setOnCancelListener((@SuppressWarnings("unused") DialogInterface dialog) -> dialog.dismiss());

			SimpleAdapter adapter = createAdapter(items);
			// -1 leaves no row checked at first; a tap applies the choice and dismisses.
			builder.setSingleChoiceItems(adapter, -1, (DialogInterface dialog, int which) ->
					onDialogItemChosen(adapter, dialog, which));

			builder.setTitle(title);

			return builder.create();
		} catch (Exception e) {
			// Any failure is reported and an empty dialog is returned, so the fragment still has a
			// dialog to show.
			handleError(e);
			final FragmentActivity activity = this.requireActivity();
			return new AlertDialog.Builder(activity).create();
		}
	}
}
