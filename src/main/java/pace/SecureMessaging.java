/*
 * Wraps outgoing command APDUs and unwraps incoming responses for a secure channel, using an
 * encryption key, a MAC key and a send sequence counter. protectCommand and unprotectResponse each
 * increment the shared counter before use. Any skipped or extra call therefore shifts every later
 * counter value. Before each encryption, decryption or MAC, the counter is loaded together with
 * the relevant key through the cipher's encryptInto.
 */
package pace;

import apdu.ApduCommand;
import apdu.ResponseApdu;
import app.keys.TlvItem;
import crypto.BlockCipher;
import exceptions.ApduException;
import dnie.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class SecureMessaging {
    public final BlockCipher cipher;
    public final byte[] encKey;
    public final byte[] macKey;
    public final byte[] ssc;

    public SecureMessaging(BlockCipher blockCipher, byte[] encKey, byte[] macKey, byte[] ssc) {
        this.cipher = blockCipher;
        this.encKey = ByteUtils.cloneBytes(encKey);
        this.macKey = ByteUtils.cloneBytes(macKey);
        this.ssc = ByteUtils.cloneBytes(ssc);
    }

    public byte[] protectCommand(ApduCommand apduCommand) {
        // The counter advances before anything else, so the value used here is one past that of
        // the previous response.
        incrementCounter(this.ssc, this.ssc.length - 1);
        byte[] header = new byte[4];
        byte[] bytes = apduCommand.toBytes();
        System.arraycopy(bytes, 0, header, 0, 4);
        // Mark the class byte as secure messaging
        header[0] = (byte) (header[0] | 12);
        // Cases 3 and 4 carry data, and cases 2 and 4 expect a response length. Other cases
        // produce a command protected only by a MAC over the header.
        byte apduCase = getApduCase(bytes);
        byte bodyLength = 0;
        byte[] dataObject = null;
        byte[] leObject = null;
        if (apduCase == 3 || apduCase == 4) {
            this.cipher.encryptInto(this.encKey, this.ssc);
            byte[] data = apduCommand.getData();
            if (data != null) {
                // The encrypted data is prefixed with byte 1 and wrapped in a tag 7 object.
                byte[] paddedData = addPaddingIndicator(this.cipher.encrypt(data));
                dataObject = new TlvItem(7, paddedData).toBytes();
                // Lengths are kept in a byte, so the length byte written to the output is correct
                // only while the body stays below 256 bytes.
                bodyLength = (byte) dataObject.length;
            } else {
                throw new IllegalArgumentException("Error while securing message, data is null");
            }
        }
        if (apduCase == 2 || apduCase == 4) {
            Integer expectedLength = apduCommand.getExpectedLength();
            if (expectedLength != null) {
                // Le is encoded as a single byte under tag 23, so 256 becomes 0.
                leObject = encodeLe(expectedLength.intValue());
                bodyLength = (byte) (bodyLength + leObject.length);
            } else {
                throw new IllegalArgumentException("nLe == null");
            }
        }
        byte[] macObject = computeMac(header, dataObject, leObject);
        // The length byte covers the data object, the Le object and the MAC object together.
        byte length = (byte) (bodyLength + macObject.length);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(header, 0, header.length);
        byteArrayOutputStream.write(length);
        if (dataObject != null) {
            byteArrayOutputStream.write(dataObject, 0, dataObject.length);
        }
        if (leObject != null) {
            byteArrayOutputStream.write(leObject, 0, leObject.length);
        }
        byteArrayOutputStream.write(macObject, 0, macObject.length);
        // The trailing 0 is the Le byte of the protected command.
        byteArrayOutputStream.write(0);
        return byteArrayOutputStream.toByteArray();
    }

    public ResponseApdu unprotectResponse(ResponseApdu responseApdu) {
        byte[] checksum = null;
        incrementCounter(this.ssc, this.ssc.length - 1);
        byte[] bodyWithoutSw = responseApdu.getBodyWithoutSw();
        byte[] buffer = new byte[bodyWithoutSw.length];
        byte[] statusObject = null;
        byte[] dataObject = null;
        byte[] encryptedData = null;
        byte[] statusWord = null;
        byte[] element;
        // On each pass, the unread part of the body is copied to the start of the buffer and one
        // element is read, and i advances by that element's length. Tags not listed below are
        // skipped.
        for (int i = 0; i < bodyWithoutSw.length; i += element.length) {
            System.arraycopy(bodyWithoutSw, i, buffer, 0, bodyWithoutSw.length - i);
            element = ByteUtils.readTlvContent(buffer);
            byte[] content = ByteUtils.readTlvContent(element);
            // 0x8E: checksum, 0x99: status word, 0x87: encrypted data
            int tag = element[0];
            if (tag != -114) {
                if (tag != -103) {
                    if (tag == -121) {
                        TlvItem item = (TlvItem) ByteUtils.parseAsn1(content);
                        if (item != null) {
                            encryptedData = removePaddingIndicator((byte[]) item.getValue());
                            dataObject = item.toBytes();
                        } else {
                            throw new IllegalArgumentException("Empty to argument");
                        }
                    }
                } else {
                    TlvItem item = (TlvItem) ByteUtils.parseAsn1(content);
                    if (item != null) {
                        statusWord = (byte[]) item.getValue();
                        statusObject = item.toBytes();
                    } else {
                        throw new IllegalArgumentException("Empty to argument");
                    }
                }
            } else {
                TlvItem item = (TlvItem) ByteUtils.parseAsn1(content);
                if (item != null) {
                    checksum = (byte[]) item.getValue();
                } else {
                    throw new IllegalArgumentException("Empty to argument");
                }
            }
        }
        // The status object is required first, and the checksum is checked next; a missing one
        // raises its own ApduException.
        if (statusObject == null) {
            throw new ApduException("Secure messaging error, mandatory DO99 not found");
        } else if (checksum != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (dataObject != null) {
                byteArrayOutputStream.write(dataObject, 0, dataObject.length);
            }
            // The MAC input is the data object, when present, followed by the status object, with
            // the MAC key and counter loaded beforehand.
            byteArrayOutputStream.write(statusObject, 0, statusObject.length);
            this.cipher.encryptInto(this.macKey, this.ssc);
            if (Arrays.equals(this.cipher.processBlock(byteArrayOutputStream.toByteArray()), checksum)) {
                if (encryptedData == null) {
                    // With no encrypted data, the plain response is just the status word bytes.
                    byte[] statusCopy = statusWord.clone();
                    return new ResponseApdu(statusCopy);
                }
                this.cipher.encryptInto(this.encKey, this.ssc);
                byte[] decrypt = this.cipher.decrypt(encryptedData);
                // The decrypted data is followed by the status word to rebuild an ordinary
                // response.
                byte[] result = new byte[(decrypt.length + 2)];
                System.arraycopy(decrypt, 0, result, 0, decrypt.length);
                System.arraycopy(statusWord, 0, result, decrypt.length, statusWord.length);
                return new ResponseApdu(result);
            }
            throw new ApduException("Checksum is incorrect!");
        } else {
            throw new ApduException("Secure messaging error, mandatory DO8E not found");
        }
    }

    /**
     * Classifies a raw command by length and length bytes. Lengths 4 and 5 give cases 1 and 2, and
     * the short Lc forms give 3 and 4. When byte 4 is 0, the extended forms give 5 to 7, and 0
     * means no match. Example: a 7-byte command whose byte 4 is 2 has length 2+5, so it returns 3
     * before the length-7 test for case 5 is reached.
     */
    public final byte getApduCase(byte[] command) {
        if (command.length == 4) {
            return 1;
        }
        if (command.length == 5) {
            return 2;
        }
        if (command.length == (command[4] & 255) + 5 && command[4] != 0) {
            return 3;
        }
        if (command.length == (command[4] & 255) + 6 && command[4] != 0) {
            return 4;
        }
        if (command.length == 7 && command[4] == 0) {
            return 5;
        }
        if (command.length == (command[5] & 255) * 256 + 7 + (command[6] & 255) && command[4] == 0 && !(command[5] == 0 && command[6] == 0)) {
            return 6;
        }
        if (command.length != (command[5] & 255) * 256 + 9 + (command[6] & 255) || command[4] != 0) {
            return 0;
        }
        return (command[5] != 0 || command[6] != 0) ? (byte) 7 : 0;
    }

    /**
     * Adds one to a big-endian counter with carry, recursing leftward on 0xFF. For example, {0x00,
     * 0xFF} becomes {0x01, 0x00}, and all-0xFF wraps to all zeros.
     */
    public final void incrementCounter(byte[] counter, int index) {
        if (counter[index] == -1) {
            counter[index] = 0;
            if (index > 0) {
                incrementCounter(counter, index - 1);
            }
            return;
        }
        counter[index] = (byte) (counter[index] + 1);
    }

    public final byte[] encodeLe(int le) {
        return new TlvItem(23, new byte[]{(byte) le}).toBytes();
    }

    /**
     * With no data or Le object, the header is used as it is; otherwise it first passes through
     * decryptBlock. The objects are then appended in order, and the result of processBlock is
     * wrapped under tag 14.
     */
    public final byte[] computeMac(byte[] header, byte[] dataObject, byte[] leObject) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (dataObject == null && leObject == null) {
            byteArrayOutputStream.write(header, 0, header.length);
        } else {
            byte[] processedHeader = this.cipher.decryptBlock(header);
            byteArrayOutputStream.write(processedHeader, 0, processedHeader.length);
        }
        if (dataObject != null) {
            byteArrayOutputStream.write(dataObject, 0, dataObject.length);
        }
        if (leObject != null) {
            byteArrayOutputStream.write(leObject, 0, leObject.length);
        }
        this.cipher.encryptInto(this.macKey, this.ssc);
        return new TlvItem(14, this.cipher.processBlock(byteArrayOutputStream.toByteArray())).toBytes();
    }

    /**
     * Prepends byte 1, so 16 encrypted bytes become 17 with 1 first.
     */
    public static byte[] addPaddingIndicator(byte[] data) {
        byte[] result = new byte[(data.length + 1)];
        System.arraycopy(data, 0, result, 1, data.length);
        result[0] = 1;
        return result;
    }

    /**
     * Drops the first byte; an empty input gives a negative array size and throws.
     */
    public static byte[] removePaddingIndicator(byte[] data) {
        byte[] result = new byte[(data.length - 1)];
        System.arraycopy(data, 1, result, 0, result.length);
        return result;
    }
}
