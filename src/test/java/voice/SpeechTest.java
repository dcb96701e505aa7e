package voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Text to speech from a script (ui.Speak): the text waits until the speech engine is ready, then
 * is spoken.
 */
public class SpeechTest extends RuntimeObjectTestBase {

    @Test
    public void scriptTextIsSpokenOnceTheEngineIsReady() {
        XoneGlobalUI ui = new XoneGlobalUI();
        ui.speak(obj("language", "es", "text", "Hola mundo"));

        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hola mundo", shadowOf(engine).getLastSpokenText());
    }
}
