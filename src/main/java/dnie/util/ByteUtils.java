/*
 * Gathers static helpers for smart-card work: bounds-tolerant string and array access,
 * parameter-count checks, byte and integer conversions, a small DER reader and TLV scanners,
 * status-word messages, OCSP lookup from certificates, and point decoding. The DER path runs
 * parseAsn1 into readAsn1Object, which turns bytes into Lists, TlvList, TlvItem, ObjectIdentifier,
 * byte[], Integer or hex strings; findValueByOid and extractOcspUrl then walk those trees. Checked
 * exceptions are passed through wrapException, which rethrows them unchecked so callers need no
 * throws clauses. The shared state is the status-word table, built once when the class loads and
 * read by getStatusMessage and buildErrorMessage.
 */
package dnie.util;

import apdu.ResponseApdu;
import apdu.StatusWord;

import app.keys.DerContentReader;
import app.keys.TlvList;
import app.keys.TlvItem;
import app.keys.DerEncoder;
import app.keys.Asn1Tag;
import app.keys.DerParser;
import app.keys.ObjectIdentifier;

import sign.ParsedSignature;

import ec.EcCurve;
import ec.FieldElement;
import ec.EcPoint;

import exceptions.ApduException;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Declared abstract so it cannot be instantiated; every member is static.
 */
public abstract class ByteUtils {
    /**
     * Built once at class load; Hashtable is synchronized, so concurrent reads through
     * getStatusMessage need no extra locking.
     */
    public static final Map STATUS_MESSAGES = buildStatusMessages();

    public static void logDebug(CharSequence cs) {
        Log.d("DnieManager", cs.toString());
    }

    /**
     * Returns "" for a null or empty array or an index past the end, and otherwise defers to
     * getStringAtOrDefault, which also maps a null element to "".
     */
    public static String getStringAt(String[] array, int index) {
        return (array == null || array.length == 0 || (array.length - 1) < index) ? "" : getStringAtOrDefault(array, index, "");
    }

    public static String getStringAtOrEmpty(String[] array, int index) {
        return getStringAtOrDefault(array, index, "");
    }

