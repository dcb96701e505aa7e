package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Keep;
import app.core.ActivityHost2;
import app.javascript.ScriptUtils;
import app.config.ExecutionMode;
import app.inactivity.InactivityCallable;
import app.listeners.SpeechRecognitionHandler;
import app.print.XonePrint;
import scanner.DocumentScanning;
import scanner.ScannerOptions;
import app.sound.SoundConfig;
import app.task3.TaskExecutors;
import app.util.StringUtils;
import app.util.ValueConverter;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import voice.speech.SpeechRecognizerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import tasks.SettingsTask;
import org.mozilla.javascript.x0_2;

import xone.runtime.core.XoneDataObject;

@SuppressWarnings({"deprecation"})
@Keep
@ScriptAllowed
public final class XoneGlobalUI implements IRuntimeObject
{
    XonePrint remotePrintService;

    // This field is shared between prompt() and the dialog it shows. It is null while no answer
    // exists, and the sentinel "##CANCELLED##" marks a dismissed dialog. prompt() resets it to
    // null before and after each use.
    String sResultAux = null;

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean playSoundAndVibrate(Object ... oParam) {
        Utils.logDebug("XOneAndroidFramework","Invoking XoneGlobalUI.playSoundAndVibrate()");

        Utils.checkNullParameters("PlaySoundAndVibrate", oParam);
        Utils.checkParameterCountRange("PlaySoundAndVibrate", oParam, 1, 4);

        SoundConfig config = new SoundConfig();

        // A single argument is read as an object with the keys sound, vibrate, repeatCount,
        // continuePlaying, soundType and output. Otherwise, the arguments are read in order as
        // sound, vibrate tag and repeat count, with an optional fourth continue flag.
        if (oParam.length == 1) {
            x0_2 jsObject = (x0_2) oParam[0];

            config.addSources(ScriptUtils.getStringOr(jsObject,
                    "sound", ""));
            config.setVibrateTag(ScriptUtils.getStringOr(jsObject,
                    "vibrate", ""));

            config.setRepeatCount(ScriptUtils.getIntOr(jsObject,
                    "repeatCount", 0));

            config.setEnabled(ScriptUtils.getBoolean(jsObject,
                    "continuePlaying", false));

            // When soundType or output is absent, the literal string "undefined" is passed on.
            config.setStreamType(ScriptUtils.getStringOr(jsObject,
                    "soundType", "undefined"));

            config.setOutputMode(ScriptUtils.getStringOr(jsObject,
                    "output", "undefined"));

        } else {
            config.addSources(StringUtils.toStringOr(oParam[0], ""));
            config.setVibrateTag(StringUtils.toStringOr(oParam[1], ""));
            config.setRepeatCount(ValueConverter.toIntOr(oParam[2], 0));
            if (oParam.length > 3) {
                config.setEnabled(StringUtils.toBooleanOr(
                        StringUtils.toStringValue(oParam[3]), false));
            }
        }

        boolean playResult = doInternalPlaySoundAndVibrate(config);

        Utils.logDebug("XOneAndroidFramework","Finished invoking XoneGlobalUI.playSoundAndVibrate()");

        return playResult;
    }

