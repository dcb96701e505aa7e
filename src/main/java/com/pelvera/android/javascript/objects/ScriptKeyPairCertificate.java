/*
 * Bundles a public key, a private key and a certificate chain into one script object. Each part is
 * wrapped once in the constructor, so the getters just return stored objects. Missing keys stay
 * null, and the chain becomes a NativeArray of ScriptCertificate wrappers in list order.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.javascript.JsConversions;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final class ScriptKeyPairCertificate extends BaseFunction
{
    private final ScriptPublicKey publicKey;

    private final ScriptPrivateKey privateKey;

    private final NativeArray certificateChain;

    @Keep
    public ScriptKeyPairCertificate (IXoneApp app,
                                     final PublicKey publicKey,
                                     final PrivateKey privateKey,
                                     final List<Certificate> certificateChain)
    {
        this.publicKey = publicKey != null ? new ScriptPublicKey (app, publicKey) : null;
        this.privateKey = privateKey != null ? new ScriptPrivateKey (app, privateKey) : null;
        this.certificateChain = getScriptCertificateChain (app, certificateChain);

        XOneJavascript.addFunctions (this);
    }

    private static NativeArray getScriptCertificateChain(IXoneApp app, List<Certificate> certificateChain)
    {
        // Null and empty chains both give an empty array, so scripts always receive an array.
        if(certificateChain == null || certificateChain.isEmpty ())
        {
            return new NativeArray (0L);
        }

        final ArrayList<ScriptCertificate> list = new ArrayList<> ();

        for(final Certificate certificate : certificateChain)
        {
            // A null element in the chain makes the ScriptCertificate constructor throw
            // IllegalArgumentException, which fails the whole construction.
            list.add (new ScriptCertificate (app, certificate));
        }

        return JsConversions.listToScriptable (list);
    }

    @ScriptAllowed
    @Keep
    public NativeArray getCertificateChain()
    {
        // The same array is returned on each call, so changes a script makes to it are seen by
        // later calls.
        return this.certificateChain;
    }

    @ScriptAllowed
    @Keep
    public ScriptPrivateKey getPrivateKey()
    {
        return this.privateKey;
    }

    @ScriptAllowed
    @Keep
    public ScriptPublicKey getPublicKey()
    {
        return this.publicKey;
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString()
    {
        // Missing keys print as "null", and the certificate chain is left out.
        return "Key pair certificate object.\n"
                + this.publicKey + '\n' + this.privateKey;
    }
}
