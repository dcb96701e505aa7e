package exceptions;

/**
 * A script asked a runtime object for a property or method it does not have.
 */
public class MemberNotFoundException extends RuntimeException {
	public MemberNotFoundException(String message) {
		super(message);
	}
}
