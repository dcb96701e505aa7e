package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.callbacks2.JavascriptTask;
import app.callbacks3.PhotoUpdateTask;
import app.config.DialogSettings;
import app.core.ActivityHost2;
import app.core.MapControl;
import app.core.ResultCallback;
import app.core.XmlNode;
import app.dispatch.ViewDispatcher;
import app.editview2.ExecuteNodeTask;
import app.field.uri.FieldUriUtils;
import app.image.DrawableHelper;
import app.inline.MessageBoxFragment;
import app.inline.ShowInlineDialogFragment;
import app.messaging2.BaseMessageHandler;
import app.permissions.PermissionRequest;
import app.task3.CallbackJob;
import app.task3.ResultFuture;
import app.resources.ThemeUtils;
import app.sound.SoundConfig;
import app.style.FrameStyle;
import app.ui.GroupTabButton;
import app.ui.dialogs.ActivityProgressDialog;
import app.ui.dialogs.HorizontalProgressDialog;
import app.ui.dialogs.MessageBoxDialog;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.xml.XmlUtils;
import voice.speech.ScannerLauncher;

/**
 * Base of the screens that show app objects: the edit form and the collection lists. It keeps the
 * data object and collection of the screen, the field in focus, the state of the dialogs it shows
 * and of the pending captures, and builds the intents that open collections and objects.
 */
public abstract class XoneBaseActivity extends AppCompatActivity implements ActivityHost2, com.pelvera.interfaces.IRuntimeObject {

	public static final String LOG_TAG = "XOneAndroidFramework";

	public static final int REQUEST_VIDEO = 504;
	public static final int REQUEST_SIGNATURE = 505;
	public static final int REQUEST_PHOTO = 508;
	public static final int REQUEST_PICK_FILE = 512;
	public static final int REQUEST_SCANNER = 515;
	public static final int DIALOG_MESSAGE = 2017;
	public static final int DIALOG_MESSAGE_BOX = 2027;

	public IXoneCollection collection;
	public IXoneObject dataObject;
	public final Handler handler = new BaseMessageHandler(this);
	public ViewDispatcher viewDispatcher;

	// Field in focus and the views of the edit
	public View selectedView;
	public View lastEditView;
	public String selectedPropName;
	public String pendingPropName;
	public String barcodePropName;
	public Object barcodeCallback;
	public String signatureField;
	public int scrollX, scrollY;
	public int pageIndex;
	public int maxWidth, maxHeight;
	public GroupTabButton primaryTarget, secondaryTarget;

	// State of the message dialogs: code, caption and text, and the message box options
	public int dialogCode;
	public String caption;
	public String subCaption;
	public int dialogOptions;
	public String dialogSound;
	public String dialogVibrate;
	public int dialogRepeat;
	public ActivityProgressDialog waitDialog;
	public HorizontalProgressDialog progressDialog;
	public int progressMax;

	// A pending capture: target file, result, state and object, and its limits
	public File dataFile;
	public Object pendingResult;
	public Object savedState;
	public IXoneObject pendingObject;
	public int photoMaxSize, photoWidth, photoHeight, photoQuality;
	public ValueCallback resultCallback;

	public final List<DialogSettings> runningNodes = Collections.synchronizedList(new ArrayList<DialogSettings>());
	public boolean busy;
	public boolean closing;
	public boolean started;
	public boolean resumed;
	public int closeCode = RESULT_OK;

	// ------------------------------------------------------------------------------------------
	// Intents of the screens

	/**
	 * The edit form of an object of the collection, in the screen-orientation the collection (or
	 * the app) asks for.
	 */
	public static Intent createActivityIntent(IXoneCollection coll) {
		final Context context = xoneApp.getContext();
		final String orientation = getOrientation(coll);
		final Class target;
		switch (orientation) {
			case "portrait": target = EditViewHyperPortrait.class; break;
			case "landscape": target = EditViewHyperLandscape.class; break;
			case "sensorportrait": target = EditViewHyperSensorPortrait.class; break;
			case "reverseportrait": target = EditViewHyperReversePortrait.class; break;
			case "sensorlandscape": target = EditViewHyperSensorLandscape.class; break;
			case "reverselandscape": target = EditViewHyperReverseLandscape.class; break;
			default: target = EditViewHyper.class;
		}
		return new Intent(context, target);
	}

	/**
	 * The list of the collection, in the screen-orientation the collection (or the app) asks for.
	 */
	public static Intent createListActivityIntent(IXoneCollection coll) {
		final Context context = xoneApp.getContext();
		final String orientation = getOrientation(coll);
		final Class target;
		switch (orientation) {
			case "portrait": target = MainListCollectionActivityPortrait.class; break;
			case "landscape": target = MainListCollectionActivityLandscape.class; break;
			case "sensorportrait": target = MainListCollectionActivitySensorPortrait.class; break;
			case "reverseportrait": target = MainListCollectionActivityReversePortrait.class; break;
			case "sensorlandscape": target = MainListCollectionActivitySensorLandscape.class; break;
			case "reverselandscape": target = MainListCollectionActivityReverseLandscape.class; break;
			default: target = MainListCollectionActivity.class;
		}
		return new Intent(context, target);
	}

	private static String getOrientation(IXoneCollection coll) {
		String orientation = coll == null ? null : coll.CollPropertyValue("screen-orientation");
		if (TextUtils.isEmpty(orientation))
			orientation = xoneApp.getInstance().getScreenOrientation();
		return orientation == null ? "" : orientation.toLowerCase();
	}

	/**
	 * The collection of the object, its mask and, for a child collection, its name as a contents.
	 */
	public static void addCollectionExtras(Intent intent, IXoneCollection coll) {
		if (coll == null)
			return;
		intent.putExtra("collname", coll.getName());
		final String mask = coll.CollPropertyValue("mask");
		if (!TextUtils.isEmpty(mask))
			intent.putExtra("mask", ValueConverter.toIntOr(mask, 0));
		if (coll.getOwnerObject() != null)
			intent.putExtra("contentName", coll.getName());
	}

	// ------------------------------------------------------------------------------------------
	// App data and properties

	public static IXoneApp getAppData() {
		return xoneApp.getAppData();
	}

	public static xoneApp getAppConfig() {
		return xoneApp.getInstance();
	}

	public static IXoneCollection getCollection(String name) {
		final IXoneApp appData = getAppData();
		return appData == null || TextUtils.isEmpty(name) ? null : appData.GetCollection(name);
	}

	public static String getCollectionProperty(IXoneCollection coll, String property) {
		return coll == null ? null : coll.CollPropertyValue(property);
	}

	public static String getFieldProperty(IXoneObject object, String field, String property) {
		return object == null ? null : object.FieldPropertyValue(field, property);
	}

	public static int getIntProperty(IXoneObject object, String field, String property, int defaultValue) {
		return ValueConverter.toIntOr(getFieldProperty(object, field, property), defaultValue);
	}

	public static String getGroupPropertyOrDefault(IXoneCollection coll, String group, String property, String defaultValue) {
		final String value = coll == null ? null : coll.GroupPropertyValue(group, property);
		return TextUtils.isEmpty(value) ? defaultValue : value;
	}

