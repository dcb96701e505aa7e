// Stand-in: SOAP 1.1/1.2 endpoint on 127.0.0.1 (ephemeral port) for the app's SOAP client; not part of the product.
package app.standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the operation (first element of the Body) and its parameters (its child elements) and
 * answers {@code <opResponse>}, in the envelope version of the request, holding the XML that the registered operation returns. An unknown
 * operation gets HTTP 500 with a Fault.
 */
public final class SoapServer extends StandInHttpServer {
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final Map<String, Function<Map<String, String>, String>> operations = new LinkedHashMap<>();
    public final Map<String, String> lastParameters = new LinkedHashMap<>();
    public String lastOperation;

    public SoapServer() throws IOException {
        super();
    }

    @Override
    protected Response handle(Request request) {
        Element operation;
        String env;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body));
            env = document.getDocumentElement().getNamespaceURI();
            Element body = (Element) document.getElementsByTagNameNS(env, "Body").item(0);
            operation = firstElement(body.getFirstChild());
        } catch (Exception e) {
            return fault(ENV, "Client", "Bad request: " + e.getMessage());
        }
        lastOperation = operation.getLocalName();
        lastParameters.clear();
        for (Element child = firstElement(operation.getFirstChild()); child != null; child = firstElement(child.getNextSibling())) {
            lastParameters.put(child.getLocalName(), child.getTextContent());
        }
        Function<Map<String, String>, String> handler = operations.get(lastOperation);
        if (handler == null) {
            return fault(env, "Client", "Unknown operation " + lastOperation);
        }
        String ns = operation.getNamespaceURI() == null ? "" : " xmlns=\"" + operation.getNamespaceURI() + "\"";
        return new Response(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + env + "\"><soap:Body><" + lastOperation + "Response" + ns + ">"
                + handler.apply(new LinkedHashMap<>(lastParameters))
                + "</" + lastOperation + "Response></soap:Body></soap:Envelope>");
    }

    public static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    public static Response fault(String env, String code, String text) {
        return new Response(500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + env + "\"><soap:Body><soap:Fault><faultcode>soap:" + code
                + "</faultcode><faultstring>" + text + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }
}
