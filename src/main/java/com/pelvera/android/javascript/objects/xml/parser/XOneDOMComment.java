package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Script-facing wrapper over a DOM Comment. Calls go to the wrapped comment; nodes, lists and maps
 * that come back are wrapped like those of XOneDOMNode.
 */
@ScriptAllowed
public final class XOneDOMComment implements Comment {
    public final Comment comment;

    public XOneDOMComment(Comment comment) {
        this.comment = comment;
    }

    @Override
    @ScriptAllowed
    public String getData() {
        return comment.getData();
    }

    @Override
    @ScriptAllowed
    public void setData(String data) {
        comment.setData(data);
    }

    @Override
    @ScriptAllowed
    public int getLength() {
        return comment.getLength();
    }

    @Override
    @ScriptAllowed
    public String substringData(int offset, int count) {
        return comment.substringData(offset, count);
    }

    @Override
    @ScriptAllowed
    public void appendData(String arg) {
        comment.appendData(arg);
    }

    @Override
    @ScriptAllowed
    public void insertData(int offset, String arg) {
        comment.insertData(offset, arg);
    }

    @Override
    @ScriptAllowed
    public void deleteData(int offset, int count) {
        comment.deleteData(offset, count);
    }

    @Override
    @ScriptAllowed
    public void replaceData(int offset, int count, String arg) {
        comment.replaceData(offset, count, arg);
    }

    @Override
    @ScriptAllowed
    public String getNodeName() {
        return comment.getNodeName();
    }

    @Override
    @ScriptAllowed
    public String getNodeValue() {
        return comment.getNodeValue();
    }

    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        comment.setNodeValue(nodeValue);
    }

    @Override
    @ScriptAllowed
    public short getNodeType() {
        return comment.getNodeType();
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {
        return new XOneDOMNode(comment.getParentNode());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        return new XOneDOMNodeList(comment.getChildNodes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        return new XOneDOMNode(comment.getFirstChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        return new XOneDOMNode(comment.getLastChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        return new XOneDOMNode(comment.getPreviousSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        return comment.getNextSibling() == null ? null : new XOneDOMNode(comment.getNextSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        return new XOneDOMNamedNodeMap(comment.getAttributes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        return new XOneDOMDocument(comment.getOwnerDocument());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) {
        return new XOneDOMNode(comment.insertBefore(newChild, refChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) {
        return new XOneDOMNode(comment.replaceChild(newChild, oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        return new XOneDOMNode(comment.removeChild(oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) {
        return new XOneDOMNode(comment.appendChild(newChild));
    }

    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return comment.hasChildNodes();
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        return new XOneDOMNode(comment.cloneNode(deep));
    }

    @Override
    @ScriptAllowed
    public void normalize() {
        comment.normalize();
    }

    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) {
        return comment.isSupported(feature, version);
    }

    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return comment.getNamespaceURI();
    }

    @Override
    @ScriptAllowed
    public String getPrefix() {
        return comment.getPrefix();
    }

    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        comment.setPrefix(prefix);
    }

    @Override
    @ScriptAllowed
    public String getLocalName() {
        return comment.getLocalName();
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return comment.hasAttributes();
    }

    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return comment.getBaseURI();
    }

    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) {
        return comment.compareDocumentPosition(other);
    }

    @Override
    @ScriptAllowed
    public String getTextContent() {
        return comment.getTextContent();
    }

    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
        comment.setTextContent(textContent);
    }

    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return comment.isSameNode(other);
    }

    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI) {
        return comment.lookupPrefix(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return comment.isDefaultNamespace(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return comment.lookupNamespaceURI(prefix);
    }

    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return comment.isEqualNode(arg);
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return comment.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return comment.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        return comment.getUserData(key);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMComment{" +
                "comment=" + comment +
                '}';
    }
}
