package app.nfc2;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.nfc.NfcHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.core.ActivityHost2;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that writes the
 * given data as ASCII text to the pages of a MifareUltralight tag.
 */
public final class MifareUltralightWriteCallback implements NfcAdapter.ReaderCallback {

    public final ActivityHost2 host;
    public final String callback;
    public final List data;

    public MifareUltralightWriteCallback(final ActivityHost2 host,
                                         final String callback,
                                         final List data) {
        this.host = host;
        this.callback = callback;
        this.data = data;

        if (this.host == null)
            throw new IllegalArgumentException("No activity object set");

        if (TextUtils.isEmpty(this.callback))
            throw new IllegalArgumentException("No callback set");

        // Only null is rejected; an empty list connects, writes nothing and still reports success.
        if (this.data == null)
            throw new IllegalArgumentException("No data list to read set");
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        NfcHelper.log("Tag type MifareUltralight");

        final MifareUltralight mfu = MifareUltralight.get(tag);

        try {
            // A tag without MifareUltralight is turned into a write error for the callback.
            if (mfu == null)
                throw new UnsupportedOperationException("MifareUltralight is not supported on this tag");

            mfu.connect();

            // Item i is written to page i + 4, starting at the first user data page (page 4).
            // writePage writes one 4-byte page, so each item is expected to encode to 4 ASCII bytes.
            for (int i = 0; i < this.data.size(); i++)
                mfu.writePage(i + 4, this.data.get(i).toString()
                        .getBytes(StandardCharsets.US_ASCII));

            // Notify callback of success
            NfcHelper.notifyWriteSuccess(this.host, tag, this.callback);

            // Reader mode ends only after all pages were written; on error it stays on for another
            // attempt.
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter((Context) this.host);

            if (adapter == null)
                NfcHelper.log("Error, " +
                        "cannot disable NFC adapter after succesfully writing tag");
            else
                adapter.disableReaderMode((Activity) this.host);
        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyWriteError(this.host, tag, this.callback, ex);
        } finally {
            // Closed on both the success and the failure path.
            Utils.closeQuietly(mfu);
        }
    }
}
