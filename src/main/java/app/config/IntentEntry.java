/*
 * Turns one intent JSON object into a tag, a list of pattern strings and a list of IntentAction
 * objects. Both list parsers return an empty list for a null array, so patterns and actions are
 * never null. Any malformed element aborts the whole entry with JSONException.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IntentEntry
{
    public final String tag;
    public final List patterns;
    public final List actions;

    public IntentEntry(final JSONObject intentJSON)
            throws JSONException
    {
        if (intentJSON == null)
            throw new IllegalArgumentException("JSON intent cannot be null");

        // The tag may be null, since null is given as the fallback. loadIntents then files such
        // entries under a null map key.
        this.tag = JsonUtils.optStringOr(intentJSON, "tag", null);

        final JSONArray patternsJSON =
                JsonUtils.optJsonArray(intentJSON, "patterns");

        this.patterns = IntentEntry.parsePatterns(patternsJSON);

        final JSONArray actionsJSON =
                JsonUtils.optJsonArrayOr(intentJSON, "actions", null);

        this.actions = IntentEntry.parseActions(actionsJSON);
    }

    public static List parsePatterns(final JSONArray patternsJSON)
            throws JSONException
    {
        if (patternsJSON == null)
            return new ArrayList();

        final int itemCount =
                patternsJSON.length();

        final List patterns = new ArrayList();

        // getString on each index keeps the patterns in array order.
        for (int i = 0; i < itemCount; i++)
            patterns.add(patternsJSON.getString(i));

        return patterns;
    }

    public static List parseActions(final JSONArray actionsJSON)
            throws JSONException
    {
        if (actionsJSON == null)
            return new ArrayList();

        final int itemCount =
                actionsJSON.length();

        final List intentActions = new ArrayList();

        // Every element must be a JSON object, because getJSONObject throws otherwise.
        // IntentAction then enforces its own required keys.
        for (int i = 0; i < itemCount; i++)
        {
            final JSONObject intentActionJSON = actionsJSON.getJSONObject(i);
            intentActions.add(new IntentAction(intentActionJSON));
        }

        return intentActions;
    }

    public String getTag()
    {
        return this.tag;
    }
}
