package data.batch;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian counterpart of LittleEndianInputStream, used to write batch containers. I/O errors
 * of writeInt and writeByte are rethrown unchecked.
 */
public final class LittleEndianOutputStream extends FilterOutputStream {

    public final byte[] buffer = new byte[4];

    public LittleEndianOutputStream(OutputStream target) {
        super(target);
    }

    public void writeInt(int value) {
        try {
            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
            out.write(buffer, 0, 4);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void writeByte(int value) {
        try {
            out.write(value);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
