package dnie.errors;

import exceptions.ApduException;

/**
 * The card access number (CAN) given for the eID card is wrong.
 */
public class DnieInvalidCanException extends ApduException {
	public DnieInvalidCanException(String message) {
		super(message);
	}
}
