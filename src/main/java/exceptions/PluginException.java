package exceptions;

/**
 * A plugin (a view, scanner or engine loaded by name) is not present on this framework build or
 * cannot be created.
 */
public class PluginException extends RuntimeException {
	public PluginException(String message) {
		super(message);
	}
}
