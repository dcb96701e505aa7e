package app.sms;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvera.android.utils.Utils;

import app.core.AppContext;

public abstract class SmsHelper
{
    public static void log(String message)
    {
        Utils.logLine("XOneSMS", message);
    }

    /**
     * Example: appName "demo", name "phone", dimValue 2 gives "appname.demo.phone.2". A negative
     * dimValue leaves out the suffix, giving "appname.demo.phone".
     */
    public static String buildPreferenceKey(String appName, String name, int dimValue)
    {
        StringBuilder sb = new StringBuilder("appname");
        sb.append('.').append(appName).append('.');
        sb.append(name);

        if (dimValue >= 0)
            sb.append('.').append(dimValue);

        return sb.toString();
    }

    public static String getPreferenceValue(AppContext context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(SMSAPPS_SETTINGS, Context.MODE_PRIVATE);
        // Returns "" when the key is absent.
        return prefs.contains(key) ? prefs.getString(key, "") : "";
    }

    private static final String SMSAPPS_SETTINGS = "com.pelvera.sms.apps";
}
