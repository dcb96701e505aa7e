package app.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets one position fix from the device's GPS. The thread asks the location manager for an
 * update of the GPS provider (the network provider when GPS is off) on its own looper, and ends
 * with the first fix. getResults then holds one row with the fix's values as strings; without a
 * fix, or without location permission, it is empty. CGSGPSConnection polls isDone and interrupts
 * the thread when it gives up.
 */
public final class GpsDownloadThread extends Thread {

    public final Context context;
    public final List< Map< String, String > > results = new ArrayList<>();
    private volatile boolean done;
    private Looper looper;

    public GpsDownloadThread(Context context) {
        super("GpsDownloadThread");
        this.context = context;
        // The connection stops polling after about 20 seconds and interrupts a thread still
        // waiting for a fix; it must not keep the process alive meanwhile.
        setDaemon(true);
    }

    public boolean isDone() {
        return done;
    }

    public synchronized List< Map< String, String > > getResults() {
        return new ArrayList<>(results);
    }

    @Override
    public void run() {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            String provider = manager == null ? null
                    : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
            if (provider == null) {
                return;
            }
            Looper.prepare();
            looper = Looper.myLooper();
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    addFix(location);
                    manager.removeUpdates(this);
                    looper.quit();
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
            };
            manager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
            Looper.loop();
            manager.removeUpdates(listener);
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            done = true;
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        if (looper != null) {
            looper.quit();
        }
    }

    public synchronized void addFix(Location location) {
        Map< String, String > row = new LinkedHashMap<>();
        row.put("latitude", String.valueOf(location.getLatitude()));
        row.put("longitude", String.valueOf(location.getLongitude()));
        row.put("altitude", String.valueOf(location.getAltitude()));
        row.put("accuracy", String.valueOf(location.getAccuracy()));
        row.put("bearing", String.valueOf(location.getBearing()));
        row.put("speed", String.valueOf(location.getSpeed()));
        row.put("time", String.valueOf(location.getTime()));
        row.put("provider", location.getProvider());
        results.add(row);
    }
}
