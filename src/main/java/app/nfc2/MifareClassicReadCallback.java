/*
 * Reads sectors of a MifareClassic tag when reader mode delivers it, and reports the results to
 * the named callback. Each entry of blocks is split by parseSector and parseBlockIndexes.
 * NfcHelper then reads that sector using the entry's format and the key provider. The results, one
 * per entry and in the same order, go to notifyReadSuccess, and any exception goes to
 * notifyReadError instead.
 */
package app.nfc2;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.text.TextUtils;

import app.nfc3.MifareKeys;
import app.nfc.NfcHelper;
import app.util.ValueConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that reads the
 * given blocks of a MifareClassic tag.
 */
public final class MifareClassicReadCallback implements NfcAdapter.ReaderCallback {

    public final Context context;
    public final String callback;
    /**
     * Entries are read through toString and have the form sector(index,index,...), for example
     * "3(0,1,2)". The constructor rejects null but accepts an empty list, which yields an empty
     * result.
     */
    public final List blocks;
    /**
     * Passed unchanged to NfcHelper.readClassicSector for each entry; the constructor does not
     * check it for null.
     */
    public final MifareKeys keyProvider;

    public MifareClassicReadCallback(final Context context,
                                     final String callback, final List blocks,
                                     final MifareKeys keyProvider) {
        this.context = context;
        this.callback = callback;
        this.blocks = blocks;
        this.keyProvider = keyProvider;

        if (this.context == null)
            throw new IllegalArgumentException("No context object set");

        if (TextUtils.isEmpty(this.callback))
            throw new IllegalArgumentException("No callback set");

        if (this.blocks == null)
            throw new IllegalArgumentException("No block list to read set");
    }

    /**
     * Returns the text before the first '(' converted by ValueConverter.toInt, so "3(0,1,2)" gives
     * toInt("3"). With no '(' or a '(' in first position, the whole entry is converted. Null or
     * empty input gives -1.
     */
    public final int parseSector(final String entry) {
        if (TextUtils.isEmpty(entry))
            return -1;

        final int parenIndex = entry.indexOf('(');

        if (parenIndex > 0)
            return ValueConverter.toInt(entry.substring(0, parenIndex));

        return ValueConverter.toInt(entry);
    }

    /**
     * Returns the comma-separated values after '(' converted one by one, so "3(0,1,2)" gives [0,
     * 1, 2]. A missing ')' makes indexOf return -1, and the list then runs to the end of the
     * entry. No '(', a leading '(', an empty list or empty input all give an empty array.
     */
    public final int[] parseBlockIndexes(final String entry) {
        if (TextUtils.isEmpty(entry))
            return new int[0];

        final int parenIndex1 = entry.indexOf('(');

        if (parenIndex1 > 0) {
            int parenIndex2 = entry.indexOf(')', parenIndex1);

            if (parenIndex2 < parenIndex1)
                parenIndex2 = entry.length();

            final String list = entry.substring(parenIndex1 + 1, parenIndex2);

            if (TextUtils.isEmpty(list))
                return new int[0];

            final String[] bits = list.split(",");

            final int[] blocks = new int[bits.length];

            for (int i = 0; i < blocks.length; i++)
                blocks[i] = ValueConverter.toInt(bits[i]);

            return blocks;
        }

        return new int[0];
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        NfcHelper.log("Tag type MifareClassic");

        // MifareClassic.get returns null for a tag without that technology; connect then throws
        // inside the try, and the failure goes out through notifyReadError.
        final MifareClassic mfc = MifareClassic.get(tag);

        try {

            mfc.connect();

            final List result = new ArrayList();

            for (final Object block : this.blocks) {
                final String entry = block.toString();

                // An exception on any entry aborts the whole read, so no partial result list is
                // delivered.
                result.add(NfcHelper.readClassicSector(
                        mfc, parseSector(entry), parseBlockIndexes(entry),
                        NfcHelper.isHexFormat(entry), this.keyProvider));
            }

            NfcHelper.notifyReadSuccess(this.context, tag, this.callback, result);
        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyReadError(this.context, tag, this.callback, ex);
        } finally {
            // Closing happens only after the success or error notification has been sent.
            if (mfc != null) {
                try {
                    mfc.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }
}
