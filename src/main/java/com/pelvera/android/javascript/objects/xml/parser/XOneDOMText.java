package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Wrapper for a Text node. Offsets and counts are in 16-bit units, so a character outside the
 * Basic Multilingual Plane counts as two. The class is not a BaseFunction and does not register
 * with XOneJavascript.
 */
@ScriptAllowed
public final class XOneDOMText implements Text {
    public final Text text;
    public XOneDOMText(Text textNode) {
        this.text = textNode;
    }

    /**
     * Append the string to the end of the character data of the node.
     *
     * @param arg The <code>DOMString</code> to append.
     */
    @Override
    @ScriptAllowed
    public void appendData(String arg)  {
        // Example: data "ab" with appendData("cd") becomes "abcd".
        text.appendData(arg);
    }

    /**
     * Returns a bitmask indicating the relative document position of the given
     * node with respect to this node.
     *
     * @param other The node to compare the reference node to.
     */
    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) {
        return text.compareDocumentPosition(other);
    }

    /**
     * 		Remove a range of 16-bit units from the node. Upon success, data and length reflect the change.
     *
     * @param offset The offset from which to start removing.
     * @param count  The number of 16-bit units to delete.
     */
    @Override
    @ScriptAllowed
    public void deleteData(int offset, int count)  {
        // Example: on "hello", deleteData(1, 3) leaves "ho". A count past the end deletes to the
        // end. A negative offset, or one beyond the length, raises INDEX_SIZE_ERR.
        text.deleteData(offset, count);
    }

    /**
     * The absolute base URI of this node or null if undefined.
     */
    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return text.getBaseURI();
    }

    /**
     * 		The character data of the node that implements this interface.
     */
    @Override
    @ScriptAllowed
    public String getData()  {
        return text.getData();
    }

    /**
     * This method returns a specialized object which implements the specialized APIs of the specified feature and version, as specified in DOM Features.
     */
    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return text.getFeature(feature, version);
    }

    /**
     * 		The number of 16-bit units that are available through data and the substringData method.
     */
    @Override
    @ScriptAllowed
    public int getLength() {
        // Counts 16-bit units, not characters: "héllo" gives 5, while a single emoji gives 2.
        return text.getLength();
    }

    /**
     * The local part of the qualified name of this node.
     */
    @Override
    @ScriptAllowed
    public String getLocalName() {
        return text.getLocalName();
    }

    /**
     * The namespace URI of this node, or null if it is unspecified.
     */
    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return text.getNamespaceURI();
    }

    /**
     * The name of this node, depending on its type.
     */
    @Override
    @ScriptAllowed
    public String getNodeName() {
        return text.getNodeName();
    }

    /**
     * A code representing the type of the underlying object.
     */
    @Override
    @ScriptAllowed
    public short getNodeType() {
        // This is 3 for plain text and 4 when the wrapped node is a CDATA section, since
        // CDATASection extends Text.
        return text.getNodeType();
    }

    /**
     * The value of this node, depending on its type.
     */
    @Override
    @ScriptAllowed
    public String getNodeValue() {
        // For text nodes, the node value is the data, so this matches getData.
        return text.getNodeValue();
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified.
     */
    @Override
    @ScriptAllowed
    public String getPrefix() {
        return text.getPrefix();
    }

    /**
     * This attribute returns the text content of this node and its descendants.
     */
    @Override
    @ScriptAllowed
    public String getTextContent() {
        return text.getTextContent();
    }

    /**
     * Retrieves the object associated to a key on a this node.
     *
     * @param key The key the object is associated to.
     */
    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        return text.getUserData(key);
    }

    /**
     * 		Returns the text content from this node, as a single string.
     */
    @Override
    @ScriptAllowed
    public String getWholeText() {
        // Joins this node with logically adjacent text siblings. Siblings "ab" and "cd" give
        // "abcd", while getData on either returns only its own part.
        return text.getWholeText();
    }

    /**
     * Returns whether this node (if it is an element) has any attributes.
     */
    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return text.hasAttributes();
    }

    /**
     * Returns whether this node has any children.
     */
    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return text.hasChildNodes();
    }

    /**
     * Insert a string at the specified character offset.
     *
     * @param offset The character offset at which to insert.
     * @param arg    The <code>DOMString</code> to insert.
     */
    @Override
    @ScriptAllowed
    public void insertData(int offset, String arg) {
        // Example: insertData(5, "!") on "hello" gives "hello!". An offset equal to the length
        // appends; one beyond it raises INDEX_SIZE_ERR.
        text.insertData(offset, arg);
    }

    /**
     * This method checks if the specified namespaceURI is the default namespace or not.
     *
     * @param namespaceURI The namespace URI to look for.
     */
    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return text.isDefaultNamespace(namespaceURI);
    }

    /**
     * 		Returns whether this text node contains element content whitespace, often abusively called "ignorable whitespace". The text node is determined to contain
     * whitespace in element content during the load of the document or if validation occurs while using Document.normalizeDocument().
     */
    @Override
    @ScriptAllowed
    public boolean isElementContentWhitespace() {
        return text.isElementContentWhitespace();
    }

    /**
     * Tests whether two nodes are equal.
     *
     * @param arg The node to compare equality with.
     */
    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return text.isEqualNode(arg);
    }

    /**
     * Returns whether this node is the same node as the given one.
     *
     * @param other The node to test against.
     */
    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return text.isSameNode(other);
    }

    /**
     * Tests whether the DOM implementation implements a specific feature and that feature is supported by this node.
     *
     * @param feature   The name of the feature to test.
     * @param version   This is the version number of the feature to test.
     */
    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) {
        return text.isSupported(feature, version);
    }

    /**
     * Look up the namespace URI associated to the given prefix, starting from this node.
     *
     * @param prefix The prefix to look for.
     */
    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return text.lookupNamespaceURI(prefix);
    }

    /**
     * Look up the prefix associated to the given namespace URI, starting from this node.
     * The default namespace declarations are ignored by this method.
     *
     * @param namespaceURI The namespace URI to look for.
     */
    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI) {
        return text.lookupPrefix(namespaceURI);
    }

    /**
     * Puts all Text nodes in the full depth of the sub-tree underneath this Node,
     * including attribute nodes, into a "normal" form where only structure
     * (e.g., elements, comments, processing instructions, CDATA sections, and
     * entity references) separates Text nodes, i.e., there are neither adjacent
     * Text nodes nor empty Text nodes. This can be used to ensure that the DOM
     * view of a document is the same as if it were saved and re-loaded, and is
     * useful when operations (such as XPointer lookups) that depend on a
     * particular document tree structure are to be used.In cases where the document
     * contains CDATASections, the normalize operation alone may not be sufficient,
     * since XPointers do not differentiate between Text nodes and CDATASection nodes.
     */
    @Override
    @ScriptAllowed
    public void normalize() {
        text.normalize();
    }

    /**
     * Replace the characters starting at the specified 16-bit unit offset with the specified string.
     *
     * @param offset The offset from which to start replacing.
     * @param count  The number of 16-bit units to replace.
     * @param arg    The <code>DOMString</code> with which the range must be replaced.
     */
    @Override
    @ScriptAllowed
    public void replaceData(int offset, int count, String arg) {
        // Example: replaceData(0, 1, "J") on "hello" gives "Jello". It acts as deleteData followed
        // by insertData at the same offset.
        text.replaceData(offset, count, arg);
    }

    /**
     * 		The character data of the node that implements this interface.
     */
    @Override
    @ScriptAllowed
    public void setData(String data)  {
        text.setData(data);
    }

    /**
     * The value of this node, depending on its type. When it is defined to be null, setting it has no effect, including if the node is read-only.
     */
    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        // Has the same effect as setData for text nodes.
        text.setNodeValue(nodeValue);
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified. When it is defined to be null, setting it has no effect, including if the node is read-only.
     */
    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        text.setPrefix(prefix);
    }

    /**
     * Sets the text content of this node.
     */
    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
            // For text nodes, this replaces the data, just as setData does.
            text.setTextContent(textContent);
    }

    /**
     * 	Associate an object to a key on this node.
     *
     * @param key     The key to associate the object to.
     * @param data    The object to associate to the given key, or null to remove any existing association to that key.
     * @param handler The handler to associate to that key, or null.
     */
    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return text.setUserData(key, data, handler);
    }

    /**
     * Extracts a range of data from the node.
     *
     * @param offset The start offset of substring to extract.
     * @param count  The number of 16-bit units to extract.
     */
    @Override
    @ScriptAllowed
    public String substringData(int offset, int count)  {
        // Example: substringData(1, 3) on "hello" returns "ell". A count past the end stops at the
        // end.
        return text.substringData(offset, count);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMText{" +
                "textNode=" + text +
                '}';
    }

    /**
     * Adds the node newChild to the end of the list of children of this node. If the newChild is already in the tree, it is first removed.
     *
     * @param newChild The node to add
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) {
        // Text nodes cannot have children, so per DOM this raises HIERARCHY_REQUEST_ERR.
        return new XOneDOMNode(text.appendChild(newChild));
    }

    /**			Breaks this node into two nodes at the specified offset, keeping both in the tree as siblings. After being split, this node will contain all the content up
     * to the offset point. A new node of the same type, which contains all the content at and after the offset point, is returned. If the original node had a parent
     * node, the new node is inserted as the next sibling of the original node. When the offset is equal to the length of this node, the new node has no data.
     */
    @Override
    @ScriptAllowed
    public XOneDOMText splitText(int offset) {
        // Example: splitText(2) on "hello" leaves "he" here and returns a new node holding "llo".
        // The new node is inserted as the next sibling when this node has a parent. The result is
        // an XOneDOMText, so the new half keeps the text methods.
        return new XOneDOMText(text.splitText(offset));
    }

    /**
     * 		Returns a duplicate of this node, i.e., serves as a generic copy constructor for nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        return new XOneDOMNode(text.cloneNode(deep));
    }

    /**
     * A NamedNodeMap containing the attributes of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        // Per DOM, text nodes have no attribute map, so the map wrapper holds null.
        return new XOneDOMNamedNodeMap(text.getAttributes());
    }

    /**
     * A NodeList that contains all children of this node. If there are no children, this is a NodeList containing no nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        return new XOneDOMNodeList(text.getChildNodes());
    }

    /**
     * The first child of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        // Text nodes have no children, so the returned wrapper holds null.
        return new XOneDOMNode(text.getFirstChild());
    }

    /**
     * The last child of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        // Text nodes have no children, so the returned wrapper holds null.
        return new XOneDOMNode(text.getLastChild());
    }

    /**
     * The node immediately following this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        return text.getNextSibling() == null ? null : new XOneDOMNode(text.getNextSibling());
    }

    /**
     * The Document object associated with this node. This is also the Document object used to create new nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        return new XOneDOMDocument(text.getOwnerDocument());
    }

    /**
     * The parent of this node. All nodes, except Attr, Document, DocumentFragment, Entity, and Notation may have a parent.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {

        // A detached text node has no parent, so the wrapper then holds null.
        return new XOneDOMNode(text.getParentNode());
    }

    /**
     * The node immediately preceding this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        return new XOneDOMNode(text.getPreviousSibling());
    }

    /**
     * Inserts the node newChild before the existing child node refChild.
     *
     * @param newChild The node to insert.
     * @param refChild The reference node - i.e., the node before which the new node must be inserted.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) {
        return new XOneDOMNode(text.insertBefore(newChild, refChild));
    }

    /**
     * 		Replaces the text of the current node and all logically-adjacent text nodes with the specified text. All logically-adjacent text nodes are removed including
     * the current node unless it was the recipient of the replacement text.
     */
    @Override
    @ScriptAllowed
    public XOneDOMText replaceWholeText(String content) {
        // Siblings "ab" and "cd" replaced with "x" leave a single node holding "x". Per DOM, empty
        // content can remove all adjacent text and return null, which is then wrapped.
        return new XOneDOMText(text.replaceWholeText(content));
    }

    /**
     * Removes the child node indicated by oldChild from the list of children, and returns it.
     *
     * @param oldChild The node being removed.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        // No child can match, so per DOM this raises NOT_FOUND_ERR.
        return new XOneDOMNode(text.removeChild(oldChild));
    }

    /**
     * Replaces the child node oldChild with newChild in the list of children, and returns the oldChild node.
     *
     * @param newChild The new node to put in the child list.
     * @param oldChild The node being replaced in the list.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) {
        return new XOneDOMNode(text.replaceChild(newChild, oldChild));
    }
}
