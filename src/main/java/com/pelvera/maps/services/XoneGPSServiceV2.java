/*
 * Runs as an Android service that gets fixes from the Google Play services fused location
 * provider, keeps a short history and, when a callback node name is configured, forwards fixes
 * through GpsCallbackTask. onCreate can make the service foreground, stops early if Play services
 * is unavailable, starts a thread that keeps prompting until GPS is on, seeds the history with the
 * last known location and registers with AppContext. onStartCommand reads the interval, priority
 * flag and node name from the intent and requests updates again. onDestroy interrupts the thread
 * and removes the updates. getItems drains the history into string maps, newest first.
 */
package com.pelvera.maps.services;

import callbacks.ForwardingLocationCallback;

import app.tasks.GpsCallbackTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.BundleUtils;
import app.util.IntentUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import app.core.ListSource;
import app.core.AppContext;

import resources.LocationMessages;

import com.pelvera.android.framework.Drawables;

import app.permissions.PermissionsManager;

@SuppressLint("MissingPermission")
public final class XoneGPSServiceV2 extends Service implements ListSource {
    /**
     * The same id starts the foreground notification; stopForeground(true) in onDestroy removes
     * it.
     */
    public final int notificationId = 555;
    /**
     * Parallel to providers, index for index, and trimmed in addLocation so that at most 4 fixes
     * are kept.
     */
    public final List<Location> locations = new CopyOnWriteArrayList<>();
    public final List<String> providers = new CopyOnWriteArrayList<>();
    /**
     * Interval in milliseconds for LocationRequest.Builder; taken from the gps_interval extra, and
     * 0 when that extra is missing.
     */
    public long gpsInterval;
    /**
     * Runs waitForGpsEnabled; a new thread starts only after the previous one has ended.
     */
    public Thread gpsThread;
    /**
     * When true, uploadLocation sends nothing and startGpsCheckThread does nothing. It is set when
     * Play services is missing, in onDestroy and after the single low-power upload, and cleared by
     * onStartCommand.
     */
    public boolean stopped;
    /**
     * These statics are read in onCreate, and foregroundEnabled also in onDestroy, so they must be
     * set before the service starts.
     */
    public static boolean foregroundEnabled;
    public static String contentTitle;
    public static String contentText;
    /**
     * Node name passed to GpsCallbackTask; uploads happen only while it is non-empty.
     */
    public String callbackNodeName;
    /**
     * Created once and reused, so removeLocationUpdates removes the same registration that
     * requestLocationUpdates made.
     */
    public ForwardingLocationCallback locationCallback;
    public FusedLocationProviderClient locationClient;
    /**
     * 1 selects balanced power, 2 selects low power with a single upload, and 0 or any other value
     * selects high accuracy.
     */
    public int gpsFlag;
    /**
     * Future of the upload in progress; a new upload starts only when this is null or done.
     */
    public Future runningFuture;

    private static boolean getForegroundEnabled() {
        return foregroundEnabled;
    }

    public static boolean isPlayServicesAvailable(final Context context) {
        final Context appContext = context.getApplicationContext();
        final int googleServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);

