/*
 * Checks a password against the PWD field of a data object. It hashes the input the way the record
 * or its collection is set up and compares the result with the stored value. The hash type comes
 * from the record's HASH_TYPE field or, failing that, from the collection's "hash-type" field
 * property. The encoding comes from the "encode" property and defaults to base64. An empty hash
 * type means a plain-text comparison, "bcrypt" uses the BCrypt library, and other names map to a
 * MessageDigest through digestFor.
 */
package app.data;

import android.text.TextUtils;

import app.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import app.core.SignatureVerifier;
import app.error.Throwables;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.pelvera.annotations.ScriptAllowed;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

@ScriptAllowed
public final class PasswordUser extends XoneDataObject
    implements SignatureVerifier {

    public final String encoding;
    public final String hashType;

    /**
     * Both settings are read once, from the parent collection's PWD field properties, so every
     * record in the collection shares them.
     */
    public PasswordUser(XoneDataCollection parent) {
        super(parent);

        try {
            hashType = parent.FieldPropertyValue("PWD", "hash-type");
            encoding = StringUtils.orDefault(parent.FieldPropertyValue("PWD", "encode"), "base64");
        } catch (Exception E) {
            // Checked failures while reading properties are rethrown through Throwables.propagate,
            // so construction either succeeds with both fields set or throws.
            throw Throwables.propagate(E);
        }
    }

    @Override
    public boolean verify(Object[] password) throws NoSuchAlgorithmException {
        // Only the first array element is read, and an empty array throws an index exception.
        String inputPassword = StringUtils.asString(password[0]);
        String userPassword = StringUtils.asString(get("PWD"));

        if (StringUtils.isEmpty(inputPassword)) {
            // An empty input matches only an empty stored password.
            return StringUtils.isEmpty(userPassword);
        }

        // A per-record HASH_TYPE takes precedence over the collection-wide hash-type property.
        String localHashType = StringUtils.asString(get("HASH_TYPE"));

        if (TextUtils.isEmpty(localHashType)) {
            if (!TextUtils.isEmpty(hashType)) {
                localHashType = hashType;
            } else {
                localHashType = "";
            }
        }

        // Without a hash type the stored password is compared as plain text
        if (StringUtils.isEmpty(localHashType)) {
            return userPassword.equals(inputPassword);
        } else if (TextUtils.equals(localHashType, "bcrypt")) {
            // The stored bcrypt hash is decoded from the configured encoding before BCrypt checks
            // the input bytes against it.
            String encodedPassword = StringUtils.decode(userPassword.getBytes(), encoding);
            return BCrypt.verifyer().verify(inputPassword.getBytes(), encodedPassword.getBytes()).verified;
        } else {
            MessageDigest localDigest = digestFor(localHashType);

            if (localDigest == null) {
                // An unknown hash type never matches.
                return false;
            }

            localDigest.update(StringUtils.toBytes(inputPassword));

            // Example: with hash type "sha2" and encoding "base64", the input is hashed with
            // SHA-256, and the base64 form of the digest must equal the stored string exactly.
            return userPassword.equals(
                StringUtils.encode(localDigest.digest(), encoding)
            );
        }
    }

    // Returns null for hash types that are not known
    public static MessageDigest digestFor(String localHashType) throws NoSuchAlgorithmException {
        if (TextUtils.isEmpty(localHashType)) {
            throw new IllegalArgumentException("XoneUser.getMessageDigest(): Empty hash type argument");
        }

        switch (localHashType.toLowerCase(Locale.US)) {
            case "md5":
                return MessageDigest.getInstance("MD5");
            case "sha1":
                return MessageDigest.getInstance("SHA1");
            case "sha2":
                return MessageDigest.getInstance("SHA-256");
            case "sha3":
                return MessageDigest.getInstance("SHA3-256");
            case "sha256":
                return MessageDigest.getInstance("SHA256");
            case "sha384":
                return MessageDigest.getInstance("SHA384");
            case "sha512":
                return MessageDigest.getInstance("SHA512");
            default:
                return null;
        }
    }
}
