package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import app.sound.SoundConfig;
import app.sound.SoundManager;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.callbacks2.JavascriptTask;
import common.StringRes;
import app.error.Throwables;
import app.print.XonePrint;
import app.util.StringUtils;
import app.xml.XmlDocument;
import core.ControlFinder;
import app.core.DrawingCanvas;
import core.EditViewHost;
import app.core.ScriptEnvironment;
import app.core.XmlNode;
import app.core.XmlNodeList;
import playservices.GooglePlayServices;
import layout.PageSource;
import layout.ViewLayout;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import org.mozilla.javascript.Q0_2;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
    /**
     * -1 means no button has been chosen yet.
     */
    private int nResponseButton;
    private boolean bIsExecuting;

    /**
     * Elimina un enlace de pantalla de inicio
     *
     * @param oArgs Nombre de enlace y paquete que identifica al acceso directo (Opcionales. Por defecto, nombre de app)
     */
    @ScriptAllowed()
    public static boolean deleteShortcut(Object... oArgs) {
        // With no arguments, the app name serves as both the shortcut name and the package name.
        // Otherwise checkArgCount is given 2, and the first two arguments are read as name and
        // package.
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
        // The budget is 1000 polls of 100 ms, so about 100 seconds, but it counts down only while
        // the app is in the foreground. Time spent in the background does not use it up, and the
        // wait can last longer than that.
        int nMaxWait = 1000; // * 100 -> Wait max 100 seconds

        this.bIsExecuting = true;
        this.nResponseButton = -1;

        try {
            String sViewName = "##DEFAULT##";
            getApp().showMessageBox(nOptions, sTitle, sText, sViewName, null, 0);

            // The loop ends when a button index of 0 or more is recorded, when bIsExecuting is
            // cleared, or when the budget runs out. In the last two cases the result stays -1.
            while ((this.nResponseButton < 0) && (this.bIsExecuting) && (nMaxWait > 0)) {
                Thread.sleep(100);
                nMaxWait = getApp().isAppInForeground() ? (nMaxWait - 1) : nMaxWait;
            }
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        } finally {
            // This is cleared on every exit, including interruption, so the flag never stays set
            // after the call.
            this.bIsExecuting = false;
        }

        return this.nResponseButton;
    }

    /**
     * The config is applied before playing and vibrating, so both use it. The method always
     * returns true.
     */
    private boolean doInternalPlaySoundAndVibrate(SoundConfig oSoundConfig) {
        SoundManager soundManager = SoundManager.getInstance();
        soundManager.applyConfig(oSoundConfig);
        soundManager.play();
        soundManager.vibrate();
        return true;
    }

    private static void doLaunchLiveInternal(String packageName) {
        xoneApp app = getApp();
        // The explicit class name targets one component inside the given package. NEW_TASK is
        // required because the intent is started from the application context rather than an
        // Activity.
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
            // When the permission is missing, the request runs with a rationale. The callback
            // repeats the same photo or video branch as the granted path. If neither flag is set,
            // nothing starts on either path.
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
        // GET_META_DATA is required here. Without it, applicationInfo.metaData is null and no
        // package would match.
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

            // A package counts only when its manifest meta-data holds "isXOneLive" set to true. A
            // false or missing key excludes it.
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

    /**
     * The cast to T is unchecked. A control of a different type fails only where the caller
     * assigns the result.
     */
    private <T extends View> T getControlInternal(String sControlId) {
        ControlFinder oActivity = (EditViewHost) xoneApp.get().getLastEditView();

        if (oActivity == null) {
            return null;
        } else {
            return (T) oActivity.findControl(sControlId);
        }
    }

    /**
     * The canvas is found by tag under the content view of the current activity. The result is
     * null when no activity is current or no view carries that tag.
     */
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

    @ScriptAllowed()
    @SuppressLint("MissingPermission")
    public static String getLastKnownLocation() {
        try {
            // Every last-known-location getter follows the same rules. It returns a neutral
            // default ("0,0", 0, or an empty string) when fine location is not granted, when no
            // enabled provider exists, when no fix is cached, or on any exception.
            if (!PermissionsManager.isSingleGranted(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.logLine("XOneAndroidFramework",
                        "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
                return "0,0";
            }

            final LocationManager oLocationManager = getLocationManager();
            final Criteria oCriteria = new Criteria();
            oCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
            // Passing true limits the choice to enabled providers. NO_REQUIREMENT lets any
            // accuracy qualify, so a coarse network fix may be returned.
            final String sProvider = oLocationManager.getBestProvider(oCriteria, true);
            if (TextUtils.isEmpty(sProvider)) {
                return "0,0";
            }

            final Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
            if (oLocation == null) {
                return "0,0";
            }

            // The result is "latitude,longitude" as Java prints doubles, for example "40.5,-3.25".
            return oLocation.getLatitude() + "," + oLocation.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
            return "0,0";
        }
    }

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
            // Locale.US keeps digits and separators fixed across device locales. The time zone is
            // still the device default, so the same fix reads differently on devices set to
            // different zones.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(oCalendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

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

    private static EditFramePage getNewEditFramePage(IXoneObject oObj) {
        // Preconditions: a non-null object, an open edit view, a view layout and at least one
        // visible property. Each one throws instead of returning null.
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

        // Index 1 of the collection's view layout is used. The page comes from the first visible
        // property, so an empty property list is rejected before this lookup.
        ViewLayout oView = oView1.getView(1);
        final List<String> oProperties = oView.getContent().getVisibleProperties();

        if (oProperties.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + oCollection.getName() + " does not have visible properties");
        }

        PageSource oPage = ViewLayout.getPage(oView.getContent().getProperty(oProperties.get(0)));

        int width, height;

        // Limits come from the activity when it is an XoneBaseActivity. Any other FragmentActivity
        // falls back to the app-wide maximum screen size.
        if (activity instanceof XoneBaseActivity) {
            XoneBaseActivity base = (XoneBaseActivity) activity;

            width = base.getMaxScreenWidth();
            height = base.getMaxScreenHeight();
        } else {
            xoneApp app = xoneApp.get();
            width = app.getMaxScreenWidth();
            height = app.getMaxScreenHeight();
        }

        oFrame.initialize(oPage,
                null,
                oObj,
                oPage.getName(),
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

    private static String getPrinterType(Object[] oArgs) {
        if (oArgs == null || oArgs.length == 0) {
            return null;
        }

        String sPrinter = StringUtils.safeToString(oArgs[0]);

        try {
            // A numeric argument is a zero-based index into the child nodes of printer.xml. With
            // three nodes, "2" selects the third node and returns its type attribute in lower
            // case. A missing file, an empty root, an index past the end or a blank type all give
            // null.
            int nIndex = Integer.parseInt(sPrinter);
            String sFileName = getAppData().getAppPath() + "/printer.xml";
            File oFile = new File(sFileName);

            if (oFile.exists() == false) {
                return null;
            }

            XmlDocument oDoc = XmlDocument.create();
            final FileInputStream oInput = new FileInputStream(sFileName);
            try {
                oDoc.load(xoneApp.get(), getAppData().getAppPath(), oInput, false);
            } finally {
                Utils.closeQuietly(oInput);
            }

            XmlNode oRoot = oDoc.getRoot();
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

        // This is reached when the argument is not an integer, or when reading printer.xml throws.
        // The text is then returned unchanged. For example, "label" comes back as "label", while
        // "1" is looked up in the file.
        return sPrinter;
    }

    private ScriptEnvironment getScriptRuntime() {
        return (ScriptEnvironment) getAppData();
    }

    /**
     * This returns null when there is no global scope, or when "self" is absent or not an
     * IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final Q0_2 scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return null;
        }

        final Object oSelf = scope.get("self");
        return oSelf instanceof IXoneObject ? (IXoneObject) oSelf : null;
    }

    /**
     * A missing system service throws instead of returning null, so callers can cast and use the
     * result without checks.
     */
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

    public static File getTempFolder(Context context) {
        final Context appContext = context.getApplicationContext();

        // External storage is used only when the app targets below Q or the device runs below Q,
        // and both storage permissions are granted. In every other case the app cache directory is
        // returned.
        if (Utils.getTargetSdkVersion(appContext) < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (PermissionsManager.hasAllManifestPermissions(appContext, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final File file = new File(Environment.getExternalStorageDirectory(), "xone/tmpfolder");
                if (file.exists() || file.mkdirs()) {
                    return file;
                }

                // This only chooses the message. Both paths throw once the folder neither exists
                // nor can be created.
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

    private static Long getWhatsAppContactIdUsingNumber(Context context, String number) {
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        final Cursor c = context.getContentResolver().query(uri, null, null, null, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Only the first phone lookup match is used. Its contact ID is then searched
                    // for a data row with the video-call MIME type.
                    final long id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID));
                    final String[] contractData = new String[]{Long.toString(id)};
                    final Cursor crsr0 = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = ? ", contractData, null);

                    if (crsr0 != null) {
                        try {
                            String contact_mimType = null;
                            Long contact_id = null;
                            while (crsr0.moveToNext()) {
                                contact_mimType = crsr0.getString(crsr0.getColumnIndex(ContactsContract.Data.MIMETYPE));
                                if (contact_mimType.equals("vnd.android.cursor.item/vnd.com.whatsapp.video.call")) {
                                    contact_id = crsr0.getLong(crsr0.getColumnIndex(ContactsContract.Data._ID));
                                    break;
                                }
                            }

                            // This is the _ID of the matching data row, not the contact ID. It is
                            // null when no row has that MIME type.
                            return contact_id;
                        } finally {
                            crsr0.close();
                        }
                    } else {
                        return null;
                    }
                }
            } finally {
                c.close();
            }
        }

        // The result is null when the lookup cursor is null or has no rows.
        return null;
    }

    private static WifiManager getWifiManager() {
        return (WifiManager) getService(Context.WIFI_SERVICE);
    }

    @ScriptAllowed()
    public static boolean hasDrawing(Object... oArgs) {
        Utils.checkArgsPresent("HasDrawing", oArgs);
        Utils.checkArgCount("HasDrawing", oArgs, 1);

        final String controlName = StringUtils.safeToString(oArgs[0]);
        final DrawingCanvas property = getGestureProperty(controlName);
        // No current activity and no matching canvas both read as "no drawing" rather than an
        // error.
        if (property == null) {
            return false;
        }

        return property.hasDrawing();
    }

    private static void invokeCallback(IXoneObject parent, Object callback, Object... oEventParams) {
        final JavascriptTask task = new JavascriptTask(getApp(), parent, false, callback, oEventParams);
        task.runSeriallyAsyncTask();
    }

    private static boolean isAppInLockTaskMode() {
        final ActivityManager manager = getActivityManager();

        // From M onward both pinned and locked states count as lock task mode. Older releases only
        // offer the boolean query.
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
        Utils.checkArgsPresent("IsAppInstalled", oArgs);
        Utils.checkArgCount("IsAppInstalled", oArgs, 1);

        String sPackage = StringUtils.safeToString(oArgs[0]);

        // The result is 0 or -1 rather than a boolean. Only NameNotFoundException maps to -1.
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
        return isAppInstalled(oArgs);
    }

    /**
     * GooglePlayServices.isAvailable returns 0 when the services are usable. Any other code counts
     * as unavailable.
     */
    private static boolean isGooglePlayServicesAvailable() {
        // 0 means the services are available
        return GooglePlayServices.getInstance().isAvailable(xoneApp.get()) == 0;
    }

    /**
     * getVersion works as a liveness probe. A DeadObjectException means the remote side has gone.
     * Any other exception propagates to the caller.
     */
    private boolean isPrintServiceDead(XonePrint oPrint) {
        try {
            oPrint.getVersion();
        } catch (DeadObjectException exception) {
            exception.printStackTrace();
            return true;
        }

        return false;
    }
}
