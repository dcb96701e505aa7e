package beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a raw Bluetooth LE advertising payload into its AD structures: a length byte, then the
 * AD type and length - 1 data bytes. Parsing stops at a zero length or at a structure that runs
 * past the end. Battery Service data becomes a BatteryLevelStructure.
 */
public final class AdvertisingDataParser {

    private static final int TYPE_SERVICE_DATA_16 = 0x16;

    private static final AdvertisingDataParser instance = new AdvertisingDataParser();

    private AdvertisingDataParser() {
    }

    public static AdvertisingDataParser getInstance() {
        return instance;
    }

    public List<AdvertisingStructure> parse(byte[] payload) {
        final List<AdvertisingStructure> structures = new ArrayList<>();
        if (payload == null)
            return structures;

        int index = 0;
        while (index < payload.length) {
            final int length = payload[index] & 0xFF;
            if (length == 0 || index + 1 + length > payload.length)
                break;
            final int type = payload[index + 1] & 0xFF;
            final byte[] data = new byte[length - 1];
            System.arraycopy(payload, index + 2, data, 0, length - 1);
            structures.add(create(type, data));
            index += length + 1;
        }
        return structures;
    }

    private static AdvertisingStructure create(int type, byte[] data) {
        if (type == TYPE_SERVICE_DATA_16 && data.length >= 3) {
            final int uuid = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
            if (uuid == BatteryLevelStructure.BATTERY_SERVICE_UUID)
                return new BatteryLevelStructure(type, data);
        }
        return new AdvertisingStructure(type, data);
    }
}
