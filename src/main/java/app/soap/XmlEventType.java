/*
 * Links each kind of non-tag XML child, plus ELEMENT, to its XmlPullParser event code, so parser
 * tokens can be turned into constants.
 */
package app.soap;

import org.xmlpull.v1.XmlPullParser;

public enum XmlEventType {

    ELEMENT(XmlPullParser.START_TAG),
    TEXT(XmlPullParser.TEXT),
    CDSECT(XmlPullParser.CDSECT),
    ENTITY_REF(XmlPullParser.ENTITY_REF),
    IGNORABLE_WHITESPACE(XmlPullParser.IGNORABLE_WHITESPACE),
    PROCESSING_INSTRUCTION(XmlPullParser.PROCESSING_INSTRUCTION),
    COMMENT(XmlPullParser.COMMENT),
    DOCDECL(XmlPullParser.DOCDECL);

    public final int code;

    XmlEventType(int code) {
        this.code = code;
    }

    /**
     * Returns a new array on every call, in declaration order, so a caller may change it without
     * affecting other callers.
     */
    public static XmlEventType[] copyValues() {
        return new XmlEventType[]{
                ELEMENT,
                TEXT,
                CDSECT,
                ENTITY_REF,
                IGNORABLE_WHITESPACE,
                PROCESSING_INSTRUCTION,
                COMMENT,
                DOCDECL
        };
    }

    /**
     * Linear search over values(). Codes with no constant, such as END_TAG or END_DOCUMENT, throw
     * IllegalArgumentException.
     */
    public static XmlEventType fromCode(int code) {
        final XmlEventType[] tokens = values();

        for (XmlEventType token : tokens) {
            if (token.code == code) {
                return token;
            }
        }

        throw new IllegalArgumentException("Unknown type: " + code);
    }
}
