package app.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a JSON Web Token "header.claims.signature" (base64url parts) and checks its signature:
 * HS256/384/512 with a shared key, RS256/384/512 or ES256/384/512 with a public key file (PEM
 * "PUBLIC KEY" or DER). Nothing is checked on construction beyond the three parts.
 */
public final class JwtParser {

    private final String token;
    private final String[] parts;

    public JwtParser(String token) {
        if (token == null)
            throw new IllegalArgumentException("Empty JWT");
        this.token = token.trim();
        this.parts = this.token.split("\\.", -1);
        if (parts.length != 3)
            throw new IllegalArgumentException("A JWT has three parts separated by dots, found " + parts.length);
    }

    private static byte[] decode(String part) {
        return Base64.decode(part, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public JSONObject getHeader() throws JSONException {
        return new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
    }

    public JSONObject getClaims() throws JSONException {
        return new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
    }

    /**
     * {"header": {...}, "claims": {...}, "signature": "base64url text"}.
     */
    public JSONObject toJson() {
        try {
            final JSONObject result = new JSONObject();
            result.put("header", getHeader());
            result.put("claims", getClaims());
            result.put("signature", parts[2]);
            return result;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed JWT", e);
        }
    }

    private String getAlgorithm() {
        try {
            return getHeader().getString("alg");
        } catch (JSONException e) {
            throw new IllegalArgumentException("JWT header has no alg", e);
        }
    }

    private byte[] signedBytes() {
        return (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * HMAC check with the UTF-8 bytes of the key.
     */
    public boolean verifyWithKey(String key) {
        final String alg = getAlgorithm();
        final String macName;
        switch (alg) {
            case "HS256": macName = "HmacSHA256"; break;
            case "HS384": macName = "HmacSHA384"; break;
            case "HS512": macName = "HmacSHA512"; break;
            default: throw new IllegalArgumentException("Algorithm " + alg + " is not an HMAC algorithm");
        }
        try {
            final Mac mac = Mac.getInstance(macName);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), macName));
            return MessageDigest.isEqual(mac.doFinal(signedBytes()), decode(parts[2]));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean verifyWithPublicKey(File keyFile) {
        final String alg = getAlgorithm();
        final String signatureName;
        final String keyType;
        switch (alg) {
            case "RS256": signatureName = "SHA256withRSA"; keyType = "RSA"; break;
            case "RS384": signatureName = "SHA384withRSA"; keyType = "RSA"; break;
            case "RS512": signatureName = "SHA512withRSA"; keyType = "RSA"; break;
            case "ES256": signatureName = "SHA256withECDSA"; keyType = "EC"; break;
            case "ES384": signatureName = "SHA384withECDSA"; keyType = "EC"; break;
            case "ES512": signatureName = "SHA512withECDSA"; keyType = "EC"; break;
            default: throw new IllegalArgumentException("Algorithm " + alg + " is not a public key algorithm");
        }
        try {
            final PublicKey publicKey = KeyFactory.getInstance(keyType).generatePublic(new X509EncodedKeySpec(readKey(keyFile)));
            final Signature verifier = Signature.getInstance(signatureName);
            verifier.initVerify(publicKey);
            verifier.update(signedBytes());
            byte[] signature = decode(parts[2]);
            if (keyType.equals("EC"))
                signature = joseToDer(signature);
            return verifier.verify(signature);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readKey(File file) throws IOException {
        final byte[] content = Files.readAllBytes(file.toPath());
        final String text = new String(content, StandardCharsets.US_ASCII);
        if (!text.contains("-----BEGIN"))
            return content;
        final String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.decode(body, Base64.DEFAULT);
    }

    /**
     * JWS carries ECDSA signatures as r|s; the JCA wants a DER SEQUENCE of two INTEGERs.
     */
    private static byte[] joseToDer(byte[] jose) {
        final int half = jose.length / 2;
        final byte[] r = derInteger(jose, 0, half);
        final byte[] s = derInteger(jose, half, half);
        final int length = r.length + s.length;
        final byte[] header = length < 128 ? new byte[]{0x30, (byte) length} : new byte[]{0x30, (byte) 0x81, (byte) length};
        final byte[] der = new byte[header.length + length];
        System.arraycopy(header, 0, der, 0, header.length);
        System.arraycopy(r, 0, der, header.length, r.length);
        System.arraycopy(s, 0, der, header.length + r.length, s.length);
        return der;
    }

    private static byte[] derInteger(byte[] source, int offset, int length) {
        int start = offset;
        while (start < offset + length - 1 && source[start] == 0)
            start++;
        final boolean pad = (source[start] & 0x80) != 0;
        final int size = offset + length - start + (pad ? 1 : 0);
        final byte[] result = new byte[size + 2];
        result[0] = 0x02;
        result[1] = (byte) size;
        System.arraycopy(source, start, result, 2 + (pad ? 1 : 0), offset + length - start);
        return result;
    }

    @Override
    public String toString() {
        return token;
    }
}
