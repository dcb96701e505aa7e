package app.tracking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import app.util.IniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;

import app.core.Disposable;

public final class LocationTrackingService implements Disposable {
    /**
     * Process-wide singleton. getInstance keeps the first instance created and ignores the context
     * of later calls.
     */
    public static LocationTrackingService instance = null;
    public final Context context;
    public HandlerThread backgroundThread;
    public LocationTrackingListener gpsListener;
    public Collection trackingApps;
    public LocationTrackingListener networkListener;
    public int updateInterval = -1;
    public boolean watchdogEnabled = false;
    public LocationManager locationManager;

    public LocationTrackingService(Context context){
        // The application context keeps this long-lived instance from holding an Activity.
        this.context = context.getApplicationContext();
    }

    public static LocationTrackingService getInstance(Context context){
        if(instance!=null){
            return instance;
        }
        instance = new LocationTrackingService(context);
        return instance;
    }

    /**
     * Scans app_* directories under the data dir. Each one whose app.ini enables tracking and
     * whose bd/gestion.db exists becomes one LocationTrackingDatabase.
     */
    public final Collection findTrackingEnabledApps(Context context) {
        final Collection result = new ArrayList();
        final File dirDataDir = new File(context.getApplicationInfo().dataDir);
        final File[] listFiles = dirDataDir.listFiles();
        if (listFiles != null) {
            for (final File fileDatabaseDir : listFiles) {
                if (isTrackingAppDir(fileDatabaseDir)) {
                    final File fileDatabaseIni = new File(fileDatabaseDir, "app.ini");
                    final IniFile ifhDatabase = new IniFile(fileDatabaseIni);
                    if (!(ifhDatabase.getGlobalBoolean("locationtrackingenabled", false))) {
                        continue;
                    }
                    // The shortest interval among all tracking-enabled apps is used
                    if (updateInterval == -1) {
                        // updateInterval is reset by startTracking before each scan, so it
                        // reflects only the apps enabled now.
                        updateInterval = ifhDatabase.getInt("locationtrackinginterval", 10000);
                    } else {
                        int interval = ifhDatabase.getInt("locationtrackinginterval", 10000);
                        if (interval < updateInterval) {
                            updateInterval = interval;
                        }

                    }

                    // Whatever the ini says, watchdogEnabled always ends false here, so listeners
                    // never schedule provider checks.
                    watchdogEnabled = ifhDatabase.getGlobalBoolean("locationtrackingenabledwatchdog", false);
                    if(watchdogEnabled){
                        TrackingUtils.logMessage("TrackingUtils, running on Android Lollipop or higher. Cannot enable watchdog.");
                        watchdogEnabled = false;
                    }

                    final File sFileDatabaseLicenseIni = new File(fileDatabaseDir, "license.ini");
                    final IniFile ifhLicense = new IniFile(sFileDatabaseLicenseIni);
                    final File fileDatabaseDat = new File(fileDatabaseDir, "bd/gestion.db");
                    try {
                        final LocationTrackingDatabase db = new LocationTrackingDatabase(context, fileDatabaseDat, ifhDatabase, ifhLicense);
                        result.add(db);
                    } catch (FileNotFoundException ex) {
                        TrackingUtils.logMessage("findTrackingEnabledApps(): Error, " + fileDatabaseDat.getAbsolutePath() + " does not exist");
                    }

                }
            }
        }
        return result;
    }

    public LocationManager getLocationManager() {
        if (locationManager != null) {
            return locationManager;
        }
        return locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requires a directory named with the app_ prefix that contains app.ini.
     */
    public static boolean isTrackingAppDir(File fileDirectory) {
        if (!(fileDirectory.isDirectory())) {
            return false;
        }
        final String sDirName = fileDirectory.getName();
        if (sDirName.startsWith("app_")) {
            final File fileDatabaseIni = new File(fileDirectory, "app.ini");
            return fileDatabaseIni.exists();
        }
        return false;
    }

    @Override
    public void dispose() {
        try {
            if (gpsListener != null) {
                gpsListener.stop();
                gpsListener = null;
            }
            if (networkListener != null) {
                networkListener.stop();
                networkListener = null;
            }
            // Listeners are stopped before the thread quits, so no callback is posted to a handler
            // whose looper has ended.
            if (backgroundThread != null) {
                backgroundThread.quit();
                backgroundThread = null;
            }
            if (trackingApps != null) {
                trackingApps.clear();
                trackingApps = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tears down everything first, using the same steps as dispose, so repeated calls leave one
     * listener pair and one thread.
     */
    public void startTracking() {
        try {
            if (gpsListener != null) {
                gpsListener.stop();
                gpsListener = null;
            }
            if (networkListener != null) {
                networkListener.stop();
                networkListener = null;
            }
            if (backgroundThread != null) {
                backgroundThread.quit();
                backgroundThread = null;
            }
            if (trackingApps != null) {
                trackingApps.clear();
                trackingApps = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            updateInterval = -1;
            trackingApps = findTrackingEnabledApps(context);
            // With no tracking apps, no thread is started and no updates are requested.
            if (trackingApps.isEmpty()) {
                return;
            }
            final LocationManager lm = getLocationManager();
            if (lm == null) {
                return;
            }
            backgroundThread = new HandlerThread("XOneTracking", 1);
            backgroundThread.start();
            final Handler handler = new Handler(backgroundThread.getLooper());
            gpsListener = new LocationTrackingListener(context, handler, trackingApps, watchdogEnabled);
            networkListener = new LocationTrackingListener(context, handler, trackingApps, watchdogEnabled);

            // minTime is updateInterval milliseconds and minDistance is 0, so updates are not
            // filtered by distance. If the GPS request throws, the network request is still made.
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, gpsListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, 0, networkListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
