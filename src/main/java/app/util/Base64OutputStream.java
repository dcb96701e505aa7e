package app.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts bytes written to it to or from Base64 before passing them to the wrapped stream.
 * Partial blocks are held until flushBuffer() or close().
 */
public final class Base64OutputStream extends FilterOutputStream {
    public final boolean breakLines;// Break lines at 76 characters

    //Encoding (true) OR decoding (false)
    public final boolean encoding;

    // Current line length
    public int lineLength;

    public byte[] buffer; // Small buffer holding converted data
    public final byte[] outBuffer; // Buffer holding converted outgoing data

    public final int bufferSize; // Length of buffer
    public final int options; // Options for Base64

    public final byte[] alphabet; // Decoding table for the given options

    public int bufferPos; // Current position in the buffer
    public boolean passThrough; // Flag for raw byte output

    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        this.breakLines = (options & 8) != 0;
        this.encoding = (options & 1) != 0;
        // The reverse of the input side: encoding collects 3 bytes per block and decoding collects
        // 4 characters.
        this.bufferSize = encoding ? 3 : 4;
        this.buffer = new byte[bufferSize];
        bufferPos = 0;
        lineLength = 0;
        passThrough = false;
        // 4 bytes hold either 4 encoded characters or up to 3 decoded bytes.
        outBuffer = new byte[4];

        this.options = options;
        alphabet = Base64Codec.getAlphabet(options);
    }

    /**
     * Writes out any leftover buffered bytes. When decoding, leftovers mean
     * the input was not properly padded.
     */
    public void flushBuffer() throws IOException {
        if (bufferPos > 0) {
            if (encoding) {
                // A final partial block of 1 or 2 bytes is encoded using bufferPos as its length.
                // lineLength is not updated here.
                out.write(Base64Codec.encode3to4(outBuffer, buffer, bufferPos, options));
                bufferPos = 0;
            } else {
                // 1 to 3 leftover characters cannot form a block.
                throw new IOException("Base64 input not properly padded.");
            }
        }
    }

    /**
     * Flushes the leftover bytes and closes the stream.
     */
    @Override
    public void close() throws IOException {
        // Flushing must come first, or the last partial block is lost. Afterwards buffer and out
        // are null, so later writes throw NullPointerException.
        flushBuffer();
        super.close();
        buffer = null;
        out = null;
    }

    /**
     * Writes a single byte, encoding or decoding it once a full block is buffered.
     */
    @Override
    public void write(int theByte) throws IOException {
        if (passThrough) {
            out.write(theByte);
        } else if (encoding) {
            buffer[bufferPos++] = (byte) theByte;
            if (bufferPos >= bufferSize) {
                // Enough to encode.
                out.write(Base64Codec.encode3to4(outBuffer, buffer, bufferSize, options));

                lineLength += 4;
                // 76 characters is 19 blocks of 4, so the newline follows every 19th block.
                if (breakLines && lineLength >= 76) {
                    out.write('\n');
                    lineLength = 0;
                }
                bufferPos = 0;
            }
        } else {// Decoding
            // Meaningful Base64?
            final int b = theByte & 0x7f;
            // The mask keeps the index in the 128-entry range. Only table values above -5 are
            // buffered as Base64 data.
            if (alphabet[b] > -5) {
                buffer[bufferPos++] = (byte) theByte;
                if (bufferPos >= bufferSize) {
                    // Enough to output.
                    final int len = Base64Codec.decode4to3(buffer, 0, outBuffer, 0, options);
                    // len comes from decode4to3 and can be under 3 for a padded block.
                    out.write(outBuffer, 0, len);
                    bufferPos = 0;
                }
            }
            // Whitespace (-5) is skipped, anything else is rejected
            else if (alphabet[b] != -5) {
                throw new IOException("Invalid character in Base64 data.");
            }
        }
    }

    /**
     * Calls {@link #write(int)} repeatedly until 'len' bytes are written.
     *
     * @param theBytes array from which to read bytes
     * @param off      offset for array
     * @param len      max number of bytes to be written
     */
    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {
        // passThrough sends bytes to the wrapped stream unchanged and skips conversion entirely.
        if (passThrough) {
            out.write(theBytes, off, len);
        } else {
            for (int i = 0; i < len; ++i) {
                // The byte widens to a sign-extended int. Encoding casts it back to byte and
                // decoding masks with 0x7f, so the sign makes no difference.
                write(theBytes[off + i]);
            }
        }
    }// write

}
