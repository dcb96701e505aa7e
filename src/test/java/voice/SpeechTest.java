package voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import voice.speech.SpeechRecognizerManager;

import app.task2.DemoApp;

/**
 * Text to speech from a script (ui.Speak): the text waits until the speech engine is ready, then
 * is spoken. Speech recognition from a script (ui.RecognizeSpeech): the recognizer's best result
 * reaches the script's onRecognize callback.
 */
public class SpeechTest extends RuntimeObjectTestBase {

    public static class Host extends XoneBaseActivity {
        @Override
        public void setMenuItemsEnabled(boolean enabled, java.util.Set items) {
        }
    }

    @Test
    public void scriptTextIsSpokenOnceTheEngineIsReady() {
        XoneGlobalUI ui = new XoneGlobalUI();
        ui.speak(obj("language", "es", "text", "Hola mundo"));

        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hola mundo", shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void recognizedSpeechReachesTheScriptsCallback() throws Exception {
        // a new process has no recognizer yet; Robolectric keeps the one an earlier test made
        SpeechRecognizerManager.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(Host.class).setup();
        LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        new XoneGlobalUI().recognizeSpeech(obj("language", "es-ES", "onRecognize", collect(heard), "onError", collect(heard)));

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        assertEquals("es-ES", shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("enciende la luz", "enciende la lupa")));
        shadow.triggerOnResults(results);
        // the callback runs on the script's thread once the main looper has handed it on
        DemoApp.idleUntil(() -> !heard.isEmpty());

        assertEquals("enciende la luz", String.valueOf(heard.poll()));
    }
}
