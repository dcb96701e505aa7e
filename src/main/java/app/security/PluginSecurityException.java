package app.security;

/**
 * A plugin APK is not signed with one of the allowed certificates, or its signatures cannot be
 * checked.
 */
public class PluginSecurityException extends RuntimeException {
	public PluginSecurityException(String message) {
		super(message);
	}

	public PluginSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
