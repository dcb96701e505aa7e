package app.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Writes a DOM node, with everything below it, as XML text to the output set before.
 */
public interface XmlWriter {
    void setOutput(Writer output);

    void write(Node node) throws IOException;
}
