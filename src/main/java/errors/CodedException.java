package errors;

/**
 * A runtime error that carries a numeric error code, as scripts see it in Err.Number.
 */
public class CodedException extends RuntimeException {
	private final int errorCode;

	public CodedException(int code, String message) {
		super(message);
		errorCode = code;
	}

	public CodedException(int code, Throwable cause, String message) {
		super(message, cause);
		errorCode = code;
	}

	public CodedException(int code, Throwable cause) {
		super(cause != null ? cause.getMessage() : null, cause);
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getCode() {
		return errorCode;
	}
}
