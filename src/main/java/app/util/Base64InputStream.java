package app.util;

import app.error.Throwables;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts bytes read from the wrapped stream to or from Base64 one block at a time. Options bit 1
 * selects encoding and bit 8 adds line breaks.
 */
public final class Base64InputStream extends FilterInputStream {
    public final boolean breakLines;// Break lines at 76 characters

    //Encoding (true) OR decoding (false)
    public final boolean encoding;

    public final byte[] buffer; // Small buffer holding converted data

    public final int bufferSize; // Length of buffer
    public final int options; // Options for Base64

    public final byte[] alphabet; // Decoding table for the given options

    public int bufferPos; // Current position in the buffer

    // Number of meaningful bytes in the buffer
    public int validBytes;
    public int lineCount; // Number of bytes in this line

    public Base64InputStream(InputStream in, int options) {
        super(in);
        this.options = options;
        this.breakLines = (options & 8) > 0;
        this.encoding = (options & 1) > 0;
        // When encoding, 3 input bytes become 4 characters. When decoding, 4 characters become up
        // to 3 bytes.
        this.bufferSize = encoding ? 4 : 3;
        this.buffer = new byte[bufferSize];
        // -1 marks the buffer as spent, so the next read() refills it before returning a byte.
        bufferPos = -1; // Buffer is empty, so the first read fills it
        lineCount = 0;
        alphabet = Base64Codec.getAlphabet(options);
    }

    /**
     * Reads enough of the input stream to convert to/from Base64 and returns
     * the next byte.
     *
     * @return next byte
     */
    @Override
    public int read() {
        // Do we need to get data?
        if (bufferPos < 0) {
            if (encoding) {// Encoding
                final byte[] b3 = new byte[3];
                int numBinaryBytes = 0;
                for (int i = 0; i < 3; ++i) {
                    int b = 0;
                    try {
                        b = in.read();
                    } catch (IOException e) {
                        // read() declares no IOException, so the error goes through
                        // Throwables.propagate.
                        throw Throwables.propagate(e);
                    }

                    // If end of stream, b is -1.
                    if (b >= 0) {
                        b3[i] = (byte) b;
                        ++numBinaryBytes;
                    } else {
                        break; // out of for loop
                    }
                }
                if (numBinaryBytes > 0) {
                    Base64Codec.encodeBlock(b3, 0, numBinaryBytes, buffer, 0, options);
                    bufferPos = 0;
                    // All 4 characters are served even when end of stream left only 1 or 2 input
                    // bytes.
                    validBytes = 4; // 4 valid characters in list
                } else {
                    return -1; // Must be end of stream
                }
            } else {// Decoding
                // Read 4 "meaningful" bytes:
                final byte[] B4 = new byte[4];
                int i = 0;
                for (i = 0; i < 4; ++i) {// Read 4 useful characters
                    int b = 0;
                    do {
                        // Strip off excess chars
                        try {
                            b = in.read();
                        } catch (IOException e) {
                            throw Throwables.propagate(e);
                        }
                    } while (b >= 0 && alphabet[b & 0x7f] <= -5);
                    if (b < 0) {
                        break;
                    }
                    B4[i] = (byte) b;
                }
                // Exactly 4 characters form a block and none means a clean end. 1 to 3 characters
                // mean truncated input, which throws.
                if (i == 4) {
                    // May be fewer than 3, depending on what decode4to3 returns for the block.
                    validBytes = Base64Codec.decode4to3(B4, 0, buffer, 0, options);
                    bufferPos = 0;
                } else if (i == 0) {
                    return -1;
                } else {
                    throw Throwables.throwIo("Improperly padded Base64 input.");
                }
            }
        }
        // Got data?
        if (bufferPos >= validBytes) {
            return -1;
        } else if (encoding && breakLines
                && lineCount >= 76) {
            lineCount = 0;
            return '\n';
        } else {
            ++lineCount;
            final int b = buffer[bufferPos++];
            // Refill only after the whole buffer has been consumed.
            if (bufferPos >= bufferSize) {
                bufferPos = -1;
            }
            // Masking gives 0..255, so a 0xFF byte is not mistaken for end of stream (-1).
            return b & 0xff;
        }
    }

    /**
     * Calls {@link #read()} repeatedly until end of stream or the requested 'len'
     * bytes are read. This does not block until the requested 'len' bytes are
     * read, only until there is no more data.
     *
     * @param dest   destination byte array
     * @param offset offset into the array to start storing bytes
     * @param len    max number of bytes to store in dest
     * @return the number of bytes actually read, or -1 if end of stream
     */
    @Override
    public int read(byte[] dest, int offset, int len) {
        // Stops at the first end of stream. It returns -1 only when nothing at all was read,
        // otherwise the count so far.
        int i;
        for (i = 0; i < len; ++i) {
            final int b = read();
            if (b >= 0) {
                dest[offset + i] = (byte) b;
            } else if (i == 0) {
                return -1;
            } else {
                break; // Out of 'for' loop
            }
        }
        return i;
    }
}
