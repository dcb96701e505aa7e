/*
 * Names the stream types a sound configuration can carry and parses labels case-insensitively. In
 * Smart output mode, only Alarm can lead SoundManager to alarm attributes.
 */
package app.sound;

import android.text.TextUtils;

import java.util.Locale;

public enum StreamType {
    Undefined("undefined"),
    Music("music"),
    Alarm("alarm");

    public final String label;

    StreamType(String label) {
        this.label = label;
    }

    public static StreamType[] allValues() {
        return new StreamType[] {Undefined, Music, Alarm};
    }

    public static StreamType fromLabel(final String type) {
        // Locale.US gives the same lowercasing whatever the device locale is. A null argument
        // throws NullPointerException.
        final String lowercase = type.toLowerCase(Locale.US);

        for (StreamType streamType : StreamType.values()) {
            if (TextUtils.equals(streamType.label, lowercase)) {
                return streamType;
            }
        }

        throw new IllegalArgumentException("Invalid type argument: " + lowercase);
    }
}
