/*
 * Implements DataInput over a wrapped stream, reading multi-byte values least significant byte
 * first. Fixed-size reads pull bytes into the shared 8-byte buffer through fillBuffer and assemble
 * them from there. readByte, readInt, readFloat and the three-argument read rethrow IOException
 * unchecked through sneakyThrow, so they declare no checked exceptions. readLine may permanently
 * replace the wrapped stream with a PushbackInputStream so a byte read past a carriage return can
 * be returned to it.
 */
package data.batch;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class LittleEndianInputStream extends FilterInputStream implements DataInput {

    /**
     * Scratch space sized for readLong; each read overwrites it, so a value must be assembled
     * before the next read.
     */
    public final byte[] buffer = new byte[8];

    public LittleEndianInputStream(InputStream source) {
        super(source);
    }

    /**
     * The byte count comes from the caller rather than the stream; exactly that many bytes are
     * read and decoded with StandardCharsets.UTF_8.
     */
    public static String readUtf8(int utfSize, DataInput in) throws IOException {
        byte[] buf = new byte[utfSize];

        in.readFully(buf, 0, utfSize);

        return new String(buf, StandardCharsets.UTF_8);
    }

    public String readString(int utfSize) throws IOException {
        return readUtf8(utfSize, this);
    }

    /**
     * Loops because read may return fewer bytes than asked. It returns -1 as soon as the stream
     * ends, even after a partial fill, and every caller turns that into EOFException.
     */
    public final int fillBuffer(int amount) throws IOException {
        int total = 0;

        while (total < amount) {
            int result = in.read(buffer, total, amount - total);

            if (result == -1) {
                return result;
            }

            total += result;
        }

        return total;
    }

    /**
     * Delegates to the three-argument read, so it can return fewer bytes than the array holds.
     */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public boolean readBoolean() throws IOException {
        int temp = in.read();

        if (temp < 0) {
            throw new EOFException();
        }

        // Any nonzero byte counts as true.
        return temp != 0;
    }

    @Override
    public byte readByte() {
        try {
            int temp = in.read();

            if (temp < 0) {
                throw new EOFException();
            }

            return (byte) temp;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public char readChar() throws IOException {
        if (fillBuffer(2) < 0) {
            throw new EOFException();
        }

        // Example: bytes 0x34 then 0x12 give the char 0x1234.
        return (char) (((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff));
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public int readInt() {
        try {
            if (fillBuffer(4) < 0) {
                throw new EOFException();
            }

            // Example: bytes 01 00 00 00 give 1, and FF FF FF FF give -1.
            return ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder(80);
        boolean foundTerminator = false;

        while (true) {
            int value = in.read();

            if (value == -1) {
                if (line.length() == 0 && !foundTerminator) {
                    return null;
                }
                return line.toString();
            } else if (value == '\n') {
                return line.toString();
            } else if (value == '\r') {
                if (foundTerminator) {
                    ((PushbackInputStream) in).unread(value);
                    return line.toString();
                } else if (in.getClass() != PushbackInputStream.class) {
                    in = new PushbackInputStream(in);
                }
                foundTerminator = true;
            } else {
                if (foundTerminator) {
                    ((PushbackInputStream) in).unread(value);
                    return line.toString();
                }
                line.append((char) value);
            }
        }
    }

    @Override
    public long readLong() throws IOException {
        if (fillBuffer(8) < 0) {
            throw new EOFException();
        }

        // Bytes 4 to 7 form the upper half and bytes 0 to 3 the lower half.
        int high = ((buffer[7] & 0xff) << 24) | ((buffer[6] & 0xff) << 16) | ((buffer[5] & 0xff) << 8) | (buffer[4] & 0xff);
        int low = ((buffer[3] & 0xff) << 24) | ((buffer[2] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);

        // Masking the lower half with 0xffffffffL stops its sign bit from spreading into the upper
        // 32 bits.
        return ((long) high & 0xffffffffL) << 32 | ((long) low & 0xffffffffL);
    }

    @Override
    public short readShort() throws IOException {
        if (fillBuffer(2) < 0) {
            throw new EOFException();
        }

        // The short cast keeps the sign: bytes FF FF give -1.
        return (short) (((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff));
    }

    @Override
    public String readUTF() throws IOException {
        // Reads a two-byte little-endian length, then that many bytes decoded as UTF-8.
        return readString(readUnsignedShort());
    }

    @Override
    public int readUnsignedByte() throws IOException {
        int temp = in.read();

        if (temp < 0) {
            throw new EOFException();
        }

        return temp;
    }

    @Override
    public int readUnsignedShort() throws IOException {
        if (fillBuffer(2) < 0) {
            throw new EOFException();
        }

        // Casting to char keeps the range 0 to 65535: bytes FF FF give 65535.
        return (char) (((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff));
    }

    @Override
    public int skipBytes(int count) throws IOException {
        int skipped = 0;

        while (skipped < count) {
            long newlySkipped = in.skip(count - skipped);

            if (newlySkipped == 0) {
                break;
            }

            skipped += newlySkipped;
        }

        return skipped;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        try {
            return in.read(buffer, offset, length);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        // A zero length returns before the null checks, so a null buffer is accepted in that case.
        if (length == 0) {
            return;
        }

        if (this.in == null) {
            throw new NullPointerException("Input null");
        }

        if (buffer == null) {
            throw new NullPointerException("Buffer null");
        }

        // OR-ing catches a negative offset or length in one test. Comparing offset with
        // buffer.length - length avoids overflowing offset + length. Example: buffer 10, offset 8,
        // length 4 fails because 8 > 6.
        if ((offset | length) < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException("buffer out of bound");
        }

        while (length > 0) {
            int result = this.in.read(buffer, offset, length);

            if (result < 0) {
                throw new EOFException();
            }

            offset += result;
            length -= result;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
