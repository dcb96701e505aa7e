package app.replica;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.pelvera.db.commons.DbResultSet;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers of the replicator: column values, network state and per-app counters.
 */
public final class ReplicationUtils {

    /**
     * Timestamp of queued operations.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    private ReplicationUtils() {
    }

    /**
     * Empty text for a missing column or NULL.
     */
    public static String getStringValue(DbResultSet resultSet, String column) {
        String value = resultSet.getColumnString(column);
        return value == null ? "" : value;
    }

    public static long getLongValue(DbResultSet resultSet, String column) {
        String value = getStringValue(resultSet, column).trim();
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(value);
        }
    }

    public static int getIntValue(DbResultSet resultSet, String column) {
        return (int) getLongValue(resultSet, column);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Size of the blocks a file is sent in.
     */
    public static int getPacketSize(AppDescriptor descriptor) {
        int size = descriptor.getDownloadPacketSize();
        return size > 0 ? size : 65536;
    }

    public static int readIntPreference(Context context, String appName, String fileName, String key, int defaultValue) {
        return context.getSharedPreferences(fileName + "." + appName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void saveErrorRepeat(Context context, AppDescriptor descriptor, int errorRepeat) {
        context.getSharedPreferences("com.pelvera.replicator.common." + descriptor.getAppName(), Context.MODE_PRIVATE)
                .edit().putInt("error_repeat", errorRepeat).apply();
    }
}
