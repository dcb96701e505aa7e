/*
 * Drives a contactless EMV read over one IsoDep connection and turns the card's replies into a
 * ScriptEmvCard. readCard runs the exchange in a fixed order: SELECT of PSE and PPSE, choice of an
 * AID from a reply that carries one, SELECT of that AID, GET PROCESSING OPTIONS built from the
 * PDOL, one READ RECORD per record listed in the AFL, and a GENERATE AC when a CDOL1 was found.
 * Replies are checked for status 90 00 and searched byte by byte for tags with findTlvValue, while
 * the builder methods assemble each APDU in a ByteArrayOutputStream. The connection is closed at
 * the end whether the read succeeds or throws.
 */
package com.pelvera.android.nfc.emv;

import common.KeyValuePair;

import android.nfc.tech.IsoDep;
import android.text.TextUtils;
import android.util.Log;

import app.error.Throwables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import selection.AidSelectionResult;

/**
 * Reads the AID, label, PAN, card holder name and expiration date of an EMV
 * contactless card through an ISO-DEP tag.
 */
public final class EmvCardReader {
    public static final byte[] emptyTagB = {};
    public static final byte[] emptyTagC = {};
    /**
     * SELECT by name (00 A4 04 00) with Lc 0x0E for the 14-byte name "1PAY.SYS.DDF01" and a
     * trailing Le of 00; readCard sends it as the PSE selection.
     */
    public static final byte[] emptyTagD = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, '1', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};
    /**
     * Same command for "2PAY.SYS.DDF01", sent by readCard as the PPSE selection; its reply is only
     * used when the PSE reply yields no AID.
     */
    public static final byte[] emptyTagE = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};

    /**
     * CLA and INS of GENERATE AC; buildGenerateAcCommand appends P1, P2, Lc, the data and Le.
     */
    public static final byte[] generateAcHeader = {(byte) 0x80, (byte) 0xAE};
    /**
     * CLA and INS of READ RECORD; parseAflRecords appends the record number, the SFI byte and Le
     * to it.
     */
    public static final byte[] readRecordHeader = new byte[]{(byte) 0x00, (byte) 0xB2};
    /**
     * Tags searched for with findTlvValue or the AID scans; each two-byte tag here starts with a
     * byte whose low five bits are all set.
     */
    public static final byte[] aidTag = {0x4f};
    public static final byte[] pdolTag = {(byte) 0x9f, 0x38};
    public static final byte[] cdol1Tag = {(byte) 0x8c};
    public static final byte[] cdol2Tag = {(byte) 0x8d};
    public static final byte[] responseTemplateTag = {0x77};
    public static final byte[] responseFormat1Tag = {(byte) 0x80};
    public static final byte[] aflTag = {(byte) 0x94};
    public static final byte[] labelTag = {0x50};
    public static final byte[] panTag = new byte[]{(byte) 0x5a};
    public static final byte[] cardHolderNameTag = new byte[]{(byte) 0x5f, (byte) 0x20};
    public static final byte[] expirationDateTag = new byte[]{(byte) 0x5f, (byte) 0x24};

    /**
     * Terminal data tags that buildGpoData and buildCdolData recognise in a PDOL or CDOL and fill
     * with a value; any other requested tag is sent as zeros.
     */
    public static final byte[] terminalTransactionQualifiersTag = {(byte) 0x9f, 0x66};
    public static final byte[] amountAuthorisedTag = {(byte) 0x9f, 0x02};
    public static final byte[] amountOtherTag = {(byte) 0x9f, 0x03};
    public static final byte[] terminalCountryTag = {(byte) 0x9f, 0x1a};
    public static final byte[] currencyCodeTag = {(byte) 0x5f, 0x2a};
    public static final byte[] terminalVerificationResultsTag = {(byte) 0x95};
    public static final byte[] transactionDateTag = {(byte) 0x9a};
    public static final byte[] transactionTypeTag = {(byte) 0x9c};
    public static final byte[] transactionTimeTag = {(byte) 0x9f, 0x21};
    public static final byte[] unpredictableNumberTag = {(byte) 0x9f, 0x37};

    /**
     * TTQ tag followed by length 04, the byte sequence of a four-byte TTQ entry inside a DOL; one
     * of the patterns containsRestrictedTag looks for.
     */
    public static final byte[] terminalTransactionQualifiersPrefix = {
            terminalTransactionQualifiersTag[0],
            terminalTransactionQualifiersTag[1],
            (byte) 0x04
    };
    public static final byte[] emptyTagC2 = {};
    public static final byte[] emptyTagD2 = {};
    public static final byte[] emptyTagE2 = {};
    public static final byte[] emptyTagF = {};
    /**
     * Two-byte patterns matched as hex text by containsRestrictedTag; no other method in the class
     * reads them.
     */
    public static final byte[] amountAuthorisedTagShort = {(byte) 0x95, (byte) 0x05};
    public static final byte[] transactionDateTagShort = {(byte) 0x9a, (byte) 0x03};
    public static final byte[] transactionTypeTagShort = {(byte) 0x9c, (byte) 0x01};
    public static final byte[] emptyTagJ = {};
    public static final byte[] emptyTagK = {};
    public static final byte[] emptyTagL = {};
    /**
     * Connection used by every transceive; readCard connects it at the start and closes it in its
     * finally block.
     */
    public final IsoDep isoDep;

    /**
     * Rejects a null tag up front so transceive needs no null check of its own.
     */
    public EmvCardReader(final IsoDep isoDep) {
        if (isoDep == null) {
            throw new IllegalArgumentException("Empty ISO-DEP tag argument");
        }

        this.isoDep = isoDep;
    }

    /**
     * Writes at verbose level under the log tag "EmvReader"; null or empty messages are dropped.
     */
    public final void log(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.v("EmvReader", message);
    }

    /**
     * Runs the full read and returns the card data. A rejected SELECT, GPO or GENERATE AC, a
     * missing AFL, an empty AFL or an unparseable expiry date all end in the catch block below,
     * while failed READ RECORD replies are only skipped.
     */
    public ScriptEmvCard readCard() {
        try {
            // The tag must be connected before the first transceive; the finally block closes it
            // again.
            isoDep.connect();
            byte[] response;
            byte[] command;

            // Both PSE and PPSE are always selected; selectApplication needs at least one 90 00
            // reply and prefers an AID found in the PSE reply.
            final byte[] pse = transceive(emptyTagD);
            final byte[] ppse = transceive(emptyTagE);
            final AidSelectionResult appToUseOnCardAid = selectApplication(pse, ppse);
            // SELECT of the chosen AID; its reply supplies the label and the PDOL.
            command = buildSelectCommand(appToUseOnCardAid);
            response = transceive(command);
            // A null reply or a status word other than 90 00 stops the read; passing this check
            // also guarantees the two bytes findTlvValue requires.
            if (response == null) {
                throw new IllegalStateException("");
            }
            if (!isSuccessResponse(response)) {
                throw new IllegalStateException("");
            }

            String label = null;

            final byte[] labelRaw = findTlvValue(response, labelTag);

            if (labelRaw != null) {
                // The label goes through its hex form so each byte, 0 to 255, becomes the char
                // with that code.
                label = hexToText(bytesToHex(labelRaw));
            }

            final byte[] pdol = findTlvValue(response, pdolTag);
            byte[] pdolArg = null;

            // The PDOL is passed to buildGpoData only when hasAuthenticationData accepts it;
            // otherwise the GPO data is just 83 00.
            if (hasAuthenticationData(pdol, pdolTag)) {
                pdolArg = pdol;
            }

            // GET PROCESSING OPTIONS carrying the 83-tagged PDOL data.
            command = buildCommandBody(buildGpoData(pdolArg));
            response = transceive(command);

            if (response == null) {
                throw new IllegalStateException("");
            }
            if (!isSuccessResponse(response)) {
                throw new IllegalStateException("");
            }

            byte[] panValue = null;
            byte[] cardHolderNameValue = null;
            String cardHolderName = null;
            byte[] expirationDateValue = null;

            // When the selection result says the card data sits in the GPO reply, PAN, name and
            // expiry are taken from it; the record loop below then only fills values that are
            // still null.
            if (appToUseOnCardAid.hasCardDataInGpo()) {
                panValue = findTlvValue(response, panTag);
                cardHolderNameValue = findTlvValue(response, cardHolderNameTag);
                cardHolderName = bytesToText(cardHolderNameValue);
                expirationDateValue = findTlvValue(response, expirationDateTag);
            }

            byte[] afl = null;
            // Format 2 replies start with template 77 and hold the AFL as tag 94; format 1 replies
            // start with 80. Example of format 1: 80 0A, two AIP bytes, eight AFL bytes;
            // response[1] is 10, so the AFL is bytes 4 up to 12, two 4-byte entries.
            if (response[0] == responseTemplateTag[0]) {
                final byte[] responseTemplate = findTlvValue(response, responseTemplateTag);
                if (responseTemplate != null) {
                    // The AFL is searched in the whole reply, not just inside the 77 template
                    // value.
                    afl = findTlvValue(response, aflTag);
                }
            } else if (response[0] == responseFormat1Tag[0]) {
                // Format 1: the template holds the two AIP bytes, then the AFL
                afl = Arrays.copyOfRange(response, 4, 2 + (response[1] & 0xFF));
            }

            // Without an AFL there are no records to read, so the read stops here.
            if (afl == null) {
                throw new IllegalStateException("");
            }

            // One READ RECORD command for each record in every AFL range.
            final List<byte[]> aflRecords = parseAflRecords(afl);

            if (aflRecords.isEmpty()) {
                throw new IllegalStateException("No AFL data records");
            }

            byte[] cdol1Value = null;
            byte[] cdol2Value = null;

            // Records are read in AFL order; a null or non-90 00 reply is skipped rather than
            // stopping the read, and for each value the first record that holds it wins.
            for (byte[] commandRecord : aflRecords) {
                if (commandRecord == null) {
                    continue;
                }

                response = transceive(commandRecord);
                if (response == null || !isSuccessResponse(response)) {
                    continue;
                }

                //have objects been found
                if (cdol1Value == null) {
                    final byte[] cdol1 = findTlvValue(response, cdol1Tag);

                    if (hasAuthenticationData(cdol1, cdol1Tag)) {
                        cdol1Value = cdol1;
                    }
                }

                if (cdol2Value == null) {
                    final byte[] cdol2 = findTlvValue(response, cdol2Tag);

                    if (hasAuthenticationData(cdol2, cdol2Tag)) {
                        cdol2Value = cdol2;
                    }
                }

                //or maybe card data was found
                if (panValue == null) {
                    panValue = findTlvValue(response, panTag);
                }
                if (cardHolderNameValue == null) {
                    cardHolderNameValue = findTlvValue(response, cardHolderNameTag);
                    cardHolderName = bytesToText(cardHolderNameValue);
                }
                if (expirationDateValue == null) {
                    expirationDateValue = findTlvValue(response, expirationDateTag);
                }
            }

            // Generate AC only when a CDOL1 was found
            if (cdol1Value != null) {
                // GENERATE AC built from the CDOL1 data; only its status word is checked, and a
                // null or non-90 00 reply ends the read.
                command = buildGenerateAcCommand(buildCdolData(cdol1Value));
                response = transceive(command);

                if (!isSuccessResponse(response)) {
                    throw new IllegalStateException("GAC failed");
                }
            }

            String aid = bytesToHex(appToUseOnCardAid.getAid());
            // A PAN found nowhere becomes an empty string; otherwise each byte becomes two
            // upper-case hex digits.
            String pan = (panValue == null) ? "" : bytesToHex(panValue);
            Date expirationDate = null;
            if (expirationDateValue != null) {
                // The expiry bytes are treated as BCD: their hex text is six digits parsed as
                // yyMMdd, and text that does not parse is rethrown as IllegalArgumentException,
                // which the outer catch then handles.
                final String expirationDateString = bytesToHex(expirationDateValue);

                final DateFormat format = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                try {
                    expirationDate = format.parse(expirationDateString);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            return new ScriptEmvCard.ScriptEmvCardBuilder()
                    .setAid(aid)
                    .setLabel(label)
                    .setPan(pan)
                    .setCardHolderName(cardHolderName)
                    .setExpirationDate(expirationDate)
                    .build();
        } catch (Exception ex) {
            // Every exception from the block, including the IllegalStateExceptions thrown above,
            // goes to Throwables.propagate and whatever it returns is thrown.
            throw Throwables.propagate(ex);
        } finally {
            // Runs after success and failure alike, so the tag is closed, or its close failure
            // printed, in every case.
            closeQuietly(isoDep);
        }
    }

    /**
     * Closes without throwing: null is ignored and an IOException is printed. The byte-array
     * streams passed here still work after close, because closing a ByteArrayInputStream or
     * ByteArrayOutputStream has no effect.
     */
    public final void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws if neither reply ended in 90 00, tries the PSE reply first and the PPSE reply second,
     * and throws when neither yields a 4F entry.
     */
    public final AidSelectionResult selectApplication(final byte[] pseResponse, final byte[] ppseResponse) {
        final boolean pseSucceeded = isSuccessResponse(pseResponse);
        final boolean ppseSucceeded = isSuccessResponse(ppseResponse);

        if (!pseSucceeded && !ppseSucceeded) {
            throw new IllegalStateException("PSE and PPSE not OK, cannot read AID");
        }

        AidSelectionResult aid = null;

        // PSE first, PPSE as fallback
        if (pseSucceeded) {
            aid = findAidInPse(pseResponse);

            if (aid != null) {
                return aid;
            }
        }

        if (ppseSucceeded) {
            aid = findAidInPpse(ppseResponse);

            if (aid != null) {
                return aid;
            }
        }

        throw new IllegalStateException("Empty AID value");
    }

    /**
     * Null counts as failure; a non-null reply shorter than two bytes makes getStatusWord throw.
     */
    public final boolean isSuccessResponse(final byte[] response) {
        if (response == null) {
            return false;
        }

        // Status word 90 00 means success
        return Arrays.equals(getStatusWord(response), new byte[]{(byte) 0x90, 0x00});
    }

    /**
     * Example: a reply ending in 6A 82 gives {6A, 82}, which isSuccessResponse rejects.
     */
    public final byte[] getStatusWord(final byte[] response) {
        if (response.length < 2) {
            // A response must end with the two status bytes
            throw new IllegalArgumentException("Invalid response bytes");
        }

        return Arrays.copyOfRange(response, response.length - 2, response.length);
    }

    /**
     * Scans the reply one byte at a time for tag 4F and returns the first AID whose length fits in
     * the remaining bytes; a zero length or a length past the end skips that match, and null means
     * no AID was found.
     */
    public final AidSelectionResult findAidInPse(final byte[] pseResponse) {
        if (pseResponse.length < 2) {
            throw new IllegalStateException("PSE response length is smaller than 2");
        }

        final ByteArrayInputStream stream = new ByteArrayInputStream(pseResponse);
        byte[] aidData;
        byte[] lastBytes = new byte[aidTag.length];

        int position = 0;
        while (stream.read() != -1) {
            position += 1;

            if (position >= aidTag.length) {
                // Window of the last aidTag.length bytes read; with the one-byte 4F tag it is just
                // the byte before position.
                lastBytes = Arrays.copyOfRange(pseResponse, position - aidTag.length, position);
            }

            if (!Arrays.equals(aidTag, lastBytes)) {
                continue;
            }

            // The byte after the tag is taken as the AID length, 0 to 255; -1 means the reply
            // ended right after the tag.
            final int bytesToLoad = stream.read();
            position += 1;

            if (bytesToLoad > stream.available() || bytesToLoad == -1) {
                continue;
            }

            aidData = new byte[bytesToLoad];
            if (stream.read(aidData, 0, bytesToLoad) == 0) {
                continue;
            }

            if (Arrays.equals(aidData, emptyTagB)) {
                return new AidSelectionResult(aidData, true);
            }
            if (Arrays.equals(aidData, emptyTagC)) {
                return new AidSelectionResult(aidData, true);
            }

            return new AidSelectionResult(aidData, false);
        }

        return null;
    }

    /**
     * Same 4F scan as findAidInPse, applied to the PPSE reply.
     */
    public final AidSelectionResult findAidInPpse(final byte[] ppseResponse) {
        final ByteArrayInputStream stream = new ByteArrayInputStream(ppseResponse);

        if (ppseResponse.length < 2) {
            throw new IllegalStateException("PPSE response length is smaller than 2");
        }

        byte[] aidData;
        byte[] lastBytes = new byte[aidTag.length];

        int position = 0;
        while (stream.read() != -1) {
            position += 1;

            if (position >= aidTag.length) {
                lastBytes = Arrays.copyOfRange(ppseResponse, position - aidTag.length, position);
            }

            if (!Arrays.equals(aidTag, lastBytes)) {
                continue;
            }

            final int bytesToLoad = stream.read();
            position += 1;

            if (bytesToLoad > stream.available() || bytesToLoad == -1) {
                continue;
            }

            aidData = new byte[bytesToLoad];
            if (stream.read(aidData, 0, bytesToLoad) == 0) {
                continue;
            }

            if (Arrays.equals(aidData, emptyTagB)) {
                return new AidSelectionResult(aidData, true);
            }
            if (Arrays.equals(aidData, emptyTagC)) {
                return new AidSelectionResult(aidData, true);
            }

            return new AidSelectionResult(aidData, false);
        }

        return null;
    }

    /**
     * Returns the value of the last occurrence of tag in response, or null. The scan keeps a
     * window of the last tag.length bytes read; on a match the next byte is the length and that
     * many bytes are read as the value, so scanning resumes after it. Example: tag 50 in 6F 07 50
     * 05 41 42 43 44 45 90 00 matches at byte 2, reads length 5 and returns 41 42 43 44 45.
     */
    public final byte[] findTlvValue(final byte[] response, final byte[] tag) {
        // Replies are expected to carry at least the two status bytes.
        if (response.length < 2) {
            throw new IllegalArgumentException("Cannot preform TLV byte array stream actions, available bytes < 2; Length is " + response.length);
        }

        final ByteArrayInputStream stream = new ByteArrayInputStream(response);

        byte[] lastTag = new byte[tag.length];
        int position = 0;
        byte[] data = null;

        // The last match found in the response wins
        while (stream.read() != -1) {
            position += 1;

            if (position >= tag.length) {
                lastTag = Arrays.copyOfRange(response, position - tag.length, position);
            }

            if (!Arrays.equals(tag, lastTag)) {
                continue;
            }
            final int length = stream.read();
            position += 1;

            // A length running past the end is ignored and scanning goes on with the next byte; a
            // zero length is skipped by the read check below.
            if (length > stream.available() || length == -1) {
                continue;
            }

            byte[] tmp = new byte[length];
            if (stream.read(tmp, 0, length) == 0) {
                continue;
            }
            // Keeps position in step with the stream so the next window is copied from the right
            // offset.
            position += length;

            if (bytesToHex(response).contains(bytesToHex(tmp))) {
                data = tmp;
            }
        }

        closeQuietly(stream);

        return data;
    }

    /**
     * Turns the AFL into READ RECORD commands. Each 4-byte entry gives the SFI in the upper five
     * bits of byte 0, then the first and last record number; each command is 00 B2, record number,
     * SFI<<3 | 04, Le 00, where 04 in P2 marks P1 as a record number. Example: entry 08 01 03 00
     * gives SFI 1 and commands 00 B2 01 0C 00, 00 B2 02 0C 00 and 00 B2 03 0C 00. Bytes past the
     * last full entry are ignored.
     */
    public final List<byte[]> parseAflRecords(final byte[] afl) {
        log("AFL Data Length: " + afl.length);
        if (afl.length < 4) {
            throw new IllegalArgumentException("Cannot perform AFL data byte array actions, available bytes < 4; Length is " + afl.length);
        }

        final List<byte[]> records = new ArrayList<>();

        // Each AFL entry takes 4 bytes: SFI, first record, last record, offline records
        final int aflRecords = afl.length / 4;

        for (int currentIndex = 0; currentIndex < aflRecords; currentIndex++) {
            final int firstRecord = afl[(currentIndex * 4) + 1];
            final int lastRecord = afl[(currentIndex * 4) + 2];

            for (int currentRecord = firstRecord; currentRecord <= lastRecord; currentRecord++) {
                // Shifting right then left by three keeps only the top five bits of byte 0, also
                // for a negative signed byte: 0xF0 gives P2 0xF4.
                final int currentSfi = afl[currentIndex * 4] >> 3;

                final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                writeBytes(stream, readRecordHeader);
                writeBytes(stream, new byte[]{(byte) currentRecord, (byte) ((currentSfi << 3) | 0x04)});
                writeBytes(stream, new byte[]{0x00});

                closeQuietly(stream);

                //Add the resulting byte array stream into the result list as a byte array
                records.add(stream.toByteArray());
            }
        }

        return records;
    }

    /**
     * Returns true at the first tag, no longer than parent, whose hex text occurs anywhere in
     * parentHex, which callers pass as the hex of parent; null varargs give false.
     */
    public final boolean containsAnyTag(final byte[] parent, final String parentHex, final byte[]... tags) {
        if (tags == null) {
            return false;
        }

        boolean has = false;

        for (byte[] tag : tags) {
            if (parent.length >= tag.length) {
                //Should find tag's hex if it's inside parent
                if (parentHex.contains(bytesToHex(tag))) {
                    has = true;
                    break;
                }
            }
        }

        return has;
    }

    /**
     * Only the PDOL, CDOL1 and CDOL2 tags are checked, all through containsRestrictedTag; a null
     * list or any other tag gives false.
     */
    public final boolean hasAuthenticationData(final byte[] array, final byte[] tag) {
        if (array == null) {
            return false;
        }

        if (Arrays.equals(pdolTag, tag)) {
            return containsRestrictedTag(array);
        }

        if (Arrays.equals(cdol1Tag, tag)) {
            return containsRestrictedTag(array);
        }

        if (Arrays.equals(cdol2Tag, tag)) {
            return containsRestrictedTag(array);
        }

        return false;
    }

    /**
     * Searches the DOL's hex text for the TTQ prefix 9F 66 04 and the other listed patterns.
     */
    public final boolean containsRestrictedTag(final byte[] array) {
        String arrayHex = bytesToHex(array);

        return containsAnyTag(
                array,
                arrayHex,
                terminalTransactionQualifiersPrefix,
                emptyTagC2,
                emptyTagD2,
                emptyTagE2,
                emptyTagF,
                amountAuthorisedTagShort,
                transactionDateTagShort,
                transactionTypeTagShort,
                emptyTagJ,
                emptyTagK,
                emptyTagL
        );
    }

    /*
     * AID selection command
     * */
    public final byte[] buildSelectCommand(final AidSelectionResult aid) {
        byte[] data = aid.getAid();

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            // SELECT by name: 00 A4 04 00, Lc equal to the AID length, the AID, then Le 00; a
            // 7-byte AID gives a 13-byte command.
            writeBytes(stream, new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) data.length});
            writeBytes(stream, data);
            writeBytes(stream, new byte[]{0x00});
            return stream.toByteArray();
        } finally {
            closeQuietly(stream);
        }
    }

    /*
     * Data for the GET PROCESSING OPTIONS command, built from the PDOL
     * */
    public final byte[] buildGpoData(final byte[] tags) {
        // Parses the PDOL into (tag, length) pairs: a tag takes two bytes when the first has its
        // low five bits all set, else one, and the byte after it is the length.
        final List<KeyValuePair<byte[], Integer>> parsedTags = new ArrayList<>();
        int totalTagLengths = 0;
        if (tags != null) {
            for (int index = 0; index < tags.length; ) {
                int i = (tags[index] & 0x1F) == 0x1F ? 2 : 1; //2 for TAGs that have the next byte too, otherwise always 1
                //Get the current tag as a byte array
                final byte[] actualTag = new byte[i];
                //First tag byte goes directly to the first tag
                actualTag[0] = tags[index++];
                //Other tag bits if present
                for (int bit = 1; bit < i; bit++) {
                    actualTag[bit] = tags[index++];
                }
                //Get the TAG length as the next tag byte -> Integer
                int tagLength = tags[index++];

                parsedTags.add(new KeyValuePair<>(actualTag, tagLength));
            }

            for (KeyValuePair<byte[], Integer> parsedTag : parsedTags) {
                final Integer tagLength = parsedTag.value;

                if (tagLength == null) {
                    throw new NullPointerException("Empty TLV length object");
                }

                totalTagLengths += tagLength;
            }
        }


        final ByteArrayOutputStream gpoTlvLengthStream = new ByteArrayOutputStream();

        //convert totalTagLength number to byte
        byte[] gpoTlvLengthBytes = new byte[]{(byte) 0x83, (byte) totalTagLengths};
        // The data starts with tag 83 and the sum of all requested lengths, then one value per
        // PDOL entry in PDOL order. Example: PDOL 9F 66 04 9F 02 06 gives 83 0A, then TTQ 20 00 00
        // 00, then six zero bytes for the amount.
        writeBytes(gpoTlvLengthStream, gpoTlvLengthBytes);

        if (tags == null) {
            // Without a PDOL the data is just 83 00.
            return gpoTlvLengthStream.toByteArray();
        }
        for (KeyValuePair<byte[], Integer> parsedTag : parsedTags) {
            final byte[] tag = parsedTag.key;
            final Integer tagLength = parsedTag.value;

            if (tagLength == null) {
                throw new NullPointerException("Empty TLV length object");
            }

            final byte[] data = new byte[tagLength];

            byte[] cdolData = null;

            final Date now = new Date();
            if (Arrays.equals(tag, terminalTransactionQualifiersTag)) {
                // Terminal Transaction Qualifiers: only bit 0x20 of the first byte set
                byte[] ttqValue = new byte[4];
                ttqValue[0] |= (byte) 0x20;
                cdolData = Arrays.copyOf(ttqValue, 4);
            } else if (Arrays.equals(tag, amountAuthorisedTag)) {
                cdolData = new byte[tagLength];
            } else if (Arrays.equals(tag, amountOtherTag)) {
                cdolData = new byte[tagLength];
            } else if (Arrays.equals(tag, terminalCountryTag)) {
                byte[] terminalCountryCode = new byte[]{0x01, 0x00};
                cdolData = terminalCountryCode;
            } else if (Arrays.equals(tag, currencyCodeTag)) {
                //transaction currency - see ISO 4217
                byte[] currencyCode = new byte[]{(byte) 0x09, (byte) 0x75};
                cdolData = currencyCode;
            } else if (Arrays.equals(tag, terminalVerificationResultsTag)) {
                cdolData = new byte[tagLength];
            } else if (Arrays.equals(tag, transactionDateTag)) {
                final DateFormat df = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                String date = df.format(now);
                // The yyMMdd digits are packed two per byte, so each byte's hex shows two of the
                // date digits.
                cdolData = hexToBytes(date);
            } else if (Arrays.equals(tag, transactionTypeTag)) {
                byte[] transactionType = new byte[]{0x00};
                cdolData = transactionType;
            } else if (Arrays.equals(tag, transactionTimeTag)) {
                final DateFormat df = new SimpleDateFormat("HHmmss", Locale.getDefault());
                String time = df.format(now);
                // Time packed the same way: "093015" becomes 09 30 15.
                cdolData = hexToBytes(time);
            } else if (Arrays.equals(tag, unpredictableNumberTag)) {
                SecureRandom random = new SecureRandom();
                // Fresh random bytes of exactly the requested length.
                byte[] secureBuffer = new byte[tagLength];
                random.nextBytes(secureBuffer);
                cdolData = secureBuffer;
            }

            if (cdolData != null) {
                // Copies at most the requested length; a shorter value leaves zeros after it, and
                // unrecognised tags stay all zeros.
                System.arraycopy(cdolData, 0, data, 0, Math.min(cdolData.length, data.length));
            }
            writeBytes(gpoTlvLengthStream, data);
        }

        return gpoTlvLengthStream.toByteArray();
    }

    /**
     * Builds the GENERATE AC data from a CDOL with the same tag parsing and value rules as
     * buildGpoData, but without the 83 tag and length in front; the result is the values
     * concatenated in CDOL order.
     */
    public final byte[] buildCdolData(final byte[] tags) {
        final List<KeyValuePair<byte[], Integer>> parsedTags = new ArrayList<>();

        for (int index = 0; index < tags.length; ) {
            //Try to parse the TAG and Length byte values from TAGs
            //representing them 0x00 - 0xFF

            int i = (tags[index] & 0x1F) == 0x1F ? 2 : 1; //2 for TAGs that have the next byte too, otherwise always 1

            //Get the current tag as a byte array
            final byte[] actualTag = new byte[i];
            //First tag byte goes directly
            actualTag[0] = tags[index++];
            //Other tag bits if present
            for (int bit = 1; bit < i; bit++) {
                actualTag[bit] = tags[index++];
            }
            //Get the TAG length as the next tag byte
            int tagLength = tags[index++];

            final KeyValuePair<byte[], Integer> tag = new KeyValuePair<>(actualTag, tagLength);

            parsedTags.add(tag);

            if (tag.key == null) {
                throw new NullPointerException("Empty first object");
            }
        }

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final int tagsLength = parsedTags.size();

        for (int i = 0; i < tagsLength; i++) {

            final KeyValuePair<byte[], Integer> tagTagLength = parsedTags.get(i);

            final byte[] tag = tagTagLength.key;
            final Integer tagLength = tagTagLength.value;

            if (tagLength == null) {
                throw new NullPointerException("Empty TLV length object");
            }

            final byte[] data = new byte[tagLength];

            byte[] cdolData = null;

            final Date now = new Date();
            if (Arrays.equals(tag, terminalTransactionQualifiersTag)) {
                // Only the TTQ entry is logged while the CDOL data is built.
                log("Generate CDOL1 -> TTQ (Terminal Transaction Qualifiers); 9F66; " + tagLength + " Byte(s)");
                // Terminal Transaction Qualifiers: only bit 0x20 of the first byte set
                byte[] ttqValue = new byte[4];
                ttqValue[0] |= (byte) 0x20;
                cdolData = Arrays.copyOf(ttqValue, 4);
            } else if (Arrays.equals(tag, amountAuthorisedTag)) {
                cdolData = new byte[tagLength];
            } else if (Arrays.equals(tag, amountOtherTag)) {
                cdolData = new byte[tagLength];
            } else if (Arrays.equals(tag, terminalCountryTag)) {
                byte[] terminalCountryCode = new byte[]{0x01, 0x00};
                cdolData = terminalCountryCode;
            } else if (Arrays.equals(tag, currencyCodeTag)) {
                //transaction currency - see ISO 4217
                byte[] currencyCode = new byte[]{(byte) 0x09, (byte) 0x75};
                cdolData = currencyCode;
            } else if (Arrays.equals(tag, terminalVerificationResultsTag)) {
                cdolData = new byte[tagLength];
            } else if (Arrays.equals(tag, transactionDateTag)) {
                final DateFormat df = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                String date = df.format(now);
                cdolData = hexToBytes(date);
            } else if (Arrays.equals(tag, transactionTypeTag)) {
                byte[] transactionType = new byte[]{0x00};
                cdolData = transactionType;
            } else if (Arrays.equals(tag, transactionTimeTag)) {
                final DateFormat df = new SimpleDateFormat("HHmmss", Locale.getDefault());
                String time = df.format(now);
                cdolData = hexToBytes(time);
            } else if (Arrays.equals(tag, unpredictableNumberTag)) {
                SecureRandom random = new SecureRandom();
                byte[] secureBuffer = new byte[tagLength];
                random.nextBytes(secureBuffer);
                cdolData = secureBuffer;
            }

            // Cuts or zero-pads each value to the length the CDOL asks for, as in buildGpoData.
            if (cdolData != null) {
                System.arraycopy(cdolData, 0, data, 0, Math.min(cdolData.length, data.length));
            }
            writeBytes(stream, data);
        }

        return stream.toByteArray();
    }

    /*
     * GENERATE AC command
     * */
    public final byte[] buildGenerateAcCommand(final byte[] data) {
        // GENERATE AC: 80 AE, P1 00, P2 00, Lc, the CDOL data, then Le 00.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeBytes(stream, generateAcHeader);
        writeBytes(stream, new byte[]{(byte) 0x0, (byte) 0x0, (byte) data.length});
        writeBytes(stream, data);
        writeBytes(stream, new byte[]{0x00});
        closeQuietly(stream);
        return stream.toByteArray();
    }

    public final byte[] buildCommandBody(final byte[] data) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // GET PROCESSING OPTIONS: 80 A8 00 00, Lc, the 83-tagged data, Le 00; data 83 00 gives
            // 80 A8 00 00 02 83 00 00.
            writeBytes(stream, new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, (byte) data.length});
            writeBytes(stream, data);
            writeBytes(stream, new byte[]{0x00});
            return stream.toByteArray();
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Sends one APDU; an IOException goes to Throwables.propagate and whatever it returns is
     * thrown, so callers face no checked exception.
     */
    public final byte[] transceive(final byte[] command) {
        try {
            return isoDep.transceive(command);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Turns each pair of hex digits into one char with that code, so "4142" gives "AB"; an odd
     * length throws StringIndexOutOfBoundsException at the last pair.
     */
    public final String hexToText(String hexString) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < hexString.length(); j += 2) {
            char c = (char) Integer.parseInt(hexString.substring(j, j + 2), 16);
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Packs pairs of hex digits into bytes, so "0930" gives 09 30; an odd length throws at the
     * last pair.
     */
    public final byte[] hexToBytes(String s) {
        int length = s.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Two upper-case hex digits per byte; %02X prints a negative byte as its unsigned value, so
     * (byte) 0xFF gives "FF".
     */
    public final String bytesToHex(final byte[] arr) {
        StringBuilder sb = new StringBuilder();

        for (byte newByte : arr) {
            final String hexByte = "%02X";
            //noinspection RedundantStringFormatCall
            sb.append(String.format(hexByte, newByte));
        }

        return sb.toString();
    }

    /**
     * Null or empty input gives ""; otherwise each byte becomes the char with that code.
     */
    public final String bytesToText(final byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return hexToText(bytesToHex(data));
    }

    public final void writeBytes(final ByteArrayOutputStream stream, final byte[] bytes) {
        stream.write(bytes, 0, bytes.length);
    }
}
