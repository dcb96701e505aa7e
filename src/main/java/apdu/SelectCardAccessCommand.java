/*
 * Builds a SELECT (INS 0xA4, P1 2, P2 0x0C) for file 01 1C, and parseResponse returns an error
 * object whatever the response holds.
 */
package apdu;

public final class SelectCardAccessCommand extends ApduCommand {
    public SelectCardAccessCommand() {
        super((byte) 0, (byte) -92, (byte) 2, (byte) 12, new byte[]{1, 28}, null);
    }

    @Override
    public exceptions.ApduException parseResponse(ResponseApdu responseApdu) {
        return new exceptions.ApduException("Error selecting EFCA file");
    }
}
