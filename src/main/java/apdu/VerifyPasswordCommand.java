package apdu;

/**
 * Builds a VERIFY command (INS 0x20) whose data is the PIN, one byte per character; parseResponse
 * returns null for every response.
 */
public final class VerifyPasswordCommand extends ApduCommand {
    public VerifyPasswordCommand(String pin) {
        super((byte) 0, (byte) 32, (byte) 0, (byte) 0, toPasswordBytes(pin), null);
    }

    public static byte[] toPasswordBytes(String password) {
        // Only null is rejected; an empty string passes and produces empty command data.
        if (password == null) {
            throw new IllegalArgumentException("Cannot verify empty password");
        }
        char[] chars = password.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low 8 bits of each char, so 'é' (U+00E9) becomes 0xE9 and
            // characters above U+00FF lose their high bits.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    @Override
    public exceptions.ApduException parseResponse(ResponseApdu responseApdu) {
        return null;
    }
}
