package exceptions;

/**
 * The application wizard or menus could not be loaded.
 */
public class AppLoadException extends RuntimeException {
	public AppLoadException(String message) {
		super(message);
	}

	public AppLoadException(Throwable cause) {
		super(cause);
	}
}
