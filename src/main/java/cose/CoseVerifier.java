/*
 * Checks a COSE_Sign1 signature against a public key: verify parses the CBOR array, takes the
 * protected header (index 0), unprotected header (1), payload (2) and signature (3), and rebuilds
 * the Sig_structure bytes that were signed. getAlgorithm reads header label 1, from the protected
 * header first and the unprotected header otherwise. Algorithm -7 converts the raw r||s signature
 * to DER with the encode helpers and verifies with SHA256withECDSA, 0 uses SHA256withRSA on the
 * signature as is, and any other value returns false.
 */
package cose;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class CoseVerifier {
    /**
     * DER length: up to 127 fits in one byte; 128 to 255 uses the two-byte long form, 0x81 then
     * the length (e.g. 200 gives 0x81 0xC8). Anything larger throws, so encoded sequences cannot
     * exceed 255 content bytes.
     */
    public static byte[] encodeLength(int length) {
        if (length <= 127) {
            return new byte[]{(byte) length};
        }
        if (length < 256) {
            return new byte[]{(byte) (-127), (byte) length};
        }
        throw new IllegalArgumentException("Invalid length");
    }

    // Converts a raw r||s signature into a DER SEQUENCE of two INTEGERs
    public static byte[] rawToDerSignature(byte[] rawSignature) {
        // Splits the signature in half, so a 64-byte signature gives a 32-byte r and a 32-byte s;
        // with an odd length the extra byte goes to s.
        int length = rawSignature.length / 2;
        return encodeIntegerPair(Arrays.copyOfRange(rawSignature, 0, length), Arrays.copyOfRange(rawSignature, length, rawSignature.length));
    }
    
    public static byte[] encodeIntegerPair(byte[] r, byte[] s) {
        ArrayList parts = new ArrayList();
        parts.add(encodeInteger(r));
        parts.add(encodeInteger(s));
        return encodeSequence(parts);
    }
    
    public static int getAlgorithm(byte[] protectedHeader, CborItem unprotectedHeader) {
        // An empty protected header carries no map, so the algorithm can only come from the
        // unprotected header.
        if (protectedHeader.length == 0) {
            CborItem item = unprotectedHeader.getItem(1);
            if (item != null) {
                return item.getInt();
            }
            throw new IllegalArgumentException("Empty header object");
        }
        try {
            CborItem parse = CborItem.parse(protectedHeader);
            if (parse != null) {
                CborItem item2 = parse.getItem(1);
                if (item2 != null) {
                    return item2.getInt();
                }
                CborItem item3 = unprotectedHeader.getItem(1);
                if (item3 != null) {
                    return item3.getInt();
                }
                throw new IllegalArgumentException("Empty header object");
            }
            throw new IllegalArgumentException("Empty CBOR protected header");
        } catch (Exception e) {
            e.printStackTrace();
            CborItem item4 = unprotectedHeader.getItem(1);
            if (item4 != null) {
                return item4.getInt();
            }
            throw new IllegalArgumentException("Empty header object");
        }
    }
    
    public static byte[] encodeSequence(ArrayList elements) {
        byte[] content = concatenate(elements);
        ArrayList parts = new ArrayList();
        // 48 is the DER SEQUENCE tag (0x30), followed by the content length and the concatenated
        // INTEGERs.
        parts.add(new byte[]{48});
        parts.add(encodeLength(content.length));
        parts.add(content);
        return concatenate(parts);
    }
    
    public static byte[] concatenate(ArrayList chunks) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            Iterator it = chunks.iterator();
            while (it.hasNext()) {
                byte[] chunk = (byte[]) it.next();
                byteArrayOutputStream.write(chunk, 0, chunk.length);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            // The stream only buffers in memory; closing it in finally runs whether or not a chunk
            // write fails.
            Utils.closeQuietly(byteArrayOutputStream);
        }
    }

    // DER INTEGER: leading zero bytes are stripped, and one is added back when the high bit is set
    public static byte[] encodeInteger(byte[] value) {
        int i = 0;
        while (i < value.length && value[i] == 0) {
            i++;
        }
        // All-zero or empty input encodes as the single-byte INTEGER zero.
        if (i == value.length) {
            return new byte[]{2, 1, 0};
        }
        // b is 1 when the first significant byte has its high bit set, so a 0x00 pad keeps the
        // value positive. For {0x00, 0x80}: i = 1, b = 1, and the output is {2, 2, 0x00, 0x80}.
        byte b = (value[i] & 128) != 0 ? (byte) 1 : (byte) 0;
        byte[] encoded = new byte[(value.length - i) + 2 + b];
        encoded[0] = 2;
        encoded[1] = (byte) ((value.length - i) + b);
        System.arraycopy(value, i, encoded, b + 2, value.length - i);
        return encoded;
    }
    
    public static boolean verify(byte[] coseBytes, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        if (coseBytes == null) {
            throw new IllegalArgumentException("COSE byte array argument must not be empty");
        }
        if (publicKey == null) {
            throw new IllegalArgumentException("Public key argument must not be empty");
        }
        // A null parse result means no COSE object was found and is rejected below. Each of the
        // four array entries is checked before its bytes are used.
        CborItem coseSign1 = CborItem.parse(coseBytes);
        if (coseSign1 != null) {
            CborItem item = coseSign1.getItem(3);
            if (item == null) {
                throw new IllegalArgumentException("Empty CBOR COSE signature");
            }
            byte[] bytes = item.getBytes();
            CborItem item2 = coseSign1.getItem(0);
            CborItem item3 = coseSign1.getItem(1);
            if (item2 == null) {
                throw new IllegalArgumentException("Empty CBOR protected header");
            }
            if (item3 == null) {
                throw new IllegalArgumentException("Empty CBOR unprotected header");
            }
            byte[] protectedHeader = item2.getBytes();
            CborItem item4 = coseSign1.getItem(2);
            if (item4 == null) {
                throw new IllegalArgumentException("Empty CBOR content");
            }
            // Sig_structure: ["Signature1", protected header, external aad, payload]
            byte[] sigStructure = CborItem.newArray().append("Signature1").append(protectedHeader).append(new byte[0]).append(item4.getBytes()).encode();
            // The algorithm comes from the raw protected-header bytes as well as the unprotected
            // header item, so both must already be validated above.
            int algorithm = getAlgorithm(protectedHeader, item3);
            if (algorithm == -7) {
                byte[] rawToDerSignature = rawToDerSignature(bytes);
                Signature instance = Signature.getInstance("SHA256withECDSA");
                instance.initVerify(publicKey);
                instance.update(sigStructure);
                return instance.verify(rawToDerSignature);
            } else if (algorithm != 0) {
                return false;
            } else {
                Signature instance2 = Signature.getInstance("SHA256withRSA");
                instance2.initVerify(publicKey);
                instance2.update(sigStructure);
                return instance2.verify(bytes);
            }
        } else {
            throw new IllegalArgumentException("Missing CBOR COSE object");
        }
    }

}
