/*
 * Adapts androidx biometric prompt events to the manager's callbacks. Prompt errors and rejected
 * attempts both go to its failure callback, and success goes to its success callback. Any
 * exception thrown by a callback is passed to the manager's error handler instead of propagating
 * back into the prompt.
 */
package app.callbacks2;

import androidx.biometric.BiometricPrompt;

import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final XOneBiometricsManager biometricsManager;

    public BiometricCallback(final XOneBiometricsManager biometricsManager) {
        this.biometricsManager = biometricsManager;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        try {
            // A null error message is replaced by an empty string, so the failure callback
            // receives a non-null CharSequence.
            final CharSequence error = errString == null ? "" : errString;
            this.biometricsManager.invokeOnFailureCallback(errorCode,
                    error);
        } catch (Exception ex) {
            this.biometricsManager.handleError(ex);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        try {
            // A rejected attempt carries no error code or message of its own, so it is reported as
            // code -1 with an empty message.
            this.biometricsManager.invokeOnFailureCallback(-1,
                    "");
        } catch (Exception ex) {
            this.biometricsManager.handleError(ex);
        }
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        try {
            this.biometricsManager.invokeOnSuccessCallback();
        } catch (Exception ex) {
            this.biometricsManager.handleError(ex);
        }
    }
}
