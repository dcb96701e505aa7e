package app.core;

/**
 * Gives the property name with its raw value and the text shown for it.
 */
public interface PropertyNamed {
	String getPropName();

	Object getRawValue();
	String getDisplayText();

	/**
	 * The mapping type of the property ("T", "IMG", ...), when known.
	 */
	default String getPropType() {
		return null;
	}
}
