/*
 * Builds an assistant configuration from a JSON stream whose string entries name files under a
 * base storage path. The model file is only located; the tokenizer JSON object and the results
 * JSON array are read in full; each tag file is parsed by loadIntents into a map from tag to
 * IntentEntry. An optional defaultTag object becomes the fallback intent. Every referenced file
 * must exist as a regular file, or the constructor throws before the object is usable.
 */
package app.config;

import android.text.TextUtils;

import app.error.Throwables;
import app.util.JsonUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssistantConfig
{
    /**
     * Only resolved and checked for existence; its contents are not read here.
     */
    public final File modelFile;
    public final JSONObject tokenizer;
    public final JSONArray results;

    /**
     * Holds one map per entry of the tags array, in the order the file names are listed there.
     */
    public final List tagIntents = new ArrayList();
    /**
     * Stays null when the config has no defaultTag object.
     */
    public IntentEntry defaultIntent;

    public AssistantConfig(final InputStream jsonInputStream, final String storageBasePath)
            throws IOException, JSONException
    {
        if (jsonInputStream == null)
            throw new IllegalArgumentException("JSON input stream argument cannot be null");

        if (TextUtils.isEmpty(storageBasePath))
            throw new IllegalArgumentException("App path argument cannot be null");

        final JSONObject configJSON = Utils.readJsonObjectFromStream(
                jsonInputStream, "UTF-8");

        // getString throws JSONException when the key is missing, so the emptiness check below
        // only catches keys present with an empty string.
        final String modelFileName = configJSON.getString("model");

        if (TextUtils.isEmpty(modelFileName))
            throw new IllegalArgumentException("Model file parameter cannot be empty");

        final String tokenizerFileName = configJSON.getString("tokenizer");

        if (TextUtils.isEmpty(tokenizerFileName))
            throw new IllegalArgumentException("Tokenizer file parameter cannot be empty");

        this.modelFile = new File(storageBasePath, modelFileName);

        // Both checks are needed, because exists alone would accept a directory with the model's
        // name.
        if (!this.modelFile.exists() || !this.modelFile.isFile())
            throw new IOException("Model file " + this.modelFile.getAbsolutePath() + " does not exist");

        final File tokenizerFile = new File(storageBasePath, tokenizerFileName);

        if (!tokenizerFile.exists() || !tokenizerFile.isFile())
            throw new IOException("Tokenizer file " + tokenizerFile.getAbsolutePath() + " does not exist");

        this.tokenizer = Utils.readJsonObjectEncoded(tokenizerFile, "UTF-8");

        final String resultsFileName = configJSON.getString("results");

        if (TextUtils.isEmpty(resultsFileName))
            throw new IllegalArgumentException("Results file parameter cannot be empty");

        final File resultsFile = new File(storageBasePath, resultsFileName);

        if (!resultsFile.exists() || !resultsFile.isFile())
            throw new IOException("Results file " + resultsFile.getAbsolutePath() + " does not exist");

        this.results = Utils.readJsonArray(resultsFile, "UTF-8");

        final JSONArray tagsJSON = configJSON.getJSONArray("tags");

        // Each tag file is checked and loaded in turn. The first missing one aborts construction
        // with FileNotFoundException, and the maps already collected are discarded.
        for (int i = 0; i < tagsJSON.length(); i++)
        {
            final String tagsFileName = tagsJSON.getString(i);
            final File tagsFile =
                    new File(storageBasePath, tagsFileName);

            if (!tagsFile.exists() || !tagsFile.isFile())
                throw new FileNotFoundException("File " + tagsFile + " not found");

            this.tagIntents.add(AssistantConfig.loadIntents(tagsFile));
        }

        // This entry is optional, and null is the fallback, so an absent defaultTag leaves
        // defaultIntent unset.
        final JSONObject defaultTagJSON =
                JsonUtils.optJsonObjectOr(configJSON, "defaultTag", null);

        if (defaultTagJSON != null)
            this.defaultIntent = new IntentEntry(defaultTagJSON);
    }

    /**
     * Parses one intents file into a map keyed by each entry's tag. Because a HashMap is used, a
     * later entry with the same tag replaces an earlier one.
     */
    public static Map loadIntents(final File intentsFile)
    {
        if (intentsFile == null)
            throw new IllegalArgumentException("JSON file path argument cannot be null");

        try
        {
            final Map intents = new HashMap();
            final String jsonString =
                    Utils.readFileText(intentsFile, "UTF-8").toString();

            JSONArray intentsJSON = null;

            // The file may hold either a bare array of intents or an object that wraps the array
            // under "intents". The array form is tried first, and a parse failure falls back to
            // the object form. If that also fails, its JSONException reaches the outer catch.
            try
            {
                intentsJSON = new JSONArray(jsonString);
            }
            catch (JSONException ex)
            {
                intentsJSON = new JSONObject(jsonString)
                        .getJSONArray("intents");
            }

            for (int i = 0, _len = intentsJSON.length(); i < _len; i++)
            {
                final JSONObject intentJSON = intentsJSON.getJSONObject(i);
                final IntentEntry intent = new IntentEntry(intentJSON);

                intents.put(intent.getTag(), intent);
            }

            return intents;
        }
        catch (IOException | JSONException ex)
        {
            throw Throwables.propagate(ex);
        }
    }
}
