/*
 * Logs the start, completion and error of each text-to-speech utterance with its utterance id
 * under the XOneAndroidFramework tag, and does nothing else.
 */
package app.listeners;

import android.speech.tts.UtteranceProgressListener;

import com.pelvera.android.utils.Utils;

/**
 * Implementation of the {@link UtteranceProgressListener} to
 * track the progress in logs.
 */
public final class SpeakLoggingListener extends UtteranceProgressListener {

    @Override
    public void onStart(String utteranceId) {
        // Messages carry the OnSpeakCompletedDebugListener prefix rather than this class's name,
        // so log searches must use that text.
        Utils.logLine("XOneAndroidFramework","OnSpeakCompletedDebugListener.onStart(): Utterance ID " + utteranceId);
    }

    @Override
    public void onDone(String utteranceId) {
        Utils.logLine("XOneAndroidFramework", "OnSpeakCompletedDebugListener.onDone(): Utterance ID " + utteranceId);
    }

    @Override
    public void onError(String utteranceId) {
        Utils.logLine("XOneAndroidFramework", "OnSpeakCompletedDebugListener.onError(): Utterance ID " + utteranceId);
    }
}
