package app.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Integers of the project's binary formats (serialized queries, debugger packets): four bytes,
 * little-endian, as LittleEndianInputStream reads them.
 */
public final class VarIntCodec {

    private VarIntCodec() {
    }

    public static int readInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (b & 0xFF) << (8 * i);
        }
        return value;
    }

    public static int readVarInt(InputStream in) throws IOException {
        return readInt(in);
    }

    /**
     * I/O errors are rethrown unchecked.
     */
    public static void writeInt(OutputStream out, int value) {
        try {
            write(out, value);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public static void write(OutputStream out, int value) throws IOException {
        for (int i = 0; i < 4; i++) {
            out.write((value >>> (8 * i)) & 0xFF);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
