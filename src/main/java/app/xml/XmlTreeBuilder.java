/*
 * Builds an XmlElement tree from SAX-style callbacks: startElement creates a child of currentNode
 * and makes it current, appendText collects character data, and endElement stores the collected
 * text and moves back to the parent. The first element started becomes rootNode. An element that
 * carries an ext-file attribute is replaced by the root of a separately parsed file, resolved
 * against basePath. loadExternalFile refuses any name whose canonical path leaves that directory.
 */
package app.xml;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.util.LocalizationUtils;

import scripting.ScriptAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class XmlTreeBuilder {
	
	public final String basePath;
	public XmlElement currentNode;
	public XmlElement rootNode;
	public StringBuilder textBuffer;
	public final XmlDocument builder;

	public final boolean allowExternal;

	public XmlTreeBuilder( XmlDocument doc, String encoding, boolean allowExt) {
		builder = doc;
		// The second argument is used as the directory prefix for ext-file names.
		basePath = encoding;
		allowExternal = allowExt;
	}

	/**
	 * Text that arrives while textBuffer is null, outside an open element, is dropped.
	 */
	public void appendText(String text) {
		// Texts containing "Contrase" get their escaped '>' restored
		if (text.indexOf("Contrase") >= 0) {
			text = text.replace("&gt;", ">");

		}

		if (textBuffer != null) {	
			textBuffer.append(text);
		}	
		
	}

	public final List<String> collectScriptAttributes(Attributes attributes) {
		if (attributes != null && attributes.getLength() > 0) {
			List<String> result = new ArrayList<String>();
			int iter = 0;
			int attrCount = attributes.getLength();
			while (iter < attrCount) {
				String attrName = attributes.getLocalName(iter);
				if (attrName.startsWith("on") && ScriptAttributes.isEventAttribute(attrName))	
					result.add(attrName);
				iter++;
			}

			// Returns null rather than an empty list when no event attribute is found.
			return result.isEmpty() ? null : result;
		} else {
			return null;
		}
	}

	public void endElement() {
		if (textBuffer != null) {
			currentNode.setText(textBuffer.toString());
			// A child's start replaces the buffer and its end clears it, so only elements with no
			// child elements receive text.
			textBuffer = null;
		}
		currentNode = (XmlElement) currentNode.getParentNode();

	}

	public XmlElement getRootNode() {
		return rootNode;
	}

	public void reset() {
	}

	public void startElement(Context context, String name, XmlAttributes attributes) throws FileNotFoundException  {
		boolean isRoot = (currentNode == null);

		// The node from the loaded file stands in for this element, and this element's own
		// attributes are not copied to it.
		if (attributes.hasAttribute("ext-file")) {
			String fileName = attributes.getValue(attributes.getIndex("ext-file"));
			currentNode = loadExternalFile(context, name, fileName);
		} else {
			if  (!TextUtils.isEmpty(attributes.getValue("name")))
				currentNode = new XmlElement(builder, currentNode, name, 
					"name",  attributes.getValue("name"), collectScriptAttributes(attributes)); 
			else
				currentNode = new XmlElement(builder, currentNode, name); 
	
			currentNode.setAttributes(attributes);
		}

		// Set here so that an external root returned by loadExternalFile also becomes the tree
		// root.
		if (isRoot) {
			rootNode = currentNode;
		}

		textBuffer = new StringBuilder();
	}

	public final XmlElement loadExternalFile(Context context, String name, String fileName) throws FileNotFoundException {
		XmlElement xmlNode = null;

		XmlDocument xmlDoc = new XmlDocument();	
		String filePath = basePath + fileName;
		// Example: base content/ with file ../x.xml resolves outside content, so loading stops
		// with FileNotFoundException before the file is opened.
		if (!isWithinBase(basePath, filePath)) {
			throw new FileNotFoundException(filePath);
		}
		File file = new File(LocalizationUtils.localizeFilePath(context, filePath, allowExternal));
		FileInputStream fis = new FileInputStream(file);

		try {
			// Nested documents are parsed with the same base and external flag; the stream is
			// closed even if parsing throws.
			xmlDoc.load( context, basePath, fis, allowExternal );
		} finally {
			Utils.closeQuietly(fis);
		}

		xmlNode = xmlDoc.getRootNode();
		// A wrapping element named xml is unwrapped to its first child, unless it has no children.
		if( xmlNode.getName().equals("xml") ) {
			if( xmlNode.getChildNodes().count() == 0 ) {
				xmlNode = xmlDoc.getRootNode();
				return xmlNode;
			}
			xmlNode = (XmlElement) xmlNode.getChildNodes().get(0);
		}  
		// With no enclosing element, the loaded node is returned without being attached.
		if (currentNode == null) {
			return xmlNode;
		}

		xmlNode.removeChild(currentNode);

		// Passes the loaded node's name attribute only when it is present and non-empty.
		if (xmlNode.hasAttribute("name") ? !TextUtils.isEmpty(xmlNode.getAttribute("name")) : false) {
			currentNode.addAttribute(xmlNode, name, "name", xmlNode.getAttribute("name"));
		} else {
			currentNode.addAttribute(xmlNode, name, null, null);
		}

		return xmlNode;
	}

	private static boolean isWithinBase(String base, String path) {
		try {
			String baseDir = new File(TextUtils.isEmpty(base) ? "." : base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling directory such as content2 from matching the
			// base content.
			String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
			return target.equals(baseDir) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be made canonical counts as outside the base.
			return false;
		}
	}
}
