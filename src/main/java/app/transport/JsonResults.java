package app.transport;

import com.pelvera.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {result:false, error:...} replies that the JSON transports make on this side.
 */
public final class JsonResults {

    private JsonResults() {
    }

    public static JSONObject error(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", false);
            result.put("error", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject exception(Throwable error) {
        return error(Utils.describeException(error));
    }
}
