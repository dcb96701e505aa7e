package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Script-facing wrapper around any DOM node. It implements Element as well as Node, so one type
 * serves every node kind. Element-only methods go through asElement and fail for other kinds. Node
 * methods pass straight to the wrapped node.
 */
@ScriptAllowed
public final class XOneDOMNode extends BaseFunction implements Node, Element {
    /**
     * The wrapped node. It is never reassigned, so a wrapper always refers to one node.
     */
    public final Node node;
    /**
     * Registers with XOneJavascript on every construction. Each navigation or mutation method
     * below builds a new wrapper, so registration runs once per returned node. A null node is
     * accepted here, and nothing fails until a method uses it.
     */
    public XOneDOMNode(Node node) {
        this.node = node;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Guard for every Element-only method. It throws ClassCastException for text, comment,
     * document and other non-element nodes. A wrapper around null fails here the same way rather
     * than with NullPointerException, because instanceof is false for null.
     */
    public Element asElement() {
        if (!(node instanceof Element)) {
            throw new ClassCastException("The node is not an instance of Element");
        }
        return (Element) node;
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
        // The argument is passed on unchanged. A wrapper passed by a script reaches the DOM as the
        // wrapper, not as the node inside it.
        return node.compareDocumentPosition(other);
    }

    /**
     * Script lookup hook. Reading childNodes as a property builds a new XOneDOMNodeList on each
     * read, so two reads give different objects over the same live list. Every other name falls
     * through to the normal BaseFunction lookup.
     */
    @Override
    public Object get(String name, Scriptable start) {
        if (name.compareTo("childNodes") == 0) {
            return getChildNodes();
        }
        return super.get(name, start);
    }

    /**
     * 		Retrieves an attribute value by name.
     */
    @Override
    @ScriptAllowed
    public String getAttribute(String name) {
        // Looks the name up in the node's attribute map directly instead of going through
        // asElement. The result is the value of the matching attribute node, or an empty string
        // when there is no attribute map or no attribute of that name.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? "" : attribute.getNodeValue();
    }

    /**
     * 		Retrieves an attribute value by local name and namespace URI.
     */
    @Override
    @ScriptAllowed
    public String getAttributeNS(String namespaceURI, String localName) {
        return asElement().getAttributeNS(namespaceURI, localName);
    }

    /**
     * The absolute base URI of this node or null if undefined.
     */
    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return node.getBaseURI();
    }

