package apdu;

public final class SelectCardAccessCommand extends ApduCommand {
    public SelectCardAccessCommand() {
        super((byte) 0, (byte) -92, (byte) 2, (byte) 12, new byte[]{1, 28}, null);
    }

    @Override
    public apduresult.ApduException parseResponse(ResponseApdu responseApdu) {
        return new apduresult.ApduException("Error selecting EFCA file");
    }
}
