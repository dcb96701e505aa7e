/*
 * Runs a script callback when text-to-speech finishes an utterance; start and error events are
 * ignored. invokeCallback temporarily sets 'self' in the callback function's parent scope to the
 * target object and restores the earlier value afterwards.
 */
package app.listeners;

import android.speech.tts.UtteranceProgressListener;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class JavascriptSpeechListener extends UtteranceProgressListener {
  public final Object callback;
  public final IXoneObject target;

  public JavascriptSpeechListener(Object callback, IXoneObject target) {
    this.callback = callback;
    this.target = target;
  }

  public final void invokeCallback(Object callback, Object... args) {
    if (callback == null) {
      return;
    }

    Scriptable self = null;

    if (callback instanceof Function) {
      self = ((Function)callback).getParentScope();
    }

    // Callbacks that are not functions, and functions without a parent scope, run without binding
    // 'self'.
    if (self == null) {
      XOneJavascript.invokeOnObject(callback, args);
    } else {
      // The earlier 'self' is saved and put back in finally, so the shared scope is unchanged even
      // if the callback throws.
      Object previous = ScriptableObject.getProperty(self, "self");
      ScriptableObject.putProperty(self, "self", target);

      try {
        XOneJavascript.invokeOnObject(callback, args);
      } finally {
        ScriptableObject.putProperty(self, "self", previous);
      }
    }
  }



  @Override
  public void onStart(String utteranceId) {
  }

  @Override
  public void onDone(String utteranceId) {
    invokeCallback(callback);
  }

  @Override
  public void onError(String utteranceId) {
  }
}