    /**
     * This method returns a specialized object which implements the specialized APIs of the specified feature and version, as specified in DOM Features.
     */
    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return node.getFeature(feature, version);
    }

    /**
     * The local part of the qualified name of this node.
     */
    @Override
    @ScriptAllowed
    public String getLocalName() {
        return node.getLocalName();
    }

    /**
     * The namespace URI of this node, or null if it is unspecified.
     */
    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return node.getNamespaceURI();
    }

    /**
     * The name of this node, depending on its type.
     */
    @Override
    @ScriptAllowed
    public String getNodeName() {
        return node.getNodeName();
    }

    /**
     * A code representing the type of the underlying object.
     */
    @Override
    @ScriptAllowed
    public short getNodeType() {
        return node.getNodeType();
    }

    /**
     * The value of this node, depending on its type.
     */
    @Override
    @ScriptAllowed
    public String getNodeValue() {
        return node.getNodeValue();
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified.
     */
    @Override
    @ScriptAllowed
    public String getPrefix() {
        return node.getPrefix();
    }

    /**
     * 		The name of the element.
     */
    @Override
    @ScriptAllowed
    public String getTagName() {
        return asElement().getTagName();
    }

    /**
     * This attribute returns the text content of this node and its descendants.
     */
    @Override
    @ScriptAllowed
    public String getTextContent() {
                return node.getTextContent();
    }

    /**
     * Retrieves the object associated to a key on a this node.
     *
     * @param key The key the object is associated to.
     */
    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        return node.getUserData(key);
    }

    /**
     * 		Returns true when an attribute with a given name is specified on this element or has a default value, false otherwise.
     */
    @Override
    @ScriptAllowed
    public boolean hasAttribute(String name) {
        return asElement().hasAttribute(name);
    }

    /**
     * 		Returns true when an attribute with a given local name and namespace URI is specified on this element or has a default value, false otherwise.
     */
    @Override
    @ScriptAllowed
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return asElement().hasAttributeNS(namespaceURI, localName);
    }

    /**
     * Returns whether this node (if it is an element) has any attributes.
     */
    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return node.hasAttributes();
    }

    /**
     * Returns whether this node has any children.
     */
    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return node.hasChildNodes();
    }

    /**
     * This method checks if the specified namespaceURI is the default namespace or not.
     *
     * @param namespaceURI The namespace URI to look for.
     */
    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
            return node.isDefaultNamespace(namespaceURI);
    }

    /**
     * Tests whether two nodes are equal.
     *
     * @param arg The node to compare equality with.
     */
    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return node.isEqualNode(arg);
    }

    /**
     * Returns whether this node is the same node as the given one.
     *
     * @param other The node to test against.
     */
    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return node.isSameNode(other);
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
        return node.isSupported(feature, version);
    }

    /**
     * Look up the namespace URI associated to the given prefix, starting from this node.
     *
     * @param prefix The prefix to look for.
     */
    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return node.lookupNamespaceURI(prefix);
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
        return node.lookupPrefix(namespaceURI);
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
        node.normalize();
    }

    /**
     * 		Removes an attribute by name.
     *
     * @param name   The name of the attribute to remove.
     */
    @Override
    @ScriptAllowed
    public void removeAttribute(String name) {
        asElement().removeAttribute(name);
    }

    /**
     * 		Removes an attribute by local name and namespace URI.
     *
     * @param namespaceURI The namespace URI of the attribute to remove. When it is null or an empty string, this method behaves like removeAttribute.
     * @param localName    The local name of the attribute to remove.
     */
    @Override
    @ScriptAllowed
    public void removeAttributeNS(String namespaceURI, String localName) {
        asElement().removeAttributeNS(namespaceURI, localName);
    }

    /**
     * 		Adds a new attribute.
     */
    @Override
    @ScriptAllowed
    public void setAttribute(String name, String value) {
        // Creates the attribute if it is absent and overwrites it if present. Per DOM, the value
        // is stored literally and is not parsed for entity references.
        asElement().setAttribute(name, value);
    }

    /**
     * 		Adds a new attribute.
     */
    @Override
    @ScriptAllowed
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        asElement().setAttributeNS(namespaceURI, qualifiedName, value);
    }

    /**
     *			If the parameter isId is true, this method declares the specified attribute to be a user-determined ID attribute.
     */
    @Override
    @ScriptAllowed
    public void setIdAttribute(String name, boolean isId) {
        // Per DOM, this raises NOT_FOUND_ERR when the element has no attribute of that name.
        asElement().setIdAttribute(name, isId);
    }

    /**
     * 		If the parameter isId is true, this method declares the specified attribute to be a user-determined ID attribute.
     */
    @Override
    @ScriptAllowed
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        asElement().setIdAttributeNS(namespaceURI, localName, isId);
    }

    /**
     *			If the parameter isId is true, this method declares the specified attribute to be a user-determined ID attribute.
     */
    @Override
    @ScriptAllowed
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        asElement().setIdAttributeNode(idAttr, isId);
    }

    /**
     * The value of this node, depending on its type. When it is defined to be null, setting it has no effect, including if the node is read-only.
     */
    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
            node.setNodeValue(nodeValue);
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified. When it is defined to be null, setting it has no effect, including if the node is read-only.
     */
    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
            node.setPrefix(prefix);
    }

    /**
     * Sets the text content of this node.
     */
    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
            node.setTextContent(textContent);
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
                return node.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMNode{" +
                "node=" + node +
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
        // Returns a new wrapper around the appended child, not this wrapper. Per DOM, a child from
        // another document raises WRONG_DOCUMENT_ERR, so it must be imported or adopted by the
        // owner document first.
        return new XOneDOMNode(node.appendChild(newChild));
    }


    /**
     * 		Returns a duplicate of this node, i.e., serves as a generic copy constructor for nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        // With deep=false, an element is copied with its attributes but no children. With
        // deep=true, the whole subtree is copied too. The clone has no parent until it is
        // inserted.
        return new XOneDOMNode(node.cloneNode(deep));
    }

    /**
     * 		Retrieves an attribute node by name. To retrieve an attribute node by qualified name and namespace URI, use the getAttributeNodeNS method.
     *
     * @param name The name (nodeName) of the attribute to retrieve.
     */
    @Override
    @ScriptAllowed
    public XOneDOMAttr getAttributeNode(String name) {
            // When no attribute of that name exists, the DOM returns null, and the returned
            // wrapper then holds null.
            return new XOneDOMAttr(asElement().getAttributeNode(name));
    }

    /**
     *			Retrieves an Attr node by local name and namespace URI.
     */
    @Override
    @ScriptAllowed
    public XOneDOMAttr getAttributeNodeNS(String namespaceURI, String localName) {
        return new XOneDOMAttr(asElement().getAttributeNodeNS(namespaceURI, localName));
    }

    /**
     * A NamedNodeMap containing the attributes of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        // Per DOM, nodes other than elements have no attribute map, so for them the map wrapper
        // holds null.
        return new XOneDOMNamedNodeMap(node.getAttributes());
    }

    /**
     * A NodeList that contains all children of this node. If there are no children, this is a NodeList containing no nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        // A new wrapper is built on each call, but the underlying NodeList is live, so later child
        // changes show through it.
        return new XOneDOMNodeList(node.getChildNodes());
    }

    /**
     * 		Returns a NodeList of all descendant elements with a given tag name, in document order.
     *
     * @param name The name of the tag to match on. The special value "*" matches all tags.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNodeList getElementsByTagName(String name) {
        // "*" matches every tag. Only descendants are returned, in document order, and the element
        // itself is not included.
        return new XOneDOMNodeList(asElement().getElementsByTagName(name));
    }

    /**
     *			Returns a NodeList of all the descendant Elements with a given local name and namespace URI in document order.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return new XOneDOMNodeList(asElement().getElementsByTagNameNS(namespaceURI, localName));
    }

    /**
     * The first child of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        // With no children, the DOM returns null. That null is wrapped rather than returned, so
        // the result is never null; check hasChildNodes to detect an empty node.
        return new XOneDOMNode(node.getFirstChild());
    }

    /**
     * The last child of this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        // Same null wrapping as getFirstChild applies when there are no children.
        return new XOneDOMNode(node.getLastChild());
    }

    /**
     * The node immediately following this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        // For the last child, the DOM returns null, and so does this.
        return node.getNextSibling() == null ? null : new XOneDOMNode(node.getNextSibling());
    }

    /**
     * The Document object associated with this node. This is also the Document object used to create new nodes.
     */
    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        // A Document node has no owner document, so for one the result wraps null.
        return new XOneDOMDocument(node.getOwnerDocument());
    }

    /**
     * The parent of this node. All nodes, except Attr, Document, DocumentFragment, Entity, and Notation may have a parent.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {

        // A detached node or a document has no parent, so the result then wraps null.
        return new XOneDOMNode(node.getParentNode());
    }

    /**
     * The node immediately preceding this node.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        // For the first child, the DOM returns null and the wrapper holds it.
        return new XOneDOMNode(node.getPreviousSibling());
    }

    /**
     * 		The type information associated with this element.
     */
    @Override
    @ScriptAllowed
    public XOneDOMTypeInfo getSchemaTypeInfo() {
        return new XOneDOMTypeInfo(asElement().getSchemaTypeInfo());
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
        // A null refChild inserts at the end, as appendChild does. The result wraps newChild, not
        // refChild.
        return new XOneDOMNode(node.insertBefore(newChild, refChild));
    }

    /**
     * 	Removes the specified attribute node.
     *
     * @param oldAttr The Attr node to remove from the attribute list.
     */
    @Override
    @ScriptAllowed
    public XOneDOMAttr removeAttributeNode(Attr oldAttr) {
        return new XOneDOMAttr(asElement().removeAttributeNode(oldAttr));
    }

    /**
     * Removes the child node indicated by oldChild from the list of children, and returns it.
     *
     * @param oldChild The node being removed.
     */
    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        // The result wraps the removed node, which stays usable and can be inserted again.
        return new XOneDOMNode(node.removeChild(oldChild));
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
        // The result wraps oldChild, the node taken out, not newChild.
        return new XOneDOMNode(node.replaceChild(newChild, oldChild));
    }

    /**
     * Adds a new attribute node.
     *
     * @param newAttr The Attr node to add to the attribute list.
     */
    @Override
    @ScriptAllowed
    public XOneDOMAttr setAttributeNode(Attr newAttr) {
        // When an attribute of the same name is replaced, the result wraps the old attribute;
        // otherwise it wraps null.
        return new XOneDOMAttr(asElement().setAttributeNode(newAttr));
    }

    /**
     *			Adds a new attribute.
     */
    @Override
    @ScriptAllowed
    public XOneDOMAttr setAttributeNodeNS(Attr newAttr) {
        return new XOneDOMAttr(asElement().setAttributeNodeNS(newAttr));
    }
}
