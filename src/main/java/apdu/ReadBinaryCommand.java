package apdu;

import exceptions.ApduException;

import dnie.util.ByteUtils;

/**
 * READ BINARY (00 B0) of the selected file from offset (P1-P2, 15 bits).
 */
public final class ReadBinaryCommand extends ApduCommand {
    public ReadBinaryCommand(int offset, int length) {
        super((byte) 0, (byte) -80, (byte) ((offset >> 8) & 0x7F), (byte) offset, null, length);
    }

    @Override
    public ApduException parseResponse(ResponseApdu responseApdu) {
        return new ApduException(ByteUtils.formatErrorWithStatus("Error reading file", responseApdu));
    }
}
