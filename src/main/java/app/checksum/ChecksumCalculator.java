package app.checksum;

import java.util.zip.CRC32;

/**
 * Checksum stored in batch headers: the CRC-32 of the data.
 */
public final class ChecksumCalculator {

    private ChecksumCalculator() {
    }

    public static int calculate(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }
}
