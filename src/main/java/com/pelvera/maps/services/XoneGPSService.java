/*
 * Runs as an Android service that collects fixes from the network and GPS providers through
 * LocationManager and exposes the most recent ones as a list of string maps through getItems.
 * onCreate can make the service foreground, prompts the user to enable GPS, registers this object
 * for location and satellite-status updates and hands itself to the application's AppContext.
 * onDestroy undoes these steps. Each fix goes through addLocation, which keeps the parallel
 * locations and providers lists in step and bounded. When GPS is off, scheduleGpsRetry polls once
 * a second and registers for GPS fixes as soon as the provider turns on.
 */
package com.pelvera.maps.services;

import app.permissions.PermissionsManager;

import gnss.SatelliteCountCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;

import app.task3.TaskExecutors;

import app.util.IntentUtils;
import app.util.StringUtils;

import app.tracking.TrackingUtils;

import resources.LocationMessages;

import com.pelvera.android.framework.Drawables;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ListSource;
import app.core.AppContext;

@SuppressLint("MissingPermission")
public final class XoneGPSService extends Service implements ListSource, LocationListener, GpsStatus.Listener {

    /**
     * Parallel to providers: index i of providers holds the provider of locations.get(i), so every
     * add and remove touches both lists. Copy-on-write lists give each reader a snapshot, so
     * iterating never throws ConcurrentModificationException.
     */
    public final List<Location> locations = new CopyOnWriteArrayList<>();
    public final List<String> providers = new CopyOnWriteArrayList<>();
    /**
     * The same id starts the foreground notification; stopForeground(true) in onDestroy removes
     * that notification.
     */
    public final int notificationId = 555;
    /**
     * These statics are read in onCreate, and foregroundEnabled also in onDestroy, so they must be
     * set before the service starts to affect the notification.
     */
    public static boolean foregroundEnabled;
    public static String contentTitle;
    public static String contentText;
    public LocationManager locationManager;
    public ActivityManager activityManager;
    /**
     * Interval in milliseconds passed to requestLocationUpdates; onStartCommand sets it from the
     * time_between_updates extra, default 0.
     */
    public int timeBetweenUpdates;
    /**
     * A fix from a provider that already has a stored fix is appended only when it lies more than
     * this many meters from that fix.
     */
    public int minDistanceMeters = 3;
    /**
     * Counts the one-second GPS checks made by scheduleGpsRetry; reset in onCreate and when the
     * retry limit is passed.
     */
    public int retryCount;
    /**
     * Read by the retry task so that a check posted before onDestroy does nothing.
     */
    public boolean destroyed;
    /**
     * Written below Android 11 by onGpsStatusChanged and reported as SATELITES in every entry
     * built by buildLocationData.
     */
    public int satelliteCount;
    /**
     * On Android 11 and later this is the registered SatelliteCountCallback; otherwise it stays null. It
     * is cleared once unregistered.
     */
    public Object gnssCallback;

    public static boolean getForegroundEnabled() {
        return foregroundEnabled;
    }

    public static void setForegroundEnabled(boolean foregroundEnabled) {
        XoneGPSService.foregroundEnabled = foregroundEnabled;
    }

    public static void setContentTitle(String contentTitle) {
        XoneGPSService.contentTitle = contentTitle;
    }

    public static void setContentText(String contentText) {
        XoneGPSService.contentText = contentText;
    }