	/**
	 * The id of the object that a view of a list or contents shows.
	 */
	public static Object getViewObjectId(View view) {
		final IXoneObject object = findDataObjectForView(view);
		return object == null ? null : object.GetObjectIdString();
	}

	/**
	 * The object of the nearest view, the view itself or a parent, that shows one.
	 */
	public static IXoneObject findDataObjectForView(View view) {
		View current = view;
		while (current != null) {
			if (current instanceof IXoneView) {
				final IXoneObject object = ((IXoneView) current).getDataObject();
				if (object != null)
					return object;
			}
			current = current.getParent() instanceof View ? (View) current.getParent() : null;
		}
		return null;
	}

	/**
	 * The first property of the object marked as barcode (type "B" or barcode="true").
	 */
	public static String findBarcodePropertyName(IXoneObject object) {
		if (object == null)
			return null;
		final IXoneCollection owner = object.getOwnerCollection();
		if (owner == null || owner.getProperties() == null)
			return null;
		for (final Object item : owner.getProperties().getChildNodesByName("prop")) {
			final XmlNode prop = (XmlNode) item;
			final String name = XmlUtils.getAttribute(prop, "name");
			if (StringUtils.toBoolean(object.FieldPropertyValue(name, "barcode"), false)
					|| TextUtils.equals(object.FieldPropertyValue(name, "type"), "B"))
				return name;
		}
		return null;
	}

	/**
	 * The background of a frame: a gradient of its colours with its corners, and its border in the
	 * fore colour when framed. Over a given drawable, the border only.
	 */
	public static Drawable createBackgroundDrawable(View view, FrameStyle style, int[] colors, int foreColor, boolean framed, Drawable base) {
		final float[] corners = new float[]{
				style.cornerRadiusTopLeft, style.cornerRadiusTopLeft,
				style.cornerRadiusTopRight, style.cornerRadiusTopRight,
				style.cornerRadiusBottomRight, style.cornerRadiusBottomRight,
				style.cornerRadiusBottomLeft, style.cornerRadiusBottomLeft};
		if (style.cornerRadius > 0)
			java.util.Arrays.fill(corners, style.cornerRadius);
		final int stroke = framed ? Math.max(style.borderWidth, 1) : 0;
		if (base == null) {
			final int[] fill = colors == null || colors.length == 0 ? new int[]{Color.TRANSPARENT, Color.TRANSPARENT}
					: colors.length == 1 ? new int[]{colors[0], colors[0]} : colors;
			return DrawableHelper.createGradientDrawable(fill, stroke, foreColor, corners, GradientDrawable.RECTANGLE);
		}
		if (stroke == 0)
			return base;
		final Drawable border = DrawableHelper.createGradientDrawable(new int[]{Color.TRANSPARENT, Color.TRANSPARENT}, stroke, foreColor, corners, GradientDrawable.RECTANGLE);
		return new LayerDrawable(new Drawable[]{base, border});
	}

	/**
	 * Sets the input type and puts the cursor at the given position.
	 */
	public static void setInputTypeAndSelection(EditText editText, int inputType, int selection) {
		editText.setInputType(inputType);
		if (editText.getText() != null)
			editText.setSelection(Math.min(Math.max(selection, 0), editText.getText().length()));
	}

	/**
	 * The BottomSheetBehavior state of a name: expanded, collapsed, half_expanded, hidden,
	 * dragging or settling. Null for another name.
	 */
	public static Integer getBottomSheetState(String name) {
		if (name == null)
			return null;
		switch (name.toLowerCase().replace("-", "_")) {
			case "expanded": return BottomSheetBehavior.STATE_EXPANDED;
			case "collapsed": return BottomSheetBehavior.STATE_COLLAPSED;
			case "half_expanded":
			case "halfexpanded": return BottomSheetBehavior.STATE_HALF_EXPANDED;
			case "hidden": return BottomSheetBehavior.STATE_HIDDEN;
			case "dragging": return BottomSheetBehavior.STATE_DRAGGING;
			case "settling": return BottomSheetBehavior.STATE_SETTLING;
			default: return null;
		}
	}

	public static String getBottomSheetStateName(int state) {
		switch (state) {
			case BottomSheetBehavior.STATE_EXPANDED: return "expanded";
			case BottomSheetBehavior.STATE_COLLAPSED: return "collapsed";
			case BottomSheetBehavior.STATE_HALF_EXPANDED: return "half_expanded";
			case BottomSheetBehavior.STATE_HIDDEN: return "hidden";
			case BottomSheetBehavior.STATE_DRAGGING: return "dragging";
			case BottomSheetBehavior.STATE_SETTLING: return "settling";
			default: return "";
		}
	}

	/**
	 * The field view gets the property name as tag, and the object's enabled and visible state.
	 */
	public static void setupFieldView(View view, IXoneObject object, String propName) {
		if (view == null)
			return;
		view.setTag(propName);
		applyViewProperties(view, object, propName);
	}

	/**
	 * Applies the "visible" and "disabled" properties of the field to its view.
	 */
	public static void applyViewProperties(View view, IXoneObject object, String propName) {
		if (view == null || object == null || TextUtils.isEmpty(propName))
			return;
		final String visible = object.FieldPropertyValue(propName, "visible");
		if (!TextUtils.isEmpty(visible) && !StringUtils.toBoolean(visible, true) && !TextUtils.equals(visible, "1"))
			view.setVisibility(View.GONE);
		final String disabled = object.FieldPropertyValue(propName, "disabled");
		if (!TextUtils.isEmpty(disabled))
			view.setEnabled(!StringUtils.toBoolean(disabled, false));
	}

	/**
	 * The dialog theme of the date picker of a field: its "theme" property, else the app theme.
	 */
	public static int getDatePickerTheme(IXoneObject object, String propName) {
		final String theme = object == null ? null : object.FieldPropertyValue(propName, "theme");
		return ThemeUtils.getDialogThemeId(TextUtils.isEmpty(theme) ? xoneApp.getInstance().getAppTheme() : theme);
	}

	/**
	 * The dialog theme of the time picker: mode 1 the light theme, 2 the dark one, else the app's.
	 */
	public static int getTimePickerTheme(int timeMode) {
		switch (timeMode) {
			case 1: return android.R.style.Theme_DeviceDefault_Light_Dialog;
			case 2: return android.R.style.Theme_DeviceDefault_Dialog;
			default: return ThemeUtils.getDialogThemeId(xoneApp.getInstance().getAppTheme());
		}
	}

	/**
	 * Rounds a time to a step of minutes: 10:07 at 5 gives 10:05. The picker of a stepped field
	 * reports the index of the step, so a minute below 60 / interval is taken as that index.
	 */
	public static Point roundTimeToInterval(int hour, int minute, int interval) {
		if (interval <= 1)
			return new Point(hour, minute);
		int rounded = minute * interval < 60 ? minute * interval : (minute / interval) * interval;
		if (rounded >= 60)
			rounded = 60 - interval;
		return new Point(hour, rounded);
	}

