package exceptions;

import com.pelvera.android.framework.xoneApp;

/**
 * An error whose message is a string resource of the application.
 */
public class LocalizedException extends RuntimeException {
	public LocalizedException(int stringId) {
		super(xoneApp.getInstance().getString(stringId));
	}
}
