/*
 * Wraps a W3C DOM DocumentType, the node for a document's DOCTYPE, and forwards each DocumentType
 * and Node call to it. String, short and boolean results pass straight through. Node, list and map
 * results, including the entity and notation maps, go into new wrappers from this package on every
 * call. The class carries @ScriptAllowed, but toString is the only member that does; the
 * forwarding methods have no annotation of their own. The single final field is the only state.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
public final class XOneDOMDocumentType implements DocumentType 
{
    /**
     * Every member reads through this reference. It is public and final, so Java code can reach
     * the raw doctype directly.
     */
    public final DocumentType documentType;
    
    public XOneDOMDocumentType(DocumentType documentType)
    {
        this.documentType = documentType;
    }

    @Override
    public XOneDOMNode appendChild(Node newChild) 
    {
        // The delegate's returned child goes into a new generic XOneDOMNode on each call.
        return new XOneDOMNode(documentType.appendChild(newChild));
    }

    @Override
    public XOneDOMNode cloneNode(boolean deep)
    {
        return new XOneDOMNode(documentType.cloneNode(deep));
    }

    @Override
    public XOneDOMNamedNodeMap getAttributes()
    {
        return new XOneDOMNamedNodeMap(documentType.getAttributes());
    }

    @Override
    public short compareDocumentPosition(Node other) 
    {
        return documentType.compareDocumentPosition(other);
    }

    @Override
    public XOneDOMNodeList getChildNodes()
    {
        return new XOneDOMNodeList(documentType.getChildNodes());
    }

    @Override
    public XOneDOMNamedNodeMap getEntities() 
    {
        // The entity map is wrapped in XOneDOMNamedNodeMap, the same wrapper type that
        // getAttributes and getNotations use.
        return new XOneDOMNamedNodeMap(documentType.getEntities());
    }

    @Override
    public XOneDOMNode getFirstChild()
    {
        return new XOneDOMNode(documentType.getFirstChild());
    }

    @Override
    public XOneDOMNode getLastChild() 
    {
        return new XOneDOMNode(documentType.getLastChild());
    }

    @Override
    public String getBaseURI()
    {
        return documentType.getBaseURI();
    }

    @Override
    public Object getFeature(String feature, String version)
    {
        return documentType.getFeature(feature, version);
    }

    @Override
    public String getInternalSubset() 
    {
        // The internal subset is returned as the plain string the delegate gives, without
        // wrapping.
        return documentType.getInternalSubset();
    }

    @Override
    public String getLocalName() 
    {
        return documentType.getLocalName();
    }

    @Override
    public String getName() 
    {
        return documentType.getName();
    }

    @Override
    public String getNamespaceURI() 
    {
        return documentType.getNamespaceURI();
    }

    @Override
    public String getNodeName() 
    {
        return documentType.getNodeName();
    }

    @Override
    public short getNodeType()
    {
        return documentType.getNodeType();
    }

    @Override
    public String getNodeValue() 
    {
        return documentType.getNodeValue();
    }

    @Override
    public String getPrefix() 
    {
        return documentType.getPrefix();
    }

    @Override
    public String getPublicId()
    {
        // The public and system identifiers are returned as the delegate reports them.
        return documentType.getPublicId();
    }

    @Override
    public String getSystemId()
    {
        return documentType.getSystemId();
    }

    @Override
    public String getTextContent() 
    {
        return documentType.getTextContent();
    }

    @Override
    public Object getUserData(String key)
    {
        return documentType.getUserData(key);
    }

    @Override
    public XOneDOMNode getNextSibling()
    {
        // With no next sibling the method returns null instead of a wrapper. The delegate is asked
        // twice, once for the check and once for the value that gets wrapped.
        return documentType.getNextSibling() == null ? null : new XOneDOMNode(documentType.getNextSibling());
    }

    @Override
    public boolean hasAttributes() 
    {
        return documentType.hasAttributes();
    }

    @Override
    public boolean hasChildNodes() 
    {
        return documentType.hasChildNodes();
    }

    @Override
    public XOneDOMNamedNodeMap getNotations()
    {
        // The notation map goes into a new XOneDOMNamedNodeMap on each call.
        return new XOneDOMNamedNodeMap(documentType.getNotations());
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) 
    {
        return documentType.isDefaultNamespace(namespaceURI);
    }

    @Override
    public boolean isEqualNode(Node arg)
    {
        return documentType.isEqualNode(arg);
    }

    @Override
    public boolean isSameNode(Node other) 
    {
        return documentType.isSameNode(other);
    }

    @Override
    public boolean isSupported(String feature, String version)
    {
        return documentType.isSupported(feature, version);
    }

    @Override
    public XOneDOMDocument getOwnerDocument()
    {
        // Builds a fresh XOneDOMDocument around the owner, so that class's constructor and its
        // addFunctions call run on every call.
        return new XOneDOMDocument(documentType.getOwnerDocument());
    }

    @Override
    public XOneDOMNode getParentNode() 
    {
        return new XOneDOMNode(documentType.getParentNode());
    }

    @Override
    public XOneDOMNode getPreviousSibling()
    {
        return new XOneDOMNode(documentType.getPreviousSibling());
    }

    @Override
    public String lookupNamespaceURI(String prefix) 
    {
        return documentType.lookupNamespaceURI(prefix);
    }

    @Override
    public String lookupPrefix(String namespaceURI)
    {
        return documentType.lookupPrefix(namespaceURI);
    }

    @Override
    public XOneDOMNode insertBefore(Node newChild, Node refChild) 
    {
        return new XOneDOMNode(documentType.insertBefore(newChild, refChild));
    }

    @Override
    public XOneDOMNode removeChild(Node oldChild) 
    {
        return new XOneDOMNode(documentType.removeChild(oldChild));
    }

    @Override
    public void normalize() 
    {
        documentType.normalize();
    }

    @Override
    public XOneDOMNode replaceChild(Node newChild, Node oldChild) 
    {
        return new XOneDOMNode(documentType.replaceChild(newChild, oldChild));
    }

    @Override
    public void setNodeValue(String nodeValue) 
    {
        documentType.setNodeValue(nodeValue);
    }

    @Override
    public void setPrefix(String prefix) 
    {
        documentType.setPrefix(prefix);
    }

    @Override
    public void setTextContent(String textContent) 
    {
        documentType.setTextContent(textContent);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        // Passes the key, data and handler through and returns the previous value without
        // wrapping.
        return documentType.setUserData(key, data, handler);
    }

    @Override
    @ScriptAllowed
    public String toString() 
    {
        // Produces text of the form DOMDocumentType{documentType=...} from the delegate's
        // toString. A null delegate prints as null.
        return "DOMDocumentType{" +
                "documentType=" + documentType +
                '}';
    }
}
