package cose;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CBOR data item (RFC 8949): integers, byte and text strings, arrays, maps, simple values.
 * Tags (such as COSE_Sign1's 18) are read through to the tagged item.
 */
public final class CborItem {
    public static final int UNSIGNED = 0;
    public static final int NEGATIVE = 1;
    public static final int BYTES = 2;
    public static final int TEXT = 3;
    public static final int ARRAY = 4;
    public static final int MAP = 5;
    public static final int SIMPLE = 7;

    public final int type;
    public final long number;
    public final byte[] bytes;
    public final List<CborItem> items;
    public final Map<CborItem, CborItem> entries;

    private CborItem(int type, long number, byte[] bytes, List<CborItem> items, Map<CborItem, CborItem> entries) {
        this.type = type;
        this.number = number;
        this.bytes = bytes;
        this.items = items;
        this.entries = entries;
    }

    public static CborItem newArray() {
        return new CborItem(ARRAY, 0, null, new ArrayList<>(), null);
    }

    public static CborItem fromObject(Object value) {
        if (value instanceof CborItem)
            return (CborItem) value;
        if (value instanceof byte[])
            return new CborItem(BYTES, 0, (byte[]) value, null, null);
        if (value instanceof String)
            return new CborItem(TEXT, 0, ((String) value).getBytes(StandardCharsets.UTF_8), null, null);
        if (value instanceof Number) {
            final long v = ((Number) value).longValue();
            return v >= 0 ? new CborItem(UNSIGNED, v, null, null, null) : new CborItem(NEGATIVE, -1 - v, null, null, null);
        }
        throw new IllegalArgumentException("Unsupported CBOR value " + value);
    }

    public CborItem append(Object value) {
        if (type != ARRAY)
            throw new IllegalStateException("Not a CBOR array");
        items.add(fromObject(value));
        return this;
    }

    /**
     * Array element at index, or the map value under that integer key; null when absent.
     */
    public CborItem getItem(int key) {
        if (type == ARRAY)
            return key >= 0 && key < items.size() ? items.get(key) : null;
        if (type == MAP) {
            for (Map.Entry<CborItem, CborItem> entry : entries.entrySet()) {
                final CborItem k = entry.getKey();
                if ((k.type == UNSIGNED || k.type == NEGATIVE) && k.getInt() == key)
                    return entry.getValue();
            }
            return null;
        }
        throw new IllegalStateException("Not a CBOR array or map");
    }

    public int getInt() {
        if (type == UNSIGNED)
            return (int) number;
        if (type == NEGATIVE)
            return (int) (-1 - number);
        throw new IllegalStateException("Not a CBOR integer");
    }

    public byte[] getBytes() {
        if (type == BYTES || type == TEXT)
            return bytes.clone();
        throw new IllegalStateException("Not a CBOR string");
    }

    public int size() {
        return type == ARRAY ? items.size() : type == MAP ? entries.size() : 0;
    }

    // ---- decoding

    public static CborItem parse(byte[] data) {
        final int[] position = {0};
        final CborItem item = read(data, position);
        if (position[0] != data.length)
            throw new IllegalArgumentException("Extra bytes after CBOR item");
        return item;
    }

    public static long readArgument(byte[] data, int[] position, int info) {
        if (info < 24)
            return info;
        final int count = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : info == 27 ? 8 : -1;
        if (count < 0)
            throw new IllegalArgumentException("Indefinite or reserved CBOR length");
        long value = 0;
        for (int i = 0; i < count; i++)
            value = (value << 8) | (data[position[0]++] & 0xFF);
        return value;
    }

    public static CborItem read(byte[] data, int[] position) {
        final int initial = data[position[0]++] & 0xFF;
        final int major = initial >> 5;
        final int info = initial & 0x1F;
        if (major == SIMPLE) {
            if (info > 27)
                throw new IllegalArgumentException("Unsupported CBOR simple value");
            return new CborItem(SIMPLE, readArgument(data, position, info), null, null, null);
        }
        final long argument = readArgument(data, position, info);
        switch (major) {
            case UNSIGNED:
            case NEGATIVE:
                return new CborItem(major, argument, null, null, null);
            case BYTES:
            case TEXT: {
                final byte[] value = new byte[(int) argument];
                System.arraycopy(data, position[0], value, 0, value.length);
                position[0] += value.length;
                return new CborItem(major, 0, value, null, null);
            }
            case ARRAY: {
                final List<CborItem> list = new ArrayList<>();
                for (long i = 0; i < argument; i++)
                    list.add(read(data, position));
                return new CborItem(ARRAY, 0, null, list, null);
            }
            case MAP: {
                final Map<CborItem, CborItem> map = new LinkedHashMap<>();
                for (long i = 0; i < argument; i++)
                    map.put(read(data, position), read(data, position));
                return new CborItem(MAP, 0, null, null, map);
            }
            default:
                // Major type 6: a tag, read through to the tagged item.
                return read(data, position);
        }
    }

    // ---- encoding

    public byte[] encode() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toByteArray();
    }

    public static void writeHead(ByteArrayOutputStream out, int major, long argument) {
        if (argument < 24) {
            out.write((major << 5) | (int) argument);
        } else {
            final int count = argument <= 0xFF ? 1 : argument <= 0xFFFF ? 2 : argument <= 0xFFFFFFFFL ? 4 : 8;
            out.write((major << 5) | (count == 1 ? 24 : count == 2 ? 25 : count == 4 ? 26 : 27));
            for (int i = count - 1; i >= 0; i--)
                out.write((int) (argument >>> (8 * i)));
        }
    }

    public void write(ByteArrayOutputStream out) {
        switch (type) {
            case BYTES:
            case TEXT:
                writeHead(out, type, bytes.length);
                out.write(bytes, 0, bytes.length);
                break;
            case ARRAY:
                writeHead(out, ARRAY, items.size());
                for (CborItem item : items)
                    item.write(out);
                break;
            case MAP:
                writeHead(out, MAP, entries.size());
                for (Map.Entry<CborItem, CborItem> entry : entries.entrySet()) {
                    entry.getKey().write(out);
                    entry.getValue().write(out);
                }
                break;
            default:
                writeHead(out, type, number);
        }
    }
}
