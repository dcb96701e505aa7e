/*
 * Reads from a MifareUltralight tag starting at startPage and reports the bytes as one US-ASCII
 * string in a single-item list through notifyReadSuccess. A missing technology or any I/O failure
 * goes to notifyReadError instead, and the connection is closed quietly afterwards in both cases.
 */
package app.nfc2;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.pelvera.android.utils.Utils;

import app.nfc.NfcHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that reads
 * pages of a MifareUltralight tag as ASCII text.
 */
public final class MifareUltralightReadCallback implements NfcAdapter.ReaderCallback {

    public final Context context;
    public final String callback;
    public final int startPage;

    public MifareUltralightReadCallback(final Context context,
                                        final String callback,
                                        final int startPage) {
        this.context = context;
        this.callback = callback;
        this.startPage = startPage;
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        NfcHelper.log("Tag type MifareUltralight");

        final MifareUltralight mfu = MifareUltralight.get(tag);

        try {
            if (mfu == null)
                throw new UnsupportedOperationException(
                        "MifareUltralight is not supported on this tag");

            mfu.connect();

            final List result = new ArrayList();

            // readPages returns four pages, 16 bytes, from startPage; for example, startPage 4
            // returns pages 4 to 7, and a read running past the last page wraps back to page 0.
            final byte[] page = mfu.readPages(this.startPage);

            // Each byte becomes one character: bytes above 127 decode to the replacement
            // character, and zero bytes stay in the string as NUL characters.
            final String payload = new String(page, StandardCharsets.US_ASCII);

            result.add(payload);

            // Notify callback with data read
            NfcHelper.notifyReadSuccess(this.context, tag, this.callback, result);
        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyReadError(this.context, tag, this.callback, ex);
        } finally {
            Utils.closeQuietly(mfu);
        }
    }
}
