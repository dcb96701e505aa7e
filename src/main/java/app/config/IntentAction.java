/*
 * Parses one action object from JSON into an action name, a value and a Bundle of string extras.
 * The static helper converts an extras object to that Bundle.
 */
package app.config;

import android.os.Bundle;

import app.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IntentAction
{
    public final String action;
    public final String value;
    public final Bundle extras;

    public IntentAction(final JSONObject actionJSON)
            throws JSONException
    {
        if (actionJSON == null)
            throw new IllegalArgumentException("Empty json action object");

        // Both keys are required: getString throws JSONException when either is missing.
        this.action = actionJSON.getString("action");
        this.value = actionJSON.getString("value");

        final JSONObject extrasJSON =
                JsonUtils.optJsonObject(actionJSON, "extras");

        this.extras = IntentAction.extrasToBundle(extrasJSON);
    }
    
    /**
     * A null object yields an empty Bundle rather than null, so extras is never null.
     */
    public static Bundle extrasToBundle(final JSONObject extrasObject)
            throws JSONException
    {
        if (extrasObject == null)
            return new Bundle();

        final Bundle extrasBundle = new Bundle();

        final JSONArray jsonNames =
                extrasObject.names();

        // names returns null for an object with no keys, and this check skips that case, leaving
        // the Bundle empty. Each value is stored with putString under its own key.
        if (jsonNames != null)
        {
            for (int i = 0, _len = jsonNames.length(); i < _len; i++)
            {
                final String key = jsonNames.getString(i);
                final String value = extrasObject.getString(key);
                extrasBundle.putString(key, value);
            }
        }

        return extrasBundle;
    }
}
