/*
 * Declares a single getter for a root XmlNode.
 */
package app.core;

public interface NodeProvider {
	XmlNode getRootNode();
}
