package datagroups;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One file of the ICAO LDS read from the chip, with lookups of its BER-TLV data objects (tags of
 * one or two bytes; constructed objects are searched inside).
 */
public abstract class LdsFile {
    public final byte[] bytes;

    public LdsFile(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Value of the first object with this tag (such as 0x5F1F), or null.
     */
    public byte[] find(int tag) {
        return find(bytes, 0, bytes.length, tag);
    }

    /**
     * Text of the first object with this tag, or "" when it is missing.
     */
    public String findText(int tag) {
        final byte[] value = find(tag);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    /**
     * Values of every primitive object, in file order.
     */
    public List<byte[]> primitiveValues() {
        final List<byte[]> values = new ArrayList<>();
        collect(bytes, 0, bytes.length, values);
        return values;
    }

    public static byte[] find(byte[] data, int start, int end, int tag) {
        int i = start;
        while (i < end) {
            final int tagStart = i;
            int currentTag = data[i++] & 0xFF;
            final boolean constructed = (currentTag & 0x20) != 0;
            if ((currentTag & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[i++] & 0xFF;
                    currentTag = (currentTag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            if (length > 0x7F) {
                final int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++)
                    length = (length << 8) | (data[i++] & 0xFF);
            }
            if (i + length > end || tagStart == i)
                return null;
            if (currentTag == tag)
                return Arrays.copyOfRange(data, i, i + length);
            if (constructed) {
                final byte[] inner = find(data, i, i + length, tag);
                if (inner != null)
                    return inner;
            }
            i += length;
        }
        return null;
    }

    public static void collect(byte[] data, int start, int end, List<byte[]> values) {
        int i = start;
        while (i < end) {
            final boolean constructed = (data[i] & 0x20) != 0;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                }
            }
            int length = data[i++] & 0xFF;
            if (length > 0x7F) {
                final int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++)
                    length = (length << 8) | (data[i++] & 0xFF);
            }
            if (i + length > end)
                return;
            if (constructed)
                collect(data, i, i + length, values);
            else
                values.add(Arrays.copyOfRange(data, i, i + length));
            i += length;
        }
    }

    /**
     * MRZ-style text: fillers '<' become spaces, trimmed.
     */
    public static String unfill(String text) {
        return text.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    public static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
