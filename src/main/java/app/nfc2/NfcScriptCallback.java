/*
 * Hands a discovered tag to a script callback, wrapped in an NfcTagScriptWrapper built from the
 * context and app. While the callback runs, the global scope's self property holds the given
 * object, and the previous value is put back afterwards. Any exception is passed to the host's
 * logError.
 */
package app.nfc2;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.ScriptableObject;

import app.core.ActivityHost2;

public final class NfcScriptCallback implements NfcAdapter.ReaderCallback {

    public final Object callback;
    public final IXoneApp app;
    public final Context context;
    public final ActivityHost2 host;

    public final IXoneObject self;

    public NfcScriptCallback(final Context context, final IXoneApp app,
                             final ActivityHost2 host, final IXoneObject self,
                             final Object callback) {
        this.context = context;
        this.app = app;
        this.host = host;

        this.self = self;

        this.callback = callback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            final NfcTagScriptWrapper nfcTagObj = new NfcTagScriptWrapper(context, app, tag);

            final ScriptableObject scope = XOneJavascript.getGlobalScope();

            // Without a global scope there is no self to swap, so the callback is invoked
            // directly.
            if (scope == null) {
                XOneJavascript.invokeOnObject(callback, nfcTagObj);
                return;
            }

            final Object oldSelf = ScriptableObject.getProperty(scope, "self");

            ScriptableObject.putProperty(scope, "self", self);

            try {
                XOneJavascript.invokeOnObject(callback, nfcTagObj);
            } finally {
                // Restored in finally, so a throwing callback does not leave self pointing at this
                // object for later scripts.
                ScriptableObject.putProperty(scope, "self", oldSelf);
            }
        } catch (final Exception ex) {
            host.logError(ex);
        }
    }
}
