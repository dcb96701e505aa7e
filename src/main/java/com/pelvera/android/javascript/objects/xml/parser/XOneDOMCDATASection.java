package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Script-facing wrapper over a DOM CDATASection. Calls go to the wrapped section; splitting gives
 * another CDATA section, and other nodes, lists and maps come back wrapped like those of
 * XOneDOMNode.
 */
@ScriptAllowed
public final class XOneDOMCDATASection implements CDATASection {
    public final CDATASection section;

    public XOneDOMCDATASection(CDATASection section) {
        this.section = section;
    }

    @Override
    @ScriptAllowed
    public XOneDOMCDATASection splitText(int offset) {
        return new XOneDOMCDATASection((CDATASection) section.splitText(offset));
    }

    @Override
    @ScriptAllowed
    public boolean isElementContentWhitespace() {
        return section.isElementContentWhitespace();
    }

    @Override
    @ScriptAllowed
    public String getWholeText() {
        return section.getWholeText();
    }

    @Override
    @ScriptAllowed
    public XOneDOMText replaceWholeText(String content) {
        return new XOneDOMText(section.replaceWholeText(content));
    }

    @Override
    @ScriptAllowed
    public String getData() {
        return section.getData();
    }

    @Override
    @ScriptAllowed
    public void setData(String data) {
        section.setData(data);
    }

    @Override
    @ScriptAllowed
    public int getLength() {
        return section.getLength();
    }

    @Override
    @ScriptAllowed
    public String substringData(int offset, int count) {
        return section.substringData(offset, count);
    }

    @Override
    @ScriptAllowed
    public void appendData(String arg) {
        section.appendData(arg);
    }

    @Override
    @ScriptAllowed
    public void insertData(int offset, String arg) {
        section.insertData(offset, arg);
    }

    @Override
    @ScriptAllowed
    public void deleteData(int offset, int count) {
        section.deleteData(offset, count);
    }

    @Override
    @ScriptAllowed
    public void replaceData(int offset, int count, String arg) {
        section.replaceData(offset, count, arg);
    }

    @Override
    @ScriptAllowed
    public String getNodeName() {
        return section.getNodeName();
    }

    @Override
    @ScriptAllowed
    public String getNodeValue() {
        return section.getNodeValue();
    }

    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        section.setNodeValue(nodeValue);
    }

    @Override
    @ScriptAllowed
    public short getNodeType() {
        return section.getNodeType();
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {
        return new XOneDOMNode(section.getParentNode());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        return new XOneDOMNodeList(section.getChildNodes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        return new XOneDOMNode(section.getFirstChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        return new XOneDOMNode(section.getLastChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        return new XOneDOMNode(section.getPreviousSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        return section.getNextSibling() == null ? null : new XOneDOMNode(section.getNextSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        return new XOneDOMNamedNodeMap(section.getAttributes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        return new XOneDOMDocument(section.getOwnerDocument());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) {
        return new XOneDOMNode(section.insertBefore(newChild, refChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) {
        return new XOneDOMNode(section.replaceChild(newChild, oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        return new XOneDOMNode(section.removeChild(oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) {
        return new XOneDOMNode(section.appendChild(newChild));
    }

    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return section.hasChildNodes();
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        return new XOneDOMNode(section.cloneNode(deep));
    }

    @Override
    @ScriptAllowed
    public void normalize() {
        section.normalize();
    }

    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) {
        return section.isSupported(feature, version);
    }

    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return section.getNamespaceURI();
    }

    @Override
    @ScriptAllowed
    public String getPrefix() {
        return section.getPrefix();
    }

    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        section.setPrefix(prefix);
    }

    @Override
    @ScriptAllowed
    public String getLocalName() {
        return section.getLocalName();
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return section.hasAttributes();
    }

    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return section.getBaseURI();
    }

    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) {
        return section.compareDocumentPosition(other);
    }

    @Override
    @ScriptAllowed
    public String getTextContent() {
        return section.getTextContent();
    }

    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
        section.setTextContent(textContent);
    }

    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return section.isSameNode(other);
    }

    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI) {
        return section.lookupPrefix(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return section.isDefaultNamespace(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return section.lookupNamespaceURI(prefix);
    }

    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return section.isEqualNode(arg);
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return section.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return section.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        return section.getUserData(key);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMCDATASection{" +
                "section=" + section +
                '}';
    }
}
