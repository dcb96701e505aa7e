package beacon;

/**
 * One AD structure of a Bluetooth LE advertising payload: its AD type and its data bytes (the
 * length byte is not kept).
 */
public class AdvertisingStructure {

    private final int type;
    private final byte[] data;

    public AdvertisingStructure(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length + 1;
    }
}
