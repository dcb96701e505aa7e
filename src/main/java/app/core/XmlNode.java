/*
 * Declares a Parcelable XML node tree. It offers navigation to the parent, children and
 * attributes, and XPath-style selection with optional filters. It also covers creating child
 * elements, inserting, moving, swapping and removing nodes, and cloning. Children come both as a
 * plain List and as an XmlNodeList.
 */
package app.core;

import android.os.Parcelable;

public interface XmlNode extends Parcelable {
	void swapChildren(XmlNode left, XmlNode right);

	/** @return XmlAttributes object with getLength() and getValue(i) methods */
	XmlAttributes getAttributes();
	void insertAfter(XmlNode newNode, XmlNode reference);
	XmlNode createElement(String prefix, String name, boolean hasXmlns);
	boolean getBoolean(boolean defaultValue);
	XmlNode selectNode(String xpath);
	/**
	 * Takes the reference node first and the node to move second, the reverse of insertAfter's
	 * order.
	 */
	void moveAfter(XmlNode reference, XmlNode nodeToMove);
	XmlNode createChildNode(String prefix, String name, String value);
	boolean containsNode(XmlNode node);
	XmlNode clone();
	java.util.List getChildren();
	XmlNodeList getChildNodesByName(String name);
	XmlNodeList getChildNodes();
	String getName();
	XmlNode getParentNode();
	String getText();
    void addAttribute(XmlNode targetNode, String prefix, String name, String value);
	boolean hasChildNodes();
	boolean hasAttribute(String name);
	java.util.List getAllNodes();
	void setAttribute(String name, String value);
	void removeChild(XmlNode child);
	XmlNodeList selectNodes(String xpath, String filterType, String filterValue, boolean caseSensitive);
	XmlNodeList selectNodesByTag(String xpath, String filterType, String filterValue);
	String getAttribute(String name);
    void addNode(XmlNode targetNode, String sectionName, String nodeType, String content);
}
