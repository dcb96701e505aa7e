package apdu;

import exceptions.ApduException;

import dnie.util.ByteUtils;

/**
 * SELECT by DF name (00 A4 04 0C), such as the LDS application A0 00 00 02 47 10 01.
 */
public final class SelectDfByNameCommand extends ApduCommand {
    public SelectDfByNameCommand(byte[] name) {
        super((byte) 0, (byte) -92, (byte) 4, (byte) 12, name, null);
    }

    @Override
    public ApduException parseResponse(ResponseApdu responseApdu) {
        return new ApduException(ByteUtils.formatErrorWithStatus("Error selecting application", responseApdu));
    }
}
