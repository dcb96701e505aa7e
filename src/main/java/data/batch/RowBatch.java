/*
 * Packs queued operations into a binary batch and reads them back one at a time. serialize writes
 * each operation as a little-endian record: operation id, space-padded row id, query text, data
 * map, uid, data type, and for format 2 or above a linked id and flags. It checksums that body,
 * deflates it unless encoding is -1, and puts a BatchHeader in front. readFrom reverses the outer
 * layer into payload, inflating when encoding is 0. readNextOperation then walks payload with the
 * byte cursor offset and the counter opIndex until the header's offset value, used here as the
 * operation count, is reached. readFrom must therefore run before readNextOperation.
 */
package data.batch;

import app.checksum.ChecksumCalculator;
import app.error.ReplicaErrorCode;
import app.error.ReplicaException;
import app.replica.AppDescriptor;
import app.replica.ReplicationUtils;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.db.query.SqlStatementType;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class RowBatch {

    /**
     * Below 2, data types are stored shifted by 10 and records carry no linked id or flags.
     */
    public final int format;
    public final String name;
    /**
     * Always true because the constructor sets this final field to true, so readNextOperation
     * always copies the record's operation id.
     */
    public final boolean hasRowId;
    public final BatchHeader header;
    /**
     * Raw list of QueueOperation written by serialize; addOperation keeps the header count in step
     * with it.
     */
    public final List rows;

    public byte[] payload;
    /**
     * Chooses between Base64 of the serialized statement and the plain query text; reader and
     * writer must agree.
     */
    public boolean hexEncoded;
    public final AppDescriptor config;
    /**
     * prevName and prevId record the last unlinked operation read; curName and curId record the
     * last linked one. Both are updated only for format 2 or above.
     */
    public String prevName;
    public int prevId;
    public int mark;
    public String curName;
    public int curId;
    /**
     * opIndex counts records read so far, and offset is the byte position of the next record in
     * payload.
     */
    public int opIndex;
    public int offset;

    public RowBatch(int format, String name, AppDescriptor config) {
        this.config = config;
        this.header = new BatchHeader();
        this.rows = new ArrayList();
        this.payload = null;
        this.mark = 0;
        this.opIndex = 0;
        this.offset = 0;
        this.format = format;
        this.name = name;
        this.hasRowId = true;
        this.prevName = "";
        this.curName = "";
        this.prevId = -1;
        this.curId = -1;
    }

    /**
     * The header's offset field doubles as the operation count, so serialize writes it and
     * readNextOperation stops there.
     */
    public void addOperation(QueueOperation op) {
        rows.add(op);
        header.setOffset(rows.size());
    }

    /**
     * finish writes the deflate trailer the inflater needs to reach the end. The byte array is
     * taken before finally closes the streams.
     */
    public final byte[] compress(byte[] data) {
        ByteArrayOutputStream output = null;
        DeflaterOutputStream deflate = null;

        try {
            output = new ByteArrayOutputStream();
            deflate = new DeflaterOutputStream(output);
            deflate.write(data, 0, data.length);
            deflate.flush();
            deflate.finish();
            return output.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            Utils.closeAll(output, deflate);
        }
    }

    /**
     * Encoding -1 passes data through, 0 inflates it in 8 KB chunks, and any other value is
     * rejected. If inflation throws, the inner catch prints it and null is returned, which
     * readFrom turns into an error.
     */
    public final byte[] decompress(byte[] data) {
        try {
            int enc = header.getEncoding();

            if (enc == -1) {
                return data;
            }

            if (enc != 0) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error command 161.", "Error command 083.");
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            InputStream inflate = new InflaterInputStream(input);
            byte[] buffer = new byte[8192];

            try {
                while (true) {
                    Arrays.fill(buffer, (byte) 0x00);

                    int bufferLoad = inflate.read(buffer);

                    if (bufferLoad <= 0) {
                        break;
                    }

                    output.write(buffer, 0, bufferLoad);
                }

                return output.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utils.closeAll(inflate, input, output);
            }

            return null;
        } catch (Exception e) {

            throw new ReplicaException(e, ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error command 162.");
        }
    }

    /**
     * Each call opens a fresh stream at the current offset, so offset must advance by exactly the
     * bytes consumed. Example for format 2 with an 8-byte query, 6-byte data and 3-byte uid: 4 +
     * 21 + 4 + 9 + 4 + 7 + 4 + 4 + 1 + 8 = 66 bytes. Returns null once opIndex reaches the count.
     */
    public QueueOperation readNextOperation() {
        if (opIndex >= header.getOffset()) {
            return null;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(payload, offset, payload.length - offset);
            LittleEndianInputStream lis = new LittleEndianInputStream(bais);
            int iRowId = lis.readInt();

            offset += 4;

            if (offset + 20 > payload.length) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 168.");
            }

            // Twenty row id bytes are followed by a zero terminator at index 20.
            byte[] bRowId = new byte[21];

            lis.read(bRowId, 0, 21);

            if (bRowId[20] != 0) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 169.");
            }

            QueueOperation qop = new QueueOperation("ROWID");

            qop.setRowId(StringUtils.fromBytes(bRowId));
            offset += 21;

            if (hasRowId) {
                qop.setOperationId(iRowId);
            }

            if (offset + 4 > payload.length) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 170.");
            }

            int iQuery = lis.readInt();

            offset += 4;

            if (iQuery < 0 || iQuery > payload.length - offset) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 171.");
            }

            // The query is read with its terminator, and a nonzero final byte rejects the record.
            byte[] b = new byte[iQuery + 1];

            lis.read(b, 0, iQuery + 1);

            if (b[iQuery] != 0) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 172.");
            }

            // The charset comes from the config, matching the one serialize uses for the query.
            String query = new String(b, 0, iQuery, getConfig().getCharset());

            if (hexEncoded) {
                qop.getStatement().deserialize(Base64Codec.decode(query));
            } else {
                qop.setQuery(query);
            }

            SqlStatementType sType = qop.getStatementType();

            // An operation whose statement type comes back as Error is rejected before the cursor
            // moves past the query.
            if (SqlStatementType.Error == sType) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_SYNTAX_ERROR, "Error getting next operation.", "Error command 173.");
            }

            offset += iQuery + 1;

            if (offset + 4 > payload.length) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 174.");
            }

            int iData = lis.readInt();

            offset += 4;

            if (iData < 0 || iData > payload.length - offset) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 175.");
            }

            // The data bytes, including the terminator byte, go to decodeMap, which reads its own
            // entry count from the start.
            byte[] bData = new byte[iData + 1];

            lis.read(bData, 0, iData + 1);
            qop.setData(StringMapCodec.decodeMap(bData));
            offset += iData + 1;

            if (offset + 4 > payload.length) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 177.");
            }

            int iUid = lis.readInt();

            offset += 4;

            if (iUid < 0 || iUid > payload.length - offset) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 178.");
            }

            byte[] bUid = new byte[iUid + 1];
            lis.read(bUid, 0, iUid + 1);

            if (bUid[iUid] != 0) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 179.");
            }

            qop.setUid(StringUtils.fromBytes(bUid));
            offset += iUid + 1;

            if (offset + 1 > payload.length) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 180.");
            }

            byte cDataType = lis.readByte();

            // Undoes the writer's +10 for old formats: a stored 13 becomes 3.
            if (format < 2) {
                cDataType = (byte) (cDataType - 10);
            }
            qop.setDataType(cDataType);
            offset++;

            // Records in format 2 or above end with eight more bytes, the linked id and flags; bit
            // 0 of the flags marks a linked operation.
            if (format > 1) {
                if (offset + 8 > payload.length) {
                    throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error getting next operation.", "Error command 181.");
                }

                int iLibritoId = lis.readInt();
                int iFlags = lis.readInt();

                if ((iFlags & 1) != 0) {
                    qop.setLinked(true);
                    qop.setLibritoId(iLibritoId);
                    curId = qop.getOperationId();
                    curName = qop.getUid();
                } else {
                    prevId = qop.getOperationId();
                    prevName = qop.getUid();
                }

                offset += 8;
            }

            // opIndex moves only after a whole record parses, so a failed record is not counted.
            opIndex++;

            return qop;
        } catch (ReplicaException ex) {

            throw ex;
        } catch (Exception e) {

            throw new ReplicaException(e, ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error command 165.");
        }
    }

    /**
     * Reads the 20-byte header, then the length bytes of body, inflating them when encoding is not
     * -1. The stream is closed after a successful read, and failures are printed and rethrown as
     * ReplicaException.
     */
    public boolean readFrom(LittleEndianInputStream lis) {
        try {
            byte[] buffer = null;

            if (!header.readFields(lis)) {
                lis.close();

                return false;
            }

            int length = header.getLength();

            if (length < 0) {
                throw new ReplicaException(ReplicaErrorCode.RPLR_BATCH_ERROR, "Error reading batch.", "Error command 160.");
            }

            // With encoding -1 the bytes read become the payload directly.
            if (header.getEncoding() == -1) {
                payload = readBytes(lis, length);
            } else {
                buffer = readBytes(lis, length);
                payload = decompress(buffer);

                if (payload == null) {
                    throw new ReplicaException(ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error reading batch.", "Error command 162.");
                }
            }

            lis.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            throw new ReplicaException(e, ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error command 160.");
        }
    }

    /**
     * Builds the whole body in memory first so its checksum and final length can go into the
     * header, which must precede the body.
     */
    public byte[] serialize() {
        ByteArrayOutputStream bufferData = new ByteArrayOutputStream();
        LittleEndianOutputStream bos = new LittleEndianOutputStream(bufferData);

        try {
            for (int i = 0; i < rows.size(); i++) {
                QueueOperation rop = (QueueOperation) rows.get(i);
                String data = this.hexEncoded ? Base64Codec.encode(rop.getStatement().serialize()) : rop.getQuery();
                int iOperation = rop.getOperationId();

                bos.writeInt(iOperation);

                String id = rop.getRowId();

                // An empty row id is replaced by the current time formatted with
                // ReplicationUtils.dateFormat.
                if (StringUtils.isEmpty(id)) {
                    java.text.SimpleDateFormat inputSdf = ReplicationUtils.dateFormat;
                    java.util.Calendar today = java.util.Calendar.getInstance();

                    id = inputSdf.format(today.getTime());
                }

                byte[] bRowId = id.getBytes();

                bos.write(bRowId);

                int iPad;

                // Row ids are space-padded to 20 bytes
                for (iPad = 0; iPad < 20 - bRowId.length; iPad++) {
                    bos.write(0x20);
                }

                bos.writeByte(0);

                // The length prefix counts the query bytes only; the zero terminator is written
                // after them.
                byte[] bQuery = data.getBytes(config.getCharset());

                bos.writeInt(bQuery.length);
                bos.write(bQuery);
                bos.writeByte(0);

                byte[] bData = StringMapCodec.encodeMap(rop.getData());

                bos.writeInt(bData.length);
                bos.write(bData);
                bos.write(0);

                byte[] bUid = rop.getUid().getBytes();

                bos.writeInt(bUid.length);
                bos.write(bUid);
                bos.write(0);

                // Old formats store the data type plus 10, which readNextOperation subtracts.
                if (format < 2) {
                    byte cByte = 10;
                    int iDataType = rop.getDataType();

                    cByte = (byte) (cByte + iDataType);
                    bos.write(cByte);
                } else {
                    int iDataType = rop.getDataType();

                    bos.write((byte) iDataType);
                }

                if (format >= 2) {
                    int iLibritoId = rop.getLibritoId();

                    bos.writeInt(iLibritoId);

                    int iFlags = rop.isLinked() ? 1 : 0;

                    bos.writeInt(iFlags);
                }
            }

            // The checksum covers the uncompressed body.
            byte[] data = bufferData.toByteArray();

            header.setChecksum(ChecksumCalculator.calculate(data));

            // Any encoding other than -1 deflates the body.
            if (header.getEncoding() != -1) {
                data = compress(data);
            }

            // The length records the stored size after compression, which is how many bytes
            // readFrom reads.
            header.setLength(data.length);
            header.syncFlags();

            ByteArrayOutputStream containerDataBAOS = new ByteArrayOutputStream();
            LittleEndianOutputStream cos = new LittleEndianOutputStream(containerDataBAOS);

            // Twenty header bytes come first, then the body.
            header.writeFields(cos);
            cos.write(data);

            return containerDataBAOS.toByteArray();
        } catch (ReplicaException rex) {
            throw rex;
        } catch (Exception e) {
            throw new ReplicaException(e, ReplicaErrorCode.RPLR_ENCODE_ERROR, "Error command 182.");
        }
    }

    public final AppDescriptor getConfig() {
        return config;
    }

    public int getMark() {
        return mark;
    }

    public BatchHeader getHeader() {
        return header;
    }

    public int getCurId() {
        return curId;
    }

    public int getPrevId() {
        return prevId;
    }

    public String getCurName() {
        return curName;
    }

    public String getPrevName() {
        return prevName;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setHexEncoded(boolean hexEncoded) {
        this.hexEncoded = hexEncoded;
    }

    /**
     * Reads up to length bytes in 8 KB chunks. It stops early at the end of the stream, so the
     * result can be shorter than length.
     */
    private static byte[] readBytes(LittleEndianInputStream lis, int length) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = length;

        while (remaining > 0) {
            int read = lis.read(chunk, 0, Math.min(chunk.length, remaining));

            if (read <= 0) {
                break;
            }

            output.write(chunk, 0, read);
            remaining -= read;
        }

        return output.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
