/*
 * Writes a fixed text as an NDEF text message to each tag that reader mode discovers, and reports
 * success or failure, with the label, to the host through NfcHelper. Tags that already support
 * Ndef are overwritten, NdefFormatable tags are formatted with the message, and other tags are
 * reported as incompatible. After a successful write, reader mode is turned off on the host, which
 * must be both a Context and an Activity for the casts in onTagDiscovered.
 */
package app.nfc2;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import app.core.ActivityHost2;
import app.nfc.NfcHelper;

import com.pelvera.android.utils.Utils;

public final class NfcWriter implements NfcAdapter.ReaderCallback {
	public final ActivityHost2 host;
	public final String label;
	public final String text;

	public NfcWriter(ActivityHost2 host, String label, String text) {
		this.host = host;
		this.label = label;
		this.text = text;
	}

	public final boolean writeToTag(Tag tag) {
		// Ndef is checked first, so a tag that is already formatted gets a plain write rather than
		// a format.
		if (NfcHelper.hasTech(tag, Ndef.class)) {
			return writeNdef(tag);
		}
		if (NfcHelper.hasTech(tag, NdefFormatable.class)) {
			return formatTag(tag);
		}
		String message = "Incompatible tag. Available tech on tag: "
				+ NfcHelper.describeTechs(tag);
		NfcHelper.logError(message);
		NfcHelper.notifyWriteError(
				host, tag, label, new UnsupportedOperationException(message));
		return false;
	}

	public final boolean formatTag(Tag tag) {
		NdefFormatable ndefFormatable = NdefFormatable.get(tag);
		try {
			ndefFormatable.connect();
			// format() writes the message in the same step, so no separate write follows.
			ndefFormatable.format(NfcHelper.createNdefTextMessage(text));
			NfcHelper.notifyWriteSuccess(host, tag, label);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			NfcHelper.notifyWriteError(host, tag, label, e);
			return false;
		} finally {
			// The tag connection is closed on every path, including after a failed connect.
			Utils.closeQuietly(ndefFormatable);
		}
	}

	public final boolean writeNdef(Tag tag) {
		Ndef ndef = Ndef.get(tag);
		try {
			ndef.connect();
			ndef.writeNdefMessage(NfcHelper.createNdefTextMessage(text));
			NfcHelper.notifyWriteSuccess(host, tag, label);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			NfcHelper.notifyWriteError(host, tag, label, e);
			return false;
		} finally {
			Utils.closeQuietly(ndef);
		}
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		// After a failed write, reader mode stays on so that another tag can be tried.
		if (!writeToTag(tag)) {
			return;
		}
		NfcAdapter adapter;
		adapter = NfcAdapter.getDefaultAdapter((Context) host);
		if (adapter == null) {
			NfcHelper.logError(
					"Error, cannot disable NFC adapter after succesfully writing tag");
			return;
		}
		// The Context and Activity casts throw ClassCastException if the host is neither.
		adapter.disableReaderMode((Activity) host);
	}
}
