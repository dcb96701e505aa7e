package apdu;

import exceptions.ApduException;

import dnie.util.ByteUtils;

/**
 * The two steps of a card signature: MSE:Set DST (00 22 41 B6) choosing the private key (84),
 * then PSO:Compute Digital Signature (00 2A 9E 9A) over the data to sign.
 */
public final class SignCommand extends ApduCommand {

    public SignCommand(byte[] dataToSign) {
        super((byte) 0, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, dataToSign, 256);
    }

    public static ApduCommand selectKey(final int keyReference) {
        return new ApduCommand((byte) 0, (byte) 0x22, (byte) 0x41, (byte) 0xB6, new byte[]{(byte) 0x84, 1, (byte) keyReference}, null) {
            @Override
            public ApduException parseResponse(ResponseApdu responseApdu) {
                return new ApduException(ByteUtils.formatErrorWithStatus("MSE:Set DST failed", responseApdu));
            }
        };
    }

    @Override
    public ApduException parseResponse(ResponseApdu responseApdu) {
        return new ApduException(ByteUtils.formatErrorWithStatus("Compute digital signature failed", responseApdu));
    }
}
