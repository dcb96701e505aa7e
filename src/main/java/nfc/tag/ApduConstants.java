package nfc.tag;

/**
 * Constant values for APDU operations
 */
public abstract class ApduConstants {
    /**
     * Application identifier bytes
     */
    public static final byte[] SW_SELECT_CC = new byte[]{-46, 118, 0, 0, -123, 1, 1};
    /**
     * Success code
     */
    public static final byte[] SW_SUCCESS = new byte[]{(byte) 0x90, (byte) 0x00};
    /**
     * Error code when trying to read a non-existing selected file
     */
    public static final byte[] SW_FILE_NOT_FOUND = new byte[]{(byte) 0x6A, (byte) 0x82};
    /**
     * Error code for does not match protection, e.g. password.
     */
    public static final byte[] SW_SECURITY_NOT_SATISFIED = new byte[]{(byte) 0x69, (byte) 0x82};
    /**
     * Error code for conditions not satisfied
     */
    public static final byte[] SW_CONDITIONS_NOT_SATISFIED = new byte[]{(byte) 0x69, (byte) 0x85};
    /**
     * Error code for wrong length codes
     */
    public static final byte[] SW_WRONG_LENGTH = new byte[]{(byte) 0x67, (byte) 0x00};
    /**
     * Error code for warnings
     */
    public static final byte[] SW_WARNING = new byte[]{(byte) 0x63, (byte) 0x00};
    /**
     * Error code for invalid parameters (e.g. trying to read 5 bytes from offset 0 at an emulated tag of 3 bytes length
     */
    public static final byte[] SW_INCORRECT_PARAMS = new byte[]{(byte) 0x6A, (byte) 0x80};
    /**
     * Error code for an unsupported instruction class
     */
    public static final byte[] SW_CLA_NOT_SUPPORTED = new byte[]{(byte) 0x6E, (byte) 0x00};
}