    /**
     * Only the upper bound is checked, so a negative index reaches the array access and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getStringAtOrDefault(String[] array, int index, String defaultValue) {
        if (array == null || array.length <= index) {
            return defaultValue;
        }
        String part = array[index];
        return part != null ? part : defaultValue;
    }

    public static String toStringOrDefault(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value instanceof String ? (String) value : value.toString();
    }

    /**
     * A null params array passes only when expected is zero; otherwise the length must match
     * exactly, e.g. expected 2 with three parameters throws.
     */
    public static void checkParamCount(String method, Object[] params, int expected) {
        if (params == null) {
            if (expected != 0) {
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + method + "'");
            }
            return;
        }
        if (params.length != expected) {
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + method + "'");
        }
    }

    /**
     * At least min parameters; a null params array counts as zero parameters.
     */
    public static void checkArgMin(String method, Object[] params, int min) {
        if ((params == null ? 0 : params.length) < min) {
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + method + "'");
        }
    }

    public static void checkParamsPresent(String method, Object[] params) {
        if (params == null) {
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Faltan par\u00e1metros para '" + method + "'");
        }
    }

    /**
     * Parses one DER object and re-encodes it; only a TlvItem or ObjectIdentifier result is
     * accepted, so an OCTET STRING (byte[]) or SEQUENCE (List) top level makes getEncodedBytes
     * throw UnsupportedOperationException.
     */
    public static byte[] parseOctetBytes(byte[] data) {
        return getEncodedBytes(parseAsn1(data));
    }

    /**
     * Picks the format from the text after the last dot, defaulting to PNG for no dot or an
     * unrecognised extension; e.g. "photo.JPG" gives ".jpg" and so JPEG, while "scan.tiff" gives
     * PNG.
     */
    public static Bitmap.CompressFormat getCompressFormat(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex == -1) {
            return Bitmap.CompressFormat.PNG;
        }
        // The substring keeps the leading dot, which is why the tests below compare against ".jpg"
        // and the like.
        String extension = name.substring(dotIndex).trim();
        if (TextUtils.isEmpty(extension)) {
            return Bitmap.CompressFormat.PNG;
        }
        // Locale.US keeps the lowercase mapping independent of the device locale, so letters such
        // as "I" do not map to locale-specific characters.
        String lowerExtension = extension.toLowerCase(Locale.US);
        if (lowerExtension.endsWith(".jpg") || lowerExtension.endsWith(".jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (lowerExtension.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        } else if (lowerExtension.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }

    /**
     * Null and "" both yield a zero-length array rather than null.
     */
    public static byte[] toUtf8Bytes(String value) {
        if (TextUtils.isEmpty(value)) {
            return new byte[0];
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Mirrors toUtf8Bytes: null or empty input yields "" instead of throwing.
     */
    public static String decodeUtf8(byte[] bytes) {
        return (bytes == null || bytes.length == 0) ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void processTrailer(byte[] data, int offset, DerParser parser) {
        // Intentionally does nothing
    }

    /**
     * Decompresses zlib data held after a fixed leading block, growing the output through an 8 KB
     * buffer until the Inflater reports the stream finished.
     */
    public static byte[] inflateData(byte[] data) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        Inflater inflater = null;
        final int dataOffset = 8;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            inflater = new Inflater();
            // The first eight bytes are skipped, so data must hold at least eight bytes or
            // setInput throws on the negative length.
            inflater.setInput(data, dataOffset, data.length - dataOffset);

            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int i = inflater.inflate(buffer);
                // Zero output while not finished means the Inflater needs more input or a
                // dictionary; treating that as a format error stops the loop from spinning forever
                // on a truncated stream.
                if (i == 0) {
                    throw new DataFormatException();
                }
                byteArrayOutputStream.write(buffer, 0, i);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (DataFormatException e) {
            throw wrapException(e);
        } finally {
            // end() releases the Inflater's native zlib memory, which garbage collection alone
            // does not free promptly.
            if (inflater != null) {
                try {
                    inflater.end();
                } catch (Exception e) {
                }
            }
            closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * Both arrays must be non-null; the result is left followed by right.
     */
    public static byte[] concatBytes(byte[] left, byte[] right) {
        byte[] result = new byte[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Keeps reading until b is full or the stream signals end with -1; the return value is the
     * number of bytes actually stored, smaller than b.length only at end of stream, and 0 for an
     * empty b without any read.
     */
    public static int readFully(InputStream in, byte[] b) throws IOException {
        int offset = 0;
        int len;
        while (offset < b.length && (len = in.read(b, offset, b.length - offset)) >= 0) {
            offset += len;
        }
        return offset;
    }

    public static RuntimeException wrapIoError(String message) {
        return wrapException(new IOException(message));
    }

    /**
     * Never returns normally: RuntimeExceptions are rethrown as they are, an ExecutionException is
     * replaced by its cause (recursively), and anything else is thrown unchecked. The
     * RuntimeException return type lets callers write "throw wrapException(e)" so the compiler
     * sees the branch end.
     */
    public static RuntimeException wrapException(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof ExecutionException) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw wrapException(cause);
            }
        }
        throwSneaky(e);
        // Unreachable, because throwSneaky always throws; the line is there only to satisfy the
        // compiler's flow analysis.
        throw new AssertionError("Dead code!");
    }

    public static void throwSneaky(Throwable e) {
        ByteUtils.<RuntimeException>rethrowUnchecked(e);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * The whole array length is the bound handed to readAsn1Object, and the in-memory stream is
     * closed afterwards even though closing it has no effect on the data.
     */
    public static Object parseAsn1(byte[] data) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        try {
            return readAsn1Object(inputStream, data.length);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Reads one DER element from the stream and returns a Java view of it, recursing into SET and
     * SEQUENCE contents; maxLen caps long-form lengths. It returns null at end of stream, which is
     * how the SEQUENCE loop below detects that all children were read.
     */
    public static Object readAsn1Object(InputStream inputStream, int maxLen) {
        try {
            int tag = inputStream.read();

            // A -1 from read (end of stream) falls through to the null return, while a zero byte
            // is an end-of-contents marker and is rejected.
            if (tag <= 0) {
                if (tag == 0) {
                    throw new ApduException("unexpected end-of-contents marker");
                }
            } else {
                // The low five bits hold the tag number; all five set means the number continues
                // in following bytes, seven bits per byte, with the high bit marking that more
                // follow.
                int tagNo = tag & 0x1f;
                if (tagNo == 0x1f) {
                    int b = inputStream.read();

                    if ((b & 0x7f) == 0) { // Note: -1 will pass
                        throw new ApduException("corrupted stream - invalid high tag number found");
                    }

                    tagNo = 0;
                    while (b >= 0 && (b & 0x80) != 0) {
                        tagNo |= (b & 0x7f);
                        tagNo <<= 7;
                        b = inputStream.read();
                    }

                    if (b < 0) {
                        throw new ApduException("EOF found inside tag value.");
                    }

                    tagNo |= (b & 0x7f);
                }
                // Find length
                int length = inputStream.read();
                if (length < 0) {
                    throw new ApduException("EOF found when length expected");
                } else if (length == 0x80) {
                    throw new UnsupportedOperationException("Indefinite");
                } else if (length > 127) {
                    // Long form: the low seven bits give how many length bytes follow, read
                    // big-endian; e.g. 0x82 0x01 0x00 gives size 2 and length 256.
                    int size = length & 0x7f;

                    if (size > 4) {
                        throw new ApduException("DER length more than 4 bytes: " + size);
                    }

                    length = 0;
                    for (int i = 0; i < size; i++) {
                        int next = inputStream.read();

                        if (next < 0) {
                            throw new ApduException("EOF found reading length");
                        }

                        length = (length << 8) + next;
                    }

                    // Four length bytes with a high first byte overflow int and turn negative, so
                    // this catches such lengths.
                    if (length < 0) {
                        throw new ApduException("corrupted stream - negative length found");
                    }

                    // Only long-form lengths are bounded by maxLen; short-form lengths up to 127
                    // are not checked here.
                    if (length >= maxLen) {
                        throw new ApduException("corrupted stream - out of bounds length found");
                    }
                }

                boolean isConstructed = (tag & Asn1Tag.Constructed.getMask()) != 0;
                // The content reader is limited to length bytes, so nested reads and readBytes
                // cannot run into the following sibling.
                DerContentReader p = new DerContentReader(inputStream, length);
                // The Application mask is tested before the Tagged mask, so a tag byte matching
                // both becomes a TlvList; a constructed Tagged element is rejected.
                if ((tag & Asn1Tag.Application.getMask()) != 0) {
                    return new TlvList(isConstructed, tagNo, p.readBytes());
                } else if ((tag & Asn1Tag.Tagged.getMask()) != 0) {
                    if (isConstructed) {
                        throw new UnsupportedOperationException("Indefinite");
                    }

                    return new TlvItem(tagNo, p.readBytes());
                } else {
                    Asn1Tag tag2 = Asn1Tag.fromTagNumber(tagNo);
                    if (isConstructed) {
                        List vec = new ArrayList();
                        Object o;
                        switch (tag2) {
                            case Set:
                            case Sequence:
                                // Children are read from the bounded content reader until it is
                                // exhausted and readAsn1Object returns null; other constructed
                                // universal types are rejected.
                                while ((o = readAsn1Object(p, p.getLength())) != null) {
                                    vec.add(o);
                                }
                                return vec;

                            default:
                                throw new ApduException("Unknown ASN.1 tag number");
                        }
                    }
                    byte[] bytes2 = p.readBytes();

                    switch (tag2) {
                        case BitString:
                            if (bytes2.length < 1) {
                                throw new IllegalArgumentException("truncated BIT STRING detected");
                            }

                            // The first content byte is the count of unused bits; the rebuilt
                            // array has the same layout and is DER re-encoded, so the value comes
                            // back as "#" followed by uppercase hex of the full encoding, tag and
                            // length included.
                            byte padBits = bytes2[0];
                            byte[] data_2 = new byte[bytes2.length - 1];

                            if (data_2.length != 0) {
                                System.arraycopy(bytes2, 1, data_2, 0, bytes2.length - 1);
                            }

                            bytes2 = new byte[bytes2.length];
                            bytes2[0] = padBits;
                            System.arraycopy(data_2, 0, bytes2, 1, bytes2.length - 1);

                            byte[] asn1Bytes = DerEncoder.encode(Asn1Tag.BitString, bytes2);
                            StringBuilder sb = new StringBuilder();
                            sb.append('#');

                            final char[] hexTable = {
                                    '0', '1', '2', '3', '4', '5', '6', '7',
                                    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
                            };

                            for (int i = 0; i != asn1Bytes.length; i++) {
                                sb.append(hexTable[(asn1Bytes[i] >>> 4) & 0x0f]);
                                sb.append(hexTable[asn1Bytes[i] & 0x0f]);
                            }

                            return sb.toString();

                        case Integer:
                            // BigInteger reads the content as signed two's complement and intValue
                            // keeps only the low 32 bits.
                            return new BigInteger(bytes2).intValue();
                        case OctetString:
                            return bytes2;
                        case ObjectIdentifier:
                            return new ObjectIdentifier(bytes2);
                        default:
                            throw new IllegalArgumentException("Unknown DER primitive");
                    }
                }
            }

            // Reached only when read returned -1 before a tag byte.
            return null;

        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Hashtable.get throws on a null key, so null is answered here with ""; unknown status words
     * also give "".
     */
    public static String getStatusMessage(StatusWord sw) {
        if (sw == null) {
            return "";
        }
        String message = (String) STATUS_MESSAGES.get(sw);
        if (message == null) {
            message = "";
        }
        return message;
    }

    public static String formatErrorWithStatus(String baseMessage, ResponseApdu response) {
        StatusWord sw = null;
        if (response != null) {
            sw = response.getStatus();
        }
        return buildErrorMessage(baseMessage, sw);
    }

    /**
     * Maps card status words (SW1, SW2) to Spanish messages; the lookup works on the StatusWord
     * instances used as keys.
     */
    public static Map buildStatusMessages() {
        Map messages = new Hashtable();

        messages.put(new StatusWord((byte) 0x62, (byte) 0x83), "El fichero seleccionado est\u00e1 invalidado");
        messages.put(new StatusWord((byte) 0x65, (byte) 0x81), "Fallo en la memoria");
        messages.put(new StatusWord((byte) 0x67, (byte) 0x00), "Longitud incorrecta");
        messages.put(new StatusWord((byte) 0x68, (byte) 0x82), "Securizaci\u00f3n de mensajes no soportada");
        messages.put(new StatusWord((byte) 0x69, (byte) 0x82), "Condiciones de seguridad no satisfechas");
        messages.put(new StatusWord((byte) 0x69, (byte) 0x83), "M\u00e9todo de autenticaci\u00f3n bloqueado");
        messages.put(new StatusWord((byte) 0x69, (byte) 0x84), "Dato referenciado inv\u00e1lido");
        messages.put(new StatusWord((byte) 0x69, (byte) 0x85), "Condiciones de uso no satisfechas");
        messages.put(new StatusWord((byte) 0x69, (byte) 0x86), "Comando no permitido (no existe ning\u00fan EF seleccionado)");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x80), "Par\u00e1metros incorrectos en el campo de datos");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x81), "Funci\u00f3n no soportada");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x82), "No se encuentra el fichero");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x83), "Registro no encontrado");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x84), "No hay suficiente espacio de memoria en el fichero");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x85), "La longitud de datos (LC) es incompatible con la estructura TLV");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x86), "Par\u00e1metros incorrectos en P1-P2");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x87), "La longitud de los datos es inconsistente con P1-P2");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x88), "Datos referenciados no encontrados");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x89), "El fichero ya existe");
        messages.put(new StatusWord((byte) 0x6A, (byte) 0x8A), "El nombre del DF ya existe");
        messages.put(new StatusWord((byte) 0x6B, (byte) 0x00), "Par\u00e1metro(s) incorrecto(s) P1-P2");
        messages.put(new StatusWord((byte) 0x6E, (byte) 0x00), "Clase no soportada");
        messages.put(new StatusWord((byte) 0x6D, (byte) 0x00), "Comando no permitido en la fase de vida actual");
        messages.put(new StatusWord((byte) 0x6F, (byte) 0x00), "Diagn\u00f3stico no preciso");

        return messages;
    }

    /**
     * Combines the caller's text with the status-word text: both empty gives "Error desconocido";
     * "Fallo" with a known status gives "Fallo: " plus that status text; status text alone is
     * returned with no separator. The separator is appended whenever the base text is non-empty,
     * so "Fallo" with no status text gives "Fallo: ".
     */
    public static String buildErrorMessage(String base, StatusWord sw) {
        String baseMessage = base;
        String statusMessage = getStatusMessage(sw);
        if (TextUtils.isEmpty(baseMessage) && TextUtils.isEmpty(statusMessage)) {
            return "Error desconocido";
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(baseMessage)) {
            builder.append(baseMessage);
        }
        if (!TextUtils.isEmpty(builder)) {
            builder.append(": ");
        }
        if (!TextUtils.isEmpty(statusMessage)) {
            builder.append(statusMessage);
        }
        return builder.toString();
    }

    /**
     * Returns null when the certificate lacks the extension; otherwise the first OCSP URL found
     * becomes the URI, and extractOcspUrl throws ApduException if there is none.
     */
    public static URI getOcspUri(X509Certificate cert) {
        URI uri = null;
        byte[] ocsp_ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (ocsp_ext != null) {
            // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so the
            // first parse unwraps it to raw bytes and the second parses the inner SEQUENCE into a
            // List.
            ocsp_ext = (byte[]) parseAsn1(ocsp_ext);
            List authority_information_access = (List) parseAsn1(ocsp_ext);
            uri = URI.create(ByteUtils.extractOcspUrl(authority_information_access));
        }
        return uri;
    }

    /**
     * Finds the first byte equal to tag from index 1 onward, cuts out that TLV, and returns its
     * value as text. A missing tag or a TLV running past the buffer gives "" rather than an
     * exception.
     */
    public static String readTaggedString(byte[] value, int tag) {
        if (value == null) {
            return "";
        }

        byte byteTag = (byte) tag;
        try {
            byte[] tlv = findTagBytes(byteTag, value, 1);
            // substring(2) drops the tag byte and a one-byte length; the String constructor uses
            // the platform default charset.
            return new String(tlv).substring(2);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Walks a SEQUENCE (tag 48) whose children must be an OCTET STRING (tag 4), an INTEGER (tag 2)
     * and then a tag -128 element, in that order; the OCTET STRING value is what the returned
     * ParsedSignature is built from.
     */
    public static ParsedSignature parseSignedBlock(DerParser p) {

        byte[] bytes = p.getValue();
        if (48 != p.getTag()) {
            throw new ApduException("Invalid type");
        }

        byte[] data = p.getValue();
        byte[] buffer = new byte[data.length];
        System.arraycopy(data, 0, buffer, 0, buffer.length);

        p = new DerParser(buffer);

        if (4 != p.getTag()) {
            throw new ApduException("Invalid type");
        }

        buffer = p.getValue();
        // offset accumulates each child's total length so every new DerParser starts at the next
        // sibling inside the sequence's value.
        int offset = p.getTotalLength();

        p = new DerParser(Arrays.copyOfRange(data, offset, data.length));

        if (2 != p.getTag()) {
            throw new ApduException("Invalid type");
        }

        offset += p.getTotalLength();
        p = new DerParser(Arrays.copyOfRange(data, offset, data.length));

        // -128 is the signed byte 0x80, a context-specific primitive tag with number zero.
        if (-128 != p.getTag()) {
            throw new ApduException("Invalid type");
        }

        processTrailer(bytes, offset, p);

        return new ParsedSignature(buffer);
    }

    /**
     * XORs x and y as unsigned big-endian numbers and returns exactly x.length bytes, because
     * toByteArray may add a sign byte or drop leading zeros.
     */
    public static byte[] xorPadded(byte[] x, byte[] y) {
        BigInteger a = new BigInteger(1, x);
        BigInteger b = new BigInteger(1, y);
        byte[] result = a.xor(b).toByteArray();

        byte[] buffer = new byte[x.length];
        // Longer results keep their rightmost bytes: x {0x80,0x01} XOR y {0x00,0x01} gives
        // {0x00,0x80,0x00}, trimmed to {0x80,0x00}; shorter results are left-padded with zeros:
        // {0x12,0x34} XOR {0x12,0x30} gives {0x04}, padded to {0x00,0x04}.
        if (result.length >= x.length) {
            System.arraycopy(result, (result.length - buffer.length), buffer, 0, buffer.length);
        } else {
            System.arraycopy(result, 0, buffer, (buffer.length - result.length), result.length);
        }

        return buffer;
    }

    public static int clearHighBit(int value) {
        return value & ~0x80;
    }

    public static boolean isHighBitSet(int value) {
        return (value & 0x80) != 0;
    }

    /**
     * Maps the signed byte to 0..255: b = -1 (0xFF) gives 127 + 128 = 255, and b = -128 gives 0 +
     * 128 = 128.
     */
    public static int toUnsignedInt(byte b) {
        if (b < 0) {
            return (Byte.MAX_VALUE & b) + 128;
        }

        return Byte.MAX_VALUE & b;
    }

    public static char toChar(byte b) {
        return (char) toUnsignedInt(b);
    }

    /**
     * Returns an empty array when len is 0 or the range passes the end; e.g. a 5-byte array with
     * from 3 and len 3 needs 6 bytes and gives an empty array. A negative from is not checked.
     */
    public static byte[] copyRange(byte[] data, int from, int len) {
        if (len == 0) {
            return new byte[0];
        }
        if (data.length < (from + len)) {
            return new byte[0];
        }

        return Arrays.copyOfRange(data, from, (from + len));
    }

    public static byte[] cloneBytes(byte[] src) {
        byte[] buffer = new byte[src.length];
        System.arraycopy(src, 0, buffer, 0, buffer.length);
        return buffer;
    }

    /**
     * Scans forward from offset for the first byte equal to tag and returns that whole TLV (tag,
     * length bytes and value), sized from readDerLength plus the header; throws
     * IllegalArgumentException when no byte matches.
     */
    public static byte[] findTagBytes(byte tag, byte[] bytes, int offset) {
        while (offset < bytes.length) {
            if (bytes[offset] == tag) {
                final byte[] cloned_bytes = cloneBytes(bytes);
                int seq_size = readDerLength(cloned_bytes, offset);

                // Header size follows the length form: 2 for short form, 3 after 0x81, 4 after
                // 0x82; e.g. 30 81 90 ... gives 0x90 = 144 content bytes plus 3, so 147 bytes are
                // copied.
                if (bytes[offset + 1] == (byte) 0x81) {
                    seq_size += 3;
                } else if (bytes[offset + 1] == (byte) 0x82) {
                    seq_size += 4;
                } else {
                    seq_size += 2;
                }

                byte[] ret = new byte[seq_size];
                System.arraycopy(bytes, offset, ret, 0, ret.length);

                return ret;
            }
            offset++;
        }

        throw new IllegalArgumentException("No ASN1 tag found on buffer");
    }

    /**
     * The first complete TLV of buffer (tag, length and value), read from its first byte.
     */
    public static byte[] readTlvContent(byte[] buffer) {
        return findTagBytes(buffer[0], buffer, 0);
    }

    /**
     * Like findTagBytes but for a two-byte tag whose first byte sits at offset or later; offset is
     * moved to the second tag byte so each step compares the pair ending there. Returns null
     * instead of throwing when nothing matches.
     */
    public static byte[] findShortTaggedBytes(short shortTag, byte[] bytes, int offset) {
        byte[] ret = null;
        offset++;

        while (offset < bytes.length) {
            int nextTag = (toUnsignedInt(bytes[offset - 1]) * 256) + toUnsignedInt(bytes[offset]);
            // The mask undoes sign extension of the short, so a tag such as (short) 0x9F20
            // compares as 0x9F20 instead of a negative int.
            if (nextTag == (shortTag & 0xFFFF)) {
                final byte[] cloned_bytes = cloneBytes(bytes);
                int seq_size = readDerLength(cloned_bytes, offset);

                // One more header byte than in findTagBytes for the second tag byte: bytes 5F 20
                // 03 41 42 43 searched for 0x5F20 from 0 give length 3 plus 3, copying all six
                // bytes from the first tag byte.
                if (bytes[offset + 1] == (byte) 0x81) {
                    seq_size += 4;
                } else if (bytes[offset + 1] == (byte) 0x82) {
                    seq_size += 5;
                } else {
                    seq_size += 3;
                }

                ret = new byte[seq_size];
                System.arraycopy(bytes, (offset - 1), ret, 0, ret.length);

                break;
            }
            offset++;
        }

        return ret;
    }

    /**
     * initPos is the tag position and the length starts at initPos + 1: short form gives the byte
     * itself, 0x81 one following byte, 0x82 two following bytes big-endian (0x82 0x01 0x2C gives
     * 300). Any other form, 0x80 and 0x83 or longer included, gives 0.
     */
    public static int readDerLength(byte[] der, int initPos) {
        final int bit8 = 127;

        if (toUnsignedInt(der[initPos + 1]) <= bit8) {
            return toUnsignedInt(der[initPos + 1]);
        } else if (toUnsignedInt(der[initPos + 1]) == (bit8 + 2)) {
            return toUnsignedInt(der[initPos + 2]);
        } else if (toUnsignedInt(der[initPos + 1]) == (bit8 + 3)) {
            return (256 * toUnsignedInt(der[initPos + 2])) + toUnsignedInt(der[initPos + 3]);
        } else {
            return 0;
        }
    }

    /**
     * Flattens Byte and byte[] arguments in order into one array; any other type, null included,
     * throws IllegalArgumentException.
     */
    public static byte[] concatElements(Object... elements) {
        if (elements == null || elements.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (Object value : elements) {
            if (value instanceof Byte) {
                output.write(((Byte) value).byteValue());
            } else if (value instanceof byte[]) {
                byte[] data = (byte[]) value;
                output.write(data, 0, data.length);
            } else {
                throw new IllegalArgumentException("Unknown element type in array");
            }
        }
        return output.toByteArray();
    }

    /**
     * DER-encodes the value types readAsn1Object produces; an Integer becomes its minimal
     * two's-complement bytes, so 128 is encoded from {0x00,0x80}. A null argument throws
     * NullPointerException at getClass.
     */
    public static byte[] toDerBytes(Object sf) {
        if (sf instanceof ObjectIdentifier) {
            return ((ObjectIdentifier) sf).getEncoded();
        } else if (sf instanceof Integer) {
            int intValue = (Integer) sf;
            return DerEncoder.encode(Asn1Tag.Integer, BigInteger.valueOf(intValue).toByteArray());
        } else if (sf instanceof byte[]) {
            return DerEncoder.encode(Asn1Tag.OctetString, (byte[]) sf);
        } else {
            throw new UnsupportedOperationException("Unknown class " + sf.getClass().getSimpleName());
        }
    }

    /**
     * Accepts only TlvItem and ObjectIdentifier, which carry their own encoding; any other value,
     * null included, throws.
     */
    public static byte[] getEncodedBytes(Object sf) {
        if (sf instanceof TlvItem) {
            return ((TlvItem) sf).getEncoded();
        } else if (sf instanceof ObjectIdentifier) {
            return ((ObjectIdentifier) sf).getEncoded();
        } else {
            throw new UnsupportedOperationException("Unknown class " + sf.getClass().getSimpleName());
        }
    }

    /**
     * Expects the uncompressed form 0x04 || X || Y with X and Y of equal length, e.g. 65 bytes
     * giving 32-byte coordinates read as unsigned big-endian and placed in the field of
     * curve.getQ(). Any other first byte throws, and an empty array fails on the index before that
     * check.
     */
    public static EcPoint decodeEcPoint(byte[] publicPoint, EcCurve curve) {
        byte[] x = new byte[(publicPoint.length - 1) / 2];
        byte[] y = new byte[(publicPoint.length - 1) / 2];

        if (publicPoint[0] == 0x04) {
            System.arraycopy(publicPoint, 1, x, 0, (publicPoint.length - 1) / 2);
            System.arraycopy(publicPoint, ((publicPoint.length - 1) / 2) + 1, y, 0, ((publicPoint.length - 1) / 2));

            FieldElement xe = new FieldElement(curve.getQ(), new BigInteger(1, x));
            FieldElement ye = new FieldElement(curve.getQ(), new BigInteger(1, y));
            return new EcPoint(curve, xe, ye);
        } else {
            throw new IllegalArgumentException("No uncompressed Point found!");
        }
    }

    /**
     * Removes the single sign byte that toByteArray adds to a positive value with its top bit set:
     * 255 gives {0x00,0xFF} and returns {0xFF}. Zero gives {0x00} and so returns an empty array.
     */
    public static byte[] toUnsignedBytes(BigInteger b) {
        byte[] signedBytes = b.toByteArray();
        byte[] res = signedBytes;

        if (signedBytes[0] == 0x00) {
            res = new byte[signedBytes.length - 1];
            System.arraycopy(signedBytes, 1, res, 0, res.length);
        }

        return res;
    }

    /**
     * Depth-first search of a parsed DER tree (raw bytes are parsed first) for an ObjectIdentifier
     * with the given dotted id, returning the element after it; anything other than a List gives
     * null.
     */
    public static Object findValueByOid(Object data, String oidToFind) {
        String oid;
        if (data instanceof byte[]) {
            data = parseAsn1((byte[]) data);
        }

        if (data == null) {
            return null;
        }

        if (!(data instanceof List)) {
            return null;
        }
        List _data = (List) data;
        int pos = 0;
        while (pos < _data.size()) {
            Object itemObj = _data.get(pos);
            if (itemObj instanceof ObjectIdentifier) {
                oid = ((ObjectIdentifier) itemObj).getId();
                if (oid.equals(oidToFind)) {
                    // The value is the sibling right after the OID; an OID that ends its list
                    // makes get throw IndexOutOfBoundsException.
                    pos++;
                    return _data.get(pos);
                }
            } else if (itemObj instanceof List) {
                Object itemObj_;
                itemObj_ = findValueByOid((List) itemObj, oidToFind);
                if (itemObj_ instanceof TlvItem) {
                    itemObj_ = ((TlvItem) itemObj_).getValue();
                    if (itemObj_ instanceof byte[]) {
                        return decodeUtf8((byte[]) itemObj_);
                    } else {
                        return itemObj_;
                    }
                } else if (itemObj_ != null) {
                    return itemObj_;
                }
            }
            pos++;
        }

        return null;
    }

    /**
     * Each element of data is expected to be a list of an OID and a tagged location; the first
     * whose OID matches and whose value is a TlvItem holding bytes is returned as a UTF-8 string.
     * Other shapes are skipped, and no match throws ApduException.
     */
    public static String extractOcspUrl(List data) {

        final String OID_AID_AD_OSCP = "1.3.6.1.5.5.7.48.1";

        Iterator ocsp_info = data.iterator();
        while (ocsp_info.hasNext()) {
            Object elementObj = ocsp_info.next();
            if (!(elementObj instanceof List)) {
                continue;
            }
            List list = (List) elementObj;
            elementObj = findValueByOid(list, OID_AID_AD_OSCP);
            if (!(elementObj instanceof TlvItem)) {
                continue;
            }
            elementObj = ((TlvItem) elementObj).getValue();
            if (!(elementObj instanceof byte[])) {
                continue;
            }
            return decodeUtf8((byte[]) elementObj);
        }
        throw new ApduException("OCSP url not found");
    }

    /**
     * Certificate parsing errors are rethrown unchecked through wrapException.
     */
    public static X509Certificate parseX509Certificate(byte[] x509_data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(x509_data));
        } catch (CertificateException e) {
            throw wrapException(e);
        }
    }

    /**
     * Same big-endian read as readUint16, narrowed to short, so 0xFF 0xFE gives -2.
     */
    public static short readInt16(byte[] buffer, int position) {
        return (short) readUint16(buffer, position);
    }

    /**
     * Big-endian unsigned read of two bytes at position and position + 1, e.g. 0xFF 0xFE gives
     * 65534.
     */
    public static int readUint16(byte[] buffer, int position) {
        return ((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xff);
    }
}
