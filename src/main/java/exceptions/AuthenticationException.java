package exceptions;

import errors.CodedException;

/**
 * A script or server refused the user's credentials. The code is the error number the script
 * gave, shown together with the message.
 */
public class AuthenticationException extends CodedException {
	public AuthenticationException(int code, String message) {
		super(code, message);
	}
}
