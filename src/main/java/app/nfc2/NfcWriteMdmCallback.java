/*
 * Writes a prepared NDEF message to an Ndef tag and reports the outcome to one of two script
 * callbacks. onTagDiscovered connects, checks that the tag is writable and large enough, and
 * writes. It then turns off reader mode after confirming the device has an enabled NFC adapter.
 * Any exception along the way becomes a single errorCallback call with text of the form
 * ExceptionName: message. successCallback runs only when no exception occurred, and callScript
 * runs each callback with the global scope's self set to scriptObject.
 */
package app.nfc2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

import app.core.ErrorReporter;

/**
 * A {@link android.nfc.NfcAdapter.ReaderCallback} implementation that writes the
 * given NDEF message to an NFC tag and reports the result to script callbacks.
 */
@SuppressWarnings("WeakerAccess")
public final class NfcWriteMdmCallback implements NfcAdapter.ReaderCallback {

    public final Activity activity;
    public final NdefMessage message;
    public final Object successCallback;
    public final Object errorCallback;
    public final IXoneObject scriptObject;

    public NfcWriteMdmCallback(final Activity activity, final IXoneObject scriptObject,
                               final Object successCallback,
                               final Object errorCallback,
                               final NdefMessage message) {
        this.activity = activity;
        this.scriptObject = scriptObject;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.message = message;
    }

    /**
     * A null callback is ignored, so either callback may be omitted. self is restored in finally
     * even if the script throws. Script errors go to logError when the activity is an
     * ErrorReporter and are printed otherwise, and they never reach the other callback.
     */
    public final void callScript(final Object callback, final Object... params) {
        if (callback == null)
            return;

        try {
            final ScriptableObject scope = XOneJavascript.getGlobalScope();

            if (scope == null) {
                XOneJavascript.invokeOnObject(callback, params);
                return;
            }

            final Object oldSelf = ScriptableObject.getProperty(scope, "self");

            ScriptableObject.putProperty(scope, "self", this.scriptObject);

            try {
                XOneJavascript.invokeOnObject(callback, params);
            } finally {
                ScriptableObject.putProperty(scope, "self", oldSelf);
            }
        } catch (final Exception ex) {
            if (this.activity instanceof ErrorReporter)
                ((ErrorReporter) activity).logError(ex);
            else
                ex.printStackTrace();
        }
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        boolean result = true;
        Ndef ndef = null;

        try {
            // Ndef.get returns null for a tag without Ndef. connect then throws
            // NullPointerException, so errorCallback receives the text NullPointerException, and
            // the finally block skips close.
            ndef = Ndef.get(tag);

            ndef.connect();

            if (!ndef.isWritable())
                throw new IOException("NFC tag is not writable");

            // getByteArrayLength is the encoded size of the message; for example, a 200-byte
            // message on a tag whose getMaxSize is 137 is refused before any write.
            if (this.message.getByteArrayLength() > ndef.getMaxSize())
                throw new IOException("Not enough space available on NFC tag.");

            ndef.writeNdefMessage(this.message);

            // These checks run after writeNdefMessage has returned, so an error reported from here
            // on comes when the tag already holds the message.
            if (!this.activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_NFC))
                throw new UnsupportedOperationException(
                        "WriteMdmTagCallback(): Device does not have an NFC adapter");

            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(
                    this.activity);

            if (adapter == null)
                throw new NullPointerException(
                        "WriteMdmTagCallback(): Cannot obtain NFC adapter");

            if (!adapter.isEnabled())
                throw new IllegalStateException(
                        "WriteMdmTagCallback(): NFC adapter must be enabled " +
                                "to use this method");

            adapter.disableReaderMode(this.activity);
        } catch (final Exception ex) {
            ex.printStackTrace();

            result = false;

            // For example, the writable check yields "IOException: NFC tag is not writable"; an
            // exception whose message is null or empty yields only its simple class name.
            final StringBuilder msg =
                    new StringBuilder(ex.getClass().getSimpleName());

            if (!TextUtils.isEmpty(ex.getMessage()))
                msg.append(": ").append(ex.getMessage());

            callScript(this.errorCallback, msg.toString());
        } finally {
            // Runs after any errorCallback call but before successCallback, which is called below
            // only once the tag is closed.
            if (ndef != null) {
                try {
                    ndef.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Notify callback of success
        if (result)
            callScript(this.successCallback);
    }
}
