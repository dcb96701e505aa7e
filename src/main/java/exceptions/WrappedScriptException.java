package exceptions;

import org.mozilla.javascript.RhinoException;

/**
 * A JavaScript error carried out of the script engine, optionally with a message that names the
 * script or include it came from.
 */
public class WrappedScriptException extends RuntimeException {
	public WrappedScriptException(RhinoException cause) {
		super(cause.getMessage(), cause);
	}

	public WrappedScriptException(String message, RhinoException cause) {
		super(message, cause);
	}
}