	public static AlertDialog.Builder createMessageDialogBuilder(Activity activity, CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(activity, xoneApp.getInstance().getAppTheme());
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(StringIds.ok, listener);
		return builder;
	}

	/**
	 * An error dialog: the message given, else the one of the error.
	 */
	public static AlertDialog.Builder buildErrorDialog(Activity activity, Throwable error, CharSequence message, DialogInterface.OnClickListener listener) {
		final CharSequence text = !TextUtils.isEmpty(message) ? message
				: error == null ? "" : Utils.describeException(error);
		final AlertDialog.Builder builder = createMessageDialogBuilder(activity, activity.getString(StringIds.errorTitle), text,
				listener != null ? listener : (dialog, which) -> dialog.dismiss());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		return builder;
	}

	/**
	 * A message box with the options of MessageBoxDialog, its sound, vibration and repeat count.
	 */
	public static MessageBoxDialog createMessageBoxDialog(Context context, int options, String title, String message, String sound, String vibrate, int repeat) {
		final SoundConfig config = new SoundConfig();
		if (!TextUtils.isEmpty(sound) && !"##DEFAULT##".equals(sound))
			config.addSources(sound).setEnabled(true);
		if (!TextUtils.isEmpty(vibrate) && !"##DEFAULT##".equals(vibrate))
			config.setVibrateTag(vibrate).setEnabled(true);
		config.setRepeatCount(repeat);
		final MessageBoxDialog dialog = new MessageBoxDialog(context);
		dialog.configure(options, config, title, message);
		return dialog;
	}

