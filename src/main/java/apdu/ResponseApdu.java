/*
 * Holds a card response whose last two bytes are the status word SW1 SW2 and whose earlier bytes
 * form the body. unprotect removes secure messaging. It reads the encryption key, MAC key and
 * counter from the reader, then walks the body's 0x87, 0x99 and 0x8E objects in that order. It
 * checks the MAC over the bytes before 0x8E and returns a new response made of the decrypted data
 * plus the status from 0x99. parseTlvFields and getLengthField read fixed positions of the body
 * into the public fields.
 */
package apdu;

import app.keys.BerTlv;
import chip.DnieChipReader;
import crypto.BlockPadding;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public final class ResponseApdu extends CryptoBytes {
    /**
     * tag84Value, tag85Value and lengthField are set only by parseTlvFields and stay null until a
     * body with the matching layout has been parsed.
     */
    public byte[] tag84Value;
    public byte[] tag85Value;
    public byte[] lengthField;

    /**
     * At least two bytes are required because every status getter reads the last two bytes as SW1
     * and SW2.
     */
    public ResponseApdu(byte[] apdu) {
        if (apdu.length < 2) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        setBytes(apdu);
    }

    public ResponseApdu unprotect(DnieChipReader dnieChipReader) {
        byte[] ksEnc = dnieChipReader.getKsEnc();
        byte[] ssc = dnieChipReader.getSsc();
        byte[] ksa = dnieChipReader.getKsMac();
        BerTlv data;
        BerTlv mac;
        BerTlv status;
        // A status outside the isKnownStatus set is returned as a bare two-byte response, with no
        // MAC check and no decryption.
        if (!isKnownStatus()) {
            return new ResponseApdu(getStatus().toBytes());
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(getBodyWithoutSw());
        BerTlv tlv = new BerTlv(inputStream);
        // 0x87: encrypted data object
        if (tlv.getTag().getNumber() == -121) {
            data = tlv;
            tlv = new BerTlv(inputStream);
        } else {
            data = null;
        }
        // 0x99: status word object
        if (tlv.getTag().getNumber() == -103) {
            status = tlv;
            tlv = new BerTlv(inputStream);
        } else {
            status = null;
        }
        // 0x8E: cryptographic checksum object
        if (tlv.getTag().getNumber() == -114) {
            mac = tlv;
        } else {
            mac = null;
        }
        // The MAC and status objects are mandatory, while the data object is optional, for example
        // on a response that carries only a status.
        if (mac == null) {
            throw new exceptions.ApduException("MAC TLV not found in APDU");
        } else if (status == null) {
            throw new exceptions.ApduException("Status word TLV not found in ciphered APDU");
        }

        int firstMacInputByteCount;
        byte[] statusBytes = status.getValue();
        if (statusBytes == null) {
            throw new NullPointerException("swTlvValue == null");
        } else if (data == null) {
            firstMacInputByteCount = statusBytes.length + 2;
        } else {
            byte[] dataBytes = data.getValue();
            if (dataBytes == null) {
                throw new NullPointerException("dataTlvValue == null");
            }
            // Counts the 0x87 tag byte, its length field (one byte longer once the value reaches
            // 128), the value, and the 0x99 tag and length bytes. For example, a 17-byte data
            // value gives 0 + 2 + 17 + 2 = 21, and with a 2-byte status the MAC input is 23 bytes.
            int paddedLength = ((dataBytes.length / 128) + 2 + dataBytes.length) + 2;
            firstMacInputByteCount = statusBytes.length + paddedLength;
        }
        // The MAC input is every body byte ahead of the 0x8E object, so its size is computed from
        // the preceding objects rather than searched for.
        byte[] mac2 = dnie.util.ByteUtils.copyRange(getBodyWithoutSw(), 0, firstMacInputByteCount);
        verifyMac(mac2, mac.getValue(), ksa, ssc);

        // With no data object, the result is just the two protected status bytes.
        if (data == null) {
            return new ResponseApdu(status.getValue());
        }
        byte[] encryptedData = data.getValue();
        // The first byte of the 0x87 value precedes the cryptogram and is left out of decryption.
        byte[] dataBody = dnie.util.ByteUtils.copyRange(encryptedData, 1, encryptedData.length - 1);
        byte[] decrypted = crypto.BlockPadding.unpad(tripleDesCbc(dataBody, ksEnc, 2));
        // Appends the protected status after the plaintext so that the new response keeps the
        // body-then-status layout.
        byte[] plainWithSw = new byte[decrypted.length + status.getValue().length];
        System.arraycopy(decrypted, 0, plainWithSw, 0, decrypted.length);
        System.arraycopy(status.getValue(), 0, plainWithSw, decrypted.length, status.getValue().length);
        return new ResponseApdu(plainWithSw);
    }

    /**
     * Offsets count from the start of the body, not from the full array. An out-of-range offset or
     * num makes System.arraycopy throw.
     */
    public final byte[] copyRange(int offset, int num) {
        byte[] newArray = new byte[num];
        System.arraycopy(getBodyWithoutSw(), offset, newArray, 0, num);
        return newArray;
    }

    /**
     * Returns a fresh copy on every call, so callers that index it several times copy the body
     * each time.
     */
    public byte[] getBodyWithoutSw() {
        byte[] copy = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, copy, 0, bytes.length - 2);
        return copy;
    }

    public final void parseTlvFields() {
        int idx;
        // Parses only when the status is known and byte 1 equals the body length minus 2, meaning
        // the outer length covers the rest of the body.
        if (isKnownStatus() && getBodyWithoutSw()[1] == getBodyWithoutSw().length - 2) {
            // An optional 0x84 object comes first; when it is absent, scanning starts at index 2.
            if (getBodyWithoutSw()[2] == -124) {
                byte len = getBodyWithoutSw()[3];
                tag84Value = copyRange(4, len);
                idx = 4 + len;
            } else {
                idx = 2;
            }
            // The 0x85 object must have length 10. Its bytes idx+3..idx+4 go to tag85Value and
            // idx+5..idx+6 to lengthField; for example, with no 0x84, tag85Value is bytes 5-6 and
            // lengthField is bytes 7-8.
            if (getBodyWithoutSw()[idx] == -123 && getBodyWithoutSw()[idx + 1] == 10) {
                tag85Value = copyRange(idx + 3, 2);
                lengthField = copyRange(idx + 5, 2);
            }
        }
    }

    /**
     * Parses lazily on first use and reads lengthField as an unsigned big-endian 16-bit value; for
     * example, 0x01 0x20 gives 288.
     */
    public int getLengthField() {
        if (lengthField == null) {
            parseTlvFields();
        }
        return ((lengthField[0] & 255) << 8) | (lengthField[1] & 255);
    }

    public int getStatusWord() {
        // Both halves are already unsigned, so 0x90 0x00 gives 36864.
        return getSw1() << 8 | getSw2();
    }

    public int getSw1() {
        return bytes[bytes.length - 2] & 255;
    }

    public final int getSw2() {
        return bytes[bytes.length - 1] & 255;
    }

    public StatusWord getStatus() {
        return new StatusWord(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    public boolean isSecureMessagingError() {
        // Matches the status words 0x6883, 0x6987 and 0x6988 written in hex.
        return getStatusWord() == 26755 || getStatusWord() == 27015 || getStatusWord() == 27016;
    }

    /**
     * Accepts 90 00, 69 83, and any 63 Cx where the low nibble of SW2 can be anything. Anything
     * else, or an array shorter than two bytes, gives false.
     */
    public boolean isKnownStatus() {
        if (bytes == null || bytes.length < 2) {
            return false;
        }
        byte sw2 = bytes[bytes.length - 1];
        byte sw1 = bytes[bytes.length - 2];
        if (sw2 == 0 && sw1 == -112) {
            return true;
        }
        if (sw2 != -125 || sw1 != 105) {
            return (sw2 & 240) == 192 && sw1 == 99;
        }
        return true;
    }

    /**
     * Builds the body, followed by the whole original array, so a body B with status S becomes B B
     * S.
     */
    public void repack() {
        byte[] body = getBodyWithoutSw();
        byte[] repacked = new byte[body.length + bytes.length];
        System.arraycopy(body, 0, repacked, 0, body.length);
        System.arraycopy(bytes, 0, repacked, body.length, bytes.length);
        setBytes(repacked);
    }

    /**
     * Pads the data to 8-byte blocks and computes a retail MAC with the MAC key and counter. Any
     * difference from the received MAC throws.
     */
    public final void verifyMac(byte[] data, byte[] sentMac, byte[] ksa, byte[] ssc) {
        if (!Arrays.equals(sentMac, retailMac(crypto.BlockPadding.pad(data, 8), ksa, ssc))) {
            throw new exceptions.ApduException("Invalid cryptographic checksum (APDU = 6688)");
        }
    }
}
