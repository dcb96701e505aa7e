/*
 * Exposes one Android NdefRecord to scripts, returning raw fields as Int8Arrays and decoding Text
 * and URI records into strings and script objects. Text decoding reads the status byte that starts
 * the payload: its top bit picks UTF-16 over UTF-8, and its low six bits give the language-code
 * length. URI extraction goes through parseRecordUri, which handles URI, smart-poster,
 * external-type and absolute-URI records and returns null for the rest. getUri then splits the
 * result into its parts.
 */
package com.pelvera.android.nfc.runtimeobjects;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.annotations.ScriptAllowed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.nfc.NfcHelper;

import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
public final class NdefRecordWrapper {
    public final NdefRecord record;

    /**
     * Rejects a null record, so the accessors can call it without checks.
     */
    public NdefRecordWrapper(NdefRecord record) {
        this.record = record;

        if(record == null) {
            throw new IllegalArgumentException("NDEF record cannot be null");
        }
    }

    @ScriptAllowed
    public NativeInt8Array getId() {
        return JsConversions.bytesToInt8Array(record.getId());
    }

    @ScriptAllowed
    public String getLanguageCode() {
        byte[] payload = record.getPayload();
        // The language code is the bytes after the status byte, as many as its low six bits say.
        return NfcHelper.decodeLanguage(payload, 1, payload[0] & 0x3f);
    }

    @ScriptAllowed
    public NativeInt8Array getPayload() {
        return JsConversions.bytesToInt8Array(record.getPayload());
    }

    @ScriptAllowed
    public String getText() {
        byte[] payload = record.getPayload();

        if (payload == null || payload.length == 0) {
            return "";
        }

        byte status = payload[0];
        // For payload 02 'e' 'n' 'H' 'i', the status byte 0x02 gives a two-byte language code, so
        // the text starts at index 3 and is 2 bytes long.
        int languageCodeLength = status & 0x3F;

        // Bit 7 clear means UTF-8 and set means UTF-16.
        if ((status & 0x80) == 0) {
            return NfcHelper.decodeUtf8Text(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1);
        } else {
            return NfcHelper.decodeUtf16Text(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1);
        }
    }

    @ScriptAllowed
    public int getTnf() {
        return record.getTnf();
    }

    @ScriptAllowed
    public String getMimeType() {
        return record.toMimeType();
    }

    @ScriptAllowed
    public NativeInt8Array getType() {
        return JsConversions.bytesToInt8Array(record.getType());
    }

    /**
     * Throws when the record carries no URI. Missing parts become empty strings, except path,
     * which goes in as returned, and port, which is -1 when the URI has none. Query names map to
     * their values.
     */
    @ScriptAllowed
    public NativeObject getUri() {
        Uri uri = NdefRecordWrapper.toUri(this.record);

        if(uri == null) {
            throw new IllegalArgumentException("GetUri" + "():" + " No URI found");
        }

        NativeObject result = new NativeObject();

        ScriptUtils.putStringOrDefault(result, "uri", uri.toString(), "");
        ScriptUtils.putStringOrDefault(result, "scheme", uri.getScheme(), "");
        ScriptUtils.putStringOrDefault(result, "authority", uri.getAuthority(), "");
        ScriptUtils.putStringOrDefault(result, "host", uri.getHost(), "");
        ScriptUtils.putStringOrDefault(result, "fragment", uri.getFragment(), "");
        ScriptUtils.putString(result, "path", uri.getPath());

        ScriptUtils.putObject(result, "paths", JsConversions.listToScriptable(uri.getPathSegments()));

        ScriptUtils.putStringOrDefault(result, "userInfo", uri.getUserInfo(), "");
        ScriptUtils.putInt(result, "port", uri.getPort());

        NativeObject query = new NativeObject();

        // Opaque URIs such as mailto: get no query parsing, because getQueryParameterNames throws
        // for them, so their query object stays empty.
        for(String queryParameter : uri.isOpaque() ? Collections.<String>emptySet() : (Set<String>) getQueryParameterNames(uri)) {
            ScriptUtils.putString(query, queryParameter, uri.getQueryParameter(queryParameter));
        }

        ScriptUtils.putObject(result, "query", query);

        return result;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return record.toString();
    }

