package app.soap;

/**
 * One child of an XmlElement: an element, or a text-like event with its type.
 */
public final class XmlChild {

    public final XmlElement element;
    public final String text;
    public final XmlEventType type;

    public XmlChild(XmlElement element) {
        this.element = element;
        this.text = null;
        this.type = XmlEventType.ELEMENT;
    }

    public XmlChild(String text, XmlEventType type) {
        this.element = null;
        this.text = text;
        this.type = type;
    }

    public XmlElement getElement() {
        return element;
    }

    public String getText() {
        return text;
    }

    public XmlEventType getType() {
        return type;
    }
}
