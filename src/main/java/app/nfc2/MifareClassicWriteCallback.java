/*
 * Writes one string per block entry to a MifareClassic tag, then reports success and turns off
 * reader mode on the host activity. Entry i of blocks is paired with item i of data, which is why
 * the constructor demands equal sizes. For each pair the sector is authenticated before its blocks
 * are written, using the key provider or NfcHelper's default keys. The first exception stops the
 * remaining writes and is reported through notifyWriteError.
 */
package app.nfc2;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.text.TextUtils;

import app.nfc3.MifareKeys;
import app.nfc.NfcHelper;
import app.util.ValueConverter;
import app.core.ActivityHost2;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that writes the
 * given data to blocks of a MifareClassic tag.
 */
@SuppressWarnings("WeakerAccess")
public final class MifareClassicWriteCallback implements NfcAdapter.ReaderCallback {

    /**
     * Serves as the Context for the default NFC adapter and as the Activity whose reader mode is
     * disabled, so the object passed in must be both.
     */
    public final ActivityHost2 host;
    public final String callback;
    public final List blocks;
    public final List data;
    public final MifareKeys keyProvider;

    public MifareClassicWriteCallback(
            final ActivityHost2 host, final String callback,
            final List blocks, final List data,
            final MifareKeys keyProvider) {
        this.host = host;
        this.callback = callback;
        this.blocks = blocks;
        this.data = data;
        this.keyProvider = keyProvider;

        if (this.host == null)
            throw new IllegalArgumentException("No activity object set");

        if (TextUtils.isEmpty(this.callback))
            throw new IllegalArgumentException("No callback set");

        if (this.blocks == null)
            throw new IllegalArgumentException("No block list to write set");

        if (this.data == null)
            throw new IllegalArgumentException("No data list to write set");

        // Pairs are matched by position, so two block entries with three data items are rejected
        // here, before any tag is touched.
        if (this.blocks.size() != this.data.size())
            throw new IllegalArgumentException(
                    "Cannot write MifareClassic tag, " +
                            "the blocks array size and data to write array size do not match.\n" +
                            "Blocks array length: " +
                            this.blocks.size() +
                            "\nData array length: " +
                            this.data.size());
    }

    /**
     * Same parsing as MifareClassicReadCallback.parseSector: the text before '(' goes through
     * ValueConverter.toInt, and empty input gives -1.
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
     * Same rules as MifareClassicReadCallback.parseBlockIndexes. When the result is empty,
     * onTagDiscovered still authenticates the sector but writes no block.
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
        try {
            // The technology is checked first, so a tag without MifareClassic is reported as
            // unsupported before any connection is attempted.
            if (!NfcHelper.hasTech(tag, MifareClassic.class))
                throw new UnsupportedOperationException("MifareClassic is not supported on this tag");

            final MifareClassic mfc = MifareClassic.get(tag);

            mfc.connect();

            try {

            for (int i = 0; i < this.blocks.size(); i++) {
                final String entry = this.blocks.get(i).toString();
                // Item i's toString is the text for entry i; getBytes uses the platform default
                // charset.
                final String content = this.data.get(i).toString();

                final int sector = parseSector(entry);
                // For example, entry "3(0,1)" with content "hello" gives sector 3, indexes [0, 1]
                // and a 32-byte payload: the five bytes of hello followed by 27 zero bytes.
                final int[] indexes = parseBlockIndexes(entry);

                // Pad or cut the content to 16 bytes per block
                final byte[] payload = Arrays.copyOf(
                        content.getBytes(), indexes.length * 16);

                // Authentication happens once per entry, before any of its blocks is written; a
                // false result ends all writing with a SecurityException naming the sector.
                final boolean auth = this.keyProvider != null ?
                        this.keyProvider.authenticateSector(mfc, sector) :
                        NfcHelper.authenticateDefault(mfc, sector);

                if (!auth)
                    throw new SecurityException(
                            "No valid keys found for Mifare Classic tag sector " + sector);

                // sectorToBlock gives the sector's first block, and each index is added to it. In
                // the four-block sectors, sector 3 starts at block 12, so "3(0,1)" writes blocks
                // 12 and 13.
                final int block = mfc.sectorToBlock(sector);

                for (int j = 0; j < indexes.length; j++) {
                    // Slice j is payload bytes j*16 up to (j+1)*16, the 16-byte size that
                    // writeBlock takes.
                    final byte[] blockData = Arrays.copyOfRange(
                            payload, j * 16, (j + 1) * 16);

                    // Checked before each block, so a tag that has lost its connection ends the
                    // writes with this message.
                    if (!mfc.isConnected())
                        throw new IllegalStateException("NFC disconnected");

                    mfc.writeBlock(block + indexes[j], blockData);
                }
            }

            } finally {
                // Closed before any notification, whether the writes finished or threw.
                mfc.close();
            }

            // Notify callback of success
            NfcHelper.notifyWriteSuccess(this.host, tag, this.callback);

            // Reached only after every pair was written; disabling reader mode stops this callback
            // from receiving further tags.
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter((Context) this.host);

            if (adapter == null)
                NfcHelper.log("Error, " +
                        "cannot disable NFC adapter after succesfully writing tag");
            else
                adapter.disableReaderMode((Activity) this.host);
        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyWriteError(this.host, tag, this.callback, ex);
        }
    }
}
