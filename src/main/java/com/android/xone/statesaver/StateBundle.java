package com.android.xone.statesaver;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Saved state read back from a file: strings and parcelables by key.
 */
public class StateBundle {
    public final Bundle bundle;

    public StateBundle() {
        this(new Bundle());
    }

    public StateBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public Parcelable getParcelable(String key) {
        return bundle.getParcelable(key);
    }
}
