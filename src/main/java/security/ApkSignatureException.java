package security;

/**
 * An APK to install is not signed with the same certificates as the reference APK.
 */
public class ApkSignatureException extends RuntimeException {
	public ApkSignatureException(String message) {
		super(message);
	}
}
