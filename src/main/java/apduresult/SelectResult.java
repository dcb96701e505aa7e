package apduresult;

import card.CardFile;

/**
 * The file a SELECT reported as missing: the typed file when the command had one, else its id.
 */
public final class SelectResult {
    private final CardFile file;
    private final byte[] fileId;

    public SelectResult(CardFile file) {
        this.file = file;
        this.fileId = file.getId();
    }

    public SelectResult(byte[] fileId) {
        this.file = null;
        this.fileId = fileId;
    }

    public CardFile getFile() {
        return file;
    }

    public byte[] getFileId() {
        return fileId;
    }
}
