/*
 * Wraps one shared MediaRecorder so a recording can be configured, started and then handed back to
 * the current screen when it is stopped or reaches its maximum duration. Callers get it through
 * getInstance, then call configure and the format, encoder and output setters before start,
 * because MediaRecorder needs its source, format, output and encoder set before prepare. finish
 * stops and resets the recorder, invokes an optional named callback, and then runs the method
 * named by the request tag on the current activity's data object, passing it the output file path.
 * Both names are cleared afterwards, and the recording flag follows start and finish.
 */
package voice.speech;

import app.task2.ExecuteNodeTask;

import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

public final class MediaRecorderManager {
    public static MediaRecorderManager instance;
    public MediaRecorder recorder = null;
    public String outputFile;
    public String requestTag = null;
    public String callbackName;
    public boolean recording;

    /**
     * The recorder is attached before the field is assigned, so hasInstance only becomes true once
     * a recorder exists.
     */
    public static MediaRecorderManager getInstance() {
        if (instance == null) {
            MediaRecorderManager instanceTmp = new MediaRecorderManager();
            instanceTmp.setRecorder(new MediaRecorder());
            instance = instanceTmp;
        }
        return instance;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public boolean isRecording() {
        return recording;
    }

    public static boolean hasInstance() {
        return instance != null;
    }
    
    /**
     * Only logs the codes; it neither stops the recorder nor clears the recording flag.
     */
    public void onRecordError(MediaRecorder mr, int nWhat, int nExtra) {
        Utils.logLine("SampleAndroidFramework", "MediaRecorderManager onError(): An error has happened. nWhat: " + nWhat + " nExtra: " + nExtra);
    }
    
    public void onRecordInfo(MediaRecorder mr, int nWhat, int nExtra) {
        // Reaching the limit from setMaxDuration ends the session through the same path as a
        // manual stop, so the file is still delivered.
        if (nWhat == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            finish();
        }
    }
    
    /**
     * Must run before the format and encoder setters, since the microphone source has to be set
     * first; the listeners route recorder events to onRecordInfo and onRecordError.
     */
    public void configure() {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOnInfoListener(this::onRecordInfo);
        recorder.setOnErrorListener(this::onRecordError);
    }

    public void setAudioEncoder(int anEncoder) {
        recorder.setAudioEncoder(anEncoder);
    }

    public void setRequestTag(String value) {
        this.requestTag = value;
    }

    public void setCallbackName(String value) {
        this.callbackName = value;
    }

    public void setMaxDuration(int aDuration) {
        recorder.setMaxDuration(aDuration);
    }

    public void setRecorder(MediaRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Kept in outputFile because finish passes this path to the callback and the node task after
     * recording ends.
     */
    public void setOutputFile(String path) {
        this.outputFile = path;
        recorder.setOutputFile(path);
    }

    public void setOutputFormat(int anOutputFormat) {
        recorder.setOutputFormat(anOutputFormat);
    }

    /**
     * Any failure, including a checked IOException from prepare, propagates unchecked and leaves
     * recording false.
     */
    public void start() {
        try {
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void finish() {
        // The current activity supplies the data object and handler; without one there is nowhere
        // to deliver the file, so the recorder is only stopped and the flag cleared.
        XoneBaseActivity currentActivity = (XoneBaseActivity) xoneApp.getApp().getCurrentActivity();
        if (currentActivity == null) {
            try {
                stopAndReset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.recording = false;
            return;
        }
        
        // stopAndReset returns false only when no recorder is set; nothing is delivered then and
        // the recording flag keeps its value.
        if (!stopAndReset()) {
            return;
        }
        
        // methodName reads the request tag now, before it is nulled below; the task runs only
        // after the callback has been invoked.
        AsyncTask t = new ExecuteNodeTask.Builder()
            .activity(currentActivity)
            .target(currentActivity.getDataObject())
            .handler(currentActivity.getHandler())
            .methodName(getRequestTag())
            .args(outputFile)
            .build();

        if (!TextUtils.isEmpty(callbackName)) {
            currentActivity.invokeCallback(currentActivity.getDataObject(), callbackName, new Object[] { outputFile }, false, false);
        }

        setRequestTag(null);
        setCallbackName(null);
        
        // The serial executor runs the tasks from successive finish calls one after another.
        t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        this.recording = false;
    }

    /**
     * After reset the recorder is back in its initial state, so configure and the setters must be
     * called again before the next start.
     */
    public boolean stopAndReset() {
        if (recorder != null) {
            recorder.stop();
            recorder.reset();
            return true;
        }
        return false;
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
