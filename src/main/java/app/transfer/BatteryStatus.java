package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Device state sent with the inventory, read from the sticky battery broadcast.
 */
public final class BatteryStatus {

    public final Context context;

    public BatteryStatus(Context context) {
        this.context = context;
    }

    public Intent batteryStatus() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Percent, or -1 when unknown.
     */
    public int getBatteryLevel() {
        Intent status = batteryStatus();
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * Tenths of a degree Celsius.
     */
    public int getTemperature() {
        Intent status = batteryStatus();
        return status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
    }
}
