package errors;

/**
 * An error raised while building a screen: a view, frame or page of the layout that could not be
 * created. The original failure stays as the cause, and its message is the message of this error.
 */
public class ErrorFactory extends RuntimeException {
	public ErrorFactory(String message, Throwable cause) {
		super(message, cause);
	}

	public static ErrorFactory createException(String message) {
		return new ErrorFactory(message, null);
	}

	public static ErrorFactory fromMessage(String message) {
		return new ErrorFactory(message, null);
	}

	/**
	 * Wraps the failure of the given page or node of dataObject. A failure that already is an
	 * ErrorFactory is returned as it is.
	 */
	public static ErrorFactory fromNode(Object node, Object dataObject, Throwable cause) {
		if (cause instanceof ErrorFactory)
			return (ErrorFactory) cause;
		final String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
		return new ErrorFactory(message, cause);
	}

	public static ErrorFactory createException(Object node, Object dataObject, Throwable cause) {
		return fromNode(node, dataObject, cause);
	}

	public static ErrorFactory create(Object page, Object dataObject, Throwable cause) {
		return fromNode(page, dataObject, cause);
	}
}
