/*
 * Exposes the Android system clipboard to scripts as a "Clipboard" runtime object that can store
 * and read plain text, a file URI or an Intent. Scripts reach the public methods either directly
 * or through Invoke, which lowercases the name and dispatches, while GetTypeInfo answers from a
 * static signature table built once per class. The ClipboardManager is fetched once in the
 * constructor and shared by every later call. Setters can mark the clip as sensitive, and readers
 * only look at the first item of the primary clip.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.task3.TaskExecutors;

import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import invocation.CallContext;

import exceptions.AuthenticationException;

@ScriptAllowed
@Keep
public final class XOneClipboard extends BaseFunction implements IRuntimeObject {
	@Keep
	public XOneClipboard(Context appl, IXoneApp appData) {
		// The application context is later cast to AppContext in getIntent, getScope, handleError
		// and getFile, so those methods throw ClassCastException unless the application context is
		// an AppContext.
		appContext = appl.getApplicationContext();

		// The service lookup runs through TaskExecutors.callAndWait, which blocks until the lambda
		// returns. The lambda throws rather than returning a null manager.
		final ClipboardManager clipboardManager = (ClipboardManager) TaskExecutors.callAndWait(() -> {
			final ClipboardManager manager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);

			if (null == manager) {
				throw new NullPointerException("Cannot obtain ClipboardManager instance");
			}

			return manager;
		});

		this.clipboardManager = clipboardManager;
		// Every construction registers this object's functions with the JavaScript engine,
		// including the new instances created by call().
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Only applies on API 24 and later, and only when a flag was given. A null flag leaves the
	 * description untouched, while an explicit false still writes the extra. The new bundle
	 * replaces any extras the description already had.
	 */
	private static void addSensitiveFlag(ClipData clipData, Boolean sensitive) {
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) && (sensitive != null)) {
			ClipDescription description = clipData.getDescription();
			PersistableBundle extras = new PersistableBundle();
			extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, sensitive);
			description.setExtras(extras);
		}
	}

	private void clearInternal() {
		final ClipboardManager manager = getClipboardManager();

		// clearPrimaryClip exists from API 28.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			manager.clearPrimaryClip();
		} else {
			// Older versions cannot clear the clipboard, so an empty text clip replaces its content
			manager.setPrimaryClip(ClipData.newPlainText("", ""));
		}
	}

	/**
	 * Each descriptor is keyed by its lowercased name, for example "SetText" becomes "settext",
	 * which matches the lowercasing done in GetTypeInfo and Invoke.
	 */
	private static Map<String, MethodSignature> createTypeInfoData() {

		final Map<String, MethodSignature> map = new Hashtable<>();

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("SetText", StateConstants.firstState);
			descriptor.addParameter("Text", 1, false);
			descriptor.addParameter("Sensitive", 6, true);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("SetFile", StateConstants.firstState);
			descriptor.addParameter("File", 1, false);
			descriptor.addParameter("Sensitive", 6, true);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("SetIntent", StateConstants.firstState);
			descriptor.addParameter("Intent", 8, false);
			descriptor.addParameter("Sensitive", 6, true);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("GetText", StateConstants.firstState);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("GetFile", StateConstants.firstState);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("GetIntent", StateConstants.firstState);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("Clear", StateConstants.firstState);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("HasSomething", StateConstants.firstState);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}
		return map;
	}

	/**
	 * Built once when the class loads and shared by all instances.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo = XOneClipboard.createTypeInfoData();

	private final ClipboardManager clipboardManager;
	private final Context appContext;

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
		return null;
	}

	@Override
	public MethodSignature GetTypeInfo(String methodName) {
		// Locale.US keeps lowercasing independent of the device locale, so "GETTEXT" always
		// becomes "gettext", even under locales with special casing rules for the letter I.
		methodName = methodName.toLowerCase(Locale.US);
		if (XOneClipboard.mapTypeInfo.containsKey(methodName)) {
			return XOneClipboard.mapTypeInfo.get(methodName);
		}
		return null;
	}

	@Override
	public Object Invoke(String methodName, CallContext cntx, Object[] args) {
		methodName = methodName.toLowerCase(Locale.US);
		switch (methodName) {
			case "clear":
				return clear();

			case "getfile":
				return getFile();

			case "getintent":
				return getIntent();

			case "gettext":
				return getText();

			case "hassomething":
				return hasSomething();

			case "setfile":
				return setFile(args);

			case "setintent":
				return setIntent(args);

			case "settext":
				return setText(args);

			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + methodName + " not implemented");
		}
	}

	@ScriptAllowed
	public XOneClipboard clear() {
		clearInternal();
		return this;
	}

	@Override
	public XOneClipboard call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new XOneClipboard(appContext, null);
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@ScriptAllowed
	public AndroidIntent getIntent() {
		final ClipboardManager manager = getClipboardManager();
		final ClipData clipData = manager. getPrimaryClip();

		if (null == clipData) {
			return null;
		}

		if (clipData.getItemCount() <= 0) {
			return null;
		}

		final ClipData.Item item = clipData.getItemAt(0);
		final Intent intent = item.getIntent();

		if (null == intent) {
			return null;
		}

		return new AndroidIntent(appContext, (ScriptEnvironment) ((AppContext)appContext).getXoneApp(), intent);
	}

	@Override
	public String getName() {
		return "Clipboard";
	}

	@Override
	public ScriptStack getScope() {
		return ((ScriptEnvironment)((AppContext)appContext).getXoneApp()).getStack();
	}

	@ScriptAllowed
	public CharSequence getText() {
		final ClipboardManager manager = getClipboardManager();
		final ClipData clipData = manager.getPrimaryClip();

		if (null == clipData) {
			return "";
		}

		if (clipData.getItemCount() <= 0) {
			return "";
		}

		return clipData.getItemAt(0).getText();
	}

	/**
	 * With no current activity the stack trace is printed instead of shown. An
	 * AuthenticationException becomes a dialog carrying its error code and message, and anything
	 * else goes to the host's own handler.
	 */
	public void handleError(Throwable e) {
		final ActivityHost2 host = (ActivityHost2) ((AppContext)appContext).getCurrentActivity();

		if (null == host) {
			e.printStackTrace();
			return;
		}

		final Throwable throwable = e;

		if (throwable instanceof AuthenticationException) {
			final AuthenticationException authExc = (AuthenticationException)throwable;
			host.showDialog2(authExc.getErrorCode(), "Error", authExc.getMessage());
			return;
		}

		host.handleError(e);
	}

	@ScriptAllowed
	public boolean hasSomething() {
		final ClipboardManager manager = getClipboardManager();
		return manager.hasPrimaryClip();
	}

	@ScriptAllowed
	public XOneClipboard setFile(Object... args) {
		Utils.checkArgsPresent("SetFile", args);
		Utils.checkArgRange("SetFile", args, 1, 2);

		final String path = StringUtils.toStringOrDefault(args[0], "");
		final Boolean sensitive = Utils.getArgBooleanObj(args, 1, null);

		// An empty path clears the clipboard instead of placing a clip.
		if (TextUtils.isEmpty(path)) {
			clearInternal();
		} else {
			// The name is resolved against the application's directories, and the resolved file
			// must exist before it is turned into a URI.
			final File file = getFile(path);

			if (!file.exists()) {
				throw new IllegalArgumentException("SetFile(): File " + file.getAbsolutePath() + " does not exist");
			}

			final Uri uri = Utils.getFileUri(appContext, file);
			// The content resolver lets ClipData look up the URI's MIME types for the clip
			// description.
			final ClipData clipData = ClipData.newUri(getContentResolver(), "", uri);
			addSensitiveFlag(clipData, sensitive);

			final ClipboardManager manager = getClipboardManager();
			manager.setPrimaryClip(clipData);
		}
		return XOneClipboard.this;
	}

	@ScriptAllowed
	public XOneClipboard setIntent(Object... args) {
		Utils.checkArgsPresent("SetIntent", args);
		Utils.checkArgRange("SetIntent", args, 1, 2);

		final Object o = args[0];
		final Boolean sensitive = Utils.getArgBooleanObj(args, 1, null);
		final Intent intent;
		final ClipData clipData;

		if (null == o) {
			clearInternal();
			return XOneClipboard.this;
		}

		if (o instanceof Intent) {
			intent = (Intent) o;
		} else if (o instanceof AndroidIntent) {
			final AndroidIntent androidIntent = (AndroidIntent)o;
			intent = androidIntent.getTargetIntent();
		} else {
			intent = null;
		}

		if (null == intent) {
			throw new IllegalArgumentException("SetIntent" + "(): Intent argument must not be empty");
		}

		clipData = ClipData.newIntent("", intent);
		addSensitiveFlag(clipData, sensitive);

		final ClipboardManager manager = getClipboardManager();
		manager.setPrimaryClip(clipData);
		return XOneClipboard.this;
	}

	@ScriptAllowed
	public XOneClipboard setText(Object... args) {
		Utils.checkArgsPresent("SetText", args);
		Utils.checkArgRange("SetText", args, 1, 2);

		final String text = StringUtils.toStringOrDefault(args[0], "");
		final Boolean sensitive = Utils.getArgBooleanObj(args, 1, null);
		final ClipData clipData = ClipData.newPlainText("", text);

		addSensitiveFlag(clipData, sensitive);

		final ClipboardManager manager = getClipboardManager();
		manager.setPrimaryClip(clipData);
		return XOneClipboard.this;
	}

	/**
	 * The field is final and set only by the constructor, so this check throws
	 * UnsupportedOperationException instead of letting a null manager reach a clipboard call.
	 */
	private ClipboardManager getClipboardManager() {
		if(null == clipboardManager) {
			throw new UnsupportedOperationException("Clipboard not available");
		}
		return clipboardManager;
	}

	private ContentResolver getContentResolver() {
		return appContext.getContentResolver();
	}

	/**
	 * Throws NullPointerException when the app has no app data, and IllegalArgumentException when
	 * no directory yields a path for the name.
	 */
	private File getFile(String fileName) {
		AppContext ctx = (AppContext)appContext;

		IXoneApp iXoneApp = ctx.getXoneApp();

		if(iXoneApp == null) {
			throw new NullPointerException("appData == null");
		}

		String sFullPath = Utils.getPathFromAllDirectoriesByPath(iXoneApp.getApplicationName(), iXoneApp.getAppPath(), fileName);

		if(TextUtils.isEmpty(sFullPath)) {
			throw new IllegalArgumentException("sFullPath == null");
		}

		return new File(sFullPath);
	}

	@ScriptAllowed
	public String getFile() {
		final ClipboardManager manager = getClipboardManager();
		final ClipData clipData = manager.getPrimaryClip();

		if (null == clipData) {
			return "";
		}

		if (clipData.getItemCount() <= 0) {
			return "";
		}

		final ClipData.Item item = clipData.getItemAt(0);
		final Uri uri = item.getUri();

		final File parent = new File(((AppContext) appContext).getFilesPath());
		final File file = FileUtils.copyUriToFile(appContext, uri, parent, true, null);

		if (null != file && file.exists()) {
			return file.getAbsolutePath();
		}
		return "";
	}
}
