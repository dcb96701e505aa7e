package apdu;

import java.io.ByteArrayOutputStream;

/**
 * A command APDU in short form: header, optional data (Lc) and optional expected length (Le, 256
 * encoded as 00). parseResponse turns a refused answer into the error the command reports, or
 * null when there is none.
 */
public abstract class ApduCommand {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte[] data;
    private final Integer expectedLength;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, Integer expectedLength) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
        this.expectedLength = expectedLength;
    }

    public abstract Object parseResponse(ResponseApdu responseApdu);

    public byte getCla() {
        return cla;
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    public byte[] getData() {
        return data;
    }

    public Integer getExpectedLength() {
        return expectedLength;
    }

    public byte[] toBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null && data.length > 0) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (expectedLength != null)
            out.write(expectedLength & 0xFF);
        return out.toByteArray();
    }
}
