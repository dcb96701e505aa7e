/*
 * Decodes a GIF stream into frames, appending each as a GifFrame (full-canvas bitmap plus delay)
 * to this list itself. decode resets state, readHeader reads the screen size and global palette,
 * then readContents walks the blocks until the trailer, calling readFrame for each image.
 * readFrame runs decodeLzw into the pixel buffer, then setPixels composes that onto the previous
 * frame by its disposal method, and resetFrame carries the frame's geometry forward for the next
 * one. The read loops stop once status leaves OK, so one error ends decoding.
 */
package app.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class GifDecoder extends ArrayList {

    public GifStatus status;
    public InputStream input;
    public int width;
    public int height;
    public boolean hasGlobalTable;
    public int globalTableSize;
    public int bgIndex;
    public int pixelAspect;

    /**
     * Tables always have 256 opaque ARGB entries; activeColorTable points at the local or global
     * table for the frame being decoded.
     */
    public int[] globalColorTable;
    public int[] localColorTable;
    public int[] activeColorTable;

    public int bgColor;
    /**
     * The last* fields are filled by resetFrame with the previous frame's values so setPixels can
     * apply that frame's disposal.
     */
    public int lastBgColor;
    public int lastDisposal;
    public Bitmap lastBitmap;
    public Bitmap currentBitmap;

    public boolean hasLocalTable;
    public boolean interlace;
    public int lctSize;

    public int frameLeft;
    public int frameTop;
    public int frameWidth;
    public int frameHeight;
    public int lastLeft;
    public int lastTop;
    public int lastWidth;
    public int lastHeight;

    public int delay;
    public int disposal;
    public boolean hasTransparency;
    public int transparentIndex;

    public String comment;
    public int loopCount;
    public int frameCount;
    /**
     * A sub-block holds at most 255 data bytes, so one always fits; blockSize is the length byte
     * read by readBlock, 0 at a terminator and -1 at end of stream.
     */
    public final byte[] block;
    public int blockSize;

    /**
     * LZW working buffers, allocated on first use in decodeLzw and reused by later frames.
     */
    public byte[] pixels;
    public short[] prefix;
    public byte[] suffix;
    public byte[] pixelStack;

    public GifDecoder() {
        // Stays 1 unless a NETSCAPE2.0 extension supplies a loop count.
        loopCount = 1;
        block = new byte[256];
    }

    /**
     * Reads ncolors RGB triples; a short read sets FORMAT_ERROR and returns null, which readFrame
     * and readHeader check.
     */
    public final int[] readColorTable(int ncolors) {
        int nbytes = 3 * ncolors;
        int[] table = null;
        byte[] ab = new byte[nbytes];
        int n = 0;
        try {
            n = input.read(ab);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (n < nbytes) {
            status = GifStatus.FORMAT_ERROR;
        } else {
            // Sized 256 regardless of ncolors so any 8-bit pixel index is in range; unused entries
            // stay 0, which setPixels treats as transparent.
            table = new int[256];
            int i = 0;
            int j = 0;
            while (i < ncolors) {
                int r = ab[j++] & 0xFF;
                int g = ab[j++] & 0xFF;
                int b = ab[j++] & 0xFF;
                // Example: bytes FF 00 80 become 0xFFFF0080, always fully opaque.
                table[i++] = (0xFF << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return table;
    }

    public final void readContents() {
        boolean done = false;
        while (!(done || hasError())) {
            int code = readByte();
            // 0x21 starts an extension, 0x2C an image descriptor and 0x3B the trailer, which ends
            // decoding.
            switch (code) {
                case 0x21:
                    code = readByte();
                    switch (code) {
                        case 0xF9:
                            readGraphicControl();
                            break;
                        case 0xFF:
                            readBlock();
                            String app = "";
                            // The first 11 bytes of the application block are its identifier and
                            // authentication code, compared as one string.
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                readNetscapeExtension();
                            } else if (app.equals("XMP DataXMP")) {
                                readComment();
                            } else {
                                skipBlocks();
                            }
                            break;
                        default:
                            skipBlocks();
                    }
                    break;
                case 0x2C:
                    readFrame();
                    break;
                case 0x3B:
                    done = true;
                    break;
                // Any other byte, including -1 at end of stream, is a format error and stops the
                // loop.
                default:
                    status = GifStatus.FORMAT_ERROR;
            }
        }
    }

    /**
     * The first and last bytes are the block size and terminator, read only to skip them.
     */
    public final void readGraphicControl() {
        readByte();
        int packed = readByte();
        disposal = (packed & 0x1C) >> 2;
        // An unspecified disposal (0) is treated as 1, so the frame stays under the next one.
        if (disposal == 0) {
            disposal = 1;
        }
        hasTransparency = (packed & 1) != 0;
        // The GIF delay is in hundredths of a second; multiplying by 10 gives milliseconds, e.g. 5
        // becomes 50.
        delay = readShort() * 10;
        transparentIndex = readByte();
        readByte();
    }

    public final void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        // Only the "GIF" prefix is checked; the version bytes are accepted as they are.
        if (!id.startsWith("GIF")) {
            status = GifStatus.FORMAT_ERROR;
            return;
        }
        readLogicalScreen();
        // readShort goes negative only when end of stream was hit, so this also rejects a
        // truncated header; the long product guards the int pixel count.
        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            status = GifStatus.FORMAT_ERROR;
            return;
        }
        if (hasGlobalTable && !hasError()) {
            globalColorTable = readColorTable(globalTableSize);
            if (globalColorTable != null) {
                bgColor = globalColorTable[bgIndex];
            }
        }
    }

    public final void readLogicalScreen() {
        width = readShort();
        height = readShort();
        int packed = readByte();
        hasGlobalTable = (packed & 0x80) != 0;
        // The low three bits give the table size as 2 to the power (n+1), e.g. 7 gives 256 and 0
        // gives 2.
        globalTableSize = 2 << (packed & 7);
        bgIndex = readByte();
        pixelAspect = readByte();
    }

    /**
     * Sub-block id 1 carries the loop count as a little-endian short; reading continues until the
     * zero-length terminator.
     */
    public final void readNetscapeExtension() {
        do {
            readBlock();
            if (block[0] == 1) {
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while (blockSize > 0 && !hasError());
    }

    public final int readShort() {
        // Little-endian: bytes 0x10 then 0x01 give 0x0110 = 272.
        return readByte() | (readByte() << 8);
    }

    public final void readComment() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        do {
            int n = readBlock();
            output.write(block, 0, n);
        } while (blockSize > 0 && !hasError());
        // Sub-blocks are joined and converted with the platform default charset.
        comment = output.toString();
    }

    /**
     * Called after a frame is added: snapshots it for the next frame's disposal and clears the
     * per-frame control values, so a frame without its own graphic control block does not inherit
     * them.
     */
    public final void resetFrame() {
        lastDisposal = disposal;
        lastLeft = frameLeft;
        lastTop = frameTop;
        lastWidth = frameWidth;
        lastHeight = frameHeight;
        lastBitmap = currentBitmap;
        lastBgColor = bgColor;

        disposal = 0;
        hasTransparency = false;
        delay = 0;
        localColorTable = null;
    }

    /**
     * The index wraps modulo frameCount, e.g. 4 with three frames sets frame 1; it does nothing
     * when there are no frames.
     */
    public void setFrameBitmap(int n, Bitmap bitmap) {
        if (frameCount <= 0) {
            return;
        }
        n = n % frameCount;
        ((GifFrame) get(n)).bitmap = bitmap;
    }

    // Composes the current frame over the previous one according to the disposal method.
    public final void setPixels() {
        int[] dest = new int[width * height];

        // Disposal 1 keeps the previous canvas as is, 2 clears the previous frame's area, and 3
        // restores the canvas from before the previous frame.
        if (lastDisposal > 0) {
            if (lastDisposal == 3) {
                // frameCount already includes the current frame, so frameCount-3 (n-1) is the
                // frame before the previous one; with fewer than three frames the canvas starts
                // blank.
                int n = frameCount - 2;
                if (n > 0) {
                    lastBitmap = getFrameImage(n - 1);
                } else {
                    lastBitmap = null;
                }
            }
            if (lastBitmap != null) {
                lastBitmap.getPixels(dest, 0, width, 0, 0, width, height);
                if (lastDisposal == 2) {
                    int c = 0;
                    // The cleared area becomes transparent (0) when the current frame has
                    // transparency, otherwise the saved background color.
                    if (!hasTransparency) {
                        c = lastBgColor;
                    }
                    for (int i = 0; i < lastHeight; i++) {
                        int row = lastTop + i;
                        if (row < 0 || row >= height) {
                            break;
                        }
                        // The fill is clipped at the row's right edge, and rows outside the canvas
                        // stop the fill.
                        int rowEnd = (row + 1) * width;
                        int fillStart = row * width + lastLeft;
                        int fillEnd = fillStart + lastWidth;
                        if (fillEnd > rowEnd) {
                            fillEnd = rowEnd;
                        }
                        for (int k = fillStart; k < fillEnd; k++) {
                            dest[k] = c;
                        }
                    }
                }
            }
        }

        // Interlaced images store rows in four passes.
        int m = 0;
        int inc = 8;
        int iline = 1;
        for (int i = 0; i < frameHeight; i++) {
            int line = i;
            if (interlace) {
                if (m >= frameHeight) {
                    iline++;
                    switch (iline) {
                        case 2:
                            m = 4;
                            break;
                        case 3:
                            m = 2;
                            inc = 4;
                            break;
                        case 4:
                            m = 1;
                            inc = 2;
                    }
                }
                line = m;
                m += inc;
            }
            line += frameTop;
            // Lines past the canvas bottom are skipped, and dlim clips the frame at the row's
            // right edge.
            if (line < height) {
                int k = line * width;
                int dx = k + frameLeft;
                int dlim = dx + frameWidth;
                if (k + width < dlim) {
                    dlim = k + width;
                }
                int sx = i * frameWidth;
                while (dx < dlim) {
                    int ci = ((int) pixels[sx++]) & 0xff;
                    int c = activeColorTable[ci];
                    // A zero color (the transparent index, zeroed by readFrame, or an unused table
                    // slot) leaves the pixel underneath.
                    if (c != 0) {
                        dest[dx] = c;
                    }
                    dx++;
                }
            }
        }
        // Each frame gets its own full-canvas bitmap, so frames can be shown on their own without
        // composing.
        currentBitmap = Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_4444);
    }

    /**
     * Consumes sub-blocks until the zero-length terminator, end of stream or an error.
     */
    public final void skipBlocks() {
        do {
            readBlock();
        } while (blockSize > 0 && !hasError());
    }

    // Decodes the LZW-compressed image data of the current frame into pixels.
    public final void decodeLzw() {
        int MaxStackSize = 4096;
        int nullCode = -1;
        // Buffers are only grown, so a smaller later frame reuses the larger buffer.
        int npix = frameWidth * frameHeight;
        if (pixels == null || pixels.length < npix) {
            pixels = new byte[npix];
        }
        if (prefix == null) {
            prefix = new short[MaxStackSize];
        }
        if (suffix == null) {
            suffix = new byte[MaxStackSize];
        }
        if (pixelStack == null) {
            pixelStack = new byte[MaxStackSize + 1];
        }

        int dataSize = readByte();
        // A code size above 11 would let the first code width exceed the 12-bit table limit.
        if (dataSize < 0 || dataSize > 11) {
            status = GifStatus.FORMAT_ERROR;
            return;
        }
        // Example: dataSize 8 gives clear code 256, end code 257, first free code 258 and 9-bit
        // codes with mask 511.
        int clearCode = 1 << dataSize;
        int endOfInfo = clearCode + 1;
        int avail = clearCode + 2;
        int old = nullCode;
        int code_size = dataSize + 1;
        int code_mask = (1 << code_size) - 1;

        // Codes below the clear code stand for themselves as single pixels.
        for (int code = 0; code < clearCode; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int datum = 0;
        int bits = 0;
        int count = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        int bi = 0;

        // Each pass outputs one pixel; when the stack is empty, the code first pulls bytes or
        // decodes the next code to refill it.
        for (int i = 0; i < npix; ) {
            if (top == 0) {
                // Bytes enter the bit buffer least significant first, one at a time, until a whole
                // code is available; running out of sub-blocks ends decoding.
                if (bits < code_size) {
                    if (count == 0) {
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    datum += (((int) block[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;
                // A code beyond the next free code cannot be valid, so decoding stops, as it does
                // at the end code.
                if (code > avail || code == endOfInfo) {
                    break;
                }
                // A clear code resets the width and the table, and the next code is taken as a
                // fresh single pixel.
                if (code == clearCode) {
                    code_size = dataSize + 1;
                    code_mask = (1 << code_size) - 1;
                    avail = clearCode + 2;
                    old = nullCode;
                    continue;
                }
                if (old == nullCode) {
                    pixelStack[top++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int in = code;
                // The code not yet in the table means the old string plus its own first pixel, so
                // that pixel is pushed and decoding continues from old.
                if (code == avail) {
                    pixelStack[top++] = (byte) first;
                    code = old;
                }
                // Walks the prefix chain, pushing pixels in reverse so the pops emit them in
                // order.
                while (code > clearCode) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = ((int) suffix[code]) & 0xff;
                // Once the 4096-entry table is full, decoding stops.
                if (avail >= MaxStackSize) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefix[avail] = (short) old;
                suffix[avail] = (byte) first;
                avail++;
                // The width grows when the next code needs one more bit: avail 512 with mask 511
                // gives 10-bit codes and mask 1023.
                if (((avail & code_mask) == 0) && (avail < MaxStackSize)) {
                    code_size++;
                    code_mask += avail;
                }
                old = in;
            }
            top--;
            pixels[pi++] = pixelStack[top];
            i++;
        }
        // Pixels left when the data ended early become index 0.
        for (int i = pi; i < npix; i++) {
            pixels[i] = 0;
        }
    }

    /**
     * Returns -1 for an index out of range, and also stores the result in the delay field.
     */
    public int getDelay(int n) {
        delay = -1;
        if ((n >= 0) && (n < frameCount)) {
            delay = ((GifFrame) get(n)).delay;
        }
        return delay;
    }

    /**
     * The index wraps modulo frameCount; null when there are no frames.
     */
    public Bitmap getFrameImage(int n) {
        if (frameCount <= 0) {
            return null;
        }
        n = n % frameCount;
        return ((GifFrame) get(n)).bitmap;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public final boolean hasError() {
        return status != GifStatus.OK;
    }

    /**
     * Frames already appended to this list are not removed here.
     */
    public final void resetParams() {
        status = GifStatus.OK;
        frameCount = 0;
        globalColorTable = null;
        localColorTable = null;
    }

    public final int readByte() {
        int curByte = 0;
        try {
            // InputStream.read returns -1 at end of stream, which callers see as data, not as an
            // error.
            curByte = input.read();
        } catch (Exception e) {
            status = GifStatus.FORMAT_ERROR;
        }
        return curByte;
    }

    /**
     * A null stream gives OPEN_ERROR without reading; otherwise the returned status is the final
     * one after the header and every block.
     */
    public GifStatus decode(InputStream inputStream) {
        resetParams();

        if (inputStream != null) {
            input = inputStream;
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = GifStatus.FORMAT_ERROR;
                }
            }
        } else {
            status = GifStatus.OPEN_ERROR;
        }

        return status;
    }

    public final void readFrame() {
        frameLeft = readShort();
        frameTop = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        // Negative values come only from end of stream in readShort, so truncated descriptors are
        // rejected here.
        if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = GifStatus.FORMAT_ERROR;
            return;
        }
        int packed = readByte();
        hasLocalTable = (packed & 0x80) != 0;
        // Same size rule as the global table: 2 to the power (low three bits + 1).
        lctSize = (int) Math.pow(2, (packed & 0x07) + 1);
        interlace = (packed & 0x40) != 0;
        if (hasLocalTable) {
            activeColorTable = localColorTable = readColorTable(lctSize);
        } else {
            activeColorTable = globalColorTable;
            // Without a local table, a background index equal to the transparent index makes the
            // disposal background transparent.
            if (bgIndex == transparentIndex) {
                bgColor = 0;
            }
        }
        int save = 0;
        // The transparent entry is zeroed so setPixels skips those pixels, then restored after the
        // frame, since the global table is shared by later frames.
        if (hasTransparency && activeColorTable != null) {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
        }
        if (activeColorTable == null) {
            status = GifStatus.FORMAT_ERROR;
        }
        if (hasError()) {
            return;
        }
        decodeLzw();
        // Consumes any data sub-blocks the LZW loop left unread, up to the terminator.
        skipBlocks();
        if (hasError()) {
            return;
        }
        // Counted before setPixels, whose disposal-3 index math depends on the current frame being
        // included.
        frameCount++;
        currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        setPixels();
        add(new GifFrame(currentBitmap, delay));
        if (hasTransparency) {
            activeColorTable[transparentIndex] = save;
        }
        resetFrame();
    }

    public final int readBlock() {
        blockSize = readByte();
        int n = 0;
        // A length of 0 (terminator) or -1 (end of stream) reads nothing and returns 0.
        if (blockSize > 0) {
            try {
                int count = 0;
                // InputStream.read may return fewer bytes than asked, so it loops until the block
                // is full or the stream ends.
                while (n < blockSize) {
                    count = input.read(block, n, blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (n < blockSize) {
                status = GifStatus.FORMAT_ERROR;
            }
        }
        return n;
    }
}
