package exceptions;

/**
 * The mappings file is missing, empty or cannot be read.
 */
public class MappingsException extends RuntimeException {
	public MappingsException(String message) {
		super(message);
	}

	public MappingsException(Throwable cause) {
		super(cause);
	}
}
