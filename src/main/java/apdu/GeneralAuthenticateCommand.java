package apdu;

import exceptions.ApduException;

import dnie.util.ByteUtils;

/**
 * GENERAL AUTHENTICATE (INS 86) of PACE with its dynamic authentication data; cla 0x10 keeps the
 * command chain open.
 */
public final class GeneralAuthenticateCommand extends ApduCommand {
    public GeneralAuthenticateCommand(byte cla, byte[] data) {
        super(cla, (byte) 0x86, (byte) 0, (byte) 0, data, 256);
    }

    @Override
    public ApduException parseResponse(ResponseApdu responseApdu) {
        return new ApduException(ByteUtils.formatErrorWithStatus("General Authenticate failed", responseApdu));
    }
}
