/*
 * Collects the settings for a sound: source paths, a repeat count, an enabled flag, a vibrate tag,
 * a stream type and an output mode. Most setters return the object for chaining. The two that
 * parse labels return nothing and throw IllegalArgumentException on an unknown label.
 * SoundManager.applyConfig copies the values out through the getters, where an unset mode and
 * stream type read as Undefined.
 */
package app.sound;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import lombok.SneakyThrows;

public final class SoundConfig {
    /**
     * Marks the system default notification tone. SoundManager.playIndex plays the default tone
     * for a source exactly equal to this marker.
     */
    static final String DEFAULT_TONE = "##DEFAULT##";

    public String vibrateTag;
    public int repeatCount;
    public boolean enabled;

    /**
     * Holds path strings and default-tone markers in the order they were added. getSources copies
     * them into a String array.
     */
    public final ArrayList sources = new ArrayList();

    public StreamType streamType;
    public OutputMode outputMode;

    /**
     * Goes through addSources, so the file must exist and be a regular file, or an unchecked
     * FileNotFoundException is thrown.
     */
    public SoundConfig addSource(final File file) {
        this.addSources(file.getAbsolutePath());

        return this;
    }

    @SneakyThrows
    public SoundConfig addSources(final String sources) {
        // Takes a semicolon-separated list; entries are trimmed and blank ones skipped. Entries
        // containing the marker are kept as they are; others are resolved against the app path and
        // stored as absolute paths. "a.mp3; ##DEFAULT##; " adds two entries. A missing file or a
        // non-file throws FileNotFoundException unchecked, and entries added before it remain.
        if (TextUtils.isEmpty(sources) == false) {
            String[] srcs = sources.split(";");
            for (String s : srcs) {
                s = s.trim();
                if (TextUtils.isEmpty(s)) {
                    continue;
                }

                if (s.contains(SoundConfig.DEFAULT_TONE)) {
                    this.sources.add(s);
                    continue;
                }

                // Resolves the entry using the current app's name and path.
                File file = Utils.getFileFromPathStrict(xoneApp.getInstance().getAppName(), xoneApp.getInstance().getAppPath(), s);
                if (file.exists() == false) {
                    throw new FileNotFoundException("Sound file " + file.getAbsolutePath() + " does not exist");
                }

                if (file.isFile() == false) {
                    throw new FileNotFoundException("Path " + file.getAbsolutePath() + " is not a file");
                }

                s = file.getAbsolutePath();

                this.sources.add(s);
            }
        }

        return this;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public OutputMode getOutputMode() {
        // An unset mode reads as Undefined, which SoundManager plays with plain media attributes.
        if (this.outputMode == null) {
            return OutputMode.Undefined;
        }
        return this.outputMode;
    }

    public StreamType getStreamType() {
        if (this.streamType == null) {
            return StreamType.Undefined;
        }
        return this.streamType;
    }

    public String[] getSources() {
        // Returns a new array, so a caller changing it does not change the list.
        return (String[]) sources.toArray(new String[0]);
    }

    public String getVibrateTag() {
        return vibrateTag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SoundConfig setEnabled(boolean enabled) {
        this.enabled = enabled;

        return this;
    }

    public void setOutputMode(final String outputMode) {
        // An unknown label throws before the assignment, so the previous mode stays in place.
        this.outputMode = OutputMode.fromLabel(outputMode);
    }

    public SoundConfig setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;

        return this;
    }

    public void setStreamType(final String type) {
        this.streamType = StreamType.fromLabel(type);
    }

    public SoundConfig setVibrateTag(final String vibrateTag) {
        this.vibrateTag = vibrateTag;

        return this;
    }
}
