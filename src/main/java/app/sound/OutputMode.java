/*
 * Names the audio output choices a sound configuration can carry and maps text labels to them
 * case-insensitively. SoundManager picks media or alarm audio attributes from the chosen mode.
 */
package app.sound;

import android.text.TextUtils;

import java.util.Locale;

public enum OutputMode {
    Undefined("undefined"),
    All("all"),
    Smart("smart");

    public final String label;
    OutputMode(final String label) {
        this.label = label;
    }

    public static OutputMode[] allValues() {
        return new OutputMode[] {Undefined, All, Smart};
    }

    public static OutputMode fromLabel(final String outputMode) {
        // Locale.US gives the same lowercasing whatever the device locale is. A null argument
        // throws NullPointerException here.
        final String lowercaseMode = outputMode.toLowerCase(Locale.US);
        for (OutputMode mode : OutputMode.values()) {
            if (TextUtils.equals(mode.label, lowercaseMode)) {
                return mode;
            }
        }

        throw new IllegalArgumentException("Invalid output argument: " + lowercaseMode);
    }
}
