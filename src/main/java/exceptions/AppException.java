package exceptions;

/**
 * The application could not be prepared (connection string, database).
 */
public class AppException extends RuntimeException {
	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}
}
