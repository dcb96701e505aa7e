package exceptions;

/**
 * A smart-card exchange failed: an unexpected status word, a malformed ASN.1 structure or a
 * certificate that does not validate.
 */
public class ApduException extends RuntimeException {
	public ApduException(String message) {
		super(message);
	}

	public ApduException(String message, Throwable cause) {
		super(message, cause);
	}
}
