/*
 * Wraps a W3C DOMImplementation so scripts can query features and build new documents and document
 * types. Feature queries return the DOM's answers directly, while created objects come back inside
 * XOneDOMDocument or XOneDOMDocumentType.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;

@ScriptAllowed
public final class XOneDOMImplementation implements DOMImplementation {

    /**
     * Assigned once in the constructor; every call below forwards to it.
     */
    public final DOMImplementation domImplementation;

    public XOneDOMImplementation(DOMImplementation domImplementation) {
        this.domImplementation = domImplementation;
    }

    @Override
    @ScriptAllowed
    public Object getFeature(String feature, String version) {
        return domImplementation.getFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public boolean hasFeature(String feature, String version) {
        return domImplementation.hasFeature(feature, version);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "DOMImplementation{" +
                "domImplementation=" + domImplementation +
                '}';
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        // doctype may be null. A non-null qualifiedName becomes the new document's root element;
        // for example, createDocument(null, "root", null) gives a document whose only child is
        // <root/>.
        return new XOneDOMDocument(domImplementation.createDocument(namespaceURI, qualifiedName, doctype));
    }

    @Override
    @ScriptAllowed
    public XOneDOMDocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
        // The new type has no owner document until it is passed to createDocument.
        return new XOneDOMDocumentType(domImplementation.createDocumentType(qualifiedName, publicId, systemId));
    }

}
