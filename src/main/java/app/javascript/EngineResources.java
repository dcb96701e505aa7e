/*
 * Holds one mutable static resource identifier, errorMessageId, that other code can read or
 * reassign at run time.
 */
package app.javascript;

public abstract class EngineResources {
	public static int errorMessageId = 2131951705;
}
