/*
 * Splits a raw log line into its time, a cleaned message and flags for the severe and fine levels.
 * The flags are found by searching the text for those levels' localized names.
 */
package app.menu;

import android.text.TextUtils;

import java.util.logging.Level;

public final class LogEntry {

    public final String message;
    public final boolean fine;
    public final boolean severe;
    public final long time;

    public LogEntry(long time, String message) {
        this.time = time;

        if (TextUtils.isEmpty(message)) {
            this.message = "";
            this.severe = false;
            this.fine = false;

        } else {
            // Matching is by substring anywhere in the text, so both flags can be true.
            severe = message.contains(Level.SEVERE.getLocalizedName());
            fine = message.contains(Level.FINE.getLocalizedName());

            String tmp = message
                    .replace(Level.SEVERE.getLocalizedName(), "")
                    .replace(Level.FINE.getLocalizedName(), "")
                    .replace(Level.INFO.getLocalizedName(), "");

            // Example in an English locale: "SEVERE: disk full" sets severe, is stripped to ":
            // disk full" and then becomes "disk full". Trimming only happens after a leading
            // colon.
            this.message = tmp.startsWith(":") ? tmp.substring(1).trim() : tmp;
        }
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public boolean isFine() {
        return fine;
    }

    public boolean isSevere() {
        return severe;
    }
}
