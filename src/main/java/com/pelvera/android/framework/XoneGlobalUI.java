/*
 * Exposes device, dialog, printing, location, media and screen operations to the script runtime.
 * Scripts reach them through Invoke, which lower-cases the name and switches to the matching Java
 * method, while GetTypeInfo answers parameter lookups from a static descriptor table built once by
 * createTypeInfoData. Blocking calls such as msgBox, prompt and signDataObject show a dialog and
 * poll instance fields that the dialog code writes back through setMessageBoxButtonClick,
 * setMessageBoxText or the prompt button handlers. Printing needs startPrint first to bind the
 * remote print service; the print methods then use that binding, and endPrint waits for the
 * printer and unbinds.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.Keep;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.calendar2.CalendarHelper;
import app.callbacks2.JavascriptTask;
import app.config.ExecutionMode;
import app.core.ActivityHost2;
import app.core.ActivityHost;
import app.core.AppContext;
import app.core.DrawingCanvas;
import app.core.MethodSignature;
import app.core.RequestResultHandler;
import app.core.ResultLauncher;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.SourceParseException;
import app.core.StateConstants;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.error.Reflect;
import app.error.ResIdsGroupD;
import app.error.Throwables;
import app.inactivity.InactivityCallable;
import app.inline.MessageBoxFragment;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.layout.ViewLayout;
import app.listeners.JavascriptSpeechListener;
import app.listeners.ServiceStateListener;
import app.listeners.SpeakLoggingListener;
import app.listeners.SpeechRecognitionHandler;
import app.notification.NodeAction;
import app.notification.NotificationHelper;
import app.page.PageSource;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsHost;
import app.permissions.PermissionsManager;
import app.print.XonePrint;
import app.receivers2.HardwareBarcodeScannerReceiver;
import app.resources.ThemeUtils;
import app.script.ScriptDescriptor;
import app.sound.SoundConfig;
import app.sound.SoundManager;
import app.task3.TaskExecutors;
import app.util.CalendarUtils;
import app.util.FileUtils;
import static app.error.FileUtils.stitchFrames;
import app.util.IntentUtils;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.xml.XmlDocument;
import common.StringRes;
import errors.CodedException;
import exceptions.LocalizedException;
import invocation.CallContext;
import lombok.SneakyThrows;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import androidx.wear.widget.ConfirmationOverlay;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import script.vbs.PropertyReference;
import com.google.android.gms.tasks.Task;
import voice.speech.MediaRecorderManager;
import voice.speech.SpeechRecognizerManager;
import voice.speech.TtsManager;
import xone.runtime.core.XoneDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Script-visible object registered under the name "UserInterface". Most methods forward to the
 * screen on top of the stack and return -1, return false or throw when there is no such screen.
 * Script-facing UI calls. Methods that need a screen return -1 or throw when no current activity
 * is found.
 */
