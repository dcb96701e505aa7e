package com.android.xone.statesaver;

/**
 * A saved state written in a format version this build does not read.
 */
public final class StateSaverException extends RuntimeException {

    public StateSaverException() {
        super("Unsupported saved state version");
    }
}
