/*
 * Keeps one TtsEngine per language key in a shared map and routes speak, speaking and stop queries
 * to it. Null or empty languages map to a marker key, so speak(null, …) and isSpeaking("") reach
 * the same engine. The first speak for a key creates and initializes an engine with the request
 * queued. Later calls queue the request while that engine is still initializing, and otherwise
 * speak at once with QUEUE_ADD. speak, shutdownAll and the engine lookup in isLocaleAvailable
 * synchronize on the class, while isSpeaking and isStopped read the map without locking.
 */
package voice.speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class TtsManager {
    /**
     * Raw map from language key to TtsEngine, emptied only by shutdownAll.
     */
    public static final HashMap engines = new HashMap();

    /**
     * For example, null or "" becomes "##DEFAULT_LANGUAGE##", while "es" stays "es"; isSpeaking
     * and isStopped build the same key inline.
     */
    public static String normalizeLanguage(String language) {
        StringBuilder strBuilder = new StringBuilder();
        
        if (TextUtils.isEmpty(language)) {
            strBuilder.append("##DEFAULT_LANGUAGE##");
        }
        else {
            strBuilder.append(language);
        }
        
        return strBuilder.toString();
    }
    
    /**
     * Each call gets a new random utterance id, so progress events can be told apart per
     * utterance; networkTts is stored as the string "true" or "false".
     */
    public static HashMap createParams(boolean networkRequest) {
        HashMap params = new HashMap();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString());
        params.put("networkTts", String.valueOf(networkRequest));
        return params;
    }

    /**
     * Borrows any registered engine, or creates a default-language one if there is none, and waits
     * until it is ready. It then maps the engine's availability code to a boolean: the three
     * AVAILABLE codes give true, and every other code gives false.
     */
    public static boolean isLocaleAvailable(Locale locale) throws InterruptedException {
        if (locale == null) {
            return false;
        }
        
        // Pick any language to retrieve a valid instance
        TtsEngine engine = null;
        
        synchronized (TtsManager.class) {
            // Any registered engine will do, a ready one first; HashMap iteration order is unspecified.
            for (Object key : engines.keySet()) {
                engine = (TtsEngine) engines.get(key);
                if (engine != null && engine.isReady()) {
                    break;
                }
            }
            
            // If no other text-to-speech engine was created, then attempt to create one here
            if (engine == null) {
                // The new engine is stored under the ISO3 code, e.g. "eng", so only speak calls
                // that pass exactly that string reuse it.
                String language = Locale.getDefault().getISO3Language();
                engine = new TtsEngine()
                    .init()
                    .setLanguage(language)
                    .setNetworkTts(true)
                    .setListener(null);
                
                // Add the new engine instance to the active engines
                engines.put(language, engine);
            }
        }
        
        // Engine initialization might take more than just a few milliseconds...
        while (!engine.isReady()) {
            // Polls every 250 ms outside the lock, so speak calls are not blocked meanwhile; an
            // interrupt ends the wait with InterruptedException.
            Thread.sleep(250);
        }
        
        
        int isAvailable = engine.isLanguageAvailable(locale);
        
        switch (isAvailable) {
        case TextToSpeech.LANG_AVAILABLE:
            Utils.logLine("SampleAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): LANG_AVAILABLE");
            return true;
        
        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
            Utils.logLine("SampleAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): LANG_COUNTRY_AVAILABLE");
            return true;
        
        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
            Utils.logLine("SampleAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): LANG_COUNTRY_VAR_AVAILABLE");
            return true;
            
        case TextToSpeech.LANG_MISSING_DATA:
            Utils.logLine("SampleAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): LANG_MISSING_DATA");
            return false;
            
        case TextToSpeech.LANG_NOT_SUPPORTED:
            Utils.logLine("SampleAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): LANG_NOT_SUPPORTED");
            return false;
        
        default:
            break;
        }
        
        return false;
    }
    
    public static boolean isSpeaking(String language) {
        StringBuilder strBuilder = new StringBuilder();
        
        if (TextUtils.isEmpty(language)) {
            strBuilder.append("##DEFAULT_LANGUAGE##");
        }
        else {
            strBuilder.append(language);
        }
        
        String key = strBuilder.toString();
        TtsEngine engine = (TtsEngine) engines.get(key);
        // A key without an engine counts as not speaking.
        return (engine == null ? false : engine.isSpeaking());
    }
    
    /**
     * A failing engine is logged and skipped, so the remaining engines still shut down; the map is
     * emptied afterwards, so the next speak creates fresh engines.
     */
    public static synchronized void shutdownAll() {
        for (Object entry : engines.entrySet()) {
            TtsEngine engine = (TtsEngine) ((Map.Entry) entry).getValue();

            if (engine == null) {
                continue;
            }
            
            try {
                engine.shutdown();
            }
            catch (Exception e) {
                Utils.logLine("SampleAndroidFramework", "Error while releasing text to speech engine");
                e.printStackTrace();
            }
        }
        
        engines.clear();
    }
    
    public static synchronized void speak(
            String language,
            String text,
            Float pitch,
            Float speechRate,
            boolean networkRequest,
            UtteranceProgressListener listener) {
        // Null or empty text is ignored and creates no engine.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        
        String key = normalizeLanguage(language);
        TtsEngine engine = (TtsEngine) engines.get(key);
        TtsRequest request = new TtsRequest(text, pitch, speechRate, listener);
        
        if (engine == null) {
            // The engine keeps the raw language, so for a null or empty value onInit falls back to
            // Locale.getDefault while the map key is the marker.
            engines.put(
                key,
                new TtsEngine()
                    .setLanguage(language)
                    .setNetworkTts(networkRequest)
                    .init()
                    .enqueue(request));
        }
        else {
            if (!engine.isReady()) {
                engine.enqueue(request);
            }
            else {
                // A ready engine takes the request's pitch, rate and listener, then speaks
                // immediately without using the queue.
                engine.applyParams(request);
                HashMap params = createParams(networkRequest);
                engine.getEngine().speak(text, TextToSpeech.QUEUE_ADD, params);
            }
        }
    }
    
    public static boolean isStopped(String language) {
        StringBuilder strBuilder = new StringBuilder();
        
        if (TextUtils.isEmpty(language)) {
            strBuilder.append("##DEFAULT_LANGUAGE##");
        }
        else {
            strBuilder.append(language);
        }
        
        String key = strBuilder.toString();
        
        TtsEngine engine = (TtsEngine) engines.get(key);

        if (engine == null) {
            return true;
        }
        
        // A key without an engine counts as stopped; otherwise the result is true only when stop
        // returns 0.
        return (engine.stop() == 0);
    }
    
    public TtsManager() {
        super();
    }
}
