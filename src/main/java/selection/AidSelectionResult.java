package selection;

/**
 * The application id chosen from the PSE/PPSE answer. cardDataInGpo is set for the applications
 * whose card data comes back in the GET PROCESSING OPTIONS answer instead of in records.
 */
public final class AidSelectionResult {
    private final byte[] aid;
    private final boolean cardDataInGpo;

    public AidSelectionResult(byte[] aid, boolean cardDataInGpo) {
        this.aid = aid;
        this.cardDataInGpo = cardDataInGpo;
    }

    public byte[] getAid() {
        return aid;
    }

    public boolean hasCardDataInGpo() {
        return cardDataInGpo;
    }
}
