/*
 * Empties a tag when reader mode delivers it. A formattable tag is formatted with no initial
 * message, and an Ndef tag is overwritten with a message holding one empty record. handleTag picks
 * the path; each path sends exactly one success or error notification and returns whether it
 * succeeded. Reader mode on the host activity is switched off only after a success, so after a
 * failure the next tag presented is handled again.
 */
package app.nfc2;

import android.app.Activity;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.pelvera.android.utils.Utils;

import app.core.ActivityHost2;
import app.nfc.NfcHelper;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that clears an
 * NFC tag, formatting it or writing an empty NDEF message to it.
 */
public final class NfcTagClearCallback implements NfcAdapter.ReaderCallback {

    public final ActivityHost2 host;
    public final String callback;

    public NfcTagClearCallback(final ActivityHost2 host, final String callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        if (!handleTag(tag))
            return;

        // The adapter is looked up through the host's application context, while disableReaderMode
        // needs the host itself as an Activity.
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter == null)
            NfcHelper.log("Error, " +
                    "cannot disable NFC adapter after succesfully writing tag");
        else
            adapter.disableReaderMode((Activity) host);
    }

    public final boolean handleTag(final Tag tag) {
        // NdefFormatable is checked before Ndef, so a tag listing both is formatted rather than
        // overwritten.
        if (NfcHelper.hasTech(tag, NdefFormatable.class))
            return formatTag(tag);

        if (NfcHelper.hasTech(tag, Ndef.class))
            return writeTag(tag);

        final String msg = "Incompatible tag. Available tech on tag: "
                + NfcHelper.describeTechs(tag);

        NfcHelper.log(msg);
        // A tag with neither technology gets an error notification that lists its techs, and false
        // keeps reader mode on.
        NfcHelper.notifyWriteError(this.host, tag, this.callback, new UnsupportedOperationException(msg));

        return false;
    }

    public final boolean formatTag(final Tag tag) {
        final NdefFormatable ndef = NdefFormatable.get(tag);

        boolean out = false;

        try {
            ndef.connect();
            ndef.format(null);

            NfcHelper.notifyWriteSuccess(this.host, tag, this.callback);

            out = true;
        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyWriteError(this.host, tag, this.callback, ex);
        } finally {
            Utils.closeQuietly(ndef);
        }

        return out;
    }

    public final boolean writeTag(final Tag tag) {
        final Ndef ndef = Ndef.get(tag);

        boolean out = false;

        try {
            ndef.connect();

            ndef.writeNdefMessage(createClearMessage());

            NfcHelper.notifyWriteSuccess(this.host, tag, this.callback);

            out = true;
        } catch (final Exception ex) {
            ex.printStackTrace();
            NfcHelper.notifyWriteError(this.host, tag, this.callback, ex);
        } finally {
            Utils.closeQuietly(ndef);
        }

        return out;
    }

    public final Context getContext() {
        return this.host.getApplicationContext();
    }

    public final NdefMessage createClearMessage() {
        // TNF 0 is the empty record type, given here with null type, id and payload; the message
        // holds just that one record.
        return new NdefMessage(new NdefRecord((short) 0, null, null, null));
    }
}
