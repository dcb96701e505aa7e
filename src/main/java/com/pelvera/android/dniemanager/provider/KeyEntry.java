/*
 * Wraps a single Key as a KeyStore entry, and the constructor rejects null with
 * IllegalArgumentException.
 */
package com.pelvera.android.dniemanager.provider;

import java.security.Key;
import java.security.KeyStore;

public final class KeyEntry implements KeyStore.Entry {
    public final Key key;
    public KeyEntry(Key key) {
        this.key = key;
        if (key == null) throw new IllegalArgumentException("Empty key");
    }
}