@SuppressWarnings({"deprecation"})
@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject
{
    // bindPrinterServer sleeps this many milliseconds before it builds the bind intent; no other
    // shown code reads it.
    private final static int MESSAGEBOX_TIMEOUT = 1000;
    // Built once when the class loads. Keys are lower-cased with Locale.US so GetTypeInfo matches
    // script names in any case: 'msgbox', 'MsgBox' and 'MSGBOX' all find the same descriptor.
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    // Holds one ScriptDispatcher per lower-cased property name for GetPropertyManager. Being
    // static, the cache is shared by every instance of this class, and a cached dispatcher is
    // handed back without being dispatched again.
    private static final Map<String, ScriptDispatcher> mapPropManagers = new Hashtable<>();
    // Response of the user
    // These three fields carry a dialog's answer back to signDataObject. bIsExecuting stays true
    // while it waits, and clearing it ends the wait early.
    /**
     * -1 means no button has been chosen yet; the message box loops wait for it to become 0 or
     * more.
     */
    // A negative value means no answer yet. signDataObject polls until a button code of zero or
    // more is stored here.
    private int	nResponseButton;
    // Response text provided by the user
    private CharSequence sResponseText;
    // Written by the prompt dialog's button handlers on the UI thread and polled by prompt on the
    // calling thread; volatile so the polling thread sees the write. null means no answer yet and
    // '##CANCELLED##' means the negative button was pressed.
    volatile String sResultAux = null;
    // Both doInternalMessageBox overloads set this before showing their dialog as well; every
    // waiting loop stops once it is false, and each of them sets it back to false when it
    // finishes.
    private boolean bIsExecuting;
    // Handle del servicio de imprimir
    // Stays null until printing is started. endPrint returns -1 while it is null.
    /*package*/ XonePrint remotePrintService;
    // Flag para indicar si se ha llamado StartPrint
    private boolean bWasStartPrintInvoked;
    // ServiceConnection que se inicializa en bindPrinterServer
    private PrinterServiceConnection connPrinter;
    // Callback to use when enabling localization
    LocationEnableCallback enableLocationCallback;

    // Conexión con el servicio de impresión
    public class PrinterServiceConnection implements ServiceConnection
    {
        /**
         * Android delivers this on the main thread once bindService succeeds; storing the stub
         * here is what ends the polling loop in bindPrinterServer.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            remotePrintService = XonePrint.Stub.asInterface(service);
            Log.d(getClass().getSimpleName(), "onServiceConnected()");
        }

        /**
         * A null stub makes isPrinterServerBinded throw for every later print call until
         * startPrint binds again.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            remotePrintService = null;
            Log.d(getClass().getSimpleName(), "onServiceDisconnected()");
        }
    }

    // Binds to the external print server and waits for its stub. The printer type string picks
    // which initializer library name goes into the intent; then the calling thread polls every 100
    // ms for up to 200 rounds, 20 seconds, until onServiceConnected stores the stub. All failures
    // are logged and swallowed, so callers must check remotePrintService themselves, as startPrint
    // does.
    private void bindPrinterServer(String strPrinterType) {
        int printerType;
        try {
            // A connection whose stub was lost is not reused: both fields are reset together so
            // the bind below starts from a new connection object.
            if (connPrinter == null || remotePrintService == null) {
                remotePrintService = null;
                connPrinter = new PrinterServiceConnection();
            }
            Thread.sleep(XoneGlobalUI.MESSAGEBOX_TIMEOUT);

            String sPrinterType = strPrinterType;
            // Exact, case-sensitive matches for three type strings choose codes 1 to 3; any other
            // text, an empty string included, falls to 999 and selects the remaining initializer
            // library.
            if (sPrinterType.compareTo("zebra") == 0) {
                printerType = 1;
            } else if (sPrinterType.compareTo("datecs") == 0) {
                printerType = 2;
            } else if (sPrinterType.compareTo("brother") == 0) {
                printerType = 3;
            } else {
                printerType = 999; //DPP
            }

            // The intent names the server's service component explicitly; the 'library' extra
            // tells that service which printer initializer to load.
            Intent serviceUIntent = new Intent();
            serviceUIntent.setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");

            switch (printerType) {
                case 1:
                    //Zebra
                    serviceUIntent.putExtra("library", "com.pelvera.print.zebra.XonePrintInitializer");
                    break;
                case 2:
                    //Datecs
                    serviceUIntent.putExtra("library", "com.pelvera.print.datecs.XonePrintInitializer");
                    break;
                case 3:
                    //Brother
                    serviceUIntent.putExtra("library", "com.pelvera.print.brother.XonePrintInitializer");
                    break;
                case 999:
                    //DPP
                    serviceUIntent.putExtra("library", "com.pelvera.print.dpp.XoneDPPInitializer");
                    break;
                default:
                    Utils.logLine("XOneAndroidFramework", "Error printer server, printerType vale " + printerType);
            }

            // The application context owns the binding, so it does not depend on any one screen
            // staying alive; BIND_AUTO_CREATE starts the service when it is not already running.
            boolean bSuccess = xoneApp.getContext().bindService(serviceUIntent, connPrinter, Context.BIND_AUTO_CREATE);
            if (bSuccess) {
                Utils.logLine("XOneAndroidFramework", "XOnePrinterServer binded to global application context");
                int i = 0;
                // Worst case is 200 × 100 ms = 20 seconds on the calling thread before giving up
                // with only a log line.
                while ((i<200) && (remotePrintService == null))
                {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    i++;
                }
                if(remotePrintService == null) {
                    Utils.logLine("XOneAndroidFramework", "remotePrintService es null!");
                }
            } else {
                Utils.logLine("XOneAndroidFramework", "Failed to bind XOnePrinterServer!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Older spelling kept for scripts; it returns exactly what checkGpsStatus returns.
    @ScriptAllowed
    @Deprecated
    public static int checkGPSStatus(){
        return checkGpsStatus();
    }

    // Result codes: 0 when the device lacks the location feature, 1 GPS only, 2 network only, 3
    // neither, 4 both, -1 when any call throws. LocationEnableCallback treats every code except 3
    // and -1 as enabled, so a change to this numbering needs a matching change there.
    @ScriptAllowed
    public static int checkGpsStatus() {
        try {
            if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                // No GPS available
                return 0;
            }
            // Get a reference to the LocationManager object.
            LocationManager locationManager = getLocationManager();

            // Check which providers are enabled.
            boolean bGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Network location counts separately from GPS, which is how the 2 and 4 results arise.
            boolean bNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (bGpsEnabled && bNetworkEnabled) {
                // Both providers enabled, GPS active
                return 4;
            } else if (bGpsEnabled) {
                // GPS provider enabled.
                return 1;
            } else if (bNetworkEnabled) {
                // No GPS provider but Network provider enabled.
                return 2;
            } else {
                // Neither is enabled, GPS inactive
                return 3;
            }
        } catch (Exception e) {
            Utils.logLine("XOneAndroidFramework", "CheckGpsStatus()");
            e.printStackTrace();
            return -1;
        }
    }

    // Strips one pair of matching outer quotes a script may leave around a name: "total" in double
    // quotes or 'total' in single quotes both become total. A lone quote character, mismatched
    // ends such as 'total" and names with leading spaces come back unchanged; null and empty input
    // pass straight through.
    public static String cleanScriptStringValue(String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            return sValue;
        }

        return sValue.length() > 1 && (sValue.startsWith("\"") && sValue.endsWith("\"") || sValue.startsWith("'")
                && sValue.endsWith("'")) ? sValue.substring(1, sValue.length() - 1) : sValue;
    }

    /**
     * Limpia el contenido de un drawing
     */
    @ScriptAllowed
    public static boolean clearDrawing(Object... objs) {
        // Exactly one argument, the tag of a drawing canvas under the current screen's content
        // view. Returns false when getGestureProperty finds no canvas and true after clearing it.
        Utils.checkArgsPresent("ClearDrawing", objs);
        Utils.checkArgCount("ClearDrawing", objs, 1);
        String sMap= StringUtils.asString(objs[0]);
        DrawingCanvas prop = getGestureProperty(sMap);
        if (prop == null) {
            return false;
        }
        else
        {
            prop.clearDrawing();
            return true;
        }
    }

    /**
     * Allows ANDROID::CreateShortcut
     *
     * Arguments: name of the shortcut, visible (default = true), command to execute,
     * full path of the icon, and any number of command params as key=value.
     *
     * @return returns true or false if the shortcut has been created
     * */
    @ScriptAllowed
    public static boolean createShortcut(Object... objs) {
        // These defaults make a call without arguments create a visible shortcut named after the
        // app, whose command is also the app name, with no icon and no extras.
        final xoneApp app = xoneApp.getInstance();
        String name = app.getAppName();
        boolean visible = true;
        String command = name;
        File icon = null;
        Bundle params = new Bundle();

        // Once any argument is given, the first four are read by index, so fewer than four raise
        // an index error; the icon path is resolved against the app path by Utils.getFileFromPath.
        if (objs != null && objs.length > 0) {
            name = StringUtils.asString(objs[0]);
            visible = StringUtils.parseBoolean(StringUtils.asString(objs[1]), true);
            command = StringUtils.asString(objs[2]);
            String iconPath = StringUtils.asString(objs[3]);
            icon = Utils.getFileFromPath(name, app.getAppPath(), iconPath, false, 2);


            // Arguments from the fifth on are extras written key=value and split at the first '=':
            // 'mode=a=b' stores key mode with value a=b. A null extra is skipped; text without '='
            // leaves nothing at index 1 and the access throws.
            for (int i = 4; i < objs.length; i++) {
                String aux = StringUtils.asStringOrDefault(objs[i], null);
                if (aux != null) {
                    String[] keyValue = aux.split("=", 2);
                    params.putString(keyValue[0], keyValue[1]);
                }
            }
        }

        return Utils.createAppShortcut(app, name, command, icon, visible, params);
    }

    // Uses Play Services to check whether the current location settings would satisfy a request
    // and, when they can be fixed in place, shows the system resolution dialog. Returns true when
    // settings are already fine or a resolvable failure was handled, and false when Play Services
    // or a result-delivering activity is missing, so the caller falls back to a settings screen.
    // Tasks.await blocks and throws when called on the main thread, so this must run on a
    // background thread.
    private boolean askUserForGpsPermissionGoogle(Object callbackControl, Object callbackFn) {
        if(!isGooglePlayServicesAvailable()) { return false; }
        FragmentActivity activity = getApp().getCurrentActivity();
        // The activity must be able to deliver the result to a registered callback
        if(!(activity instanceof ResultLauncher)) { return false; }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // 60*60*1000 = 3,600,000 ms, a one-hour interval; the request only asks the settings
        // client whether location would work and never receives updates.
        LocationRequest locationRequest = new LocationRequest.Builder(60*60*1000)
                .build();

        builder.addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(activity);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        LocationSettingsResponse locationSettingsResponse = null;

        try {
            // Success leaves a non-null response and the method returns true at the end; failure
            // arrives as an ExecutionException whose cause is examined below.
            locationSettingsResponse = Tasks.await(task);
        } catch (ExecutionException e) {
            Throwable tCause = Throwables.getCauseOrSelf(e);
            if(tCause instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) tCause;
                // Only RESOLUTION_REQUIRED is fixed by showing a dialog; any other status on a
                // resolvable exception skips the dialog but still returns true.
                if (resolvable.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        // Ask the user to enable location; the result arrives through the registered callback.
                        if(enableLocationCallback==null){
                            // The null check keeps a single pending resolution: onActivityResult
                            // clears the field, so a call made while the dialog is still open
                            // neither registers a second callback nor shows a second dialog.
                            enableLocationCallback = new LocationEnableCallback(this, callbackControl,
                                    callbackFn);

                            ((ResultLauncher)activity).registerResultCallback(enableLocationCallback);

                            // 8011: request code of the location settings resolution
                            resolvable.startResolutionForResult(activity, 8011);
                        }

                    } catch (IntentSender.SendIntentException ex) {
                        throw Throwables.propagate(ex);
                    }
                }
                // Returning true for every resolvable cause tells askUserForGpsPermission not to
                // open the settings screen on top of the dialog.
                return true;
            } else {
                // Non-resolvable failures, such as an API error from the settings client, reach
                // the script unchecked through Throwables.propagate.
                throw Throwables.propagate(tCause);
            }
        } catch (InterruptedException ex) {
            throw Throwables.propagate(ex);
        }

        // A completed await always yields a response object, so this is true whenever the settings
        // check succeeded.
        return locationSettingsResponse != null;
    }


    // Builds the descriptor table for GetTypeInfo. Each block creates a ScriptDescriptor with a
    // name and starting state, declares parameters with a name, a type code and a flag, and stores
    // it under the lower-cased name. The table holds parameter metadata only; which Java method
    // runs is decided separately by the switch in Invoke.
    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature>  result = new Hashtable<String, MethodSignature> ();
        ScriptDescriptor item;

        {
            // The Template parameter lines up with the fourth value msgBox accepts, a data object
            // or a string.
            item = new ScriptDescriptor ("MsgBox", StateConstants.firstState);
            item.addParameter("MessageText", 1, true);
            item.addParameter("Caption", 1, true);
            item.addParameter("Options", 3, true);
            item.addParameter("Template", 8, true);
            result.put (item.getName().toLowerCase(Locale.US), item);

        }

        {
            // MsgBoxEx shares msgBox's branch in Invoke, so both names accept the same argument
            // forms at run time.
            item = new ScriptDescriptor ("MsgBoxEx", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            item.addParameter("Caption", 1, false);
            item.addParameter("Options", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // ShowToast lists one text parameter, while showToast also accepts data objects,
            // collections and option objects in that position.
            item = new ScriptDescriptor ("ShowToast", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Confirm", StateConstants.firstState);
            item.addParameter("Text", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Prompt", StateConstants.firstState);
            item.addParameter("Text", 1, false);
            item.addParameter("DefaultText", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowSnackbar", StateConstants.firstState);
            item.addParameter("Object", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("HideSnackbar", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetNotificationLed", StateConstants.firstState);
            item.addParameter("LedColor", 1, false);
            item.addParameter("OnDuration", 1, false);
            item.addParameter("OffDuration", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // ShowNotification lists five parameters; showNotification itself also takes a single
            // configuration object or up to six positional values.
            item = new ScriptDescriptor ("ShowNotification", StateConstants.firstState);
            item.addParameter("ID", 1, false);
            item.addParameter("Title", 1, false);
            item.addParameter("Text", 1, false);
            item.addParameter("XoneDataObject", 1, true);
            item.addParameter("sNodeToExecute", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("AreNotificationsBlocked", StateConstants.firstState);
            item.addParameter("channel", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowNotificationChannelSettings", StateConstants.firstState);
            item.addParameter("channel", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowNotificationSettings", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("DismissNotification", StateConstants.firstState);
            item.addParameter("ID", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // RecognizeSpeech's two entries are the data object and the property that receives the
            // recognized text in recognizeSpeech's data-object form.
            item = new ScriptDescriptor ("RecognizeSpeech", StateConstants.firstState);
            item.addParameter("dataobject", 8, false);
            item.addParameter("targetproperty", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Speak", StateConstants.firstState);
            item.addParameter("language", 1, false);
            item.addParameter("text", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("IsSpeaking", StateConstants.firstState);
            item.addParameter("language", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopSpeaking", StateConstants.firstState);
            item.addParameter("language", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // IsNetworkAvailable has an entry here but no branch in Invoke, so calling it through
            // Invoke reaches the default error.
            item = new ScriptDescriptor ("IsNetworkAvailable", StateConstants.firstState);
            item.addParameter("bCheckInternet", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // CreateShortcut lists no parameters here; createShortcut reads four fixed arguments
            // plus any number of key=value extras.
            item = new ScriptDescriptor ("CreateShortcut", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("DeleteShortcut", StateConstants.firstState);
            item.addParameter("AppName", 1, false);
            item.addParameter("Caption", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("CheckGpsStatus", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // AskUserForGpsPermission lists no parameters; the optional callback object is read
            // directly by askUserForGpsPermission.
            item = new ScriptDescriptor ("AskUserForGpsPermission", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowCollection", StateConstants.firstState);
            item.addParameter("CollName", 1, false);
            item.addParameter("Options", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("OpenMenu", StateConstants.firstState);
            item.addParameter("CollName", 1, false);
            item.addParameter("Mask", 3, false);
            item.addParameter("Mode", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetInputString", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            item.addParameter("Caption", 1, false);
            item.addParameter("Options", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("MsgBoxWithSound", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            item.addParameter("Caption", 1, false);
            item.addParameter("Options", 3, false);
            item.addParameter("Sound", 1, false);
            item.addParameter("Vibrate", 1, false);
            item.addParameter("Repeat", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PlaySound", StateConstants.firstState);
            item.addParameter("Sound", 1, false);
            item.addParameter("Repeat", 3, true);
            item.addParameter("ContinuePlaying", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("playSoundAndVibrate", StateConstants.firstState);
            item.addParameter("Sound", 1, false);
            item.addParameter("Vibrate", 1, false);
            item.addParameter("Repeat", 3, false);
            item.addParameter("ContinuePlaying", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopPlaySoundAndVibrate", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopPlaySound", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Vibrate", StateConstants.firstState);
            item.addParameter("Pattern", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PlaySoundVolumen", StateConstants.firstState);
            item.addParameter("Value", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetPlaySoundVolume", StateConstants.firstState);
            item.addParameter("Value", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetSoundVolumen", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetSoundVolume", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetMaxSoundVolumen", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetMaxSoundVolume", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // StartGPS has no listed parameters, yet startGps accepts none, one options object or
            // three positional values.
            item = new ScriptDescriptor ("StartGPS", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopGPS", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartGPSV1", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopGPSV1", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartGPSV2", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopGPSV2", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // StartAudioRecord's three entries match startAudioRecord's request tag, callback name
            // and timeout in seconds.
            item = new ScriptDescriptor ("StartAudioRecord", StateConstants.firstState);
            item.addParameter("callbacknode", 1, false);
            item.addParameter("destinationproperty", 1, false);
            item.addParameter("timeout", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopAudioRecord", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowSoftwareKeyboard", StateConstants.firstState);
            item.addParameter("PropertyName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("HideSoftwareKeyboard", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowKeyboardOptions", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetLanguage", StateConstants.firstState);
            item.addParameter("language", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLanguage", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetCountryCode", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Sleep", StateConstants.firstState);
            item.addParameter("seconds", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartReplica", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopReplica", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartLive", StateConstants.firstState);
            item.addParameter("PackageName", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartWIFI", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StopWIFI", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("IsWifiEnabled", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("IsWifiConnected", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartScanner", StateConstants.firstState);
            // For StartScanner, StartPrint and EndPrint the parameters are added after the put;
            // this still works because the map stores a reference to the same descriptor object.
            result.put(item.getName().toLowerCase(Locale.US), item);
            item.addParameter ("Tipo", 1, false);
            item.addParameter ("Codigos", 1, true);
            item.addParameter ("PropObjetivo", 1, true);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocation", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationLatitude", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationLongitude", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationAltitude", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationAccuracy", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationBearing", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationSpeed", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationProvider", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetLastKnownLocationDateTime", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("QuitApp", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // Data and Mask correspond to the PIN value and the get-or-send code that
            // signDataObject reads from its two arguments.
            item = new ScriptDescriptor ("SignDataObject", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            item.addParameter("Mask", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartPrint", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
            // Added after the put, like StartScanner's parameters; the shared reference makes it
            // visible through the map.
            item.addParameter("printer", 255, true);
        }

        {
            item = new ScriptDescriptor ("EndPrint", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
            item.addParameter("Timeout", 2, false);
        }

        {
            item = new ScriptDescriptor ("PrintLine", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Print", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PrintCommand", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("LineFeed", StateConstants.firstState);
            item.addParameter("Lines", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PrintBarcode", StateConstants.firstState);
            item.addParameter("Type", 1, false);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PrintImage", StateConstants.firstState);
            item.addParameter("fileUrl", 1, false);
            item.addParameter("width", 2, false);
            item.addParameter("height", 2, false);
            item.addParameter("align", 1, false);
            item.addParameter("dither", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PrintBIDI", StateConstants.firstState);
            item.addParameter("Size", 2, false);
            item.addParameter("LV", 1, false);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("PrintPDF", StateConstants.firstState);
            item.addParameter("Path", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetFeedMode", StateConstants.firstState);
            item.addParameter("feedmode", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("UseLastPrinter", StateConstants.firstState);
            item.addParameter("sw", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            item.addParameter("InAnimation", 1, false);
            item.addParameter("InAnimationDuration", 2, false);
            item.addParameter("OutAnimation", 1, false);
            item.addParameter("OutAnimationDuration", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("HideGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ToggleGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("LockGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("UnlockGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("EnsureVisible", StateConstants.firstState);
            item.addParameter("Name", 1, false);
            item.addParameter("Type", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("OpenFile", StateConstants.firstState);
            item.addParameter("file", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("OpenUrl", StateConstants.firstState);
            item.addParameter("file", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("CanOpen", StateConstants.firstState);
            item.addParameter("url", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SendMail", StateConstants.firstState);
            item.addParameter("to", 1, false);
            item.addParameter("cc", 1, false);
            item.addParameter("subject", 1, false);
            item.addParameter("text", 1, false);
            item.addParameter("attachment", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SendSms", StateConstants.firstState);
            item.addParameter("phone", 1, false);
            item.addParameter("text", 1, false);
            item.addParameter("showSelector", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SendSmsRetryIfNetworkIsDown", StateConstants.firstState);
            item.addParameter("phone", 1, false);
            item.addParameter("text", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("MakePhoneCall", StateConstants.firstState);
            item.addParameter("phone", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("CanMakePhoneCall", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // NodeName and Delay are read by the top screen's executeActionAfterDelay, not by this
            // class.
            item = new ScriptDescriptor ("ExecuteActionAfterDelay", StateConstants.firstState);
            item.addParameter("NodeName", 1, false);
            item.addParameter("Delay", 5, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

		{
			item = new ScriptDescriptor ("MoveToBackground", StateConstants.firstState);
			result.put (item.getName().toLowerCase(Locale.US), item);
		}

		{
			item = new ScriptDescriptor ("ReturnToForeground", StateConstants.firstState);
			result.put (item.getName().toLowerCase(Locale.US), item);
		}

        {
            item = new ScriptDescriptor ("SetMaxWaitDialog", StateConstants.firstState);
            item.addParameter("max", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("UpdateWaitDialog", StateConstants.firstState);
            item.addParameter("message", 1, false);
            item.addParameter("value", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("AddCalendarItem", StateConstants.firstState);
            item.addParameter("Title", 1, false);
            item.addParameter("Description", 1, false);
            item.addParameter("Location", 1, false);
            item.addParameter("DateStart", 4, false);
            item.addParameter("DateEnd", 4, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("IsSuperuserAvailable", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("LaunchApp", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            item.addParameter("extras", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("LaunchApplication", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            item.addParameter("extras", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SaveDrawing", StateConstants.firstState);
            item.addParameter("propname", 1, false);
            item.addParameter("filename", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ClearDrawing", StateConstants.firstState);
            item.addParameter("propname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // ScanDocument takes a single options object, matching scanDocument's exact-count
            // check.
            item = new ScriptDescriptor ("ScanDocument", StateConstants.firstState);
            item.addParameter("params", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("StartCamera", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            item.addParameter("Type", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // StartSignature lists four parameters, while startSignature accepts three to six,
            // adding orientation and colour.
            item = new ScriptDescriptor ("StartSignature", StateConstants.firstState);
            item.addParameter("destinationproperty", 1, false);
            item.addParameter("maxwidth", 2, false);
            item.addParameter("maxheight", 2, false);
            item.addParameter("backgroundimage", 2, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("CaptureImage", StateConstants.firstState);
            item.addParameter("TargetPropertyName", 1, false);
            item.addParameter("CapturePropertyName", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShareData", StateConstants.firstState);
            item.addParameter("subject", 1, false);
            item.addParameter("body", 1, false);
            item.addParameter("image", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SharedData", StateConstants.firstState);
            item.addParameter("subject", 1, false);
            item.addParameter("body", 1, false);
            item.addParameter("image", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetInactivityTimer", StateConstants.firstState);
            item.addParameter("params", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("RemoveInactivityTimer", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetInactivityTime", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // Refresh's single entry covers both forms refresh accepts: one comma-separated string
            // or several names.
            item = new ScriptDescriptor ("Refresh", StateConstants.firstState);
            item.addParameter("propertiesandframes", 7, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }
        {
            item = new ScriptDescriptor ("RefreshAll", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("RefreshContentSelectedRow", StateConstants.firstState);
            item.addParameter("ContentName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("RefreshContentRow", StateConstants.firstState);
            item.addParameter("ContentName", 1, false);
            item.addParameter("Row", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("InjectJavascript", StateConstants.firstState);
            item.addParameter("WebViewPropName", 1, false);
            item.addParameter("ScriptText", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("DrawMapRoute", StateConstants.firstState);
            item.addParameter("MapPropName", 1, false);
            item.addParameter("Latitude", 5, false);
            item.addParameter("Longitude", 5, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("IsApplicationInstalled", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("IsAppInstalled", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("UninstallApplication", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("UninstallApp", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ReturnToMainMenu", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetView", StateConstants.firstState);
            item.addParameter("EditObject", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetWindow", StateConstants.firstState);
            item.addParameter("EditObject", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("GetControl", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // SourceFiles stands for every argument after the target; mergeImagesLeftToRight reads
            // them all as input images.
            item = new ScriptDescriptor ("MergeImagesLeftToRight", StateConstants.firstState);
            item.addParameter("TargetFile", 1, false);
            item.addParameter("SourceFiles", 7, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("pickFile", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            item.addParameter("Extension", 1, false);
            item.addParameter("PictureOnly", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("RefreshValue", StateConstants.firstState);
            item.addParameter("propertiesandframes", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetSelection", StateConstants.firstState);
            item.addParameter("position", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("OpenEditView", StateConstants.firstState);
            item.addParameter("EditObject", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowWaitDialog", StateConstants.firstState);
            item.addParameter("Text", 1, true);
            item.addParameter("AnimationStyle", 1, true);
            item.addParameter("Color", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("SetWaitDialogText", StateConstants.firstState);
            item.addParameter("Text", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("HideWaitDialog", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("Relayout", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptDescriptor ("ShowConsoleReplica", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Start KioskMode
        {
            item = new ScriptDescriptor ("StartKioskMode", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Stop KioskMode
        {
            item = new ScriptDescriptor ("StopKioskMode", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Restart App
        {
            item = new ScriptDescriptor ("RestartApp", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // IsOnCall
        {
            item = new ScriptDescriptor ("IsOnCall", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // MessageBoxResult
        {
            // SetMessageBoxResult's Option is the button code stored through
            // setMessageBoxButtonClick.
            item = new ScriptDescriptor ("SetMessageBoxResult", StateConstants.firstState);
            item.addParameter("Option", 2, false);

            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Garbage Collect
        {
            item = new ScriptDescriptor ("GarbageCollect", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Dump Memory
        {
            item = new ScriptDescriptor ("DumpMemory", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Is In Background
        {
            item = new ScriptDescriptor ("IsInBackground", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Is In Foreground
        {
            item = new ScriptDescriptor ("IsInForeground", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // isDeviceLocked
        {
            // Secure is listed for IsDeviceLocked although isDeviceLocked ignores its arguments.
            item = new ScriptDescriptor ("IsDeviceLocked", StateConstants.firstState);
            item.addParameter("Secure", 6, true);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // StartForegroundService
        {
            item = new ScriptDescriptor ("StartForegroundService", StateConstants.firstState);
            item.addParameter("Title", 1, true);
            item.addParameter("Text", 1, true);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // StopForegroundService
        {
            item = new ScriptDescriptor ("StopForegroundService", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // RequestAppReview
        {
            item = new ScriptDescriptor ("RequestAppReview", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // StartDrag
        {
            item = new ScriptDescriptor ("StartDrag", StateConstants.firstState);
            item.addParameter("Source", 1, false);
            item.addParameter("Data", 8, false);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Open Replica Console
        {
            item = new ScriptDescriptor ("OpenReplicaConsole", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Exit
        {
            item = new ScriptDescriptor ("Exit", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // The table is never changed after this return; Hashtable makes each lookup synchronized.
        return result;
    }

    /**
     * Elimina un enlace de pantalla de inicio
     *
     * @param oArgs Nombre de enlace y paquete que identifica al acceso directo (Opcionales. Por defecto, nombre de app)
     */
    @ScriptAllowed()
    public static boolean deleteShortcut(Object... oArgs) {
        // With no arguments the app name serves as both the shortcut name and the package
        // identifier; otherwise exactly two arguments are required and converted with
        // safeToString.
        String sShortcutName;

        String sPackageName;

        if (oArgs == null || oArgs.length == 0) {
            sShortcutName = xoneApp.get().getAppName();
            sPackageName = sShortcutName;
        } else {
            Utils.checkArgCount("DeleteShortcut", oArgs, 2);

            sShortcutName = StringUtils.safeToString(oArgs[0]);
            sPackageName = StringUtils.safeToString(oArgs[1]);
        }

        return Utils.removeShortcut(xoneApp.get(), sShortcutName, sPackageName);
    }

    // **************************************************************************************
    // MessageBox Presentation
    private synchronized int doInternalMessageBox(String sText, String sTitle, int nOptions) {
        // Shows the default message box and blocks the calling thread until a button code of zero
        // or more arrives, bIsExecuting is cleared, or the countdown runs out. synchronized keeps
        // two callers from sharing the response fields at once. The countdown drops by one per 100
        // ms tick only while the app is in the foreground, so 1000 ticks mean 100 seconds of
        // visible time however long the app stays in the background.
        int nMaxWait = 1000; // * 100 -> Wait max 100 seconds

        this.bIsExecuting = true;
        this.nResponseButton = -1;

        try {
            String sViewName = "##DEFAULT##";
            // The view name '##DEFAULT##' picks the default box, and null and 0 fill the trailing
            // slots, so this overload shows no custom button texts.
            getApp().showMessageBox(nOptions, sTitle, sText, sViewName, null, 0);

            while ((this.nResponseButton < 0) && (this.bIsExecuting) && (nMaxWait > 0)) {
                Thread.sleep(100);
                nMaxWait = getApp().isAppInForeground() ? (nMaxWait - 1) : nMaxWait;
            }
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        } finally {
            this.bIsExecuting = false;
        }

        // Still -1 after a timeout or after bIsExecuting was cleared from elsewhere; confirm
        // treats anything other than 1 or 2 as an error.
        return this.nResponseButton;
    }

    // Applies the configuration to the shared SoundManager singleton, then starts playback and
    // vibration; a later stopPlaySound releases that same singleton. Always returns true, so
    // scripts learn of failures only through exceptions.
    private boolean doInternalPlaySoundAndVibrate(SoundConfig oSoundConfig) {
        SoundManager soundManager = SoundManager.getInstance();
        soundManager.applyConfig(oSoundConfig);
        soundManager.play();
        soundManager.vibrate();
        return true;
    }

    // Starts a fixed component class inside the given package in a new task, which is required
    // because the app object is not an activity. A missing package or component is logged and
    // ignored, so startLive still reports success.
    private static void doLaunchLiveInternal(String packageName) {
        xoneApp app = getApp();
        final Intent intent = new Intent();
        intent.setClassName(packageName, "com.pelvera.live.services.CheckServiceStatus");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        try {
            app.startActivity(intent);
        } catch (Exception e) {
            Utils.logLine("XOneAndroidFramework", "Exception when trying to launch XOneLive in package " + packageName
                    + ". Suppressing exception.");
        }
    }

    // Runs the photo or video capture at once when CAMERA is already granted, otherwise requests
    // it with a rationale and runs the same capture from the permission callback. The photo flag
    // is tested first, so with both flags set only a photo starts and with neither nothing does.
    // The remaining values are handed positionally to startPhotoIntent or startVideoIntent.
    private static void doStartCameraPermissionCheck(
            final XoneBaseActivity parent,
            final boolean isFrontCamera,
            final boolean isCapturePhoto,
            final boolean isCaptureVideo,
            final int width,
            final int height,
            final int nQuality,
            final int quality,
            final int nMaxDuration,
            final Object oOnError, final Object oOnEvent,
            final IXoneObject focusControl) {
        if (PermissionsManager.isSingleGranted(getApp(), Manifest.permission.CAMERA)) {
            if (isCapturePhoto) {
                startPhotoIntent(parent, isFrontCamera, width, height, nQuality, quality, oOnError, oOnEvent, focusControl);
            } else if (isCaptureVideo) {
                startVideoIntent(parent, isFrontCamera, oOnError, oOnEvent, focusControl, nMaxDuration, width);
            }
        } else {
            // Request code 8003 tags this permission request; the callback captures every argument
            // so the capture starts with the same settings after the user answers.
            new PermissionRequest.Builder()
                    .setShowRationale(true)
                    .setRequestCode(8003)
                    .setMessage(getApp().getString(StringRes.permission_group_camera_msg))
                    .setCallback(permissions -> {
                        if (isCapturePhoto) {
                            startPhotoIntent(parent, isFrontCamera, width, height, nQuality, quality, oOnError, oOnEvent, focusControl);
                        } else if (isCaptureVideo) {
                            startVideoIntent(parent, isFrontCamera, oOnError, oOnEvent, focusControl, nMaxDuration, width);
                        }
                    })
                    .setPermissions(Manifest.permission.CAMERA)
                    .build()
                    .request(parent);
        }
    }

    /**
     * Busca aplicaciones en el terminal que respondan a la definicion de XOneLive
     *
     * @return Lista de String con el nombre de paquete de cada una de las aplicaciones encontradas
     * o lista vacia si no encuentra ninguna aplicacion
     */
    public static List<String> findXOneLiveApps(Context context) {
        // GET_META_DATA makes the package manager fill applicationInfo.metaData; without it the
        // 'isXOneLive' flag could not be read. A package is kept only when the key exists and is
        // boolean true, so a flag set to false is skipped.
        final List<PackageInfo> appsInstalled = context.getApplicationContext().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        final List<String> xoneLivePackages = new ArrayList<>();
        for (final PackageInfo p : appsInstalled) {
            if (p.applicationInfo == null) {
                continue;
            }

            final Bundle meta = p.applicationInfo.metaData;
            if (meta == null) {
                continue;
            }

            if (!meta.containsKey("isXOneLive") || !meta.getBoolean("isXOneLive")) {
                continue;
            }

            xoneLivePackages.add(p.packageName);
        }

        return xoneLivePackages;
    }

    private static ActivityManager getActivityManager() {
        return (ActivityManager) getService(Context.ACTIVITY_SERVICE);
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) getService(Context.ALARM_SERVICE);
    }

    private static xoneApp getApp() {
        return xoneApp.get();
    }

    /**
     * Returns the app data used by the runtime.
     *
     * @return Instance of local app data.
     */
    private static IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) getService(Context.AUDIO_SERVICE);
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getService(Context.CONNECTIVITY_SERVICE);
    }

    // Looks the control up by its id string in the last edit view through findViewById2. The cast
    // to T is unchecked, so a type mismatch surfaces as ClassCastException where the caller uses
    // the result; null means no edit view or no such control.
    private <T extends View> T getControlInternal(String sControlId) {
        XoneBaseActivity oActivity = xoneApp.get().getLastEditView();

        if (oActivity == null) {
            return null;
        } else {
            return (T) oActivity.findViewById2(sControlId);
        }
    }

    // Finds a drawing canvas by view tag under the current activity's content root. The activity
    // is cast to XoneBaseActivity, so another activity type throws ClassCastException; null comes
    // back when there is no activity, no content view or no view with that tag.
    private static DrawingCanvas getGestureProperty(final String controlName) {
        final Activity parent = (XoneBaseActivity) getApp().getCurrentActivity();
        if (parent == null) {
            return null;
        }

        final View view = parent.findViewById(android.R.id.content);
        if (view == null) {
            return null;
        }

        return (DrawingCanvas) view.findViewWithTag(controlName);
    }

    // Returns 'latitude,longitude' from the newest cached fix of the best enabled provider, e.g.
    // '40.41,-3.70'; it never requests a new fix. Every failure path, from missing fine-location
    // permission through no enabled provider, no cached fix or an exception, yields '0,0'. The
    // getLastKnownLocation methods below repeat these steps and return one field each.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static String getLastKnownLocation() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
                return "0,0";
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            // NO_REQUIREMENT together with enabledOnly=true lets getBestProvider pick any enabled
            // provider; an empty answer means none is enabled.
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return "0,0";
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return "0,0";
            }

            return oLocation.getLatitude() + "," + oLocation.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
            return "0,0";
        }
    }

    // Same lookup as getLastKnownLocation; returns the fix's accuracy radius in metres, or 0 when
    // no fix is available.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static float getLastKnownLocationAccuracy() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationAccuracy(): Location permissions are not granted yet. Returning 0");
                return 0.0f;
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return 0.0f;
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return 0.0f;
            }

            return oLocation.getAccuracy();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    // Altitude in metres; Location itself reports 0.0 when a fix carries no altitude, so 0 here
    // can mean either no fix or no altitude data.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static double getLastKnownLocationAltitude() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationAltitude(): Location permissions are not granted yet. Returning 0");
                return 0.0;
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return 0.0;
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return 0.0;
            }

            return oLocation.getAltitude();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    // Bearing in degrees from the cached fix; 0 both for a fix without bearing and for every
    // failure path.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static float getLastKnownLocationBearing() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationBearing(): Location permissions are not granted yet. Returning 0");
                return 0.0f;
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return 0.0f;
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return 0.0f;
            }

            return oLocation.getBearing();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    // Formats the fix time, epoch milliseconds, as 'yyyy-MM-dd HH:mm:ss' in the device's default
    // time zone with US digits, so a fix at 2:05:09 in the afternoon ends in 14:05:09. Failures
    // give an empty string rather than a zero.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static String getLastKnownLocationDateTime() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationDateTime(): Location permissions are not granted yet. Returning 0");
                return "";
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return "";
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return "";
            }

            final Calendar oCalendar = new GregorianCalendar();
            oCalendar.setTimeInMillis(oLocation.getTime());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(oCalendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Degrees in the range -90 to 90 from the cached fix; 0.0 on every failure path.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static double getLastKnownLocationLatitude() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
                return 0.0;
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return 0.0;
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return 0.0;
            }

            return oLocation.getLatitude();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    // Degrees in the range -180 to 180 from the cached fix; 0.0 on every failure path.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static double getLastKnownLocationLongitude() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationLongitude(): Location permissions are not granted yet. Returning 0");
                return 0.0;
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return 0.0;
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return 0.0;
            }

            return oLocation.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    // The provider name recorded on the cached fix, such as 'gps' or 'network'; an empty string on
    // failure.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static String getLastKnownLocationProvider() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationProvider(): Location permissions are not granted yet. Returning 0");
                return "";
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return "";
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return "";
            }

            return oLocation.getProvider();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Speed in metres per second from the cached fix; 0 when it carries no speed or on failure.
    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static float getLastKnownLocationSpeed() {
        try {
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationSpeed(): Location permissions are not granted yet. Returning 0");
                return 0.0f;
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return 0.0f;
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return 0.0f;
            }

            return oLocation.getSpeed();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) getService(Context.LOCATION_SERVICE);
    }

    // Builds a detached edit frame showing a data object, which showToast uses to render an object
    // as a toast view. It takes the owner collection's layout, view number 1 of it, and the page
    // holding the first visible property; each missing piece throws. Size limits come from the
    // last edit view when it is an XoneBaseActivity, else from the app, and the layout is built at
    // once so the frame is ready to display.
    private static EditFramePage getNewEditFramePage(IXoneObject oObj) {
        if (oObj == null) {
            throw new IllegalArgumentException("Data object cannot be null");
        }

        FragmentActivity activity = xoneApp.get().getLastEditView();
        if (activity == null) {
            throw new IllegalArgumentException("Cannot find last edit view");
        }

        IXoneCollection oCollection = oObj.getOwnerCollection();
        final EditFramePage oFrame = new EditFramePage(activity);
        ViewLayout oView1 = oCollection.getViewLayout();
        if (oView1 == null) {
            throw new IllegalStateException("Cannot obtain view layout for content " + oCollection.getName());
        }

        ViewLayout oView = oView1.getView(1);
        final List<String> oProperties = oView.getContent().getVisibleProperties();

        if (oProperties.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + oCollection.getName() + " does not have visible properties");
        }

        // The first visible property decides which page is shown, so only that page's controls
        // appear in the frame.
        PageSource oPage = ViewLayout.getPage(oView.getContent().getProperty(oProperties.get(0)));

        int width, height;

        if (activity instanceof XoneBaseActivity) {
            XoneBaseActivity base = (XoneBaseActivity) activity;

            width = base.getMaxScreenWidth();
            height = base.getMaxScreenHeight();
        } else {
            xoneApp app = xoneApp.get();
            width = app.getMaxScreenWidth();
            height = app.getMaxScreenHeight();
        }

        // WRAP_CONTENT for both sizes lets the toast shrink to the page content; the other numbers
        // go to EditFramePage.initialize unchanged.
        oFrame.initialize(oPage,
                null,
                oObj,
                oPage.isHidden(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                width, height,
                1,
                100, 100);

        oFrame.buildLayout();
        return oFrame;
    }

    private static PackageManager getPackageManager() {
        return getApp().getPackageManager();
    }

    // Turns startPrint's first argument into a printer type string. A numeric argument is an index
    // into the root's child nodes of printer.xml in the app path, and that node's lower-cased
    // 'type' attribute is returned: '1' with three printer nodes gives the second node's type.
    // null comes back for no argument, no file, no root, an index past the end or an empty
    // attribute. A non-numeric argument fails parseInt and is returned as given.
    private static String getPrinterType(Object[] oArgs) {
        if (oArgs == null || oArgs.length == 0) {
            return null;
        }

        String sPrinter = StringUtils.safeToString(oArgs[0]);

        try {
            int nIndex = Integer.parseInt(sPrinter);
            String sFileName = getAppData().getAppPath() + "/printer.xml";
            File oFile = new File(sFileName);

            if (oFile.exists() == false) {
                return null;
            }

            XmlDocument oDoc = XmlDocument.create();
            // The stream is closed in finally whether or not the XML loads.
            final FileInputStream oInput = new FileInputStream(sFileName);
            try {
                oDoc.load(xoneApp.get(), getAppData().getAppPath(), oInput, false);
            } finally {
                Utils.closeQuietly(oInput);
            }

            XmlNode oRoot = oDoc.getRootNode();
            if (oRoot == null) {
                return null;
            }

            XmlNodeList oNodes = oRoot.getChildNodes();
            if (nIndex >= oNodes.count()) {
                return null;
            }

            XmlNode oNode = oNodes.get(nIndex);
            String sType = oNode.getAttribute("type");

            if (TextUtils.isEmpty(sType)) {
                return null;
            }

            return sType.toLowerCase(Locale.US);
        } catch (Exception ignored) {
        }

        // Reached only when something in the try threw, most often parseInt on a non-numeric name,
        // so the raw text becomes the printer type.
        return sPrinter;
    }

    // Casts the app data object to ScriptEnvironment; Invoke's error path, getScope and
    // GetPropertyManager all rely on this cast.
    private ScriptEnvironment getScriptRuntime() {
        return (ScriptEnvironment) getAppData();
    }

    // Reads the script global 'self' so callbacks run against the object whose script made the
    // call; null when there is no global scope or 'self' is not a data object.
    private IXoneObject getSelfObject() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return null;
        }

        final Object oSelf = scope.get("self");
        return oSelf instanceof IXoneObject ? (IXoneObject) oSelf : null;
    }

    // Throws instead of returning null, so callers such as getLocationManager use the result
    // unchecked; the unchecked cast relies on each caller passing the matching service constant.
    private static <T> T getService(String sServiceName) {
        final Object oResult = xoneApp.get().getSystemService(sServiceName);
        if (oResult == null) {
            throw new NullPointerException("Cannot obtain service " + sServiceName);
        }

        return (T) oResult;
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getService(Context.TELEPHONY_SERVICE);
    }

    // Chooses where camera and video captures are written. Shared storage under xone/tmpfolder is
    // used only when the target SDK or the device is below Android 10 and both storage permissions
    // pass hasAllManifestPermissions; every other case uses the app's cache directory. If the
    // shared folder neither exists nor can be created an IOException is thrown, with a
    // permission-specific message when it is not writable.
    public static File getTempFolder(Context context) {
        final Context appContext = context.getApplicationContext();

        if (Utils.getTargetSdkVersion(appContext) < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (PermissionsManager.hasAllManifestPermissions(appContext, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final File file = new File(Environment.getExternalStorageDirectory(), "xone/tmpfolder");
                if (file.exists() || file.mkdirs()) {
                    return file;
                }

                if (!file.canWrite()) {
                    throw Throwables.throwIo("Cannot create directory " + file.getAbsolutePath() + ", write permission for this folder is not granted");
                }

                throw Throwables.throwIo("Cannot create directory " + file.getAbsolutePath());
            }
        }

        return appContext.getCacheDir();
    }

    private Vibrator getVibrator() {
        return (Vibrator) getService(Context.VIBRATOR_SERVICE);
    }

    // Resolves a phone number to a contact-data row id for a video-call entry. PhoneLookup finds
    // the first contact matching the number; that contact's Data rows are scanned for the first
    // whose MIME type equals the video-call type below, and its _ID is returned. null means no
    // contact, no such row or a failed query; both cursors are closed in finally blocks even on
    // early returns.
    private static Long getWhatsAppContactIdUsingNumber(Context context, String number) {
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        final Cursor c = context.getContentResolver().query(uri, null, null, null, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    final long id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID));
                    final String[] contractData = new String[]{Long.toString(id)};
                    final Cursor dataCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = ? ", contractData, null);

                    if (dataCursor != null) {
                        try {
                            String contact_mimType = null;
                            Long contact_id = null;
                            while (dataCursor.moveToNext()) {
                                contact_mimType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                                if (contact_mimType.equals("vnd.android.cursor.item/vnd.com.whatsapp.video.call")) {
                                    contact_id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
                                    break;
                                }
                            }

                            return contact_id;
                        } finally {
                            dataCursor.close();
                        }
                    } else {
                        return null;
                    }
                }
            } finally {
                c.close();
            }
        }

        return null;
    }

    private static WifiManager getWifiManager() {
        return (WifiManager) getService(Context.WIFI_SERVICE);
    }

    // Returns false both when the named canvas is missing and when it holds no drawing, so scripts
    // cannot tell the two apart.
    @ScriptAllowed()
    public static boolean hasDrawing(Object... oArgs) {
        Utils.checkArgsPresent("HasDrawing", oArgs);
        Utils.checkArgCount("HasDrawing", oArgs, 1);

        final String controlName = StringUtils.safeToString(oArgs[0]);
        final DrawingCanvas property = getGestureProperty(controlName);
        if (property == null) {
            return false;
        }

        return property.hasDrawing();
    }

    // Queues the script callback as a JavascriptTask run serially in the background, so this
    // returns before the callback executes; the extra values become the callback's arguments.
    private static void invokeCallback(IXoneObject parent, Object callback, Object... oEventParams) {
        final JavascriptTask task = new JavascriptTask(getApp(), parent, false, callback, oEventParams);
        task.runSeriallyAsyncTask();
    }

    // getLockTaskModeState arrived in API 23 and also reports screen pinning; earlier versions
    // only offer the boolean isInLockTaskMode.
    private static boolean isAppInLockTaskMode() {
        final ActivityManager manager = getActivityManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else {
            return manager.isInLockTaskMode();
        }
    }

    /**
     * Comprueba si la aplicacion indicada como parametro esta instalada en el terminal
     *
     * @param oArgs Nombre de paquete a comprobar (por ejemplo 'com.pelvera.android.framework')
     *
     * @return 0 si la aplicacion esta instalada, -1 si no lo esta.
     */
    @ScriptAllowed()
    public static int isAppInstalled(Object... oArgs) {
        // getApplicationInfo throws NameNotFoundException for an unknown package, which becomes
        // -1; flag 0 asks for no extra data.
        Utils.checkArgsPresent("IsAppInstalled", oArgs);
        Utils.checkArgCount("IsAppInstalled", oArgs, 1);

        String sPackage = StringUtils.safeToString(oArgs[0]);

        try {
            getPackageManager().getApplicationInfo(sPackage, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return -1;
    }

    /**
     * Comprueba si la aplicacion indicada como parametro esta instalada en el terminal
     *
     * @param oArgs Nombre de paquete a comprobar (por ejemplo 'com.pelvera.android.framework')
     *
     * @return 0 si la aplicacion esta instalada, -1 si no lo esta.
     */
    @ScriptAllowed()
    @Deprecated()
    public static int isApplicationInstalled(Object... oArgs) {
        // Delegates unchanged, so both names share the 0 and -1 results.
        return isAppInstalled(oArgs);
    }

    private static boolean isGooglePlayServicesAvailable() {
        // 0 means the services are available
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(xoneApp.get()) == 0;
    }

    // A cheap remote call used as a liveness probe: DeadObjectException means the server process
    // died while the stub was still held, and startPrint then rebinds.
    private boolean isPrintServiceDead(XonePrint oPrint) {
        try {
            oPrint.getVersion();
        } catch (DeadObjectException exception) {
            exception.printStackTrace();
            return true;
        }

        return false;
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it. The return
    // type only lets callers write "throw rethrowUnchecked(t)".
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler wants no throws
        // clause, and the erased cast leaves the original throwable untouched at run time.
        throw (T) t;
    }

    // Every print method calls this first. A missing print server package becomes an IOException
    // carrying a localized message, thrown undeclared through rethrowUnchecked.
    private static void isPrinterServerInstalled() {
        try {
            try {
                getPackageManager().getPackageInfo("com.pelvera.print.server", 0);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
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
        // Wraps the sender in a request so the ActivityResultLauncher the caller registered can
        // start it and receive its result.
        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(intentSender).build();
        activityResultLauncher.launch(intentSenderRequest);
    }

    // Runs on the UI thread when OK is pressed. Any non-null string ends prompt's wait loop, so an
    // empty entry reaches the script as '' rather than null.
    private void onPromptConfirmed(EditText editText, DialogInterface dialogInterface, int which) {
        sResultAux = editText.getText().toString();
        if (TextUtils.isEmpty(sResultAux)) sResultAux = "";
        dialogInterface.dismiss();
    }

    // The sentinel is non-null so the waiting loop ends; prompt turns it into null before
    // returning.
    private void onPromptCancelled(DialogInterface dialogInterface, int which) {
        sResultAux = "##CANCELLED##";
        dialogInterface.dismiss();
    }

    // Builds prompt's one-field dialog and must run on the UI thread, which prompt ensures through
    // runOnUiThread. The first argument is the message and, when exactly two are given, the second
    // pre-fills the field. setCancelable(false) leaves only the two buttons to close it, so the
    // waiting loop receives a value unless the activity goes away.
    private void showPromptDialog(Activity activity, Object[] objArr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        EditText editText = new EditText(activity);

        builder.setTitle("");
        String sMessage = StringUtils.asString(objArr[0]);
        if (objArr.length == 2) {
            editText.setText(StringUtils.asString(objArr[1]));
        }
        builder.setMessage(sMessage);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setMaxLines(1);
        // Consume the enter key so the single-line input is not changed by it
        editText.setOnKeyListener((view, keyCode, keyEvent) -> {
            return keyCode == KeyEvent.KEYCODE_ENTER;
        });
        builder.setView(editText);
        builder.setPositiveButton(StringIds.ok, (dialogInterface, which) -> onPromptConfirmed(editText, dialogInterface, which));
        builder.setNegativeButton(StringIds.cancel, (dialogInterface, which) -> onPromptCancelled(dialogInterface, which));
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Permission-callback adapter: the granted set is ignored and GPS starts with the original
    // script arguments.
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
        // Starts another installed app by package name. Accepts an object with packageName, extras
        // and delay, or a package name plus an optional 'key=value;key=value' string. With a
        // positive delay the launch happens on a new thread after sleeping and true returns at
        // once; otherwise it starts from the last edit view for a result, or from the app context
        // when no edit view exists. Failures, a missing package included, are rethrown unchecked.
        try {
            Utils.checkArgsPresent("LaunchApp", objArr);
            Utils.checkArgRange("LaunchApp", objArr, 1, 2);

            Utils.logLine("XOneAndroidFramework", "Invoking XoneGlobalUI.launchApp()");

            String name = null;
            int delay = 0;
            BaseBundle extras = null;

            Object obj = objArr[0];
            if (obj instanceof NativeObject) {
                NativeObject aObj = (NativeObject) obj;
                name = ScriptUtils.getStringOr(aObj, "packageName", "");
                NativeObject aExtras = ScriptUtils.getScriptObjectOr(aObj, "extras", null);
                if (aExtras != null) {
                    extras = ScriptUtils.toBundle(aExtras);
                }
                delay = ScriptUtils.getIntOr(aObj, "delay", 0);
            } else {
                name = StringUtils.asStringOr(obj, "");
                if (objArr.length >= 2) {
                    String sAuxExtra = StringUtils.asString(objArr[1]);
                    // Example: 'user=x;mode=2' gives extras user→'x' and mode→'2'; 'a=1=2' splits
                    // into three parts and throws; an empty string adds nothing.
                    String[] sAuxExtraArr = sAuxExtra.split(";");
                    String[] keyValue;
                    if (!TextUtils.isEmpty(sAuxExtra)) {
                        for (String pair : sAuxExtraArr) {
                            keyValue = pair.split("=");
                            if (keyValue.length != 2) {
                                throw new IllegalArgumentException("LaunchApp(): Error parsing extra");
                            }
                            if (extras == null) extras = new Bundle();
                            extras.putString(keyValue[0], keyValue[1]);
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("LaunchApp(): Empty package name argument");
            }

            // getLaunchIntentForPackage gives null when the package has no launcher activity or is
            // not visible, which is reported as NameNotFoundException.
            Intent intent = getPackageManager().getLaunchIntentForPackage(name);
            if (intent == null) {
                throw new android.content.pm.PackageManager.NameNotFoundException("LaunchApp(): Application " + name + " is not installed");
            }

            if (isAppInLockTaskMode()) {
                // In lock task mode one flag bit is masked off the launch intent with 0xefffffff
                // before starting it; all other flags stay set.
                intent.setFlags(intent.getFlags() & 0xefffffff);
            }

            // Values are copied with getString, so an extra that the script bundle stored as a
            // non-String type arrives as null.
            if (extras != null) {
                Set<String> setKeys = extras.keySet();
                for (String key : setKeys) {
                    intent.putExtra(key, extras.getString(key));
                }
            }

            if (delay > 0) {
                final Intent intentTmp = intent;
                final int delayTmp = delay;
                // The delayed launch runs on its own thread so the script is not blocked;
                // exceptions there are only printed and never reach the script.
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
                // Started for a result under a fixed request code, so the edit view's result
                // handling can recognise the return.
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
        // Same as launchApp, kept under a second script name.
        return launchApp(objArr);
    }

    // Opens a URI with a VIEW intent restricted to one package, used for .gltf models by openUrl
    // and openFile. A current activity is required; if that package is not installed,
    // startActivity throws ActivityNotFoundException.
    private static void launchSceneViewerIntent(String sUri) {
        Context context = getApp().getCurrentActivity();
        if (context == null) {
            throw new NullPointerException("Cannot find activity");
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(sUri));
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
        // Turns the document scanner's activity result into script callbacks. On RESULT_OK each
        // page image and the optional PDF are copied into targetDirectory with the 'scan_' prefix,
        // renamed by appending .jpg or .pdf, and the success callback receives the list of new
        // file names, not full paths. A missing result or page list, or any exception while
        // copying, goes to the failure callback with a message; RESULT_CANCELED calls the cancel
        // callback with no arguments and any other code calls it with a text.
        int resultCode = result.getResultCode();
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    GmsDocumentScanningResult scanningResult = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
                    if (scanningResult == null) {
                        invokeCallback(object, objAddrFailed, "Empty scan result");
                        return;
                    }

                    // Pages are handled before the PDF, so page files always precede the PDF file
                    // in the success list.
                    List<GmsDocumentScanningResult.Page> listPages = scanningResult.getPages();
                    if (listPages == null) {
                        invokeCallback(object, objAddrFailed, "Empty page list result");
                        return;
                    }

                    xoneApp aApp = getApp();
                    List<String> results = new ArrayList<>();
                    for (GmsDocumentScanningResult.Page aaResults : listPages) {
                        File aAux = FileUtils.copyUriToFile(aApp, aaResults.getImageUri(), targetDirectory, false, "scan_");
                        File aAux2 = new File(aAux.getAbsolutePath() + ".jpg");
                        boolean rename = aAux.renameTo(aAux2);
                        // renameTo reports failure by returning false, so the IOException is
                        // raised here; 'prefix' only shapes the message, e.g. 'ScanDocument():
                        // Cannot rename file …'.
                        if (!rename) {
                            throw new IOException(prefix + "(): Cannot rename file " + aAux.getAbsolutePath());
                        }
                        results.add(aAux2.getName());
                    }

                    GmsDocumentScanningResult.Pdf pdfResult = scanningResult.getPdf();
                    if (pdfResult != null) {
                        File aAux = FileUtils.copyUriToFile(aApp, pdfResult.getUri(), targetDirectory, false, "scan_");
                        File aAux2 = new File(aAux.getAbsolutePath() + ".pdf");
                        boolean rename = aAux.renameTo(aAux2);
                        if (!rename) {
                            throw new IOException(prefix + "(): Cannot rename file " + aAux.getAbsolutePath());
                        }
                        results.add(aAux2.getName());
                    }

                    // The Java list is converted to a script array so the callback can index the
                    // names directly.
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
                invokeCallback(object, objCancel, "Unknown result code: " + resultCode);
                break;
        }
    }

    // Unbinds but leaves connPrinter and remotePrintService as they are; bindPrinterServer later
    // decides from them whether a new connection object is needed.
    private void releaseService() {
        if (connPrinter != null) {
            xoneApp.getContext().unbindService(connPrinter);
            Utils.logLine("XOneAndroidFramework", "releaseService()");
        } else {
            Utils.logLine("XOneAndroidFramework", "Cannot unbind - service not bound");
        }
    }

    // Precondition for every print call after startPrint: the start flag must be set and the stub
    // present, or an IllegalStateException with a Spanish message is thrown. endPrint clears the
    // flag, so calls after it fail here until the next startPrint.
    private void isPrinterServerBinded() {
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
        // Takes a canvas tag and an optional file name. A count other than one or two fails
        // through checkArgCount; a given name must be non-empty, while omitting it passes null and
        // leaves the file choice to DrawingCanvas.saveDrawing. Returns false when the canvas is
        // not found.
        Utils.checkArgsPresent("SaveDrawing", objArr);
        if (objArr.length != 1 && objArr.length != 2) {
            Utils.checkArgCount("SaveDrawing", objArr, 1);
        }

        String name = StringUtils.asString(objArr[0]);
        String fileName = null;
        if (objArr.length == 2) {
            fileName = StringUtils.asString(objArr[1]);
            if (TextUtils.isEmpty(fileName)) {
                throw new NullPointerException("SaveDrawing(): sFileName == null");
            }
        }

        DrawingCanvas aDrawingCanvas = getGestureProperty(name);
        if (aDrawingCanvas == null) {
            return false;
        }

        return aDrawingCanvas.saveDrawing(fileName);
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
            if (firstArg instanceof NativeObject) {
                NativeObject aObj = (NativeObject) firstArg;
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
            // An empty cc is left off the intent instead of being sent as one empty address.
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
            aIntent.setType("message/rfc822");

            xoneApp aApp = xoneApp.getInstance();
            String sLocalPath = aApp.getLocalPath();
            String sGlobalPath = aApp.getGlobalPath();

            // One attachment keeps ACTION_SEND with a single stream URI; two or more switch to
            // ACTION_SEND_MULTIPLE with an ArrayList of URIs, the form that action reads. Each
            // path is resolved against the local then global path and must exist, else
            // FileNotFoundException is thrown.
            if (!TextUtils.isEmpty(attachments)) {
                File aAux = null;
                String[] sAuxAttachments = attachments.split(";");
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

            // The type is set once more after the attachment branch; the chooser wraps the final
            // intent so the user picks the mail app.
            aIntent.setType("message/rfc822");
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
        // SMS sending lives in the runtime object registered as 'smsservice'; this only forwards
        // the script arguments to its 'send' method and returns that result.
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
        // Forwards to the same service's 'sendRetry' method instead of 'send'.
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
        // Current name for the same forwarding that sendSMS performs.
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
        // Current name for the 'sendRetry' forwarding.
        if (aConn == null) throw new NullPointerException("smsObject == null");

        return aConn.Invoke("sendRetry", CallContext.Method, objArr);
    }

    // Shows the overlay directly when already on the main thread; otherwise hands the same work to
    // TaskExecutors.submitRunnable.
    private static void showConfirmationOverlay(Activity activity, CharSequence charSequence, int time, String sAnimation) {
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
        // Animation type, duration in milliseconds and message are all set before showOn attaches
        // the overlay to the activity.
        ConfirmationOverlay globalConfirmation = new ConfirmationOverlay();
        globalConfirmation.setType(toConfirmationOverlayAnimation(sAnimation));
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
        // Blocks the calling thread for a number of seconds, fractions allowed: 1.5 becomes 1500
        // ms and 0.0004 becomes 0 ms after the long cast but still returns true. Zero or negative
        // values return false without sleeping; interruption is rethrown unchecked.
        try {
            Utils.checkArgsPresent("Sleep", objArr);
            Utils.checkArgCount("Sleep", objArr, 1);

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
        // With no argument, this app itself is launched when it is flagged as a live app;
        // otherwise every package found by findXOneLiveApps is launched in turn, and false means
        // none exist. With one argument that package alone is launched, and an empty name is
        // rejected.
        Utils.checkArgRange("StartLive", objArr, 0, 1);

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
        // Creates a unique temporary JPEG and stores the pending capture state on the activity
        // before asking a camera app to write there; the activity's REQUEST_PHOTO result handling
        // reads that state back. With useCameraActivity the intent targets the app's own
        // CameraActivity instead of an external camera app.
        File aTempDir = getTempFolder(baseActivity);
        File aTempFile = new File(aTempDir, "ph_" + UUID.randomUUID().toString() + ".jpg");

        baseActivity.setDataFile(aTempFile);
        baseActivity.setPendingResult(pendResult);
        baseActivity.setSavedState(savedState);
        baseActivity.setPendingObject(pendObject);
        baseActivity.setSelectedPage(selectedPage);
        baseActivity.setLastPosition(lastPosition);
        baseActivity.setPhotoWidth(width);
        baseActivity.setPhotoHeight(height);

        // EXTRA_OUTPUT tells the camera where to save the full-size picture; the URI from
        // Utils.getFileUri is the form handed to the other app.
        Uri outputUri = Utils.getFileUri(getApp(), aTempFile);

        Intent aTakePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (useCameraActivity)
            aTakePicIntent.setClass(getApp(), CameraActivity.class);

        aTakePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        aTakePicIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        // On API 21 and below the output URI is also set as ClipData with read and write grant
        // flags so the camera app is allowed to write to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            aTakePicIntent.setClipData(ClipData.newRawUri("", outputUri));
            aTakePicIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            aTakePicIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            // No app able to handle image capture becomes a LocalizedException carrying the
            // noCameraApp message.
            baseActivity.startActivityForResult(aTakePicIntent, XoneBaseActivity.REQUEST_PHOTO);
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
        // Returns whatever Utils.startReplicator reports, with 'FrameworkGlobalUI' as the caller
        // tag and no extra data.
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
        // Starts barcode scanning in one of three ways. An object argument on one specific
        // manufacturer and model hands its mode and 'onCodeScanned' callback to the hardware
        // scanner receiver; other devices start the camera scanner with codeType, scanRectangle
        // and confirmPicture options and that callback. A string argument names a target property
        // instead, with an optional third argument as scanner type, a scan rectangle and no
        // picture confirmation.
        try {
            Utils.checkArgsPresent("StartScanner", objArr);
            Utils.checkArgRange("StartScanner", objArr, 1, 3);

            Object firstArg = objArr[0];
            if (firstArg instanceof NativeObject) {
                NativeObject aObj = (NativeObject) firstArg;
                String scanode = ScriptUtils.getStringOr(aObj, "mode", "manual");
                String readId = ScriptUtils.getStringOr(aObj, "type", "");
                Object objFailed = aObj.get("onCodeScanned");

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;

                // Both comparisons are exact and case-sensitive on Build.MANUFACTURER and
                // Build.MODEL, so any other value for either takes the camera path.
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

    // Launches the signature screen for REQUEST_SIGNATURE with its options as extras; the
    // background image travels as a path string only when present, and orientation and colour may
    // be null.
    private static void startSignIntent(Activity activity, long time, int width, int height, File backgroundImage,
                                        String screenOrientation, String color) {
        Intent aSignIntent = new Intent(activity, XoneSignActivity.class);
        aSignIntent.setAction("android.intent.action.MAIN");
        aSignIntent.putExtra("screen-orientation", screenOrientation);
        aSignIntent.putExtra("interval", time);
        aSignIntent.putExtra("file-maxwidth", width);
        aSignIntent.putExtra("file-maxheight", height);
        if (backgroundImage != null) {
            aSignIntent.putExtra("imgbk", backgroundImage.toString());
        }
        aSignIntent.putExtra("stroke-color", color);
        activity.startActivityForResult(aSignIntent, XoneBaseActivity.REQUEST_SIGNATURE);
    }

    /**
     * Start signature.
     *
     * @param objArr the obj arr
     * @return the int
     */

    @ScriptAllowed
    public static int startSignature(Object... objArr) {
        // Opens signature capture for a property of the last edit view's data object. Arguments:
        // property name, maximum width and height, then optional background image path, screen
        // orientation and stroke colour. The property must exist on the object; its name is stored
        // on the activity so the returned signature can be written to it. The interval passed on
        // is fixed at 120000 ms.
        Utils.checkArgsPresent("StartSignature", objArr);
        Utils.checkArgRange("StartSignature", objArr, 3, 6);

        xoneApp aApp = xoneApp.getInstance();
        XoneBaseActivity activity = aApp.getLastEditView();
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
                // An empty background path is ignored; a non-empty one that resolves to null
                // throws, so the path is never silently dropped.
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
        if (!aDataObj.FieldExists(fieldName)) {
            throw new IllegalArgumentException("StartSignature(): Error, property " + fieldName + " does not exist");
        }
        activity.setSignatureField(fieldName);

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
        // Same pattern as startPhotoIntent with a .3gp temporary file and REQUEST_VIDEO.
        // durationLimit and sizeLimit are added as the platform extras only when positive, so 0 or
        // -1 leaves the camera app's own limits.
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
        aTakeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            aTakeVideoIntent.setClipData(ClipData.newRawUri("", outputUri));
            aTakeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            aTakeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        if (durationLimit > 0) {
            aTakeVideoIntent.putExtra("android.intent.extra.durationLimit", durationLimit);
        }
        if (sizeLimit > 0) {
            aTakeVideoIntent.putExtra("android.intent.extra.sizeLimit", sizeLimit);
        }

        try {
            actBase.startActivityForResult(aTakeVideoIntent, XoneBaseActivity.REQUEST_VIDEO);
        } catch (ActivityNotFoundException e) {
            throw new LocalizedException(StringIds.noCameraApp);
        }
    }

    /**
     * Starts a WhatsApp video call with the contact that has the given phone number.
     *
     * @return false if there is no active window or no WhatsApp contact for the number
     */
    @ScriptAllowed
    public static boolean startWhatsAppVideoCall(Object... args) {
        // Needs a last edit view to start from and a contact data row from
        // getWhatsAppContactIdUsingNumber; either missing yields false. The intent views that data
        // row with the video-call MIME type and is limited to one package, so startActivity throws
        // when that package is absent.
        Utils.checkArgumentCount("StartWhatsAppVideoCall", args, 1);

        String phoneNumber = StringUtils.toStringSafe(args[0]);
        if (TextUtils.isEmpty(phoneNumber)) throw new IllegalArgumentException("StartWhatsAppVideoCall(): Empty phone number");

        xoneApp app = xoneApp.get();
        XoneBaseActivity lastEditView = app.getLastEditView();
        if (lastEditView == null) {
            return false;
        }

        Long contactId = getWhatsAppContactIdUsingNumber(app, phoneNumber);
        if (contactId == null) {
            return false;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + contactId), "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
        intent.setPackage("com.whatsapp");
        lastEditView.startActivity(intent);
        return true;
    }

    @ScriptAllowed
    public static boolean stopReplica() {
        // Sends a broadcast carrying the replica stop action; the result only says whether Utils
        // sent it.
        return Utils.sendBroadcastAction(getApp(), "FrameworkGlobalUI", "com.pelvera.android.framework.replica.stop", null);
    }

    // Maps the script's animation names to the integer types setType takes; an empty or unknown
    // name gets the same value as 'success'.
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
     * Values of type NativeDate go through JsConversions. Everything else is left to CalendarUtils.
     */
    private static Calendar toDate(Object value) {
        // A null value fails the instanceof test and goes to CalendarUtils, whose result decides
        // whether addCalendarItem reports an empty date.
        if (value instanceof org.mozilla.javascript.Scriptable && "Date".equals(((org.mozilla.javascript.Scriptable) value).getClassName())) {
            return JsConversions.toCalendar((org.mozilla.javascript.Scriptable) value);
        }

        return CalendarUtils.toCalendar(value);
    }

    /**
     * Opens the system dialog to uninstall the given package.
     */
    @ScriptAllowed
    public static int uninstallApp(Object... args) {
        // The 'package:' URI names which app the system uninstall screen shows, e.g.
        // 'package:org.example'; FLAG_ACTIVITY_NEW_TASK is required because the start uses the
        // application context. Returns 0 once the request is sent, not after removal.
        Utils.checkNullArguments("UninstallApp", args);
        Utils.checkArgumentCount("UninstallApp", args, 1);

        Uri packageUri = Uri.parse("package:" + StringUtils.toStringSafe(args[0]));
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.getContext().startActivity(intent);
        return 0;
    }

    @ScriptAllowed
    @Deprecated
    public static int uninstallApplication(Object... args) {
        // Old name, delegating unchanged.
        return uninstallApp(args);
    }

    @Override // com.pelvera.interfaces.IRuntimeObject
    public MethodSignature GetTypeInfo (final String MethodName) {
        // Locale.US keeps lower-casing stable under locales such as Turkish, where 'I' would
        // otherwise become a dotless i and miss the table keys. Unknown names return null.
        final String strLowerMethodName = MethodName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(strLowerMethodName)) {
            return mapTypeInfo.get(strLowerMethodName);
        }

        return null;
    }

    @Override // com.pelvera.interfaces.IRuntimeObject
    public Object Invoke (String MethodName, CallContext cc, Object[] args) {
        // Dispatches a script call by lower-cased name to the matching method; several names share
        // a branch as aliases, such as msgbox and msgboxex. Arguments pass through unchanged, so
        // each method does its own count and type checks. Names missing from the switch, public
        // methods like showdatepicker or getwindowstack among them, reach the default and raise
        // SourceParseException with the script's current line.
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
            case "setmessageboxresult" -> result = setMessageBoxResult(args);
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
            default -> throw new SourceParseException("Function/Method/Property '" + MethodName + "' not implemented.", -1, getScriptRuntime().getCurrentLine());
        }

        return result;
    }

    /**
     * Añade un item al calendario de Android
     */
    @ScriptAllowed
    public long addCalendarItem(Object... args) {
        // Adds a calendar event through CalendarHelper and returns its long result. Takes one
        // object with title, description, location, startDate and endDate, or five positional
        // values in that order; dates may be script Date objects or anything CalendarUtils
        // converts. Both dates are required, and the event is stored as not all-day with the alarm
        // flag set.
        Utils.checkNullArguments("AddCalendarItem", args);
        Utils.checkArgumentCountRange("AddCalendarItem", args, 1, 5);

        String title, description, location;
        Calendar startDate, endDate;

        final Object argument0 = args[0];

        if (argument0 instanceof NativeObject obj) {
            title = ScriptUtils.getStringOr(obj, "title", "");
            description = ScriptUtils.getStringOr(obj, "description", "");
            location = ScriptUtils.getStringOr(obj, "location", "");
            startDate = ScriptUtils.getCalendar(obj, "startDate", null);
            endDate = ScriptUtils.getCalendar(obj, "endDate", null);
        } else {
            title = StringUtils.toStringSafe(argument0);
            // The positional form reads five indexes, so fewer than five arguments raise an index
            // error before any date check.
            description = StringUtils.toStringSafe(args[1]);
            location = StringUtils.toStringSafe(args[2]);
            startDate = toDate(args[3]);
            endDate = toDate(args[4]);
        }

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

        return CalendarHelper.addEvent(getApp(), calendarData);
    }

    /**
     * Check if notifications are blocked
     *
     * @return true if notifications are blocked
     */
    @ScriptAllowed
    public boolean areNotificationsBlocked(Object... args) {
        // Reports whether notifications are blocked, in levels. Before API 24 it always answers
        // false; if notifications are off for the whole app it answers true; below API 28 it then
        // stops with false. From API 28 it checks the channel group found for the given id,
        // otherwise the group of the first channel that belongs to one; no group at all means
        // false.
        Utils.checkArgumentCountRange("AreNotificationsBlocked", args, 0, 1);
        final String strGroupId = Utils.getStringArgument(args, 0, "");

        final int iSdkVersion = android.os.Build.VERSION.SDK_INT;

        if (iSdkVersion < android.os.Build.VERSION_CODES.N) {
            return false;
        }

        // areNotificationsEnabled exists from API 24, which is why older devices returned before
        // this point.
        NotificationManager notificationManager = xoneApp.getNotificationManager();
        if (!notificationManager.areNotificationsEnabled()) return true;
        if (iSdkVersion < android.os.Build.VERSION_CODES.P) return false;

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
        // Old capitalisation, delegating unchanged.
        return askUserForGpsPermission(args);
    }

    /**
     * Ask the user to enable GPS on the Android Apps
     */
    @ScriptAllowed
    public int askUserForGpsPermission(Object... args) {
        // Asks the user to turn location on. An optional object may supply onEnabled and onDenied
        // callbacks, used only by the in-app Play Services dialog path. When that path cannot be
        // used, the first settings screen that resolves is opened: location source settings, then
        // a setup-wizard security screen, then plain security settings, without callbacks. Always
        // returns 0.
        NativeObject callback = null;
        Object successCall = null, errorCall = null;

        Object cbPrm = Utils.getArgument(args, 0, null);
        if (cbPrm instanceof NativeObject) {
            callback = (NativeObject) cbPrm;
            successCall = ScriptUtils.getRaw(callback, "onEnabled");
            errorCall = ScriptUtils.getRaw(callback, "onDenied");
        }
        if(askUserForGpsPermissionGoogle(successCall, errorCall))
            return 0;

        Intent intent = null;
        Context context = xoneApp.get();

        intent = IntentUtils.resolveIntent(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent == null) {
            intent = IntentUtils.resolveIntent(context, "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        }

        if (intent == null) {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        // NEW_TASK is needed because the start uses the application context, not an activity.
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
        // Three checks must all pass: the device has telephony, the SIM is READY, and the last
        // service state seen by ServiceStateListener is IN_SERVICE. Each failure logs its reason
        // with the status code; an exception, for example when no service state is known yet, also
        // gives false.
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Utils.log("XOneAndroidFramework", "canMakePhoneCall(): Device does not have phone capabilities");
                return false;
            }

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
        // Answers whether some installed activity would handle VIEW for the value, without
        // launching anything.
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

        // An existing local path becomes a shareable file URI, text with a scheme is used as data,
        // and anything else is taken as a MIME type, so 'image/png' asks whether any app views PNG
        // images.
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

        return intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Captures an image through the active window.
     */
    @ScriptAllowed
    public String captureImage(Object... args) {
        // Delegates to the last edit view with the raw arguments and returns its string; with no
        // edit view it throws instead of returning a code.
        XoneBaseActivity lastEditView;

        lastEditView = getApp().getLastEditView();

        if (lastEditView != null) {
            return lastEditView.captureImage(args);
        }

        throw new NullPointerException("No active window found");

    }

    /**
     * Shows a confirmation message box.
     * @return true if the message box returned 1, false if it returned 2
     */
    @ScriptAllowed
    public boolean confirm(Object... args) {
        // Shows a three-argument message box with the question, an empty second text and options
        // value 1, then maps the pressed button: 1 to true, 2 to false. A timed-out box leaves -1,
        // which lands in the default branch and throws.
        Utils.checkNullArguments("confirm", args);
        Utils.checkArgumentCount("confirm", args, 1);

        String question = StringUtils.toStringSafe(args[0]);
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
        // Releases the shared speech recognizer; any arguments are ignored.
        SpeechRecognizerManager.getInstance().release();
    }

    /**
     * Dismisses the notification with the given identifier.
     *
     * @param args Array with notification identifier
     */
    @ScriptAllowed
    public int dismissNotification(Object... args) {
        // Cancels by the same integer id that showNotification received; an unknown id is passed
        // to NotificationHelper.cancel all the same.
        Utils.checkNullArguments("DismissNotification", args);
        Utils.checkArgumentCount("DismissNotification", args, 1);

        int iId = ValueConverter.toInt(args[0]);
        NotificationHelper.getInstance().cancel(iId);
        return 0;
    }

    /**
     * Método interno para llamar a StartGPS
     */
    public boolean doInternalStartGps (final Object[] args) {
        // Starts location tracking once permission is settled. Without arguments the defaults are
        // an empty provider, 30000 ms minimum time and 0 minimum distance. A single script object
        // goes whole to startGpsFromOptions; any other form goes through checkArgumentCount with 3
        // and is read as provider, minimum time in ms and minimum distance. Always returns true.
        String provider = "";
        long msMinTime = 30000L;
        int msMinDistance = 0;

        if (args != null && args.length > 0) {
            Utils.checkNullArguments("StartGPS", args);

            if (args.length == 1 && args[0] instanceof NativeObject) {
                xoneApp.get().startGpsFromOptions((NativeObject) args[0]);
                return true;

            } else {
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
        // Forwards to the last edit view; with none it throws instead of returning a code.
        XoneBaseActivity lastEditView = xoneApp.get().getLastEditView();

        if (lastEditView != null) {
            return lastEditView.drawMapRoute(args);
        }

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
        // Writes an HPROF heap dump to a path resolved against the app name and path.
        // dumpHprofData throws IOException, which @SneakyThrows lets escape undeclared; the
        // process pauses while the dump is written.
        Utils.checkNullArguments("DumpMemory", args);
        Utils.checkArgumentCount("DumpMemory", args, 1);

        final String filePath = StringUtils.toStringSafe(args[0]);
        if (TextUtils.isEmpty(filePath)) throw new IllegalArgumentException("DumpMemory(): Empty file path argument");

        final xoneApp app = getApp();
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
        // Waits for the printer and always unbinds. The first argument is in seconds and becomes
        // 100 ms rounds when multiplied by 10: 5 gives 50 rounds, about 5 seconds. 0, missing or
        // non-numeric gives 1000 rounds, about 100 seconds, and -1 waits without limit. Results: 0
        // connected, -2 not connected in time, -3 the service returned a message.
        int attemps = 0;

        isPrinterServerInstalled();
        isPrinterServerBinded();
        // Cleared before waiting, so any later print call fails isPrinterServerBinded until
        // startPrint runs again, even when this wait fails.
        bWasStartPrintInvoked = false;

        try {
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

            // For -1 the counter starts at -2 and is never incremented, so -2 < -1 holds until the
            // printer connects or reports a message.
            if (attemps == 0) {
                attemps = 1000;
            } else {
                if (attemps == -1) {
                    iCounter = -2;
                }
            }

            if (remotePrintService != null) {
                // flush is called once, before the polling starts.
                remotePrintService.flush();

                while(iCounter < attemps) {
                    if (remotePrintService.isConnected()) {
                        break;
                    }

                    // While the service reports ready the counter resets to zero, so a ready
                    // printer that has not yet connected keeps extending the wait.
                    if (remotePrintService.isReady() && attemps != -1) {
                        iCounter = 0;
                    }

                    // A non-empty getVersion result is handled as a message from the service: its
                    // buffer is cleared, the text logged and -3 returned.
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
            // Runs on every return and exception path, -1, -2 and -3 included.
            releaseService();
        }
    }

    @ScriptAllowed
    public int ensureVisible(Object... args) {
        // Posts message 1009 with 'name' and 'type' to the top screen's handler, so the work runs
        // on that handler's thread after this returns 0; -1 when no screen is on top.
        Utils.checkArgsPresent("EnsureVisible", args);
        Utils.checkArgCount("EnsureVisible", args, 2);

        String collectionName = StringUtils.asString(args[0]);
        String propertyName = StringUtils.asString(args[1]);
        final ActivityHost2 act = (ActivityHost2) getApp().getTopScreen();
        if (act != null) {
            final Message msg = act.getHandler().obtainMessage();
            Bundle data = new Bundle();
            data.putString("name", collectionName);
            data.putString("type", propertyName);
            msg.setData(data);
            msg.what = 1009;

            act.getHandler().sendMessage(msg);
            return 0;
        }

        return -1;
    }

    /**
     * Schedules action for execution
     */
    @ScriptAllowed
    public int executeActionAfterDelay(Object... args) {
        // The top screen reads the node name and delay from the arguments and does the scheduling;
        // -1 when no screen is on top.
        ActivityHost2 host = (ActivityHost2) getApp().getTopScreen();
        if (host != null) {
            return host.executeActionAfterDelay(args);
        } else {
            return -1;
        }
    }

    @ScriptAllowed
    public boolean exit() {
        // Asks the top screen, cast to XoneBaseActivity, to close through its own exit; false when
        // there is no screen.
        xoneApp current = xoneApp.getCurrent();
        XoneBaseActivity act = (XoneBaseActivity)current.getTopScreen();
        if (act != null)
            return act.exit();
        else
            return false;
    }

    /**
     * Forces execution of garbage collector
     *
     * @return always returns {@code true}
     */
    @ScriptAllowed
    public boolean garbageCollect() {
        // System.gc is only a request; the runtime may skip or delay the collection.
        System.gc();
        return true;
    }

    @ScriptAllowed
    public NativeArray getAvailableSpeakLanguages() throws InterruptedException {
        // Tests every locale the JVM knows against the TTS engine and collects ISO 639-2
        // three-letter codes. The HashSet drops duplicates from regional variants, such as two
        // English locales giving one 'eng', so the array order is unspecified.
        Locale[] locales = Locale.getAvailableLocales();
        HashSet<String> languages = new HashSet<>();
        for (Locale locale: locales) {
            if (locale != null) {
                if (TtsManager.isLocaleAvailable(locale)) {
                    String isoLanguage = locale.getISO3Language();
                    if (!TextUtils.isEmpty(isoLanguage)) {
                        languages.add(isoLanguage);
                    }
                }
            }
        }

        return new NativeArray(languages.toArray(new String[0]));
    }

    @ScriptAllowed
    public <T extends View> T getControl(Object... args) {
        // Returns the control with a script-given id in the last edit view, or null; an empty name
        // throws.
        Utils.checkArgsPresent("GetControl", args);
        Utils.checkArgCount("GetControl", args, 1);

        String controlName = StringUtils.asString(args[0]);
        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("GetControl(): Empty control name");
        } else {
            return getControlInternal(controlName);
        }
    }

    @ScriptAllowed
    public String getCountryCode() {
        // Country part of the default locale, e.g. 'ES' for es_ES, or '' when the locale has none.
        String country = Locale.getDefault().getCountry();
        if (country == null) {
            country = "";
        }
        return country;
    }

    @Override
    public String getDefaultMethod() {
        // This object has no default method, signalled by an empty name.
        return "";
    }

    @ScriptAllowed
    public long getInactivityTime() {
        // Milliseconds since the app last recorded an interaction: a last interaction 45 seconds
        // ago gives 45000. -1 when none has been recorded.
        final xoneApp current = xoneApp.getCurrent();
        final Calendar calendar = current.getLastInteraction();
        if (calendar == null) {
            return -1;
        }

        long lastInteraction = calendar.getTimeInMillis();
        return Calendar.getInstance().getTimeInMillis() - lastInteraction;
    }

    @ScriptAllowed
    public String getLanguage() {
        // Reads the language through the main entry when one exists, else through the app context;
        // null becomes ''.
        final xoneApp current = xoneApp.getCurrent();
        final mainEntry myMain = current.getMainEntry();

        final String language = LocalizationUtils.getCurrentLanguage(myMain != null ? myMain : current);
        return language == null ? "" : language;
    }

    @ScriptAllowed
    public int getMaxSoundVolume() {
        // Maximum index of the music stream, the same stream setPlaySoundVolume changes, so
        // scripts can scale values to it.
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    @ScriptAllowed
    @Deprecated
    public int getMaxSoundVolumen() {
        return getMaxSoundVolume();
    }

    // Lets dialog code read the pending or last answer; -1 while a box is waiting.
    public int getMessageBoxResponseButton() {
        return nResponseButton;
    }

    @Override
    public String getName() {
        // The name scripts use for this object; every script that refers to it depends on this
        // exact string.
        return "UserInterface";
    }

    @Override
    public ScriptStack getScope() {
        // Exposes the script runtime's stack; depends on the same ScriptEnvironment cast as
        // getScriptRuntime.
        return getScriptRuntime().getStack();
    }

    @ScriptAllowed
    public int getSoundVolume() {
        // Current index of the music stream, between 0 and getMaxSoundVolume.
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @ScriptAllowed
    @Deprecated
    public int getSoundVolumen() {
        return getSoundVolume();
    }

    @ScriptAllowed
    public Object getView(Object... args) {
        // With no argument or a null first argument, returns the top screen. A data object returns
        // its controller when one exists, else the view found for it; any other type gives null.
        final xoneApp app = xoneApp.getCurrent();
        if (args == null || args.length == 0) {
            return app.getTopScreen();
        } else {
            if (args[0] != null) {
                if (args[0] instanceof IXoneObject) {
                    IXoneObject object = (IXoneObject) args[0];
                    ActivityHost2 controllerFor = app.getControllerFor(object);
                    if (controllerFor != null) {
                        return controllerFor;
                    } else {
                        return app.getViewFor(object);
                    }
                }
            } else {
                return app.getTopScreen();
            }
        }

        return null;
    }

    @ScriptAllowed
    public NativeArray getViewStack(Object... args) {
        // Alias returning the same filtered screen list as getWindowStack.
        return getWindowStack(args);
    }

    @ScriptAllowed
    public Object getWindow(Object... args) {
        return getView(args);
    }

    @ScriptAllowed
    public NativeArray getWindowStack(Object... args) {

        // Returns the screen stack as a script array, optionally filtered by owner collection
        // names. With no names every host is included; otherwise a host stays only when its data
        // object's collection name is in the list, so names 'Orders' and 'Clients' keep those
        // screens in stack order and drop the rest. Hosts without a data object or collection are
        // then skipped.
        List<String> collections = new ArrayList<>();

        if (null != args) {

            for (Object o : args) {

                collections.add(StringUtils.asString(o));
            }
        }

        List<ActivityHost2> hosts = xoneApp.getCurrent().getScreenStack();
        List<ActivityHost2> viewStackHosts = new ArrayList<>();
        for (ActivityHost2 host: hosts) {
            if (collections.isEmpty()) {
                viewStackHosts.add(host);
            }
            IXoneObject dataObject = host.getDataObject();
            if (dataObject != null) {
                IXoneCollection ownerCollection = dataObject.getOwnerCollection();
                if (ownerCollection != null) {
                    String ownerCollectionName = ownerCollection.getName();
                    if (!TextUtils.isEmpty(ownerCollectionName) && collections.contains(ownerCollectionName)) {
                        viewStackHosts.add(host);
                    }
                }
            }
        }

        return JsConversions.listToScriptable(viewStackHosts);
    }

    @ScriptAllowed
    public int hideGroup(Object... args) {
        // The top screen, cast to XoneBaseActivity, does the work with the raw arguments; -1 when
        // there is no screen.
        XoneBaseActivity act = (XoneBaseActivity) getApp().getTopScreen();
        if (act != null)
            return act.hideGroup(args);
        else
            return -1;
    }

    @ScriptAllowed
    public boolean hideSnackbar() {
        // The top screen is cast to EditViewHyper, so a different screen type throws
        // ClassCastException; no screen gives false.
        EditViewHyper editViewHyper = (EditViewHyper) getApp().getTopScreen();
        if (editViewHyper != null) {
            return editViewHyper.hideSnackbar();
        }

        return false;
    }

    @ScriptAllowed
    public int hideSoftwareKeyboard(Object... args) {
        // Unlike most forwarders here, a missing screen returns 0 rather than -1, treated as
        // nothing to hide.
        ActivityHost2 host = (ActivityHost2) xoneApp.getCurrent().getTopScreen();
        if (host != null) {
            return host.hideSoftwareKeyboard(args);
        } else {
            return 0;
        }
    }

    @ScriptAllowed
    public int hideWaitDialog() {
        // Returns 0 after asking the top screen to hide its dialog, -1 when there is no screen.
        XoneBaseActivity act = (XoneBaseActivity)xoneApp.getCurrent().getTopScreen();
        if (act != null) {
            act.hideWaitDialog();
            return 0;
        } else {
            return -1;
        }
    }

    @ScriptAllowed
    public int injectJavascript(Object... args) {
        // Throws when no screen exists, unlike hideGroup's -1.
        XoneBaseActivity act = (XoneBaseActivity) xoneApp.getCurrent().getTopScreen();

        if (act != null) {
            return act.injectJavascript(args);
        } else {
            throw new NullPointerException("InjectJavascript(): Cannot find activity");
        }
    }

    @ScriptAllowed
    public boolean isDeviceLocked(Object... args) {
        // Arguments, the Secure flag from the type table included, are ignored;
        // Utils.isDeviceLocked decides alone.
        return Utils.isDeviceLocked(getApp());
    }

    @ScriptAllowed
    public boolean isInBackground() {
        // Reads the app's own background-state flag instead of querying the system.
        return xoneApp.getCurrent().isInBackgroundState();
    }

    @ScriptAllowed
    public boolean isInForeground() {
        // Reads the app's own foreground-state flag; both flags are kept by the app object.
        return xoneApp.getCurrent().isInForegroundState();
    }

    @ScriptAllowed
    public boolean isOnCall() {
        // Only MODE_IN_CALL counts; MODE_IN_COMMUNICATION, used by VoIP calls, returns false.
        return getAudioManager().getMode() == AudioManager.MODE_IN_CALL;
    }

    @ScriptAllowed
    public boolean isSpeaking(Object... args) {
        // The single argument is the identifier TtsManager tracks, listed as language in the type
        // table.
        Utils.checkArgsPresent("IsSpeaking", args);
        Utils.checkArgCount("IsSpeaking", args, 1);

        String uid = StringUtils.asString(args[0]);
        return TtsManager.isSpeaking(uid);
    }

    @ScriptAllowed
    public int isSuperuserAvailable() {
        // Inverted numeric sense: 0 when Utils.isRooted is true, 1 otherwise.
        return Utils.isRooted(getApp()) ? 0 : 1;
    }

    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public boolean isWifiConnected() {
        // Looks only at the active network: true when its type is Wi-Fi, so a Wi-Fi link that is
        // not the default network reports false.
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    @SuppressLint("WifiManagerLeak")
    @ScriptAllowed
    public int isWifiEnabled() {
        // 1 or 0 rather than a boolean, telling whether the Wi-Fi radio is switched on, connected
        // or not.
        if (getWifiManager().isWifiEnabled()) {
            return 1;
        } else {
            return 0;
        }
    }

    @ScriptAllowed
    public int lineFeed(Object... args){
        // Checks the server, then passes the line count to the remote service's setFontSize call;
        // a remote failure is printed and returns -1.
        Utils.checkArgsPresent("LineFeed", args);
        Utils.checkArgCount("LineFeed", args, 1);

        isPrinterServerInstalled();
        isPrinterServerBinded();
        int lines = ValueConverter.toInt(args[0]);
        try{
            remotePrintService.setFontSize(lines);
        } catch (Exception e){
            e.printStackTrace();
            return  -1;
        }

        return 0;
    }

    @ScriptAllowed
    public int lockGroup(Object... args) {
        // -1 without a top screen; otherwise the screen's own result.
        XoneBaseActivity act = (XoneBaseActivity) getApp().getTopScreen();
        if (act != null)
            return act.lockGroup(args);
        else
            return -1;

    }

    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public boolean makePhoneCall(Object... args) {
        // Takes a number, or an object with number and withPermission. ACTION_CALL, which dials
        // directly, is used when CALL_PHONE is granted or withPermission is true; otherwise
        // ACTION_DIAL opens the dialer with the number filled in. Starts from the main entry and
        // records the number through xoneApp.recordCall.
        Utils.checkArgsPresent("MakePhoneCall", args);
        Utils.checkArgCount("MakePhoneCall", args, 1);

        boolean withPermission = false;

        String phoneNumber;
        Object potentialPhoneNumber = args[0];
        if (potentialPhoneNumber instanceof NativeObject) {
            NativeObject scriptObject = (NativeObject)potentialPhoneNumber;
            phoneNumber = ScriptUtils.getStringOr(scriptObject, "number", "");
            withPermission = ScriptUtils.getBoolean(scriptObject, "withPermission", false);
        } else {
            phoneNumber = StringUtils.asString(potentialPhoneNumber);
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("MakePhoneCall(): Empty phone number");
        } else {
            // In Android, the # symbol needs to be url-encoded to avoid breaking the phone URI
            phoneNumber = phoneNumber.replace("#", "%23");

            final Uri call = Uri.parse("tel:" + phoneNumber);
            xoneApp app = xoneApp.getCurrent();
            boolean permissionGranted = PermissionsManager.isSingleGranted(app, Manifest.permission.CALL_PHONE);
            // With withPermission true but CALL_PHONE not granted, starting ACTION_CALL raises
            // SecurityException.
            String mode = permissionGranted || withPermission ? Intent.ACTION_CALL : Intent.ACTION_DIAL;

            final Intent dialer = new Intent(mode, call);
            dialer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context mainEntry = app.getMainEntry();
            if (mainEntry == null) {
                throw new NullPointerException("MakePhoneCall(): Cannot find activity");
            } else {
                mainEntry.startActivity(dialer);
                xoneApp.recordCall(phoneNumber);
            }

            return true;
        }
    }

    @SneakyThrows
    @ScriptAllowed
    public boolean mergeImagesLeftToRight(Object... args) {
        // The first argument is the target image path; every further argument is a source image,
        // each resolved and checked to exist before stitchFrames joins them left to right in
        // argument order. A missing file throws FileNotFoundException through @SneakyThrows.
        xoneApp app = xoneApp.getCurrent();
        String destinationPath = Utils.resolveResourcePath(app, app.getVersionName(), app.getLanguage(), StringUtils.asString(args[0]), false, 1);
        if (TextUtils.isEmpty(destinationPath)) {
            throw new IllegalArgumentException("Cannot obtain target file path");
        } else {
            List<File> inputFiles = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                File localFile = Utils.getFileFromPath(app.getVersionName(), app.getLanguage(), StringUtils.asString(args[i]), false, 1);
                if (!localFile.exists()) {
                    throw new FileNotFoundException("Image " + localFile.getAbsolutePath() + " does not exist");
                }
                inputFiles.add(localFile);
            }
            File destinationFile = new File(destinationPath);
            stitchFrames(destinationFile, inputFiles);
            return true;
        }
    }

    @ScriptAllowed
    public boolean moveToBackground() {
        // Starting the HOME launcher puts this app behind it without finishing anything; NEW_TASK
        // is needed from the application context.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApp().startActivity(intent);
        return true;
    }

    @ScriptAllowed
    public int msgBox(Object... args) {
        // Shows a modal message box and returns the pressed button code. assertNotOnUiThread is
        // required because the internal overloads block while polling, which on the UI thread
        // would stop the dialog from ever answering. One argument is a data object or a message
        // string; three are caption, body and options; four go through the object message box with
        // the fourth value as message or object, the first as title and the second in its btnText
        // slot.
        Utils.checkArgsPresent("MessageBox", args);
        Utils.assertNotOnUiThread("MessageBox");

        int response = -1;

        if (args.length == 1) {
            if (args[0] != null) {
                if (args[0] instanceof IXoneObject) {
                    response = doInternalMessageBox((IXoneObject)args[0], "", "", "");
                } else if(args[0] instanceof String) {
                    response = doInternalMessageBox(null, (String)args[0],"", "");
                } else {
                    throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + args[0].getClass().getName());
                }
            } else {
                throw new IllegalArgumentException("MessageBox(): Empty parameter");
            }
        } else {
            Utils.checkArgRange("MessageBox", args, 3, 4);

            String caption = StringUtils.asString(args[0]);
            String bodyText = StringUtils.asString(args[1]);
            int iFlags = ValueConverter.toInt(args[2]);

            if (args.length == 3) {
                response = doInternalMessageBox(caption, bodyText, iFlags);
            } else {
                if (args[3] != null) {
                    if (args[3] instanceof IXoneObject) {
                        response = doInternalMessageBox((IXoneObject)args[3], "", caption, bodyText);
                    } else if(args[3] instanceof String) {
                        response = doInternalMessageBox(null, (String)args[3], caption, bodyText);
                    } else {
                        throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + args[3].getClass().getName());
                    }
                } else {
                    throw new IllegalArgumentException("MessageBox(): Empty parameter");
                }
            }
        }

        return response;
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... args) {

        Utils.checkArgsPresent("MessageBoxWithSound", args);
        // Six positional arguments are passed in order to the six-argument message box overload,
        // options third and the last three after them.
        Utils.checkArgCount("MessageBoxWithSound", args, 6);

        String caption = StringUtils.asString(args[0]);
        String bodyText = StringUtils.asString(args[1]);
        int iFlags = ValueConverter.toInt(args[2]);
        String sSoundURL = StringUtils.asString(args[3]);

        String sQuitCmd = StringUtils.asString(args[4]);
        int iQuitCode = ValueConverter.toInt(args[5]);

        return doInternalMessageBox(caption, bodyText, iFlags, sSoundURL, sQuitCmd, iQuitCode);
    }

    @ScriptAllowed
    public int openEditView(Object... args) {

        // Opens an edit screen for a data object, or for a new object created and added to the
        // named collection when a string is given. With no top screen the main entry opens it;
        // otherwise the top screen's findControlFor handles it. Either way the call waits at most
        // 2 seconds on the returned Future, ignores timeouts and failures, and returns 0.
        Utils.checkArgsPresent("OpenEditView", args);
        Utils.checkArgRange("OpenEditView", args, 1, 2);

        IXoneObject param;
        Object arg0_object = args[0];
        if (arg0_object instanceof CharSequence) {
            String collectionName = arg0_object.toString();
            IXoneCollection collection = getAppData().GetCollection(collectionName);
            param = collection.CreateObject();
            collection.AddItem(param);
        } else if(arg0_object instanceof IXoneObject) {
            param = (IXoneObject) arg0_object;
        } else {
            throw new IllegalArgumentException("OpenEditView(): Unknown parameter type");
        }

        // Optional second argument; when true the current screen reapplies the orientation of its
        // current page.
        boolean forceOrientation = Utils.getArgBoolean(args, 1, false);

        XoneBaseActivity currentScreen = (XoneBaseActivity)xoneApp.getCurrent().getTopScreen();
        if (currentScreen == null) {
            mainEntry mainEntry = xoneApp.getCurrent().getMainEntry();
            if (mainEntry == null) {
                throw new NullPointerException("OpenEditView(): Cannot find activity");
            }

            final Future<EditViewHyper> activityFuture = mainEntry.openObjectActivity(param);

            try {
                activityFuture.get(2L, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // If it failed, we'll just ignore it.
            }
        } else {
            final Future<?> resultFuture = currentScreen.findControlFor(param);
            if (forceOrientation) {
                currentScreen.setRequestedOrientation2(currentScreen.getCurrentPage());
            }
            try {
                resultFuture.get(2L, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // If it failed, we'll just ignore it.
            }
        }

        return 0;
    }

    @SneakyThrows
    @ScriptAllowed
    public int openFile(Object... args) {
        // Opens a local or downloaded file in another app. http and https URLs ending in .gltf go
        // to the 3D viewer; other network URLs are downloaded once into the app's cache folder and
        // the cached copy is reused later. The local file must exist; the MIME type comes from the
        // extension, and without one only the data URI is set.
        Utils.checkArgsPresent("OpenFile", args);
        Utils.checkArgCount("OpenFile", args, 1);

        String location = StringUtils.asString(args[0]);
        if (TextUtils.isEmpty(location)) {
            throw new IllegalArgumentException("OpenFile(): Empty path argument");
        } else {
            URL locationUrl = null;
            // Check whether the file is a network one
            try {
                locationUrl = new URL(location);
            } catch (Exception ignored) {
                // If URL parsing fails, we'll neglect the error
            }

            xoneApp app = getApp();
            File contentFile;

            if (locationUrl != null && locationUrl.getProtocol().startsWith("http")) {
                if (location.toLowerCase(Locale.US).endsWith(".gltf")) {
                    launchSceneViewerIntent(location);
                    return 0;
                }
                // If it's a network file, we need to first download it to the cache directory
                File cachedLocation = app.getFile(Utils.encodeSpecialChars("cache/" + locationUrl.getFile()));
                if (!cachedLocation.exists()) {
                    Utils.downloadFromUrl(locationUrl, cachedLocation.getAbsolutePath());
                }
                location = cachedLocation.getAbsolutePath();
            }

            contentFile = Utils.getFileFromPathStrict(app.getVersionName(), app.getLanguage(), location);

            if (!contentFile.exists()) {
                throw new FileNotFoundException("OpenFile(): File " + contentFile.getAbsolutePath() + " not found");
            }

            Context screen = getApp().getMainEntry();
            if (screen == null) {
                throw new NullPointerException("OpenFile(): Cannot find activity");
            }

            Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
            viewFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String fileExtension = Utils.getExtensionLower(contentFile.getAbsolutePath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            boolean isApk = TextUtils.equals(mimeType, "application/vnd.android.package-archive");

            Uri finalURI = Utils.getFileUri(app, contentFile);
            if (TextUtils.isEmpty(mimeType)) {
                viewFileIntent.setData(finalURI);
            } else {
                viewFileIntent.setDataAndType(finalURI, mimeType);
            }

            try {
                screen.startActivity(viewFileIntent);
            } catch (ActivityNotFoundException e) {
                if (isApk && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (!PermissionsManager.isSingleGranted(getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        throw new SecurityException("OpenFile(): External storage permission is needed to install APKs on API levels < 24");
                    }

                    File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

                    Utils.copyFile(contentFile, tempFile);
                    viewFileIntent.setDataAndType(Uri.fromFile(tempFile), mimeType);

                    screen.startActivity(viewFileIntent);
                } else {
                    throw e;
                }
            }
        }

        return 0;
    }

    @ScriptAllowed
    public int openMenu(Object... args) {
        // Three arguments, collection name, mask and mode, posted as message 300 to the app's
        // message handler. The collection must exist in the app data, or the call throws before
        // the message is sent.
        Utils.checkArgsPresent("OpenMenu", args);
        Utils.checkArgCount("OpenMenu", args, 3);

        String collectionName   = StringUtils.asString(args[0]);
        int mask                = ValueConverter.toInt(args[1]);
        int mode                = ValueConverter.toInt(args[2]);

        final Message message   = getApp().getMessageHandler().obtainMessage();
        message.what            = 300;
        Bundle data             = new Bundle();
        data.putString("collname",collectionName);
        data.putInt("mask",mask);
        data.putInt("mode",mode);
        message.setData(data);

        IXoneCollection collection = getAppData().GetCollection(collectionName);
        if (collection == null) {
            throw new IllegalArgumentException("OpenMenu(): Cannot find collection " + collectionName);
        } else {
            xoneApp current = xoneApp.getCurrent();
            final Handler messageHandler = current.getMessageHandler();
            messageHandler.sendMessage(message);
        }

        return 0;
    }

    @ScriptAllowed
    public boolean openReplicaConsole() {
        // Starts the replica console from the settings host, passing the version name as
        // 'appname'; false when there is no settings host. The host is also cast to Context to
        // build the intent.
        AppContext current = xoneApp.getCurrent();

        ActivityHost settingsHost = current.getSettings();
        if (settingsHost == null) {
            return false;
        }

        String appName = current.getVersionName();
        Context context = (Context) settingsHost;

        Intent replicaConsoleIntent = new Intent(context, ReplicaConsoleActivity.class);
        replicaConsoleIntent.setAction(Intent.ACTION_MAIN);
        replicaConsoleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        replicaConsoleIntent.putExtra("appname", appName);

        settingsHost.startActivity(replicaConsoleIntent);

        return true;
    }

    @ScriptAllowed
    public int openUrl(Object... args){
        // Opens a URL, as a custom tab when the second argument is true. Empty input returns -1
        // and .gltf links go to the 3D viewer. A plain VIEW intent is first checked with
        // resolveActivity and throws when no app can handle it. Needs the main entry; returns 0.
        Utils.checkArgsPresent("OpenUrl", args);
        Utils.checkArgRange("OpenUrl", args, 1, 2);

        String url = Utils.getArgString(args, 0, "");
        boolean openAsCustomTab = Utils.getArgBoolean(args,1,false);

        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        url = url.trim();
        if (StringUtils.startsWith(url, "https")) {
            url = StringUtils.replacePrefix(url, "https", "https");
        } else if (StringUtils.startsWith(url, "http")) {
            url = StringUtils.replacePrefix(url, "http", "http");
        }

        if (url.toLowerCase(Locale.US).endsWith(".gltf")) {
            launchSceneViewerIntent(url);
            return 0;
        }

        Context activity = getApp().getMainEntry();
        if (activity != null) {
            Uri webpage = Uri.parse(url);

            if (openAsCustomTab) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(activity, webpage);
            }
            else {

                Intent openWebIntent = new Intent();
                openWebIntent.setAction(Intent.ACTION_VIEW);
                openWebIntent.setData(webpage);

                // Make sure that there is an app who can open this URL
                PackageManager packageManager = getPackageManager();
                ComponentName component = openWebIntent.resolveActivity(packageManager);
                if (null == component){
                    throw new IllegalArgumentException("OpenUrl(): No application or component found to handle url " + url + "\nVerify that a compatible app is installed on this device.");
                }

                activity.startActivity(openWebIntent);
            }
        } else {
            throw new NullPointerException("OpenUrl(): Cannot find activity");
        }

        return 0;
    }

    @ScriptAllowed
    public int pickFile(Object... args){
        // Needs a top screen; without one a CodedException with code -92119 is thrown instead of
        // returning a code.
        ActivityHost2 currentHost2 = (ActivityHost2) xoneApp.getCurrent().getTopScreen();
        if (currentHost2 != null) {
            return currentHost2.pickFile(args);
        } else {
            throw new CodedException(-92119, "Activity not found.");
        }
    }

    @ScriptAllowed
    public boolean playSound(Object... args) {
        // Plays a sound described by an object (sound, vibrate, repeatCount, continuePlaying,
        // soundType, output) or by a file path with an optional repeat count and continue flag. A
        // path is resolved strictly and must name an existing regular file; a directory is
        // rejected.
        Utils.checkArgsPresent("PlaySound", args);
        Utils.checkArgRange("PlaySound", args, 1, 3);

        SoundConfig soundConfig = new SoundConfig();

        Object argument = args[0];
        if (argument instanceof NativeObject) {
            NativeObject scriptObject = (NativeObject)argument;
            soundConfig.addSources(ScriptUtils.getStringOr(scriptObject, "sound", ""));
            soundConfig.setVibrateTag(ScriptUtils.getStringOr(scriptObject, "vibrate", ""));
            soundConfig.setRepeatCount(ScriptUtils.getIntOr(scriptObject, "repeatCount", 0));
            soundConfig.setEnabled(ScriptUtils.getBoolean(scriptObject, "continuePlaying", false));
            soundConfig.setStreamType(ScriptUtils.getStringOr(scriptObject, "soundType", "undefined"));
            soundConfig.setOutputMode(ScriptUtils.getStringOr(scriptObject, "output", "undefined"));
        } else {
            String resourcePath = StringUtils.asString(argument);

            if (TextUtils.isEmpty(resourcePath)) {
                throw new IllegalArgumentException("PlaySound(): Empty file parameter");
            }

            File resolvedResource = Utils.getFileFromPathStrict(getApp().getVersionName(), getApp().getLanguage(), resourcePath);
            if (!resolvedResource.exists()) {
                throw new IllegalArgumentException("PlaySound(): File " + resolvedResource.getAbsolutePath() + " does not exist");
            }

            if (resolvedResource.isFile()) {
                soundConfig.addSource(resolvedResource);
            } else {
                throw new IllegalArgumentException("PlaySound(): Path " + resolvedResource.getAbsolutePath() + " is not a file");
            }

            if (args.length > 1) {
                soundConfig.setRepeatCount(ValueConverter.toInt(args[1]));
            }

            if (args.length > 2) {
                soundConfig.setEnabled(StringUtils.parseBoolean(StringUtils.asString(args[2]), false));
            }
        }

        return doInternalPlaySoundAndVibrate(soundConfig);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean playSoundAndVibrate(Object ... oParam) {
        // One argument must be a script object with the same keys playSound reads; otherwise
        // sound, vibrate tag and repeat count come from the first three positions, with an
        // optional continue flag fourth. Unlike playSound, the path goes to addSources without an
        // existence check.
        Utils.logDebug("XOneAndroidFramework","Invoking XoneGlobalUI.playSoundAndVibrate()");

        Utils.checkNullParameters("PlaySoundAndVibrate", oParam);
        Utils.checkParameterCountRange("PlaySoundAndVibrate", oParam, 1, 4);

        SoundConfig config = new SoundConfig();

        if (oParam.length == 1) {
            NativeObject jsObject = (NativeObject) oParam[0];

            config.addSources(ScriptUtils.getStringOr(jsObject,
                    "sound", ""));
            config.setVibrateTag(ScriptUtils.getStringOr(jsObject,
                    "vibrate", ""));

            config.setRepeatCount(ScriptUtils.getIntOr(jsObject,
                    "repeatCount", 0));

            config.setEnabled(ScriptUtils.getBoolean(jsObject,
                    "continuePlaying", false));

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
        // Alias for setPlaySoundVolume.
        return setPlaySoundVolume(oParam);
    }
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int print(Object ...oParam) {
        // Writes one text argument through the remote service's writeLine; -1 on a remote error, 0
        // otherwise. Like every print call it needs a successful startPrint first.
        Utils.checkNullParameters("Print", oParam);
        Utils.checkExactParameterCount("Print", oParam,1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sText   = StringUtils.toStringValue(oParam[0]);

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
        // Three arguments, an integer code, the data and a configuration string, sent to the
        // service's printQrCode call.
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
        // Four arguments: text, barcode data, width and height. A width or height that cannot be
        // converted becomes -1 before drawText is called.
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
        // One command string, sent through the service's selectPrinter call.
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
                // nextInt() returning 12345 gives '12345_TEMP'; a negative value keeps its minus
                // sign in the name.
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
            // If any of the four values fails to convert, width, height and alignment fall back to
            // 300, 300 and 'center'; the trim is read last, so in that case it stays 0.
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
            throw rethrowUnchecked(tr);
        }
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int printLine(Object ... oParam)
    {
        // One text argument, passed to the service's setEncoding call.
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
        // Resolves the path against the app's resource locations, then sends it through the
        // service's printBarcode call; any failure, resolution included, returns -1.
        Utils.checkNullParameters("PrintPDF", oParam);
        Utils.checkExactParameterCount("PrintPDF", oParam,1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String host;
        xoneApp appInstance = xoneApp.getInstance();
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
            // Shows a one-line text dialog and returns the text, '' for an empty entry, or null
            // for cancel or when no current activity exists.
            Utils.checkNullParameters("prompt", oParam);
            Utils.checkParameterCountRange("prompt", oParam, 1, 2);

            final Activity currentActivity = getApp().getCurrentActivity();
            if (currentActivity == null) {
                return null;
            }

            sResultAux 	= null;

            // The calling thread blocks in this loop until the dialog stores a non-null result in
            // sResultAux or the activity goes away, checking every 100 ms. The field is cleared first so that a value left
            // by an earlier prompt is never returned. The sentinel "##CANCELLED##" comes back to
            // the script as null.
            currentActivity.runOnUiThread(() -> showPromptDialog(currentActivity, oParam));
            // Wait until the dialog stores its result
            while (sResultAux == null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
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
            throw rethrowUnchecked(tr);
        }
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int quitApp()
    {
        // moveTaskToBack(true) sends the whole task behind other apps even from a non-root
        // activity; nothing is finished. -1 means no foreground activity.
        final Activity activity = getApp().getForegroundActivity();

        if (activity == null) {
            return -1;
        }

        activity.moveTaskToBack(true);

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int recognizeSpeech(Object ...params) {
        // Starts speech recognition in one of two modes. A data object with a property name writes
        // the recognized text into that property; a script object supplies language,
        // timeoutAfterSilence, characterLimit and callbacks, of which onRecognize and onError are
        // required. Both modes need the current activity as an ActivityHost2 and hand a
        // SpeechRecognitionHandler to the shared SpeechRecognizerManager.
        Utils.checkNullParameters("RecognizeSpeech", params);
        Utils.checkParameterCountRange("RecognizeSpeech", params, 1, 2);

        Object firstParameter = params[0];
        if (firstParameter == null) {
            throw new IllegalArgumentException("RecognizeSpeech" +
                    "(): Empty first parameter");
        }

        if (firstParameter instanceof IXoneObject) {
            // The object is cast to the concrete XoneDataObject, so another IXoneObject
            // implementation throws ClassCastException here; this form also reads a second
            // argument as the property.
            XoneDataObject xoneDataObject = (XoneDataObject) firstParameter;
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

            SpeechRecognitionHandler recognitionHandler = new SpeechRecognitionHandler(
                    editViewBase, xoneDataObject, sPropertyName, 0L, 0);
            SpeechRecognizerManager.getInstance()
                    .startListening(recognitionHandler);

            return 0;
        }

        if (firstParameter instanceof NativeObject) {
            NativeObject jsObject = (NativeObject) firstParameter;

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

            // getSelfObject supplies the object the callbacks run against; it is null when no
            // 'self' data object is defined.
            SpeechRecognitionHandler recognitionHandler = new SpeechRecognitionHandler(
                    editViewBase, getSelfObject(), sLanguage, lTimeout, iCharCount,
                    oRecognizedCallback, oErrorCallback, oReadyForSpeechCallback,
                    oBeginningOfSpeechCallback, oRmsChangedCallback, oBufferReceivedCallback,
                    oEndOfSpeechCallback, oPartialResultsCallback, oEventCallback);
            SpeechRecognizerManager.getInstance()
                    .startListening(recognitionHandler);

            return 0;
        }

        // Only IXoneObject and NativeObject first arguments are accepted.
        throw new IllegalArgumentException("RecognizeSpeech" +
                "(): Unknown parameter of type " + params[0].getClass().getSimpleName());
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean refresh(Object ...oParam)
    {
        // Marks named properties for refresh on the current screen. In FullAuto mode nothing is
        // shown, so true returns at once. One argument is a comma-separated list, several are one
        // name each, and every name loses one pair of outer quotes: "'a','b'" gives a and b, while
        // 'a, b' gives 'a' and ' b' because spaces are kept. With no names an empty set is passed.
        xoneApp app = xoneApp.getInstance();
        if (app.getExecutionMode() == ExecutionMode.FullAuto) {
            // Nothing to refresh in this execution mode
            return true;
        }

        ActivityHost2 editViewBase = (ActivityHost2) app.getCurrentActivity();
        if (editViewBase == null) {
            Utils.logDebug("XOneAndroidFramework", "XoneGlobalUI refresh(): Cannot refresh properties, no activity was found");
            return false;
        }

        // LinkedHashSet keeps first-seen order and drops repeats, so 'a,a' refreshes a once.
        Set<String> properties = new LinkedHashSet<>();
        if (oParam != null && oParam.length > 0) {
            final int length = oParam.length;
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

        editViewBase.setProgressVisible(true);

        editViewBase.setSelectedItems(properties);
        return true;
    }


    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean refreshAll(Object ...oParam)
    {
        // Same name parsing as refresh, without the FullAuto shortcut. With no names it passes
        // null without showing progress and returns false, unlike the named case, which returns
        // true.
        ActivityHost2 editViewBase = (ActivityHost2) xoneApp.getInstance().getCurrentActivity();
        if (editViewBase == null) {
            Utils.logDebug("XOneAndroidFramework", "XoneGlobalUI refreshAll(): Cannot refresh properties, no activity was found");
            return false;
        }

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
        // Throws when there is no current activity, cast to XoneBaseActivity, and otherwise
        // returns the activity's result; refreshContentSelectedRow below behaves the same.
        XoneBaseActivity currentActivity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            throw new NullPointerException("RefreshContentRow" + "(): Cannot find activity");
        }
        return currentActivity.refreshContentRow(oParam);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int refreshContentSelectedRow(Object ...oParam) {
        // Same shape as refreshContentRow, for the selected row.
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
        // -1 without a current activity, else the activity's refreshValue result.
        XoneBaseActivity editViewBase = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (editViewBase == null)
            return -1;
        return editViewBase.refreshValue(oParam);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int relayout() {
        // Asks the current screen to rebuild its layout; -1 when there is none.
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
        // Shuts down the inactivity executor, cancelling any timer armed by setInactivityTimer;
        // returns null to the script.
        TaskExecutors.shutdownInactivity();
        return null;
    }

    @SuppressWarnings({ "unused", "RedundantSuppression" })
    @ScriptAllowed
    public boolean requestAppReview(Object ...params) {
        // Only an XoneBaseActivity can show the review flow; any other or missing activity is
        // skipped silently, and true is returned in every case.
        Activity activity = getApp().getCurrentActivity();
        if (activity instanceof XoneBaseActivity) {
            XoneBaseActivity baseActivity = (XoneBaseActivity) activity;
            baseActivity.requestAppReview(params);
        }
        return true;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean restartApp() {
        // Marks the main entry as restarting and schedules it to start again three seconds later
        // through AlarmManager; it does not end the current process itself. false when there is no
        // main entry.
        xoneApp app = getApp();
        mainEntry entry = app.getMainEntry();
        if (entry == null) {
            return false;
        }

        entry.setRestarting(true);

        // Create an intent to restart the app
        Intent intent = new Intent(app, mainEntry.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier pending restart built with the same request
        // code, so repeated calls leave a single alarm.
        int alarmMgrPendingIntentFlags = Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(app,
                450224, intent, alarmMgrPendingIntentFlags);

        AlarmManager alarmMgr = getAlarmManager();
        // RTC uses wall-clock time and does not wake the device, so on a sleeping device the
        // restart waits until it wakes.
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);

        return true;
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean returnToForeground() {
        // Brings the main entry's task to the front by task id; false without a main entry.
        // moveTaskToFront needs the REORDER_TASKS permission.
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
        // Both flags go to exitToMenu as true; always returns 0.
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
        // Only the options object is read. onError and onCancelled must be present, while
        // onSuccess may be absent. The current activity must be an EditViewHyper because it
        // registers the result callback that receives the scan, and scanned files are written to
        // the app data's files path.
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

        NativeObject jsScanConfig = (NativeObject) params[0];

        allowGallery = ScriptUtils.getBoolean(jsScanConfig, "allowGallery", allowGallery);

        pageLimit = ScriptUtils.getIntOr(jsScanConfig, "pageLimit", pageLimit);

        outputJpg = ScriptUtils.getBoolean(jsScanConfig, "outputJpg", outputJpg);

        outputPdf = ScriptUtils.getBoolean(jsScanConfig, "outputPdf", outputPdf);

        scannerMode = ScriptUtils.getStringOr(jsScanConfig, "mode", scannerMode);

        onSuccessCallback = ScriptUtils.getRawOr(jsScanConfig, "onSuccess", null);
        onErrorCallback = ScriptUtils.getRawOr(jsScanConfig, "onError", null);
        onCancelledCallback = ScriptUtils.getRawOr(jsScanConfig, "onCancelled", null);

        int scannerModeInt;
        // Each mode name maps to the integer setScannerMode takes; any other name, a case variant
        // such as 'Full' included, throws.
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
        // With both output flags false the list stays empty and the check below rejects the call.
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

        GmsDocumentScannerOptions.Builder scannerBuilder = new GmsDocumentScannerOptions.Builder();

        scannerBuilder.setGalleryImportAllowed(allowGallery);
        scannerBuilder.setPageLimit(pageLimit);

        // setResultFormats takes a first format plus optional further ones, hence the two call
        // shapes.
        if (outputFormats.size() == 1) {
            scannerBuilder.setResultFormats(outputFormats.get(0));
        } else if (outputFormats.size() == 2) {
            scannerBuilder.setResultFormats(outputFormats.get(0), outputFormats.get(1));
        }

        scannerBuilder.setScannerMode(scannerModeInt);

        GmsDocumentScannerOptions documentScanConfig = scannerBuilder.build();

        final Object finalOnSuccessCallback = onSuccessCallback;
        final Object finalOnErrorCallback = onErrorCallback;
        final Object finalOnCancelledCallback = onCancelledCallback;
        simpleScannerCallback = result ->
                XoneGlobalUI.handleScanResult(selfObject, finalOnErrorCallback, targetDir,
                        "ScanDocument", finalOnSuccessCallback, finalOnCancelledCallback, result);

        // getStartScanIntent returns a Task that yields an IntentSender; the result callback is
        // registered before the task completes, so the launcher already exists when the sender
        // arrives.
        Task settingsTask = GmsDocumentScanning.getClient(documentScanConfig)
                .getStartScanIntent(scannedDocumentEvaluation);
        // The launcher is registered with the scan callback here and used only once the task
        // succeeds.
        ActivityResultLauncher launcher = scannedDocumentEvaluation.registerResultCallback(simpleScannerCallback);
        settingsTask.addOnSuccessListener(scannerIntent -> XoneGlobalUI.launchIntentSender(launcher, (IntentSender) scannerIntent));
        settingsTask.addOnFailureListener(error -> {
            error.printStackTrace();
            XoneGlobalUI.invokeCallback(selfObject, finalOnErrorCallback, Utils.getExceptionMessage(error));
        });

        // Returns null at once; results arrive later through the callbacks via handleScanResult.
        return null;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public int setFeedMode(Object ...oParam)
    {
        // One value, sent to the service's loadImage call.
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
        // A value that does not convert to a float becomes null and is rejected; otherwise it is
        // applied app-wide through applyFontFactor.
        Utils.checkExactParameterCount("SetFontFactor", oParam, 1);
        Float fValue = ValueConverter.toFloatBoxedOr(oParam[0], null);
        if (fValue == null) {
            throw new IllegalArgumentException("SetFontFactor" + "(): Empty font factor argument");
        }
        xoneApp.getInstance().applyFontFactor(fValue);
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public Object setInactivityTimer(Object ...params) {
        // Arms one inactivity timer. A timeout in milliseconds and a callback are required, and
        // zero or negative timeouts are rejected. Any previous timer is shut down first, the app
        // is marked active with now as the last activity, and an InactivityCallable, which also
        // receives the executor, is scheduled after the timeout: 60000 fires one minute after
        // arming. Returns null.
        Utils.checkNullParameters("SetInactivityTimer", params);
        Utils.checkExactParameterCount("SetInactivityTimer", params, 1);

        NativeObject jsObjectParam = (NativeObject) params[0];

        long timeoutArgument = ScriptUtils.getLong(jsObjectParam, "timeout", 0L);
        Object callbackArgument = ScriptUtils.getRawOr(jsObjectParam, "callback", null);

        if (timeoutArgument <= 0) {
            throw new IllegalArgumentException("SetInactivityTimer" + "(): Timeout argument cannot be lower than zero");
        }
        if (callbackArgument == null) {
            throw new IllegalArgumentException("SetInactivityTimer" + "(): Callback argument cannot be empty");
        }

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
        // Switches the app language and restarts at the main entry. The code is lower-cased; a
        // non-empty code becomes the default locale and the resource configuration. The code, even
        // '', is saved under 'XOneAppLanguage' in preferences named after the app using commit, so
        // it is written before the relaunch. The launch intent is redirected to mainEntry with
        // CLEAR_TOP, removing screens above it.
        Utils.checkNullParameters("SetLanguage", oParam);
        Utils.checkExactParameterCount("SetLanguage", oParam, 1);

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
        editor.commit();

        String packageName = xoneApp.getInstance().getPackageName();

        Intent intent =  getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new NullPointerException("SetLanguage" + "(): Cannot find launch intent");
        }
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
        // Sends the count as 'max' in a 1015 message to the current screen's handler; -1 without a
        // screen.
        int iCount = ValueConverter.toInt(oParam[0]);

        ActivityHost2 editViewBase = (ActivityHost2) xoneApp.getInstance().getCurrentActivity();
        if (editViewBase == null)
            return -1;

        Message msg = editViewBase.getHandler().obtainMessage();

        msg.what = 1015;

        Bundle b = new Bundle();

        b.putInt("max", iCount);

        msg.setData(b);
        editViewBase.getHandler().sendMessage(msg);

        return 0;
    }

    // Called by dialog code when a button is pressed; a value of zero or more ends the waiting
    // loop of msgBox, confirm or signDataObject.
    public void setMessageBoxButtonClick(int nCode) {
        nResponseButton = nCode;
    }

    // Same write as setMessageBoxButtonClick under a second name.
    public void setMessageBoxResponseButton(int nCode) {
        nResponseButton = nCode;
    }

    @ScriptAllowed
    public int setMessageBoxResult(Object... args) {
        Utils.checkArgsPresent("SetMessageBoxResult", args);
        Utils.checkArgCount("SetMessageBoxResult", args, 1);

        int resultCode = ValueConverter.toIntOr(args[0], 0);

        xoneApp app = xoneApp.getInstance();
        FragmentActivity activity = app.getCurrentActivity();
        if (activity == null)
            return -1;

        DialogFragment dialog = (MessageBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        if (dialog == null)
            return -1;

        dialog.dismiss();
        // The dialog is dismissed first and the code stored second, so a waiting loop wakes only
        // after the dialog was told to close.
        setMessageBoxButtonClick(resultCode);

        return 0;
    }

    // Stores the text typed into the PIN dialog; signDataObject reads it after the confirm button,
    // so it must be set before the button code.
    public void setMessageBoxText(CharSequence sData) {
        sResponseText = sData;
    }

    @ScriptAllowed
    public int setNotificationLed(Object... args) {
        // Color.parseColor accepts '#RRGGBB', '#AARRGGBB' or names such as 'red' and throws on
        // anything else; both durations must be above zero. The values are stored on
        // NotificationHelper for notifications shown later.
        Utils.checkArgsPresent("SetNotificationLed", args);
        Utils.checkArgCount("SetNotificationLed", args, 3);

        int nLedColor = Color.parseColor(StringUtils.toStringOrNull(args[0]));
        int nLedOnMilliseconds = ValueConverter.toInt(args[1]);
        int nLedOffMilliseconds = ValueConverter.toInt(args[2]);

        if (nLedOnMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed" + "(): nLedOnMilliseconds <= 0");

        if (nLedOffMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed" + "(): nLedOffMilliseconds <= 0");

        NotificationHelper helper = NotificationHelper.getInstance();
        helper.setLedColor(nLedColor);
        helper.setLedOnMs(nLedOnMilliseconds);
        helper.setLedOffMs(nLedOffMilliseconds);

        return 0;
    }

    @ScriptAllowed
    public boolean setPlaySoundVolume(Object... args) {
        // Sets the music stream volume, clamping values above the maximum: with a maximum of 15, a
        // request of 20 becomes 15. FLAG_SHOW_UI shows the system volume panel.
        Utils.checkArgsPresent("SetPlaySoundVolume", args);
        Utils.checkArgCount("SetPlaySoundVolume", args, 1);

        int streamVolume = ValueConverter.toInt(args[0]);

        AudioManager audioManager = getAudioManager();

        int streamType = AudioManager.STREAM_MUSIC;
        int maxStreamVolume = audioManager.getStreamMaxVolume(streamType);
        streamVolume = (streamVolume > maxStreamVolume ? maxStreamVolume : streamVolume);

        audioManager.setStreamVolume(streamType, streamVolume, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    @ScriptAllowed
    public void setScaleFontSize(Object... args) {
        // Only text that parses as a boolean is accepted; anything else becomes null and throws.
        Utils.checkArgCount("SetScaleFontSize", args, 1);

        Boolean scaleFontSize = StringUtils.parseBooleanObject(StringUtils.toStringOr(args[0], null), null);
        if (scaleFontSize == null)
            throw new IllegalArgumentException("SetScaleFontSize" + "(): Empty scale fontsize argument");

        xoneApp.getInstance().setFontScale(scaleFontSize);
    }

    @ScriptAllowed
    public int setSelection(Object... args) {
        // -1 without a current activity, else the activity's setSelection result.
        xoneApp app = xoneApp.getInstance();

        XoneBaseActivity activity = (XoneBaseActivity) app.getCurrentActivity();
        if (activity == null)
            return -1;

        return activity.setSelection(args);
    }

    @ScriptAllowed
    public int setWaitDialogText(Object... args) {
        // Forwards the arguments and returns 0 whatever the screen does with them; -1 only without
        // an activity.
        xoneApp app = xoneApp.getInstance();

        XoneBaseActivity activity = (XoneBaseActivity) app.getCurrentActivity();
        if (activity == null)
            return -1;

        activity.setWaitDialogText(args);
        return 0;
    }

    @ScriptAllowed
    public int shareData(Object... args) {
        Utils.checkArgsPresent("ShareData", args);
        Utils.checkArgCount("ShareData", args, 3);

        String subject = StringUtils.toStringOrNull(args[0]);
        String message = StringUtils.toStringOrNull(args[1]);
        String imagePath = StringUtils.toStringOrNull(args[2]);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        xoneApp app = getApp();

        if (TextUtils.isEmpty(imagePath) || imagePath.trim().isEmpty()) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/*");

            File imageFile = Utils.getFileFromPathFlagged(
                    app.getBasePath(), app.getRootDirectory(),
                    imagePath, false);

            if (imageFile.exists()) {
                final Uri bitmapUri = Utils.getFileUri(app, imageFile);

                intent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            }
        }

        String shareTitle = getApp().getString(StringIds.chooserTitleId);

        Activity activity = app.getForegroundActivity();
        if (activity == null)
            activity = app.getCurrentActivity();

        if (activity == null)
            activity = app.getMainEntry();

        if (activity == null)
            throw new NullPointerException("ShareData" + "(): Cannot find activity");

        activity.startActivity(
                Intent.createChooser(intent, shareTitle));

        return 0;
    }

    /**
     * @deprecated Use {@link #shareData(Object...)}
     */
    @ScriptAllowed
    @Deprecated
    public int sharedData(Object... args) {
        return shareData(args);
    }

    @ScriptAllowed
    public int showConsoleReplica() {
        // -1 without a main entry; otherwise the main entry opens its replica console.
        mainEntry activity = xoneApp.getInstance().getMainEntry();
        if (activity == null)
            return -1;

        activity.openReplicaConsole();
        return 0;
    }

    @ScriptAllowed
    public void showDatePicker(Object... args) {
        // Shows a date picker from a script object. Either targetProperty or onDateSet must be
        // given, and the callback wins when both are. Initial values default to today; title and
        // theme are optional. Building and showing the dialog happen on the UI thread, and a
        // cancelled activity skips both the dialog and the answer.
        Utils.checkArgsPresent("ShowDatePicker", args);
        Utils.checkArgCount("ShowDatePicker", args, 1);
        final NativeObject arg = (NativeObject) args[0];

        final String propertyName = ScriptUtils.getStringOrEmpty(arg, "targetProperty");
        final Object onDateSet = ScriptUtils.getRaw(arg, "onDateSet");
        if (TextUtils.isEmpty(propertyName) && (onDateSet == null))
            throw new IllegalArgumentException("ShowDatePicker" + "(): A target property or a callback function must be set");

        final String title = ScriptUtils.getStringOr(arg, "title", "");

        final XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null) throw new NullPointerException("ShowDatePicker" + "(): Cannot find activity");


        final IXoneObject selfObject = getSelfObject();
        // The callback receives year, month from 1 to 12 and day; without it the chosen date is
        // stored in the property as a Date carrying the current time of day, and the property is
        // refreshed.
        DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
            if (activity.isCancelled()) return;

            try {
                if (onDateSet != null) {
                    final AppContext appContext = (AppContext) activity.getApplicationContext();
                    Object[] dateArgs = {year, monthOfYear + 1, dayOfMonth};
                    (new JavascriptTask(appContext, selfObject, false, onDateSet, dateArgs)
                    ).runSeriallyAsyncTask();
                } else {
                    IXoneObject dataObject = activity.getDataObject();

                    if (dataObject == null) return;

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    dataObject.put(propertyName, cal.getTime());
                    activity.refresh(propertyName);
                }
            } catch (Exception e) {
                activity.logError(e);
            }
        };

        Calendar cal = Calendar.getInstance();
        int year = ScriptUtils.getIntOr(arg, "initialYear", cal.get(Calendar.YEAR));
        // Scripts use months 1 to 12 while DatePickerDialog uses 0 to 11: initialMonth 3 becomes
        // index 2, March.
        int month = ScriptUtils.getIntOr(arg, "initialMonth", cal.get(Calendar.MONTH) + 1) - 1;
        int day = ScriptUtils.getIntOr(arg, "initialDay", cal.get(Calendar.DAY_OF_MONTH));
        final String theme = ScriptUtils.getStringOr(arg, "theme", "");

        activity.runOnUiThread(() -> {
            if (activity.isCancelled()) return;

            try {
                // Theme id 0 lets the dialog use the activity's default dialog theme.
                int nThemeId = 0;
                if (!TextUtils.isEmpty(theme))
                    nThemeId = ThemeUtils.getDialogThemeId(theme);

                DatePickerDialog dialog = new DatePickerDialog(activity, nThemeId, listener, year, month, day);
                dialog.setTitle(title);
                dialog.show();
            } catch (Exception e) {
                activity.logError(e);
            }
        });
    }

    @ScriptAllowed
    public int showGroup(Object... args) {
        // -1 without a current activity, else the activity's showGroup result.
        XoneBaseActivity activity = (XoneBaseActivity) getApp().getCurrentActivity();
        if (activity == null)
            return -1;

        return activity.showGroup(args);
    }

    @ScriptAllowed
    public boolean showKeyboardOptions(Object... args) {
        // Opens the system input method picker; arguments are ignored.
        InputMethodManager imeManager = xoneApp.getInputMethodManager();
        imeManager.showInputMethodPicker();
        return true;
    }

    @ScriptAllowed
    public int showNotification(Object... args) {
        // Posts a notification from one script object or from positional values. The object form
        // supports icons, HTML text and ticker, background colour, sound, vibration, an attached
        // data object and node, parameters and action buttons, each button needing an id.
        // Positional forms take id, title and text, then either an optional image, or a data
        // object and script text, optionally preceded by a node name. Returns 0.
        Utils.checkArgsPresent("ShowNotification", args);
        Utils.checkArgRange("ShowNotification", args, 1, 6);

        final NotificationHelper helper = NotificationHelper.getInstance();
        if (args.length == 1) {
            final NativeObject arg = (NativeObject) args[0];
            final String icon = ScriptUtils.getStringOr(arg, "icon", "");
            final String largeIcon = ScriptUtils.getStringOr(arg, "largeIcon", "");
            final int id = ScriptUtils.getIntOr(arg, "id", 0);
            final String title = ScriptUtils.getStringOr(arg, "title", "");
            final String textHtml = ScriptUtils.getStringOr(arg, "textHtml", "");
            // A non-empty textHtml wins over text, and Html.fromHtml turns its markup into styled
            // text; tickerTextHtml and tickerText follow the same rule.
            final CharSequence text = TextUtils.isEmpty(textHtml) ?
                    ScriptUtils.getStringOr(arg, "text", "") :
                    Html.fromHtml(textHtml.toString());
            final String tickerTextHtml = ScriptUtils.getStringOr(arg, "tickerTextHtml", "");
            final CharSequence tickerText = TextUtils.isEmpty(tickerTextHtml) ?
                    ScriptUtils.getStringOr(arg, "tickerText", "") :
                    Html.fromHtml(tickerTextHtml.toString());
            final String backgroundColor = ScriptUtils.getStringOr(arg, "backgroundColor", null);
            final boolean cancelable = ScriptUtils.getBoolean(arg, "cancelable", true);
            final IXoneObject dataObject = ScriptUtils.getXoneObject(arg, "dataObject");
            final String nodeName = ScriptUtils.getStringOr(arg, "nodeName", "");
            final String sound = ScriptUtils.getStringOr(arg, "sound", "");
            File soundUri = null;
            final String vibratePattern = ScriptUtils.getStringOr(arg, "vibratePattern", "");
            final String extra = ScriptUtils.getStringOrEmpty(arg, "parameters");

            NativeArray buttonsArray = ScriptUtils.getArrayOr(arg, "buttons", null);

            final List<NodeAction> actions = new ArrayList<>();

            if (buttonsArray != null) {
                for (int i = 0, l = buttonsArray.size(); i < l; i++) {
                    NativeObject button = (NativeObject) buttonsArray.get(i);
                    int buttonId = ScriptUtils.getIntOr(button, "id", -1);
                    // -1 is the default for an absent id, so a button cannot use -1 as its id.
                    if (buttonId == -1) throw new IllegalArgumentException("ShowNotification" + "(): Empty button id");

                    String buttonTitle = ScriptUtils.getStringOrEmpty(button, "title");
                    boolean directReply = ScriptUtils.getBoolean(button, "directReply", false);
                    String directReplyLabel = ScriptUtils.getStringOr(button, "directReplyLabel", null);
                    IXoneObject buttonDataObject = ScriptUtils.getXoneObject(button, "dataObject");
                    String buttonNodeName = ScriptUtils.getStringOr(button, "nodeName", "");
                    String buttonExtra = ScriptUtils.getStringOrEmpty(button, "parameters");

                    actions.add(new NodeAction.NodeActionBuilder()
                            .setNodeArg(buttonId)
                            .setTitle(buttonTitle)
                            .setOwner(buttonDataObject)
                            .setNodeName(buttonNodeName)
                            .setPersistent(directReply)
                            .setSubtitle(directReplyLabel)
                            .setExtra(buttonExtra)
                            .build());
                }
            }

            xoneApp app = getApp();
            // The sound path must name an existing regular file, or FileNotFoundException is
            // thrown before anything is posted.
            if (!TextUtils.isEmpty(sound)) {
                File file = Utils.getFileFromPathFlagged(
                        app.getBasePath(), app.getRootDirectory(),
                        sound, false);

                if (file.exists() && file.isFile()) {
                    soundUri = file;
                } else {
                    throw Throwables.throwFileNotFound("ShowNotification" + "(): File " + file.getAbsolutePath() + " does not exist");
                }
            }

            helper.show(app,
                    icon, largeIcon,
                    title, text,
                    tickerText,
                    cancelable,
                    dataObject, nodeName,
                    id,
                    soundUri, vibratePattern,
                    backgroundColor,
                    extra,
                    actions
            );
        } else {
            final int id = ValueConverter.toInt(args[0]);
            final String title = StringUtils.toStringOrNull(args[1]);
            final String text = StringUtils.toStringOrNull(args[2]);
            // The fourth value goes into the slot the object form uses for ticker text. Two
            // positional values match neither branch, so nothing is posted and 0 is still
            // returned.
            if (args.length == 3 || args.length == 4) {
                final String builderImage = args.length == 4 ? StringUtils.toStringOrNull(args[3]) : null;
                helper.show(xoneApp.getContext(),
                        "", "",
                        title, text, builderImage,
                        true, null, null, id,
                        null, null, null, null,
                        null
                );
            } else if (args.length == 5 || args.length == 6) {
                String nodeName = null;
                XoneDataObject dataObject;
                String javascript;
                if (args.length == 5) {
                    // The data object is cast to XoneDataObject; with six values the node name
                    // comes first.
                    dataObject = (XoneDataObject) args[3];
                    javascript = StringUtils.toStringOrNull(args[4]);
                } else {
                    nodeName = StringUtils.toStringOrNull(args[3]);
                    dataObject = (XoneDataObject) args[4];
                    javascript = StringUtils.toStringOrNull(args[5]);
                }

                helper.show(xoneApp.getContext(),
                        "", "",
                        title, text,
                        nodeName,
                        true, dataObject, javascript,
                        id,
                        null, null,
                        null, null, null)
                ;
            }
        }
        return 0;
    }

    @ScriptAllowed
    public boolean showNotificationChannelSettings(Object... args) {
        // Channels exist from API 26, so earlier versions and unknown channel ids return false
        // without opening anything.
        Utils.checkArgsPresent("ShowNotificationChannelSettings", args);
        Utils.checkArgCount("ShowNotificationChannelSettings", args, 1);

        final String channelId = StringUtils.toStringOr(args[0], "");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;

        final NotificationManager notificationManager = xoneApp.getNotificationManager();

        final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null)
            return false;

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApp().getPackageName());
        getApp().startActivity(intent);

        return true;
    }

    @ScriptAllowed
    @SuppressLint("InlinedApi")
    public boolean showNotificationSettings() {

        // API 26 and later use EXTRA_APP_PACKAGE; older versions need the 'app_package' and
        // 'app_uid' extras that their settings screen reads.
        xoneApp app = getApp();
        String packageName = app.getPackageName();
        ApplicationInfo applicationInfo = app.getApplicationInfo();

        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", applicationInfo.uid);
        }

        app.startActivity(intent);
        return true;
    }

    @ScriptAllowed
    public boolean showSnackbar(Object... args) {
        // The current activity is cast to EditViewHyper, so another screen type throws; no
        // activity logs and returns false.
        xoneApp app = getApp();

        XoneBaseActivity activity = (EditViewHyper) app.getCurrentActivity();
        if (activity == null) {
            Utils.logLine("XOneAndroidFramework", "ShowSnackbar" + "(): No valid activity instance found, cancelling snackbar");
            return false;
        }

        return activity.showSnackbar(args);
    }

    @ScriptAllowed
    public int showSoftwareKeyboard(Object... args) {
        // -1 without a current activity, else the host's showSoftwareKeyboard result.
        ActivityHost2 activityHost = (ActivityHost2) xoneApp.getInstance().getCurrentActivity();
        if (activityHost == null)
            return -1;

        return activityHost.showSoftwareKeyboard(args);
    }

    @ScriptAllowed
    public void showTimePicker(Object... args) {
        // Mirrors showDatePicker: targetProperty or onTimeSet is required, the callback receives
        // hour and minute, and otherwise the time is stored as 'HH:mm' text, so 9 and 5 become
        // '09:05'. The dialog defaults to the current time in 24-hour mode.
        Utils.checkArgsPresent("ShowTimePicker", args);
        Utils.checkArgCount("ShowTimePicker", args, 1);
        final NativeObject arg = (NativeObject) args[0];

        final String targetProperty = ScriptUtils.getStringOrEmpty(arg, "targetProperty");
        final Object onTimeSet = ScriptUtils.getRaw(arg, "onTimeSet");
        if (TextUtils.isEmpty(targetProperty) && (onTimeSet == null))
            throw new IllegalArgumentException("ShowTimePicker" + "(): A target property or a callback function must be set");

        final String title = ScriptUtils.getStringOr(arg, "title", "");

        final XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null) throw new NullPointerException("ShowTimePicker" + "(): Cannot find activity");

        final IXoneObject selfObject = getSelfObject();
        TimePickerDialog.OnTimeSetListener listener = (view, hour, minute) -> {
            if (activity.isCancelled()) return;

            try {
                if (onTimeSet != null) {
                    final AppContext appContext = (AppContext) activity.getApplicationContext();
                    Object[] dateArgs = {hour, minute};
                    (new JavascriptTask(appContext, selfObject, false, onTimeSet, dateArgs)
                    ).runSeriallyAsyncTask();
                } else {
                    IXoneObject dataObject = activity.getDataObject();

                    if (dataObject == null) return;

                    String time = Utils.padLeft(String.valueOf(hour), 2) + ":" + Utils.padLeft(String.valueOf(minute), 2);

                    dataObject.put(targetProperty, time);
                    activity.refresh(targetProperty);
                }
            } catch (Exception e) {
                activity.logError(e);
            }
        };

        Calendar cal = Calendar.getInstance();
        int hour = ScriptUtils.getIntOr(arg, "initialHour", cal.get(Calendar.HOUR_OF_DAY));
        int minute = ScriptUtils.getIntOr(arg, "initialMinute", cal.get(Calendar.MINUTE));
        boolean is24mode = ScriptUtils.getBoolean(arg, "is24HoursMode", true);

        final String theme = ScriptUtils.getStringOr(arg, "theme", "");

        activity.runOnUiThread(() -> {
            if (activity.isCancelled()) return;

            try {
                int nThemeId = 0;
                if (!TextUtils.isEmpty(theme))
                    nThemeId = ThemeUtils.getDialogThemeId(theme);

                TimePickerDialog dialog = new TimePickerDialog(activity, nThemeId, listener, hour, minute, is24mode);
                dialog.setTitle(title);

                dialog.show();
            } catch (Exception e) {
                activity.logError(e);
            }
        });
    }

    @ScriptAllowed
    public Object showToast(Object... args) {
        // Shows a toast from four kinds of argument. A data object is drawn as its edit page, a
        // collection as the page of a new object, a script object as a styled toast or, with
        // wearAnimation, a confirmation overlay, and anything else as plain text shown long. The
        // current activity is used when present, else the app context.
        Utils.checkArgsPresent("ShowToast", args);
        Utils.checkArgCount("ShowToast", args, 1);

        ContextWrapper context = getApp().getCurrentActivity();
        if (context == null)
            context = getApp();

        Object argument = args[0];

        if (argument instanceof IXoneObject) {
            IXoneObject dataObject = (IXoneObject) argument;

            Utils.showViewToast(context, getNewEditFramePage(dataObject));
            return null;
        }

        if (argument instanceof IXoneCollection) {
            IXoneCollection col = (IXoneCollection) argument;
            IXoneObject dataObject = col.CreateObject();

            Utils.showViewToast(context, getNewEditFramePage(dataObject));
            return null;
        }

        if (argument instanceof NativeObject) {
            final NativeObject arg = (NativeObject) argument;

            final String color = ScriptUtils.getStringOr(arg, "color", "");
            final String duration = ScriptUtils.getStringOr(arg, "duration", "long");
            final String text = ScriptUtils.getStringOr(arg, "text", "");
            final String textColor = ScriptUtils.getStringOr(arg, "textColor", "");
            final String textFont = ScriptUtils.getStringOr(arg, "textFont", "");
            final int textSize = ScriptUtils.getIntOr(arg, "textSize", 0);
            final boolean rounded = ScriptUtils.getBoolean(arg, "rounded", false);
            final String wearAnimation = ScriptUtils.getStringOr(arg, "wearAnimation", null);

            int bgColor = StringUtils.parseColorOr(color, 0);
            int fgColor = StringUtils.parseColorOr(textColor, 0);

            int duracion;
            switch (duration) {
                case "long":
                    // Without wearAnimation the platform's LENGTH_LONG and LENGTH_SHORT constants
                    // are used; the overlay needs real milliseconds, 2000 or 1000.
                    duracion = TextUtils.isEmpty(wearAnimation) ?
                            Toast.LENGTH_LONG : 2000;
                    break;

                case "short":
                    duracion = TextUtils.isEmpty(wearAnimation) ?
                            Toast.LENGTH_SHORT : 1000;
                    break;

                default:
                    throw new IllegalArgumentException("ShowToast" + "(): Unknown duration argument: " + duration);
            }

            File fontFile = null;
            if (!TextUtils.isEmpty(textFont)) {
                // textFont names a file in the app's fonts folder; a missing file silently leaves
                // the default font.
                File f = new File(getApp().getRootDirectory(), "fonts/" + textFont);
                if (f.exists() && f.isFile())
                    fontFile = f;
            }

            // The overlay needs an Activity, so with only the app context the styled toast is
            // always used.
            if (TextUtils.isEmpty(wearAnimation) || !(context instanceof Activity))
                Utils.showStyledToast(context, bgColor, text, fgColor, fontFile, textSize, duracion, rounded);
            else
                showConfirmationOverlay((Activity) context, text, duracion, wearAnimation);

            return null;
        } else {
            String sMessage = StringUtils.toStringOrNull(argument);
            Utils.showToastWith(context, sMessage, Toast.LENGTH_LONG);
            return null;
        }
    }

    @ScriptAllowed
    public int showWaitDialog(Object... args) {
        // -1 without a current activity; otherwise the activity shows its wait dialog from the
        // arguments and 0 is returned.
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null)
            return -1;

        activity.showWaitDialog(args);
        return 0;
    }

    @ScriptAllowed
    public Object signDataObject(Object... args) {
        // Signs data with an optional signer class loaded by reflection. The arguments are a PIN
        // value and a get-or-send code. A PIN dialog is shown and polled every 100 ms, with no
        // time limit, until a button code arrives or bIsExecuting is cleared. Only button 1
        // continues; -1 when the class is absent, another button is pressed or waiting fails.
        Utils.checkArgsPresent("SignDataObject", args);
        Utils.checkArgCount("SignDataObject", args, 2);

        String sPin = StringUtils.toStringOrNull(args[0]);
        int nGetOrSend = ValueConverter.toInt(args[1]);

        Object oSigner = Reflect.newInstance("com.pelvera.sign.signer");
        if (oSigner == null)
            return -1;

        try {
            bIsExecuting = true;
            nResponseButton = -1;

            getApp().showPinDialog(10, "PIN", "Escriba el PIN", "##DEFAULT##", null, 1);
            while (nResponseButton < 0) {
                if (!bIsExecuting)
                    break;

                Thread.sleep(100);
            }

            bIsExecuting = false;
            if (nResponseButton != 1) // Confirm
                return -1;
        } catch (Exception e) {
            bIsExecuting = false;
            return -1;
        }

        // sResponseText must already hold the typed text from setMessageBoxText; the signer's
        // SignDataObject receives the main entry, that text, the template.xml path, the PIN
        // argument and the code, and its result is returned as is.
        return Reflect.invokeDeclaredMethod(
                oSigner,
                "SignDataObject",
                new Object[]{
                        getApp().getMainEntry(),
                        null,
                        sResponseText.toString(),
                        app.error.FileUtils.resolvePath(getAppData().getAppPath(), "template.xml"),
                        sPin,
                        nGetOrSend
                }
        );
    }

    @ScriptAllowed
    public int speak(Object... args) {
        // Speaks text through TtsManager. Accepts an object with language, text, pitch,
        // speechRate, networkSynthesis and onCompleted, or language and text positionally. Empty
        // text returns 0 without speaking; a missing language falls back to the default locale's
        // three-letter code.
        Utils.checkArgsPresent("Speak", args);

        Utils.checkArgRange("Speak", args,1, 2);

        String language;
        String text;
        Float pitch = null;
        Float rate = null;
        boolean networkSynthesis = true;
        Object callback = null;

        //nova versao com objeto de configuracao
        if (args[0] instanceof NativeObject) {
            NativeObject config = (NativeObject) args[0];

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
            language = currentLocale.getISO3Language();
        }

        if (TextUtils.isEmpty(language)) {
            throw new IllegalArgumentException(
                    "Speak" + "(): Cannot obtain default language from locale. Please specify one");
        }

        // Scripts give pitch and rate in percent and they are divided by 100: pitch 150 becomes
        // 1.5, where 1.0 is normal. Absent values stay null.
        TtsManager.speak(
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
        // Records audio to a new MPEG-4 file. Arguments: a request tag, a callback name and a
        // non-negative timeout in seconds, converted to milliseconds, so 30 becomes 30000 while 0
        // stays 0, which MediaRecorder treats as no limit. Only one recording may run; a second
        // start throws. Needs a microphone and a current activity.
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

        final String fileId = "sound_" +
                UUID.randomUUID().toString();

        // '.mp4' is appended to the resolved path, so the file id sound_<uuid> becomes
        // sound_<uuid>.mp4 in the resolved folder.
        final String filePath = Utils.resolveResourcePath(
                app,
                app.getAppId(),
                app.getAppVersion(),
                fileId,
                false,
                1) + ".mp4";

        final MediaRecorderManager rec = MediaRecorderManager.getInstance();

        // The recorder is a shared singleton, so a running session must be stopped with
        // stopAudioRecord before another can be configured.
        if (rec.isRecording()) {
            throw new IllegalStateException(
                    "StartAudioRecord" + "(): A recording session is already in place");
        }


        rec.configure();
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        rec.setOutputFile(filePath);
        rec.setMaxDuration(nTimeout > 0 ? (nTimeout * 1000) :  nTimeout);
        rec.setRequestTag(requestTag);
        rec.setCallbackName(callbackName);
        rec.start();

        return 0;
    }

    @ScriptAllowed
    public int startCamera(Object... args)
    {
        // Starts photo, video or attachment capture into a property. A string argument gives the
        // property and an optional type; an object adds useInternalCamera, size, width, height,
        // quality, maxDuration, onSuccess and onCancelled. An empty type means photo. The property
        // name is stored on the activity before capture so the result can be written there; -1
        // when there is no current activity.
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

        if (args[0] instanceof CharSequence) {
            // String-form defaults: external camera app, quality 90, no size, dimension or
            // duration limits and no callbacks.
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
        } else if (args[0] instanceof NativeObject){
            NativeObject config = (NativeObject) args[0];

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

        if (edtViews == null)
        {
            // TODO colocar mensagem de erro notificando o usuario que nao tem nenhuma janela aberta
            return -1;
        }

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

            // 'attach' opens the file picker for the property instead of the camera and requires a
            // property name.
            case "attach":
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
        // Starts the app's foreground service with a notification title and text, taken from
        // string resources when absent; returns null.
        Utils.checkArgRange("StartForegroundService", args, 0, 2);

        Context context = xoneApp.getInstance();

        AppForegroundService.launch(
                context,
                (String) Utils.getArgOrNull(args, 0, context.getString(StringIds.notificationTitle)),
                (String) Utils.getArgOrNull(args, 1, context.getString(StringIds.notificationText)));
        return null;
    }

    @ScriptAllowed
    public boolean startGps(Object... args) {
        // Starts location updates when fine location is already granted. Otherwise it requests the
        // permission from the current XoneBaseActivity and starts from the result listener if
        // anything was granted; false comes back at once in that case, because tracking has not
        // begun yet. With no such activity it logs and returns false.
        xoneApp app = xoneApp.getInstance();

        if (PermissionsManager.isSingleGranted(
                app,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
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
        // Legacy start with no parameters; any arguments are ignored.
        xoneApp.getInstance().startGpsLegacy();
        return true;
    }

    @ScriptAllowed
    public boolean startGpsV2(Object... args){

        // Same argument shapes and defaults as doInternalStartGps, but routed to
        // startGpsWithParams and startGpsWithScript, and without any permission check.
        if (args == null || args.length == 0) {
            xoneApp.getInstance().startGpsWithParams(
                    "", 30000L, 0);
            return true;
        }

        Utils.checkArgsPresent("StartGPS", args);

        if (args.length == 1 && args[0] instanceof NativeObject) {
            xoneApp.getInstance().startGpsWithScript((NativeObject) args[0]);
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
	    // startLockTask pins the top activity's task; unless the app is allow-listed by a device
	    // owner, Android asks the user to confirm.
	    Activity activity = xoneApp.getInstance().getTopActivity();

	    if (activity == null) {
	        return false;
        }

	    activity.startLockTask();

	    return true;
    }

    @ScriptAllowed
    public boolean stopKioskMode() {
	    // Ends lock task mode for the top activity's task; false when there is no activity.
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
        // Opens a print session. The start flag is set first, the printer type comes from
        // getPrinterType, and the part before '$$' chooses the initializer when binding:
        // 'mytype$$opts' binds as 'mytype' but starts printing with the full string. A null type,
        // from no argument or a failed printer.xml lookup, falls back to a fixed default. A failed
        // bind throws 'StartPrint timeout.'; a dead service is released and the whole call
        // repeated.
        isPrinterServerInstalled();

		bWasStartPrintInvoked = true;

        String printType;
        
		String sPrinterType = getPrinterType(args);

        try {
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

        if (remotePrintService == null) {
            throw new NullPointerException("StartPrint timeout.");
        }

        // The retry calls startPrint again from the top after both connection fields are cleared,
        // so it rebinds with a fresh connection.
        if ( isPrintServiceDead( remotePrintService ) ) {
            Utils.logLine("XOneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
            releaseService();
            remotePrintService = null;
            connPrinter = null;

            return startPrint( args );
        }

        // An empty type, e.g. from an empty argument, uses the service's default printer instead.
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
        // Turns Wi-Fi on only when it is off and returns 0 without checking whether the request
        // took effect.
        WifiManager wifiManager = getWifiManager();

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        return 0;
    }

    @ScriptAllowed
    public int stopAudioRecord() {
        // Throws when nothing is recording; otherwise finishes the session started by
        // startAudioRecord.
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
        // Stops the service started by startForegroundService; returns null.
        AppForegroundService.stopAppService(xoneApp.getInstance());

        return null;
    }

    @ScriptAllowed
    public boolean stopGps() {
        // Result of the app's stopGpsTracking, pairing with startGps.
        return xoneApp.getInstance().stopGpsTracking();
    }

    @ScriptAllowed
    public boolean stopGpsV1() {
        // Result of the app's stopGpsLegacy, pairing with startGpsV1.
        return xoneApp.getInstance().stopGpsLegacy();
    }

    @ScriptAllowed
    public boolean stopGpsV2(){
        // Result of the app's stopGpsLegacyV2, pairing with startGpsV2.
        return xoneApp.getInstance().stopGpsLegacyV2();
    }

    @ScriptAllowed
    public boolean stopPlaySound() {
	    // Releases the shared SoundManager, stopping sound and vibration started by playSound or
	    // playSoundAndVibrate; the no-argument stopPlaySoundAndVibrate does the same.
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

        // With true, a sound whose configuration has the continuePlaying flag set by setEnabled
        // keeps playing; false or an unset flag releases the manager. With no instance there is
        // nothing to stop.
        if( !SoundManager.hasInstance() ) {
            return true;
        }

	    SoundManager audio = SoundManager.getInstance();

	    if (audio != null && (!args || !audio.isEnabled())) {
	        SoundManager.release();
        }

	    return true;
    }

    @ScriptAllowed
    public void stopRecognizeSpeech(Object... args) {
        // The first argument defaults to true and is passed as the cancel flag to
        // SpeechRecognizerManager.stop.
        boolean cancel = Utils.getArgBoolean(args, 0, true);

        SpeechRecognizerManager.getInstance().stop(cancel);
    }

    @ScriptAllowed
    public boolean stopSpeaking(Object... args) {
        // Returns TtsManager.isStopped for the given identifier.
        Utils.checkArgsPresent("StopSpeaking", args);
        Utils.checkArgCount("StopSpeaking", args, 1);

        final String language = StringUtils.toStringValue(args[0]);

        return TtsManager.isStopped(language);
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public int stopWifi()
    {
        // Turns Wi-Fi off only when it is on and returns 0 without checking whether the request
        // took effect.
        WifiManager wifiManager = getWifiManager();

        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }

        return 0;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Fixed description shown when scripts print this object.
        return "XOne global ui object";
    }

    @ScriptAllowed
    public int toggleGroup(Object... args)
    {
        // -1 without a current activity, else the activity's toggleGroup result.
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

        // -1 without a current activity, else the activity's unlockGroup result.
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
        // Sends message 1014 with an empty title, the new text and a numeric value to the current
        // screen's handler; -1 without a screen.
        Utils.checkArgsPresent("UpdateWaitDialog", args);

        Utils.checkArgCount("UpdateWaitDialog", args, 2);

        String strMessage = StringUtils.toStringValue(args[0]);

        int nValue = ValueConverter.toInt(args[1]);

        xoneApp app = xoneApp.getInstance();
        ActivityHost2 currentActivity = (ActivityHost2)app.getCurrentActivity();

        if (currentActivity == null)
        {
            return -1;
        }

        Message msg = currentActivity.getHandler().obtainMessage();

        msg.what = 1014;

        Bundle bdlUpdateData = new Bundle();

        bdlUpdateData.putString("title", "");
        bdlUpdateData.putString("message", strMessage);
        bdlUpdateData.putInt("value", nValue);

        msg.setData(bdlUpdateData);

        currentActivity.getHandler().sendMessage(msg);

        return 0;
    }

    @ScriptAllowed
    public boolean useLastPrinter(Object... args){
        // Boolean.parseBoolean counts only 'true', in any case, as true; 'yes' or '1' mean false.
        // The flag goes to setAutoCut.
        Utils.checkArgsPresent("UseLastPrinter", args);
        Utils.checkArgCount("UseLastPrinter", args, 1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        boolean isAutoCut = Boolean.parseBoolean(StringUtils.toStringValue(args[0]));

        if (remotePrintService != null) {

            remotePrintService.setAutoCut(isAutoCut);

            return true;
        }

        return false;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public boolean vibrate(Object... args) {
	    // With no pattern it vibrates once for 1000 ms. A pattern is comma-separated milliseconds
	    // alternating off and on, starting with the delay before the first vibration:
	    // '0,200,100,300' waits 0, vibrates 200, pauses 100, vibrates 300. Repeat index -1 plays
	    // it once. An entry that does not convert, or is -1 itself, is rejected.
	    Utils.checkArgRange("Vibrate", args,0, 1);

        final String pattern = args != null && args.length > 0 ? StringUtils.toStringValue(args[0]) : null;

        final Vibrator vibrator = getVibrator();

        if (TextUtils.isEmpty(pattern)) {
            vibrator.vibrate(1000);
            return true;
        }

        final String strPattern[] = pattern.split( "," );
        final long longPattern[] = new long[strPattern.length];

        for (int i = 0; i < strPattern.length; i++) {
            final long longValue = ValueConverter.toLongOr(strPattern[i], -1);

            if (longValue == -1) {
                throw new IllegalArgumentException(
                        "Vibrate" + "(): Invalid vibration pattern");
            }

            longPattern[i] = longValue;
        }

        vibrator.vibrate(longPattern, -1);

        return true;
    }

    @ScriptAllowed
    public XoneGlobalUI startDrag(Object... args) {
	    // Starts a drag from a control. Takes one object with source, data and enableGlobalDrag,
	    // or source and data positionally, both non-null. The source is a View or a control id in
	    // the last edit view. The data travels as local state, which only this app's drop
	    // listeners can read; the ClipData is an empty placeholder. Returns this for chaining.
	    Utils.checkArgsPresent("StartDrag", args);
	    Utils.checkArgRange("StartDrag", args, 1, 2);

	    int dragFlags = 0;

	    Object oSource;
	    Object oData;

	    if (args.length == 1) {
	        NativeObject soConfig = (NativeObject) args[0];

	        oSource = ScriptUtils.getRawOr(soConfig, "source", null);
	        oData = ScriptUtils.getRawOr(soConfig, "data", null);

	        boolean enableGlobalDrag = ScriptUtils.getBoolean(soConfig, "enableGlobalDrag", false);

	        // Global drag needs API 24; the global flag is combined with 1 by bitwise OR.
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

        final ClipData uselessClipData = ClipData.newPlainText("", "");
        View.DragShadowBuilder builder = new View.DragShadowBuilder(viewSrc);

        // startDragAndDrop replaced startDrag in API 24; both take the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewSrc.startDragAndDrop(uselessClipData, builder, oData, dragFlags);
        } else {
            viewSrc.startDrag(uselessClipData, builder, oData, dragFlags);
        }

        return this;
    }

    @Override
    public ScriptDispatcher GetPropertyManager(String propertyName, Object[] args) {
        // Returns one dispatcher per property name, case-insensitively. On first use a
        // PropertyReference is created, dispatched once with the given arguments and cached; later
        // calls from any instance get the cached dispatcher without the new arguments being
        // dispatched.
        Map<String, ScriptDispatcher> mapPropManagers = XoneGlobalUI.mapPropManagers;
        Locale locale = Locale.US;

        if (mapPropManagers.containsKey(propertyName.toLowerCase(locale))) {
            return mapPropManagers.get(propertyName.toLowerCase(locale));
        }

        ScriptDispatcher dispatcher = new PropertyReference(propertyName, this, getScriptRuntime());
        dispatcher.dispatch(args);
        mapPropManagers.put(propertyName.toLowerCase(locale), dispatcher);

        return dispatcher;
    }

	// Shows a message box with custom buttons and an optional timeout and blocks until a button
	// code of zero or more arrives or bIsExecuting is cleared. Unlike the three-argument overload
	// it has no countdown of its own. Interruption restores the thread's interrupt flag before
	// propagating; any other exception returns -1.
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

			return -1;
		}

		return nResponseButton;
	}

    // Shows a data object or message through showObjectMessageBox and waits at most 1000 ticks of
    // 100 ms, counted only while a dialog is active, so 100 seconds of visible dialog; time before
    // the dialog appears does not count. Returns -1 on timeout or failure.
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

    // Body of launchApp's delayed path, run on its own thread: it sleeps for the delay, then
    // starts from the current activity for a result or from the app context. Exceptions are only
    // printed, since no script caller is waiting.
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
            activity.startActivityForResult(intent, 516);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Receives the result of the location-settings resolution dialog started by
    // askUserForGpsPermissionGoogle and calls the matching script callback. getRequestCode returns
    // the same code the resolution was started with.
    public static class LocationEnableCallback implements RequestResultHandler {
        /**
         * Set by onActivityResult from checkGpsStatus just before the callback thread starts.
         */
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

        /**
         * The 2-second pause comes only before the enabled callback; this runs on its own thread,
         * so the pause never blocks the UI.
         */
        public final void invokeCallback() {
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
            owner.enableLocationCallback = null;

            if (enabledCallback == null && disabledCallback == null) {
                return;
            }

            try {
                int status = checkGpsStatus();

                gpsEnabled = status != 3 && status != -1;

                new Thread(this::invokeCallback, "EnableLocationCallback").start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
