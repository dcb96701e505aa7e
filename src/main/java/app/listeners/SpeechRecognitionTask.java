/*
 * Background job that delivers a speech recognition result in one of two modes chosen by
 * constructor. One mode runs a script callback with the result arguments and 'self' bound to a
 * data object. The other stores the first argument under a key in a result object and shows it in
 * an EditText of the current activity. Lifecycle hooks and run methods delegate to TaskRunner, and
 * call does the work. Errors go to the owner's logError while the owner is alive and not
 * cancelled.
 */
package app.listeners;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.core.ActivityHost2;
import app.core.ErrorReporter;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.mozilla.javascript.ScriptableObject;

public final class SpeechRecognitionTask implements AsyncJob {

  public final String resultKey;
  public final Object[] args;
  public final IXoneObject resultObject;
  public final String viewTag;
  /**
   * Weak reference to the owning ActivityHost2; it is used only for error reporting.
   */
  public final WeakReference ownerRef;
  public final IXoneObject dataObject;
  public final Object callback;


  /**
   * Callback mode: resultObject, resultKey and viewTag stay null, so a null callback makes call do
   * nothing.
   */
  public SpeechRecognitionTask(WeakReference ownerRef,
                                    IXoneObject dataObject,
                                    Object callback,
                                    Object... args) {

    this.ownerRef = ownerRef;
    this.dataObject = dataObject;
    this.callback = callback;
    this.args = args;
    this.resultObject = null;
    this.resultKey = null;
    this.viewTag = null;
  }

  /**
   * Storing mode: callback is null, so call always takes the result path.
   */
  public SpeechRecognitionTask(WeakReference ownerRef,
                                    IXoneObject resultObject,
                                    String resultKey,
                                    String viewTag,
                                    Object... args) {
    
    this.ownerRef = ownerRef;
    this.dataObject = null;
    this.callback = null;
    this.args = args;
    this.resultObject = resultObject;
    this.resultKey = resultKey;
    this.viewTag = viewTag;
  }

  public ActivityHost2 getOwner() {
    ActivityHost2 owner = (ActivityHost2) ownerRef.get();

    if (owner == null) {
      return null;
    }

    if (owner.isCancelled()) {
      return null;
    }

    return owner;
  }

  @Override
  public void onPreExecute() {
    TaskRunner.onPreExecute(this);
  }

  @Override
  public Void call() {
    try {
      Thread.currentThread().setName("SpeechRecognitionCallbackTask");
      if (false) throw new InterruptedException();

      if (callback != null) {
        // The global scope is shared, so 'self' points at the data object only while the callback
        // runs and is restored in finally.
        ScriptableObject newScope = XOneJavascript.getGlobalScope();

        if (newScope == null) {
          // Without a global scope the callback still runs, with no 'self' bound.
          XOneJavascript.invokeOnObject(callback, args);
        } else {
          Object previous = ScriptableObject.getProperty(newScope, "self");
          ScriptableObject.putProperty(newScope, "self", dataObject);

          try {
            XOneJavascript.invokeOnObject(callback, args);
          } finally {
            ScriptableObject.putProperty(newScope, "self", previous);
          }
        }
      } else {
        // The result must be the first argument and a CharSequence; an empty key, no arguments or
        // another type leaves everything unchanged.
        if (!TextUtils.isEmpty(resultKey) && (args != null) && (args.length != 0)) {
          if (!(args[0] instanceof CharSequence)) {
            return null;
          }

          setResult(args[0].toString());
        }
      }
    } catch(InterruptedException ignoreCancellations) {
    } catch(Exception ex) {
      reportError(ex);
    }

    return null;
  }

  public final void reportError(Exception ex) {
    // A collected or cancelled owner yields null, and the stack trace is then printed instead.
    ErrorReporter reporter = getOwner();

    if (Objects.nonNull(reporter)) {
      reporter.logError(ex);
    } else {
      ex.printStackTrace();
    }
  }

  @Override
  public void onProgressUpdate(Object... values) {
    TaskRunner.publishProgress(this, values);
  }

  @Override
  public Future runSeriallyAsyncTask() {
    return TaskRunner.runOnSerialAsyncTaskExecutor(this);
  }

  @Override
  public Future runSerially() {
    return TaskRunner.runOnSerialExecutor(this);
  }

  @Override
  public Future runExecutor(ExecutorService executor) {
    return TaskRunner.runOn(this, executor);
  }

  @Override
  public Future postToUiThread(Runnable command) {
    return TaskRunner.postToUiThread(this, command);
  }

  @Override
  public void onPostExecute(Object result) {
    TaskRunner.publishResult(this, result);
  }

  public final void setResult(String speechResult) {
    if (resultObject == null) {
      return;
    }

    // The value is stored before any UI lookup, so it is kept even when no activity or view is
    // found.
    resultObject.put(resultKey, speechResult);

    final Activity activity = xoneApp.getInstance().getCurrentActivity();

    if (activity == null) {
      return;
    }

    // The view tagged with viewTag is found in the current activity's content, then
    // Utils.findAncestorById resolves the EditText from it by the edit text id.
    final View hostView = activity.findViewById(android.R.id.content).findViewWithTag(viewTag);
    final EditText targetEdit = (EditText) Utils.findAncestorById(hostView, ViewIds.editTextId);

    if (targetEdit != null) {
      // setText is posted to the view's message queue so the text is set on the UI thread even
      // when call runs off it.
      targetEdit.post(() -> targetEdit.setText(speechResult));
    }
  }
}
