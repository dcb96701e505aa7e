package errors;

/**
 * A script could not be loaded or run. As a CodedException it reaches scripts as Err.Number.
 */
public class ScriptException extends CodedException {
	public ScriptException(int code, String message) {
		super(code, message);
	}

	public ScriptException(String message, Throwable cause) {
		super(-1, cause, message);
	}
}
