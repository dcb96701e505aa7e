/*
 * Holds a batch header that travels as five little-endian ints in the order offset, length, flags,
 * checksum, extra, which makes a 20-byte record. The encoding field is never written itself but
 * kept in step with flags. readFields decodes it from flags after reading, and writeFields folds
 * it back into flags before writing. An encoding of -1 means the payload is stored uncompressed.
 */
package data.batch;

public final class BatchHeader {

    public int extra;
    public int offset;
    public int length;
    public int checksum;
    public int flags;
    public int encoding;

    /**
     * Encoding -1 with flags 0 keeps the fresh header consistent, since bit 0 is clear and that
     * decodes back to -1.
     */
    public BatchHeader() {
        this.encoding = -1;
        this.offset = 0;
        this.flags = 0;
        this.length = 0;
    }

    // Bit 0 of the flags marks a compressed payload
    public void syncFlags() {
        // Only encodings 0 and -1 touch flags, and only bit 0; any other value leaves flags as
        // they were.
        switch (encoding) {
            default:
                break;
            case 0:
                this.flags |= 1;
                break;
            case -1:
                this.flags &= (~1);
                break;
        }

    }

    // Bits 1-2 of the flags hold the encoding, used only when bit 0 is set
    public final void decodeFlags() {
        // Example: flags 5 (binary 101) gives f = 2 and bit 0 set, so encoding becomes 2; flags 4
        // has bit 0 clear, so encoding is -1 whatever f holds.
        int f = (this.flags >> 1) & 0x3;

        if ((this.flags & 1) == 0) {
            this.encoding = -1;
        } else {
            this.encoding = (f == 0 || f == 1 || f == 2 || f == 3) ? f : -1;
        }
    }

    /**
     * Reads exactly 20 bytes. A short stream makes readInt raise EOFException, so a normal return
     * always carries true.
     */
    public boolean readFields(LittleEndianInputStream lis) {
        offset = lis.readInt();
        length = lis.readInt();
        flags = lis.readInt();
        checksum = lis.readInt();
        extra = lis.readInt();
        decodeFlags();
        return true;
    }

    public void writeFields(LittleEndianOutputStream bs) {
        syncFlags();
        bs.writeInt(offset);
        bs.writeInt(length);
        bs.writeInt(flags);
        bs.writeInt(checksum);
        bs.writeInt(extra);
    }

    public int getEncoding() {
        return encoding;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public void setEncoding(int e) {
        this.encoding = e;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLength(int length) {
        this.length = length;
    }

}
