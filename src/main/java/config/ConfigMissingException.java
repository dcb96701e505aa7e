package config;

/**
 * A required configuration source (the device-owner provider) gave no value.
 */
public class ConfigMissingException extends ConfigException {
	public ConfigMissingException() {
		super(null);
	}
}
