package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import app.core.ActivityHost2;
import app.core.RequestResultHandler;
import app.core.ScriptDispatcher;
import app.error.ResIdsGroupD;
import app.error.Throwables;
import app.javascript.ScriptUtils;
import app.listeners.JavascriptSpeechListener;
import app.listeners.SpeakLoggingListener;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsHost;
import app.permissions.PermissionsManager;
import app.print.XonePrint;
import app.sound.SoundManager;
import app.util.StringUtils;
import app.util.ValueConverter;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import org.mozilla.javascript.x0_2;
import script.vbs.PropertyReference;
import voice.speech.MediaRecorderManager;
import voice.speech.SpeechRecognizerManager;
import voice.speech.TtsManager;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject
{
	/**
	 * -1 means no button has been chosen yet; the message box loops wait for it to become 0 or
	 * more.
	 */
	private int nResponseButton;

    private boolean bIsExecuting;

    private PrinterServiceConnection connPrinter;

    private boolean bWasStartPrintInvoked;

    private final static Map<String, ScriptDispatcher> mapPropManagers = new Hashtable<>();

    LocationEnableCallback enableLocationCallback;

    XonePrint remotePrintService;

    @ScriptAllowed
    public int speak(Object... args) {
        Utils.checkArgsPresent("Speak", args);

        Utils.checkArgRange("Speak", args,1, 2);

        String language;
        String text;
        Float pitch = null;
        Float rate = null;
        boolean networkSynthesis = true;
        Object callback = null;

        //nova versao com objeto de configuracao
        if (args[0] instanceof x0_2) {
            x0_2 config = (x0_2) args[0];

            language = ScriptUtils.getStringOr(config, "language", null);
            text = ScriptUtils.getStringOr(config, "text", null);
            pitch = ScriptUtils.getFloatObject(config, "pitch", null);
            rate = ScriptUtils.getFloatObject(config, "speechRate", null);
            networkSynthesis = ScriptUtils.getBoolean(config, "networkSynthesis", true);
            callback = ScriptUtils.getRawOr(config, "onCompleted", null);
        } else {
            //versao antiga, somente com 2 parametros
            language = StringUtils.toStringOr(args[0], null);
            text = StringUtils.toStringOr(args[1], null);
        }

        //se nao veio nada, nao fala nada
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        //se nao informado, pega da JVM
        if (TextUtils.isEmpty(language)) {
            Locale currentLocale = Locale.getDefault();
            // Falls back to the ISO 639-2 code of the default locale, e.g. "eng".
            language = currentLocale.getISO3Language();
        }

        if (TextUtils.isEmpty(language)) {
            throw new IllegalArgumentException(
                    "Speak" + "(): Cannot obtain default language from locale. Please specify one");
        }

        TtsManager.speak2(
                language,
                text,
                pitch != null ? Float.valueOf(pitch / 100.0F) : pitch,
                rate != null ? Float.valueOf(rate / 100.0F) : rate,
                networkSynthesis,
                callback != null ?
                        new JavascriptSpeechListener(callback, getSelfObject()) :
                        new SpeakLoggingListener());
        return 0;
    }

    @ScriptAllowed
    public int startAudioRecord(Object... args) {
        Utils.checkArgsPresent("StartAudioRecord", args);
        Utils.checkArgCount("StartAudioRecord", args, 3);

        final PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            throw new UnsupportedOperationException(
                    "StartAudioRecord" + "(): Device does not have a microphone");
        }

        final String requestTag = StringUtils.toStringValue(args[0]);
        final String callbackName = StringUtils.toStringValue(args[1]);
        final int nTimeout = ValueConverter.toInt(args[2]);

        if (nTimeout < 0) {
            throw new IllegalArgumentException(
                    "StartAudioRecord" + "(): Error, nTimeout < 0");
        }

        xoneApp app = xoneApp.getInstance();
        final XoneBaseActivity lastEditView = (XoneBaseActivity) app.getCurrentActivity();

        if (lastEditView == null) {
            throw new IllegalArgumentException(
                    "StartAudioRecord" + "(): Error, lastEditView == null");
        }

        // A random file id keeps each recording from overwriting an earlier one.
        final String fileId = "sound_" +
                UUID.randomUUID().toString();

        final String filePath = Utils.resolveResourcePath(
                app,
                app.getAppId(),
                app.getAppVersion(),
                fileId,
                false,
                1) + ".mp4";

        final MediaRecorderManager rec = MediaRecorderManager.getInstance();

        // Only one recording session may run at a time; stopAudioRecord ends it.
        if (rec.isRecording()) {
            throw new IllegalStateException(
                    "StartAudioRecord" + "(): A recording session is already in place");
        }


        rec.configure();
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        rec.setOutputFile(filePath);
        // Seconds are converted to milliseconds, e.g. 30 gives 30000. A timeout of 0 is passed
        // through unchanged.
        rec.setMaxDuration(nTimeout > 0 ? (nTimeout * 1000) :  nTimeout);
        rec.setRequestTag(requestTag);
        rec.setCallbackName(callbackName);
        rec.start();

        return 0;
    }

    @ScriptAllowed
    public int startCamera(Object... args)
    {
        Utils.checkArgsPresent("StartCamera", args);

        Utils.checkArgRange("StartCamera", args,1, 2);

        String sPropName;
        String strType;
        Object onSuccess;
        Object onCancelled;
        boolean useInternalCamera;
        int size;
        int width;
        int height;
        int quality;
        int maxDuration;

        // The string form takes (propName, type) and uses fixed defaults. The config form reads
        // each option, defaulting propName to "" rather than null.
        if (args[0] instanceof CharSequence) {
            sPropName = (String) Utils.getArgOrNull(args, 0, null);
            strType = (String) Utils.getArgOrNull(args, 1, "photo");

            //se vier nulo ou empty string, assume foto
            if (TextUtils.isEmpty(strType)) {
                strType = "photo";
            }

            useInternalCamera = false;
            size = 0;
            width = -1;
            height = -1;
            quality = 90;
            maxDuration = -1;
            onSuccess = null;
            onCancelled = null;
        } else if (args[0] instanceof x0_2){
            x0_2 config = (x0_2) args[0];

            sPropName = ScriptUtils.getStringOr(config, "propName", "");
            strType = ScriptUtils.getStringOr(config, "type", "photo");

            //se vier nulo ou empty string, assume foto
            if (TextUtils.isEmpty(strType)) {
                strType = "photo";
            }

            useInternalCamera = ScriptUtils.getBoolean(config, "useInternalCamera", false);

            size = ScriptUtils.getIntOr(config, "size", 0);
            width = ScriptUtils.getIntOr(config, "width", -1);
            height = ScriptUtils.getIntOr(config, "height", -1);
            quality = ScriptUtils.getIntOr(config, "quality", 90);
            maxDuration = ScriptUtils.getIntOr(config, "maxDuration", -1);

            onSuccess = ScriptUtils.getRawOr(config, "onSuccess", null);
            onCancelled = ScriptUtils.getRawOr(config, "onCancelled", null);
        } else {
            if (args[0] == null) {
                throw new IllegalArgumentException("StartCamera(): Empty parameter");
            }

            throw new IllegalArgumentException(
                    "StartCamera(): Unknown parameter type " + args[0].getClass().getSimpleName());
        }

        if (TextUtils.isEmpty(strType))
            throw new IllegalArgumentException("StartCamera" + "(): Empty type argument");


        final IXoneObject oSelf = getSelfObject();
        final XoneBaseActivity edtViews = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();

        // Returns -1 when no window is open to host the camera.
        if (edtViews == null)
        {
            // TODO colocar mensagem de erro notificando o usuario que nao tem nenhuma janela aberta
            return -1;
        }

        // The prop name is stored before the type is checked, so it is already set even if an
        // unknown type throws below.
        edtViews.setPendingPropName(sPropName);

        switch (strType) {
            case "photo":
                doStartCameraPermissionCheck(
                        edtViews,
                        useInternalCamera,
                        true /* isPhoto */,
                        false /* isVideo */,
                        size,
                        width,
                        height,
                        quality,
                        maxDuration,
                        onSuccess,
                        onCancelled,
                        oSelf);
                break;

            case "attach":
                // Attaching a file needs a property to put it in; photo and video do not require
                // one.
                if (TextUtils.isEmpty(sPropName)) {
                    throw new IllegalArgumentException(
                            "StartCamera" + "(): Empty prop name argument");
                }
                edtViews.pickFile(edtViews.getDataObject(), sPropName, "", "false");
                break;

            case "video":
                doStartCameraPermissionCheck(
                        edtViews,
                        useInternalCamera,
                        false /* isPhoto */,
                        true /* isVideo */,
                        size,
                        width,
                        height,
                        quality,
                        maxDuration,
                        onSuccess,
                        onCancelled,
                        oSelf);
                break;
            default:
                throw new IllegalArgumentException("StartCamera(): Unknown type " + strType);
        }

        return 0;
    }

    @ScriptAllowed
    public Object startForegroundService(Object... args) {
        Utils.checkArgRange("StartForegroundService", args, 0, 2);

        Context context = xoneApp.getInstance();

        // Title and text fall back to the app's string resources when not given.
        AppForegroundService.launch(
                context,
                (String) Utils.getArgOrNull(args, 0, context.getString(StringIds.notificationTitle)),
                (String) Utils.getArgOrNull(args, 1, context.getString(StringIds.notificationText)));
        return null;
    }

    @ScriptAllowed
    public boolean startGps(Object... args) {
        xoneApp app = xoneApp.getInstance();

        if (PermissionsManager.isSingleGranted(
                app,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The return value is true only on this path. When permission has to be requested,
            // false is returned even if the user grants it and GPS starts later.
            return doInternalStartGps(args);
        }

        Utils.logLine("XOneAndroidFramework", "ui.startGps() has been invoked but permission is not granted yet. "
                + "Requesting it if possible");

        FragmentActivity currentActivity = app.getCurrentActivity();

        if (!(currentActivity instanceof XoneBaseActivity)) {
            Utils.logLine("XOneAndroidFramework", "ui.startGps(): No edit view is visible, cannot request location permissions. "
                    + "Ignoring request");
            return false;
        }

        new PermissionRequest.Builder()
                .setShowRationale(true)
                .setRequestCode(8001)
                .setRationale(app.getString(ResIdsGroupD.permissionGpsRationale))
                .setResultListener(userGrants -> {
                    // GPS starts if any of the requested permissions was granted.
                    if (!userGrants.isEmpty()) {
                        doInternalStartGps(args);
                    }
                })
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .build()
                .request((PermissionsHost) currentActivity);

        return false;
    }

    @ScriptAllowed
    public boolean startGpsV1(Object... args){
        xoneApp.getInstance().startGpsLegacy();
        return true;
    }

    @ScriptAllowed
    public boolean startGpsV2(Object... args){

        // No arguments means no callback, a 30000 ms interval and mode 0.
        if (args == null || args.length == 0) {
            xoneApp.getInstance().startGpsWithParams(
                    "", 30000L, 0);
            return true;
        }

        Utils.checkArgsPresent("StartGPS", args);

        // A single config object is handled by the script-based start instead of positional
        // parameters.
        if (args.length == 1 && args[0] instanceof x0_2) {
            xoneApp.getInstance().startGpsWithScript((x0_2) args[0]);
            return true;
        }

        Utils.checkArgCount("StartGPS", args, 3);

        String sFunctionName = StringUtils.toStringValue(args[0]);

        long nInterval = args.length > 1 ?
                ValueConverter.toLong(args[1]) :
                30000L;

        int nMode = args.length > 2 ?
                ValueConverter.toInt(args[2]) :
                0;


        xoneApp.getInstance().startGpsWithParams(
                sFunctionName,
                nInterval,
                nMode);

        return true;
    }

	@ScriptAllowed
    public boolean startKioskMode() {
	    // Uses the top activity rather than the current one; returns false when there is none.
	    Activity activity = xoneApp.getInstance().getTopActivity();

	    if (activity == null) {
	        return false;
        }

	    activity.startLockTask();

	    return true;
    }

    @ScriptAllowed
    public boolean stopKioskMode() {
	    Activity activity = xoneApp.getInstance().getTopActivity();

	    if (activity == null) {
	        return false;
        }

	    activity.stopLockTask();

	    return true;
    }

	@ScriptAllowed
	public int startPrint(Object... args)
	{
        isPrinterServerInstalled();

		bWasStartPrintInvoked = true;

        String printType;
        
		// getPrinterType may give null. The NullPointerException from contains() is caught below
		// and falls back to "datecs".
		String sPrinterType = getPrinterType(args);

        try {
            // Only the part before "$$" picks the service to bind, e.g. "zebra$$opts" binds
            // "zebra". The full string is still passed to startPrinting.
            if (sPrinterType.contains("$$")) {
                printType = sPrinterType.substring(0, sPrinterType.indexOf("$$"));
            }
            else {
                printType = sPrinterType;
            }
        }
        catch (NullPointerException e) {
            sPrinterType = "datecs";
            printType = sPrinterType;
        }

        bindPrinterServer(printType);

        // A null service after binding means the connection did not come up in time.
        if (remotePrintService == null) {
            throw new NullPointerException("StartPrint timeout.");
        }

        if ( isPrintServiceDead( remotePrintService ) ) {
            Utils.logLine("XOneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
            // Both references are cleared so the recursive call binds a fresh connection.
            remotePrintService = null;
            connPrinter = null;

            return startPrint( args );
        }

        if(!TextUtils.isEmpty(sPrinterType)) {
            remotePrintService.startPrinting(sPrinterType);
        }
        else {
            remotePrintService.startPrintingDefault();
        }

		return 0;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public int startWifi()
    {
        WifiManager wifiManager = getWifiManager();

        // The state is only changed when it differs from the requested one.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        return 0;
    }

    @ScriptAllowed
    public int stopAudioRecord() {
        final MediaRecorderManager rec = MediaRecorderManager.getInstance();
        if (!rec.isRecording()) {
            throw new IllegalStateException(
                    "StopAudioRecord" + "(): No active recording sessions");
        }

        rec.finish();

        return 0;
    }

    @ScriptAllowed
    public Object stopForegroundService(Object... args) {
        AppForegroundService.stopAppService(xoneApp.getInstance());

        return null;
    }

    @ScriptAllowed
    public boolean stopGps() {
        return xoneApp.getInstance().stopGpsTracking();
    }

    @ScriptAllowed
    public boolean stopGpsV1() {
        return xoneApp.getInstance().stopGpsLegacy();
    }

    @ScriptAllowed
    public boolean stopGpsV2(){
        return xoneApp.getInstance().stopGpsLegacyV2();
    }

    @ScriptAllowed
    public boolean stopPlaySound() {
	    SoundManager.release();
	    return true;
    }

    @ScriptAllowed
    public boolean stopPlaySoundAndVibrate() {
        SoundManager.release();
	    return true;
    }

    @ScriptAllowed
    public boolean stopPlaySoundAndVibrate(boolean args){

        // Avoids calling getInstance when no sound instance exists.
        if( !SoundManager.hasInstance() ) {
            return true;
        }

	    SoundManager audio = SoundManager.getInstance();

	    // Releases when args is false or the player is not enabled. Either way the result is
	    // always true.
	    if (audio != null && (!args || !audio.isEnabled())) {
	        SoundManager.release();
        }

	    return true;
    }

    @ScriptAllowed
    public void stopRecognizeSpeech(Object... args) {
        // With no argument, recognition is cancelled rather than stopped.
        boolean cancel = Utils.getArgBoolean(args, 0, true);

        SpeechRecognizerManager.getInstance().stop(cancel);
    }

    @ScriptAllowed
    public boolean stopSpeaking(Object... args) {
        Utils.checkArgsPresent("StopSpeaking", args);
        Utils.checkArgCount("StopSpeaking", args, 1);

        final String language = StringUtils.toStringValue(args[0]);

        // Returns whatever TtsManager reports for that language.
        return TtsManager.isStopped(language);
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public int stopWifi()
    {
        WifiManager wifiManager = getWifiManager();

        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }

        return 0;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "XOne global ui object";
    }

    @ScriptAllowed
    public int toggleGroup(Object... args)
    {
        XoneBaseActivity lastEditView = (XoneBaseActivity)getApp().getCurrentActivity();

        if (lastEditView == null)
        {
            // TODO colocar mensagem de erro notificando o usuario que nao tem nenhuma janela aberta
            return -1;
        }

        return lastEditView.toggleGroup(args);
    }

    @ScriptAllowed
    public int unlockGroup(Object... args)
    {

        XoneBaseActivity lastEditView = (XoneBaseActivity)getApp().getCurrentActivity();

        if (lastEditView == null)
        {
            // TODO colocar mensagem de erro notificando o usuario que nao tem nenhuma janela aberta
            return -1;
        }

        return lastEditView.unlockGroup(args);
    }

    @ScriptAllowed
    public int updateWaitDialog(Object... args)
    {
        Utils.checkArgsPresent("UpdateWaitDialog", args);

        Utils.checkArgCount("UpdateWaitDialog", args, 2);

        String strMessage = StringUtils.toStringValue(args[0]);

        int nValue = ValueConverter.toInt(args[1]);

        xoneApp app = xoneApp.getInstance();
        // The current activity must implement ActivityHost2; its handler receives the update as
        // message 1014.
        ActivityHost2 currentActivity = (ActivityHost2)app.getCurrentActivity();

        if (currentActivity == null)
        {
            return -1;
        }

        Message msg = currentActivity.getHandler().obtainMessage();

        msg.what = 1014;

        Bundle bdlUpdateData = new Bundle();

        // The title is always sent empty; only the message and the value change.
        bdlUpdateData.putString("title", "");
        bdlUpdateData.putString("message", strMessage);
        bdlUpdateData.putInt("value", nValue);

        msg.setData(bdlUpdateData);

        currentActivity.getHandler().sendMessage(msg);

        return 0;
    }

    @ScriptAllowed
    public boolean useLastPrinter(Object... args){
        Utils.checkArgsPresent("UseLastPrinter", args);
        Utils.checkArgCount("UseLastPrinter", args, 1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        // parseBoolean accepts only "true" in any case; "1" or "yes" give false.
        boolean isAutoCut = Boolean.parseBoolean(StringUtils.toStringValue(args[0]));

        // Returns false when no print service is bound, and the auto-cut setting is not kept.
        if (remotePrintService != null) {

            remotePrintService.setAutoCut(isAutoCut);

            return true;
        }

        return false;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public boolean vibrate(Object... args) {
	    Utils.checkArgRange("Vibrate", args,0, 1);

        final String pattern = args != null && args.length > 0 ? StringUtils.toStringValue(args[0]) : null;

        final Vibrator vibrator = getVibrator();

        // No pattern means one vibration of 1000 ms.
        if (TextUtils.isEmpty(pattern)) {
            vibrator.vibrate(1000);
            return true;
        }

        // The pattern is comma-separated milliseconds, e.g. "0,200,100,300": wait 0, vibrate 200,
        // pause 100, vibrate 300.
        final String strPattern[] = pattern.split( "," );
        final long longPattern[] = new long[strPattern.length];

        for (int i = 0; i < strPattern.length; i++) {
            final long longValue = ValueConverter.toLongOr(strPattern[i], -1);

            // -1 is the parse-failure marker, so a literal "-1" is rejected as well.
            if (longValue == -1) {
                throw new IllegalArgumentException(
                        "Vibrate" + "(): Invalid vibration pattern");
            }

            longPattern[i] = longValue;
        }

        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(longPattern, -1);

        return true;
    }

    @ScriptAllowed
    public XoneGlobalUI startDrag(Object... args) {
	    Utils.checkArgsPresent("StartDrag", args);
	    Utils.checkArgRange("StartDrag", args, 1, 2);

	    int dragFlags = 0;

	    Object oSource;
	    Object oData;

	    // With one argument it must be a script config object; the cast rejects anything else.
	    // Only the two-argument form checks source and data for null.
	    if (args.length == 1) {
	        x0_2 soConfig = (x0_2) args[0];

	        oSource = ScriptUtils.getRawOr(soConfig, "source", null);
	        oData = ScriptUtils.getRawOr(soConfig, "data", null);

	        boolean enableGlobalDrag = ScriptUtils.getBoolean(soConfig, "enableGlobalDrag", false);

	        // Global drag is only requested on Android N and later, and only when the config asks
	        // for it.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && enableGlobalDrag) {
	            dragFlags = 1 | View.DRAG_FLAG_GLOBAL;
            }
        } else {
            oSource = args[0];
            oData = args[1];

            if (oSource == null) {
                throw new IllegalArgumentException(
                        "StartDrag" + "(): Empty source argument");
            }

            if (oData == null) {
                throw new IllegalArgumentException(
                        "StartDrag" + "(): Empty data argument");
            }
        }

        View viewSrc;
        if (oSource instanceof View) {
            viewSrc = (View) oSource;
        } else if (oSource instanceof CharSequence){
            String name = oSource.toString();

            viewSrc = getControlInternal(name);

            if (viewSrc == null) {
                throw new IllegalArgumentException("StartDrag(): Cannot find control " + name);
            }
        } else {
            throw new IllegalArgumentException(
                    "StartDrag(): Unknown source argument of type " + oSource.getClass().getSimpleName());
        }

        // The clip is empty on purpose: the payload travels as the drag's local state (oData),
        // which drop listeners read through getLocalState().
        final ClipData uselessClipData = ClipData.newPlainText("", "");
        View.DragShadowBuilder builder = new View.DragShadowBuilder(viewSrc);

        // startDragAndDrop replaces startDrag from N on; both take the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewSrc.startDragAndDrop(uselessClipData, builder, oData, dragFlags);
        } else {
            viewSrc.startDrag(uselessClipData, builder, oData, dragFlags);
        }

        // Returns this so script calls can be chained.
        return this;
    }

    @Override
    public ScriptDispatcher GetPropertyManager(String propertyName, Object[] args) {
        // The cache is static, so every instance shares it. The key is lower-cased with Locale.US
        // so names like "Title" and "TITLE" map to one entry whatever the device locale is.
        Map<String, ScriptDispatcher> mapPropManagers = XoneGlobalUI.mapPropManagers;
        Locale locale = Locale.US;

        if (mapPropManagers.containsKey(propertyName.toLowerCase(locale))) {
            return mapPropManagers.get(propertyName.toLowerCase(locale));
        }

        // A dispatcher is created once per name. It keeps this instance and the args of the first
        // call, and later lookups of the same name return it unchanged.
        ScriptDispatcher dispatcher = new PropertyReference(propertyName, this, getScriptRuntime());
        dispatcher.setArguments(args);
        mapPropManagers.put(propertyName.toLowerCase(locale), dispatcher);

        return dispatcher;
    }

	/**
	 * Blocks the calling thread, polling every 100 ms, until nResponseButton becomes 0 or more or
	 * bIsExecuting is cleared. The method is synchronized, so only one message box per instance
	 * can wait at a time.
	 */
	private synchronized int doInternalMessageBox(String message, String title, int buttons, String buttonsValues, String buttonsText, int nTimeout)
	{
		try
		{
			bIsExecuting = true;

			nResponseButton = -1;

            getApp().showMessageBox(buttons, title, message, buttonsValues, buttonsText, nTimeout);

            while ((nResponseButton < 0) && bIsExecuting)
            {
                Thread.sleep(100);
            }

            bIsExecuting = false;
		}
		catch (InterruptedException e)
		{
			/* Propaga a interrupcao */
			Thread.currentThread().interrupt();

			throw Throwables.propagate(e);
		}
		catch(Exception e)
		{
			e.printStackTrace();

            bIsExecuting = false;

			// Any other failure returns -1, the same value as "no button chosen".
			return -1;
		}

		return nResponseButton;
	}

    /**
     * Unlike the other overload, this wait is bounded: nTotalTime counts 100 ms ticks, and only
     * while a dialog is active. With nCheckTime at 1000, that is about 100 s of visible dialog
     * before it gives up and returns -1.
     */
    private synchronized int doInternalMessageBox(IXoneObject object, String message, String title, String btnText) {

        try {
            bIsExecuting = true;

            nResponseButton = -1;

            xoneApp app = getApp();

            app.showObjectMessageBox(object, message, btnText, title);

            int nTotalTime = 0;
            int nCheckTime = 1000;

            while (nResponseButton < 0 && bIsExecuting && (nTotalTime < nCheckTime)) {

                Thread.sleep(100);

                // so conta o tempo enquanto o dialogo estiver ativo
                if (app.isDialogActive()) {
                    nTotalTime++;
                }
            }

            bIsExecuting = false;
        } catch (InterruptedException e) {
            /* Propaga a interrupcao */
            Thread.currentThread().interrupt();

            throw Throwables.propagate(e);
        } catch (Exception e) {
            e.printStackTrace();

            bIsExecuting = false;

            return -1;
        }

        return nResponseButton;
    }

    /**
     * Sleeps on the calling thread before launching. It falls back to the application context when
     * no activity is current, and all failures are only printed.
     */
    private static void launchApp(Intent intent, int nDelay) {
        try {
            TimeUnit.MILLISECONDS.sleep(nDelay);

            xoneApp app = xoneApp.getInstance();
            ComponentActivity activity = app.getCurrentActivity();

            if (activity == null) {
                Utils.logLine("XOneAndroidFramework",
                        "LaunchAppThread.run(): Launching app with " + nDelay + " ms of delay from app context");
                app.startActivity(intent);
                return;
            }

            Utils.logLine("XOneAndroidFramework",
                    "LaunchAppThread.run(): Launching app with " + nDelay + " ms of delay from activity context");
            // Request code 516 identifies results coming back from the launched app.
            activity.startActivityForResult(intent, 516);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of the location-settings request (code 8011) and runs the matching
     * script callback.
     */
    public static class LocationEnableCallback implements RequestResultHandler {
        public boolean gpsEnabled;

        public final XoneGlobalUI owner;
        public final Object enabledCallback;
        public final Object disabledCallback;

        public LocationEnableCallback(
                XoneGlobalUI owner,
                Object enabledCallback,
                Object disabledCallback) {
            this.owner = owner;
            this.enabledCallback = enabledCallback;
            this.disabledCallback = disabledCallback;
        }

        public final void invokeCallback2() {
            try {
                if (gpsEnabled && enabledCallback != null) {
                    Thread.sleep(2000);
                    XOneJavascript.invokeOnObject(this.enabledCallback);
                } else if (!gpsEnabled && disabledCallback != null) {
                    XOneJavascript.invokeOnObject(this.disabledCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getRequestCode() {
            return 8011;
        }

        @Override
        public void onActivityResult(int requestCode, Intent data) {
            // Cleared first so a new enable-location request can be registered even if the code
            // below fails.
            owner.enableLocationCallback = null;

            if (enabledCallback == null && disabledCallback == null) {
                return;
            }

            try {
                int status = checkGpsStatus();

                // Status values 3 and -1 count as disabled; any other value counts as enabled.
                gpsEnabled = status != 3 && status != -1;

                // Callbacks run on a separate thread because the enabled path sleeps 2000 ms
                // before invoking.
                new Thread(this::invokeCallback2, "EnableLocationCallback").start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class so it can set the outer instance's remotePrintService. After a disconnect, the
     * field becomes null and startPrint treats that as a failure.
     */
    public class PrinterServiceConnection
            implements ServiceConnection {

    	@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remotePrintService = XonePrint.Stub.asInterface(service);
            Log.d(getClass().getSimpleName(), "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remotePrintService = null;
            Log.d(getClass().getSimpleName(), "onServiceDisconnected()");
        }
    }
}
