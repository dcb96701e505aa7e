/*
 * Declares the app-wide context that screens and runtime objects call into. It covers the identity
 * and version of the loaded app, Android Context services (files, preferences, resources, system
 * services, package data), file and resource streams, drawable loading, and screen and view sizes
 * with a scale factor. It also gives access to state stores, task runners, the current activity
 * and per-object ActivityHost2 controllers, plus flags for the online, debug, development, paused,
 * loaded and busy states.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.config.ExecutionMode;
import app.task3.TaskRunner;

public interface AppContext {
    void setKeepAlive(boolean flag);
    void recreateActivity();
    void reloadConfig();
    ExecutionMode getDataStore();
    boolean isFeatureEnabled(String featureName, boolean isRequired);
    boolean isPaused();
    IXoneApp getXoneApp();

    String getInstanceId();
    androidx.fragment.app.FragmentActivity getCurrentActivity();
    boolean isDebugMode();
    boolean isOnline();
    void setBusy(boolean busy);
    /**
     * The only member here that declares a checked exception, so every caller must handle
     * IOException.
     */
    void writeFile(String filepath) throws IOException;
    ActivityHost getSettings();

    String getLanguage();

    int getVersionCode();

    void resetState();

    String getVersionName();

    IRuntimeObject findRuntimeObject(String name);

    /**
     * getActionRunner and getStorage both return TaskRunner, and the interface does not say
     * whether they give the same runner.
     */
    TaskRunner getActionRunner();

    /**
     * Same signature as ResourceLoader.openStream, though AppContext does not extend
     * ResourceLoader.
     */
    java.io.InputStream openStream(String name, boolean flag);
    String resolvePath(String name);
    void setDataObject(IXoneObject obj);
    void setCallback(ListSource callback);
    void setDirty(boolean dirty);
    void restartApp();
    androidx.fragment.app.FragmentActivity getFragmentManager();
    Drawable loadDrawable(String resName, int fallbackId);

    // Core Application contract
    Context getApplicationContext();

    ApplicationInfo getApplicationInfo();

    File getCacheDir();

    File getCodeCacheDir();

    File getDatabasePath(String name);

    File getFilesDir();

    /**
     * getFilesPath and getId have no counterpart in android.content.Context, unlike the Context
     * methods around them, so an implementation that extends Context must still write these two
     * itself.
     */
    String getFilesPath();

    int getId();

    PackageManager getPackageManager();

    String getPackageName();

    Resources getResources();

    SharedPreferences getSharedPreferences(String name, int mode);

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    Object getSystemService(String name);

    void clearState();

    Drawable loadIcon(Context context, String resName, int x, int y, int iconTint);


    String getPageTitle();

    ListSource getStateStore();

    int getStackSize();

    File getFile(String name);

    float getScaleFactor();

    /**
     * Keyed by a data object, unlike getSettings and getActivityHost, which take no argument and
     * return ActivityHost.
     */
    ActivityHost2 getControllerFor(IXoneObject obj);

    TaskRunner getStorage();

    int getTaskId();

    void setScreenOn(boolean on);

    InputStream openResource(Context context, String name);

    Handler getMainHandler();

    void setStatus(String status, boolean isError);
    int getSessionId();
    BindingSet getBindings();

    String getSavedState();

    void startActivity(Intent intent);

    boolean isLoaded();

    boolean isTablet();

    Drawable loadStyledDrawable(String resName, int resId, int size, int tint, boolean rounded);

    boolean isDestroyed();

    boolean isVisibleNow();

    void logEvent(String eventName, long value, int eventType);

    // The app that is loaded and the sizes of the screen, as the views and runtime objects ask for them
    String getAppName();

    /**
     * The folder of the app, app_<name>/ beside the files directory, ending with a separator.
     */
    String getAppPath();

    String getBasePath();

    int getBaseWidth();

    int getBaseHeight();

    int getViewWidth();

    int getViewHeight();

    int getMaxScreenWidth();

    int getMaxScreenHeight();

    int getScreenWidth();

    int getScreenHeight();

    int getBorderColor();

    boolean getDefaultScaleFontSize();

    ActivityHost getActivityHost();

    /**
     * The user logged out from a script.
     */
    void onLogout();

    /**
     * Files of the app change while it runs (the developer framework), so they are read anew.
     */
    boolean isDevelopmentMode();
}
