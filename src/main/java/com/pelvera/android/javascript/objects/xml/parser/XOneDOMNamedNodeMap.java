/*
 * Wraps a W3C NamedNodeMap, such as the attribute map that the element wrapper returns, so scripts
 * can read, add and remove its nodes by name or index. Each node result comes back inside a new
 * XOneDOMNode. The map is live, so lengths and lookups reflect the DOM at the moment of each call.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@ScriptAllowed
public final class XOneDOMNamedNodeMap implements NamedNodeMap {

    /**
     * The map every call forwards to; set once in the constructor and public for Java callers.
     */
    public final NamedNodeMap namedNodeMap;

    public XOneDOMNamedNodeMap(NamedNodeMap namedNodeMap) {
        this.namedNodeMap = namedNodeMap;
    }

    @Override
    @ScriptAllowed
    public int getLength() {
        return namedNodeMap.getLength();
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMNamedNodeMap{" +
                "namedNodeMap=" + namedNodeMap +
                '}';
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNamedItem(String name) {
        // Wraps the lookup result directly; only item checks for null before wrapping.
        return new XOneDOMNode(namedNodeMap.getNamedItem(name));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNamedItemNS(String namespaceURI, String localName) {
        return new XOneDOMNode(namedNodeMap.getNamedItemNS(namespaceURI, localName));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode item(int index) {
        // Valid indexes run from 0 to getLength() - 1. Outside that range the DOM returns null,
        // and so does this: a map of length 2 gives null for item(2).
        Node node = namedNodeMap.item(index);
        return node == null ? null : new XOneDOMNode(node);
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeNamedItem(String name) {
        // When no node has that name, the DOM throws a DOMException rather than returning null.
        return new XOneDOMNode(namedNodeMap.removeNamedItem(name));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeNamedItemNS(String namespaceURI, String localName) {
        return new XOneDOMNode(namedNodeMap.removeNamedItemNS(namespaceURI, localName));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode setNamedItem(Node arg) {
        // Returns the node previously stored under the same name, wrapped.
        return new XOneDOMNode(namedNodeMap.setNamedItem(arg));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode setNamedItemNS(Node arg) {
        return new XOneDOMNode(namedNodeMap.setNamedItemNS(arg));
    }

}
