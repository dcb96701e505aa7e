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
     * DER length: up to 127 fits in one byte. 128 to 255 get the prefix 0x81 (the byte -127) plus
     * one length byte, e.g. 200 -> 81 C8. Anything longer throws.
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
    public static byte[] rawToDerSignature(byte[] bArr) {
        // The first half is r and the second half is s, so a 64-byte signature gives two 32-byte
        // integers. With an odd length, s gets the extra byte.
        int length = bArr.length / 2;
        return encodeIntegerPair(Arrays.copyOfRange(bArr, 0, length), Arrays.copyOfRange(bArr, length, bArr.length));
    }
    
    public static byte[] encodeIntegerPair(byte[] bArr, byte[] bArr2) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(encodeInteger(bArr));
        arrayList.add(encodeInteger(bArr2));
        return encodeSequence(arrayList);
    }
    
    /**
     * Reads label 1 from the protected header. Falls back to the unprotected header when the
     * protected bytes are empty, lack label 1, or fail to parse.
     */
    public static int getAlgorithm(byte[] bArr, CborItem cborObject) {
        if (bArr.length == 0) {
            CborItem item = cborObject.getItem(1);
            if (item != null) {
                return item.getInt();
            }
            throw new IllegalArgumentException("Empty header object");
        }
        // Any exception here, including those thrown below, takes the fallback in the catch, so
        // "Empty CBOR protected header" never leaves this method.
        try {
            CborItem parse = CborItem.parse(bArr);
            if (parse != null) {
                CborItem item2 = parse.getItem(1);
                if (item2 != null) {
                    return item2.getInt();
                }
                CborItem item3 = cborObject.getItem(1);
                if (item3 != null) {
                    return item3.getInt();
                }
                throw new IllegalArgumentException("Empty header object");
            }
            throw new IllegalArgumentException("Empty CBOR protected header");
        } catch (Exception e) {
            e.printStackTrace();
            CborItem item4 = cborObject.getItem(1);
            if (item4 != null) {
                return item4.getInt();
            }
            throw new IllegalArgumentException("Empty header object");
        }
    }
    
    public static byte[] encodeSequence(ArrayList arrayList) {
        byte[] concatenate = concatenate(arrayList);
        ArrayList arrayList2 = new ArrayList();
        // 48 is 0x30, the DER SEQUENCE tag.
        arrayList2.add(new byte[]{48});
        arrayList2.add(encodeLength(concatenate.length));
        arrayList2.add(concatenate);
        return concatenate(arrayList2);
    }
    
    public static byte[] concatenate(ArrayList arrayList) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                byte[] bArr = (byte[]) it.next();
                byteArrayOutputStream.write(bArr, 0, bArr.length);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            Utils.closeQuietly(byteArrayOutputStream);
        }
    }

    // DER INTEGER: leading zero bytes are stripped, and one is added back when the high bit is set
    public static byte[] encodeInteger(byte[] bArr) {
        // Example: {00, 80} -> i=1, high bit set -> {02, 02, 00, 80}. All zeros or empty -> {02,
        // 01, 00}. The length is always written as a single byte.
        int i = 0;
        while (i < bArr.length && bArr[i] == 0) {
            i++;
        }
        if (i == bArr.length) {
            return new byte[]{2, 1, 0};
        }
        byte b = (bArr[i] & 128) != 0 ? (byte) 1 : (byte) 0;
        byte[] bArr2 = new byte[(bArr.length - i) + 2 + b];
        bArr2[0] = 2;
        bArr2[1] = (byte) ((bArr.length - i) + b);
        System.arraycopy(bArr, i, bArr2, b + 2, bArr.length - i);
        return bArr2;
    }
    
    public static boolean verify(byte[] bArr, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        if (bArr == null) {
            throw new IllegalArgumentException("COSE byte array argument must not be empty");
        }
        if (publicKey == null) {
            throw new IllegalArgumentException("Public key argument must not be empty");
        }
        CborItem parse = CborItem.parse(bArr);
        if (parse != null) {
            // COSE_Sign1 order: 0 protected header, 1 unprotected header, 2 payload, 3 signature.
            CborItem item = parse.getItem(3);
            if (item == null) {
                throw new IllegalArgumentException("Empty CBOR COSE signature");
            }
            byte[] bytes = item.getBytes();
            CborItem item2 = parse.getItem(0);
            CborItem item3 = parse.getItem(1);
            if (item2 == null) {
                throw new IllegalArgumentException("Empty CBOR protected header");
            }
            if (item3 == null) {
                throw new IllegalArgumentException("Empty CBOR unprotected header");
            }
            byte[] bytes2 = item2.getBytes();
            CborItem item4 = parse.getItem(2);
            if (item4 == null) {
                throw new IllegalArgumentException("Empty CBOR content");
            }
            // Sig_structure: ["Signature1", protected header, external aad, payload]
            byte[] L = CborItem.newArray().append("Signature1").append(bytes2).append(new byte[0]).append(item4.getBytes()).encode();
            int algorithm = getAlgorithm(bytes2, item3);
            // -7 is ES256. COSE carries it as raw r||s, but Signature expects DER. Algorithm 0 is
            // checked with SHA256withRSA on the bytes as they are; any other value returns false.
            if (algorithm == -7) {
                byte[] rawToDerSignature = rawToDerSignature(bytes);
                Signature instance = Signature.getInstance("SHA256withECDSA");
                instance.initVerify(publicKey);
                instance.update(L);
                return instance.verify(rawToDerSignature);
            } else if (algorithm != 0) {
                return false;
            } else {
                Signature instance2 = Signature.getInstance("SHA256withRSA");
                instance2.initVerify(publicKey);
                instance2.update(L);
                return instance2.verify(bytes);
            }
        } else {
            throw new IllegalArgumentException("Missing CBOR COSE object");
        }
    }

}
