/*
 * Exposes a W3C DOM Document to Rhino scripts by wrapping it and forwarding each Document and Node
 * call it implements to the wrapped instance. Calls that return strings, booleans, shorts or plain
 * objects hand the delegate's result straight back. Calls that return nodes, lists, maps, the
 * configuration or the implementation put that result inside a fresh wrapper from this package, so
 * scripts keep receiving wrapped objects as they walk or edit the tree. The final delegate
 * reference is the only state, and every wrapping call builds a new wrapper, so two calls for the
 * same node give two distinct wrappers around one node. As a BaseFunction, the wrapper can itself
 * be passed to Rhino as a script value.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
public final class XOneDOMDocument extends BaseFunction implements Document 
{
	/**
	 * Every method reads through this reference. Because it is public and final, Java callers can
	 * reach the raw document directly, and a wrapper never switches to another document.
	 */
	public final Document document;
	
	public XOneDOMDocument(Document document)
	{
		this.document = document;
		// Runs after the field is assigned, so the delegate is already set when this instance
		// reaches addFunctions. Every new wrapper repeats this call, including the ones built by
		// getOwnerDocument.
		XOneJavascript.addFunctions(this);
	}
	
	/**
	 * Returns the raw delegate without any wrapping; it is the same object as the public field.
	 */
	public Document getDocument()
	{
		return document;
	}
	
	@Override
	@ScriptAllowed
	public short compareDocumentPosition(Node other)
	{
		return document.compareDocumentPosition(other);
	}

	@Override
	@ScriptAllowed
	public String getBaseURI() 
	{
		return document.getBaseURI();
	}

	@Override
	@ScriptAllowed
	public String getDocumentURI() 
	{
		return document.getDocumentURI();
	}

	@Override
	@ScriptAllowed
	public DOMConfiguration getDomConfig() 
	{
		// Unlike the scalar getters, this wraps the configuration in XOneDOMConfiguration, and it
		// builds a new wrapper on each call.
		return new XOneDOMConfiguration(document.getDomConfig());
	}

	@Override
	@ScriptAllowed
	public Object getFeature(String feature, String version) 
	{
		// The feature object comes back exactly as the delegate returns it, without wrapping.
		return document.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public String getInputEncoding() 
	{
		return document.getInputEncoding();
	}

	@Override
	@ScriptAllowed
	public String getLocalName() 
	{
		return document.getLocalName();
	}

	@Override
	@ScriptAllowed
	public String getNamespaceURI() 
	{
		return document.getNamespaceURI();
	}

	@Override
	@ScriptAllowed
	public String getNodeName() 
	{
		return document.getNodeName();
	}

	@Override
	@ScriptAllowed
	public short getNodeType() 
	{
		return document.getNodeType();
	}

	@Override
	@ScriptAllowed
	public String getNodeValue()
	{
		return document.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public String getPrefix() 
	{
		return document.getPrefix();
	}

	@Override
	@ScriptAllowed
	public boolean getStrictErrorChecking() 
	{
		return document.getStrictErrorChecking();
	}

	@Override
	@ScriptAllowed
	public String getTextContent() 
	{
		return document.getTextContent();
	}

	@Override
	@ScriptAllowed
	public Object getUserData(String key) 
	{
		// Stored user data is returned as is, without wrapping, even when the stored value is a
		// DOM node.
		return document.getUserData(key);
	}

	@Override
	@ScriptAllowed
	public String getXmlEncoding() 
	{
		return document.getXmlEncoding();
	}

	@Override
	@ScriptAllowed
	public boolean getXmlStandalone() 
	{
		return document.getXmlStandalone();
	}

	@Override
	@ScriptAllowed
	public String getXmlVersion() 
	{
		return document.getXmlVersion();	
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributes() 
	{
		return document.hasAttributes();
	}

	@Override
	@ScriptAllowed
	public boolean hasChildNodes() 
	{
		return document.hasChildNodes();
	}

	@Override
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) 
	{
		return document.isDefaultNamespace(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public boolean isEqualNode(Node arg) 
	{
		return document.isEqualNode(arg);
	}

	@Override
	@ScriptAllowed
	public boolean isSameNode(Node other) 
	{		
		return document.isSameNode(other);
	}

	@Override
	@ScriptAllowed
	public boolean isSupported(String feature, String version) 
	{
		return document.isSupported(feature, version);
	}

	@Override
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) 
	{
		return document.lookupNamespaceURI(prefix);
	}

	@Override
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) 
	{
		return document.lookupPrefix(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public void normalize() 
	{
		document.normalize();
	}

	@Override
	@ScriptAllowed
	public void normalizeDocument() 
	{
		document.normalizeDocument();
	}

	@Override
	@ScriptAllowed
	public void setDocumentURI(String documentURI) 
	{
		document.setDocumentURI(documentURI);
	}

	@Override
	@ScriptAllowed
	public void setNodeValue(String nodeValue) 
	{
		document.setNodeValue(nodeValue);
	}

	@Override
	@ScriptAllowed
	public void setPrefix(String prefix) 
	{
		document.setPrefix(prefix);
	}

	@Override
	@ScriptAllowed
	public void setStrictErrorChecking(boolean strictErrorChecking) 
	{
		document.setStrictErrorChecking(strictErrorChecking);
	}

	@Override
	@ScriptAllowed
	public void setTextContent(String textContent) 
	{
		document.setTextContent(textContent);
	}

	@Override
	@ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler)
	{
		// The previous value for the key comes back from the delegate without wrapping, and the
		// handler is passed through unchanged.
		return document.setUserData(key, data, handler);
	}

	@Override
	@ScriptAllowed
	public void setXmlStandalone(boolean xmlStandalone) 
	{
		document.setXmlStandalone(xmlStandalone);
	}

	@Override
	@ScriptAllowed
	public void setXmlVersion(String xmlVersion) 
	{
		document.setXmlVersion(xmlVersion);
	}
	
	@Override
	@ScriptAllowed
	public String toString() 
	{
		// Produces text of the form DOMDocument{document=...} from the delegate's own toString. A
		// null delegate shows as document=null through string concatenation.
		return "DOMDocument{" +
				"document=" + document +
				'}';
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode adoptNode(Node source) 
	{
		// The adopted node is wrapped as a generic XOneDOMNode whatever its DOM type. appendChild,
		// cloneNode, insertBefore, removeChild, replaceChild and renameNode behave the same way,
		// so an element returned from them reaches scripts as XOneDOMNode, not XOneDOMElement.
		return new XOneDOMNode(document.adoptNode(source));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode appendChild(Node newChild) 
	{
		return new XOneDOMNode(document.appendChild(newChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) 
	{
		return new XOneDOMNode(document.cloneNode(deep));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr createAttribute(String name) 
	{
		// Each create method returns the matching typed wrapper, such as XOneDOMAttr here or
		// XOneDOMElement for createElement. Scripts therefore get the specific node interface
		// instead of a generic node.
		return new XOneDOMAttr(document.createAttribute(name));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr createAttributeNS(String namespaceURI, String qualifiedName)
	{
		return new XOneDOMAttr(document.createAttributeNS(namespaceURI, qualifiedName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMCDATASection createCDATASection(String data) 
	{
		return new XOneDOMCDATASection(document.createCDATASection(data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMComment createComment(String data) 
	{
		return new XOneDOMComment(document.createComment(data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocumentFragment createDocumentFragment() 
	{
		return new XOneDOMDocumentFragment(document.createDocumentFragment());
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement createElement(String tagName) 
	{
		return new XOneDOMElement(document.createElement(tagName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement createElementNS(String namespaceURI, String qualifiedName) 
	{
		return new XOneDOMElement(document.createElementNS(namespaceURI, qualifiedName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMEntityReference createEntityReference(String name) 
	{
		return new XOneDOMEntityReference(document.createEntityReference(name));
	}

	@Override
	@ScriptAllowed
	public XOneDOMProcessingInstruction createProcessingInstruction(String target, String data) 
	{
		return new XOneDOMProcessingInstruction(document.createProcessingInstruction(target, data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMText createTextNode(String data) 
	{
		return new XOneDOMText(document.createTextNode(data));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes() 
	{
		return new XOneDOMNamedNodeMap(document.getAttributes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getChildNodes() 
	{
		// The delegate's child list is wrapped in a new XOneDOMNodeList on each call.
		return new XOneDOMNodeList(document.getChildNodes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocumentType getDoctype() 
	{
		return new XOneDOMDocumentType(document.getDoctype());
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement getDocumentElement() 
	{
		// The covariant return type XOneDOMElement makes this wrapper an Element, so scripts can
		// make element calls on the root directly.
		return new XOneDOMElement(document.getDocumentElement());
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement getElementById(String elementId) 
	{
		return new XOneDOMElement(document.getElementById(elementId));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagName(String tagname) 
	{
		return new XOneDOMNodeList(document.getElementsByTagName(tagname));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) 
	{
		return new XOneDOMNodeList(document.getElementsByTagNameNS(namespaceURI,localName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getFirstChild() 
	{
		return new XOneDOMNode(document.getFirstChild());
	}

	@Override
	@ScriptAllowed
	public XOneDOMImplementation getImplementation() 
	{
		return new XOneDOMImplementation(document.getImplementation());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getLastChild()
	{
		return new XOneDOMNode(document.getLastChild());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getNextSibling() 
	{
		// The delegate's result is checked for null here: when there is no next sibling the method
		// returns null rather than a wrapper. The delegate is asked twice, once for the check and
		// once for the value that gets wrapped.
		return document.getNextSibling() == null ? null : new XOneDOMNode(document.getNextSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument getOwnerDocument() 
	{
		// Builds a fresh XOneDOMDocument around the owner, so the constructor, and with it
		// addFunctions, runs again on each call.
		return new XOneDOMDocument(document.getOwnerDocument());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getParentNode() 
	{
		return new XOneDOMNode(document.getParentNode());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getPreviousSibling() 
	{
		return new XOneDOMNode(document.getPreviousSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode importNode(Node importedNode, boolean deep) 
	{
		// The delegate makes the copy, with deep deciding under DOM rules whether descendants come
		// along. The copy is returned inside a generic XOneDOMNode.
		return new XOneDOMNode(document.importNode(importedNode, deep));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode insertBefore(Node newChild, Node refChild) 
	{
		return new XOneDOMNode(document.insertBefore(newChild, refChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode removeChild(Node oldChild) 
	{
		return new XOneDOMNode(document.removeChild(oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode renameNode(Node n, String namespaceURI, String qualifiedName) 
	{
		return new XOneDOMNode(document.renameNode(n, namespaceURI, qualifiedName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) 
	{
		return new XOneDOMNode(document.replaceChild(newChild, oldChild));
	}
}
