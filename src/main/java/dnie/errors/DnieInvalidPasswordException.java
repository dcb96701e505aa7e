package dnie.errors;

import exceptions.ApduException;

/**
 * The eID card rejected the PIN.
 */
public class DnieInvalidPasswordException extends ApduException {
	public DnieInvalidPasswordException(String message) {
		super(message);
	}
}
