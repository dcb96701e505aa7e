/*
 * Builds, reads and writes a mutable XML tree through XmlPull. A node is either created empty from
 * a namespace and name and then filled through the add and set methods, or built from a parser
 * that sits on a start tag. In that case parse reads the tag's own namespace declarations, its
 * attributes and, recursively, its children, and leaves the parser past the matching end tag.
 * write replays a node to an XmlSerializer in this order: prefixes, start tag, attributes,
 * children in order, end tag.
 */
package app.soap;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Mutable XML tree node. Attributes are stored as [namespace, name, value] arrays, and
 * declarations made on this tag as [prefix, uri]. Each child is an XmlChild holding either an
 * element or a text or event string, kept in document order.
 */
public final class XmlElement  {
    public final Vector attributes = new Vector();
    public final Vector namespaces = new Vector();
    public final Vector children = new Vector();
    public final String namespace;
    public final String name;
    /**
     * Not final; addChild sets it through setParent when a node is attached.
     */
    public XmlElement parent;

    public XmlElement(String namespace, String name)  {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * The parser must be on a start tag. Because name and namespace stay null, the require checks
     * in parse accept any closing tag.
     */
    public XmlElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        namespace = null;
        name = null;
        parse(parser);
    }

    public void addChild(XmlElement element) {
        // at is always the current size, so insertElementAt appends at the end. A null element is
        // rejected before any parent link is set.
        int at = getChildCount();

        if (element == null) {
            throw new NullPointerException();
        }

        element.setParent(this);
        children.insertElementAt(new XmlChild(element), at);
    }

    public void addEvent(XmlEventType type, String content) {
        int at = getChildCount();

        if (content == null) {
            throw new NullPointerException();
        }

        // Elements must go through addChild, which also sets the parent link.
        if (type == XmlEventType.ELEMENT) {
            throw new RuntimeException("Element type unexpected here");
        }

        children.insertElementAt(new XmlChild(content, type), at);
    }

    public void addText(String text) {
        if (text == null) {
            throw new NullPointerException();
        }

        int at = getChildCount();
        children.insertElementAt(new XmlChild(text, XmlEventType.TEXT), at);
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public String getAttributeName(int index) {
        return ((String[]) attributes.elementAt(index))[1];
    }

    public String getAttributeNamespace(int index) {
        return ((String[]) attributes.elementAt(index))[0];
    }

    public String getAttributeValue(int index) {
        return ((String[]) attributes.elementAt(index))[2];
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns null for a text or event entry, which holds no element. An index out of range makes
     * Vector throw.
     */
    public XmlElement getChild(int index) {
        XmlChild child = (XmlChild) children.elementAt(index);

        if (child == null) {
            return null;
        }

        return child.getElement();
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getNamespacePrefix(int i) {
        return ((String[]) namespaces.elementAt(i))[0];
    }

    public String getNamespaceUri(int i) {
        return ((String[]) namespaces.elementAt(i))[1];
    }

    public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The declaration count at the parent's depth, subtracted from the count at this depth,
        // leaves only the declarations made on this tag. For example, 2 inherited and 1 new give
        // cnt 2 and end 3, so one namespace is added.
        int cnt = parser.getNamespaceCount(parser.getDepth() - 1);
        int i = cnt;
        int end = parser.getNamespaceCount(parser.getDepth());

        for (; i < end; i++) {
            String prefix = parser.getNamespacePrefix(i);
            String nsp = parser.getNamespaceUri(i);
            addNamespace(prefix, nsp);
        }

        for (i = 0; i < parser.getAttributeCount(); i++) {
            String nsp = parser.getAttributeNamespace(i);
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            // setAttribute merges repeats of the same namespace and name into one entry.
            setAttribute(nsp, name, value);

        }

        // A self-closing tag such as <a/> is reported as a start tag followed by an end tag; the
        // end tag is checked and skipped.
        if (parser.isEmptyElementTag()) {
            parser.nextToken();
            parser.require(XmlPullParser.END_TAG, getNamespace(), getName());
            parser.nextToken(); //skip end tag
            return;
        }

        parser.nextToken();

        while (true) {
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                // A null child namespace becomes "". child.parse consumes through the child's end
                // tag, so the loop continues at the token after it.
                XmlElement child = new XmlElement(parser.getNamespace() == null ? "" : parser.getNamespace(), parser.getName());
                addChild(child);
                child.parse(parser);
            } else if (type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
                // The loop ends at this node's end tag or at the end of the document; in the
                // second case the require after the loop throws.
                break;
            } else {
                String code = parser.getText();

                if (code != null) {
                    // Text and entity references that resolved to text are stored as plain text.
                    // Other tokens are mapped by fromCode, which throws for codes that have no
                    // constant.
                    if (type == XmlPullParser.TEXT || type == XmlPullParser.ENTITY_REF) {
                        addText(code);
                    } else {
                        XmlEventType eventType = XmlEventType.fromCode(type);
                        addEvent(eventType, code);
                    }
                } else if (type == XmlPullParser.ENTITY_REF && parser.getName() != null) {
                    // An entity reference with no resolved text is kept by its name.
                    addEvent(XmlEventType.ENTITY_REF, parser.getName());
                }

                parser.nextToken();
            }
        }

        if (getChildCount() == 0) {
            // A parsed node with no content is given one empty ignorable-whitespace child, so its
            // child count is never zero.
            addEvent(XmlEventType.IGNORABLE_WHITESPACE, "");
        }

        parser.require(XmlPullParser.END_TAG, getNamespace(), getName());
        parser.nextToken();
    }

    public void setAttribute(String namespace, String name, String value) {
        if (namespace == null) {
            namespace = "";
        }

        // Scans for an existing attribute with the same namespace and name; a null value removes
        // the match and any other value replaces it in place.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            String[] attribute = (String[]) attributes.elementAt(i);

            if (attribute[0].equals(namespace) && attribute[1].equals(name)) {
                if (value == null) {
                    attributes.removeElementAt(i);
                } else {
                    attribute[2] = value;
                }

                return;
            }
        }

        attributes.addElement(new String[]{namespace, name, value});
    }

