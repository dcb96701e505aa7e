/*
 * Passes Android speech recognition events to the scripting layer. The constructor picks one of
 * two modes: property mode writes the recognized text, cut to maxLength, into a property of a data
 * object, and callback mode forwards each recognizer event to an optional script function. Both
 * modes deliver their work through SpeechRecognitionTask run serially, and hold the activity only
 * weakly. Results are accepted once per handler instance.
 */
package app.listeners;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.ActivityHost2;
import app.util.BundleUtils;

import xone.runtime.core.XoneDataObject;

public final class SpeechRecognitionHandler
    implements RecognitionListener {

    /**
     * Weak so a pending recognition does not keep a finished activity alive; getActivity treats a
     * collected or closing activity as absent.
     */
    public final WeakReference activityRef;
    /**
     * targetObject is set only by the property-mode constructor and dataObject only by the
     * callback-mode one; the other stays null.
     */
    public final IXoneObject targetObject, dataObject;
    public final String targetProperty;
    public final String extraText;
    public final long timeout;
    public final String resultProperty;
    public final int maxLength;

    /**
     * Script callbacks for callback mode; any may be null, and callHandler then drops that event.
     */
    public final Object onResultsHandler;
    public final Object onErrorHandler;
    public final Object onReadyHandler;
    public final Object onBeginningHandler;
    public final Object onRmsHandler;
    public final Object onBufferHandler;
    public final Object onEndHandler;
    public final Object onPartialHandler;
    public final Object onEventHandler;

    /**
     * First results bundle received; once set, later onResults calls are ignored. Nothing clears
     * it, so one instance serves one recognition.
     */
    public Bundle lastResults;

    public ActivityHost2 getActivity() {

        ActivityHost2 host2 = (ActivityHost2)activityRef.get();

        return (host2 != null && !host2.isClosing())? host2 : null;
    }

    public String getExtraText() {
        return extraText;
    }

    public long getTimeout() {

        return timeout;
    }

    /**
     * Errors go to the activity's logger while it is alive and not closing, otherwise to the stack
     * trace.
     */
    public final void handleError(Exception e) {
        ErrorReporter errorReporter = getActivity();
        if(errorReporter != null) {
            errorReporter.logError(e);

        }else
            e.printStackTrace();
    }

    /**
     * Property-mode constructor: host, object and a non-empty property are required, each failure
     * throwing NullPointerException; the property is also used as resultProperty and every
     * callback stays null.
     */
    public SpeechRecognitionHandler(
        ActivityHost2 _host,
        XoneDataObject _object,
        String _property,
        long _timeout,
        int _maxLength) {

        super();

        if(_host == null)
            throw new NullPointerException("activity == null");

        if(_object == null)
            throw new NullPointerException("dataObject == null");

        if(TextUtils.isEmpty(_property))
            throw new NullPointerException("sTargetProperty == null");

        activityRef = new WeakReference(_host);
        targetObject = _object;
        dataObject = null;
        targetProperty = _property;
        timeout = _timeout;
        maxLength = _maxLength;
        resultProperty = _property;
        extraText = "";

        onResultsHandler = null;
        onErrorHandler = null;
        onReadyHandler = null;
        onBeginningHandler = null;
        onRmsHandler = null;
        onBufferHandler = null;
        onEndHandler = null;
        onPartialHandler = null;
        onEventHandler = null;
    }

    /**
     * Callback-mode constructor: only the host is required; object, extra text and each callback
     * may be null.
     */
    public SpeechRecognitionHandler(
        ActivityHost2 _host,
        IXoneObject object,
        String _extraText,
        long _timeout,
        int _maxLength,

        Object _onResultsHandler,
        Object _onErrorHandler,
        Object _onReadyHandler,
        Object _onBeginningHandler,
        Object _onRmsHandler,
        Object _onBufferHandler,
        Object _onEndHandler,
        Object _onPartialHandler,
        Object _onEventHandler) {

        super();

        if(_host == null)
            throw new NullPointerException("activity == null");

        activityRef = new WeakReference(_host);
        targetObject = null;
        dataObject = object;
        targetProperty = null;
        extraText = _extraText;
        timeout = _timeout;
        resultProperty = null;
        maxLength = _maxLength;

        onResultsHandler = _onResultsHandler;
        onErrorHandler = _onErrorHandler;
        onReadyHandler = _onReadyHandler;
        onBeginningHandler = _onBeginningHandler;
        onRmsHandler = _onRmsHandler;
        onBufferHandler = _onBufferHandler;
        onEndHandler = _onEndHandler;
        onPartialHandler = _onPartialHandler;
        onEventHandler = _onEventHandler;
    }

    public boolean hasPartialHandler() {

        return (onPartialHandler != null);
    }

    /**
     * Converts SpeechRecognizer error constants to this class's own codes 1 to 9, with 0 for
     * anything else, e.g. ERROR_NO_MATCH becomes 6. errorMessage takes these mapped codes, not the
     * platform ones.
     */
    public static int mapErrorCode(int speechRecognizerErrorCode) {

        switch(speechRecognizerErrorCode) {

            case SpeechRecognizer.ERROR_AUDIO:
                return 1;

            case SpeechRecognizer.ERROR_CLIENT:
                return 2;

            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return 3;

            case SpeechRecognizer.ERROR_NETWORK:
                return 4;

            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return 5;

            case SpeechRecognizer.ERROR_NO_MATCH:
                return 6;

            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return 7;

            case SpeechRecognizer.ERROR_SERVER:
                return 8;

            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return 9;

            default:
                return 0;
        }
    }

    public static String errorMessage(int speechRecognizerErrorCode) {

        switch(speechRecognizerErrorCode) {

            case 1:
                return "Error while recording audio";

            case 2:
                return "Unspecified client side error";

            case 3:
                return "Error, permissions to record audio not granted";

            case 4:
                return "Unspecified network error";

            case 5:
                return "Timeout while contacting network";

            case 6:
                return "Error, no matchs found";

            case 7:
                return "Error, speech recognizer is busy";

            case 8:
                return "Unspecified remote server error";

            case 9:
                return "Timeout while waiting for user's speech";

            default:
                return "Unknown error code";
        }

    }

    /**
     * A null callback does nothing, so callers need not check which handlers were supplied; the
     * arguments go to the task with dataObject.
     */
    public final void callHandler(Object callback, Object... args) {
        if(callback == null) return;
        new SpeechRecognitionTask(activityRef, dataObject, callback, args).runSeriallyAsyncTask();
    }

    /**
     * Queues a task that writes the value to targetProperty of targetObject; used for results and,
     * with "", on error.
     */
    public final void invokeTargetProperty(String sTargetValue) {

        new SpeechRecognitionTask(activityRef, targetObject, targetProperty, resultProperty, new Object[]{sTargetValue})
            .runSeriallyAsyncTask();
    }

    @Override
    public void onBeginningOfSpeech() {

        // Each simple event logs, then calls its callback if one was given; exceptions go to
        // handleError so the recognizer callback never throws.
        Utils.logLine("XOneAndroidFramework", "onBeginningOfSpeech()");

        try {
            callHandler(onBeginningHandler);
            
        }catch(Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

        Utils.logLine("XOneAndroidFramework", "onBufferReceived()");

        try {
            // Raw audio is converted to a script Int8Array before being passed.
            callHandler(onBufferHandler, JsConversions.bytesToInt8Array(buffer));

        }catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onEndOfSpeech() {

        Utils.logLine("XOneAndroidFramework", "onEndOfSpeech()");

        try {
            callHandler(onEndHandler);
        }catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onError(int error) {

        // The callback gets the mapped code and its message; without one, property mode writes ""
        // to the property.
        int errorCode = mapErrorCode(error);
        String sError = errorMessage(errorCode);
        Utils.logLine ("XOneAndroidFramework", "onError(): " + sError);

        try {
            if(onErrorHandler != null) {
                callHandler(onErrorHandler, errorCode, sError);

            }else if(targetObject != null){
                try {
                    invokeTargetProperty("");

                }catch(Exception e) {
                    handleError(e);
                }
            }

        }catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onEvent(int eventType, final Bundle params) {

        Utils.logLine("XOneAndroidFramework", "onEvent()");

        try {
            // The event type is added under eventType only when a bundle exists.
            if(params != null)
                params.putInt("eventType", eventType);

            callHandler(onEventHandler, new ScriptBundleWrapper(params));
        }catch(Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onPartialResults(final Bundle partialResults) {

        Utils.logLine("XOneAndroidFramework", "onPartialResults()");

        try {
            // Missing keys fall back to empty lists, giving "" for that field. Each list is joined
            // with single spaces and trimmed, e.g. [hello, world] becomes "hello world".
            List<String> data1 = BundleUtils.getStringList(partialResults,
                SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList());

            List<String> data2 = BundleUtils.getStringList(partialResults,
                "android.speech.extra.UNSTABLE_TEXT",
                new ArrayList());

            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();

            for(String str : data1)
                sb1.append(str).append(" ");

            for(String str : data2)
                sb2.append(str).append(" ");

            NativeObject result = new NativeObject();

            ScriptUtils.putString(result, "results", sb1.toString().trim());
            ScriptUtils.putString(result, "unstableText", sb2.toString().trim());

            callHandler(onPartialHandler, result);

        }catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onReadyForSpeech(final Bundle params) {

        Utils.logLine("XOneAndroidFramework", "onReadyForSpeech()");

        try {
            callHandler(onReadyHandler, new ScriptBundleWrapper(params));

        }catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onResults(Bundle _partialResults) {

        Utils.logLine("XOneAndroidFramework", "onResults()");

        try {
            // The recognizer may report results more than once; only the first bundle is used.
            if(lastResults != null) {
                Utils.logLine("XOneAndroidFramework", "onResults() has been called multiple times. Ignoring.");
                return;
            }

            lastResults = _partialResults;

            List<String> lstData = lastResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            String result = null;

            if(lstData != null) {
                // The first entry is the recognizer's top-ranked hypothesis. With maxLength 5,
                // "hello world" becomes "hello"; maxLength 0 or below means no limit. A missing
                // list delivers nothing.
                result = lstData.get(0);

                if(!TextUtils.isEmpty(result) && maxLength > 0 && result.length() > maxLength)
                    result = result.substring(0, maxLength);

                // A results callback takes precedence over writing the target property.
                if(onResultsHandler != null)
                    callHandler(onResultsHandler, result);

                else
                    invokeTargetProperty(result);
            }

        }catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {

        Utils.logLine("XOneAndroidFramework", "onRmsChanged()");

        try {
            // The level in dB is boxed and passed as the only callback argument.
            callHandler(onRmsHandler, rmsdB);

        }catch (Exception e) {
            handleError(e);
        }

    }
}
