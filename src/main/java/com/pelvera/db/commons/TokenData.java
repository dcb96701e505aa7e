/*
 * Holds an immutable token string and its expiration time, both fixed by the constructor, and
 * exposes them to scripts through ScriptAllowed getters marked @Keep.
 */
package com.pelvera.db.commons;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
@Keep
public final class TokenData {
    private final String sToken;
    private final long nExpirationTime;

    public TokenData(final String token, final long expirationTime) {
        this.sToken = token;
        this.nExpirationTime = expirationTime;
    }

    @ScriptAllowed
    @Keep
    public long getExpirationTime() {
        return nExpirationTime;
    }

    @ScriptAllowed
    @Keep
    public String getToken() {
        return sToken;
    }
}
