package app.nfc;

import android.content.Context;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.error.Throwables;
import app.javascript.JsConversions;
import app.nfc3.MifareKeys;
import app.nfc3.NtagInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared NFC helpers: tag technology checks, NDEF text/URI records, MIFARE Classic sectors,
 * Ultralight/NTAG pages and the callbacks that report a read or write to a script node.
 */
public abstract class NfcHelper {

    public static final String TAG = "XOneNFC";

    /**
     * URI identifier codes of the NFC Forum URI record type, indexed by the first payload byte.
     */
    public static final String[] uriPrefixes = new String[] {
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
            "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
            "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
            "urn:nfc:"
    };

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void writeBytes(ByteArrayOutputStream out, byte[] data) {
        out.write(data, 0, data.length);
    }

    public static void writeByte(ByteArrayOutputStream out, int value) {
        out.write(value);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null)
            return "";
        final char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(chars);
    }

    public static boolean hasTech(Tag tag, Class techClass) {
        final String[] techList = tag == null ? null : tag.getTechList();
        return techList != null && Arrays.asList(techList).contains(techClass.getName());
    }

    public static String describeTechs(Tag tag) {
        final String[] techList = tag == null ? null : tag.getTechList();
        return techList == null ? "" : TextUtils.join(", ", techList);
    }

    /**
     * Block entries such as "3(0,1)|hex" ask for the data as hex; any other entry reads text.
     */
    public static boolean isHexFormat(String entry) {
        if (TextUtils.isEmpty(entry))
            return false;
        final int pos = entry.lastIndexOf('|');
        return pos >= 0 && "hex".equalsIgnoreCase(entry.substring(pos + 1).trim());
    }

    /**
     * Authenticates with the Android default, MAD and NFC Forum keys A, in that order.
     */
    public static boolean authenticateDefault(MifareClassic mfc, int sector) throws IOException {
        return mfc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT)
                || mfc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY)
                || mfc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_NFC_FORUM);
    }

    /**
     * Reads the given blocks (relative to the sector) and joins them as hex or as trimmed text.
     */
    public static String readClassicSector(MifareClassic mfc, int sector, int[] blocks, boolean isHex, MifareKeys keys) throws IOException {
        final boolean auth = keys != null ? keys.authenticateSector(mfc, sector) : authenticateDefault(mfc, sector);
        if (!auth)
            throw new SecurityException("No valid keys found for Mifare Classic tag sector " + sector);
        final int firstBlock = mfc.sectorToBlock(sector);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int block : blocks) {
            if (!mfc.isConnected())
                throw new IllegalStateException("NFC disconnected");
            writeBytes(bos, mfc.readBlock(firstBlock + block));
        }
        return isHex ? bytesToHex(bos.toByteArray()) : bos.toString().trim();
    }

    /**
     * Maps the script names of getAvailableTechnologies back to the Android class names. Full
     * class names are returned as given.
     */
    public static String normalizeTechName(String name) {
        switch (name.toLowerCase(Locale.US)) {
            case "nfc_barcode":
                return "android.nfc.tech.NfcBarcode";
            case "ndef_formatable":
                return "android.nfc.tech.NdefFormatable";
            case "ndef":
                return "android.nfc.tech.Ndef";
            case "nfc_a":
                return "android.nfc.tech.NfcA";
            case "nfc_b":
                return "android.nfc.tech.NfcB";
            case "nfc_f":
                return "android.nfc.tech.NfcF";
            case "nfc_v":
                return "android.nfc.tech.NfcV";
            case "mifare_ultralight":
                return "android.nfc.tech.MifareUltralight";
            case "mifare_classic":
                return "android.nfc.tech.MifareClassic";
            case "iso_dep":
                return "android.nfc.tech.IsoDep";
            default:
                return name;
        }
    }

    // ---- NDEF records

    public static NdefMessage createNdefTextMessage(String text) {
        return new NdefMessage(NdefRecord.createTextRecord(null, text == null ? "" : text));
    }

    /**
     * A prefix given separately is put in front of the URI; createUri then picks the shortest
     * identifier code for the whole text.
     */
    public static NdefMessage createNdefUriMessage(String prefix, String uri) {
        if (uri == null)
            throw new IllegalArgumentException("Empty URI");
        return new NdefMessage(NdefRecord.createUri(TextUtils.isEmpty(prefix) ? uri : prefix + uri));
    }

    public static String decodeBytes(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String decodeLanguage(byte[] payload, int offset, int length) {
        return new String(payload, offset, length, StandardCharsets.US_ASCII);
    }

    public static String decodeUtf8Text(byte[] payload, int offset, int length) {
        return new String(payload, offset, length, StandardCharsets.UTF_8);
    }

    public static String decodeUtf16Text(byte[] payload, int offset, int length) {
        return new String(payload, offset, length, StandardCharsets.UTF_16);
    }

    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }

    public static String toExternalType(byte[] type) {
        return new String(type, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
    }

    /**
     * Text records give their text, URI records their URI and anything else the payload as
     * UTF-8.
     */
    public static String recordToString(NdefRecord record) {
        final byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0)
            return "";
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            final int languageCodeLength = payload[0] & 0x3F;
            final int length = payload.length - languageCodeLength - 1;
            return (payload[0] & 0x80) == 0
                    ? decodeUtf8Text(payload, languageCodeLength + 1, length)
                    : decodeUtf16Text(payload, languageCodeLength + 1, length);
        }
        final Uri uri = record.toUri();
        return uri != null ? uri.toString() : decodeBytes(payload);
    }

    public static List<String> recordsToStrings(NdefMessage message) {
        final List<String> data = new ArrayList<String>();
        if (message != null) {
            for (NdefRecord record : message.getRecords()) {
                if (record.getTnf() != NdefRecord.TNF_EMPTY)
                    data.add(recordToString(record));
            }
        }
        return data;
    }

    /**
     * Texts of the tag's NDEF message: the live message when connected, the cached one otherwise.
     */
    public static List<String> readNdefTextsFromNdef(Ndef ndef) {
        try {
            return recordsToStrings(ndef.isConnected() ? ndef.getNdefMessage() : ndef.getCachedNdefMessage());
        } catch (IOException | FormatException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * A formatable tag holds no NDEF message yet, so its hex id is the only data it gives.
     */
    public static List<String> readNdefTextsFromFormatable(NdefFormatable ndef) {
        final List<String> data = new ArrayList<String>();
        final Tag tag = ndef.getTag();
        if (tag != null && tag.getId() != null)
            data.add(bytesToHex(tag.getId()));
        return data;
    }

    public static List<String> readNdefTextsFromUltralight(MifareUltralight mifareUltralight, NtagInfo ntagInfo) {
        return recordsToStrings(readNdefMessageFromUltralight(mifareUltralight, ntagInfo));
    }

    // ---- Ultralight / NTAG pages

    /**
     * Reads the user pages and returns the message of the first NDEF TLV (type 0x03). An empty
     * TLV or a terminator before it gives null.
     */
    public static NdefMessage readNdefMessageFromUltralight(MifareUltralight mifareUltralight, NtagInfo ntagInfo) {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int page = ntagInfo.getHeaderSize(); page < ntagInfo.getDataEndOffset(); page += 4) {
                final byte[] pages = mifareUltralight.readPages(page);
                final int count = Math.min(4, ntagInfo.getDataEndOffset() - page);
                bos.write(pages, 0, count * 4);
            }
            final byte[] data = bos.toByteArray();
            int i = 0;
            while (i < data.length) {
                final int type = data[i++] & 0xFF;
                if (type == 0x00)
                    continue;
                if (type == 0xFE || i >= data.length)
                    return null;
                int length = data[i++] & 0xFF;
                if (length == 0xFF) {
                    length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    i += 2;
                }
                if (type == 0x03) {
                    if (length == 0)
                        return null;
                    return new NdefMessage(Arrays.copyOfRange(data, i, i + length));
                }
                i += length;
            }
            return null;
        } catch (IOException | FormatException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Writes the message as an NDEF TLV followed by the terminator TLV from the first user page.
     */
    public static void writeNdefToUltralight(String operation, MifareUltralight mifareUltralight, NdefMessage message) {
        final byte[] ndef = message.toByteArray();
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x03);
        if (ndef.length < 0xFF) {
            bos.write(ndef.length);
        } else {
            bos.write(0xFF);
            bos.write((ndef.length >> 8) & 0xFF);
            bos.write(ndef.length & 0xFF);
        }
        writeBytes(bos, ndef);
        bos.write(0xFE);
        final byte[] tlv = Arrays.copyOf(bos.toByteArray(), (bos.size() + 3) / 4 * 4);
        for (int i = 0; i < tlv.length; i += 4)
            writePage(operation, mifareUltralight, 4 + i / 4, Arrays.copyOfRange(tlv, i, i + 4));
    }

    public static void writePage(String operation, MifareUltralight mifareUltralight, int page, byte[] data) {
        if (page < 0)
            throw new IllegalArgumentException(operation + "(): Invalid page " + page);
        if (data == null || data.length != 4)
            throw new IllegalArgumentException(operation + "(): Data for page " + page + " must have a length of 4 bytes");
        try {
            mifareUltralight.writePage(page, data);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Writes 4 bytes of data to each page from startPage to endPage, both included.
     */
    public static void writePages(String operation, MifareUltralight mifareUltralight, int startPage, int endPage, byte[] data) {
        if (startPage < 0 || endPage < startPage)
            throw new IllegalArgumentException(operation + "(): Invalid page range " + startPage + " - " + endPage);
        final int count = endPage - startPage + 1;
        if (data == null || data.length != count * 4)
            throw new IllegalArgumentException(operation + "(): Data must have a length of " + (count * 4) + " bytes");
        for (int i = 0; i < count; i++)
            writePage(operation, mifareUltralight, startPage + i, Arrays.copyOfRange(data, i * 4, i * 4 + 4));
    }

    /**
     * ISO 15693 answer: flags byte first. With the error flag set the second byte is the error
     * code; otherwise the data after the flags is returned.
     */
    public static Object parseNfcVResponse(byte[] response) throws IOException {
        if (response == null || response.length == 0)
            throw new IOException("Empty response returned by tag");
        if ((response[0] & 0x01) != 0)
            throw new IOException("Tag returned error " + (response.length > 1 ? bytesToHex(new byte[] { response[1] }) : "?"));
        return JsConversions.bytesToInt8Array(Arrays.copyOfRange(response, 1, response.length));
    }

    // ---- callbacks to the script node

    public static void notifyReadSuccess(Context context, Tag tag, String callback, List data) {
        sendResult(context, tag, callback, "readerror", "", data);
    }

    public static void notifyReadError(Context context, Tag tag, String callback, Exception ex) {
        sendResult(context, tag, callback, "readerror", errorText(ex), null);
    }

    public static void notifyWriteSuccess(ActivityHost2 host, Tag tag, String callback) {
        sendResult(host.getApplicationContext(), tag, callback, "writeerror", "", null);
    }

    public static void notifyWriteError(ActivityHost2 host, Tag tag, String callback, Exception ex) {
        sendResult(host.getApplicationContext(), tag, callback, "writeerror", errorText(ex), null);
    }

    public static String errorText(Exception ex) {
        return TextUtils.isEmpty(ex.getMessage()) ? ex.getClass().getSimpleName() : ex.getMessage();
    }

    /**
     * Posts message 2022 to the app's main handler, as XoneNFCDriverActivity does: the node to
     * run, the error text under the type key (empty on success), the hex tag id and the data.
     */
    public static void sendResult(Context context, Tag tag, String callback, String type, String error, List data) {
        final Object app = context.getApplicationContext();
        if (!(app instanceof AppContext))
            return;
        final Handler handler = ((AppContext) app).getMainHandler();
        if (handler == null)
            return;
        final Bundle bundle = new Bundle();
        bundle.putString("nodename", callback);
        if (data == null) {
            bundle.putStringArray("params", new String[] { type, "id" });
        } else {
            final ArrayList<String> list = new ArrayList<String>();
            for (Object item : data)
                list.add(String.valueOf(item));
            bundle.putStringArray("params", new String[] { type, "id", "data" });
            bundle.putStringArrayList("data", list);
        }
        bundle.putString(type, error);
        bundle.putString("id", bytesToHex(tag == null ? null : tag.getId()));
        final Message msg = handler.obtainMessage();
        msg.what = 2022;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
