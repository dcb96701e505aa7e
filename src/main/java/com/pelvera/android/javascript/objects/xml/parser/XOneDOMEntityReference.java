/*
 * Wraps one W3C DOM EntityReference node for scripts, forwarding each Node call to the stored
 * reference. Value results pass through unchanged, while node, list, map and document results are
 * wrapped in the matching XOneDOM classes, as in the element wrapper. Unlike that wrapper, it
 * extends no Rhino class, and its constructor does nothing but store the reference. Each
 * node-returning call builds a new wrapper around the live DOM result, so two calls give distinct
 * objects for the same node.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
public final class XOneDOMEntityReference implements EntityReference {

    /**
     * Set once in the constructor with no null check. It is public, so Java code can reach the raw
     * reference; a null only fails when a method dereferences it.
     */
    public final EntityReference entityReference;

    public XOneDOMEntityReference(EntityReference entityReference) {
        this.entityReference = entityReference;
    }

    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) {
        return entityReference.compareDocumentPosition(other);
    }

    @Override
    @ScriptAllowed
    public String getBaseURI() {
        return entityReference.getBaseURI();
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return entityReference.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public String getLocalName() {
        return entityReference.getLocalName();
    }

    @Override
    @ScriptAllowed
    public String getNamespaceURI() {
        return entityReference.getNamespaceURI();
    }

    @Override
    @ScriptAllowed
    public String getNodeName() {
        // For an entity reference, the DOM node name is the referenced entity's name; a reference
        // written &foo; yields foo.
        return entityReference.getNodeName();
    }

    @Override
    @ScriptAllowed
    public short getNodeType() {
        return entityReference.getNodeType();
    }

    @Override
    @ScriptAllowed
    public String getNodeValue() {
        // Entity references carry no node value in the DOM, so this yields null, and setNodeValue
        // below has no effect on them.
        return entityReference.getNodeValue();
    }

    @Override
    @ScriptAllowed
    public String getPrefix() {
        return entityReference.getPrefix();
    }

    @Override
    @ScriptAllowed
    public String getTextContent() {
        // Built from the entity's replacement children, so it shows the expanded text rather than
        // the &name; form.
        return entityReference.getTextContent();
    }

    @Override
    @ScriptAllowed
    public Object getUserData(String key) {
        // Returns the object stored under key through setUserData on this node, or null.
        return entityReference.getUserData(key);
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributes() {
        return entityReference.hasAttributes();
    }

    @Override
    @ScriptAllowed
    public boolean hasChildNodes() {
        return entityReference.hasChildNodes();
    }

    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) {
        return entityReference.isDefaultNamespace(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg) {
        return entityReference.isEqualNode(arg);
    }

    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other) {
        return entityReference.isSameNode(other);
    }

    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) {
        return entityReference.isSupported(feature, version);
    }

    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) {
        return entityReference.lookupNamespaceURI(prefix);
    }

    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI) {
        return entityReference.lookupPrefix(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public void normalize() {
        // Merges adjacent Text nodes among the reference's descendants.
        entityReference.normalize();
    }

    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) {
        entityReference.setNodeValue(nodeValue);
    }

    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) {
        entityReference.setPrefix(prefix);
    }

    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) {
        entityReference.setTextContent(textContent);
    }

    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return entityReference.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Embeds the wrapped reference's own toString, giving
        // DOMEntityReference{entityReference=X}.
        return "DOMEntityReference{" +
                "entityReference=" + entityReference +
                '}';
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) {
        // The DOM keeps an entity reference and its subtree read-only, so this call and
        // insertBefore, removeChild and replaceChild below can throw a DOMException instead of
        // changing the tree.
        return new XOneDOMNode(entityReference.appendChild(newChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) {
        // A deep clone also copies the replacement children; a shallow one copies just the
        // reference node.
        return new XOneDOMNode(entityReference.cloneNode(deep));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() {
        return new XOneDOMNamedNodeMap(entityReference.getAttributes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() {
        // The children are the entity's replacement content, listed live.
        return new XOneDOMNodeList(entityReference.getChildNodes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() {
        return new XOneDOMNode(entityReference.getFirstChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild() {
        return new XOneDOMNode(entityReference.getLastChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() {
        // Queries the DOM twice: first to return null when no sibling follows, then to get the
        // node it wraps.
        return entityReference.getNextSibling() == null ? null : new XOneDOMNode(entityReference.getNextSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() {
        // Wraps the document the reference belongs to, so scripts can create nodes in that
        // document.
        return new XOneDOMDocument(entityReference.getOwnerDocument());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() {
        return new XOneDOMNode(entityReference.getParentNode());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() {
        return new XOneDOMNode(entityReference.getPreviousSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) {
        return new XOneDOMNode(entityReference.insertBefore(newChild, refChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) {
        return new XOneDOMNode(entityReference.removeChild(oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) {
        // Returns the replaced node, oldChild, wrapped.
        return new XOneDOMNode(entityReference.replaceChild(newChild, oldChild));
    }
}
