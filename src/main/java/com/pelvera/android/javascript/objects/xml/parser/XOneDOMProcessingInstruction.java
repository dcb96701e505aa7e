package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;

/**
 * Wrapper for a processing instruction. For <?xml-stylesheet href="a.css"?>, the target is
 * xml-stylesheet and the data is href="a.css". Unlike XOneDOMNode, this class is not a
 * BaseFunction and does not register with XOneJavascript.
 */
@ScriptAllowed
public final class XOneDOMProcessingInstruction implements ProcessingInstruction {
    public final ProcessingInstruction processingInstruction;
    public XOneDOMProcessingInstruction(ProcessingInstruction processingInstruction) {
        this.processingInstruction = processingInstruction;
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
        return processingInstruction.compareDocumentPosition(other);
    }

    /**
     * The absolute base URI of this node or null if undefined.
     */
    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return processingInstruction.getBaseURI();
    }

    /**
     * 		The content of this processing instruction. This is from the first non white space character after the target to the character immediately preceding the ?>.
     */
    @Override
    @ScriptAllowed
    public String getData() {
        // The target and the whitespace after it are not part of the data; in the example above,
        // the data is href="a.css".
        return processingInstruction.getData();
    }

    /**
     * This method returns a specialized object which implements the specialized APIs of the specified feature and version, as specified in DOM Features.
     */
    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return processingInstruction.getFeature(feature, version);
    }

    /**
     * The local part of the qualified name of this node.
     */
    @Override
    @ScriptAllowed
    public String getLocalName() {
        // Per DOM, this is null for nodes other than elements and attributes.
        return processingInstruction.getLocalName();
    }

    /**
     * The namespace URI of this node, or null if it is unspecified.
     */
    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return processingInstruction.getNamespaceURI();
    }

    /**
     * The name of this node, depending on its type.
     */
    @Override
    @ScriptAllowed
    public String getNodeName() {
        // Per DOM, the node name of a processing instruction is its target.
        return processingInstruction.getNodeName();
    }

    /**
     * A code representing the type of the underlying object.
     */
    @Override
    @ScriptAllowed
    public short getNodeType() {
        // For a conforming DOM, this is PROCESSING_INSTRUCTION_NODE, whose value is 7.
        return processingInstruction.getNodeType();
    }

    /**
     * The value of this node, depending on its type.
     */
    @Override
    @ScriptAllowed
    public String getNodeValue() {
        // For a processing instruction, the node value is the data, so this matches getData.
        return processingInstruction.getNodeValue();
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified.
     */
    @Override
    @ScriptAllowed
    public String getPrefix() {
        return processingInstruction.getPrefix();
    }

    /**
     * 		The target of this processing instruction. XML defines this as being the first token following the markup that begins the processing instruction.
     */
    @Override
    @ScriptAllowed
    public String getTarget() {
        return processingInstruction.getTarget();
    }

    /**
     * This attribute returns the text content of this node and its descendants.
     */
    @Override
    @ScriptAllowed
    public String getTextContent() {
        // Per DOM, the text content of a processing instruction is also its data.
        return processingInstruction.getTextContent();
    }

    /**
     * Retrieves the object associated to a key on a this node.
     *
     * @param key The key the object is associated to.
     */
    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        return processingInstruction.getUserData(key);
    }

    /**
     * Returns whether this node (if it is an element) has any attributes.
     */
    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        // Per DOM, a processing instruction carries no attributes, so this is false.
        return processingInstruction.hasAttributes();
    }

    /**
     * Returns whether this node has any children.
     */
    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        // Per DOM, a processing instruction cannot have children, so this is false.
        return processingInstruction.hasChildNodes();
    }

    /**
     * This method checks if the specified namespaceURI is the default namespace or not.
     *
     * @param namespaceURI The namespace URI to look for.
     */
    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return processingInstruction.isDefaultNamespace(namespaceURI);
    }

    /**
     * Tests whether two nodes are equal.
     *
     * @param arg The node to compare equality with.
     */
    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return processingInstruction.isEqualNode(arg);
    }

    /**
     * Returns whether this node is the same node as the given one.
     *
     * @param other The node to test against.
     */
    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return processingInstruction.isSameNode(other);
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
        return processingInstruction.isSupported(feature, version);
    }

    /**
     * Look up the namespace URI associated to the given prefix, starting from this node.
     *
     * @param prefix The prefix to look for.
     */
    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return processingInstruction.lookupNamespaceURI(prefix);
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
        return processingInstruction.lookupPrefix(namespaceURI);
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
        processingInstruction.normalize();
    }

    /**
     * 		The content of this processing instruction. This is from the first non white space character after the target to the character immediately preceding the ?>.
     */
    @Override
    @ScriptAllowed
    public void setData(String data) {
        // Per DOM, setting data on a read-only node raises NO_MODIFICATION_ALLOWED_ERR.
        processingInstruction.setData(data);
    }

    /**
     * The value of this node, depending on its type. When it is defined to be null, setting it has no effect, including if the node is read-only.
     */
    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        // Has the same effect as setData, since the node value and the data are one field here.
        processingInstruction.setNodeValue(nodeValue);
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified. When it is defined to be null, setting it has no effect, including if the node is read-only.
     */
    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        processingInstruction.setPrefix(prefix);
    }

    /**
     * Sets the text content of this node.
     */
    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
        // For this node kind, setting text content replaces the data, just as setData does.
        processingInstruction.setTextContent(textContent);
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
        return processingInstruction.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMProcessingInstruction{" +
                "processingInstruction=" + processingInstruction +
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
        // Processing instructions cannot have children, so per DOM this raises
        // HIERARCHY_REQUEST_ERR instead of returning.
        return new XOneDOMNode(processingInstruction.appendChild(newChild));
    }

    /**
     * Returns a duplicate of this node, i.e., serves as a generic copy constructor for nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        // Deep and shallow copies are equal here, because there are no children to copy.
        return new XOneDOMNode(processingInstruction.cloneNode(deep));
    }

    /**
     * A NamedNodeMap containing the attributes of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        // Per DOM, there is no attribute map here, so the map wrapper holds null.
        return new XOneDOMNamedNodeMap(processingInstruction.getAttributes());
    }

    /**
     * A NodeList that contains all children of this node. If there are no children, this is a NodeList containing no nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        // Per DOM, the list is always empty for this node kind.
        return new XOneDOMNodeList(processingInstruction.getChildNodes());
    }

    /**
     * The first child of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        // With no children possible, the returned wrapper holds null.
        return new XOneDOMNode(processingInstruction.getFirstChild());
    }

    /**
     * The last child of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        // With no children possible, the returned wrapper holds null.
        return new XOneDOMNode(processingInstruction.getLastChild());
    }

    /**
     * The node immediately following this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        // Siblings do exist. At the end of the parent's child list, this returns null.
        Node nextSibling = processingInstruction.getNextSibling();
        return nextSibling == null ? null : new XOneDOMNode(nextSibling);
    }

    /**
     * The Document object associated with this node. This is also the Document object used to create new nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        // The document is wrapped in a new XOneDOMDocument on each call.
        return new XOneDOMDocument(processingInstruction.getOwnerDocument());
    }

    /**
     * The parent of this node. All nodes, except Attr, Document, DocumentFragment, Entity, and Notation may have a parent.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {

        // A detached processing instruction has no parent, so the wrapper then holds null.
        return new XOneDOMNode(processingInstruction.getParentNode());
    }

    /**
     * The node immediately preceding this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        // At the start of the parent's child list, the wrapper holds null.
        return new XOneDOMNode(processingInstruction.getPreviousSibling());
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
        // As with appendChild, inserting a child raises HIERARCHY_REQUEST_ERR for this node kind.
        return new XOneDOMNode(processingInstruction.insertBefore(newChild, refChild));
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
        return new XOneDOMNode(processingInstruction.removeChild(oldChild));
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
        // No child can match oldChild, so per DOM this raises an error instead of returning.
        return new XOneDOMNode(processingInstruction.replaceChild(newChild, oldChild));
    }
}
