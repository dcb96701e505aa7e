package config;

/**
 * The device or application configuration is wrong. Such errors are not offered for bug
 * reporting.
 */
public class ConfigException extends RuntimeException {
	public ConfigException(String message) {
		super(message);
	}
}
