package app.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import app.util.StringUtils;

import resources.LocationMessages;

import java.util.Collection;

/**
 * Receives callbacks from one provider and replays them on the handler's thread to every tracker
 * database in the shared collection. The GPS and network listeners share one handler and one
 * collection.
 */
public final class LocationTrackingListener implements LocationListener{
    public final Handler handler;
    /**
     * Raw collection. Every element must be a LocationTrackingDatabase, or the cast in notify*
     * fails.
     */
    public final Collection trackers;
    public final Context context;
    public LocationManager locationManager;
    public final boolean watchdogEnabled;

    public LocationTrackingListener(Context context, Handler handler, Collection trackingApps, boolean watchdogEnabled) {
        super();
        this.context = context;
        this.handler = handler;
        trackers = trackingApps;
        this.watchdogEnabled = watchdogEnabled;
    }

    /**
     * Re-posts itself every 10 seconds on the handler until both providers are enabled or stop()
     * clears the handler.
     */
    public static void checkLocationProviders(final Context context, final Handler handler) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        final boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkEnabled && gpsEnabled) {
            return;
        }

        // With exactly one provider off, only one of the two branches below sets the message.
        int nToastMessageId = 0;
        if (!gpsEnabled && !networkEnabled) {
            nToastMessageId = LocationMessages.allProvidersDisabled;
        } else {
            if (!gpsEnabled) {
                nToastMessageId = LocationMessages.gpsProviderDisabled;
            }
            if (!networkEnabled) {
                nToastMessageId = LocationMessages.networkProviderDisabled;
            }
        }

        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The toast and the settings screen are skipped whenever this reports true.
        if (!(TrackingUtils.isLocationSettingsVisible(am))) {
            if (nToastMessageId != 0) {
                Toast.makeText(context, nToastMessageId, Toast.LENGTH_LONG).show();
            }
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // context is not an Activity, so starting an activity from it needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationProviders(context, handler);
            }
        }, 10000);
    }

    public static void notifyLocation(Collection trackers, Location location) {
        if (!trackers.isEmpty()) {
            // An exception from one tracker is only printed; the remaining trackers still get
            // the event.
            for (Object tracker : trackers) {
                try {
                    final LocationTrackingDatabase db = (LocationTrackingDatabase) tracker;
                    if (db.isAccuracyAcceptable(location)) {
                        db.insertTrackingRow(location);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void notifyProviderDisabled(Collection trackers, String sProvider) {
        if (!trackers.isEmpty()) {
            for (Object tracker : trackers) {
                try {
                    final LocationTrackingDatabase db = (LocationTrackingDatabase) tracker;
                    db.insertProviderStatusRow(sProvider, "disabled");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void notifyProviderEnabled(Collection trackers, String sProvider) {
        if (!trackers.isEmpty()) {
            for (Object tracker : trackers) {
                try {
                    final LocationTrackingDatabase db = (LocationTrackingDatabase) tracker;
                    db.insertProviderStatusRow(sProvider, "enabled");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void notifyStatusChanged(Collection trackers, String sProvider, int status, Bundle extras) {
        if (!trackers.isEmpty()) {
            String sStatus;
            switch (status) {
                case LocationProvider.AVAILABLE:
                    sStatus = "AVAILABLE";
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    sStatus = "TEMPORARILY_UNAVAILABLE";
                    break;

                case LocationProvider.OUT_OF_SERVICE:
                    sStatus = "OUT_OF_SERVICE";
                    break;

                default:
                    // Unknown status codes are stored as their number.
                    sStatus = String.valueOf(status);
                    break;
            }
            if (extras != null) {
                // The "satellites" extra is appended only when extras are present.
                sStatus += " Satellites: " + StringUtils.safeToString(extras.get("satellites"));
            }
            for (Object tracker : trackers) {
                try {
                    final LocationTrackingDatabase db = (LocationTrackingDatabase) tracker;
                    db.insertProviderStatusRow(sProvider, sStatus);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        final LocationManager lm = getLocationManager();
        if (lm != null) {
            lm.removeUpdates(this);
        }
        // Clears every pending message on the shared handler. This includes the other listener's
        // queued events and any provider-check loop.
        handler.removeCallbacksAndMessages(null);
    }

    public LocationManager getLocationManager() {
        if (locationManager != null) {
            return locationManager;
        }
        return locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public final void dispatchLocation(Location location) {
        notifyLocation(trackers, location);
    }

    public final void dispatchProviderDisabled(String sProvider) {
        notifyProviderDisabled(trackers, sProvider);
    }

    public final void dispatchProviderEnabled(String sProvider) {
        notifyProviderEnabled(trackers, sProvider);
    }

    public final void dispatchStatusChanged(String sProvider, int status, Bundle extras) {
        notifyStatusChanged(trackers, sProvider, status, extras);
    }

    public final void runProviderCheck() {
        checkLocationProviders(context, handler);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Posting moves database writes off the callback thread onto the handler's single thread,
        // in arrival order.
        postToHandler(() -> dispatchLocation(location));
    }

    @Override
    public void onProviderDisabled(final String sProvider) {
        postToHandler(() -> dispatchProviderDisabled(sProvider));
        scheduleProviderCheck();
    }

    @Override
    public void onProviderEnabled(final String sProvider) {
        postToHandler(() -> dispatchProviderEnabled(sProvider));
    }

    @Override
    public void onStatusChanged(final String sProvider, final int status, final Bundle extras) {
        postToHandler(() -> dispatchStatusChanged(sProvider, status, extras));
    }

    public final void scheduleProviderCheck() {
        // The service always passes false, so no check is ever scheduled from here.
        if (!watchdogEnabled) {
            return;
        }
        handler.post(() -> runProviderCheck());
    }

    public final void postToHandler(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        handler.post(runnable);
    }
}
