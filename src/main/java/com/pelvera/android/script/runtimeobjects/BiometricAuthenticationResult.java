/*
 * Holds a fixed public/private key pair and lets scripts read the public key, sign data or files
 * with the private key using SHA256withECDSA, and check signatures against a public key passed in
 * as Base64. Signing takes Base64 text or a file's bytes and puts them through a Signature. It
 * returns Base64 text, or writes the raw signature bytes to a second file. Verification rebuilds
 * an EC key from X.509 bytes; it returns true on a match and throws on a mismatch, so it never
 * returns false. File paths resolve through Utils using the app's version name and language.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.ScriptObjectWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import app.util.StringUtils;

import app.error.Throwables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import app.core.AppContext;

@ScriptAllowed
@TargetApi(23)
@Keep
public final class BiometricAuthenticationResult extends BaseFunction {
    private final AppContext app;
    private final PublicKey publicKey;
    /**
     * Used by both signing methods; initSign throws InvalidKeyException, wrapped and rethrown, if
     * this key does not suit ECDSA.
     */
    private final PrivateKey privateKey;

    public BiometricAuthenticationResult(AppContext app, PublicKey publicKey, PrivateKey privateKey) {
        super();
        this.app = app;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        // Runs last, after every field is assigned, so the object handed to
        // XOneJavascript.addFunctions is fully initialised.
        XOneJavascript.addFunctions(this);
    }

    private AppContext getApp() {
        return this.app;
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function ignores args and thisObj and returns a new instance
        // that shares the same app and keys.
        return new BiometricAuthenticationResult(getApp(), publicKey, privateKey);
    }

    @ScriptAllowed
    @Keep
    public ScriptObjectWrapper<PrivateKey> getPrivateKey() {
        // Wraps the key object itself, not its encoded bytes, so scripts get a handle they can
        // pass on but not print.
        return new ScriptObjectWrapper<>(privateKey);
    }

    @ScriptAllowed
    @Keep
    public String getPublicKey() {
        // Base64 of getEncoded() with no line breaks; for a public key that is normally the X.509
        // encoding, the form verify and verifyFile decode for their first argument.
        return new String(Base64.encode(publicKey.getEncoded(), Base64.NO_WRAP));
    }

    @ScriptAllowed
    @Keep
    public String getPublicKeyAlgorithm() {
        return publicKey.getAlgorithm();
    }

    @ScriptAllowed
    @Keep
    public String getPublicKeyFormat() {
        return publicKey.getFormat();
    }

    @ScriptAllowed
    @Keep
    public String signFileWithPrivateKey(Object... os_values) {
        String from = "SignFileWithPrivateKey";
        Utils.checkArgsPresent(from, os_values);
        Utils.checkArgCount(from, os_values, 2);
        String file = StringUtils.asString(os_values[0]);
        String sig_file = StringUtils.asString(os_values[1]);
        // Only the source path is checked here; the signature path goes straight to path
        // resolution below.
        if (TextUtils.isEmpty(file))
            throw new IllegalArgumentException(from + "(): Empty file path parameter");
        AppContext app = getApp();
        String versionName = app.getVersionName();
        String language = app.getLanguage();
        final File file_obj = Utils.getFileFromPathFlagged(versionName, language, file, false);
        if (!file_obj.exists()) {
            throw Throwables.throwFileNotFound("Error, file " + file_obj.getAbsolutePath() + " not found");
        } else if (!file_obj.isFile()) {
            throw Throwables.throwIo("Error, path " + file_obj.getAbsolutePath() + " is not a file");
        }

        final File signature_file_obj = Utils.getFileFromPath(versionName, language, sig_file, false, 1);
        try {
            // The whole file is read into memory, and the signature covers exactly these bytes.
            final byte[] fileContents = Utils.readFileBytes(file_obj);
            final Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(privateKey);
            s.update(fileContents);
            final byte[] signature = s.sign();
            // Passing false truncates any existing signature file rather than appending to it. The
            // file holds raw signature bytes, not Base64, which is what verifyFile reads back.
            final FileOutputStream stream = new FileOutputStream(signature_file_obj, false);
            try {
                stream.write(signature);
            } finally {
                // Closing in finally releases the stream even when write fails; that IOException
                // still reaches the catch below.
                Utils.closeQuietly(stream);
            }
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
            // Checked crypto and IO failures are rethrown through Throwables.propagate, so scripts
            // see one error path.
            throw Throwables.propagate(ex);
        }
        // The result lives in the signature file, so success returns an empty string.
        return "";
    }

    @ScriptAllowed
    @Keep
    public String signWithPrivateKey(Object... os_values) {
        String from = "SignWithPrivateKey";
        Utils.checkArgsPresent(from, os_values);
        Utils.checkArgCount(from, os_values, 1);
        String data = StringUtils.asString(os_values[0]);
        if (TextUtils.isEmpty(data))
            throw new IllegalArgumentException(from + "(): Empty data parameter");
        try {
            // The argument is Base64 of the bytes to sign, not plain text; for example "AQID"
            // decodes to the three bytes 1, 2, 3. Malformed Base64 makes decode throw
            // IllegalArgumentException, which this catch does not handle.
            final byte[] decoded_data = Base64.decode(data, Base64.NO_WRAP);
            final Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(privateKey);
            s.update(decoded_data);
            final byte[] signature = s.sign();
            // Output is Base64 with no line breaks, so it can be passed unchanged as the second
            // argument of verify.
            return new String(Base64.encode(signature, Base64.NO_WRAP));
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "Biometric authentication result object.";
    }

    @ScriptAllowed
    @Keep
    public boolean verify(Object... os_values) {
        String from = "Verify";
        Utils.checkArgsPresent(from, os_values);
        Utils.checkArgCount(from, os_values, 3);
        // Arguments in order: Base64 X.509 public key, Base64 signature, Base64 signed data.
        String pub_key = StringUtils.asString(os_values[0]);
        String signature = StringUtils.asString(os_values[1]);
        String data = StringUtils.asString(os_values[2]);
        if (TextUtils.isEmpty(pub_key))
            throw new IllegalArgumentException(from + "(): Empty public key parameter");
        if (TextUtils.isEmpty(signature))
            throw new IllegalArgumentException(from + "(): Empty signed data parameter");
        if (TextUtils.isEmpty(data))
            throw new IllegalArgumentException(from + "(): Empty unsigned data parameter");
        final byte[] decoded_key;
        final byte[] decoded_signature;
        final byte[] decoded_data;
        try {
            decoded_key = Base64.decode(pub_key, Base64.NO_WRAP);
            decoded_signature = Base64.decode(signature, Base64.NO_WRAP);
            decoded_data = Base64.decode(data, Base64.NO_WRAP);
            // Verification uses the caller's key, not this object's publicKey, so any EC key in
            // X.509 form can be checked, including one from getPublicKey.
            final KeyFactory factory = KeyFactory.getInstance("EC");
            final PublicKey decoded_pub_key = factory.generatePublic(new X509EncodedKeySpec(decoded_key));
            final Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(decoded_pub_key);
            s.update(decoded_data);
            // A match returns at once; a false result falls out of the try to the throw below.
            if (s.verify(decoded_signature))
                return true;
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
            throw Throwables.propagate(ex);
        }
        // A mismatch throws a wrapped SignatureException instead of returning false, so script
        // callers must catch it.
        throw Throwables.propagate(new SignatureException(from + "(): Signature verification failed"));
    }

    @ScriptAllowed
    @Keep
    public boolean verifyFile(Object... os_values) {
        String from = "VerifyFile";
        Utils.checkArgsPresent(from, os_values);
        Utils.checkArgCount(from, os_values, 3);
        String pub_key = StringUtils.asString(os_values[0]);
        // Argument order: the signature file path comes before the data file path, the reverse of
        // signFileWithPrivateKey's (data, signature).
        String file_signature = StringUtils.asString(os_values[1]);
        String file_data = StringUtils.asString(os_values[2]);
        if (TextUtils.isEmpty(pub_key))
            throw new IllegalArgumentException(from + "(): Empty public key parameter");
        if (TextUtils.isEmpty(file_signature))
            throw new IllegalArgumentException(from + "(): Empty signed file path parameter");
        if (TextUtils.isEmpty(file_data))
            throw new IllegalArgumentException(from + "(): Empty unsigned file path parameter");
        AppContext app = getApp();
        String versionName = app.getVersionName();
        String language = app.getLanguage();
        // Both files are resolved the same way and must exist as regular files before any key
        // decoding or reading starts.
        final File signed_file = Utils.getFileFromPathFlagged(versionName, language, file_signature, false);
        if (!signed_file.exists()) {
            throw Throwables.throwFileNotFound("Error, file " + signed_file.getAbsolutePath() + " not found");
        } else if (!signed_file.isFile()) {
            throw Throwables.throwIo("Error, path " + signed_file.getAbsolutePath() + " is not a file");
        }

        final File unsigned_file = Utils.getFileFromPathFlagged(versionName, language, file_data, false);
        if (!unsigned_file.exists()) {
            throw Throwables.throwFileNotFound("Error, file " + unsigned_file.getAbsolutePath() + " not found");
        } else if (!unsigned_file.isFile()) {
            throw Throwables.throwIo("Error, path " + unsigned_file.getAbsolutePath() + " is not a file");
        }
        final byte[] decoded_key;
        final byte[] decoded_signature;
        final byte[] decoded_data;
        try {
            decoded_key = Base64.decode(pub_key, Base64.NO_WRAP);
            // Read as raw bytes, with no Base64 decoding, to match what signFileWithPrivateKey
            // writes.
            decoded_signature = Utils.readFileBytes(signed_file);
            decoded_data = Utils.readFileBytes(unsigned_file);
            final KeyFactory factory = KeyFactory.getInstance("EC");
            final PublicKey decoded_pub_key = factory.generatePublic(new X509EncodedKeySpec(decoded_key));
            final Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(decoded_pub_key);
            s.update(decoded_data);
            if (s.verify(decoded_signature))
                return true;
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException ex) {
            throw Throwables.propagate(ex);
        }
        // As in verify, a signature that does not match throws a wrapped SignatureException and
        // the method never returns false.
        throw Throwables.propagate(new SignatureException(from + "(): File signature verification failed"));
    }
}
