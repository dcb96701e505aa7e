package com.pelvera.android.framework;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.Keep;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mozilla.javascript.x0_2;

import app.core.DrawingCanvas;
import exceptions.LocalizedException;
import invocation.CallContext;
import overlay.ConfirmationPopup;
import app.print.XonePrint;
import app.receivers2.HardwareBarcodeScannerReceiver;
import scanner.DocumentScanResult;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.task3.TaskExecutors;
import app.util.FileUtils;
import util.StringUtils;
import app.util.ValueConverter;

/**
 * The Class XoneGlobalUI.
 */
@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {

    private PrinterServiceConnection connPrinter;
    XonePrint remotePrintService;
    String sResultAux = null;
    private boolean bWasStartPrintInvoked;

    private static void isPrinterServerInstalled() {
        try {
            try {
                getPackageManager().getPackageInfo("com.pelvera.print.server", 0);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // A missing package becomes an IOException with a localized message. It is then
                // rethrown unchecked, so callers need no throws clause.
                throw new IOException(xoneApp.getContext().getString(StringIds.printServerNotInstalled));
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Launch intent sender.
     *
     * @param activityResultLauncher the activity result launcher
     * @param intentSender           the intent sender
     */
    public static void launchIntentSender(ActivityResultLauncher<IntentSenderRequest> activityResultLauncher, IntentSender intentSender) {
        // The sender is wrapped in an IntentSenderRequest. Its result arrives through the
        // launcher's registered callback, not through this method.
        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(intentSender).build();
        activityResultLauncher.launch(intentSenderRequest);
    }

    private void onPromptConfirmed(EditText editText, DialogInterface dialogInterface, int i10) {
        sResultAux = editText.getText().toString();
        if (TextUtils.isEmpty(sResultAux)) sResultAux = "";
        dialogInterface.dismiss();
    }

    private void onPromptCancelled(DialogInterface dialogInterface, int i10) {
        // The cancel button stores this sentinel so a cancelled prompt can be told apart from an
        // empty confirmed input, which stores "".
        sResultAux = "##CANCELLED##";
        dialogInterface.dismiss();
    }

    private void showPromptDialog(Activity activity, Object[] objArr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        EditText editText = new EditText(activity);

        builder.setTitle("");
        String sMessage = StringUtils.asString(objArr[0]);
        // A second argument pre-fills the input. With one argument the field starts empty.
        if (objArr.length == 2) {
            editText.setText(StringUtils.asString(objArr[1]));
        }
        builder.setMessage(sMessage);
        editText.setInputType(128);
        editText.setMaxLines(1);
        // Consume the enter key so the single-line input is not changed by it
        editText.setOnKeyListener((view, i10, keyEvent) -> {
            return i10 == KeyEvent.KEYCODE_ENTER;
        });
        builder.setView(editText);
        builder.setPositiveButton(StringIds.ok, (dialogInterface, i10) -> onPromptConfirmed(editText, dialogInterface, i10));
        builder.setNegativeButton(StringIds.cancel, (dialogInterface, i10) -> onPromptCancelled(dialogInterface, i10));
        // The dialog is not cancelable, so it can only close through one of the two buttons, and
        // one of them always sets sResultAux.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void onStartGpsConfirmed(Object[] objArr, Set set) {
        doInternalStartGps(objArr);
    }

    /**
     * Launch app.
     *
     * @param objArr the obj arr
     * @return true, if successful
     */
    @ScriptAllowed
    public static boolean launchApp(Object... objArr) {
        try {
            Utils.checkArgsPresent("LaunchApp", objArr);
            Utils.checkArgRange("LaunchApp", objArr, 1, 2);

            Utils.logLine("XOneAndroidFramework", "Invoking XoneGlobalUI.launchApp()");

            String name = null;
            int delay = 0;
            BaseBundle extras = null;

            Object obj = objArr[0];
            if (obj instanceof x0_2) {
                x0_2 aObj = (x0_2) obj;
                name = ScriptUtils.getStringOr(aObj, "packageName", "");
                x0_2 aExtras = ScriptUtils.getScriptObjectOr(aObj, "extras", null);
                if (aExtras != null) {
                    extras = ScriptUtils.toBundle(aExtras);
                }
                delay = ScriptUtils.getIntOr(aObj, "delay", 0);
            } else {
                name = StringUtils.asStringOr(obj, "");
                if (objArr.length >= 2) {
                    String sAuxExtra = StringUtils.asString(objArr[1]);
                    // Extras come as "key=value" pairs separated by ';'. For example,
                    // "user=ann;mode=2" gives two string extras. A pair without exactly one '='
                    // throws, such as "a=b=c" or "a=", and so does an empty middle entry like
                    // "a=1;;b=2". A trailing ';' is dropped by split, so "a=1;" passes.
                    String[] sAuxExtraArr = sAuxExtra.split(";");
                    String[] sAuxExtra2;
                    if (!TextUtils.isEmpty(sAuxExtra)) {
                        for (String str2 : sAuxExtraArr) {
                            sAuxExtra2 = str2.split("=");
                            if (sAuxExtra2.length != 2) {
                                throw new IllegalArgumentException("LaunchApp(): Error parsing extra");
                            }
                            if (extras == null) extras = new Bundle();
                            extras.putString(sAuxExtra2[0], sAuxExtra2[1]);
                        }
                    }
                }
            }

            // Both argument forms end here: an empty package name is rejected before any lookup.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("LaunchApp(): Empty package name argument");
            }

            Intent intent = getPackageManager().getLaunchIntentForPackage(name);
            // A null launch intent means the package is not installed or has no launcher activity.
            // This surfaces as NameNotFoundException, rethrown unchecked.
            if (intent == null) {
                throw new android.content.pm.PackageManager.NameNotFoundException("LaunchApp(): Application " + name + " is not installed");
            }

            if (isAppInLockTaskMode()) {
                // In lock task mode the 0x10000000 bit, Intent.FLAG_ACTIVITY_NEW_TASK, is cleared
                // and every other flag of the launch intent is kept. The target app is then not
                // asked to open in a new task.
                intent.setFlags(intent.getFlags() & 0xefffffff);
            }

            if (extras != null) {
                Set<String> setKeys = extras.keySet();
                for (String key : setKeys) {
                    // Every extra is copied as a string, whether it came from the script object or
                    // from the parsed text.
                    intent.putExtra(key, extras.getString(key));
                }
            }

            // With a positive delay the launch is handed to a new thread. True is returned at
            // once, before the target app has been started.
            if (delay > 0) {
                final Intent intentTmp = intent;
                final int delayTmp = delay;
                new Thread(() -> {
                    launchApp(intentTmp, delayTmp);
                }).start();
                return true;
            }

            xoneApp aApp = xoneApp.getInstance();
            ComponentActivity activity = aApp.getLastEditView();
            if (activity == null) {
                Utils.logLine("XOneAndroidFramework", "XoneGlobalUI.launchApp(): Launching app from app context");
                aApp.startActivity(intent);
            } else {
                Utils.logLine("XOneAndroidFramework", "XoneGlobalUI.launchApp(): Launching app from activity context");
                // Request code 516 identifies this launch when its result returns to the
                // activity's onActivityResult.
                activity.startActivityForResult(intent, 516);
            }

            return true;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Launch application.
     *
     * @param objArr the obj arr
     * @return true, if successful
     */
    @ScriptAllowed
    public static boolean launchApplication(Object... objArr) {
        return launchApp(objArr);
    }

    private static void launchSceneViewerIntent(String sUri) {
        Context context = getApp().getCurrentActivity();
        // A current activity is required to start the viewer; without one this throws before the
        // intent is built.
        if (context == null) {
            throw new NullPointerException("Cannot find activity");
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(sUri));
        // The intent is limited to this package, so the URI is not offered to any other app that
        // handles VIEW.
        intent.setPackage("com.google.ar.core");
        context.startActivity(intent);
    }

    /**
     * Handle scan result.
     *
     * @param object          the object
     * @param objAddrFailed   the obj addr failed
     * @param targetDirectory the target directory
     * @param prefix          the prefix
     * @param objSuccess      the obj success
     * @param objCancel       the obj cancel
     * @param result          the result
     */

    public static void handleScanResult(IXoneObject object, Object objAddrFailed,
                                        File targetDirectory, String prefix,
                                        Object objSuccess, Object objCancel, ActivityResult result) {
        int resultCode = result.getResultCode();
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    DocumentScanResult scanningResult = DocumentScanResult.fromIntent(result.getData());
                    // A missing scan result or page list goes to the failure callback with no
                    // files written.
                    if (scanningResult == null) {
                        invokeCallback(object, objAddrFailed, "Empty scan result");
                        return;
                    }

                    List<DocumentScanResult.Page> listPages = scanningResult.getPages();
                    if (listPages == null) {
                        invokeCallback(object, objAddrFailed, "Empty page list result");
                        return;
                    }

                    xoneApp aApp = getApp();
                    List<String> results = new ArrayList<>();
                    for (DocumentScanResult.Page aaResults : listPages) {
                        File aAux = FileUtils.saveUriToFile(aApp, aaResults.getImageUri(), targetDirectory, false, "scan_");
                        // Each saved page gets a ".jpg" suffix by renaming. If a rename fails, the
                        // whole call reports failure through the catch below, and pages saved
                        // earlier stay on disk.
                        File aAux2 = new File(aAux.getAbsolutePath() + ".jpg");
                        boolean rename = aAux.renameTo(aAux2);
                        if (!rename) {
                            throw new IOException(prefix + "(): Cannot rename file " + aAux.getAbsolutePath());
                        }
                        // Only file names are returned, not paths. The files live in
                        // targetDirectory, pages first and the PDF, if any, last.
                        results.add(aAux2.getName());
                    }

                    DocumentScanResult.Pdf pdfResult = scanningResult.getPdf();
                    if (pdfResult != null) {
                        File aAux = FileUtils.saveUriToFile(aApp, pdfResult.getUri(), targetDirectory, false, "scan_");
                        File aAux2 = new File(aAux.getAbsolutePath() + ".pdf");
                        boolean rename = aAux.renameTo(aAux2);
                        if (!rename) {
                            throw new IOException(prefix + "(): Cannot rename file " + aAux.getAbsolutePath());
                        }
                        results.add(aAux2.getName());
                    }

                    invokeCallback(object, objSuccess, JsConversions.listToScriptable(results));
                } catch (Exception exception) {
                    exception.printStackTrace();
                    invokeCallback(object, objAddrFailed, Utils.describeException(exception));
                }
                break;

            case Activity.RESULT_CANCELED:
                invokeCallback(object, objCancel);
                break;

            default:
                // Any result code other than OK or CANCELED goes to the cancel callback, with the
                // code in the message.
                invokeCallback(object, objCancel, "Unknown result code: " + resultCode);
                break;
        }
    }

    private void releaseService() {
        // Unbinding happens only when a connection object exists; otherwise the call is just
        // logged.
        if (connPrinter != null) {
            xoneApp.getContext().unbindService(connPrinter);
            Utils.logLine("XOneAndroidFramework", "releaseService()");
        } else {
            Utils.logLine("XOneAndroidFramework", "Cannot unbind - service not bound");
        }
    }

    private void isPrinterServerBinded() {
        // StartPrint must have run first and must have produced a print service. Each of the two
        // unmet states raises its own message.
        boolean wasStartPrintInvoked = this.bWasStartPrintInvoked;

        if (!wasStartPrintInvoked) {
            throw new IllegalStateException("StartPrint no ha sido invocado en primer lugar");
        }

        XonePrint printerConn = this.remotePrintService;
        if (printerConn == null) {
            throw new IllegalStateException("StartPrint falló!");
        }
    }

    /**
     * Save drawing.
     *
     * @param objArr the obj arr
     * @return true, if successful
     */

    @ScriptAllowed
    public static boolean saveDrawing(Object... objArr) {
        Utils.checkArgsPresent("SaveDrawing", objArr);
        // One or two arguments are accepted. Any other count is passed to checkArgCount against
        // one, so it is reported as a count error.
        if (objArr.length != 1 && objArr.length != 2) {
            Utils.checkArgCount("SaveDrawing", objArr, 1);
        }

        String name = StringUtils.asString(objArr[0]);
        String str2 = null;
        // The optional second argument is a file name and may not be empty. With one argument,
        // null is passed on to saveDrawing.
        if (objArr.length == 2) {
            str2 = StringUtils.asString(objArr[1]);
            if (TextUtils.isEmpty(str2)) {
                throw new NullPointerException("SaveDrawing(): sFileName == null");
            }
        }

        DrawingCanvas aDrawingCanvas = getGestureProperty(name);
        if (aDrawingCanvas == null) {
            // If no canvas exists under this name, the method returns false rather than throwing.
            return false;
        }

        return aDrawingCanvas.saveDrawing(str2);
    }

    /**
     * Send mail.
     *
     * @param objArr the obj arr
     * @return the int
     */

    @ScriptAllowed
    public static int sendMail(Object... objArr) {
        try {
            Utils.checkArgsPresent("SendMail", objArr);
            Utils.checkArgRange("SendMail", objArr, 1, 5);

            String to = null, cc = null, subject = null, text = null, attachments = null;

            Object firstArg = objArr[0];
            if (firstArg instanceof x0_2) {
                x0_2 aObj = (x0_2) firstArg;
                to = ScriptUtils.getStringOr(aObj, "to", "");
                cc = ScriptUtils.getStringOr(aObj, "cc", "");
                subject = ScriptUtils.getStringOr(aObj, "subject", "");
                text = ScriptUtils.getStringOr(aObj, "text", "");
                attachments = ScriptUtils.getStringOr(aObj, "attachments", "");
            } else {
                to = StringUtils.asString(firstArg);
                cc = StringUtils.asString(objArr[1]);
                subject = StringUtils.asString(objArr[2]);
                text = StringUtils.asString(objArr[3]);
                if (objArr.length == 5) attachments = StringUtils.asString(objArr[4]);
            }

            String[] sAuxTo = to.split(";");
            String[] sAuxCc = TextUtils.isEmpty(cc) ? new String[]{} : cc.split(";");
            Intent aIntent = new Intent(Intent.ACTION_SEND);
            aIntent.putExtra(Intent.EXTRA_EMAIL, sAuxTo);
            if (sAuxCc.length > 0) {
                aIntent.putExtra(Intent.EXTRA_CC, sAuxCc);
            }
            if (!TextUtils.isEmpty(subject)) {
                aIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            aIntent.putExtra(Intent.EXTRA_TEXT, text);
            aIntent.setType("message/rfc882");

            xoneApp aApp = xoneApp.getInstance();
            String sLocalPath = aApp.getLocalPath();
            String sGlobalPath = aApp.getGlobalPath();

            if (!TextUtils.isEmpty(attachments)) {
                File aAux = null;
                String[] sAuxAttachments = attachments.split(";");
                // One attachment goes out as a single EXTRA_STREAM with ACTION_SEND. Two or more
                // switch the action to ACTION_SEND_MULTIPLE with a URI list. Every file is checked
                // for existence first, and a missing one aborts before anything is launched.
                if (sAuxAttachments.length == 1) {
                    aAux = Utils.getFileFromPathFlagged(sLocalPath, sGlobalPath, sAuxAttachments[0], false);
                    if (!aAux.exists()) {
                        throw new FileNotFoundException("File " + sAuxAttachments[0] + " doesn't exist");
                    }
                    aIntent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri(aApp, aAux));
                } else if (sAuxAttachments.length > 1) {
                    aIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    ArrayList<Uri> aUris = new ArrayList<>();
                    for (String s : sAuxAttachments) {
                        aAux = Utils.getFileFromPathFlagged(sLocalPath, sGlobalPath, s, false);
                        if (!aAux.exists()) {
                            throw new FileNotFoundException("File " + s + " doesn't exist");
                        }
                        Uri aUri = Utils.getFileUri(aApp, aAux);
                        aUris.add(aUri);
                    }
                    aIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, aUris);
                }
            }

            aIntent.setType("message/rfc882");
            // A chooser is always shown rather than sending straight to a default mail app.
            Intent actualIntent = Intent.createChooser(aIntent, aApp.getString(StringIds.sendMailChooser));

            Activity aActivity = aApp.getCurrentActivity();
            if (aActivity == null) {
                throw new NullPointerException("SendMail(): Cannot find activity");
            }

            aActivity.startActivity(actualIntent);
            return 0;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Send sms.
     *
     * @param objArr the obj arr
     * @return the object
     * @deprecated
     */
    @ScriptAllowed
    @Deprecated
    public static Object sendSMS(Object... objArr) {
        //SMS
        IRuntimeObject aConn = getApp().getRuntimeObject("smsservice");
        // All four SMS methods delegate to the "smsservice" runtime object and throw if it is not
        // registered. The retry variants differ only in invoking "sendRetry" instead of "send".
        if (aConn == null) throw new NullPointerException("smsObject == null");

        return aConn.Invoke("send", CallContext.Method, objArr);
    }

    /**
     * Send Sms Retry If Network Is Down.
     *
     * @param objArr the obj arr
     * @return the object
     * @deprecated
     */
    @ScriptAllowed
    @Deprecated
    public static Object sendSMSRetryIfNetworkIsDown(Object... objArr) {
        //SMS
        IRuntimeObject aConn = getApp().getRuntimeObject("smsservice");
        if (aConn == null) throw new NullPointerException("smsObject == null");

        return aConn.Invoke("sendRetry", CallContext.Method, objArr);
    }

    /**
     * Send sms.
     *
     * @param objArr the obj arr
     * @return the object
     */
    @ScriptAllowed
    public static Object sendSms(Object... objArr) {
        //SMS
        IRuntimeObject aConn = getApp().getRuntimeObject("smsservice");
        if (aConn == null) throw new NullPointerException("smsObject == null");

        return aConn.Invoke("send", CallContext.Method, objArr);
    }

    /**
     * Send sms.
     *
     * @param objArr the obj arr
     * @return the object
     */
    @ScriptAllowed
    public static Object sendSmsRetryIfNetworkIsDown(Object... objArr) {
        //SMS
        IRuntimeObject aConn = getApp().getRuntimeObject("smsservice");
        if (aConn == null) throw new NullPointerException("smsObject == null");

        return aConn.Invoke("sendRetry", CallContext.Method, objArr);
    }

    private static void showConfirmationOverlay(Activity activity, CharSequence charSequence, int time, String sAnimation) {
        // On the main thread the overlay is shown inline. From any other thread it is handed to
        // TaskExecutors instead of being built on the caller's thread.
        if (Utils.isMainThread()) {
            showConfirmationOverlayInternal(activity, charSequence, time, sAnimation);
        } else {
            TaskExecutors.submitRunnable(() -> {
                showConfirmationOverlayInternal(activity, charSequence, time, sAnimation);
            });
        }
    }

    /**
     * Show confirmation overlay internal.
     *
     * @param activity    the activity
     * @param string      the string
     * @param time        the time
     * @param sAnimation  the a animation
     */

    public static void showConfirmationOverlayInternal(Activity activity, CharSequence string, int time, String sAnimation) {
        ConfirmationPopup globalConfirmation = new ConfirmationPopup();
        globalConfirmation.setAnimationType(toConfirmationOverlayAnimation(sAnimation));
        globalConfirmation.setDuration(time);
        globalConfirmation.setMessage(string);
        globalConfirmation.showOn(activity);
    }

    /**
     * Sleep.
     *
     * @param objArr the obj arr
     * @return true, if successful
     */

    @ScriptAllowed
    public static boolean sleep(Object... objArr) {
        try {
            Utils.checkArgsPresent("Sleep", objArr);
            Utils.checkArgCount("Sleep", objArr, 1);

            // Seconds may be fractional and are truncated to whole milliseconds. For example, 1.5
            // sleeps 1500 ms, and 0.0004 sleeps 0 ms but still returns true. Zero or negative
            // values return false without sleeping. An interrupt is rethrown unchecked.
            float seconds = ValueConverter.toFloat(objArr[0]);
            if (seconds > 0) {
                TimeUnit.MILLISECONDS.sleep((long) (seconds * 1000));
                return true;
            }

            return false;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Start live.
     *
     * @param objArr the obj arr
     * @return true, if successful
     */

    @ScriptAllowed
    public static boolean startLive(Object... objArr) {
        Utils.checkArgRange("StartLive", objArr, 0, 1);

        // Without an argument, this app launches itself if it is a live app. Otherwise every live
        // app found is launched, and false means none was found.
        if (objArr == null || objArr.length < 1) {
            if (xoneApp.getInstance().isLiveApp()) {
                doLaunchLiveInternal(xoneApp.getInstance().getPackageName());
                return true;
            }

            List<String> listLiveApp = findXOneLiveApps(getApp());
            if (listLiveApp.isEmpty()) return false;

            for (String appId : listLiveApp) {
                doLaunchLiveInternal(appId);
            }
            return true;
        }

        String sPackageName = StringUtils.asStringOr(objArr[0], null);
        if (TextUtils.isEmpty(sPackageName))
            throw new IllegalArgumentException("StartLive(): Empty package name");

        doLaunchLiveInternal(sPackageName);
        return true;
    }

    /**
     * Start photo intent.
     *
     * @param baseActivity   the base activity
     * @param useCameraActivity the use camera activity
     * @param selectedPage      the selected page
     * @param lastPosition      the last position
     * @param width             the width
     * @param height            the height
     * @param pendResult        the pend result
     * @param savedState        the saved state
     * @param pendObject        the pend object
     */

    public static void startPhotoIntent(XoneBaseActivity baseActivity, boolean useCameraActivity,
                                        int selectedPage, int lastPosition, int width, int height, Object pendResult,
                                        Object savedState, IXoneObject pendObject) {
        File aTempDir = getTempFolder(baseActivity);
        // A random UUID keeps each capture in its own file, e.g. "ph_<uuid>.jpg" in the temp
        // folder.
        File aTempFile = new File(aTempDir, "ph_" + UUID.randomUUID().toString() + ".jpg");

        // The pending state is stored on the activity before the camera starts, because the result
        // comes back to that activity later.
        baseActivity.setDataFile(aTempFile);
        baseActivity.setPendingResult(pendResult);
        baseActivity.setSavedState(savedState);
        baseActivity.setPendingObject(pendObject);
        baseActivity.setSelectedPage(selectedPage);
        baseActivity.setLastPosition(lastPosition);
        baseActivity.setPhotoWidth(width);
        baseActivity.setPhotoHeight(height);

        Uri outputUri = Utils.getFileUri(getApp(), aTempFile);

        Intent aTakePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (useCameraActivity)
            aTakePicIntent.setClass(getApp(), CameraActivity.class);

        aTakePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        aTakePicIntent.addFlags(16777216);

        // On API 21 and below, the output URI is also attached as ClipData with read and write
        // grants, so the camera app is allowed to write to it.
        if (Build.VERSION.SDK_INT <= 21) {
            aTakePicIntent.setClipData(ClipData.newRawUri("", outputUri));
            aTakePicIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            aTakePicIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            // Request code 508 identifies the photo result. A device with no camera activity gets
            // a localized error instead of ActivityNotFoundException.
            baseActivity.startActivityForResult(aTakePicIntent, 508);
        } catch (ActivityNotFoundException e) {
            throw new LocalizedException(StringIds.noCameraApp);
        }
    }

    /**
     * Start replica.
     *
     * @return true, if successful
     */

    @ScriptAllowed
    public static boolean startReplica() {
        return Utils.startReplicator(getApp(), "FrameworkGlobalUI", null, null);
    }

    /**
     * Start scanner.
     *
     * @param objArr the obj arr
     * @return true, if successful
     */

    @ScriptAllowed
    public static boolean startScanner(Object... objArr) {
        try {
            Utils.checkArgsPresent("StartScanner", objArr);
            Utils.checkArgRange("StartScanner", objArr, 1, 3);

            Object firstArg = objArr[0];
            if (firstArg instanceof x0_2) {
                x0_2 aObj = (x0_2) firstArg;
                String scanode = ScriptUtils.getStringOr(aObj, "mode", "manual");
                String readId = ScriptUtils.getStringOr(aObj, "type", "");
                Object objFailed = aObj.get("onCodeScanned");

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;

                // On one specific manufacturer and model pair, the built-in hardware scanner
                // receiver is armed instead of the camera scanner. True is returned without
                // waiting for a scan.
                if (manufacturer.equals("SNOPOW") && model.equals("M9_LTE")) {
                    HardwareBarcodeScannerReceiver.setScanMode(scanode, objFailed);
                    return true;
                }

                String codeType = ScriptUtils.getStringOr(aObj, "codeType", "");
                boolean bScanRect = ScriptUtils.getBoolean(aObj, "scanRectangle", true);
                boolean bConfirm = ScriptUtils.getBoolean(aObj, "confirmPicture", true);
                JSONObject readOps = new JSONObject();
                readOps.put("codeType", codeType);
                readOps.put("scanRectangle", bScanRect);
                readOps.put("confirmPicture", bConfirm);

                return getApp().startScannerWithCallback(readId, objFailed, readOps);
            } else {
                // In the positional form the second argument is not read, and the third optionally
                // gives the scan type. confirmPicture is false here, unlike the default true of
                // the object form.
                String readId = StringUtils.asString(firstArg);
                String scannType = objArr.length >= 3 ? StringUtils.asString(objArr[2]) : null;
                JSONObject readOps = new JSONObject();
                readOps.put("codeType", "");
                readOps.put("scanRectangle", true);
                readOps.put("confirmPicture", false);
                return getApp().startScannerForProperty(readId, scannType, readOps);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static void startSignIntent(Activity activity, long time, int width, int height, File backgroundImage,
                                        String screenOrientation, String color) {
        Intent aSignIntent = new Intent(activity, XoneSignActivity.class);
        aSignIntent.setAction("android.intent.action.MAIN");
        aSignIntent.putExtra("screen-orientation", screenOrientation);
        aSignIntent.putExtra("interval", time);
        aSignIntent.putExtra("file-maxwidth", width);
        aSignIntent.putExtra("file-maxheight", height);
        // The background extra is added only when a path was given, so the sign screen gets no
        // "imgbk" key otherwise.
        if (backgroundImage != null) {
            aSignIntent.putExtra("imgbk", backgroundImage.toString());
        }
        aSignIntent.putExtra("stroke-color", color);
        activity.startActivityForResult(aSignIntent, 505);
    }

    /**
     * Start signature.
     *
     * @param objArr the obj arr
     * @return the int
     */

    @ScriptAllowed
    public static int startSignature(Object... objArr) {
        Utils.checkArgsPresent("StartSignature", objArr);
        Utils.checkArgRange("StartSignature", objArr, 3, 6);

        xoneApp aApp = xoneApp.getInstance();
        // The last edit view must be a XoneBaseActivity; the cast fails on any other
        // ComponentActivity.
        XoneBaseActivity activity = (XoneBaseActivity) aApp.getLastEditView();
        if (activity == null) {
            throw new IllegalStateException("StartSignature(): Error, lastEditView == null");
        }

        String fieldName = StringUtils.asString(objArr[0]);
        int width = ValueConverter.toInt(objArr[1]);
        int height = ValueConverter.toInt(objArr[2]);

        File aBackgroundImage = null;
        if (objArr.length >= 4) {
            String sAux = StringUtils.asString(objArr[3]);
            if (!TextUtils.isEmpty(sAux)) {
                String aSZPath = Utils.resolveFilePath(aApp.getLocalPath(), aApp.getGlobalPath(), sAux);
                if (aSZPath == null) {
                    throw new IllegalArgumentException("StartSignature(): Empty file path");
                }
                aBackgroundImage = new File(aSZPath);
            }
        }
        String screenOrientation = objArr.length >= 5 ? StringUtils.asString(objArr[4]) : null;
        String color = objArr.length >= 6 ? StringUtils.asString(objArr[5]) : null;

        IXoneObject aDataObj = activity.getDataObject();
        if (aDataObj == null) {
            throw new IllegalStateException("StartSignature(): Error, dataObject == null");
        }
        // The field must exist on the data object before anything is launched.
        if (!aDataObj.FieldExists(fieldName)) {
            throw new IllegalArgumentException("StartSignature(): Error, property " + fieldName + " does not exist");
        }
        // The target field is stored on the activity before launching, so the returned signature
        // can be written to it.
        activity.setSignatureField(fieldName);

        // 120000 is passed as the "interval" extra.
        startSignIntent(activity, 120000L, width,
                height, aBackgroundImage, screenOrientation, color);
        return 0;
    }

    /**
     * Start video intent.
     *
     * @param actBase     the act base
     * @param useCameraActivity the use camera activity
     * @param pendResult          the pend result
     * @param savedState          the saved state
     * @param pendObject          the pend object
     * @param durationLimit    the duration limit
     * @param sizeLimit          the size limit
     */

    public static void startVideoIntent(XoneBaseActivity actBase,
                                        boolean useCameraActivity, Object pendResult, Object savedState, IXoneObject pendObject,
                                        int durationLimit, int sizeLimit) {
        File aTempDir = getTempFolder(actBase);
        File aTempFile = new File(aTempDir, "vd_" + UUID.randomUUID().toString() + ".3gp");

        actBase.setDataFile(aTempFile);
        actBase.setPendingResult(pendResult);
        actBase.setSavedState(savedState);
        actBase.setPendingObject(pendObject);

        Uri outputUri = Utils.getFileUri(getApp(), aTempFile);

        Intent aTakeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (useCameraActivity)
            aTakeVideoIntent.setClass(getApp(), CameraActivity.class);

        aTakeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        aTakeVideoIntent.addFlags(16777216);
        if (Build.VERSION.SDK_INT <= 21) {
            aTakeVideoIntent.setClipData(ClipData.newRawUri("", outputUri));
            aTakeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            aTakeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Limits are added only when positive, so 0 or a negative value adds no limit extra.
        if (durationLimit > 0) {
            aTakeVideoIntent.putExtra("android.intent.extra.durationLimit", durationLimit);
        }
        if (sizeLimit > 0) {
            aTakeVideoIntent.putExtra("android.intent.extra.sizeLimit", sizeLimit);
        }

        try {
            // Request code 504 identifies the video result. As with photos, a missing camera
            // activity becomes a localized error.
            actBase.startActivityForResult(aTakeVideoIntent, 504);
        } catch (ActivityNotFoundException e) {
            throw new LocalizedException(StringIds.noCameraApp);
        }
    }
}
