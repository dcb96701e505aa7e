package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import androidx.annotation.Keep;
import androidx.browser.customtabs.CustomTabsIntent;
import app.core.ActivityHost;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ScriptStack;
import app.error.FileUtils;
import app.exceptions.CodedException;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.permissions.PermissionsManager;
import app.print.XonePrint;
import app.sound.SoundConfig;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import lombok.SneakyThrows;
import voice.speech.TtsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.x0_2;

/**
 * Script-visible object registered under the name "UserInterface". Most methods forward to the
 * screen on top of the stack and return -1, return false or throw when there is no such screen.
 */
@ScriptAllowed
@androidx.annotation.Keep
public final class XoneGlobalUI implements IRuntimeObject {
    XonePrint remotePrintService;

    private int nResponseButton;

    @ScriptAllowed
    public int ensureVisible(Object... args) {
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
            // Posts message 1009 to the top screen's handler with the collection under "name" and
            // the property under "type". 0 means the message was posted, not that the control is
            // already visible.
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
        // Returns -1 without scheduling when no screen is on top.
        ActivityHost2 host = (ActivityHost2) getApp().getTopScreen();
        if (host != null) {
            return host.executeActionAfterDelay(args);
        } else {
            return -1;
        }
    }

    @ScriptAllowed
    public boolean exit() {
        xoneApp current = xoneApp.getCurrent();
        XoneBaseActivity act = (XoneBaseActivity)current.getTopScreen();
        // Returns false when no screen is on top.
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
        // Only a hint to the runtime, and the result is always true.
        System.gc();
        return true;
    }

