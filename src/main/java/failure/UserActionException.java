package failure;

import android.app.RecoverableSecurityException;
import android.content.Intent;

/**
 * Access to a file needs the user's consent (Android 10 and later). The host launches the user
 * action of the recoverable exception and gets fillInIntent back with the result.
 */
public class UserActionException extends RuntimeException {
	private final RecoverableSecurityException recoverableException;
	private final Intent fillInIntent;

	public UserActionException(RecoverableSecurityException recoverableException, Intent fillInIntent) {
		super(recoverableException.getMessage(), recoverableException);
		this.recoverableException = recoverableException;
		this.fillInIntent = fillInIntent;
	}

	public RecoverableSecurityException getRecoverableException() {
		return recoverableException;
	}

	public Intent getFillInIntent() {
		return fillInIntent;
	}
}
