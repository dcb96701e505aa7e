/*
 * Forwards framework fingerprint events to script handlers registered through setHandlers. Each
 * event is wrapped in a JavascriptTask and submitted to one static single-thread executor, so
 * handlers run off the callback thread, one at a time, in submission order. An event whose handler
 * is null is dropped. Success passes a result built from the fingerprint manager's key pair.
 * setHandlers must be called before events arrive, or every event is ignored.
 */
package app.callbacks2;

import android.hardware.fingerprint.FingerprintManager;

import app.core.AppContext;
import app.task3.NamedThreadFactory;

import com.pelvera.android.script.runtimeobjects.BiometricAuthenticationResult;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    public final AppContext task;
    public final XOneFingerprintManager fingerprintManager;

    /**
     * Static, so every instance submits to the same thread that getExecutor creates.
     */
    public static ExecutorService sharedExecutor;

    public IXoneObject script;
    public Object successHandler;
    public Object errorHandler;
    public Object helpHandler;

    public static ExecutorService getExecutor() {
        // Created on first use; later calls return the same executor.
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("FingerprintManagerThread"));
        }
        return sharedExecutor;
    }

    public FingerprintCallback(final AppContext task, final XOneFingerprintManager fingerprintManager) {
        this.task = task;
        this.fingerprintManager = fingerprintManager;
    }

    public void setHandlers(IXoneObject script, Object successHandler, Object errorHandler, Object helpHandler) {
        this.script = script;
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
        this.helpHandler = helpHandler;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

        Object[] args;
        // A cancellation error is dropped, so the error handler runs only for other error codes.
        if (errorHandler == null || errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            return;
        }

        args = new Object[]{errMsgId, errString};
        new JavascriptTask(task, script, false, errorHandler, args).runExecutor(getExecutor());

    }

    @Override
    public void onAuthenticationFailed() {

        if (errorHandler == null) {
            return;
        }

        // A rejected attempt reaches the error handler with no arguments, whereas errors pass
        // their code and message.
        new JavascriptTask(task, script, false, errorHandler).runExecutor(getExecutor());

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        Object[] args;
        if (helpHandler == null) {
            return;
        }

        args = new Object[]{helpMsgId, helpString};
        new JavascriptTask(task, script, false, helpHandler, args).runExecutor(getExecutor());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (successHandler == null) {
            return;
        }

        // The handler receives a result built from the fingerprint manager's public and private
        // keys, not the framework's result object.
        BiometricAuthenticationResult authResult = new BiometricAuthenticationResult(task, fingerprintManager.getPublicKey(), fingerprintManager.getPrivateKey());
        new JavascriptTask(task, script, false, successHandler, authResult).runExecutor(getExecutor());

    }
}
