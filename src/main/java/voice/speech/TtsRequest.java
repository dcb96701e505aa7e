package voice.speech;

import android.speech.tts.UtteranceProgressListener;

/**
 * Immutable settings for one utterance. A null pitch or rate leaves the engine's current value,
 * since TtsEngine skips nulls; the listener is applied even when null and replaces the engine's
 * previous one.
 */
public final class TtsRequest {
    public final UtteranceProgressListener listener;
    public final Float pitch;
    public final Float rate;
    public final String text;
    
    
    /**
     * @param aText the text to speak
     * @param aPitch TTS engine pitch to use
     * @param aRate TTS engine speech rate to use
     * @param aListener Listener to be notified when this text has been spoken, keeping in mind that usually several utterances are spoken before reaching this one,
     * so the listener will not be notified until the speaking reaches here
     */
    public TtsRequest(
        String aText,
        Float aPitch,
        Float aRate,
        UtteranceProgressListener aListener) {
        this.text = aText;
        this.pitch = aPitch;
        this.rate = aRate;
        this.listener = aListener;
    }
    
    public UtteranceProgressListener getListener() {
        return listener;
    }

    public Float getPitch() {
        return pitch;
    }
    
    public Float getRate() {
        return rate;
    }
    
    public String getText() {
        return text;
    }
}
