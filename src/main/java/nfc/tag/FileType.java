package nfc.tag;

/**
 * FileType enumeration used for selection files at NFC data exchange
 */
public enum FileType {
    /**
     * No file selected
     */
    NONE,
    /**
     * Capability container file (CC)
     */
    CC,
    /**
     * NDEF file
     */
    NDEF;

    /**
     * Gets all file types as an array
     *
     * @return All file type values in FileType.values() order (!)
     */
    public static FileType[] all() {
        // Must list constants in declaration order; add new constants here as well.
        return new FileType[]{NONE, CC, NDEF};
    }
}
