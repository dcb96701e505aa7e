/*
 * A single parse action whose callers must handle both I/O failures and XML pull-parser failures.
 */
package app.state;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public interface XmlSource {
    void parse() throws IOException, XmlPullParserException;
}
