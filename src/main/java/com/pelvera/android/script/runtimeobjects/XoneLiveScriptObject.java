package com.pelvera.android.script.runtimeobjects;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptDescriptor;
import app.util.IniFile;
import app.util.StringUtils;

import app.error.Reflect;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.AppContext;

import invocation.CallContext;
import app.live.LiveTransport;

/**
 * Script object exposed under the name "Live"; Invoke dispatches by lower-cased method name and
 * GetTypeInfo describes the same four methods.
 */
@ScriptAllowed
@Keep
public final class XoneLiveScriptObject extends BaseFunction implements IRuntimeObject {
	/**
	 * Built once per class load. Keys are lower-cased, and GetTypeInfo lower-cases its argument
	 * too, so lookups ignore case.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
	private final AppContext app;
	private final ScriptEnvironment scriptRuntime;

	public XoneLiveScriptObject(AppContext app, ScriptEnvironment scriptRuntime) {
		this.app = app;
		this.scriptRuntime = scriptRuntime;

		XOneJavascript.addFunctions(this);
	}

	private static Map<String, MethodSignature> createTypeInfoData() {
		Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();
		ScriptDescriptor popupInputSignature = new ScriptDescriptor("Start", StateConstants.firstState);
		mapTypeInfo.put(popupInputSignature.getName().toLowerCase(Locale.US), popupInputSignature);
		popupInputSignature = new ScriptDescriptor("GenerateInstall", StateConstants.firstState);
		mapTypeInfo.put(popupInputSignature.getName().toLowerCase(Locale.US), popupInputSignature);
		popupInputSignature = new ScriptDescriptor("IsUpdateReady", StateConstants.firstState);
		mapTypeInfo.put(popupInputSignature.getName().toLowerCase(Locale.US), popupInputSignature);
		popupInputSignature = new ScriptDescriptor("SendReportLog", StateConstants.firstState);
		// SendReportLog is the only method declaring a parameter, "Log"; the other three take
		// none.
		popupInputSignature.addParameter("Log", 1, false);
		mapTypeInfo.put(popupInputSignature.getName().toLowerCase(Locale.US), popupInputSignature);
		return mapTypeInfo;
	}

	private AppContext getApp() {
		return app;
	}

	private IXoneApp getAppData() {
		return getApp().getXoneApp();
	}

	/**
	 * Throws instead of returning null when app data is not loaded yet or its path is empty.
	 */
	private synchronized File getLicenseFile() {
		IXoneApp appData = getAppData();
		if (appData == null)
			throw new RuntimeException("getLicenseFile(): appData is null. App may not be loaded yet");

		String sAppPath = appData.getAppPath();
		if (TextUtils.isEmpty(sAppPath))
			throw new RuntimeException("getLicenseFile(): Cannot obtain application path");

		return new File(sAppPath, "license.ini");
	}

	@SuppressWarnings("unused")
	private IniFile getLicenseIni() {
		File licenseFile = getLicenseFile();
		return new IniFile(licenseFile);
	}

	private LiveTransport getLiveTransport() {
		// Resolved by reflection so the class need not be present; when the method is not found,
		// nothing is invoked.
		Method method = Reflect.findMethodInClass("com.pelvera.live.tools.LiveUtils", "getLiveTransport", android.content.Context.class);
		if (method == null)
			return null;

		Reflect.invokeStaticMethod(method, app);
		return null;
	}

	@Override
	public MethodSignature GetTypeInfo(String name) {
		name = name.toLowerCase(Locale.US);
		if (mapTypeInfo.containsKey(name))
			return mapTypeInfo.get(name);

		return null;
	}

	@Override
	public Object Invoke(String name, CallContext parameterTypes, Object[] oParams) {
		// Locale.US keeps lower-casing independent of the device locale, so names like
		// "IsUpdateReady" match on every locale.
		String method = name.toLowerCase(Locale.US);
		switch (method) {
		case "start":
			return start();
		case "isupdateready":
			return isUpdateReady();
		case "generateinstall":
			return generateInstall();
		case "sendreportlog":
			return sendReportLog(oParams);
		default:
			// Unknown names throw rather than return null.
			throw new IllegalArgumentException(getName() + "(): Function " + name + " not implemented.");
		}
	}

	@Override
	public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Calling the object as a JavaScript function yields a new instance sharing the same app
		// and runtime.
		return new XoneLiveScriptObject(getApp(), scriptRuntime);
	}

	@ScriptAllowed
	@Keep
	public synchronized boolean generateInstall() {
		getLiveTransport();
		return false;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "Live";
	}

	@Override
	public ScriptStack getScope() {
		return scriptRuntime.getStack();
	}

	@ScriptAllowed
	@Keep
	public synchronized boolean isUpdateReady() {
		getLiveTransport();
		return false;
	}

	@ScriptAllowed
	@Keep
	public synchronized boolean sendReportLog(Object... args) {
		// Exactly one argument is required; an empty log string returns false before the transport
		// is touched.
		Utils.checkArgsPresent("SendReportLog", args);
		Utils.checkArgCount("SendReportLog", args, 1);
		String sLog = StringUtils.asString(args[0]);
		if (TextUtils.isEmpty(sLog))
			return false;

		getLiveTransport();
		return false;
	}

	@ScriptAllowed
	@Keep
	public boolean start() {
		String sAppPackageName = getApp().getPackageName();
		boolean ret = true;
		Intent intent = new Intent();
		intent.setClassName(sAppPackageName, "com.pelvera.live.services.CheckServiceStatus");
		// NEW_TASK is needed because the activity is started from an application context, not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// Any launch failure, such as the activity being absent from the package, is logged and
		// reported as false.
		try {
			getApp().startActivity(intent);
		} catch (Exception ignored) {
			Utils.logLine("AcmeAndroidFramework", "Exception when trying to launch AcmeLive in package " + sAppPackageName + ". Suppressing exception.");
			ret = false;
		}
		return ret;
	}

	@Override
	public Object GetPropertyManager(String name, Object[] params) {
		return null;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "Live script object";
	}
}
