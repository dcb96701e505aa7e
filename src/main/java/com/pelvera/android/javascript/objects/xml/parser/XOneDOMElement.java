/*
 * Wraps one W3C DOM Element so scripts running under Rhino can use it, forwarding each DOM call to
 * the stored element. Methods that produce plain values (strings, booleans, shorts, user data)
 * return the DOM result unchanged. Methods that produce nodes, attribute nodes, lists, maps, the
 * owner document or type info wrap the result in the matching XOneDOM class, so a script walking
 * the tree keeps getting wrappers. The wrapper holds no state besides the wrapped node, so each
 * call reads the live DOM and builds a new wrapper whenever a node comes back.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
public final class XOneDOMElement extends BaseFunction implements Element {

    /**
     * The node that every method forwards to. It is assigned once in the constructor and is
     * public, so Java callers can reach the unwrapped element. A null is not rejected here; it
     * only shows up as a NullPointerException on the first forwarded call.
     */
    public final Element element;

    /**
     * Sets element before passing this to XOneJavascript.addFunctions, so the wrapper handed to
     * that call already has its delegate in place.
     */
    public XOneDOMElement(Element element) {
        this.element = element;

        XOneJavascript.addFunctions(this);
    }

    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) {
        // Returns the DOM bitmask for where other sits relative to this element. Node arguments
        // here and below reach the wrapped element exactly as given, with no unwrapping.
        return element.compareDocumentPosition(other);
    }

    @Override
    @ScriptAllowed
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    @Override
    @ScriptAllowed
    public String getAttributeNS(String namespaceURI, String localName) {
        return element.getAttributeNS(namespaceURI, localName);
    }

    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return element.getBaseURI();
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return element.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public String getLocalName() {
        return element.getLocalName();
    }

    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return element.getNamespaceURI();
    }

    @Override
    @ScriptAllowed
    public String getNodeName() {
        return element.getNodeName();
    }

    @Override
    @ScriptAllowed
    public short getNodeType() {
        return element.getNodeType();
    }

    @Override
    @ScriptAllowed
    public String getNodeValue() {
        return element.getNodeValue();
    }

    @Override
    @ScriptAllowed
    public String getPrefix() {
        return element.getPrefix();
    }

    @Override
    @ScriptAllowed
    public String getTagName() {
        return element.getTagName();
    }

    @Override
    @ScriptAllowed
    public String getTextContent() {
        // Joins the text of all descendant text nodes and drops the markup. For example,
        // <a>x<b>y</b></a> yields "xy".
        return element.getTextContent();
    }

    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        // Returns the object last stored under key through setUserData, or null if none was
        // stored.
        return element.getUserData(key);
    }

    @Override
    @ScriptAllowed
    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return element.hasAttributeNS(namespaceURI, localName);
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return element.hasAttributes();
    }

    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return element.hasChildNodes();
    }

    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return element.isDefaultNamespace(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return element.isEqualNode(arg);
    }

    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return element.isSameNode(other);
    }

    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) {
        return element.isSupported(feature, version);
    }

    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return element.lookupNamespaceURI(prefix);
    }

    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI) {
        return element.lookupPrefix(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public void normalize() {
        // Merges adjacent Text nodes and removes empty ones throughout this element's subtree, so
        // later child counts can shrink.
        element.normalize();
    }

    @Override
    @ScriptAllowed
    public void removeAttribute(String name) {
        // Removing a name that is absent leaves the element unchanged.
        element.removeAttribute(name);
    }

    @Override
    @ScriptAllowed
    public void removeAttributeNS(String namespaceURI, String localName) {
        element.removeAttributeNS(namespaceURI, localName);
    }

    @Override
    @ScriptAllowed
    public void setAttribute(String name, String value) {
        // Replaces the value when the attribute already exists; otherwise it adds a new attribute.
        element.setAttribute(name, value);
    }

    @Override
    @ScriptAllowed
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        element.setAttributeNS(namespaceURI, qualifiedName, value);
    }

    @Override
    @ScriptAllowed
    public void setIdAttribute(String name, boolean isId) {
        element.setIdAttribute(name, isId);
    }

    @Override
    @ScriptAllowed
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        element.setIdAttributeNS(namespaceURI, localName, isId);
    }

    @Override
    @ScriptAllowed
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        element.setIdAttributeNode(idAttr, isId);
    }

    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        element.setNodeValue(nodeValue);
    }

    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        element.setPrefix(prefix);
    }

    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
        element.setTextContent(textContent);
    }

    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        // Returns the object previously stored under key, which lets callers restore it.
        return element.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Embeds the wrapped element's own toString output, giving DOMElement{element=X} where X
        // is whatever that implementation prints.
        return "DOMElement{" +
                "element=" + element +
                '}';
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) {
        // The DOM first detaches a newChild that is already in the tree from its old place. The
        // returned wrapper surrounds the appended child, not this element.
        return new XOneDOMNode(element.appendChild(newChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        // With deep=true the whole subtree is copied; with false, only the element and its
        // attributes are copied. The copy has no parent until it is inserted somewhere.
        return new XOneDOMNode(element.cloneNode(deep));
    }

    @Override
    @ScriptAllowed
    public XOneDOMAttr getAttributeNode(String name) {
        return new XOneDOMAttr(element.getAttributeNode(name));
    }

    @Override
    @ScriptAllowed
    public XOneDOMAttr getAttributeNodeNS(String namespaceURI, String localName) {
        return new XOneDOMAttr(element.getAttributeNodeNS(namespaceURI, localName));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        // The returned map is live, so attribute changes made later are visible through the same
        // wrapper.
        return new XOneDOMNamedNodeMap(element.getAttributes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        // The list is live: appending a child after this call raises the length the wrapper
        // reports.
        return new XOneDOMNodeList(element.getChildNodes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getElementsByTagName(String name) {
        // Collects matching descendants in document order. The name "*" matches every tag.
        return new XOneDOMNodeList(element.getElementsByTagName(name));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return new XOneDOMNodeList(element.getElementsByTagNameNS(namespaceURI, localName));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        return new XOneDOMNode(element.getFirstChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        return new XOneDOMNode(element.getLastChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        // Asks the DOM twice: once to test for a missing sibling, so scripts get null after the
        // last sibling, and once more for the node it wraps.
        return element.getNextSibling() == null ? null : new XOneDOMNode(element.getNextSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        return new XOneDOMDocument(element.getOwnerDocument());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {
        return new XOneDOMNode(element.getParentNode());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        return new XOneDOMNode(element.getPreviousSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMTypeInfo getSchemaTypeInfo() {
        return new XOneDOMTypeInfo(element.getSchemaTypeInfo());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) {
        // A null refChild makes the DOM append newChild at the end, as appendChild does.
        return new XOneDOMNode(element.insertBefore(newChild, refChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMAttr removeAttributeNode(Attr oldAttr) {
        // Returns the attribute that was detached, wrapped for script use.
        return new XOneDOMAttr(element.removeAttributeNode(oldAttr));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        return new XOneDOMNode(element.removeChild(oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) {
        // Returns the node that was replaced (oldChild), not newChild.
        return new XOneDOMNode(element.replaceChild(newChild, oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMAttr setAttributeNode(Attr newAttr) {
        // Returns the attribute that newAttr displaced under the same name.
        return new XOneDOMAttr(element.setAttributeNode(newAttr));
    }

    @Override
    @ScriptAllowed
    public XOneDOMAttr setAttributeNodeNS(Attr newAttr) {
        return new XOneDOMAttr(element.setAttributeNodeNS(newAttr));
    }
}
