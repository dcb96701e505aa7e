package app.errors;

/**
 * A console error message of a web page, reported in debuggable builds.
 */
public class WebViewConsoleException extends RuntimeException {
	public WebViewConsoleException(CharSequence message) {
		super(message.toString());
	}
}
