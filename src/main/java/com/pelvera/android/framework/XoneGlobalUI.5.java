package com.pelvera.android.framework;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.annotation.Keep;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.calendar2.CalendarHelper;
import app.core.MethodSignature;
import app.core.SourceParseException;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.listeners.ServiceStateListener;
import app.notification.NotificationHelper;
import app.print.XonePrint;
import app.runtime.CallContext;
import app.util.CalendarUtils;
import app.util.IntentUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import voice.speech.SpeechRecognizerManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import lombok.SneakyThrows;
import org.mozilla.javascript.x0_2;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Stays null until printing is started. endPrint returns -1 while it is null.
     */
    XonePrint remotePrintService = null;
    private boolean bWasStartPrintInvoked = false;

    /**
     * Starts a WhatsApp video call with the contact that has the given phone number.
     *
     * @return false if there is no active window or no WhatsApp contact for the number
     */
    @ScriptAllowed
    public static boolean startWhatsAppVideoCall(Object... args) {
        // Exactly one argument, the phone number. An empty number throws, but a missing window or
        // contact only returns false.
        Utils.checkArgumentCount("StartWhatsAppVideoCall", args, 1);

        String phoneNumber = StringUtils.toStringSafe(args[0]);
        if (TextUtils.isEmpty(phoneNumber)) throw new IllegalArgumentException("StartWhatsAppVideoCall(): Empty phone number");

        xoneApp app = xoneApp.get();
        XoneBaseActivity lastEditView = (XoneBaseActivity) app.getLastEditView();
        if (lastEditView == null) {
            return false;
        }

        Long contactId = getWhatsAppContactIdUsingNumber(app, phoneNumber);
        if (contactId == null) {
            return false;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The data URI points at the contacts data row of the WhatsApp contact, and the MIME type
        // selects the video call action. The package is fixed so that only WhatsApp handles it.
        intent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + contactId), "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
        intent.setPackage("com.whatsapp");
        // Started from the active window, so no new-task flag is needed here, unlike the
        // context-based starts below.
        lastEditView.startActivity(intent);
        return true;
    }

    @ScriptAllowed
    public static boolean stopReplica() {
        // Only sends the stop broadcast and returns whether sending succeeded, not whether
        // replication actually stopped.
        return Utils.sendBroadcastAction(getApp(), "FrameworkGlobalUI", "com.pelvera.android.framework.replica.stop", null);
    }

    /**
     * Empty or unrecognised types fall back to 0, the same as "success".
     */
    private static int toConfirmationOverlayAnimation(String animationType) {
        if (TextUtils.isEmpty(animationType)) {
            return 0;
        }

        switch (animationType) {
            case "success":
                return 0;
            case "failure":
                return 1;
            case "open_on_phone":
                return 2;
        }

        return 0;
    }

    /**
     * Values of type k0_2 go through JsConversions. Everything else is left to CalendarUtils.
     */
    private static Calendar toDate(Object value) {
        if (value instanceof org.mozilla.javascript.k0_2) {
            return JsConversions.toCalendar((org.mozilla.javascript.k0_2) value);
        }

        return CalendarUtils.toCalendar(value);
    }

    /**
     * Opens the system dialog to uninstall the given package.
     */
    @ScriptAllowed
    public static int uninstallApp(Object... args) {
        Utils.checkNullArguments("UninstallApp", args);
        Utils.checkArgumentCount("UninstallApp", args, 1);

        // The argument is the package name, for example "package:com.example.app".
        Uri packageUri = Uri.parse("package:" + StringUtils.toStringSafe(args[0]));
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.getContext().startActivity(intent);
        // Always 0. Whether the user confirms the uninstall is not reported.
        return 0;
    }

    @ScriptAllowed
    @Deprecated
    public static int uninstallApplication(Object... args) {
        return uninstallApp(args);
    }

    @Override // com.pelvera.interfaces.IRuntimeObject
    public MethodSignature GetTypeInfo (final String MethodName) {
        // Keys in mapTypeInfo must be lower-case for this lookup to find them. Unknown names give
        // null.
        final String strLowerMethodName = MethodName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(strLowerMethodName)) {
            return mapTypeInfo.get(strLowerMethodName);
        }

        return null;
    }

    @Override // com.pelvera.interfaces.IRuntimeObject
    public Object Invoke (String MethodName, CallContext cc, Object[] args) {
        // Method names are matched case-insensitively. Locale.US keeps lower-casing independent of
        // the device language, so names containing "I" still match. Several cases list aliases
        // that reach the same method.
        final String strActualMethodName = MethodName.toLowerCase(Locale.US);
        final Object result;

        switch (strActualMethodName) {
            case "startdrag" -> result = startDrag(args);
            case "startlive" -> result = startLive(args);
            case "startwifi" -> result = startWifi();
            case "scandocument" -> result = scanDocument(args);
            case "recognizespeech" -> result = recognizeSpeech(args);
            case "showgroup" -> result = showGroup(args);
            case "stopgps" -> result = stopGps();
            case "showtoast" -> result = showToast(args);
            case "playsound" -> result = playSound(args);
            case "printbarcode" -> result = printBarcode(args);
            case "stopreplica" -> result = stopReplica();
            case "getlastknownlocationlatitude" -> result = getLastKnownLocationLatitude();
            case "printbidi" -> result = printBIDI(args);
            case "printline" -> result = printLine(args);
            case "shareddata", "sharedata" -> result = shareData(args);
            case "restartapp" -> result = restartApp();
            case "isinbackground" -> result = isInBackground();
            case "setwaitdialogtext" -> result = setWaitDialogText(args);
            case "checkgpsstatus" -> result = checkGpsStatus();
            case "getlastknownlocationbearing" -> result = getLastKnownLocationBearing();
            case "setplaysoundvolume", "playsoundvolumen" -> result = setPlaySoundVolume(args);
            case "stopplaysound" -> result = stopPlaySound();
            case "startaudiorecord" -> result = startAudioRecord(args);
            case "startgpsv1" -> result = startGpsV1(args);
            case "startgpsv2" -> result = startGpsV2(args);
            case "returntomainmenu" -> result = returnToMainMenu();
            case "startprint" -> result = startPrint(args);
            case "removeinactivitytimer" -> result = removeInactivityTimer();
            case "sendsmsretryifnetworkisdown" -> result = sendSmsRetryIfNetworkIsDown(args);
            case "startcamera" -> result = startCamera(args);
            case "getinactivitytime" -> result = getInactivityTime();
            case "getlastknownlocationprovider" -> result = getLastKnownLocationProvider();
            case "startsignature" -> result = startSignature(args);
            case "msgboxex", "msgbox" -> result = msgBox(args);
            case "uninstallapp", "uninstallapplication" -> result = uninstallApp(args);
            case "openurl" -> result = openUrl(args);
            case "isappinstalled", "isapplicationinstalled" -> result = isAppInstalled(args);
            case "printpdf" -> result = printPDF(args);
            case "iswificonnected" -> result = isWifiConnected();
            case "shownotificationchannelsettings" -> result = showNotificationChannelSettings(args);
            case "isdevicelocked" -> result = isDeviceLocked(args);
            case "startkioskmode" -> result = startKioskMode();
            case "prompt" -> result = prompt(args);
            case "requestappreview" -> result = requestAppReview(args);
            case "shownotification" -> result = showNotification(args);
            case "lockgroup" -> result = lockGroup(args);
            case "stopaudiorecord" -> result = stopAudioRecord();
            case "unlockgroup" -> result = unlockGroup(args);
            case "playsoundandvibrate" -> result = playSoundAndVibrate(args);
            case "hidesoftwarekeyboard" -> result = hideSoftwareKeyboard();
            case "pickfile" -> result = pickFile(args);
            case "executeactionafterdelay" -> result = executeActionAfterDelay(args);
            case "startreplica" -> result = startReplica();
            case "drawmaproute" -> result = drawMapRoute(args);
            case "makephonecall" -> result = makePhoneCall(args);
            case "launchapp", "launchapplication" -> result = launchApp(args);
            case "dismissnotification" -> result = dismissNotification(args);
            case "signdataobject" -> result = signDataObject(args);
            case "showsnackbar" -> result = showSnackbar(args);
            case "togglegroup" -> result = toggleGroup(args);
            case "showkeyboardoptions" -> result = showKeyboardOptions(args);
            case "getmaxsoundvolumen","getmaxsoundvolume" -> result = getMaxSoundVolume();
            case "printcommand" -> result = printCommand(args);
            case "relayout" -> result = relayout();
            case "getlastknownlocation" -> result = getLastKnownLocation();
            case "openfile" -> result = openFile(args);
            case "openmenu" -> result = openMenu(args);
            case "stopplaysoundandvibrate" -> result = stopPlaySoundAndVibrate();
            case "showwaitdialog" -> result = showWaitDialog(args);
            case "msgboxwithsound" -> result = msgBoxWithSound(args);
            case "refreshall" -> result = refreshAll(args);
            case "openeditview" -> result = openEditView(args);
            case "movetobackground" -> result = moveToBackground();
            case "startforegroundservice" -> result = startForegroundService(args);
            case "getview", "getwindow" -> result = getView(args);
            case "refreshvalue" -> result = refreshValue(args);
            case "iswifienabled" -> result = isWifiEnabled();
            case "exit" -> result = exit();
            case "setinactivitytimer" -> result = setInactivityTimer(args);
            case "print" -> result = print(args);
            case "sleep" -> result = sleep(args);
            case "speak" -> result = speak(args);
            case "startscanner" -> result = startScanner(args);
            case "setnotificationled" -> result = setNotificationLed(args);
            case "getlastknownlocationspeed" -> result = getLastKnownLocationSpeed();
            case "printimage" -> result = printImage(args);
            case "askuserforgpspermission" -> result = askUserForGpsPermission(args);
            case "cleardrawing" -> result = clearDrawing(args);
            case "ensurevisible" -> result = ensureVisible(args);
            case "setlanguage" -> result = setLanguage(args);
            case "getcontrol" -> result = getControl(args);
            case "showsoftwarekeyboard" -> result = showSoftwareKeyboard(args);
            case "getlanguage" -> result = getLanguage();
            case "garbagecollect" -> result = garbageCollect();
            case "refreshcontentselectedrow" -> result = refreshContentSelectedRow(args);
            case "issuperuseravailable" -> result = isSuperuserAvailable();
            case "openreplicaconsole" -> result = openReplicaConsole();
            case "vibrate" -> result = vibrate(args);
            case "getcountrycode" -> result = getCountryCode();
            case "createshortcut" -> result = createShortcut(args);
            case "canopen" -> result = canOpen(args);
            case "isoncall" -> result = isOnCall();
            case "getsoundvolume", "getsoundvolumen" -> result = getSoundVolume();
            case "arenotificationsblocked" -> result = areNotificationsBlocked(args);
            case "quitapp" -> result = quitApp();
            case "canmakephonecall" -> result = canMakePhoneCall();
            case "setmessageboxresult" -> result = setMessageBoxResult();
            case "hidesnackbar" -> result = hideSnackbar();
            case "captureimage" -> result = captureImage(args);
            case "hidegroup" -> result = hideGroup(args);
            case "stopforegroundservice" -> result = stopForegroundService(args);
            case "returntoforeground" -> result = returnToForeground();
            case "stopspeaking" -> result = stopSpeaking(args);
            case "savedrawing" -> result = saveDrawing(args);
            case "confirm" -> result = confirm(args);
            case "updatewaitdialog" -> result = updateWaitDialog(args);
            case "injectjavascript" -> result = injectJavascript(args);
            case "refresh" -> result = refresh(args);
            case "linefeed" -> result = lineFeed(args);
            case "sendmail" -> result = sendMail(args);
            case "isspeaking" -> result = isSpeaking(args);
            case "startgps" -> result = startGps(args);
            case "dumpmemory" -> result = dumpMemory(args);
            case "showconsolereplica" -> result = showConsoleReplica();
            case "getlastknownlocationdatetime" -> result = getLastKnownLocationDateTime();
            case "hidewaitdialog" -> result = hideWaitDialog();
            case "shownotificationsettings" -> result = showNotificationSettings();
            case "addcalendaritem" -> result = addCalendarItem(args);
            case "stopkioskmode" -> result = stopKioskMode();
            case "mergeimageslefttoright" -> result = mergeImagesLeftToRight(args);
            case "isinforeground" -> result = isInForeground();
            case "stopgpsv1" -> result = stopGpsV1();
            case "stopgpsv2" -> result = stopGpsV2();
            case "uselastprinter" -> result = useLastPrinter(args);
            case "getlastknownlocationaltitude" -> result = getLastKnownLocationAltitude();
            case "getlastknownlocationlongitude" -> result = getLastKnownLocationLongitude();
            case "setmaxwaitdialog" -> result = setMaxWaitDialog(args);
            case "stopwifi" -> result = stopWifi();
            case "setfeedmode" -> result = setFeedMode(args);
            case "refreshcontentrow" -> result = refreshContentRow(args);
            case "endprint" -> result = endPrint(args);
            case "getlastknownlocationaccuracy" -> result = getLastKnownLocationAccuracy();
            case "deleteshortcut" -> result = deleteShortcut(args);
            case "sendsms" -> result = sendSms(args);
            case "setselection" -> result = setSelection(args);
            // Unknown names fail as a script source error and do not return null.
            default -> throw new SourceParseException("Function/Method/Property '" + MethodName + "' not implemented.", -1, getScriptRuntime().getSourceName());
        }

        return result;
    }

    /**
     * Añade un item al calendario de Android
     */
    @ScriptAllowed
    public long addCalendarItem(Object... args) {
        Utils.checkNullArguments("AddCalendarItem", args);
        Utils.checkArgumentCountRange("AddCalendarItem", args, 1, 5);

        String title, description, location;
        Calendar startDate, endDate;

        final Object argument0 = args[0];

        // Two call forms: one script object with title, description, location, startDate and
        // endDate, or positional arguments in that order. The positional form reads args[1] to
        // args[4], so it needs all five even though the count check accepts from 1.
        if (argument0 instanceof x0_2 obj) {
            title = ScriptUtils.getStringOr(obj, "title", "");
            description = ScriptUtils.getStringOr(obj, "description", "");
            location = ScriptUtils.getStringOr(obj, "location", "");
            startDate = ScriptUtils.getCalendar(obj, "startDate", null);
            endDate = ScriptUtils.getCalendar(obj, "endDate", null);
        } else {
            title = StringUtils.toStringSafe(argument0);
            description = StringUtils.toStringSafe(args[1]);
            location = StringUtils.toStringSafe(args[2]);
            startDate = toDate(args[3]);
            endDate = toDate(args[4]);
        }

        // The text fields may be empty, but both dates are required in either call form.
        if (startDate == null) throw new IllegalArgumentException("AddCalendarItem(): Empty start date");
        if (endDate == null) throw new IllegalArgumentException("AddCalendarItem(): Empty end date");

        Bundle calendarData = new Bundle();
        calendarData.putString(CalendarContract.Events.TITLE, title);
        calendarData.putString(CalendarContract.Events.DESCRIPTION, description);
        calendarData.putString(CalendarContract.Events.EVENT_LOCATION, location);
        calendarData.putLong(CalendarContract.Events.DTSTART, startDate.getTimeInMillis());
        calendarData.putLong(CalendarContract.Events.DTEND, endDate.getTimeInMillis());
        calendarData.putInt(CalendarContract.Events.ALL_DAY, 0);  // 0 for false, 1 for true
        calendarData.putInt(CalendarContract.Events.HAS_ALARM, 1); // 0 for false, 1 for true

        // Returns whatever CalendarHelper.addEvent returns for the inserted event.
        return CalendarHelper.addEvent(getApp(), calendarData);
    }

    /**
     * Check if notifications are blocked
     *
     * @return true if notifications are blocked
     */
    @ScriptAllowed
    public boolean areNotificationsBlocked(Object... args) {
        Utils.checkArgumentCountRange("AreNotificationsBlocked", args, 0, 1);
        final String strGroupId = Utils.getStringArgument(args, 0, "");

        final int iSdkVersion = android.os.Build.VERSION.SDK_INT;

        // areNotificationsEnabled is only available from API 24, so older devices always report
        // not blocked.
        if (iSdkVersion < android.os.Build.VERSION_CODES.N) {
            return false;
        }

        NotificationManager notificationManager = xoneApp.getNotificationManager();
        if (!notificationManager.areNotificationsEnabled()) return true;
        // Channel groups can only report being blocked from API 28. Below that, app-level enabled
        // notifications mean not blocked.
        if (iSdkVersion < android.os.Build.VERSION_CODES.P) return false;

        // The default group id is "", used when no argument is given. When no group matches it,
        // the first channel whose group can be resolved decides the result.
        NotificationChannelGroup channelGroup = NotificationHelper.getChannelGroup(notificationManager, strGroupId);

        if (channelGroup != null) {
            return channelGroup.isBlocked();
        }

        // Devuelve LA PRIMERA NotificationChannelGroup que valga
        List<NotificationChannel> arrNotificationChannels = notificationManager.getNotificationChannels();

        for (NotificationChannel enumNotificationChannelItem : arrNotificationChannels) {
            if (null == enumNotificationChannelItem) continue;

            NotificationChannelGroup arrNotificationChannel = notificationManager.getNotificationChannelGroup(enumNotificationChannelItem.getGroup());
            if (null == arrNotificationChannel) continue;

            return arrNotificationChannel.isBlocked();
        }

        // Fallback
        return false;
    }

    /**
     * Pide permiso al usuario para activar el GPS
     */
    @ScriptAllowed
    @Deprecated
    public int askUserForGPSPermission (Object... args) {
        return askUserForGpsPermission(args);
    }

    /**
     * Ask the user to enable GPS on the Android Apps
     */
    @ScriptAllowed
    public int askUserForGpsPermission(Object... args) {
        x0_2 callback = null;
        Object successCall = null, errorCall = null;

        Object cbPrm = Utils.getArgument(args, 0, null);
        if (cbPrm instanceof x0_2) {
            callback = (x0_2) cbPrm;
            successCall = ScriptUtils.getRaw(callback, "onEnabled");
            errorCall = ScriptUtils.getRaw(callback, "onDenied");
        }
        // The Google flow is tried first. When it reports that it handled the request, the
        // callbacks belong to it and the settings screen is not opened.
        if(askUserForGpsPermissionGoogle(successCall, errorCall))
            return 0;

        Intent intent = null;
        Context context = xoneApp.get();

        // Fallback chain: location settings, then the setup-wizard security screen, then plain
        // security settings, which is used even if nothing resolves it.
        intent = IntentUtils.resolveIntent(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent == null) {
            intent = IntentUtils.resolveIntent(context, "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        }

        if (intent == null) {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        // The app context is not an Activity, so a new task is required to start an activity from
        // it. setFlags replaces any flags set when the intent was resolved.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
        return 0;
    }

    /**
     * Check if a phone call can be made
     *
     * @return true if the phone can make a phone call
     */
    @ScriptAllowed
    public boolean canMakePhoneCall() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Utils.log("XOneAndroidFramework", "canMakePhoneCall(): Device does not have phone capabilities");
                return false;
            }

            // Each condition must hold in order: telephony feature, a ready SIM, then the network
            // in service. Any exception, such as a missing service state, also yields false.
            final int iSimState = getTelephonyManager().getSimState();
            if (iSimState != TelephonyManager.SIM_STATE_READY) {
                Utils.log("XOneAndroidFramework", "canMakePhoneCall(): Sim is not ready for calls. Status code: " + iSimState);
                return false;
            }

            final int iNetworkState = ServiceStateListener.getInstance().getServiceState().getState();

            if (iNetworkState != ServiceState.STATE_IN_SERVICE) {
                Utils.log("XOneAndroidFramework", "canMakePhoneCall(): Phone network is not ready for calls. Status code: " + iNetworkState);
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Devuelve true si hay algo para abrir ese tipo (url, fichero, mime, etc.)
     */
    @ScriptAllowed
    public boolean canOpen(final Object... args) {
        Utils.checkNullArguments("CanOpen", args);
        Utils.checkArgumentCount("CanOpen", args, 1);

        String strType = StringUtils.toStringSafe(args[0]);
        if (TextUtils.isEmpty(strType)) return false;

        strType = strType.trim();

        if (StringUtils.startsWithIgnoreCase(strType,"https")) {
            strType = StringUtils.replaceIgnoreCase(strType,"https","https");
        } else if (StringUtils.startsWithIgnoreCase(strType,"http")) {
            strType = StringUtils.replaceIgnoreCase(strType, "http", "http");
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        final File fileToOpen = new File(strType);

        // An existing local path is turned into a shareable content URI. Otherwise a value with a
        // scheme is used as data, and anything without one, such as "image/png", is treated as a
        // MIME type.
        if (fileToOpen.exists()) {
            intent.setData(Utils.getUriForFile(getApp(), fileToOpen));
        } else {
            final Uri uri = Uri.parse(strType);
            if (!TextUtils.isEmpty(uri.getScheme())) {
                intent.setData(uri);
            } else {
                intent.setType(strType);
            }
        }

        // True only when some installed activity would handle the VIEW intent.
        return intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Captures an image through the active window.
     */
    @ScriptAllowed
    public String captureImage(Object... args) {
        XoneBaseActivity lastEditView;

        lastEditView = (XoneBaseActivity) getApp().getLastEditView();

        if (lastEditView != null) {
            return lastEditView.captureImage(args);
        }

        // Unlike startWhatsAppVideoCall, a missing window is an error here, not a false result.
        throw new NullPointerException("No active window found");

    }

    /**
     * Shows a confirmation message box.
     * @return true if the message box returned 1, false if it returned 2
     */
    @ScriptAllowed
    public boolean confirm(Object... args) {
        Utils.checkNullArguments("confirm", args);
        Utils.checkArgumentCount("confirm", args, 1);

        String question = StringUtils.toStringSafe(args[0]);
        // Message box type 1 is the one whose result is 1 for yes and 2 for no. Any other result
        // is rejected instead of being mapped to false.
        int button = msgBox(question, "", 1);

        switch (button) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                throw new IllegalArgumentException("confirm(): Unknown value");
        }
    }

    /**
     * Cierra la conexión con el speech to text
     */
    @ScriptAllowed
    public void destroyRecognizeSpeech(Object... args) {
        SpeechRecognizerManager.getInstance().release();
    }

    /**
     * Dismisses the notification with the given identifier.
     *
     * @param args Array with notification identifier
     */
    @ScriptAllowed
    public int dismissNotification(Object... args) {
        Utils.checkNullArguments("DismissNotification", args);
        Utils.checkArgumentCount("DismissNotification", args, 1);

        // The id must match the integer id the notification was shown with.
        int iId = ValueConverter.toInt(args[0]);
        NotificationHelper.getInstance().cancel(iId);
        return 0;
    }

    /**
     * Método interno para llamar a StartGPS
     */
    public boolean doInternalStartGps (final Object[] args) {
        String provider = "";
        long msMinTime = 30000L;
        int msMinDistance = 0;

        // With no arguments GPS starts with provider "", a 30000 ms minimum interval and 0 minimum
        // distance.
        if (args != null && args.length > 0) {
            Utils.checkNullArguments("StartGPS", args);

            // A single script object carries all options and bypasses the positional defaults.
            if (args.length == 1 && args[0] instanceof x0_2) {
                xoneApp.get().startGpsFromOptions((x0_2) args[0]);
                return true;

            } else {
                // The positional form passes provider, minimum time in ms and minimum distance, in
                // that order.
                Utils.checkArgumentCount("StartGPS", args, 3);
                provider = StringUtils.toStringSafe(args[0]);

                if (args.length > 1) {
                    msMinTime = ValueConverter.toLong(args[1]);
                }

                if (args.length > 2) {
                    msMinDistance = ValueConverter.toInt(args[2]);
                }

                xoneApp.get().startGps(provider, msMinTime, msMinDistance);
                return true;
            }
        } else {
            xoneApp.get().startGps(provider, msMinTime, msMinDistance);
            return true;
        }
    }

    /**
     * Draw a route on an existing map.
     */
    @ScriptAllowed
    public int drawMapRoute(final Object... args) {
        XoneBaseActivity lastEditView = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (lastEditView != null) {
            return lastEditView.drawMapRoute(args);
        }

        // Map routes need an open window, so the call fails when there is none.
        throw new IllegalStateException("DrawMapRoute(): Error, lastEditView == null");
    }

    /**
     * Generates an HPROF-formatted heap dump.
     *
     * @return True if succeded
     */
    @ScriptAllowed
    @SneakyThrows
    public boolean dumpMemory(Object... args) {
        Utils.checkNullArguments("DumpMemory", args);
        Utils.checkArgumentCount("DumpMemory", args, 1);

        final String filePath = StringUtils.toStringSafe(args[0]);
        if (TextUtils.isEmpty(filePath)) throw new IllegalArgumentException("DumpMemory(): Empty file path argument");

        final xoneApp app = getApp();
        // The path is resolved against the app name and path before writing. dumpHprofData's
        // IOException is rethrown unchecked through @SneakyThrows.
        Debug.dumpHprofData(Utils.resolveFilePath(app.getAppName(), app.getAppPath(), filePath));
        return true;
    }

    /**
     * Terminate the printing operation.
     *
     * @return 0 = The operation finished correctly
     * -1 = There is no print service
     * -2 = The printer did not connect in time
     * -3 = The print service returned a message
     */
    @ScriptAllowed
    @SneakyThrows
    public int endPrint(Object... args) {
        int attemps = 0;

        // Both checks run before the argument is parsed and before the service is used.
        isPrinterServerInstalled();
        isPrinterServerBinded();
        // Cleared before anything else, so a later StartPrint starts fresh even if this call
        // fails.
        bWasStartPrintInvoked = false;

        // The argument is a wait in seconds and the loop sleeps 100 ms per pass, so it is scaled
        // by 10; for example 5 gives 50 passes, about 5 s. -1 is kept as is to mean wait without a
        // limit.
        try {
            // A missing, null or non-numeric argument throws here and is caught, leaving attemps
            // at 0, which becomes the default of 1000 passes below.
            attemps = Integer.parseInt(StringUtils.toStringSafe(args[0]));
            if (attemps != -1) {
                attemps *= 10;
            }
        } catch (Exception e) {
            //Nothing
        }

        try {
            int iCounter = 0;
            boolean bResult = false;

            // 0 means the default of 1000 passes, about 100 s. For -1 the counter starts at -2 so
            // that -2 < -1 enters the loop and, never advancing, keeps it running until the
            // service connects.
            if (attemps == 0) {
                attemps = 1000;
            } else {
                if (attemps == -1) {
                    iCounter = -2;
                }
            }

            if (remotePrintService != null) {
                remotePrintService.flush();

                // In timed mode a service that reports ready sets the counter back to 0, so the
                // timeout is measured from the last ready report rather than from the first pass.
                while(iCounter < attemps) {
                    if (remotePrintService.isConnected()) {
                        break;
                    }

                    if (remotePrintService.isReady()) {
                        iCounter = 0;
                    }

                    // A non-empty version string is treated as a message from the print service,
                    // and the call stops with -3 without waiting for a connection.
                    String version = remotePrintService.getVersion();
                    if (!TextUtils.isEmpty(version)) {
                        remotePrintService.clear();
                        Utils.log("XOneAndroidFramework", "XoneGlobalUI.java EndPrint(): " + version);
                        return -3;
                    }

                    Thread.sleep(100L);

                    // With -1 attempts the counter never advances, so it waits until connected
                    if (attemps != -1) {
                        iCounter++;
                    }
                }

                bResult = remotePrintService.isConnected();
            } else {
                return -1;
            }

            if (!bResult) {
                return -2;
            }

            return 0;
        } finally {
            releaseService();
        }
    }


}
