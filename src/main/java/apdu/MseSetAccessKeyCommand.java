package apdu;

import app.keys.ObjectIdentifier;
import app.keys.TlvItem;

import exceptions.ApduException;

import dnie.util.ByteUtils;

/**
 * MSE:Set AT (00 22 C1 A4) choosing the PACE protocol (80: the OID) and the password (83: MRZ 1,
 * CAN 2, PIN 3, PUK 4).
 */
public final class MseSetAccessKeyCommand extends ApduCommand {

    public enum AccessKeyType {
        MRZ(1),
        CAN(2),
        PIN(3),
        PUK(4);

        public final int reference;

        AccessKeyType(int reference) {
            this.reference = reference;
        }
    }

    public MseSetAccessKeyCommand(String oid, AccessKeyType keyType) {
        super((byte) 0, (byte) 0x22, (byte) 0xC1, (byte) 0xA4, buildData(oid, keyType), null);
    }

    public static byte[] buildData(String oid, AccessKeyType keyType) {
        return ByteUtils.concatBytes(new TlvItem(0, new ObjectIdentifier(oid).getContents()).toBytes(),
                new TlvItem(3, new byte[]{(byte) keyType.reference}).toBytes());
    }

    @Override
    public ApduException parseResponse(ResponseApdu responseApdu) {
        return new ApduException(ByteUtils.formatErrorWithStatus("MSE:Set AT failed", responseApdu));
    }
}
