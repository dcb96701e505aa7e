package app.result;

import app.error.ReplicaErrorCode;
import app.error.ReplicaException;
import app.replica.AppDescriptor;

import data.batch.StringMapCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * One replication command packet ("binary/rcmd"). A request carries the command number, a reply
 * the result code. Layout, all integers little-endian:
 * magic "RCMD", code, session key (length + bytes), field count, then per field a type byte
 * (0 text, 1 binary), the name (length + UTF-8 bytes) and the value (length + bytes, text in the
 * app's charset), and last the CRC-32 of everything before it.
 */
public final class TransferResult {

    public static final int MAGIC = 0x444D4352;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_BINARY = 1;

    public final int code;
    public final Map<String, Object> fields = new LinkedHashMap<>();
    public byte[] sessionKey = new byte[0];
    public String message;

    public TransferResult(int code) {
        this.code = code;
    }

    /**
     * A reply made on this side, for a transport failure.
     */
    public TransferResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Decodes a packet; a wrong marker or CRC throws ReplicaException.
     */
    public TransferResult(byte[] packet, AppDescriptor config) {
        Charset charset = charsetOf(config);
        if (packet == null || packet.length < 20) {
            throw new ReplicaException(ReplicaErrorCode.RPLR_DATA_ERROR, "Invalid packet.", "Packet too short.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(packet, 0, packet.length - 4);
        if (buffer.getInt(packet.length - 4) != (int) crc.getValue()) {
            throw new ReplicaException(ReplicaErrorCode.RPLR_DATA_ERROR, "Invalid packet.", "CRC error.");
        }
        try {
            if (buffer.getInt() != MAGIC) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_DATA_ERROR, "Invalid packet.", "Bad marker.");
            }
            code = buffer.getInt();
            sessionKey = readBytes(buffer);
            int count = buffer.getInt();
            for (int i = 0; i < count; i++) {
                int type = buffer.get();
                String name = new String(readBytes(buffer), StandardCharsets.UTF_8);
                byte[] value = readBytes(buffer);
                fields.put(name, type == TYPE_TEXT ? new String(value, charset) : value);
            }
        } catch (RuntimeException e) {
            if (e instanceof ReplicaException) {
                throw e;
            }
            throw new ReplicaException(e, ReplicaErrorCode.RPLR_DATA_ERROR, "Invalid packet.");
        }
    }

    public static Charset charsetOf(AppDescriptor config) {
        if (config == null || config.getCharset() == null) {
            return StandardCharsets.UTF_8;
        }
        return config.getCharset();
    }

    public static byte[] readBytes(ByteBuffer buffer) {
        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            throw new ReplicaException(ReplicaErrorCode.RPLR_DATA_ERROR, "Invalid packet.", "Bad length.");
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    public void addField(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    public void addBytes(String name, byte[] value) {
        fields.put(name, value == null ? new byte[0] : value);
    }

    public void addMap(String name, Map map) {
        addBytes(name, StringMapCodec.encodeMap(map));
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey == null ? new byte[0] : sessionKey.clone();
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public byte[] buildPacket(AppDescriptor config) {
        Charset charset = charsetOf(config);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, MAGIC);
        writeInt(out, code);
        writeBytes(out, sessionKey);
        writeInt(out, fields.size());
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            boolean text = value instanceof String;
            out.write(text ? TYPE_TEXT : TYPE_BINARY);
            writeBytes(out, field.getKey().getBytes(StandardCharsets.UTF_8));
            writeBytes(out, text ? ((String) value).getBytes(charset) : (byte[]) value);
        }
        CRC32 crc = new CRC32();
        byte[] body = out.toByteArray();
        crc.update(body, 0, body.length);
        writeInt(out, (int) crc.getValue());
        return out.toByteArray();
    }

    public static void writeInt(ByteArrayOutputStream out, int value) {
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        out.write(bytes, 0, 4);
    }

    public static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    public int getResultCode() {
        return code;
    }

    /**
     * Text field, or null when it is missing; a binary field is read as UTF-8.
     */
    public String getField(String name) {
        Object value = fields.get(name);
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return (String) value;
    }

    public byte[] getBytes(String name) {
        Object value = fields.get(name);
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        return (byte[]) value;
    }

    public Map getMap(String name) {
        byte[] value = getBytes(name);
        return value == null ? null : StringMapCodec.decodeMap(value);
    }

    /**
     * The local message, or the "msg" field of a reply.
     */
    public String getMessage() {
        return message != null ? message : getField("msg");
    }
}
