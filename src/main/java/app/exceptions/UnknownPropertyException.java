package app.exceptions;

/**
 * A script read or wrote a property that the runtime object does not implement.
 */
public class UnknownPropertyException extends RuntimeException {
	public UnknownPropertyException(String message) {
		super(message);
	}
}
