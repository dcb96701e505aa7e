/*
 * Plays a sound file from script with a repeat count and optional script callbacks for prepare,
 * completion, error and info events. A script calls the function object to get a fresh manager,
 * then calls play() with an options object; play resolves the file, skips it if another manager is
 * still playing the same file name, and otherwise starts a new MediaPlayer. The player's listener
 * callbacks all land on this object: completion either replays or fires onCompleted, and any
 * failure is turned into a stack-trace string passed to onError. A static map from file name to
 * manager is the only state shared between instances.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.AppContext;
import invocation.CallContext;

@ScriptAllowed
@Keep
public final class SoundManager extends BaseFunction implements IRuntimeObject, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "SoundManager";

    /**
     * Keyed by the raw "file" option string, so two different path strings for the same file count
     * as different sounds. Entries are only added; a stale entry does no harm because
     * isAlreadyPlaying reports false for a collected or released player.
     */
    private static final Map<String, SoundManager> mapSoundManagers = new HashMap<String, SoundManager>();

    private final IXoneApp appData;
    private final Context context;
    /**
     * Remaining plays, including the one in progress; set by play() and decremented by
     * onCompletion.
     */
    private final  AtomicInteger nCount = new AtomicInteger();

    /**
     * Script callbacks from the last play() options, each null when the option is absent.
     */
    private Object jsOnPrepared;
    private Object jsOnCompleted;
    private Object jsOnError;
    private Object jsOnInfo;

    private File fSound;
    private WeakReference<MediaPlayer> mediaPlayerReference;
    private MediaPlayer activeMediaPlayer;
    private IXoneObject selfObject;

    /**
     * Holds an AudioAttributes built in play(); playInternal applies it only after an instanceof
     * check.
     */
    private Object audioAttributes;

    public SoundManager(Context context, IXoneApp appData) {
        super();
        // Keeping only the application context avoids holding on to a shorter-lived context such
        // as an activity.
        this.context = context.getApplicationContext();
        this.appData = appData;

        XOneJavascript.addFunctions(this);
    }

    private static void DebugLog(CharSequence message) {
        Utils.logMessage(TAG, message);
    }

    private Object getAlarmAudioAttributes(){
        final AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        builder.setUsage(AudioAttributes.USAGE_ALARM);

        return builder.build();
    }

    private AppContext getApp(){
        // Requires the application object to be an AppContext; any other type throws
        // ClassCastException.
        return (AppContext)getContext().getApplicationContext();
    }

    private Context getContext() {
        return context;
    }

    /**
     * Each call builds a fresh player and replaces the weak reference. The manager keeps the
     * latest player strongly referenced so it is not collected while playing.
     */
    private MediaPlayer getMediaPlayer(){

        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);

        // Other managers read the player through this weak reference in isAlreadyPlaying.
        mediaPlayerReference = new WeakReference<MediaPlayer>(mediaPlayer);
        activeMediaPlayer = mediaPlayer;
        return mediaPlayer;
    }

    private MediaPlayer getMediaPlayerInstance(){

        if (mediaPlayerReference == null)
            return null;

        return mediaPlayerReference.get();
    }

    private Object getMusicAudioAttributes(){
        final AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);

        return builder.build();
    }

    /**
     * Returns the global "self" only when it is an IXoneObject, otherwise null, including when
     * there is no global scope.
     */
    private IXoneObject getSelfObject(){

        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null)
            return null;

        final Object self = globalScope.get("self");
        if (self instanceof IXoneObject)
            return (IXoneObject) self;

        return null;
    }

    /**
     * Exceptions thrown by the onError callback are caught here, so the MediaPlayer listener
     * methods never throw.
     */
    private void handleError(Throwable t){
        try {
            t.printStackTrace();
            invokeCallback(jsOnError, Utils.stackTraceToString(t));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only a Function with a parent scope gets the "self" swap; other callables, or a Function
     * without a scope, are invoked with no change to "self".
     */
    private void invokeCallback(Object func, Object ... argArray){

        if (func == null)
            return;

        final Scriptable scope;

        if (func instanceof Function) {
            final Function functionObject = (Function) func;
            scope = functionObject.getParentScope();
        } else{
            scope = null;
        }

        if (scope == null) {
            XOneJavascript.invokeOnObject(func, argArray);
            return;
        }

        // Expose the object captured at play time as "self" while the callback runs
        final Object previousSelf = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", selfObject);
        try {
            XOneJavascript.invokeOnObject(func, argArray);
        } finally {
            // Restoring in finally puts back the previous "self" even when the callback throws, so
            // callbacks never leave their scope changed.
            ScriptableObject.putProperty(scope, "self", previousSelf);
        }
    }

    /**
     * Synchronized on the class so concurrent checks read the shared map one at a time. A player
     * that was released makes isPlaying throw, which is caught and treated as not playing.
     */
    private static synchronized boolean isAlreadyPlaying(String fileName){

        final SoundManager soundManager = mapSoundManagers.get(fileName);
        if (soundManager == null)
            return false;

        final MediaPlayer mediaPlayer = soundManager.getMediaPlayerInstance();
        if (mediaPlayer == null)
            return false;

        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null player or one whose isPlaying call throws is reported as released.
     */
    private static boolean isMediaPlayerReleased(MediaPlayer mediaPlayer){

        if (mediaPlayer == null)
            return true;

        try {
            mediaPlayer.isPlaying();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private void playInternal() throws IOException{

        // Recaptured on every replay from onCompletion, so a replay's callbacks see whatever
        // "self" is global at that moment.
        selfObject = getSelfObject();
        final MediaPlayer mediaPlayer = getMediaPlayer();
        try {
        mediaPlayer.setDataSource(getContext(), Utils.getFileUri(getContext(), fSound));
        // Attributes are applied before prepare(), since MediaPlayer only accepts them before
        // preparation.
        if (audioAttributes instanceof AudioAttributes)
            mediaPlayer.setAudioAttributes((AudioAttributes)audioAttributes);

        // prepare() blocks the calling thread until the source is ready.
        mediaPlayer.prepare();
        mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            // The failed player is released before rethrowing; play() then skips the map
            // registration because the exception jumps past it.
            releaseMediaPlayer(mediaPlayer);
            throw e;
        }
    }

    private static void releaseMediaPlayer(MediaPlayer mediaPlayer){

        if (mediaPlayer == null)
            return;

        try {
            // Release failures are printed, not thrown, so callers such as onCompletion can
            // continue.
            mediaPlayer.release();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object[] Params) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public MethodSignature GetTypeInfo(String Method) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String Method, CallContext Context, Object[] Params) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling this object from script yields a new manager with the same context and app data,
        // and no options or callbacks set yet.
        return new SoundManager(getContext(), appData);
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public String getName() {
        return "SoundManager";
    }

    @Override
    public ScriptStack getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try{
            // The finished player is released before any replay, because playInternal always
            // creates a new one.
            releaseMediaPlayer(mp);
            // Replay until the requested count is exhausted
            if (nCount.get() <= 1){
                invokeCallback(jsOnCompleted);
            } else{
                nCount.decrementAndGet();
                playInternal();
            }
        } catch (Exception e){
            handleError(e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        final StringBuilder sb = new StringBuilder();
        // The text joins one name for what and one for extra, e.g. MEDIA_ERROR_UNKNOWN with
        // MEDIA_ERROR_IO gives "MEDIA_ERROR_UNKNOWN MEDIA_ERROR_IO". An unlisted what of 5 gives
        // "Unknown error. Error code: 5".
        switch (what){
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sb.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                sb.append("Unknown error. Error code: ").append(what);
                break;
        }

        switch (extra){
            case MediaPlayer.MEDIA_ERROR_IO:
                sb.append(" MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sb.append(" MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sb.append(" MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sb.append(" MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                sb.append(" Unknown. nExtra == ").append(extra);
                break;
        }

        final String sMessage = sb.toString();

        DebugLog("SoundManager.onError(): " + sMessage);
        handleError(new IOException(sMessage));
        // Returning false means the error is not marked handled, so MediaPlayer then calls
        // onCompletion, which releases the player and may replay or fire onCompleted.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        final String s;

        // The callback receives the constant's name, or the decimal value of what when it is not
        // listed; extra is not passed on.
        switch (what){
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                s = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                s = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                s = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                s = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                s = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                s = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                s = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                s = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                s = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                s = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            default:
                s = String.valueOf(what);
                break;
        }

        try{
            invokeCallback(jsOnInfo, s);
        } catch (Exception e) {
            handleError(e);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            invokeCallback(jsOnPrepared);
        } catch (Exception e){
            handleError(e);
        }

    }

    @ScriptAllowed
    public SoundManager play(Object ... args) {
        final String sMethod = "Play";
        Utils.checkArgsPresent(sMethod, args);
        Utils.checkArgCount(sMethod, args, 1);

        final AppContext appContext = getApp();
        final NativeObject options = (NativeObject) args[0];

        final String sFile = ScriptUtils.getStringOrEmpty(options, "file");
        fSound = Utils.getFileFromPathStrict(appContext.getVersionName(), appContext.getLanguage(), sFile);

        // The count defaults to 1, i.e. a single play.
        nCount.set(ScriptUtils.getIntOr(options, "count", 1));

        jsOnPrepared = ScriptUtils.getRawOr(options, "onPrepared", null);

        jsOnCompleted = ScriptUtils.getRawOr(options, "onCompleted", null);

        jsOnError = ScriptUtils.getRawOr(options, "onError", null);

        jsOnInfo = ScriptUtils.getRawOr(options, "onInfo", null);

        final boolean isAlarm = ScriptUtils.getBoolean(options, "alarm", false);

        if (isAlarm)
            audioAttributes = getAlarmAudioAttributes();
        else
            audioAttributes = getMusicAudioAttributes();


        try {

            // Errors raised inside this try, including empty-file and unresolved-file cases, are
            // reported through the onError callback just read above.
            if (TextUtils.isEmpty(sFile))
                throw new IllegalArgumentException(sMethod + "(): Empty file argument");

            if (fSound == null)
                throw new IllegalArgumentException(sMethod + "(): Cannot obtain sound file");


            // The duplicate check looks at any manager registered under the same file name, so the
            // same sound is never started twice while it is still audible.
            if (isAlreadyPlaying(sFile)){
                DebugLog("File " + sFile + " is already being played. Skipping");
                return this;
            }

            playInternal();
            // Registered only after the player has started, so a failed start leaves any earlier
            // mapping in place.
            mapSoundManagers.put(sFile, this);

        } catch (Exception e) {
            handleError(e);
        }

        return this;
    }

    @Override
    @ScriptAllowed
    public String toString(){

        // The summary includes "self" only when one was captured, followed by each callback
        // object, which shows as "null" when unset.
        final StringBuilder sb = new StringBuilder();
        sb.append("SoundManager script object");

        if (selfObject != null){
            sb.append("\nSelf: ");
            sb.append(selfObject.toString());
        }

        return sb.append("\nonPrepared(): ")
                .append(jsOnPrepared)
                .append("\nonCompleted(): ")
                .append(jsOnCompleted)
                .append("\nonError(): ")
                .append(jsOnError)
                .append("\nonInfo(): ")
                .append(jsOnInfo)
                .toString();
    }
}
