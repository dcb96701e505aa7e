package app.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * XmlWriter through the identity transform of javax.xml. No XML declaration is written.
 */
public final class DomXmlWriter implements XmlWriter {
    public Writer output;

    @Override
    public void setOutput(Writer output) {
        this.output = output;
    }

    @Override
    public void write(Node node) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(output));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        output.flush();
    }
}
