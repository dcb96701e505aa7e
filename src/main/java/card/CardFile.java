package card;

/**
 * An elementary or dedicated file of the card, by its two-byte identifier.
 */
public final class CardFile {
    private final String name;
    private final byte[] id;

    public CardFile(String name, int id) {
        this.name = name;
        this.id = new byte[]{(byte) (id >> 8), (byte) id};
    }

    public String getName() {
        return name;
    }

    public byte[] getId() {
        return id.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