    @ScriptAllowed
    public NativeArray getAvailableSpeakLanguages() throws InterruptedException {
        Locale[] locales = Locale.getAvailableLocales();
        HashSet<String> languages = new HashSet<>();
        // Locales that share a language collapse into one entry. For example, en_US and en_GB both
        // yield "eng", so the set holds it once. The array order is not defined.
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
        // Empty for locales without a region, such as plain "en".
        String country = Locale.getDefault().getCountry();
        if (country == null) {
            country = "";
        }
        return country;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    public long getInactivityTime() {
        final xoneApp current = xoneApp.getCurrent();
        final Calendar calendar = current.getLastInteraction();
        // -1 means no interaction has been recorded yet.
        if (calendar == null) {
            return -1;
        }

        long lastInteraction = calendar.getTimeInMillis();
        // Milliseconds since the last interaction. For example, 10:00:00.000 to 10:00:05.250 gives
        // 5250.
        return Calendar.getInstance().getTimeInMillis() - lastInteraction;
    }

    @ScriptAllowed
    public String getLanguage() {
        final xoneApp current = xoneApp.getCurrent();
        final mainEntry myMain = current.getMainEntry();

        // Falls back to the application context when the main entry activity is not available. A
        // null language becomes "".
        final String language = LocalizationUtils.getCurrentLanguage(myMain != null ? myMain : current);
        return language == null ? "" : language;
    }

    @ScriptAllowed
    public int getMaxSoundVolume() {
        // Volume values refer to the music stream only, on that stream's own 0..max scale.
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    /**
     * Misspelled alias kept for scripts that still call it.
     */
    @ScriptAllowed
    @Deprecated
    public int getMaxSoundVolumen() {
        return getMaxSoundVolume();
    }

    /**
     * Plain accessor and not script-allowed.
     */
    public int getMessageBoxResponseButton() {
        return nResponseButton;
    }

    @Override
    public String getName() {
        return "UserInterface";
    }

    @Override
    public ScriptStack getScope() {
        return getScriptRuntime().getScope();
    }

    @ScriptAllowed
    public int getSoundVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Misspelled alias kept for scripts that still call it.
     */
    @ScriptAllowed
    @Deprecated
    public int getSoundVolumen() {
        return getSoundVolume();
    }

    @ScriptAllowed
    public Object getView(Object... args) {
        final xoneApp app = xoneApp.getCurrent();
        // With no arguments or a null first argument, the top screen is returned. A data object
        // gives its controller, or its view when it has no controller. Any other type yields null.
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
        return getWindowStack(args);
    }

    @ScriptAllowed
    public Object getWindow(Object... args) {
        return getView(args);
    }

    @ScriptAllowed
    public NativeArray getWindowStack(Object... args) {

        List<String> collections = new ArrayList<>();

        if (null != args) {

            for (Object o : args) {

                collections.add(StringUtils.asString(o));
            }
        }

        List<ActivityHost2> hosts = xoneApp.getCurrent().getScreenStack();
        List<ActivityHost2> viewStackHosts = new ArrayList<>();
        // With no collection names, every host is returned in stack order. Otherwise only hosts
        // whose data object belongs to one of the named collections are kept. The contains check
        // can only match when names were given, so no host is added twice.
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
        XoneBaseActivity act = (XoneBaseActivity) getApp().getTopScreen();
        if (act != null)
            return act.hideGroup(args);
        else
            return -1;
    }

    @ScriptAllowed
    public boolean hideSnackbar() {
        EditViewHyper editViewHyper = (EditViewHyper) getApp().getTopScreen();
        if (editViewHyper != null) {
            return editViewHyper.hideSnackbar();
        }

        return false;
    }

    @ScriptAllowed
    public int hideSoftwareKeyboard(Object... args) {
        ActivityHost2 host = (ActivityHost2) xoneApp.getCurrent().getTopScreen();
        if (host != null) {
            return host.hideSoftwareKeyboard(args);
        } else {
            // Returns 0 when there is no screen, whereas most methods here return -1.
            return 0;
        }
    }

    @ScriptAllowed
    public int hideWaitDialog() {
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
        XoneBaseActivity act = (XoneBaseActivity) xoneApp.getCurrent().getTopScreen();

        if (act != null) {
            return act.injectJavascript(args);
        } else {
            // Throws instead of returning -1 when no screen is on top.
            throw new NullPointerException("InjectJavascript(): Cannot find activity");
        }
    }

    @ScriptAllowed
    public boolean isDeviceLocked(Object... args) {
        return Utils.isDeviceLocked(getApp());
    }

    @ScriptAllowed
    public boolean isInBackground() {
        return xoneApp.getCurrent().isInBackgroundState();
    }

    @ScriptAllowed
    public boolean isInForeground() {
        return xoneApp.getCurrent().isInForegroundState();
    }

    @ScriptAllowed
    public boolean isOnCall() {
        // True only for MODE_IN_CALL. Modes such as MODE_IN_COMMUNICATION or ringing report false.
        return getAudioManager().getMode() == AudioManager.MODE_IN_CALL;
    }

    @ScriptAllowed
    public boolean isSpeaking(Object... args) {
        Utils.checkArgsPresent("IsSpeaking", args);
        Utils.checkArgCount("IsSpeaking", args, 1);

        String uid = StringUtils.asString(args[0]);
        return TtsManager.isSpeaking(uid);
    }

    @ScriptAllowed
    public int isSuperuserAvailable() {
        // Returns 0 when the device is rooted and 1 otherwise.
        return Utils.isRooted(getApp()) ? 0 : 1;
    }

    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public boolean isWifiConnected() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // No active network at all counts as not connected.
        if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    @SuppressLint("WifiManagerLeak")
    @ScriptAllowed
    public int isWifiEnabled() {
        if (getWifiManager().isWifiEnabled()) {
            return 1;
        } else {
            return 0;
        }
    }

    @ScriptAllowed
    public int lineFeed(Object... args){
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
        XoneBaseActivity act = (XoneBaseActivity) getApp().getTopScreen();
        if (act != null)
            return act.lockGroup(args);
        else
            return -1;

    }

    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public boolean makePhoneCall(Object... args) {
        Utils.checkArgsPresent("MakePhoneCall", args);
        Utils.checkArgCount("MakePhoneCall", args, 1);

        boolean withPermission = false;

        String phoneNumber;
        Object potentialPhoneNumber = args[0];
        if (potentialPhoneNumber instanceof x0_2) {
            x0_2 scriptObject = (x0_2)potentialPhoneNumber;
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
            // ACTION_CALL places the call directly and is used when CALL_PHONE is granted or the
            // script passes withPermission. Otherwise ACTION_DIAL only opens the dialer with the
            // number filled in, which needs no permission.
            String mode = permissionGranted || withPermission ? Intent.ACTION_CALL : Intent.ACTION_DIAL;

            final Intent dialer = new Intent(mode, call);
            dialer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context mainEntry = app.getMainEntry();
            if (mainEntry == null) {
                throw new NullPointerException("MakePhoneCall(): Cannot find activity");
            } else {
                mainEntry.startActivity(dialer);
                // The number is recorded only after startActivity returns, so a failed launch
                // leaves no record.
                xoneApp.recordCall(phoneNumber);
            }

            return true;
        }
    }

    /**
     * Checked exceptions such as FileNotFoundException reach the script without being declared.
     */
    @SneakyThrows
    @ScriptAllowed
    public boolean mergeImagesLeftToRight(Object... args) {
        // args[0] is the output path. The remaining paths are stitched left to right in argument
        // order.
        xoneApp app = xoneApp.getCurrent();
        String destinationPath = Utils.resolveResourcePath(app, app.getVersionName(), app.getLanguage(), StringUtils.asString(args[0]), false, 1);
        if (TextUtils.isEmpty(destinationPath)) {
            throw new IllegalArgumentException("Cannot obtain target file path");
        } else {
            List<File> inputFiles = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                File localFile = Utils.getFileFromPath(app.getVersionName(), app.getLanguage(), StringUtils.asString(args[i]), false, 1);
                // Every source must exist. The first missing one throws before the output is
                // written.
                if (!localFile.exists()) {
                    throw new FileNotFoundException("Image " + localFile.getAbsolutePath() + " does not exist");
                }
                inputFiles.add(localFile);
            }
            File destinationFile = new File(destinationPath);
            FileUtils.stitchFrames(destinationFile, inputFiles);
            return true;
        }
    }

    @ScriptAllowed
    public boolean moveToBackground() {
        // Starts the home screen, which sends the app to the background without finishing its
        // activities.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApp().startActivity(intent);
        return true;
    }

    @ScriptAllowed
    public int msgBox(Object... args) {
        Utils.checkArgsPresent("MessageBox", args);
        // Must be called from a worker thread. The call is rejected on the UI thread.
        Utils.assertNotOnUiThread("MessageBox");

        int response = -1;

        // One argument is either a data object or a string. Any other count must be 3 or 4, so two
        // arguments fail the range check.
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

            // Three arguments give a plain box using the flags. A fourth argument adds a data
            // object or a string, and caption and body are passed through with it.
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

        Utils.checkArgsPresent("OpenEditView", args);
        Utils.checkArgRange("OpenEditView", args, 1, 2);

        IXoneObject param;
        Object arg0_object = args[0];
        // A collection name creates a new object and adds it to that collection before it is
        // opened, so every call with a name adds an item.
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

        boolean forceOrientation = Utils.getArgBoolean(args, 1, false);

        XoneBaseActivity currentScreen = (XoneBaseActivity)xoneApp.getCurrent().getTopScreen();
        if (currentScreen == null) {
            mainEntry mainEntry = xoneApp.getCurrent().getMainEntry();
            if (mainEntry == null) {
                throw new NullPointerException("OpenEditView(): Cannot find activity");
            }

            // Waits at most two seconds for the screen. Timeouts and failures are ignored and the
            // method still returns 0, so a return value of 0 does not prove the view opened.
            final Future<EditViewHyper> activityFuture = mainEntry.openObjectActivity(param);

            try {
                activityFuture.get(2L, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // If it failed, we'll just ignore it.
            }
        } else {
            final Future<?> resultFuture = currentScreen.findControlFor(param);
            // The orientation is reapplied from the current page only on the existing-screen path.
            // A newly opened activity ignores forceOrientation.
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
        Utils.checkArgsPresent("OpenFile", args);
        Utils.checkArgCount("OpenFile", args, 1);

        String location = StringUtils.asString(args[0]);
        if (TextUtils.isEmpty(location)) {
            throw new IllegalArgumentException("OpenFile(): Empty path argument");
        } else {
            URL locationUrl = null;
            // Check whether the file is a network one
            try {
                // A string that does not parse as a URL leaves locationUrl null and is treated as
                // a local or app-relative path.
                locationUrl = new URL(location);
            } catch (Exception ignored) {
                // If URL parsing fails, we'll neglect the error
            }

            xoneApp app = getApp();
            File contentFile;

            // startsWith("http") matches both http and https. Other schemes such as file or ftp
            // fall through to local path resolution.
            if (locationUrl != null && locationUrl.getProtocol().startsWith("http")) {
                // The check is case-insensitive, so "Model.GLTF" also goes to the scene viewer and
                // is never downloaded.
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
            // With no known MIME type, the intent carries only the URI and the receiving app must
            // work out the content type itself.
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

                    // The fixed name means each fallback install overwrites the previous temp.apk.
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

        // The message is built first but only sent once the collection is found. An unknown name
        // throws and posts nothing.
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
        AppContext current = xoneApp.getCurrent();

        ActivityHost settingsHost = current.getMainEntry();
        if (settingsHost == null) {
            return false;
        }

        String appName = current.getVersionName();
        Context context = (Context) settingsHost;

        Intent replicaConsoleIntent = new Intent(context, ReplicaConsoleActivity.class);
        replicaConsoleIntent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK is needed because the console may be started from a context outside an existing
        // task.
        replicaConsoleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        replicaConsoleIntent.putExtra("appname", appName);

        settingsHost.startActivity(replicaConsoleIntent);

        return true;
    }

    @ScriptAllowed
    public int openUrl(Object... args){
        Utils.checkArgsPresent("OpenUrl", args);
        Utils.checkArgRange("OpenUrl", args, 1, 2);

        String url = Utils.getArgString(args, 0, "");
        boolean openAsCustomTab = Utils.getArgBoolean(args,1,false);

        // An empty or missing URL returns -1 instead of throwing, unlike most methods here.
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

            // Custom tabs skip the resolveActivity check below, so a missing browser surfaces from
            // launchUrl itself.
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
                // resolveActivity returns null when no installed app handles the URI. Checking
                // first turns ActivityNotFoundException into a clearer message.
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
        ActivityHost2 currentHost2 = (ActivityHost2) xoneApp.getCurrent().getTopScreen();
        if (currentHost2 != null) {
            return currentHost2.pickFile(args);
        } else {
            // Missing screen is reported with code -92119.
            throw new CodedException(-92119, "Activity not found.");
        }
    }

    @ScriptAllowed
    public boolean playSound(Object... args) {
        Utils.checkArgsPresent("PlaySound", args);
        Utils.checkArgRange("PlaySound", args, 1, 3);

        SoundConfig soundConfig = new SoundConfig();

        Object argument = args[0];
        // Object form keys and their defaults: sound "", vibrate "", repeatCount 0,
        // continuePlaying false, soundType and output "undefined". This path does not check that
        // the sound file exists.
        if (argument instanceof x0_2) {
            x0_2 scriptObject = (x0_2)argument;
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

            // String form: the path must resolve to an existing regular file. A directory is
            // rejected.
            File resolvedResource = Utils.getFileFromPathStrict(getApp().getVersionName(), getApp().getLanguage(), resourcePath);
            if (!resolvedResource.exists()) {
                throw new IllegalArgumentException("PlaySound(): File " + resolvedResource.getAbsolutePath() + " does not exist");
            }

            if (resolvedResource.isFile()) {
                soundConfig.addSource(resolvedResource);
            } else {
                throw new IllegalArgumentException("PlaySound(): Path " + resolvedResource.getAbsolutePath() + " is not a file");
            }

            // Optional second and third arguments are the repeat count and continuePlaying. The
            // third is parsed as a string and defaults to false when it cannot be parsed.
            if (args.length > 1) {
                soundConfig.setRepeatCount(ValueConverter.toInt(args[1]));
            }

            if (args.length > 2) {
                soundConfig.setEnabled(StringUtils.parseBoolean(StringUtils.asString(args[2]), false));
            }
        }

        return doInternalPlaySoundAndVibrate(soundConfig);
    }

}
