/*
 * Wraps one TextToSpeech instance for a single language and holds speech requests until the engine
 * reports initialization. init creates the engine with onInit as its callback. On success, onInit
 * sets the locale and speaks each queued request in order with that request's pitch, rate and
 * listener. ready is set for any status, errors included, so polling callers stop waiting, but
 * queued items are spoken only on success. Setters return this for chaining, which TtsManager uses
 * when building engines.
 */
package voice.speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.LinkedList;
import java.util.Locale;

public final class TtsEngine {
    /**
     * Raw list of TtsRequest objects, filled by enqueue before readiness and drained only by a
     * successful onInit.
     */
    public final LinkedList queue = new LinkedList();
    public TextToSpeech engine;
    public String language;
    public boolean networkTts;
    public boolean ready;
    
    public TtsEngine() {
        super();
    }

    /**
     * Initialization completes asynchronously, so a language set later in the same chain is still
     * read when onInit calls getLocale.
     */
    public TtsEngine init() {
        engine = new TextToSpeech(xoneApp.getApp(), this::onInit);
        return this;
    }
    
    public TtsEngine enqueue(TtsRequest data) {
        queue.add(data);
        return this;
    }
    
    /**
     * A non-empty value is used directly as the language, e.g. "es" gives new Locale("es").
     */
    public Locale getLocale() {
        // No language given: use the device's default one
        if (TextUtils.isEmpty(language)) {
            return Locale.getDefault();
        }
        return new Locale(language);
    }
    
    public LinkedList getQueue() {
        return queue;
    }
    
    public TextToSpeech getEngine() {
        return engine;
    }
    
    /**
     * Nothing is applied while engine is null. A null pitch or rate keeps the engine's current
     * value, but the listener is always replaced, so a request without one clears the previous
     * listener.
     */
    public TtsEngine applyParams(TtsRequest data) {
        if (engine == null) {
            return this;
        }
        
        setPitch(data.getPitch())
        .setSpeechRate(data.getRate())
        .setListener(data.getListener());
        
        return this;
    }
    
    public boolean isReady() {
        return ready;
    }

    public int isLanguageAvailable(Locale locale) {
        return engine.isLanguageAvailable(locale);
    }
    
    public boolean isNetworkTts() {
        return networkTts;
    }

    public boolean isSpeaking() {
        return (engine == null ? false : engine.isSpeaking());
    }
    
    /**
     * ready becomes true before the status is checked, so an ERROR still ends callers that poll
     * isReady; on failure the queue is left untouched.
     */
    public void onInit(int status) {
        setReady(true);
        
        switch (status) {
        case TextToSpeech.ERROR:
            Utils.logLine("SampleAndroidFramework", "Error while initializing text to speech engine");
            break;
        
        case TextToSpeech.SUCCESS:
            Utils.logLine("SampleAndroidFramework", "Text to speech engine initialized OK");
            
            TextToSpeech engine = getEngine();
            
            engine.setLanguage(getLocale());
            LinkedList queue = getQueue();
            
            // Pitch and rate are engine-wide, so they are applied before each speak. QUEUE_ADD
            // keeps the items in order, each with a fresh utterance id from createParams, and
            // requests with empty text are logged and dropped.
            while (!queue.isEmpty()) {
                TtsRequest data = (TtsRequest) queue.remove();
                String text = data.getText();
                
                if (TextUtils.isEmpty(text)) {
                    Utils.logLine("SampleAndroidFramework", "No text sent to TTS engine. Probably just checking the supported languages");
                    continue;
                }
                
                applyParams(data);
                engine.speak(text, TextToSpeech.QUEUE_ADD, TtsManager.createParams(isNetworkTts()));
            }
            
            break;
        
        default:
            Utils.logLine("SampleAndroidFramework", "Error while initializing text to speech engine, unknown status code " + status);
        }
    }
    
    public TtsEngine setReady(boolean ready) {
        this.ready = ready;
        return this;
    }
    
    public TtsEngine setLanguage(String lang) {
        this.language = lang;
        return this;
    }
    
    public TtsEngine setNetworkTts(boolean networkRequest) {
        this.networkTts = networkRequest;
        return this;
    }

    /**
     * Unlike applyParams and shutdown, this requires engine to be non-null.
     */
    public TtsEngine setListener(UtteranceProgressListener listener) {
        engine.setOnUtteranceProgressListener(listener);
        return this;
    }
    
    public TtsEngine setPitch(Float pitch) {
        if (pitch == null) {
            return this;
        }
        
        engine.setPitch(pitch);
        return this;
    }
    
    public TtsEngine setSpeechRate(Float rate) {
        if (rate == null) {
            return this;
        }
        
        engine.setSpeechRate(rate);
        return this;
    }
    
    public TtsEngine shutdown() {
        if (engine == null) {
            return this;
        }
        
        engine.shutdown();
        return this;
    }
    
    /**
     * Returns the TextToSpeech status code; TtsManager.isStopped compares it with 0, which is
     * SUCCESS.
     */
    public int stop() {
        return engine.stop();
    }
}
