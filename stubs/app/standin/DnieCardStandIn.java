// Stand-in for the Spanish eID card (DNIe 3.0) held to the device over NFC. It answers the commands
// a reader sends, with real cryptography: PACE with the CAN (ECDH generic mapping on
// brainpoolP256r1, AES-128, BSI TR-03110), then ICAO 9303 secure messaging (AES, CMAC); files of the
// master file and of the LDS application (EF.COM, data groups); PIN verification; certificates
// (zlib with an 8-byte header) and RSA signatures with the card's private keys.
package app.standin;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DnieCardStandIn implements NfcTagStandIn.Card {

    public static final String PACE_OID = "0.4.0.127.0.7.2.2.4.2.2"; // id-PACE-ECDH-GM-AES-CBC-CMAC-128
    public static final int PARAMETER_ID = 13; // brainpoolP256r1
    static final int MF = 0x3F00, LDS = 0xA000, CERT_DF = 0x5015;

    private final String can;
    private final String pin;
    private final X9ECParameters curve = ECNamedCurveTable.getByName("brainpoolP256r1");
    private final SecureRandom random = new SecureRandom();
    /** Files by directory and file id. */
    private final Map<Integer, Map<Integer, byte[]>> files = new HashMap<>();
    private final Map<Integer, PrivateKey> keys = new HashMap<>();

    private int dir = MF;
    private byte[] selected;
    private boolean pinVerified;
    private int tries = 3;
    private PrivateKey signingKey;

    // PACE state
    private byte[] nonce;
    private BigInteger mapKey;
    private ECPoint mappedGenerator;
    private BigInteger ephemeralKey;
    private byte[] readerEphemeral;
    private byte[] cardEphemeral;
    private byte[] ksEnc;
    private byte[] ksMac;
    private byte[] ssc;

    public DnieCardStandIn(String can, String pin) {
        this.can = can;
        this.pin = pin;
        final ASN1EncodableVector pace = new ASN1EncodableVector();
        pace.add(new ASN1ObjectIdentifier(PACE_OID));
        pace.add(new ASN1Integer(2));
        pace.add(new ASN1Integer(PARAMETER_ID));
        try {
            put(MF, 0x011C, new DERSet(new DERSequence(pace)).getEncoded("DER"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a file of the LDS application (EF.COM 011E, DG1 0101 ...). */
    public DnieCardStandIn ldsFile(int fileId, byte[] content) {
        return put(LDS, fileId, content);
    }

    /** Puts a certificate file, stored as the card stores it (8-byte header, zlib). */
    public DnieCardStandIn certificate(boolean inCertDf, int fileId, byte[] der) {
        final Deflater deflater = new Deflater();
        deflater.setInput(der);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[8], 0, 8);
        final byte[] buffer = new byte[4096];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        return put(inCertDf ? CERT_DF : MF, fileId, out.toByteArray());
    }

    /** A private key of the card (1 authentication, 2 signature). */
    public DnieCardStandIn privateKey(int reference, PrivateKey key) {
        keys.put(reference, key);
        return this;
    }

    private DnieCardStandIn put(int df, int fileId, byte[] content) {
        files.computeIfAbsent(df, k -> new HashMap<>()).put(fileId, content);
        return this;
    }

    @Override
    public byte[] transceive(byte[] apdu) {
        try {
            if ((apdu[0] & 0x0C) == 0x0C)
                return secure(apdu);
            if ((apdu[1] & 0xFF) == 0x86)
                return generalAuthenticate(apdu);
            return process(apdu);
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    // ---- plain commands

    private byte[] process(byte[] apdu) {
        final int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        final byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
            case 0x22: // MSE: SET AT (PACE) or SET DST (signing key)
                if (p1 == 0x41 && p2 == 0xB6) {
                    signingKey = keys.get(data[data.length - 1] & 0xFF);
                    return sw(signingKey == null ? 0x6A88 : 0x9000);
                }
                return sw(0x9000);
            case 0xA4:
                return select(p1, data);
            case 0xB0: {
                if (selected == null)
                    return sw(0x6986);
                final int offset = ((p1 & 0x7F) << 8) | p2;
                final int le = apdu.length == 5 ? (apdu[4] & 0xFF) : 256;
                if (offset >= selected.length)
                    return sw(0x6B00);
                return withSw(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + (le == 0 ? 256 : le))), 0x9000);
            }
            case 0x20:
                if (tries == 0)
                    return sw(0x6983);
                if (pin.equals(new String(data, StandardCharsets.US_ASCII))) {
                    pinVerified = true;
                    tries = 3;
                    return sw(0x9000);
                }
                tries--;
                return sw(0x63C0 | tries);
            case 0x2A:
                if (!pinVerified)
                    return sw(0x6982);
                if (signingKey == null)
                    return sw(0x6985);
                try {
                    final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, signingKey);
                    return withSw(rsa.doFinal(data), 0x9000);
                } catch (Exception e) {
                    return sw(0x6F00);
                }
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            if (Arrays.equals(data, new byte[] {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01})) {
                dir = LDS;
                return sw(0x9000);
            }
            return sw(0x6A82);
        }
        final int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (fid == MF || fid == CERT_DF) {
            dir = fid;
            selected = null;
            return sw(0x9000);
        }
        final Map<Integer, byte[]> inDir = files.get(dir);
        final byte[] file = inDir == null ? null : inDir.get(fid);
        if (file == null)
            return sw(0x6A82);
        selected = file;
        return sw(0x9000);
    }

    // ---- PACE (card side)

    private byte[] generalAuthenticate(byte[] apdu) throws Exception {
        final byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        final byte[] inner = value(data, 0); // 7C
        final ECPoint g = curve.getG();
        if (inner.length == 0) {
            nonce = new byte[16];
            random.nextBytes(nonce);
            final byte[] kpi = Arrays.copyOf(sha1(concat(can.getBytes(StandardCharsets.UTF_8), new byte[] {0, 0, 0, 3})), 16);
            final Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kpi, "AES"), new IvParameterSpec(new byte[16]));
            return dynamic(0x80, aes.doFinal(nonce));
        }
        final int tag = inner[0] & 0xFF;
        final byte[] value = value(inner, 0);
        switch (tag) {
            case 0x81: {
                mapKey = newKey();
                final ECPoint readerMap = curve.getCurve().decodePoint(value);
                mappedGenerator = g.multiply(new BigInteger(1, nonce)).add(readerMap.multiply(mapKey)).normalize();
                return dynamic(0x82, g.multiply(mapKey).normalize().getEncoded(false));
            }
            case 0x83: {
                readerEphemeral = value;
                ephemeralKey = newKey();
                cardEphemeral = mappedGenerator.multiply(ephemeralKey).normalize().getEncoded(false);
                final ECPoint shared = curve.getCurve().decodePoint(readerEphemeral).multiply(ephemeralKey).normalize();
                final byte[] k = BigIntegers.asUnsignedByteArray((curve.getCurve().getFieldSize() + 7) / 8, shared.getAffineXCoord().toBigInteger());
                ksEnc = Arrays.copyOf(sha1(concat(k, new byte[] {0, 0, 0, 1})), 16);
                ksMac = Arrays.copyOf(sha1(concat(k, new byte[] {0, 0, 0, 2})), 16);
                return dynamic(0x84, cardEphemeral);
            }
            case 0x85: {
                if (!Arrays.equals(value, token(cardEphemeral))) {
                    ksEnc = null;
                    return sw(0x6300);
                }
                ssc = new byte[16];
                dir = MF;
                return dynamic(0x86, token(readerEphemeral));
            }
            default:
                return sw(0x6A80);
        }
    }

    private BigInteger newKey() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), random);
    }

    /** Authentication token: CMAC over 7F49 { 06 PACE OID, 86 public point }. */
    private byte[] token(byte[] point) throws Exception {
        final byte[] oid = new ASN1ObjectIdentifier(PACE_OID).getEncoded("DER");
        final byte[] keyData = tlv(0x7F49, concat(oid, tlv(0x86, point)));
        return Arrays.copyOf(cmac(ksMac, keyData), 8);
    }

    private static byte[] dynamic(int tag, byte[] value) {
        return withSw(tlv(0x7C, tlv(tag, value)), 0x9000);
    }

    // ---- secure messaging (card side)

    private byte[] secure(byte[] apdu) throws Exception {
        if (ksEnc == null)
            return sw(0x6988);
        increment();
        final byte[] header = {(byte) (apdu[0] & ~0x0C & 0xFF), apdu[1], apdu[2], apdu[3]};
        final int lc = apdu[4] & 0xFF;
        final byte[] body = Arrays.copyOfRange(apdu, 5, 5 + lc);
        byte[] do87 = null, do97 = null, mac = null;
        int i = 0;
        while (i < body.length) {
            final int start = i;
            final int tag = body[i++] & 0xFF;
            int len = body[i++] & 0xFF;
            if (len == 0x81)
                len = body[i++] & 0xFF;
            else if (len == 0x82) {
                len = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
                i += 2;
            }
            final byte[] whole = Arrays.copyOfRange(body, start, i + len);
            if (tag == 0x87)
                do87 = whole;
            else if (tag == 0x97)
                do97 = whole;
            else if (tag == 0x8E)
                mac = Arrays.copyOfRange(body, i, i + len);
            i += len;
        }
        final ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.write(pad(concat(new byte[] {(byte) (apdu[0] & 0xFF)}, Arrays.copyOfRange(apdu, 1, 4))));
        if (do87 != null)
            macInput.write(do87);
        if (do97 != null)
            macInput.write(do97);
        if (mac == null || !Arrays.equals(mac, macOf(macInput.toByteArray())))
            return sw(0x6988);
        byte[] data = new byte[0];
        if (do87 != null) {
            final byte[] cryptogram = Arrays.copyOfRange(value(do87, 0), 1, value(do87, 0).length);
            data = unpad(aes(Cipher.DECRYPT_MODE, cryptogram));
        }
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(header);
        if (data.length > 0) {
            plain.write(data.length);
            plain.write(data);
        }
        if (do97 != null)
            plain.write(value(do97, 0)[0]);
        final byte[] response = process(plain.toByteArray());
        return protect(Arrays.copyOf(response, response.length - 2), Arrays.copyOfRange(response, response.length - 2, response.length));
    }

    private byte[] protect(byte[] data, byte[] statusWord) throws Exception {
        increment();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length > 0)
            out.write(tlv(0x87, concat(new byte[] {1}, aes(Cipher.ENCRYPT_MODE, pad(data)))));
        out.write(tlv(0x99, statusWord));
        final byte[] mac = macOf(out.toByteArray());
        out.write(tlv(0x8E, mac));
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }

    private void increment() {
        for (int i = ssc.length - 1; i >= 0; i--) {
            if (++ssc[i] != 0)
                break;
        }
    }

    private byte[] macOf(byte[] data) {
        return Arrays.copyOf(cmac(ksMac, pad(concat(ssc, data))), 8);
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        final Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ksEnc, "AES"));
        final byte[] iv = ecb.doFinal(ssc);
        final Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, new SecretKeySpec(ksEnc, "AES"), new IvParameterSpec(iv));
        return cbc.doFinal(data);
    }

    // ---- encoding helpers

    private static byte[] cmac(byte[] key, byte[] data) {
        final CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        final byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** ISO 7816-4 padding to the AES block. */
    private static byte[] pad(byte[] data) {
        final byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0)
            i--;
        return Arrays.copyOf(data, Math.max(i, 0));
    }

    static byte[] tlv(int tag, byte[] value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF)
            out.write(tag >> 8);
        out.write(tag & 0xFF);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The value of the TLV starting at offset (tags of one byte or 7F/5F xx). */
    static byte[] value(byte[] data, int offset) {
        int i = offset;
        if ((data[i++] & 0x1F) == 0x1F)
            i++;
        int len = data[i++] & 0xFF;
        if (len == 0x81) {
            len = data[i++] & 0xFF;
        } else if (len == 0x82) {
            len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            i += 2;
        }
        return Arrays.copyOfRange(data, i, i + len);
    }

    static byte[] concat(byte[] a, byte[] b) {
        final byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] withSw(byte[] data, int sw) {
        return concat(data, sw(sw));
    }
}
