/*
 * Keeps one platform SpeechRecognizer for the app and drives a recognition session with it.
 * startListening stores the handler, then checks or requests RECORD_AUDIO, and once the permission
 * is granted builds the recognition intent from the handler's settings and starts listening with
 * the handler as the RecognitionListener. Creation and the permission step go through
 * TaskExecutors and wait for the result. Stop and release call the recognizer directly only on the
 * main thread and otherwise hand the work to TaskExecutors and wait. stop(true) and release
 * destroy the recognizer and clear the singleton, so the next getInstance builds a fresh one.
 */
package voice.speech;

import app.permissions.PermissionsManager;
import app.permissions.PermissionRequest;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import resources.MessageIds;

import java.util.Set;

import app.listeners.SpeechRecognitionHandler;

import app.core.ActivityHost2;

import app.task3.TaskExecutors;

/**
 * Singleton to interface with the system's {@link SpeechRecognizer} instance
 */
public final class SpeechRecognizerManager {
    public static SpeechRecognizerManager instance;
    
    /**
     * Created once per manager; once destroyed it cannot be reused, so the whole manager is
     * dropped rather than recreated in place.
     */
    public final SpeechRecognizer recognizer;
    
    public SpeechRecognitionHandler listener;
    
    public SpeechRecognizerManager() {
        // callAndWait returns Object, hence the cast; the recognizer exists before getInstance
        // returns.
        recognizer = (SpeechRecognizer) TaskExecutors.callAndWait(() -> SpeechRecognizer.createSpeechRecognizer(xoneApp.getContext()));
    }
    
    public static SpeechRecognizerManager getInstance() {
        if (instance == null) {
            instance = new SpeechRecognizerManager();
        }
        
        return instance;
    }

    public void release() {
        if (recognizer == null) {
            return;
        }
        
        if (Utils.isMainThread()) {
            recognizer.destroy();
        }
        else {
            // This local shadows the static field of the same name; the static one is cleared by
            // its qualified name below.
            SpeechRecognizer instance = recognizer;
            TaskExecutors.runAndWait(instance::destroy);
        }
        SpeechRecognizerManager.instance = null;
    }
    
    /**
     * Starts recognition whenever the request reports back, without inspecting the granted set.
     */
    public void onPermissionResult(Set<String> granted) {
        startRecognitionIntent();
    }

    /**
     * Returns null so that it can serve as a value-returning task for callAndWait; a handler
     * without a host starts nothing.
     */
    public Object  requestPermission(SpeechRecognitionHandler handler) {

        ActivityHost2 activity = handler.getActivity();

        if (activity == null) {
            return null;
        }

        // Every ActivityHost2 passed here must also be a Context.
        final Context localActivity = (Context) activity;
        if (PermissionsManager.isSingleGranted(localActivity, Manifest.permission.RECORD_AUDIO)) {
            startRecognitionIntent();
        }
        else {
            PermissionRequest audioRqst = new PermissionRequest.Builder()
                .showRationale(true)
                .requestCode(8002)
                .message(localActivity.getString(MessageIds.permissionMessage))
                .onResult(this::onPermissionResult)
                .permissions(Manifest.permission.RECORD_AUDIO)
                .build();

            try {
                // Request failures go to the host's error handler instead of propagating to the
                // startListening caller.
                audioRqst.request(activity);
            } catch (Exception ex) {
                activity.handleError(ex);
            }
        }

        return null;
    }

    /**
     * After destroy() the recognizer cannot be reused, so stop() then drops this manager as the
     * singleton.
     */
    public void stopInternal(boolean destroy) {
        // Runs inside the task that stop hands off when called from a non-main thread, doing the
        // same two calls as stop's main-thread branch.
        recognizer.stopListening();
        
        if (destroy) {
            recognizer.destroy();
        }
    }

    /**
     * A null handler is rejected up front. The handler is stored before the permission step
     * because startRecognitionIntent reads it, possibly later, from the permission callback.
     */
    public void startListening(SpeechRecognitionHandler speechListener) {
        if (speechListener == null) {
            throw new IllegalArgumentException("Empty listener argument");
        }
        
        this.listener = speechListener;
        TaskExecutors.callAndWait(() -> requestPermission(speechListener));
    }
    
    public void startRecognitionIntent() {
        Intent rcIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        rcIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // The handler's settings drive the intent: partial results only with a partial handler,
        // and a silence length only for a positive timeout (a timeout of 1500 adds 1500 ms, while
        // 0 adds nothing).
        if (listener.hasPartialHandler()) {
            rcIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        }
        
        long timeout = listener.getTimeout();
        
        if (timeout > 0) {
            // Amount of silence after which the user is considered to have finished speaking
            rcIntent.putExtra(
                    RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, timeout);
        }
        
        rcIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, xoneApp.getContext().getPackageName());
        String language = listener.getExtraText();
        
        // The handler's extra text is used as the recognition language only when it is non-empty;
        // otherwise the recognizer's default applies.
        if (!TextUtils.isEmpty(language)) {
            rcIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        
        // The listener is set just before startListening, so this session's callbacks reach the
        // current handler.
        recognizer.setRecognitionListener(listener);
        recognizer.startListening(rcIntent);
    }
    
    public void stop(boolean releaseResources) {
        if (recognizer != null) {
            if (!Utils.isMainThread()) {
                TaskExecutors.runAndWait(() -> stopInternal(releaseResources));
            }
            else {
                recognizer.stopListening();
                
                if (releaseResources) {
                    recognizer.destroy();
                }
            }
            // The singleton is cleared in either thread branch, but only when resources were
            // released; a plain stop keeps the manager reusable.
            if (releaseResources) {
                SpeechRecognizerManager.instance = null;
            }
        }
    }
}