    public static Uri toUri(NdefRecord record) {
        return parseRecordUri(record, false);
    }

    /**
     * Lists the distinct query parameter names, decoded, in first-seen order. Each '&'-separated
     * part contributes the text before its first '=', or the whole part when it has none:
     * 'a=1&b&a=2' gives a and b.
     */
    public static Set getQueryParameterNames(Uri u) {
        if(u.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = u.getEncodedQuery();
        if(query == null) {
            return Collections.emptySet();
        }

        Set names = new LinkedHashSet();
        int start = 0;

        do {
            int next = query.indexOf('&', start);
            int end = next == -1?query.length():next;
            int separator = query.indexOf('=', start);

            // An '=' found only in a later part belongs to that part, so the name ends at the end
            // of the current part instead.
            if(separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));
            start = end + 1;
        } while(start < query.length());

        return Collections.unmodifiableSet(names);
    }

    /**
     * isInRecord is true for records nested inside a smart poster. It stops nested smart posters
     * from being opened again and makes nested external-type records yield nothing.
     */
    public static Uri parseRecordUri(NdefRecord record, boolean isInRecord) {
        short tnf = record.getTnf();
        byte[] type = record.getType();
        byte[] payload = record.getPayload();

        switch(tnf) {
            case NdefRecord.TNF_WELL_KNOWN: {
                // A smart poster's payload is itself an NDEF message, and its first sub-record
                // that yields a URI wins. A payload that does not parse falls through to null.
                if(Arrays.equals(type, NdefRecord.RTD_SMART_POSTER) && !isInRecord) {
                    try {
                        NdefMessage subMsg = new NdefMessage(payload);
                        NdefRecord[] subRecords = subMsg.getRecords();
                        for (NdefRecord subRecord : subRecords) {
                            Uri uri = parseRecordUri(subRecord, true);
                            if (uri != null) return uri;
                        }
                    } catch (FormatException e) {}
                } else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
                    Uri uri = parseUriRecord(record);
                    if (uri != null) return NfcHelper.normalizeUri(uri);
                }

                break;
            }
            case NdefRecord.TNF_EXTERNAL_TYPE: if (!isInRecord) {
                // An external-type record becomes a vnd.android.nfc URI built from its record
                // type.
                return Uri.parse("vnd.android.nfc://ext/" + NfcHelper.toExternalType(type));
            }

            break;

            case NdefRecord.TNF_ABSOLUTE_URI:
                // An absolute-URI record keeps its URI in the type field, not the payload.
                return NfcHelper.normalizeUri(Uri.parse(NfcHelper.decodeBytes(type)));

            default:
                return null;
        }

        return null;
    }

    /**
     * Decodes a URI record: the first payload byte indexes NfcHelper.uriPrefixes, and the rest is
     * appended as text, so code 3 followed by the byte 'x' gives uriPrefixes[3] + 'x'. Payloads
     * under two bytes and codes outside the table return null.
     */
    public static Uri parseUriRecord(NdefRecord record) {
        byte[] payload = record.getPayload();

        if (payload.length < 2) {
            return null;
        }

        // The byte is signed, so codes of 0x80 and above arrive negative and are rejected.
        int identifierCode = payload[0];
        if ((identifierCode < 0) || (identifierCode >= NfcHelper.uriPrefixes.length)) {
            return null;
        }

        String prefix = NfcHelper.uriPrefixes[identifierCode];
        String suffix = NfcHelper.decodeBytes(Arrays.copyOfRange(payload, 1, payload.length));

        return Uri.parse(prefix + suffix);
    }
}