    /**
     * @deprecated use setPlaySoundVolume() instead
     */
    @Deprecated
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean playSoundVolumen(Object ...oParam) {
        return setPlaySoundVolume(oParam);
    }
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int print(Object ...oParam) {
        Utils.checkNullParameters("Print", oParam);
        Utils.checkExactParameterCount("Print", oParam,1);

        // Both printer service checks run before every use of remotePrintService in the print
        // methods.
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sText   = StringUtils.toStringValue(oParam[0]);

        // A failure in the print service is printed and reported as -1 instead of being thrown.
        // The other print methods follow the same rule.
        try {
            remotePrintService.writeLine(sText);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printBIDI(Object ...oParam) {
        Utils.checkNullParameters("PrintBIDI", oParam);
        Utils.checkExactParameterCount("PrintBIDI", oParam, 3);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        int iCode        = ValueConverter.toInt(oParam[0]);
        String sData     = StringUtils.toStringValue(oParam[1]);
        String sQrConfig = StringUtils.toStringValue(oParam[2]);

        try {
            remotePrintService.printQrCode(iCode, sData, sQrConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printBarcode(Object ...oParam)
    {
        Utils.checkNullParameters("PrintBarcode", oParam);
        Utils.checkExactParameterCount("PrintBarcode", oParam, 4);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sText     = StringUtils.toStringValue(oParam[0]);
        String sBarcode  = StringUtils.toStringValue(oParam[1]);
        int iBarcodeAncho= ValueConverter.toIntOr(oParam[2], -1);
        int iBarcodeAlto= ValueConverter.toIntOr(oParam[3], -1);

        try {
            remotePrintService.drawText(sText, sBarcode, iBarcodeAncho, iBarcodeAlto);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;

    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printCommand(Object ...oParam)
    {
        Utils.checkNullParameters("PrintCommand", oParam);
        Utils.checkExactParameterCount("PrintCommand", oParam,1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sCommand = StringUtils.toStringValue(oParam[0]);

        try {
            remotePrintService.selectPrinter(sCommand);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printImage(Object ...oParam)
    {
        try {
            Utils.checkNullParameters("PrintImage", oParam);
            Utils.checkExactParameterCount("PrintImage", oParam,5);

            isPrinterServerInstalled();
            isPrinterServerBinded();

            xoneApp appInstance = xoneApp.getInstance();
            String sFile = Utils.resolveResourcePath(appInstance, appInstance.getAppName(), appInstance.getAppPath(),
                    StringUtils.toStringValue(oParam[0]), false, 1);

            if (TextUtils.isEmpty(sFile)) {
                throw new FileNotFoundException("PrintImage" + "(): File not found.");
            }

            if (sFile.startsWith("http://")) {
                String sRandomFile = new Random().nextInt() + "_TEMP";
                final String sFinalRandomFile = Utils.getFileFromPathFlagged(appInstance.getAppName(),
                        appInstance.getAppPath(), sRandomFile, false).getAbsolutePath();
                Utils.downloadFileFromString(sFile, sFinalRandomFile);
                if (new File(sFinalRandomFile).exists()) {
                    sFile = sFinalRandomFile;
                }
            }
            int iAncho;
            int iAlto;
            int iVerticalTrim = 0;
            String sJustify;
            try {
                iAncho      = ValueConverter.toInt(oParam[1]);
                iAlto       = ValueConverter.toInt(oParam[2]);
                sJustify	= StringUtils.toStringValue(oParam[3]);
                iVerticalTrim  = ValueConverter.toInt(oParam[4]);
            } catch (Exception ex) {
                iAncho      = 300;
                iAlto       = 300;
                sJustify	= "center";
            }

            try {
                remotePrintService.drawBitmap(sFile, iAncho, iAlto, sJustify, iVerticalTrim);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }

            return 0;
        } catch (Throwable tr) {
            // Checked exceptions, such as the FileNotFoundException above, are rethrown unchanged
            // without being declared.
            throw sneakyThrow(tr);
        }
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printLine(Object ... oParam)
    {
        Utils.checkNullParameters("PrintLine", oParam);
        Utils.checkExactParameterCount("PrintLine", oParam, 1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String text = StringUtils.toStringValue(oParam[0]);

        try {
            remotePrintService.setEncoding(text);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printPDF(Object ...oParam)
    {
        Utils.checkNullParameters("PrintPDF", oParam);
        Utils.checkExactParameterCount("PrintPDF", oParam,1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String host;
        xoneApp appInstance = xoneApp.getInstance();
        // Failures in path resolution are also reported as -1, not only failures in the print
        // call.
        try
        {
            host = StringUtils.toStringValue(oParam[0]);
            host = Utils.resolveResourcePath(appInstance, appInstance.getAppName(), appInstance.getAppPath(),
                    host, false, 1);
            remotePrintService.printBarcode(host);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        return -1;
        }
        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public String prompt(Object ...oParam)
    {
        try
        {
            Utils.checkNullParameters("prompt", oParam);
            Utils.checkParameterCountRange("prompt", oParam, 1, 2);

            final Activity currentActivity = getApp().getCurrentActivity();
            // Without a current activity, no dialog is shown and null is returned at once.
            if (currentActivity == null) {
                return null;
            }

            sResultAux 	= null;

            // The calling thread blocks in this loop until the dialog stores a non-null result in
            // sResultAux, checking every 100 ms. The field is cleared first so that a value left
            // by an earlier prompt is never returned. The sentinel "##CANCELLED##" comes back to
            // the script as null.
            currentActivity.runOnUiThread(() -> showPromptDialog(currentActivity, oParam));
            // Wait until the dialog stores its result
            while (sResultAux == null) {
                Thread.sleep(100);
            }
            String result = sResultAux;

            if (!TextUtils.isEmpty(result) &&
                    result.compareTo("##CANCELLED##") == 0) {
                result = (null);
            }

            sResultAux = null;
            return result;
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int quitApp()
    {
        final Activity activity = getApp().getForegroundActivity();

        if (activity == null) {
            return -1;
        }

        // The task is moved to the back rather than finished. Returns -1 when no activity is in
        // the foreground.
        activity.moveTaskToBack(true);

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int recognizeSpeech(Object ...params) {
        Utils.checkNullParameters("RecognizeSpeech", params);
        Utils.checkParameterCountRange("RecognizeSpeech", params, 1, 2);

        Object firstParameter = params[0];
        if (firstParameter == null) {
            throw new IllegalArgumentException("RecognizeSpeech" +
                    "(): Empty first parameter");
        }

        if (firstParameter instanceof IXoneObject) {
            XoneDataObject xoneDataObject = (XoneDataObject) firstParameter;
            // The object form needs a non-empty property name as the second argument.
            String sPropertyName = StringUtils.toStringOr(params[1], null);
            if (TextUtils.isEmpty(sPropertyName)) {
                throw new IllegalArgumentException("RecognizeSpeech" +
                        "(): Empty target property parameter");
            }

            ActivityHost2 editViewBase = (ActivityHost2) getApp().getCurrentActivity();
            if (editViewBase == null) {
                throw new NullPointerException("RecognizeSpeech" +
                        "(): No edit view is visible");
            }

            // 0L and 0 match the defaults that the object form uses for timeoutAfterSilence and
            // characterLimit.
            SpeechRecognitionHandler recognitionHandler = new SpeechRecognitionHandler(
                    editViewBase, xoneDataObject, sPropertyName, 0L, 0);
            SpeechRecognizerManager.getInstance()
                    .startListening(recognitionHandler);

            return 0;
        }

        if (firstParameter instanceof x0_2) {
            x0_2 jsObject = (x0_2) firstParameter;

            String sLanguage = ScriptUtils.getStringOr(jsObject, "language", "");
            long lTimeout = ScriptUtils.getLong(jsObject, "timeoutAfterSilence", 0L);
            int iCharCount = ScriptUtils.getIntOr(jsObject, "characterLimit", 0);

            Object oRecognizedCallback = ScriptUtils.getRawOr(jsObject, "onRecognize", null);
            Object oErrorCallback = ScriptUtils.getRawOr(jsObject, "onError", null);
            Object oReadyForSpeechCallback = ScriptUtils.getRawOr(jsObject, "onReadyForSpeech", null);
            Object oBeginningOfSpeechCallback = ScriptUtils.getRawOr(jsObject, "onBeginningOfSpeech", null);
            Object oRmsChangedCallback = ScriptUtils.getRawOr(jsObject, "onRmsChanged", null);
            Object oBufferReceivedCallback = ScriptUtils.getRawOr(jsObject, "onBufferReceived", null);
            Object oEndOfSpeechCallback = ScriptUtils.getRawOr(jsObject, "onEndOfSpeech", null);
            Object oPartialResultsCallback = ScriptUtils.getRawOr(jsObject, "onPartialResults", null);
            Object oEventCallback = ScriptUtils.getRawOr(jsObject, "onEvent", null);

            // onRecognize and onError are required. The other callbacks are optional and passed on
            // as null when absent.
            if (oRecognizedCallback == null) {
                throw new NullPointerException("RecognizeSpeech" + "(): Empty onRecognize callback");
            }
            if (oErrorCallback == null) {
                throw new NullPointerException("RecognizeSpeech" + "(): Empty onError callback");
            }

            ActivityHost2 editViewBase = (ActivityHost2) getApp().getCurrentActivity();
            if (editViewBase == null) {
                throw new NullPointerException("RecognizeSpeech" + "(): No edit view is visible");
            }

            SpeechRecognitionHandler recognitionHandler = new SpeechRecognitionHandler(
                    editViewBase, getSelfObject(), sLanguage, lTimeout, iCharCount,
                    oRecognizedCallback, oErrorCallback, oReadyForSpeechCallback,
                    oBeginningOfSpeechCallback, oRmsChangedCallback, oBufferReceivedCallback,
                    oEndOfSpeechCallback, oPartialResultsCallback, oEventCallback);
            SpeechRecognizerManager.getInstance()
                    .startListening(recognitionHandler);

            return 0;
        }

        // Only IXoneObject and x0_2 first arguments are accepted.
        throw new IllegalArgumentException("RecognizeSpeech" +
                "(): Unknown parameter of type " + params[0].getClass().getSimpleName());
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean refresh(Object ...oParam)
    {
        xoneApp app = xoneApp.getInstance();
        // In FullAuto mode the method does nothing and still reports success.
        if (app.getExecutionMode() == ExecutionMode.FullAuto) {
            // Nothing to refresh in this execution mode
            return true;
        }

        ActivityHost2 editViewBase = (ActivityHost2) app.getCurrentActivity();
        if (editViewBase == null) {
            Utils.logDebug("XOneAndroidFramework", "XoneGlobalUI refresh(): Cannot refresh properties, no activity was found");
            return false;
        }

        // LinkedHashSet drops repeated names and keeps the first-seen order. For example, "a,b,a"
        // becomes [a, b].
        Set<String> properties = new LinkedHashSet<>();
        // With no arguments, an empty set is passed to setSelectedItems, unlike refreshAll, which
        // passes null in that case.
        if (oParam != null && oParam.length > 0) {
            final int length = oParam.length;
            // A single argument is split on commas. Two or more arguments are each taken as one
            // property name.
            if (length == 1) {
                // This is a comma-separated list.
                String sPropNames = StringUtils.toStringValue(oParam[0]);
                String[] saPropNames = sPropNames.split(",");
                for (String name : saPropNames) {
                    properties.add(cleanScriptStringValue(name));
                }
            } else {
                // A list of property names in function invocation
                for (int i=0; i<length; ++i) {
                    String sPropName = StringUtils.toStringValue(oParam[i]);
                    properties.add(cleanScriptStringValue(sPropName));
                }
            }
        }

        // The progress indicator is shown before the items are set for refreshing.
        editViewBase.setProgressVisible(true);

        editViewBase.setSelectedItems(properties);
        return true;
    }


    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean refreshAll(Object ...oParam)
    {
        ActivityHost2 editViewBase = (ActivityHost2) xoneApp.getInstance().getCurrentActivity();
        if (editViewBase == null) {
            Utils.logDebug("XOneAndroidFramework", "XoneGlobalUI refreshAll(): Cannot refresh properties, no activity was found");
            return false;
        }

        // With no arguments, null is passed to setSelectedItems to refresh every property, and
        // this branch returns false.
        if (oParam == null || oParam.length == 0) {
            // User requests all properties to be refreshed
            editViewBase.setSelectedItems(null);
            return false;
        }

        // User requests specific properties to be refreshed
        Set<String> properties = new LinkedHashSet<>();
        if (oParam.length == 1) {
            // This is a comma-separated list.
            String sPropNames = StringUtils.toStringValue(oParam[0]);
            String[] saPropNames = sPropNames.split(",");
            for (String name : saPropNames) {
                properties.add(cleanScriptStringValue(name));
            }
        } else {
            // A list of property names in function invocation
            for (Object o : oParam) {
                String sPropName = StringUtils.toStringValue(o);
                properties.add(cleanScriptStringValue(sPropName));
            }
        }
        editViewBase.setProgressVisible(true);
        editViewBase.setSelectedItems(properties);
        return true;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int refreshContentRow(Object ...oParam) {
        XoneBaseActivity currentActivity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            throw new NullPointerException("RefreshContentRow" + "(): Cannot find activity");
        }
        return currentActivity.refreshContentRow(oParam);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int refreshContentSelectedRow(Object ...oParam) {
        XoneBaseActivity currentActivity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            throw new NullPointerException("RefreshContentSelectedRow" + "(): Cannot find activity");
        }
        return currentActivity.refreshContentSelectedRow(oParam);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int refreshValue(Object ...oParam)
    {
        XoneBaseActivity editViewBase = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (editViewBase == null)
            return -1;
        return editViewBase.refreshValue(oParam);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int relayout() {
        XoneBaseActivity currentActivity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            return -1;
        }
        currentActivity.relayout();
        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public Object removeInactivityTimer() {
        TaskExecutors.shutdownInactivity();
        return null;
    }

    @SuppressWarnings({ "unused", "RedundantSuppression" })
    @ScriptAllowed
    public boolean requestAppReview(Object ...params) {
        Activity activity = getApp().getCurrentActivity();
        // The request is forwarded only when the current activity is a XoneBaseActivity. The
        // method returns true either way.
        if (activity instanceof XoneBaseActivity) {
            XoneBaseActivity baseActivity = (XoneBaseActivity) activity;
            baseActivity.requestAppReview(params);
        }
        return true;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean restartApp() {
        xoneApp app = getApp();
        mainEntry entry = app.getMainEntry();
        if (entry == null) {
            return false;
        }

        // The main entry is marked as restarting before the alarm is scheduled. Without a main
        // entry, nothing is scheduled and the method returns false.
        entry.setRestarting(true);

        // Create an intent to restart the app
        Intent intent = new Intent(app, mainEntry.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT with the fixed request code 450224 replaces any restart that is
        // still pending, so repeated calls leave a single alarm. The RTC alarm fires 3000 ms after
        // the current wall-clock time.
        int alarmMgrPendingIntentFlags = Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(app,
                450224, intent, alarmMgrPendingIntentFlags);

        AlarmManager alarmMgr = getAlarmManager();
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);

        return true;
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean returnToForeground() {
        // The main entry's task is brought to the front. Returns false when there is no main
        // entry.
        ActivityManager activityManager = getActivityManager();
        Activity instance = getApp().getMainEntry();
        if (instance == null) {
            return false;
        }
        activityManager.moveTaskToFront(instance.getTaskId(), 0);
        return true;
    }

    @SuppressWarnings({ "SameReturnValue", "unused" })
    @ScriptAllowed
    public int returnToMainMenu() {
        // Always returns 0. Both flags passed to exitToMenu are fixed to true.
        final boolean fotaPending = true;
        final boolean skipUserAction = true;
        xoneApp.exitToMenu(fotaPending, skipUserAction);
        return 0;
    }

    /**
     * Callable from JS using the ScanDocument method.
     * Opens the document scanner so the user can capture documents as pictures.
     *
     * Example:
     *  var scanConfig = { allowGallery: true, pageLimit: 3, outputJpg: true, outputPdf: true }
     *
     * @param params Must contain only one parameter, a JS Object with configuration parameters:
     *               - allowGallery (Boolean): Whether the users can select images from their galleries. Default: false.
     *               - pageLimit (Int): Maximum number of pages per scan. Default: 1.
     *               - outputJpg (Boolean): Set output format as JPEG. Default: true.
     *               - outputPdf (Boolean): Set output format as PDF. Default: false.
     *               - mode (String): Scanner mode. Possible values are "full", "baseWithFilters", "base". Default: "base".
     *               - onSuccess (Callable): On success callback.
     *               - onError (Callable): On error callback.
     *               - onCancelled (Callable): On cancelled callback.
     *
     * @return null: The result is delivered through the callbacks.
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public Object scanDocument(Object ...params) {
        Utils.checkNullParameters("ScanDocument", params);
        Utils.checkExactParameterCount("ScanDocument", params, 1);

        ActivityResultCallback<ActivityResult> simpleScannerCallback = null;
        Object onSuccessCallback = null;
        Object onErrorCallback = null;
        Object onCancelledCallback = null;
        boolean allowGallery = false;
        int pageLimit = 1;
        boolean outputJpg = true;
        boolean outputPdf = false;
        String scannerMode = "base";

        x0_2 jsScanConfig = (x0_2) params[0];

        allowGallery = ScriptUtils.getBoolean(jsScanConfig, "allowGallery", allowGallery);

        pageLimit = ScriptUtils.getIntOr(jsScanConfig, "pageLimit", pageLimit);

        outputJpg = ScriptUtils.getBoolean(jsScanConfig, "outputJpg", outputJpg);

        outputPdf = ScriptUtils.getBoolean(jsScanConfig, "outputPdf", outputPdf);

        scannerMode = ScriptUtils.getStringOr(jsScanConfig, "mode", scannerMode);

        onSuccessCallback = ScriptUtils.getRawOr(jsScanConfig, "onSuccess", null);
        onErrorCallback = ScriptUtils.getRawOr(jsScanConfig, "onError", null);
        onCancelledCallback = ScriptUtils.getRawOr(jsScanConfig, "onCancelled", null);

        int scannerModeInt;
        // Modes map to builder values as follows: "base" is 3, "baseWithFilters" is 2 and "full"
        // is 1. Any other string, including a different letter case, throws before any scanner
        // work starts.
        switch (scannerMode) {
            case "base":
                scannerModeInt = 3;
                break;
            case "baseWithFilters":
                scannerModeInt = 2;
                break;
            case "full":
                scannerModeInt = 1;
                break;
            default:
                throw new IllegalArgumentException("ScanDocument(): Unknown mode argument " + scannerMode);
        }

        // Result formats: 101 = JPEG, 102 = PDF
        List<Integer> outputFormats = new ArrayList<>();
        if (outputJpg) {
            outputFormats.add(101);
        }
        if (outputPdf) {
            outputFormats.add(102);
        }

        if (outputFormats.isEmpty()) {
            throw new IllegalArgumentException("ScanDocument" +
                    "(): Must specify at least one output format");
        }
        // onError and onCancelled are required here, while onSuccess may be left out of the
        // config.
        if (onErrorCallback == null) {
            throw new IllegalArgumentException("ScanDocument" +
                    "(): Empty onError callback argument");
        }
        if (onCancelledCallback == null) {
            throw new IllegalArgumentException("ScanDocument" +
                    "(): Empty onCancelled callback argument");
        }

        EditViewHyper scannedDocumentEvaluation = (EditViewHyper)xoneApp.getInstance().getCurrentActivity();
        if (scannedDocumentEvaluation == null) {
            throw new IllegalStateException("ScanDocument" + "(): No edit view present");
        }

        IXoneApp appData = getAppData();
        if (appData == null) {
            throw new IllegalStateException("ScanDocument" + "(): No app data present");
        }
        File targetDir = new File(appData.getFilesPath());

        IXoneObject selfObject = getSelfObject();

        ScannerOptions.Builder scannerBuilder = new ScannerOptions.Builder();

        scannerBuilder.setGalleryImportAllowed(allowGallery);
        scannerBuilder.setPageLimit(pageLimit);

        if (outputFormats.size() == 1) {
            scannerBuilder.setResultFormats(outputFormats.get(0));
        } else if (outputFormats.size() == 2) {
            scannerBuilder.setResultFormats(outputFormats.get(0), outputFormats.get(1));
        }

        scannerBuilder.setScannerMode(scannerModeInt);

        ScannerOptions documentScanConfig = scannerBuilder.build();

        final Object finalOnSuccessCallback = onSuccessCallback;
        final Object finalOnErrorCallback = onErrorCallback;
        final Object finalOnCancelledCallback = onCancelledCallback;
        simpleScannerCallback = result ->
                XoneGlobalUI.handleScanDocumentResult(selfObject, finalOnErrorCallback, targetDir,
                        "ScanDocument", finalOnSuccessCallback, finalOnCancelledCallback, result);

        SettingsTask settingsTask = DocumentScanning.getClient(documentScanConfig)
                .getStartScanIntent(scannedDocumentEvaluation);
        // The result callback is registered before the scan intent is requested, so the launcher
        // already exists when whenDone delivers the IntentSender.
        ActivityResultLauncher launcher = scannedDocumentEvaluation.registerResultCallback(simpleScannerCallback);
        settingsTask.whenDone(scannerIntent -> XoneGlobalUI.launchScanIntent(launcher, (IntentSender) scannerIntent));
        // If fetching the scan intent fails, onError receives the exception message. The method
        // has already returned null by then, so the script only learns the outcome through its
        // callbacks.
        settingsTask.whenFailed(error -> {
            error.printStackTrace();
            XoneGlobalUI.invokeCallback(selfObject, finalOnErrorCallback, Utils.getExceptionMessage(error));
        });

        return null;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int setFeedMode(Object ...oParam)
    {
        Utils.checkNullParameters("SetFeedMode", oParam);
        Utils.checkExactParameterCount("SetFeedMode", oParam,1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sFeedMode = StringUtils.toStringValue(oParam[0]);

        try {
            remotePrintService.loadImage(sFeedMode);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;

    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public void setFontFactor(Object ...oParam)
    {
        Utils.checkExactParameterCount("SetFontFactor", oParam, 1);
        // The argument must convert to a float. Otherwise an IllegalArgumentException is thrown
        // and the font factor is unchanged.
        Float fValue = ValueConverter.toFloatBoxedOr(oParam[0], null);
        if (fValue == null) {
            throw new IllegalArgumentException("SetFontFactor" + "(): Empty font factor argument");
        }
        xoneApp.getInstance().applyFontFactor(fValue);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public Object setInactivityTimer(Object ...params) {
        Utils.checkNullParameters("SetInactivityTimer", params);
        Utils.checkExactParameterCount("SetInactivityTimer", params, 1);

        x0_2 jsObjectParam = (x0_2) params[0];

        long timeoutArgument = ScriptUtils.getLong(jsObjectParam, "timeout", 0L);
        Object callbackArgument = ScriptUtils.getRawOr(jsObjectParam, "callback", null);

        // The timeout is in milliseconds and must be at least 1. For example, a timeout of 60000
        // runs the callable about 60 s after this call.
        if (timeoutArgument <= 0) {
            throw new IllegalArgumentException("SetInactivityTimer" + "(): Timeout argument cannot be lower than zero");
        }
        if (callbackArgument == null) {
            throw new IllegalArgumentException("SetInactivityTimer" + "(): Callback argument cannot be empty");
        }

        // Any earlier inactivity timer is shut down first, so only the timer scheduled below stays
        // pending. The last activity time is set to now so that the countdown starts from this
        // call.
        TaskExecutors.shutdownInactivity();
        ScheduledExecutorService scheduledExecutorService = TaskExecutors.getInactivityExecutor();

        xoneApp appInstance = xoneApp.getInstance();
        appInstance.setInactivityActive(true);
        appInstance.setLastActivityTime(Calendar.getInstance());

        scheduledExecutorService.schedule(new InactivityCallable(
                scheduledExecutorService,
                callbackArgument,
                timeoutArgument
        ), timeoutArgument, TimeUnit.MILLISECONDS);

        return null;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    @SuppressLint("ApplySharedPref")
    public int setLanguage(Object ...oParam)
    {
        Utils.checkNullParameters("SetLanguage", oParam);
        Utils.checkExactParameterCount("SetLanguage", oParam, 1);

        // The language is lowercased with Locale.US so that the result does not depend on the
        // device's current locale rules. An empty string leaves the locale unchanged but is still
        // saved.
        String sLanguage = StringUtils.toStringValue(oParam[0]).toLowerCase(Locale.US);

        if (sLanguage.compareTo("") != 0) {
            Locale locale = new Locale(sLanguage);

            Locale.setDefault(locale);
            Configuration config = xoneApp.getInstance().getResources()
                    .getConfiguration();
            config.locale = locale;
            xoneApp.getInstance().getResources()
                    .updateConfiguration(config, null);
        }

        final String language = "XOneAppLanguage";
        SharedPreferences prefs = xoneApp.getInstance()
                .getSharedPreferences(xoneApp.getInstance().getAppName(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(language, sLanguage);
        // commit() writes synchronously, so the saved language is on disk before the app is
        // relaunched below.
        editor.commit();

        String packageName = xoneApp.getInstance().getPackageName();

        Intent intent =  getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new NullPointerException("SetLanguage" + "(): Cannot find launch intent");
        }
        // The launch intent is pointed at mainEntry, and CLEAR_TOP removes the activities above
        // it, so the UI is rebuilt under the new configuration.
        intent.setClass(xoneApp.getInstance(), mainEntry.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        xoneApp.getInstance().startActivity(intent);

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int setMaxWaitDialog(Object ...oParam)
    {
        Utils.checkNullParameters("SetMaxWaitDialog", oParam);
        Utils.checkExactParameterCount("SetMaxWaitDialog", oParam, 1);
        int iCount = ValueConverter.toInt(oParam[0]);

        ActivityHost2 editViewBase = (ActivityHost2) xoneApp.getInstance().getCurrentActivity();
        // Returns -1 when no activity is current, and nothing is sent.
        if (editViewBase == null)
            return -1;

        // The current activity's handler receives message code 1015, with the count stored under
        // "max".
        Message msg = editViewBase.getHandler().obtainMessage();

        msg.what = 1015;

        Bundle b = new Bundle();

        b.putInt("max", iCount);

        msg.setData(b);
        editViewBase.getHandler().sendMessage(msg);

        return 0;
    }
}