    /**
     * Returns one placeholder entry with STATUS "0" while no fix is stored; otherwise returns one
     * entry per stored fix with STATUS "1", and the stored list is left unchanged.
     */
    @Override
    public List getItems() {
        if (locations.isEmpty())
            return buildEmptyLocationData();

        return buildLocationData();
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (getForegroundEnabled()) {
            // An empty title or text is replaced by a single space before the notification is
            // built.
            if (TextUtils.isEmpty(contentTitle))
                contentTitle = " ";

            if (TextUtils.isEmpty(contentText))
                contentText = " ";

            // Notification channels exist only from Android 8.0; because the channel id is fixed,
            // it is created on the first start and reused later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationManager manager = getNotificationManager();
                if (manager.getNotificationChannel("LocationServiceNotificationChannel") == null) {
                    manager.createNotificationChannel(
                            new NotificationChannel(
                                    "LocationServiceNotificationChannel",
                                    getApplicationContext()
                                            .getString(LocationMessages.LOCATION_SERVICE_GPS_NOTIFICATION_CHANNEL_NAME),
                                    NotificationManager.IMPORTANCE_LOW
                            )
                    );
                }
            }

            final Context context = getApplicationContext();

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

            // An app that targets Android 14 and runs on it must pass the location
            // foreground-service type, which needs FOREGROUND_SERVICE_LOCATION in the manifest.
            // Without that permission the service only shows a toast and is not made foreground.
            // Older targets or devices use the untyped startForeground.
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

        satelliteCount = 0;
        retryCount = 0;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only on devices with GPS hardware: if the GPS provider is off, the settings screen is
        // opened directly on the main thread, or submitted to TaskExecutors from any other thread.
        if (Utils.hasGpsFeature(getApplication())) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (!Utils.isMainThread())
                    TaskExecutors.submitRunnable(this::openLocationSettings);
                else
                    openLocationSettings();
            }
        }

        // onCreate runs before onStartCommand, so requests made here use the field defaults:
        // interval 0 ms and minimum distance 3 m.
        requestLocationUpdates();

        ((AppContext) getApplicationContext()).setCallback(this);

        destroyed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set before the listeners are removed, so a retry already posted by scheduleGpsRetry
        // returns without registering GPS updates again.
        destroyed = true;

        ((AppContext) getApplicationContext()).setCallback(null);

        stopLocationUpdates();

        if (getForegroundEnabled())
            stopForeground(true);
    }

    /**
     * Counts the satellites used in the last fix on devices below Android 11.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        GpsStatus status;
        try {
            // Only satellite-status events are handled, and only below Android 11; on later
            // versions registerGpsListener registers a GnssStatus callback instead.
            if ((event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                status = locationManager.getGpsStatus(null);
                // The count is reset before counting, so a null status gives 0 instead of the
                // previous value. Example: 12 satellites are listed and 7 are flagged usedInFix,
                // giving 7.
                satelliteCount = 0;
                if (status != null) {
                    for (GpsSatellite satellite : status.getSatellites()) {
                        if (satellite.usedInFix()) {
                            satelliteCount++;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On any failure the stack trace is printed and satelliteCount keeps whatever value it
            // reached.
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras fall back to 3 meters and 0 ms. minDistanceMeters affects the next
        // addLocation call; timeBetweenUpdates only affects requests made after this point, such
        // as the one made by scheduleGpsRetry.
        minDistanceMeters = IntentUtils.getIntExtraOr(intent, "meters_distance_range", 3);
        timeBetweenUpdates = IntentUtils.getIntExtraOr(intent, "time_between_updates", 0);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores a copy of the received location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            addLocation(new Location(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public final void stopLocationUpdates() {
        // From Android 11 the GnssStatus callback is unregistered and cleared, so a second call
        // skips that step; earlier versions remove the GpsStatus listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (this.gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(
                        (GnssStatus.Callback) this.gnssCallback
                );
                this.gnssCallback = null;
            }
        } else
            locationManager.removeGpsStatusListener(this);

        // One removeUpdates call drops both the network and the GPS requests, because both were
        // registered with this same listener.
        locationManager.removeUpdates(this);
    }

    public final void addLocation(Location location) {
        // The new fix is compared with the newest stored fix of the same provider. Example with
        // minDistanceMeters 3: a GPS fix 2.5 m from the last GPS fix only updates that fix's time
        // and keeps the list size; a fix 4 m away is appended.
        final Location existent = findLastLocation(location.getProvider());
        if (existent != null) {
            if (existent.distanceTo(location) > minDistanceMeters) {
                locations.add(location);
                providers.add(location.getProvider());
            } else {
                // Close to the stored location: only refresh its timestamp.
                existent.setTime(location.getTime());
            }
        } else {
            locations.add(location);
            providers.add(location.getProvider());
        }

        // The list is trimmed when it reaches 10, so at most 9 fixes remain: adding the 10th
        // removes the oldest, at index 0, from both lists. The refresh branch adds nothing, so
        // only an append can trigger this.
        if (locations.size() == 10) {
            locations.remove(0);
            providers.remove(0);
        }
    }

    public final void requestLocationUpdates() {
        // Network updates use a minimum distance of 0; distance filtering happens later, in
        // addLocation.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeBetweenUpdates, 0, this);

        if (Utils.hasGpsFeature(getApplication())) {
            // With GPS off, the settings screen is opened and a retry loop is posted that requests
            // GPS updates once the provider is enabled.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                openLocationSettings();
                scheduleGpsRetry(new WeakReference<>(this));
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeBetweenUpdates, 0, this);
            }
        }

        // The satellite-status listener is registered whatever the state of the providers.
        registerGpsListener();
    }

    @SuppressLint("NewApi")
    public final void registerGpsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.gnssCallback = new SatelliteCountCallback(this);
            locationManager.registerGnssStatusCallback((GnssStatus.Callback) this.gnssCallback);
        } else
            locationManager.addGpsStatusListener(this);
    }

    /**
     * Scans from the end, so the newest fix of that provider is returned. TextUtils.equals lets a
     * null provider match a stored null provider. Returns null when nothing matches.
     */
    public final Location findLastLocation(String provider) {
        if (locations.isEmpty()) {
            return null;
        }

        for (int i = locations.size() - 1; i >= 0; i--) {
            Location entry = locations.get(i);
            if (TextUtils.equals(entry.getProvider(), provider)) {
                return entry;
            }
        }

        return null;
    }

    public final List buildLocationData() {
        final List result = new ArrayList<>();

        // Entries are built newest first, and ID is the list index, so the oldest fix has ID 0.
        // Example with three stored fixes: the IDs come out as 2, 1, 0.
        for (int i = locations.size() - 1; i >= 0; i--) {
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

            // FGPS is the date and time in a fixed pattern in the default time zone; HGPS is the
            // time alone, in the user's 12- or 24-hour format.
            entry.put("FGPS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(instance.getTime()));
            entry.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(instance.getTime()));
            entry.put("STATUS", "1");
            // The current satellite count is written into every entry; it is not a per-fix value.
            entry.put("SATELITES", StringUtils.valueOf(satelliteCount));
            // FUENTE is left empty when providers has no element at index i.
            if (providers.size() > i)
                entry.put("FUENTE", providers.get(i));
            else
                entry.put("FUENTE", "");

            result.add(entry);
        }

        return result;
    }

    public final List buildEmptyLocationData() {
        final List result = new ArrayList<>();

        final Map entry = new HashMap<>();

        entry.put("ID", "0");
        entry.put("LATITUD", "0");
        entry.put("LONGITUD", "0");
        entry.put("ALTITUD", "0");
        entry.put("RUMBO", "0");
        entry.put("PRECISION", "0");
        entry.put("VELOCIDAD", "0");

        // The placeholder uses the current time and has no FUENTE key.
        final Calendar instance = new GregorianCalendar();

        entry.put("FGPS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(instance.getTime()));
        entry.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(instance.getTime()));
        entry.put("STATUS", "0");
        entry.put("SATELITES", "0");

        result.add(entry);

        return result;
    }

    public final LocationManager getLocationManager() {
        return locationManager;
    }

    public final long getTimeBetweenUpdates() {
        return timeBetweenUpdates;
    }

    /**
     * Checks every second whether the GPS provider got enabled, giving up after 60 attempts.
     */
    public final void scheduleGpsRetry(final WeakReference<XoneGPSService> serviceRef) {
        // The posted task reaches the service only through the weak reference. It returns when the
        // service has been collected or destroyed.
        TaskExecutors.postDelayed(() -> {
            final XoneGPSService service = serviceRef.get();
            if (service == null)
                return;

            if (service.getDestroyed())
                return;

            // Pre-increment: attempts 1 to 60 check the provider, and the 61st resets the counter
            // to 0 and stops, so polling lasts about 60 seconds.
            if (++service.retryCount > 60) {
                service.retryCount = 0;
                return;
            }

            final LocationManager manager = service.getLocationManager();
            final long timeBetweenUpdates = service.getTimeBetweenUpdates();

            // While GPS is still off, another check is posted one second later. Once GPS is on,
            // updates are requested with the current interval and the loop ends.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                service.scheduleGpsRetry(serviceRef);
            } else
                manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        timeBetweenUpdates,
                        0,
                        service
                );

        }, 1000L);
    }

    public final NotificationManager getNotificationManager() {
        final Object service = getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        // instanceof also rejects null, so a missing service becomes a NullPointerException with a
        // message.
        if (!(service instanceof NotificationManager))
            throw new NullPointerException("Cannot get notification manager service");

        return (NotificationManager) service;
    }

    public final boolean isLocationSettingsAvailable(Context context) {
        final PackageManager manager = context.getPackageManager();
        final List resolveInfos = manager.queryIntentActivities(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PackageManager.MATCH_DEFAULT_ONLY
        );
        // True when at least one activity resolves the location source settings action.
        return !resolveInfos.isEmpty();
    }

    public final void openLocationSettings() {
        // Returns early when TrackingUtils reports the settings screen as already visible, so
        // repeated calls do not open it again.
        if (TrackingUtils.isLocationSettingsVisible(activityManager))
            return;

        Intent locationSettings = null;
        if (isLocationSettingsAvailable(getApplicationContext())) {
            locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            // Otherwise the named Settings.System entry is probed. getInt throws
            // SettingNotFoundException when the entry is absent, which leaves the intent null.
            try {
                Settings.System.getInt(
                        getContentResolver(),
                        "android.settings.SECURITY_SETTINGS_SETUPWIZARD"
                );

                locationSettings = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The last fallback is the general security settings screen.
        if (locationSettings == null)
            locationSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        locationSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(locationSettings);
    }

    public final boolean getDestroyed() {
        return destroyed;
    }
}
