package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Script-facing wrapper over a DOM Attr. Calls go to the wrapped attribute; nodes, lists and maps
 * that come back are wrapped like those of XOneDOMNode.
 */
@ScriptAllowed
public final class XOneDOMAttr implements Attr {
    public final Attr attr;

    public XOneDOMAttr(Attr attr) {
        this.attr = attr;
    }

    @Override
    @ScriptAllowed
    public String getName() {
        return attr.getName();
    }

    @Override
    @ScriptAllowed
    public boolean getSpecified() {
        return attr.getSpecified();
    }

    @Override
    @ScriptAllowed
    public String getValue() {
        return attr.getValue();
    }

    @Override
    @ScriptAllowed
    public void setValue(String value) {
        attr.setValue(value);
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getOwnerElement() {
        return new XOneDOMNode(attr.getOwnerElement());
    }

    @Override
    @ScriptAllowed
    public XOneDOMTypeInfo getSchemaTypeInfo() {
        return new XOneDOMTypeInfo(attr.getSchemaTypeInfo());
    }

    @Override
    @ScriptAllowed
    public boolean isId() {
        return attr.isId();
    }

    @Override
    @ScriptAllowed
    public String getNodeName() {
        return attr.getNodeName();
    }

    @Override
    @ScriptAllowed
    public String getNodeValue() {
        return attr.getNodeValue();
    }

    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        attr.setNodeValue(nodeValue);
    }

    @Override
    @ScriptAllowed
    public short getNodeType() {
        return attr.getNodeType();
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {
        return new XOneDOMNode(attr.getParentNode());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        return new XOneDOMNodeList(attr.getChildNodes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        return new XOneDOMNode(attr.getFirstChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        return new XOneDOMNode(attr.getLastChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        return new XOneDOMNode(attr.getPreviousSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        return attr.getNextSibling() == null ? null : new XOneDOMNode(attr.getNextSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        return new XOneDOMNamedNodeMap(attr.getAttributes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        return new XOneDOMDocument(attr.getOwnerDocument());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) {
        return new XOneDOMNode(attr.insertBefore(newChild, refChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) {
        return new XOneDOMNode(attr.replaceChild(newChild, oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        return new XOneDOMNode(attr.removeChild(oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) {
        return new XOneDOMNode(attr.appendChild(newChild));
    }

    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return attr.hasChildNodes();
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        return new XOneDOMNode(attr.cloneNode(deep));
    }

    @Override
    @ScriptAllowed
    public void normalize() {
        attr.normalize();
    }

    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) {
        return attr.isSupported(feature, version);
    }

    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return attr.getNamespaceURI();
    }

    @Override
    @ScriptAllowed
    public String getPrefix() {
        return attr.getPrefix();
    }

    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        attr.setPrefix(prefix);
    }

    @Override
    @ScriptAllowed
    public String getLocalName() {
        return attr.getLocalName();
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return attr.hasAttributes();
    }

    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return attr.getBaseURI();
    }

    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) {
        return attr.compareDocumentPosition(other);
    }

    @Override
    @ScriptAllowed
    public String getTextContent() {
        return attr.getTextContent();
    }

    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
        attr.setTextContent(textContent);
    }

    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return attr.isSameNode(other);
    }

    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI) {
        return attr.lookupPrefix(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return attr.isDefaultNamespace(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return attr.lookupNamespaceURI(prefix);
    }

    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return attr.isEqualNode(arg);
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return attr.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return attr.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        return attr.getUserData(key);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMAttr{" +
                "attr=" + attr +
                '}';
    }
}
