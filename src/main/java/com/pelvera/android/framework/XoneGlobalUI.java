package com.pelvera.android.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.Keep;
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
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.core.DrawingCanvas;
import core.PropertyManager;
import app.core.ResultLauncher;
import core.TypeInfo;
import error.ThrowableUtils;
import app.print.XonePrint;
import app.util.StringUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject
{
    private final static int MESSAGEBOX_TIMEOUT = 1000;
    private static final Map<String, TypeInfo> mapTypeInfo = createTypeInfoData();
    private static final Map<String, PropertyManager> mapPropManagers = new Hashtable<>();
    // Response of the user
    private int	nResponseButton;
    // Response text provided by the user
    private CharSequence sResponseText;
    String sResultAux = null;
    private boolean bIsExecuting;
    // Handle del servicio de imprimir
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
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // Setting this handle is what ends the polling loop in bindPrinterServer.
            remotePrintService = XonePrint.Stub.asInterface(service);
            Log.d(getClass().getSimpleName(), "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the handle makes the next bindPrinterServer call build a new connection.
            remotePrintService = null;
            Log.d(getClass().getSimpleName(), "onServiceDisconnected()");
        }
    }

    private void bindPrinterServer(String strPrinterType) {
        int printerType;
        try {
            // An existing connection is reused only while its service handle is still set;
            // otherwise a fresh connection object replaces it before binding.
            if (connPrinter == null || remotePrintService == null) {
                remotePrintService = null;
                connPrinter = new PrinterServiceConnection();
            }
            // Blocks the calling thread for MESSAGEBOX_TIMEOUT (1000 ms) before every bind
            // attempt.
            Thread.sleep(XoneGlobalUI.MESSAGEBOX_TIMEOUT);

            String sPrinterType = strPrinterType;
            // Matching is exact and case-sensitive, so any other value, including "Zebra", selects
            // the DPP library. A null type throws here, is caught below, and no bind happens.
            if (sPrinterType.compareTo("zebra") == 0) {
                printerType = 1;
            } else if (sPrinterType.compareTo("datecs") == 0) {
                printerType = 2;
            } else if (sPrinterType.compareTo("brother") == 0) {
                printerType = 3;
            } else {
                printerType = 999; //DPP
            }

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

            // Binds through the application context, so the binding is not tied to any activity's
            // lifecycle.
            boolean bSuccess = xoneApp.getContext().bindService(serviceUIntent, connPrinter, Context.BIND_AUTO_CREATE);
            if (bSuccess) {
                Utils.logLine("XOneAndroidFramework", "XOnePrinterServer binded to global application context");
                int i = 0;
                // Polls every 100 ms for up to 200 rounds, so the calling thread blocks for about
                // 20 seconds at most while waiting for onServiceConnected to set
                // remotePrintService.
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

    /**
     * Alias that delegates to checkGpsStatus.
     */
    @ScriptAllowed
    @Deprecated
    public static int checkGPSStatus(){
        return checkGpsStatus();
    }

    /**
     * Returns 0 with no location feature, 1 for GPS only, 2 for network only, 3 for neither, 4 for
     * both, and -1 on any failure.
     */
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

    public static String cleanScriptStringValue(String sValue) {
        // Null and empty values are returned as they are.
        if (TextUtils.isEmpty(sValue)) {
            return sValue;
        }

        // Strips one pair of matching outer quotes: "\"abc\"" gives abc, while "\"abc'" and a lone
        // "\"" stay unchanged.
        String sRet = sValue.length() > 1 && (sValue.startsWith("\"") && sValue.endsWith("\"") || sValue.startsWith("'")
                && sValue.endsWith("'")) ? sValue.substring(1, sValue.length() - 1) : sValue;

        return sRet;
    }

    /**
     * Limpia el contenido de un drawing
     */
    @ScriptAllowed
    public static boolean clearDrawing(Object... objs) {
        // Arguments are checked before objs[0] is read. The method returns false when no drawing
        // is found for the given name.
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
        // With no arguments, the app name serves as both name and command, the shortcut is
        // visible, and it has no icon.
        final xoneApp app = xoneApp.getInstance();
        String name = app.getAppName();
        boolean visible = true;
        String command = name;
        File icon = null;
        Bundle params = new Bundle();

        if (objs != null) {
            // When arguments are given, indexes 0 to 3 are always read, so at least four must be
            // passed.
            name = StringUtils.asString(objs[0]);
            visible = StringUtils.parseBoolean(StringUtils.asString(objs[1]), true);
            command = StringUtils.asString(objs[2]);
            String iconPath = StringUtils.asString(objs[3]);
            icon = Utils.getFileFromPath(name, app.getAppPath(), iconPath, false, 2);


            for (int i = 4; i < objs.length; i++) {
                // Null extra parameters are skipped.
                String aux = StringUtils.asStringOrDefault(objs[i], null);
                if (aux != null) {
                    // The limit of 2 keeps later '=' in the value: "a=b=c" gives key "a" and value
                    // "b=c". Each extra parameter must contain '='.
                    String[] keyValue = aux.split("=", 2);
                    params.putString(keyValue[0], keyValue[1]);
                }
            }
        }

        return Utils.createAppShortcut(app, name, command, icon, visible, params);
    }

    /**
     * Returns false without prompting when Play services are missing or the current activity
     * cannot receive results.
     */
    private boolean askUserForGpsPermissionGoogle(Object callbackControl, Object callbackFn) {
        if(!isGooglePlayServicesAvailable()) { return false; }
        FragmentActivity activity = getApp().getCurrentActivity();
        // The activity must be able to deliver the result to a registered callback
        if(!(activity instanceof ResultLauncher)) { return false; }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // 60*60*1000 = 3,600,000 ms (one hour). The request only describes which settings are
        // needed for the check.
        LocationRequest locationRequest = new LocationRequest.Builder(60*60*1000)
                .build();

        builder.addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(activity);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        LocationSettingsResponse locationSettingsResponse = null;

        try {
            // Tasks.await blocks until the settings check finishes and throws if called on the
            // main thread.
            locationSettingsResponse = Tasks.await(task);
        } catch (ExecutionException e) {
            Throwable tCause = ThrowableUtils.getCauseOrSelf(e);
            if(tCause instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) tCause;
                if (resolvable.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        // Ask the user to enable location; the result arrives through the registered callback.
                        if(enableLocationCallback==null){
                            enableLocationCallback = new LocationEnableCallback(this, callbackControl,
                                    callbackFn);

                            ((ResultLauncher)activity).registerResultCallback(enableLocationCallback);

                            // 8011: request code of the location settings resolution
                            resolvable.startResolutionForResult(activity, 8011);
                        }

                    } catch (IntentSender.SendIntentException ex) {
                        throw ThrowableUtils.propagate(ex);
                    }
                }
                // Returns true for any resolvable failure, even when the status is not
                // RESOLUTION_REQUIRED and no dialog is shown.
                return true;
            } else {
                // Non-resolvable failures reach the caller unchanged.
                throw ThrowableUtils.propagate(tCause);
            }
        } catch (InterruptedException ex) {
            throw ThrowableUtils.propagate(ex);
        }

        // True only when the current settings already satisfy the request.
        return locationSettingsResponse != null;
    }

}