    public void setParent(XmlElement parent) {
        this.parent = parent;
    }

    public void addNamespace(String prefix, String namespace) {
        // Repeated prefixes are not checked; entries are appended in order.
        namespaces.addElement(new String[]{prefix, namespace});
    }

    public void write(XmlSerializer serializer) throws IOException {
        for (int i = 0; i < namespaces.size(); i++) {
            // Prefixes are set before startTag so that the serializer declares them on this tag.
            serializer.setPrefix(getNamespacePrefix(i), getNamespaceUri(i));
        }

        serializer.startTag(getNamespace(), getName());

        for (int i = 0; i < getAttributeCount(); i++) {
            serializer.attribute(
                    getAttributeNamespace(i),
                    getAttributeName(i),
                    getAttributeValue(i)
            );
        }

        writeContent(serializer);
        serializer.endTag(getNamespace(), getName());
    }

    /**
     * Element children recurse through write. Other entries are dispatched by their stored type,
     * and a type with no matching case throws.
     */
    public void writeContent(XmlSerializer serializer) throws IOException {
        for (int i = 0, childCount = children.size(); i < childCount; i++) {
            XmlChild child = (XmlChild) children.elementAt(i);
            XmlElement element = child.getElement();
            if (element != null) {
                element.write(serializer);
            } else {
                String text = child.getText();
                XmlEventType type = child.getType();
                switch (type) {
                    case TEXT:
                        serializer.text(text);
                        break;
                    case IGNORABLE_WHITESPACE:
                        serializer.ignorableWhitespace(text);
                        break;
                    case CDSECT:
                        serializer.cdsect(text);
                        break;
                    case COMMENT:
                        serializer.comment(text);
                        break;
                    case ENTITY_REF:
                        serializer.entityRef(text);
                        break;
                    case PROCESSING_INSTRUCTION:
                        serializer.processingInstruction(text);
                        break;
                    case DOCDECL:
                        serializer.docdecl(text);
                        break;
                    default:
                        throw new RuntimeException("Illegal type: " + type);
                }
            }


        }
    }
}