        // True only for SUCCESS; any other status gives false.
        return googleServicesStatus == ConnectionResult.SUCCESS;
    }

    public static boolean isGpsProviderEnabled(final Context context) {
        Context appContext = context.getApplicationContext();

        final Object service = appContext.getSystemService(Context.LOCATION_SERVICE);
        // Throws NullPointerException when no LocationManager is returned; waitForGpsEnabled
        // catches it and prints the stack trace.
        if (!(service instanceof LocationManager))
            throw new NullPointerException("Cannot obtain LocationManager instance");

        final LocationManager manager = (LocationManager) service;

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private static boolean isLocationSettingsAvailable(final Context context) {
        final PackageManager manager = context.getPackageManager();
        final List resolveInfos = manager.queryIntentActivities(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PackageManager.MATCH_DEFAULT_ONLY
        );
        return !resolveInfos.isEmpty();
    }

    /**
     * Keeps asking the user to enable GPS every 30 seconds until it is enabled or the thread is interrupted.
     */
    public static void waitForGpsEnabled(final Context context) {
        try {
            // The provider is checked first, so an already enabled GPS returns without opening
            // settings. An interrupt during the sleep ends the loop silently; any other exception,
            // including a failure to open settings, ends it with a stack trace.
            while (!isGpsProviderEnabled(context)) {
                openLocationSettings(context);

                Thread.sleep(30_000);
            }
        } catch (InterruptedException ex) {
            // Nothing to do here.
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setForegroundEnabled(boolean foregroundEnabled) {
        XoneGPSServiceV2.foregroundEnabled = foregroundEnabled;
    }

    public static void setContentTitle(String contentTitle) {
        XoneGPSServiceV2.contentTitle = contentTitle;
    }

    public static void setContentText(String contentText) {
        XoneGPSServiceV2.contentText = contentText;
    }

    public static void openLocationSettings(final Context context) {
        Intent locationSettings = null;

        // Tries the location source settings when they resolve, then the setup-wizard action when
        // that Settings.System entry exists, then the security settings.
        if (isLocationSettingsAvailable(context)) {
            locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            try {
                Settings.System.getInt(
                        context.getContentResolver(),
                        "android.settings.SECURITY_SETTINGS_SETUPWIZARD"
                );

                locationSettings = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (locationSettings == null)
            locationSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        // NEW_TASK is required because the context here is not an activity; callers pass the
        // application context.
        locationSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(locationSettings);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public List getItems() {
        // Returns the placeholder while the history is empty; otherwise buildLocationData empties
        // it, so a second call made before a new fix arrives returns the placeholder.
        if (locations.isEmpty())
            return buildEmptyLocationData();

        return buildLocationData();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = getApplicationContext();

        if (getForegroundEnabled()) {
            // An empty title or text is replaced by a single space before the notification is
            // built.
            if (TextUtils.isEmpty(contentTitle))
                contentTitle = " ";

            if (TextUtils.isEmpty(contentText))
                contentText = " ";

            createNotificationChannel();

            final NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(
                            context,
                            "LocationServiceNotificationChannel"
                    );

            final Notification notification = notificationBuilder
                    .setSmallIcon(Drawables.ic_xone)
                    .setContentText(contentText)
                    .setContentTitle(contentTitle)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    new Intent(),
                                    Utils.getPendingIntentFlags(false, 0)
                            )
                    )
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();

            // An app that targets Android 14 and runs on it needs FOREGROUND_SERVICE_LOCATION in
            // the manifest to start with the location type; without it only a toast is shown and
            // the service is not made foreground.
            if (Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    final boolean foregroundServiceLocationDeclared = PermissionsManager.isInManifest(
                            context,
                            Manifest.permission.FOREGROUND_SERVICE_LOCATION
                    );

                    if (foregroundServiceLocationDeclared)
                        startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    else
                        Utils.showLongToast(
                                context,
                                "FOREGROUND_SERVICE_LOCATION is not declared. Foreground service cannot be launched"
                        );
                } else
                    startForeground(notificationId, notification);
            } else
                startForeground(notificationId, notification);
        }

        final GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();

        final int googleServicesStatus = playServices.isGooglePlayServicesAvailable(context);
        // Without Play services an error notification is shown and setup stops here: no GPS
        // thread, no location client and no AppContext callback. A later requestLocationUpdates
        // then returns early because locationClient is null.
        if (googleServicesStatus != ConnectionResult.SUCCESS) {
            playServices.showErrorNotification(context, googleServicesStatus);

            this.stopped = true;

            return;
        }

        this.stopped = false;

        startGpsCheckThread();

        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        // Seeds the history with the last known location before any update arrives.
        this.locationClient.getLastLocation().addOnCompleteListener(this::onLastLocation);

        ((AppContext) context).setCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((AppContext) getApplicationContext()).setCallback(null);

        // The interrupt wakes the 30-second sleep in waitForGpsEnabled, which ends the thread.
        if (this.gpsThread != null && this.gpsThread.isAlive())
            try {
                this.gpsThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        // Stops further uploads and prevents the check thread from being restarted.
        stopped = true;

        removeLocationUpdates();

        if (getForegroundEnabled())
            stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without Play services no extras are read and no updates are requested.
        if (!isPlayServicesAvailable(getApplicationContext()))
            return super.onStartCommand(intent, flags, startId);

        // Missing keys give null, 0 and 0, meaning no uploads, a 0 ms interval and high accuracy.
        // When the intent has no extras at all, the previous values stay.
        final BaseBundle bundle = IntentUtils.getExtras(intent);
        if (bundle != null) {
            this.callbackNodeName = bundle.getString("callback_nodename");
            this.gpsInterval = bundle.getLong("gps_interval");
            this.gpsFlag = bundle.getInt("gps_flag");
        }

        // Clearing stopped allows uploads again, for example after a low-power single upload.
        this.stopped = false;

        startGpsCheckThread();

        requestLocationUpdates();

        return super.onStartCommand(intent, flags, startId);
    }

    public final void onLocationResult(final LocationResult locationResult) {
        // getLastLocation can return null; addLocation ignores a null fix.
        final Location lastLocation = locationResult.getLastLocation();

        addLocation(lastLocation);
    }

    public final void onLastLocation(final Task task) {
        try {
            // getResult throws when the task failed, which is caught below; a null result means no
            // location is known.
            final Location lastLocation = (Location) task.getResult();
            if (lastLocation == null)
                return;

            addLocation(lastLocation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private NotificationManager getNotificationManager() {
        final Object service = getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(service instanceof NotificationManager))
            throw new NullPointerException("Cannot get notification manager service");

        return (NotificationManager) service;
    }

    public final void startGpsCheckThread() {
        if (this.stopped)
            return;

        // A thread is started only when none is alive; the thread ends once GPS is enabled, so a
        // later call can start a new one.
        if (this.gpsThread != null && this.gpsThread.isAlive())
            return;

        final Context context = getApplicationContext();

        // The thread captures only the application context, not the service.
        this.gpsThread = new Thread(
                () -> waitForGpsEnabled(context),
                "CheckGpsStatusThread"
        );
        this.gpsThread.start();
    }

    public final void requestLocationUpdates() {
        // Removing the current request first means each call leaves a single request with the
        // latest interval and priority.
        removeLocationUpdates();

        // locationClient is null when onCreate stopped early because Play services was missing.
        if (locationClient == null)
            return;

        if (locationCallback == null)
            locationCallback = new ForwardingLocationCallback(
                    this::onLocationResult,
                    null
            );

        int priority;
        switch (gpsFlag) {
            case 1:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 2:
                priority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            default:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
        }

        // Results are delivered to onLocationResult on the main looper.
        locationClient.requestLocationUpdates(
                new LocationRequest
                        .Builder(gpsInterval)
                        .setPriority(priority)
                        .build(),
                locationCallback,
                Looper.getMainLooper()
        );
    }

    public final void removeLocationUpdates() {
        if (this.locationClient != null && this.locationCallback != null)
            this.locationClient.removeLocationUpdates(this.locationCallback);
    }

    /**
     * synchronized so that the lookup, append and trim on the two parallel lists run as one step
     * per call.
     */
    private synchronized void addLocation(@Nullable Location location) {
        if (location == null)
            return;

        // A fix without a provider name is dropped, because matching against stored fixes depends
        // on that name.
        if (TextUtils.isEmpty(location.getProvider()))
            return;

        final Location existent = findLastLocation(location);
        if (existent != null) {
            // Example: a new fix 2 m from the newest fix of the same provider stores a copy of
            // that older fix with the new time, so the list still grows while the position stays
            // the same. At 5 m the new fix itself is stored.
            if (existent.distanceTo(location) > 3.f) {
                locations.add(location);
                providers.add(location.getProvider());
            } else {
                // Close to the stored location: store a copy of it with the new timestamp.
                final Location refreshed = new Location(existent);
                refreshed.setTime(location.getTime());

                locations.add(refreshed);
                providers.add(refreshed.getProvider());
            }
        } else {
            locations.add(location);
            providers.add(location.getProvider());
        }

        // Trimming at 5 keeps at most 4 fixes: with 4 stored, the next append makes 5 and the
        // oldest is removed from both lists.
        if (locations.size() == 5) {
            locations.remove(0);
            providers.remove(0);
        }

        // The received fix is uploaded, not the refreshed copy.
        uploadLocation(location);
    }

    public final void uploadLocation(final Location location) {
        if (TextUtils.isEmpty(callbackNodeName))
            return;

        if (this.stopped)
            return;

        // Low power mode only reports a single location.
        if (gpsFlag == 2)
            this.stopped = true;

        // An upload needs the AppContext application, its app object and a current company; if any
        // is missing nothing is sent, though in low-power mode stopped has already been set.
        final Application application = this.getApplication();
        if (!(application instanceof AppContext))
            return;

        final AppContext appContext = (AppContext) application;

        final IXoneApp xoneApp = appContext.getXoneApp();
        if (xoneApp == null)
            return;

        final IXoneObject company = xoneApp.getCurrentCompany();
        if (company == null)
            return;

        // Only one task runs at a time: while the previous future is still running, this fix is
        // not uploaded, though it stays in the history.
        if (this.runningFuture == null || this.runningFuture.isDone()) {

            final GpsCallbackTask task =
                    new GpsCallbackTask(
                            appContext,
                            company,
                            callbackNodeName,
                            location
                    );

            this.runningFuture = task.runSerially();
        }
    }

    /**
     * Returns the newest stored fix whose provider equals the argument's provider, skipping null
     * entries and null providers; returns null for a null argument or when nothing matches.
     */
    public final Location findLastLocation(Location location) {
        if (location == null) {
            return null;
        }

        if (locations.isEmpty()) {
            return null;
        }

        for (int i = locations.size() - 1; i >= 0; i--) {
            Location entry = locations.get(i);
            if (entry != null) {
                String provider = entry.getProvider();
                if (provider != null && provider.equals(location.getProvider())) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * The placeholder uses the current time and has no FUENTE key.
     */
    private List buildEmptyLocationData() {
        final Map entry = new HashMap<>();

        entry.put("ID", "0");
        entry.put("LATITUD", "0");
        entry.put("LONGITUD", "0");
        entry.put("ALTITUD", "0");
        entry.put("RUMBO", "0");
        entry.put("VELOCIDAD", "0");
        entry.put("PRECISION", "0");
        Calendar instance = new GregorianCalendar();
        entry.put("FGPS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(instance.getTime()));
        entry.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(instance.getTime()));
        entry.put("STATUS", "0");
        entry.put("SATELITES", "0");

        final List result = new ArrayList<>();
        result.add(entry);

        return result;
    }

    /**
     * Builds the entries from the newest location backwards, consuming every stored location.
     */
    private List buildLocationData() {
        final List result = new ArrayList<>();

        for (int i = locations.size() - 1; i >= 0; i--) {
            try {
                final Location loc = locations.get(i);

                final Map entry = new HashMap<>();

                entry.put("ID", String.valueOf(i));
                entry.put("LATITUD", String.valueOf(loc.getLatitude()));
                entry.put("LONGITUD", String.valueOf(loc.getLongitude()));
                entry.put("ALTITUD", String.valueOf(loc.getAltitude()));
                entry.put("PRECISION", String.valueOf(loc.getAccuracy()));
                entry.put("RUMBO", String.valueOf(loc.getBearing()));
                entry.put("VELOCIDAD", String.valueOf(loc.getSpeed()));

                final Calendar instance = new GregorianCalendar();
                instance.setTimeInMillis(loc.getTime());

                entry.put("FGPS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(instance.getTime()));
                entry.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(instance.getTime()));
                entry.put("STATUS", "1");

                // SATELITES is set only when the fix's extras contain a satellites key, so some
                // entries lack that key.
                final Bundle extras = loc.getExtras();
                if (extras != null) {
                    if (extras.containsKey("satellites")) {
                        entry.put(
                                "SATELITES",
                                BundleUtils.getStringOrDefault(extras, "satellites", "")
                        );
                    }
                }

                // Removing from the highest index down keeps the lower indexes valid, so
                // providers.remove(i) and locations.remove(i) stay aligned with the loop. Example
                // with two stored fixes: index 1 is emitted with ID 1 and removed, then index 0.
                if (providers.size() > i) {
                    entry.put("FUENTE", providers.get(i));
                    providers.remove(i);
                } else
                    entry.put("FUENTE", "");

                result.add(entry);

                locations.remove(i);
            } catch (Exception ex) {
                // An exception skips that entry, and the loop continues with the next lower index.
                ex.printStackTrace();
            }
        }

        return result;
    }

    public final void createNotificationChannel() {
        // Notification channels exist only from Android 8.0; because the id is fixed, the channel
        // is created once and reused on later starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        final NotificationManager manager = getNotificationManager();
        if (manager.getNotificationChannel("LocationServiceNotificationChannel") == null) {
            final NotificationChannel channel = new NotificationChannel(
                    "LocationServiceNotificationChannel",
                    getApplicationContext()
                            .getString(LocationMessages.LOCATION_SERVICE_GPS_NOTIFICATION_CHANNEL_NAME),
                    NotificationManager.IMPORTANCE_LOW
            );
            manager.createNotificationChannel(channel);
        }
    }

}
