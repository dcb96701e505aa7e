package routes;

import android.content.Context;

import app.core.AppContext;
import app.util.IniFile;

import com.pelvera.android.utils.Utils;

import java.io.InputStream;

/**
 * The Google Maps key for route requests, read from the app's license.ini.
 */
public abstract class LatLngProperty {

    /**
     * Key GoogleMapsBrowserApiKey of license.ini; null when the context is not the runtime
     * application or the file cannot be opened.
     */
    public static String getApiKey(final Context context) {
        final Context app = context.getApplicationContext();
        if (!(app instanceof AppContext)) {
            return null;
        }
        final InputStream is = ((AppContext) app).openResource(app, "license.ini");
        if (is == null) {
            return null;
        }
        try {
            return new IniFile(is).getString("GoogleMapsBrowserApiKey");
        } finally {
            Utils.closeQuietly(is);
        }
    }
}
