/*
 * Wraps a java.security Key as a script object that exposes its alias, algorithm, format and
 * Base64-encoded bytes. Algorithm and format are read once in the constructor, while the encoding
 * is read from the key again on each getEncoded call.
 */
package com.pelvera.android.javascript.objects;

import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.security.Key;

import org.mozilla.javascript.BaseFunction;

@ScriptAllowed
@Keep
public final class ScriptKey extends BaseFunction
{
    private final String sAlias;
    private final String sAlgorithm;
    private final String sFormat;
    private final Key key;

    @Keep
    public ScriptKey (IXoneApp app, String sAlias, Key key)
    {
        this.sAlias     = sAlias;
        this.key        = key;
        // A null key throws NullPointerException here.
        this.sAlgorithm = key.getAlgorithm ();
        this.sFormat    = key.getFormat ();

        XOneJavascript.addFunctions (this);
    }

    @ScriptAllowed
    @Keep
    public String getAlgorithm()
    {
        return sAlgorithm;
    }

    @ScriptAllowed
    @Keep
    public String getAlias ()
    {
        return sAlias;
    }

    @ScriptAllowed
    @Keep
    public String getEncoded ()
    {
        final byte[] data = key.getEncoded ();

        // Key.getEncoded returns null when the key has no encoding; this is reported as an
        // exception rather than as an empty string.
        if (null == data)
        {
            throw new UnsupportedOperationException ("Key is not exportable");
        }

        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString (data, Base64.NO_WRAP);
    }

    @ScriptAllowed
    @Keep
    public String getFormat()
    {
        return sFormat;
    }

    /**
     * Gives Java code the wrapped key itself; unlike the getters above, it carries no
     * ScriptAllowed marking.
     */
    public Key getKey ()
    {
        return key;
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString()
    {
        return "Key object.\n"
                + "Algorithm: " + sAlgorithm + "\n"
                + "Format: " + sFormat;
    }
}