	// ------------------------------------------------------------------------------------------
	// Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (dataObject == null) {
			final int parentId = getIntent().getIntExtra("parentID", 0);
			if (getIntent().getBooleanExtra("pushobject", false) && parentId != 0)
				dataObject = xoneApp.getInstance().getObjectById(parentId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		closing = true;
		Utils.dismissDialog(waitDialog);
		Utils.dismissDialog(progressDialog);
		final ViewDispatcher dispatcher = viewDispatcher;
		if (dispatcher != null) {
			dispatcher.requestStop();
			dispatcher.wake();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_MESSAGE:
				return createMessageDialogBuilder(this, caption, subCaption, (dialog, which) -> removeDialog(DIALOG_MESSAGE)).create();
			case DIALOG_MESSAGE_BOX:
				return createMessageBoxDialog(this, dialogOptions, caption, subCaption, dialogSound, dialogVibrate, dialogRepeat);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO || requestCode == REQUEST_VIDEO) {
			if (resultCode != RESULT_OK) {
				// A script's capture (StartCamera) that was cancelled runs its onCancelled (set as the saved state)
				if (savedState != null)
					new JavascriptTask(xoneApp.getApp(), pendingObject, false, savedState).runSeriallyAsyncTask();
			} else if (dataFile != null) {
				// The capture is in the data file (EXTRA_OUTPUT); a camera that hands back its own uri
				// instead has it copied there. PhotoUpdateTask stores it in the field waiting for it.
				try {
					if (dataFile.length() <= 0 && data != null && data.getData() != null)
						try (InputStream in = getContentResolver().openInputStream(data.getData())) {
							Utils.copyStreamToFile(in, dataFile);
						}
					new CallbackJob(new PhotoUpdateTask(this, dataObject, pendingPropName, dataFile, requestCode == REQUEST_VIDEO)).runParallel();
				} catch (Exception e) {
					logError(e);
				}
			}
			return;
		}
		if (requestCode == REQUEST_SIGNATURE) {
			// XoneSignActivity finishes without a result: a saved drawing waits in its gesture file, which
			// takes a name of its own before PhotoUpdateTask stores it in the field waiting for it
			final File signature = new File(XoneGlobalUI.getTempFolder(this), "sg_" + UUID.randomUUID() + ".jpg");
			if (XoneSignActivity.getGestureFile(this).renameTo(signature))
				new CallbackJob(new PhotoUpdateTask(this, dataObject, pendingPropName, signature, false)).runParallel();
			return;
		}
		if (resultCode != RESULT_OK || data == null) {
			if (requestCode == REQUEST_PICK_FILE && resultCallback != null) {
				resultCallback.onReceiveValue(null);
				resultCallback = null;
			}
			return;
		}
		try {
			if (requestCode == REQUEST_SCANNER) {
				final String code = data.getStringExtra("SCAN_RESULT");
				if (code != null)
					updateBarcodeProperty2(code);
			} else if (requestCode == REQUEST_PICK_FILE && data.getData() != null && resultCallback != null) {
				resultCallback.onReceiveValue(new Uri[]{data.getData()});
				resultCallback = null;
			} else if (requestCode == REQUEST_PICK_FILE && data.getData() != null && !TextUtils.isEmpty(pendingPropName)) {
				// A file chosen for a field is copied under its own name to the temp folder, from where
				// PhotoUpdateTask moves it as it is (its video branch: any file) into the app's files and the field
				final String name = FileUtils.getDisplayName(this, data.getData());
				final String raw = TextUtils.isEmpty(name) ? data.getData().getLastPathSegment() : name;
				final String base = raw == null ? null : new File(raw).getName();
				final File chosen = new File(XoneGlobalUI.getTempFolder(this),
						TextUtils.isEmpty(base) || ".".equals(base) || "..".equals(base) ? UUID.randomUUID().toString() : base);
				try (InputStream in = getContentResolver().openInputStream(data.getData())) {
					Utils.copyStreamToFile(in, chosen);
				}
				new CallbackJob(new PhotoUpdateTask(this, dataObject, pendingPropName, chosen, true)).runParallel();
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	public void logEventFired(String event) {
		if (Utils.isDebuggable(this))
			Utils.logLine(LOG_TAG, getClass().getSimpleName() + " " + event + " event fired.");
	}

	/**
	 * Runs the action once the content view is laid out, after the given delay in ms.
	 */
	public void runWhenLayouted(Runnable action, int delay) {
		final View content = findViewById(android.R.id.content);
		content.post(() -> handler.postDelayed(action, delay));
	}

	public View findViewOfId(int id) {
		return findViewById(id);
	}

	// ------------------------------------------------------------------------------------------
	// The data object and the field in focus

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(IXoneObject object) {
		dataObject = object;
		if (object != null && collection == null)
			collection = object.getOwnerCollection();
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	public String getFieldName() {
		return selectedPropName;
	}

	public String getSelectedPropName() {
		return selectedPropName;
	}

	public void setSelectedPropName(String propName) {
		selectedPropName = propName;
	}

	public void setSelectedProperty(String propName) {
		selectedPropName = propName;
	}

	public void setSelectedProp(String propName) {
		selectedPropName = propName;
	}

	public void setActiveProperty(String propName) {
		selectedPropName = propName;
	}

	public void setCurrentKey(String propName) {
		selectedPropName = propName;
		// The field of a capture started by a control's button, which waits for its result
		pendingPropName = propName;
	}

	public void setPendingPropName(String propName) {
		pendingPropName = propName;
		// A script's capture (StartCamera): CameraActivity reads the field as the selected one
		selectedPropName = propName;
	}

	public View getSelectedView() {
		return selectedView;
	}

	@Override
	public void setSelectedView(View view) {
		selectedView = view;
	}

	public View getLastEditView() {
		return lastEditView;
	}

	public void setLastEditText(View view) {
		lastEditView = view;
	}

	/**
	 * The text of the edit that had the focus is written to its field before another field takes
	 * over. False when it could not be written.
	 */
	public boolean updateLastFocusedView2() {
		return commitFocusedEdit();
	}

	public boolean commitFocusedEdit() {
		final View view = lastEditView;
		if (!(view instanceof TextView) || dataObject == null)
			return true;
		final Object tag = view.getTag();
		if (!(tag instanceof String))
			return true;
		try {
			final String text = ((TextView) view).getText().toString();
			if (!TextUtils.equals(text, dataObject.GetRawStringField((String) tag)))
				dataObject.SetPropertyValue((String) tag, text);
			return true;
		} catch (Exception e) {
			logError(e);
			return false;
		}
	}

	public void flushPendingChanges() {
		commitFocusedEdit();
	}

	public void handleFocusLost() {
		commitFocusedEdit();
	}

	public void setScrollPosition(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public void saveScrollPosition(int x, int y) {
		setScrollPosition(x, y);
	}

	@Override
	public void setPageIndex(int page) {
		pageIndex = page;
	}

	// ------------------------------------------------------------------------------------------
	// Values of the fields

	/**
	 * Writes the values to the field as its type converts them (a date and a time to a date, a
	 * text to a number, ...). Then the field's onchange node runs when asked, and the screen
	 * refreshes the field when asked.
	 */
	public void setFieldValue(IXoneObject object, String propName, Object[] values, boolean refresh, boolean runEvents) {
		if (object == null || TextUtils.isEmpty(propName))
			return;
		try {
			FieldUriUtils.assignFieldValues(this, object, propName, values);
		} catch (InterruptedException | java.text.ParseException e) {
			throw new RuntimeException(e);
		}
		if (runEvents)
			runFieldNode(object, propName, "onchange", values);
		if (refresh)
			refresh(true, Collections.singleton(propName));
	}

	public void setFieldValue(IXoneObject object, String propName, Object[] values, boolean refresh) {
		setFieldValue(object, propName, values, refresh, false);
	}

	public void setFieldValues(IXoneObject object, String propName, String[] values, boolean refresh, boolean runEvents) {
		setFieldValue(object, propName, values, refresh, runEvents);
	}

	public void applyFieldValue(IXoneObject object, String propName, Object[] values, boolean refresh, boolean runEvents) {
		setFieldValue(object, propName, values, refresh, runEvents);
	}

	public void updateFieldValue(IXoneObject object, String propName, Object[] values, boolean refresh, boolean runEvents) {
		setFieldValue(object, propName, values, refresh, runEvents);
	}

	public void updateObjectProperty(IXoneObject object, String propName, Object[] values, boolean refresh) {
		setFieldValue(object, propName, values, refresh, true);
	}

	public void updateObjectValues(IXoneObject object, String propName, Object[] values, boolean refresh, String[] refreshFields) {
		setFieldValue(object, propName, values, false, true);
		refresh(true, Utils.toHashSet(refreshFields));
	}

	public void updateCheckValue(IXoneObject object, String propName, Object[] values) {
		setFieldValue(object, propName, values, true, true);
	}

	public void setCheckedValue(IXoneObject object, String propName, Object[] values, boolean refresh) {
		updateCheckValue(object, propName, values);
	}

	public void handleFieldChange(IXoneObject object, String propName, Object[] values) {
		setFieldValue(object, propName, values, true, true);
	}

	public void commitFieldText(IXoneObject object, String propName, String text) {
		setFieldValue(object, propName, new Object[]{text}, false, true);
	}

	public void onFieldTextSaved(TextView view, String text) {
		lastEditView = view;
	}

	/**
	 * Writes the field a linked field points to ("linkedto") and refreshes both.
	 */
	public void setLinkedValue(IXoneObject object, String propName, Object[] values, boolean refresh) {
		setFieldValue(object, propName, values, false, true);
		// The fields linked to it (linkedto) are not named: the form shows them all again
		if (refresh)
			refresh(true, null);
	}

	public void updateLinkedValue(IXoneObject object, String propName, Object[] values, boolean refresh) {
		setLinkedValue(object, propName, values, refresh);
	}

	public void reloadProperty(String propName, IXoneObject object) {
		refresh(true, Collections.singleton(propName));
	}

	public void refreshField(String propName, IXoneObject object) {
		refresh(true, Collections.singleton(propName));
	}

	public void refreshGroupField(String group, IXoneObject object) {
		refresh(true, null);
	}

	// ------------------------------------------------------------------------------------------
	// Lists of the screens

	/**
	 * Adds a row for each object of the collection: "title" the given properties joined by the
	 * separator (a space when empty), the id field under its own name.
	 */
	public void fillAllRows(IXoneCollection coll, List props, List data, String separator, String idField) {
		fillRowsLimited(coll, props, data, separator, idField, -1);
	}

	/**
	 * Like fillAllRows, up to limit rows; a negative limit reads them all.
	 */
	public void fillRowsLimited(IXoneCollection coll, List props, List data, String separator, String idField, int limit) {
		final String glue = TextUtils.isEmpty(separator) ? " " : separator;
		coll.StartBrowse();
		try {
			IXoneObject item;
			while ((item = coll.getCurrentItem()) != null && (limit < 0 || data.size() < limit)) {
				final StringBuilder title = new StringBuilder();
				for (final Object prop : props) {
					final String value = item.GetRawStringField((String) prop);
					if (TextUtils.isEmpty(value))
						continue;
					if (title.length() > 0)
						title.append(glue);
					title.append(value);
				}
				final java.util.Map<String, Object> row = new java.util.HashMap<>();
				row.put("title", title.toString());
				row.put(idField, item.GetRawStringField(idField));
				data.add(row);
				coll.MoveNext();
			}
		} finally {
			coll.EndBrowse();
		}
	}

	/**
	 * A command of the screen's collection (new, delete, ...) with its arguments.
	 */
	public void COLCMD(String command, Object[] args, boolean refresh) {
		if (collection == null)
			return;
		collection.ExecuteCollAction(command, null, args);
		if (refresh)
			refresh(true, null);
	}

	/**
	 * The date and time picked for the field in focus.
	 */
	public void setDateTime(String date, String time, boolean refresh) {
		setFieldValue(dataObject, selectedPropName, new Object[]{date, time}, refresh, true);
	}

	public void setItemSelected(View view, boolean checked) {
		setSelectedView(view);
	}

	public void notifyDataChanged() {
		refresh(true, null);
	}

	public void registerHandlers(Set handlers) {
	}

	public synchronized boolean setPropertyFlag(String property, boolean value) {
		return true;
	}

	public boolean isLandscape() {
		return getOrientationMode() == 2;
	}

	public boolean isPortrait() {
		return getOrientationMode() == 1;
	}

	public boolean isPaused() {
		return !resumed;
	}

	public boolean isLoading() {
		return isBusy();
	}

	public boolean isDetached() {
		return isCancelled();
	}

	public void onChildViewChanged(View view, boolean value) {
		if (value)
			setSelectedView(view);
	}

	/**
	 * Starts a replica cycle.
	 */
	public void zoom() {
		Utils.startReplicator(getApplicationContext(), getClass().getSimpleName(), null, null);
	}

	public void showAlert(int type, CharSequence title, CharSequence message) {
		showMessageDialog(type, title, message);
	}

	public void updateGroupVisibility(boolean visible, String group, int inDuration, String outTransition, int outDuration) {
		setGroupVisibility(new Object[]{group}, visible ? View.VISIBLE : View.GONE);
	}

	// ------------------------------------------------------------------------------------------
	// Nodes of the objects

	/**
	 * Runs the node named by a property of the field ("method" for a click, "onchange" after a
	 * change). The property holds the node name or executenode(name).
	 */
	public boolean runFieldNode(IXoneObject object, String propName, String property, Object[] args) {
		if (object == null)
			return false;
		final String method = object.FieldPropertyValue(propName, property);
		if (TextUtils.isEmpty(method))
			return false;
		String node = method.trim();
		final int open = node.indexOf('('), close = node.lastIndexOf(')');
		if (node.toLowerCase().startsWith("executenode") && open > 10 && open < close)
			node = node.substring(open + 1, close);
		return object.ExecuteNode(node, args);
	}

	public void executeFieldMethod(IXoneObject object, String propName, Object[] args, boolean refresh, boolean runEvents) {
		invokeAction(object, propName, args, refresh, runEvents);
	}

	public void invokeMethod(IXoneObject object, String propName, Object[] args) {
		runFieldMethod(object, propName, args);
	}

	public void invokeItemMethod(IXoneObject object, String propName, Object[] args) {
		// The controls' clear buttons hand the field its new value (null)
		setFieldValue(object, propName, args, false, true);
	}

	public void invokeItemMethodFlagged(IXoneObject object, String propName, Object[] args, boolean refresh) {
		runFieldMethod(object, propName, args);
		if (refresh)
			refresh(true, null);
	}

	public void invokeRowMethod(IXoneObject object, String propName, Object[] args) {
		runFieldMethod(object, propName, args);
	}

	public void invokeAction(IXoneObject object, String propName, Object[] args, boolean refresh, boolean runEvents) {
		runFieldMethod(object, propName, args);
		if (refresh)
			refresh(true, null);
	}

	public void invokeFieldMethod(IXoneObject object, String propName, Object[] args, boolean refresh, boolean runEvents) {
		invokeAction(object, propName, args, refresh, runEvents);
	}

	public void invokeCallback(IXoneObject object, String nodeName, Object[] args, boolean refresh, boolean runEvents) {
		if (object == null || TextUtils.isEmpty(nodeName))
			return;
		runNode(object, nodeName, args);
		if (refresh)
			refresh(true, null);
	}

	/**
	 * A collection command (new, delete, ...) of a contents row: the "COLCMD" node of the object.
	 */
	public void COLCMD(IXoneObject object, String command, Object[] args, boolean refresh, boolean runEvents) {
		if (object == null)
			return;
		final IXoneCollection owner = object.getOwnerCollection();
		if (owner != null)
			owner.ExecuteCollAction(command, null, args);
		if (refresh)
			refresh(true, null);
	}

	private void runFieldMethod(IXoneObject object, String propName, Object[] args) {
		try {
			beginAction(10);
			runFieldNode(object, propName, "method", args);
		} catch (Exception e) {
			handleError(e);
		} finally {
			busy = false;
		}
	}

	private void runNode(IXoneObject object, String nodeName, Object[] args) {
		try {
			object.ExecuteNode(nodeName, args);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public void beginAction(int code) {
		busy = true;
	}

	@Override
	public boolean isBusy() {
		return busy || !runningNodes.isEmpty();
	}

	public void setBusyState(int code) {
		busy = code != 0;
	}

	@Override
	public void registerListener(DialogSettings settings) {
		runningNodes.remove(settings);
		if (runningNodes.isEmpty())
			runOnUiThread(this::hideWaitDialog);
	}

	/**
	 * A node starts: the wait dialog shows if its settings ask for it.
	 */
	@Override
	public void unregisterListener(DialogSettings settings) {
		runningNodes.add(settings);
		if (settings.showWaitDialog)
			runOnUiThread(() -> showWaitDialog(new Object[]{settings.getWaitDialogText()}));
	}

	public void removeRunningNode(DialogSettings settings) {
		// The busy state a button set for its node (setBusyState, beginAction) ends with the node
		busy = false;
		registerListener(settings);
	}

	/**
	 * Runs a node of the object after a delay: (node name, delay in ms).
	 */
	@Override
	public int executeActionAfterDelay(Object... args) {
		Utils.checkArgCount("ExecuteActionAfterDelay", args, 2);
		final String node = StringUtils.asString(args[0]);
		final long delay = ValueConverter.toLong(args[1]);
		final IXoneObject object = dataObject;
		if (object == null || TextUtils.isEmpty(node))
			return -1;
		handler.postDelayed(() -> new Thread(() -> runNode(object, node, null), "ExecuteActionAfterDelay").start(), delay);
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Opening objects and collections

	/**
	 * Opens the object in its edit form.
	 */
	public void openObject(IXoneObject object) {
		if (object == null)
			return;
		final IXoneCollection owner = object.getOwnerCollection();
		final Intent intent = createActivityIntent(owner);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", owner.getName());
		intent.putExtra("saveandquit", true);
		final int key = xoneApp.getInstance().getRandom().nextInt();
		xoneApp.getInstance().putPushObject(object, key);
		intent.putExtra("pushobject", true);
		intent.putExtra("parentID", key);
		addCollectionExtras(intent, owner);
		startActivityForResult(intent, 503);
	}

	@Override
	public ResultFuture findControlFor(IXoneObject object) {
		openObject(object);
		return new ResultFuture(object);
	}

	@Override
	public ResultFuture findControl(IXoneObject object, int mode) {
		openObject(object);
		return new ResultFuture(object);
	}

	/**
	 * Controls and frames report here each time they are bound (their hosts pass it on); the
	 * other hosts of the interface ignore it, and so does the screen: it opens nothing.
	 */
	public void openItem(Context context, View anchor, IXoneObject object, String propName, boolean readOnly, int widthPercent) {
	}

	public void openItemDialog(Context context, View anchor, IXoneObject object, String propName, boolean readOnly, int widthPercent) {
	}

	public void openRowItem(String propName, IXoneObject object) {
		setSelectedPropName(propName);
		openObject(object);
	}

	/**
	 * Edits a field of an object of a contents in its edit form.
	 */
	public void startFieldEdit(String propName, IXoneObject object) {
		setSelectedPropName(propName);
		openObject(object);
	}

	public void onPropertySelected(String propName, IXoneObject object) {
		setSelectedPropName(propName);
		// An inline field (showinline, an XOneEditInline) picks its value from a list dialog
		if (StringUtils.parseBoolean(object.FieldPropertyValue(propName, "showinline"), false)) {
			final Bundle args = new Bundle();
			args.putString("name", propName);
			args.putParcelable("O", (Parcelable) object);
			final ShowInlineDialogFragment dialog = new ShowInlineDialogFragment();
			dialog.setArguments(args);
			dialog.showDialog(this);
			return;
		}
		runFieldMethod(object, propName, null);
	}

	/**
	 * The key under which this screen's object is handed to a child screen as "parentID".
	 */
	public int getParentId() {
		final int key = xoneApp.getInstance().getRandom().nextInt();
		xoneApp.getInstance().putPushObject(dataObject, key);
		return key;
	}

	public int getActivityId() {
		return getParentId();
	}

	public void dialPhoneNumber(View view, CharSequence number) {
		if (TextUtils.isEmpty(number))
			return;
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	// ------------------------------------------------------------------------------------------
	// Refresh of the screen

	/**
	 * Shows the fields again, all of them or those given. The screens that build their fields
	 * override it.
	 */
	public void refresh(boolean reload, Set<String> fields) {
		runOnUiThread(() -> {
			final View content = findViewById(android.R.id.content);
			if (content != null) {
				content.invalidate();
				content.requestLayout();
			}
		});
	}

	/**
	 * Set by a node with "refresh-children": the refresh that follows also reloads the contents.
	 */
	public boolean refreshChildren;

	@Override
	public void setRefreshChildren(boolean refreshChildren) {
		this.refreshChildren = refreshChildren;
	}

	public void refresh(String propName) {
		refresh(true, TextUtils.isEmpty(propName) ? null : Collections.singleton(propName));
	}

	public void refreshFields(boolean reload, Set<String> fields) {
		refresh(reload, fields);
	}

	public void updateDisplay(boolean reload, Set<String> fields) {
		refresh(reload, fields);
	}

	public int refreshValue(Object... args) {
		refresh(true, args == null || args.length == 0 ? null : Utils.toHashSet(StringUtils.asString(args[0])));
		return 0;
	}

	public int refreshContentRow(Object... args) {
		return refreshValue(args);
	}

	public int refreshContentSelectedRow(Object... args) {
		return refreshValue(args);
	}

	@Override
	public void setSelectedItems(Set items) {
		refresh(true, items);
	}

	@Override
	public int relayout() {
		runOnUiThread(() -> getWindow().getDecorView().requestLayout());
		return 0;
	}

	public void bindObject(IXoneObject object, String propName) {
		refresh(true, Collections.singleton(propName));
	}

	// ------------------------------------------------------------------------------------------
	// Groups of the form, found by their tag

	public int showGroup(Object... args) {
		return setGroupVisibility(args, View.VISIBLE);
	}

	public int hideGroup(Object... args) {
		return setGroupVisibility(args, View.GONE);
	}

	public int toggleGroup(Object... args) {
		final View group = findGroup(args);
		if (group == null)
			return -1;
		runOnUiThread(() -> group.setVisibility(group.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
		return 0;
	}

	public int lockGroup(Object... args) {
		return setGroupEnabled(args, false);
	}

	public int unlockGroup(Object... args) {
		return setGroupEnabled(args, true);
	}

	public void setGroupLocked(boolean locked, String group, int inDuration, String outTransition, int outDuration) {
		setGroupEnabled(new Object[]{group}, !locked);
	}

	public void applyGroupVisibility(String group, String inTransition, int inDuration, String outTransition, int outDuration) {
		toggleGroup(group);
	}

	public void updateFrameGroup(IXoneObject object, String frame, String value) {
		refresh(true, null);
	}

	private View findGroup(Object[] args) {
		Utils.checkArgCount("Group", args, 1);
		final String name = StringUtils.asString(args[0]);
		final View content = findViewById(android.R.id.content);
		return content == null || TextUtils.isEmpty(name) ? null : content.findViewWithTag(name);
	}

	private int setGroupVisibility(Object[] args, int visibility) {
		final View group = findGroup(args);
		if (group == null)
			return -1;
		runOnUiThread(() -> group.setVisibility(visibility));
		return 0;
	}

	private int setGroupEnabled(Object[] args, boolean enabled) {
		final View group = findGroup(args);
		if (group == null)
			return -1;
		runOnUiThread(() -> setEnabledDeep(group, enabled));
		return 0;
	}

	private static void setEnabledDeep(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				setEnabledDeep(((ViewGroup) view).getChildAt(i), enabled);
	}

	public GroupTabButton getPrimaryTarget() {
		return primaryTarget;
	}

	public GroupTabButton getSecondaryTarget() {
		return secondaryTarget;
	}

	public void setSecondaryTarget(GroupTabButton target) {
		primaryTarget = secondaryTarget;
		secondaryTarget = target;
	}

	public int getVisibleCount() {
		return 0;
	}

	public int getLayoutMode() {
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Dialogs and messages

	public void setLastVisibleIndex(int code) {
		dialogCode = code;
	}

	public int getDialogCode() {
		return dialogCode;
	}

	public void setCaption(String title) {
		caption = title;
	}

	public String getTitleText() {
		return caption;
	}

	public void setSubCaption(String message) {
		subCaption = message;
	}

	public String getSubtitleText() {
		return subCaption;
	}

	public void setDialogOptions(int options) {
		dialogOptions = options;
	}

	public void setDialogTitle(String sound) {
		dialogSound = sound;
	}

	public void setDialogHeader(String vibrate) {
		dialogVibrate = vibrate;
	}

	public void setDialogFlags(int repeat) {
		dialogRepeat = repeat;
	}

	public AlertDialog createAlertDialog(int type, CharSequence title, CharSequence message) {
		final AlertDialog.Builder builder = createMessageDialogBuilder(this, title, message, (dialog, which) -> dialog.dismiss());
		builder.setIcon(type == 0 ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		return builder.create();
	}

	public void showMessageDialog(int type, CharSequence title, CharSequence message) {
		runOnUiThread(() -> createAlertDialog(type, title, message).show());
	}

	@Override
	public void showDialog2(int type, CharSequence title, CharSequence message) {
		showMessageDialog(type, title, message);
	}

	@Override
	public void dismissDialog2() {
		hideWaitDialog();
	}

	@Override
	public void showMessage(IXoneObject object, String title, CharSequence message) {
		showMessageDialog(0, title, message);
	}

	@Override
	public void showMessage(String message) {
		showMessageDialog(0, null, message);
	}

	@Override
	public void showToast(String message) {
		runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
	}

	public boolean showSnackbar(Object... args) {
		Utils.checkArgCount("ShowSnackbar", args, 1);
		final String text = StringUtils.asString(args[0]);
		runOnUiThread(() -> Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show());
		return true;
	}

	public void showCustomDialogForObject(IXoneObject object) {
		if (object == null)
			return;
		// The object's page in a dialog; XoneGlobalUI.setMessageBoxResult finds it by this tag
		new MessageBoxFragment(getHandler(), object).show(getSupportFragmentManager(), "fragment_custom_dialog");
	}

	/**
	 * A new object of the collection, shown as a dialog.
	 */
	public void showCustomDialogForCollection(String collName) {
		final IXoneCollection coll = getCollection(collName);
		if (coll == null)
			return;
		showCustomDialogForObject(coll.CreateObject());
	}

	public void showWaitDialog(Object... args) {
		final String text = args == null || args.length == 0 ? null : StringUtils.asString(args[0]);
		runOnUiThread(() -> {
			if (waitDialog == null) {
				waitDialog = new ActivityProgressDialog(this, xoneApp.getInstance().getSavedState());
			}
			// Queued after the dialog's own default message
			waitDialog.setMessageAsync(TextUtils.isEmpty(text) ? getString(StringIds.loading) : text);
			if (!waitDialog.isShowing() && !isFinishing())
				waitDialog.show();
		});
	}

	public void setWaitDialogText(Object... args) {
		final String text = args == null || args.length == 0 ? "" : StringUtils.asString(args[0]);
		runOnUiThread(() -> {
			if (waitDialog != null)
				waitDialog.setMessage(text);
		});
	}

	public void hideWaitDialog() {
		Utils.dismissDialog(waitDialog);
	}

	@Override
	public void setProgressVisible(boolean show) {
		runOnUiThread(() -> {
			if (show)
				showWaitDialog();
			else
				hideWaitDialog();
		});
	}

	public void setProgressShowing(boolean show) {
		if (!show) {
			Utils.dismissDialog(progressDialog);
			return;
		}
		if (progressDialog == null) {
			progressDialog = HorizontalProgressDialog.createFromAppTheme(this);
		}
		if (!progressDialog.isShowing() && !isFinishing())
			progressDialog.show();
	}

	public void setProgressMax(int max) {
		progressMax = max;
		if (progressDialog != null)
			progressDialog.setMax(max);
	}

	public void updateProgress(String title, String message, int value) {
		if (progressDialog == null)
			return;
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setProgress(value);
	}

	public void onHeartLiveReceived() {
		Utils.logLine(LOG_TAG, "Live heartbeat received");
	}

	/**
	 * Message 2022: an NFC result names the node that the screen's object runs, with the values of
	 * the bundle keys listed in "params"; without a node, its text is shown.
	 */
	public void handleServerMessage(Message message) {
		final Bundle data = message.getData();
		final String nodeName = data.getString("nodename");
		if (TextUtils.isEmpty(nodeName)) {
			showMessageDialog(0, data.getString("title"), data.getString("message"));
			return;
		}
		final String[] keys = data.getStringArray("params");
		final Object[] args = new Object[keys == null ? 0 : keys.length];
		for (int i = 0; i < args.length; i++)
			args[i] = data.get(keys[i]);
		ExecuteNodeTask.startThread(this, dataObject, handler, nodeName, 0, false, args, null).start();
	}

	// ------------------------------------------------------------------------------------------
	// Errors

	@Override
	public void logError(Throwable error) {
		Log.e(LOG_TAG, "Error in " + getClass().getSimpleName(), error);
		if (!isFinishing())
			showErrorDialog(error, null);
	}

	public void handleError(Throwable error) {
		final IXoneApp appData = getAppData();
		if (appData != null && appData.getError() != null && !TextUtils.isEmpty(appData.getError().getDescription()))
			showMessageDialog(1, getString(StringIds.errorTitle), appData.getError().getDescription());
		else
			logError(error);
	}

	@Override
	public void showErrorDialog(Throwable error, DialogInterface.OnClickListener listener) {
		runOnUiThread(() -> buildErrorDialog(this, error, null, listener).create().show());
	}

	// ------------------------------------------------------------------------------------------
	// Closing

	@Override
	public boolean isCancelled() {
		return isFinishing() || isDestroyed();
	}

	public boolean isClosing() {
		return closing || isFinishing();
	}

	@Override
	public boolean canGoBack() {
		return !isBusy();
	}

	public boolean allowsBackNavigation() {
		return isBusy();
	}

	public int getCloseCode() {
		return closeCode;
	}

	@Override
	public int getCurrentPage() {
		return closeCode;
	}

	/**
	 * Closes the screen with the result code; -255 keeps the result already set (setActivityResult).
	 */
	public void closeWithCode(int code) {
		closing = true;
		if (code != -255)
			setResult(code);
		finish();
	}

	@Override
	public void setRequestedOrientation2(int code) {
		closeWithCode(code);
	}

	public boolean exit() {
		closeWithCode(closeCode);
		return true;
	}

	/**
	 * Starts a replica cycle; the nodes call it for "##STARTREPLICA##" before they close the screen.
	 */
	@Override
	public void finishScreen() {
		zoom();
	}

	@Override
	public void setActivityResult(int resultCode, Intent data) {
		closeCode = resultCode;
		setResult(resultCode, data);
	}

	@Override
	public Integer getRequestCode() {
		// The contents views hand it to the form of a row as "parentID" (getParentId's key)
		return getParentId();
	}

	// ------------------------------------------------------------------------------------------
	// State

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isReady() {
		return started && !closing;
	}

	@Override
	public boolean isInteractive() {
		return resumed;
	}

	@Override
	public boolean isVisible() {
		return resumed;
	}

	@Override
	public void setDimensions(int width, int height) {
		maxWidth = width;
		maxHeight = height;
	}

	@Override
	public int getMaxScreenWidth() {
		return maxWidth > 0 ? maxWidth : getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getMaxScreenHeight() {
		return maxHeight > 0 ? maxHeight : getResources().getDisplayMetrics().heightPixels;
	}

	public int getOrientationMode() {
		switch (getResources().getConfiguration().orientation) {
			case android.content.res.Configuration.ORIENTATION_PORTRAIT: return 1;
			case android.content.res.Configuration.ORIENTATION_LANDSCAPE: return 2;
			default: return 0;
		}
	}

	public void measureScreenSize() {
		setDimensions(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
	}

	@Override
	public ResultCallback getResultHandler() {
		return getViewDispatcher();
	}

	/**
	 * The thread that builds the views of the fields, started on first use.
	 */
	public synchronized ViewDispatcher getViewDispatcher() {
		if (viewDispatcher == null && !isClosing()) {
			viewDispatcher = new ViewDispatcher(handler);
			viewDispatcher.start();
		}
		return viewDispatcher;
	}

	public Typeface getDefaultTypeface() {
		return Utils.getDefaultTypeface(this);
	}

	public Typeface getTypeface2() {
		return getDefaultTypeface();
	}

	public Fragment getCurrentFragment() {
		final List<Fragment> fragments = getSupportFragmentManager().getFragments();
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public void enterPipMode() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			enterPictureInPictureMode();
	}

	@Override
	public View findViewById2(String tag) {
		final View content = findViewById(android.R.id.content);
		return content == null ? null : content.findViewWithTag(tag);
	}

	// As a script's runtime object the screen answers GetControl (Animation.SetTarget by name).
	@Override
	public Object Invoke(String name, invocation.CallContext cc, Object[] params) {
		if ("GetControl".equalsIgnoreCase(name))
			return findViewById2(StringUtils.asString(params[0]));
		throw new UnsupportedOperationException(name);
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public Object GetPropertyManager(String name, Object[] params) {
		return null;
	}

	@Override
	public app.core.MethodSignature GetTypeInfo(String name) {
		return null;
	}

	@Override
	public app.core.ScriptStack getScope() {
		return null;
	}

	public void openReplicaConsole() {
		final mainEntry entry = xoneApp.getInstance().getMainEntry();
		if (entry != null)
			entry.openReplicaConsole();
	}

	public int injectJavascript(Object... args) {
		Utils.checkArgCount("InjectJavascript", args, 2);
		final View view = findViewById2(StringUtils.asString(args[0]));
		if (!(view instanceof WebView))
			return -1;
		final String script = StringUtils.asString(args[1]);
		runOnUiThread(() -> ((WebView) view).evaluateJavascript(script, null));
		return 0;
	}

	/**
	 * Selects a text in the edit of a field: (field, start[, end]).
	 */
	public int setSelection(Object... args) {
		Utils.checkArgCount("SetSelection", args, 2);
		final View view = findViewById2(StringUtils.asString(args[0]));
		if (!(view instanceof EditText))
			return -1;
		final int start = ValueConverter.toInt(args[1]);
		final int end = args.length > 2 ? ValueConverter.toInt(args[2]) : start;
		runOnUiThread(() -> ((EditText) view).setSelection(start, end));
		return 0;
	}

	public void requestAppReview(Object... args) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			logError(e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Keyboard

	@Override
	public int hideSoftwareKeyboard(Object... args) {
		final View focus = getCurrentFocus();
		final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (focus == null || manager == null)
			return -1;
		runOnUiThread(() -> manager.hideSoftInputFromWindow(focus.getWindowToken(), 0));
		return 0;
	}

	@Override
	public int showSoftwareKeyboard(Object... args) {
		final View target = args != null && args.length > 0 ? findViewById2(StringUtils.asString(args[0])) : getCurrentFocus();
		final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (target == null || manager == null)
			return -1;
		runOnUiThread(() -> {
			target.requestFocus();
			manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
		});
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Captures: photo, signature, file, barcode

	public void setDataFile(File file) {
		dataFile = file;
	}

	public File getTargetFile() {
		return dataFile;
	}

	public void setPendingResult(Object result) {
		pendingResult = result;
	}

	public void setSavedState(Object state) {
		savedState = state;
	}

	public void setPendingObject(IXoneObject object) {
		pendingObject = object;
	}

	/**
	 * The limits of the photo that is taken: its maximum size in bytes, width, height and JPEG
	 * quality.
	 */
	public void setSelectedPage(int maxSize) {
		photoMaxSize = maxSize;
	}

	public int getSelectedPage() {
		return photoMaxSize;
	}

	public void setLastPosition(int width) {
		photoWidth = width;
	}

	public int getLastPosition() {
		return photoWidth;
	}

	public void setPhotoWidth(int height) {
		photoHeight = height;
	}

	public int getLastColumn() {
		return photoHeight;
	}

	public void setPhotoHeight(int quality) {
		photoQuality = quality;
	}

	public int getLastRow() {
		return photoQuality;
	}

	public Object getPageState() {
		return savedState;
	}

	public IXoneObject getPageInfo() {
		return pendingObject;
	}

	public void restorePageState(Object state, IXoneObject object, String pageName) {
		savedState = state;
		pendingObject = object;
		refresh(true, null);
	}

	/**
	 * The layout of the screen's collection, where the capture screens find their fields.
	 */
	public app.page.PageSource getRootLayout() {
		return collection == null || collection.getViewLayout() == null ? null : collection.getViewLayout().getPageSource();
	}

	public void setSignatureField(String propName) {
		signatureField = propName;
		// The field the signature (request 505) goes to
		pendingPropName = propName;
	}

	public void setResultCallback(ValueCallback callback, Class type) {
		resultCallback = callback;
	}

	/**
	 * Picks a file for a field: (object, field, mime type, ...) or (field[, mime type]).
	 */
	@Override
	public int pickFile(Object... args) {
		int index = args != null && args.length > 0 && args[0] instanceof IXoneObject ? 1 : 0;
		if (args == null || args.length <= index)
			return -1;
		pendingPropName = StringUtils.asString(args[index]);
		final String mime = args.length > index + 1 ? StringUtils.asString(args[index + 1]) : null;
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(TextUtils.isEmpty(mime) ? "*/*" : mime);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_PICK_FILE);
		return 0;
	}

	/**
	 * Captures the window to a PNG file: the path given, else a new file of the app media folder.
	 * Returns the path of the file.
	 */
	public String captureImage(Object... args) {
		final View root = getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = args != null && args.length > 0 && !TextUtils.isEmpty(StringUtils.asString(args[0]))
				? xoneApp.getInstance().getFile(StringUtils.asString(args[0]))
				: xoneApp.getInstance().getMediaFile("capture_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Draws a route on the map of a field: (map field, route arguments of the map...).
	 */
	public int drawMapRoute(Object... args) {
		Utils.checkArgCount("DrawMapRoute", args, 2);
		final View map = findViewById2(StringUtils.asString(args[0]));
		if (!(map instanceof MapControl))
			return -1;
		final Object[] routeArgs = java.util.Arrays.copyOfRange(args, 1, args.length);
		runOnUiThread(() -> ((MapControl) map).drawRoute(routeArgs));
		return 0;
	}

	public void setBarcodePropName(String propName) {
		barcodePropName = propName;
	}

	/**
	 * Opens the scanner of the mode (plugin, zxing, quickmark, quickmark1d), off the main thread.
	 */
	public void startBarcodeScanner(String mode, Object callback, JSONObject options) {
		barcodeCallback = callback;
		new Thread(() -> {
			try {
				ScannerLauncher.launch(this, TextUtils.isEmpty(mode) ? "zxing" : mode, options);
			} catch (InterruptedException ignored) {
			} catch (Exception e) {
				runOnUiThread(() -> logError(e));
			}
		}, "BarcodeScanner").start();
	}

	/**
	 * A code was read: it goes to the barcode field, or to the scan callback.
	 */
	public void updateBarcodeProperty2(String code) {
		final String propName = !TextUtils.isEmpty(barcodePropName) ? barcodePropName : findBarcodePropertyName(dataObject);
		if (dataObject == null || TextUtils.isEmpty(propName))
			return;
		setFieldValue(dataObject, propName, new Object[]{code}, true, true);
	}

	// ------------------------------------------------------------------------------------------
	// Permissions

	@Override
	public void onPermissionsGranted(PermissionRequest request) {
		Utils.logLine(LOG_TAG, "Permissions granted: " + request.getPermissions());
	}

	@Override
	public void onPermissionsDenied(PermissionRequest request) {
		if (!TextUtils.isEmpty(request.getDeniedMessage()))
			showToast(request.getDeniedMessage());
	}
}
