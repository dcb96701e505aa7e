/*
 * Builds a SELECT command (INS 0xA4, P1 and P2 zero) whose data is a two-byte file identifier
 * taken either raw or from a CardFile. parseResponse turns a response into a SelectResult only
 * when isFileNotFound reports true or the status is 6A 82, and returns null for any other status.
 */
package apdu;

import card.CardFile;

public final class SelectFileCommand extends ApduCommand {
    public final byte[] p1p2;
    public final CardFile typedFile;

    public SelectFileCommand(byte[] fileId) {
        super((byte) 0, (byte) -92, (byte) 0, (byte) 0, fileId, null);
        this.typedFile = null;
        this.p1p2 = fileId;
        // The length check runs after super has already received the identifier, so a bad
        // identifier throws at the end of construction.
        if (this.p1p2.length != 2) {
            throw new IllegalArgumentException("File identifier must be exactly 2 octets in size");
        }
    }

    public SelectFileCommand(CardFile file) {
        super((byte) 0, (byte) -92, (byte) 0, (byte) 0, file.getId(), null);
        this.typedFile = file;
        this.p1p2 = file.getId();
        if (p1p2.length != 2) {
            throw new IllegalArgumentException("File identifier must be exactly 2 octets in size");
        }
    }

    @Override
    public apduresult.SelectResult parseResponse(ResponseApdu responseApdu) {
        if (responseApdu.isFileNotFound()) {
            return buildResult();
        } else if (responseApdu.getStatus().equals(new StatusWord((byte) 106, (byte) -126))) {
            return buildResult();
        } else {
            return null;
        }
    }

    /**
     * Prefers the typed CardFile when one was given, and otherwise uses the raw identifier.
     */
    public final apduresult.SelectResult buildResult() {
        if (typedFile != null) {
            return new apduresult.SelectResult(typedFile);
        }
        return new apduresult.SelectResult(p1p2);
    }
}
