/*
 * Plays a configured sequence of sound sources on one MediaPlayer and repeats it a set number of
 * times. It can also play a single file or the default notification tone. applyConfig copies a
 * SoundConfig in, then play starts at index 0, and each completion callback advances to the next
 * source or the next cycle. Before each playback, the output mode selects media or alarm audio
 * attributes. Smart mode requests the Bluetooth headset proxy, which BluetoothProfileListener
 * delivers back through setHeadset. Two lazily created shared managers exist, and release tears
 * down only the main one.
 */
package app.sound;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.error.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public final class SoundManager {
    /**
     * Main shared manager, created on the first getInstance call and set back to null by release.
     */
    public static SoundManager instance;
    /**
     * Second shared manager, independent of instance; release leaves it alone.
     */
    public static SoundManager fallbackInstance;

    public BluetoothA2dp a2dp;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothHeadset headset;

    public MediaPlayer mediaPlayer;
    /**
     * Null until applyConfig runs; while it is null or empty, playIndex does nothing.
     */
    public String[] sounds = null;
    public String vibrateTag = null;
    public int repeatCount = 0;
    public boolean enabled = false;
    /**
     * Index into sounds of the source now playing. onPlaybackCompleted advances it and wraps it to
     * 0.
     */
    public int currentIndex = 0;
    /**
     * Number of full passes already finished, compared with repeatCount to decide when to stop.
     */
    public int cycleCount = 0;

    public StreamType streamType = StreamType.Undefined;
    public OutputMode outputMode = OutputMode.Undefined;

    public SoundManager() {
        this.initPlayer();
    }

    /**
     * Plays one file on its own throwaway player, apart from the shared player and the configured
     * sequence. A null, missing or non-file path is ignored. If setDataSource throws IOException,
     * the player is released and the exception rethrown unchecked. Preparation is asynchronous and
     * starts playback when ready, and the player releases itself on completion.
     */
    @SneakyThrows
    public static void playFile(final File file) {
        if (file == null) {
            return;
        }

        if (file.exists() == false || file.isFile() == false) {
            return;
        }

        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(file.getAbsolutePath());
        } catch (IOException e) {
            mp.release();
            throw e;
        }
        mp.setOnCompletionListener(mediaPlayer -> {
            mediaPlayer.reset();
            mediaPlayer.release();
        });
        mp.setOnPreparedListener(MediaPlayer::start);

        mp.prepareAsync();
    }

    public static void release() {
        // Stops and releases the main manager's player and closes its headset proxy. It clears the
        // listener so that a later manager requests a new proxy.
        if (hasInstance() == false) {
            return;
        }

        instance.stopPlayback();
        if (instance.headset != null) {
            instance.getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET, instance.headset);
            instance.headset = null;
        }
        instance.profileListener = null;
        instance = null;
    }

    public static SoundManager getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new SoundManager();

        return instance;
    }

    public static SoundManager getFallbackInstance() {
        if (fallbackInstance != null) {
            return fallbackInstance;
        }

        fallbackInstance = new SoundManager();

        return fallbackInstance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public void applyConfig(SoundConfig config) {
        // Replaces every setting. getSources hands over a fresh array, so later changes to the
        // config do not reach this manager.
        this.sounds = config.getSources();
        this.vibrateTag = config.getVibrateTag();
        this.repeatCount = config.getRepeatCount();
        this.enabled = config.isEnabled();
        this.streamType = config.getStreamType();
        this.outputMode = config.getOutputMode();

        // The stored count is one less than the configured count. Playback ends when the last
        // source completes once cycleCount has reached it. With one source, a configured count of 3
        // stores 2 and plays it three times. Counts of 0 and 1 both store 0 and stop after the
        // first cycle. A negative count is kept and never stops.
        if (this.repeatCount >= 1) {
            --this.repeatCount;
        }

        // Resets the position so the next play and its completions start from the first source of
        // the first cycle.
        this.currentIndex = 0;
        this.cycleCount = 0;
    }

    public final void applyAudioAttributes() {
        final AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();

        // Undefined plays as media and All always as alarm. Smart decides from the stream type and
        // the connected Bluetooth devices.
        switch (this.outputMode) {
            case Undefined:
                this.applyMediaAttributes(attrBuilder);
                break;
            case All:
                this.applyAlarmAttributes(attrBuilder);
                break;
            case Smart:
                this.applySmartAttributes(attrBuilder);
                break;
        }

        // Both play paths call this after setting the data source and before prepare.
        this.mediaPlayer.setAudioAttributes(attrBuilder.build());
    }

    public final void applyAlarmAttributes(AudioAttributes.Builder builder) {
        builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        builder.setUsage(AudioAttributes.USAGE_ALARM);
    }

    public final void applyMediaAttributes(final AudioAttributes.Builder builder) {
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);
    }

    /**
     * Uses alarm attributes only when the stream type is Alarm, Bluetooth is on, the headset proxy
     * is present and a connected device reports a car-audio or hands-free class. Every other path
     * falls back to media. Example: stream Alarm with one connected device of another class gives
     * media.
     */
    public final void applySmartAttributes(final AudioAttributes.Builder builder) {
        if (this.streamType == StreamType.Music || this.streamType == StreamType.Undefined) {
            this.applyMediaAttributes(builder);
            return;
        }

        final BluetoothAdapter ba = this.getBluetoothAdapter();
        if (ba == null || ba.isEnabled() == false) {
            this.applyMediaAttributes(builder);
            return;
        }

        // Request the headset profile proxy once
        if (this.profileListener == null) {
            this.profileListener = new BluetoothProfileListener(this);
            // A false result drops the listener, so a later call tries the request again.
            if (ba.getProfileProxy(this.getContext(), this.profileListener, BluetoothProfile.HEADSET) == false) {
                this.profileListener = null;
                this.applyMediaAttributes(builder);
                return;
            }
        }

        // The proxy arrives asynchronously through BluetoothProfileListener, so this blocks the
        // calling thread for 500 ms to give it time. An interrupt is passed to
        // Throwables.propagate and the result is thrown.
        if (this.headset == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw Throwables.propagate(e);
            }
        }

        // After sleep for a while, check if headset is still null
        if (this.headset == null) {
            this.applyMediaAttributes(builder);
            return;
        }

        final List<BluetoothDevice> connectedDevices = this.getConnectedHeadsetDevices();
        if (connectedDevices.isEmpty()) {
            this.applyMediaAttributes(builder);
            return;
        }

        boolean hasHeadset = false;
        for (BluetoothDevice device : connectedDevices) {
            final BluetoothClass bluetoothClass = device.getBluetoothClass();
            final int deviceClass = bluetoothClass.getDeviceClass();
            // A single car-audio or hands-free device is enough to choose alarm attributes.
            if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                hasHeadset = true;
            }
        }

        if (hasHeadset) {
            this.applyAlarmAttributes(builder);
        } else {
            this.applyMediaAttributes(builder);
        }
    }

    /**
     * Vibrates for one second when a vibrate tag is set; the tag's content is not otherwise used.
     * A missing vibrator service or missing vibrator hardware is only logged.
     */
    public void vibrate() {
        if (TextUtils.isEmpty(this.vibrateTag)) {
            return;
        }

        final Vibrator vibrator = this.getVibrator();
        if (vibrator == null) {
            Utils.logLine("XOneAndroidFramework", "Device does not have a vibrator.");
            return;
        }

        if (vibrator.hasVibrator() == false) {
            Utils.logLine("XOneAndroidFramework", "Device does not have a vibrator.");
            return;
        }

        vibrator.vibrate(1000);
    }

    public final AudioManager getAudioManager() {
        // Throws UnsupportedOperationException through getSystemService if the audio service is
        // missing.
        return (AudioManager) this.getSystemService("audio");
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        // The adapter is cached after the first lookup. On a device without Bluetooth,
        // getDefaultAdapter returns null, so the lookup repeats on each call.
        if (this.bluetoothAdapter != null) {
            return this.bluetoothAdapter;
        }

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return this.bluetoothAdapter;
    }

    /**
     * Always returns a non-null list. It is empty when there is no proxy, when the proxy returns
     * null, or on a SecurityException, which is also logged and shown as a toast.
     */
    public final List<BluetoothDevice> getConnectedHeadsetDevices() {
        if (this.headset == null) {
            return new ArrayList<>();
        }

        final List<BluetoothDevice> devices;
        try {
            devices = this.headset.getConnectedDevices();
            if (devices == null) {
                return new ArrayList<>();
            }
        } catch (SecurityException e) {
            this.showErrorToast("SecurityException while applying smart audio attributes. Might need bluetooth permission");
            return new ArrayList<>();
        }

        return devices;
    }

    public final Context getContext() {
        return xoneApp.getInstance();
    }

    public final Object getSystemService(final String serviceType) {
        // Returns the service, or throws UnsupportedOperationException when the application
        // context has none; getVibrator turns that into null.
        final Object systemService = this.getContext().getApplicationContext().getSystemService(serviceType);
        if (systemService == null) {
            throw new UnsupportedOperationException("Cannot obtain service " + serviceType);
        } else {
            return systemService;
        }
    }

    public final Vibrator getVibrator() {
        try {
            return (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Reuses the player, or creates one after stopPlayback has released it. It resets the player
     * to idle so setDataSource can be called again, and re-registers the listeners on every call.
     * This ties each completion to onPlaybackCompleted.
     */
    public final void initPlayer() {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }

        this.mediaPlayer.reset();
        this.mediaPlayer.setOnCompletionListener(player -> this.onPlaybackCompleted(player));
        this.mediaPlayer.setOnErrorListener((player, what, extra) -> this.onPlaybackError(player, what, extra));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final void showErrorToast(String errorMessage) {
        Utils.logLine("XOneAndroidFramework", errorMessage);
        Utils.showToastShort(this.getContext(), errorMessage);
    }

/*
EVENT LISTENERS
*/

    public BluetoothProfileListener profileListener;

    /**
     * Stops once the last source has finished and cycleCount has reached repeatCount; a negative
     * repeatCount never stops. Otherwise it moves to the next source, wrapping to 0 and counting a
     * cycle. Example with two sources and repeatCount 1: it plays 0 and 1, wraps to cycle 1, plays
     * 0 and 1 again, then stops. Any exception is only printed, which ends the sequence.
     */
    public final void onPlaybackCompleted(MediaPlayer player) {
        try {
            if (this.currentIndex >= this.sounds.length - 1 && this.repeatCount >= 0 && this.cycleCount >= this.repeatCount) {
                // Done
                return;
            }

            // Continue
            ++this.currentIndex;
            if (this.currentIndex >= this.sounds.length) {
                this.currentIndex = 0;
                ++this.cycleCount;
            }

            this.playIndex(this.currentIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a description built from the what and extra codes. Returning false lets MediaPlayer go
     * on to call the completion listener, so onPlaybackCompleted moves past the failed source.
     */
    public final boolean onPlaybackError(MediaPlayer player, int what, int extra) {
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("MediaPlayer error: ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMsg.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMsg.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                errorMsg.append("Unknown. nWhat == ").append(what);
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                errorMsg.append("MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorMsg.append("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorMsg.append("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorMsg.append("MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                errorMsg.append("Unknown. nExtra == ").append(extra);
        }
        Utils.logLine("XOneAndroidFramework", "SoundManager onError(): " + errorMsg.toString());
        return false;
    }

    public void setA2dp(BluetoothA2dp a2dp) {
        this.a2dp = a2dp;
    }
    /**
     * BluetoothProfileListener calls this with the proxy, or with null on disconnect.
     * applySmartAttributes reads headset after its wait.
     */
    public void setHeadset(BluetoothHeadset headset) {
        this.headset = headset;
    }

    /**
     * Plays the default notification tone on the shared player, prepared synchronously. On an
     * IOException it falls back to a one-off Ringtone, which is not given the output-mode
     * attributes.
     */
    public final void playDefaultRingtone() {
        getAudioManager().setMode(AudioManager.MODE_NORMAL);
        final Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            this.initPlayer();
            this.mediaPlayer.setDataSource(this.getContext(), defaultRingtone);
            this.mediaPlayer.setLooping(false);
            this.applyAudioAttributes();
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            RingtoneManager.getRingtone(this.getContext(), defaultRingtone).play();
        }
    }

    public void play() {
        // Plays index 0 but leaves currentIndex and cycleCount as they are; applyConfig is what
        // resets them.
        this.playIndex(0);
    }

    public void playIndex(final int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        if (this.sounds == null || this.sounds.length == 0) {
            return;
        }

        // Only an exact match with the marker plays the default tone; any other entry is treated
        // as a file path.
        if (TextUtils.equals(SoundConfig.DEFAULT_TONE, this.sounds[index])) {
            this.playDefaultRingtone();
            return;
        }

        this.playSource(this.sounds[index]);
    }

    /**
     * Prepares synchronously on the calling thread. An IOException from the player is thrown
     * unchecked through SneakyThrows.
     */
    @SneakyThrows
    public final void playSource(String source) {
        this.initPlayer();
        this.mediaPlayer.setDataSource(source);
        this.mediaPlayer.setLooping(false);
        this.applyAudioAttributes();
        this.mediaPlayer.prepare();
        this.mediaPlayer.start();
    }

    /**
     * Releases the player and sets it to null, so the next initPlayer builds a fresh one. Any
     * exception from the player is printed and ignored.
     */
    public final void stopPlayback() {
        try {
            if (this.mediaPlayer != null) {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.stop();
                }
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
