/*
 * Encodes a string map as a little-endian int entry count followed by each key and value as
 * zero-terminated bytes, and decodes that back into a Hashtable. Both directions use the platform
 * default charset through getBytes and new String, so the two ends must share it. A key or value
 * containing a zero byte would split at that byte on decoding. Entries are written in the map's
 * key iteration order.
 */
package data.batch;

import app.error.ReplicaErrorCode;
import app.error.ReplicaException;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

public abstract class StringMapCodec {

    public static Map decodeMap(byte[] data) {
        ByteArrayInputStream baos = new ByteArrayInputStream(data);
        LittleEndianInputStream lis = new LittleEndianInputStream(baos);
        // The leading count sets how many name and value pairs follow; a count of zero yields an
        // empty map.
        int iData = lis.readInt();
        Map map = new Hashtable();

        for (int i = 0; i < iData; i++) {
            ByteArrayOutputStream sbName = new ByteArrayOutputStream();
            ByteArrayOutputStream sbValue = new ByteArrayOutputStream();

            int c;

            // Collects bytes up to the zero terminator. If the stream ends first, readByte raises
            // EOFException unchecked.
            do {
                c = lis.readByte();

                if (c != 0) {
                    sbName.write(c);
                }
            } while (c != 0);

            do {
                c = lis.readByte();

                if (c != 0) {
                    sbValue.write(c);
                }
            } while (c != 0);

            map.put(new String(sbName.toByteArray()), new String(sbValue.toByteArray()));
        }

        return map;
    }

    public static byte[] encodeMap(Map map) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            LittleEndianOutputStream bos = new LittleEndianOutputStream(baos);

            bos.writeInt(map.size());

            // Each key and its value are cast to String, so the map must hold only strings.
            for (Object o : map.keySet()) {
                String name = (String) o;
                String value = (String) map.get(name);

                bos.write(name.getBytes());
                bos.write(0);

                // Values that StringUtils.isEmpty accepts are written as just the terminator, so
                // they decode as an empty string.
                if (!StringUtils.isEmpty(value)) {
                    bos.write(value.getBytes());
                }

                bos.write(0);
            }

            return baos.toByteArray();
        } catch (Exception e) {

            throw new ReplicaException(e, ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error serializando los datos de la lista.");
        }
    }

}
