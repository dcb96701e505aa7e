/*
 * Wraps a W3C DOM DocumentFragment for scripts and forwards each call to the wrapped fragment.
 * Scalar and plain-object results come back exactly as the delegate gives them. Node, list and map
 * results go into new wrappers from this package, so navigation and tree edits keep returning
 * wrapped objects. The final delegate reference is the only state, and every wrapping call builds
 * a fresh wrapper, so wrapper identity does not follow node identity. Unlike the document wrapper,
 * this class is not a Rhino function and does no registration when constructed.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
public final class XOneDOMDocumentFragment implements DocumentFragment 
{
    /**
     * Every forwarded call reads through this reference. It is public and final, so Java code can
     * reach the raw fragment directly.
     */
    public final DocumentFragment documentFragment;

    public XOneDOMDocumentFragment(DocumentFragment documentFragment)
    {
        // Only stores the reference. A null fragment is accepted here, and then every forwarded
        // call except toString throws NullPointerException.
        this.documentFragment = documentFragment;
    }

    @Override
    @ScriptAllowed
    public short compareDocumentPosition(Node other) 
    {
        return documentFragment.compareDocumentPosition(other);
    }

    @Override
    @ScriptAllowed
    public String getBaseURI()
    {
        return documentFragment.getBaseURI();
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version)
    {
        return documentFragment.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public String getLocalName()
    {
        return documentFragment.getLocalName();
    }

    @Override
    @ScriptAllowed
    public String getNamespaceURI() 
    {
        return documentFragment.getNamespaceURI();
    }

    @Override
    @ScriptAllowed
    public String getNodeName() 
    {
        return documentFragment.getNodeName();
    }

    @Override
    @ScriptAllowed
    public short getNodeType() 
    {
        return documentFragment.getNodeType();
    }

    @Override
    @ScriptAllowed
    public String getNodeValue() 
    {
        return documentFragment.getNodeValue();
    }

    @Override
    @ScriptAllowed
    public String getPrefix() 
    {
        return documentFragment.getPrefix();
    }

    @Override
    @ScriptAllowed
    public String getTextContent() 
    {
        return documentFragment.getTextContent();
    }

    @Override
    @ScriptAllowed
    public Object getUserData(String key) 
    {
        // User data is returned as stored, without wrapping.
        return documentFragment.getUserData(key);
    }

    @Override
    @ScriptAllowed
    public boolean hasAttributes() 
    {
        return documentFragment.hasAttributes();
    }

    @Override
    @ScriptAllowed
    public boolean hasChildNodes() 
    {
        return documentFragment.hasChildNodes();
    }

    @Override
    @ScriptAllowed
    public boolean isDefaultNamespace(String namespaceURI) 
    {
        return documentFragment.isDefaultNamespace(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public boolean isEqualNode(Node arg)
    {
        return documentFragment.isEqualNode(arg);
    }

    @Override
    @ScriptAllowed
    public boolean isSameNode(Node other)
    {
        return documentFragment.isSameNode(other);
    }

    @Override
    @ScriptAllowed
    public boolean isSupported(String feature, String version) 
    {
        return documentFragment.isSupported(feature, version);
    }

    @Override
    @ScriptAllowed
    public String lookupNamespaceURI(String prefix) 
    {
        return documentFragment.lookupNamespaceURI(prefix);
    }

    @Override
    @ScriptAllowed
    public String lookupPrefix(String namespaceURI)
    {
        return documentFragment.lookupPrefix(namespaceURI);
    }

    @Override
    @ScriptAllowed
    public void normalize() 
    {
        documentFragment.normalize();
    }

    @Override
    @ScriptAllowed
    public void setNodeValue(String nodeValue) 
    {
        documentFragment.setNodeValue(nodeValue);
    }

    @Override
    @ScriptAllowed
    public void setPrefix(String prefix) 
    {
        documentFragment.setPrefix(prefix);
    }

    @Override
    @ScriptAllowed
    public void setTextContent(String textContent) 
    {
        documentFragment.setTextContent(textContent);
    }

    @Override
    @ScriptAllowed
    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        // The previous value for the key comes back from the delegate as is.
        return documentFragment.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public String toString() 
    {
        // Produces text of the form DOMDocumentFragment{documentFragment=...}. A null delegate
        // prints as null.
        return "DOMDocumentFragment{" +
                "documentFragment=" + documentFragment +
                '}';
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode appendChild(Node newChild) 
    {
        // The appended child is returned inside a new generic XOneDOMNode whatever its DOM type,
        // and each call builds its own wrapper.
        return new XOneDOMNode(documentFragment.appendChild(newChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode cloneNode(boolean deep) 
    {
        return new XOneDOMNode(documentFragment.cloneNode(deep));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNamedNodeMap getAttributes() 
    {
        // The delegate's attribute map is placed in a new XOneDOMNamedNodeMap on each call.
        return new XOneDOMNamedNodeMap(documentFragment.getAttributes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNodeList getChildNodes() 
    {
        return new XOneDOMNodeList(documentFragment.getChildNodes());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getFirstChild() 
    {
        return new XOneDOMNode(documentFragment.getFirstChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getLastChild()
    {
        return new XOneDOMNode(documentFragment.getLastChild());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getNextSibling() 
    {
        // A missing next sibling gives null rather than a wrapper. The delegate is asked twice,
        // once for the check and once for the value that gets wrapped.
        return documentFragment.getNextSibling() == null ? null : new XOneDOMNode(documentFragment.getNextSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument getOwnerDocument() 
    {
        // Builds a fresh XOneDOMDocument around the owner, which runs that class's constructor and
        // its addFunctions call again each time.
        return new XOneDOMDocument(documentFragment.getOwnerDocument());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getParentNode() 
    {
        return new XOneDOMNode(documentFragment.getParentNode());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode getPreviousSibling() 
    {
        return new XOneDOMNode(documentFragment.getPreviousSibling());
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode insertBefore(Node newChild, Node refChild) 
    {
        // newChild and refChild go to the delegate unchanged. The inserted node is returned inside
        // a generic XOneDOMNode.
        return new XOneDOMNode(documentFragment.insertBefore(newChild, refChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode removeChild(Node oldChild) 
    {
        return new XOneDOMNode(documentFragment.removeChild(oldChild));
    }

    @Override
    @ScriptAllowed
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) 
    {
        return new XOneDOMNode(documentFragment.replaceChild(newChild, oldChild));
    }
}
