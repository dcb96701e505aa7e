/*
 * Reads text from a tag that offers Ndef or NdefFormatable and sends it to the named callback. The
 * tag's tech list is scanned, and each matching entry is read through NfcHelper. The resulting
 * list goes to notifyReadSuccess. An empty result, a tag with neither technology, or any other
 * exception becomes a single notifyReadError call.
 */
package app.nfc2;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.text.TextUtils;

import app.nfc.NfcHelper;

import java.io.IOException;
import java.util.List;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that reads the
 * data of an Ndef or NdefFormatable NFC tag.
 */
public final class NfcReadCallback implements NfcAdapter.ReaderCallback {

    public final Context context;
    public final String callback;

    public NfcReadCallback(final Context context, final String callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        try {

            final String[] techList = tag.getTechList();

            // Every listed tech is tried in order. A tag with neither Ndef nor NdefFormatable
            // is reported through notifyReadError.
            boolean handled = false;
            for (String s : techList) {
                if (TextUtils.isEmpty(s))
                    continue;

                switch (s) {
                    case "android.nfc.tech.Ndef": {
                        final List<String> data = NfcHelper.readNdefTextsFromNdef(Ndef.get(tag));

                        // An empty list counts as a failure: the exception skips the rest of the
                        // tech list and lands in notifyReadError.
                        if (data.isEmpty())
                            throw new IOException("No data found in NDEF message format");

                        // Notify callback with data read
                        NfcHelper.notifyReadSuccess(this.context, tag, this.callback, data);
                        handled = true;
                        // This break leaves the switch, not the loop, so the scan continues
                        // through the rest of the tech list.
                        break;
                    }
                    case "android.nfc.tech.NdefFormatable": {
                        final List<String> data = NfcHelper.readNdefTextsFromFormatable(NdefFormatable.get(tag));

                        if (data.isEmpty())
                            throw new Exception("No data found in NdefFormatable format");

                        // Notify callback with data read
                        NfcHelper.notifyReadSuccess(this.context, tag, this.callback, data);
                        handled = true;
                        break;
                    }
                }
            }

            // handled is set only right after a success notification, so this error fires only
            // when no listed tech matched.
            if (!handled)
                throw new IOException("Tag supports neither Ndef nor NdefFormatable");


        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyReadError(this.context, tag, this.callback, ex);
        }
    }
}
