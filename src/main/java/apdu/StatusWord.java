/*
 * Immutable SW1/SW2 pair. Equality compares both bytes, and the hash is the two bytes read as an
 * unsigned 16-bit number, so equal words always hash alike and different words never collide.
 */
package apdu;

import dnie.util.ByteUtils;

public final class StatusWord {
    public final byte sw1;
    public final byte sw2;

    public StatusWord(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public byte[] toBytes() {
        return new byte[]{sw1, sw2};
    }

    public byte getSw2() {
        return sw2;
    }

    public byte getSw1() {
        return sw1;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof StatusWord) {
            StatusWord otherStatus = (StatusWord) other;
            return this.sw2 == otherStatus.sw2 && this.sw1 == otherStatus.sw1;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ByteUtils.readUint16(new byte[]{sw1, sw2}, 0);
    }
}
