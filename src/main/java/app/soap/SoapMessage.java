package app.soap;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import soap.PropertyInfo;
import soap.SoapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One SOAP 1.1/1.2 exchange: writes the request envelope (optional security header element,
 * body record) and reads the response body back into records and text properties.
 */
public final class SoapMessage {

    public static final String ENV_11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV_12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;
    public final SoapEnvelopeInfo body;
    public final XmlElement header;
    public final String prefix;
    public Object result;

    /**
     * version 120 is SOAP 1.2, anything else SOAP 1.1; prefix (an XML declaration) is written
     * before the envelope when not empty.
     */
    public SoapMessage(int version, SoapEnvelopeInfo body, XmlElement header, String prefix) {
        this.version = version;
        this.body = body;
        this.header = header;
        this.prefix = prefix;
    }

    public String envelopeNamespace() {
        return version == 120 ? ENV_12 : ENV_11;
    }

    public byte[] getRequestData() {
        return serialize().getBytes(StandardCharsets.UTF_8);
    }

    public String serialize() {
        try {
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.setPrefix("v", envelopeNamespace());
            serializer.startTag(envelopeNamespace(), "Envelope");
            if (header != null) {
                serializer.startTag(envelopeNamespace(), "Header");
                header.write(serializer);
                serializer.endTag(envelopeNamespace(), "Header");
            }
            serializer.startTag(envelopeNamespace(), "Body");
            if (body != null) {
                writeRecord(serializer, body.getNamespace(), body.getName(), body);
            }
            serializer.endTag(envelopeNamespace(), "Body");
            serializer.endTag(envelopeNamespace(), "Envelope");
            serializer.endDocument();
            String xml = writer.toString();
            return TextUtils.isEmpty(prefix) ? xml : prefix + xml;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeRecord(XmlSerializer serializer, String namespace, String name, SoapEnvelopeInfo record) throws IOException {
        String ns = namespace == null ? "" : namespace;
        serializer.startTag(ns, name);
        for (int i = 0; i < record.size(); i++) {
            PropertyInfo info = new PropertyInfo();
            record.fillPropertyInfo(i, info);
            Object value = record.getValue(i);
            String propertyNs = info.namespace == null ? "" : info.namespace;
            if (value instanceof SoapEnvelopeInfo) {
                writeRecord(serializer, propertyNs, info.name, (SoapEnvelopeInfo) value);
            } else {
                serializer.startTag(propertyNs, info.name);
                if (value != null) {
                    serializer.text(value.toString());
                }
                serializer.endTag(propertyNs, info.name);
            }
        }
        serializer.endTag(ns, name);
    }

    public void parseResponse(InputStream input) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(input, null);
            parse(parser);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    public void parseResponse(String xml) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            parse(parser);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * The result is the content of the response element in the body: one record or property,
     * a list when there are several, null when it is empty. A Fault throws with its text.
     */
    public void parse(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                parser.nextTag();
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    result = null;
                    return;
                }
                Object response = readNode(parser);
                if ("Fault".equals(parser.getName())) {
                    throw new IOException("SOAP Fault: " + describeFault(response));
                }
                if (response instanceof SoapEnvelopeInfo) {
                    SoapEnvelopeInfo record = (SoapEnvelopeInfo) response;
                    if (record.size() == 0) {
                        result = null;
                    } else if (record.size() == 1) {
                        result = record.getValue(0);
                    } else {
                        result = new ArrayList<>(record.values);
                    }
                } else {
                    result = response;
                }
                return;
            }
            event = parser.next();
        }
        result = null;
    }

    public static String describeFault(Object fault) {
        if (fault instanceof SoapEnvelopeInfo) {
            SoapEnvelopeInfo record = (SoapEnvelopeInfo) fault;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < record.size(); i++) {
                text.append(i > 0 ? "; " : "").append(record.getValue(i));
            }
            return text.toString();
        }
        return String.valueOf(fault);
    }

    /**
     * Reads the element at the parser: a record when it has child elements, otherwise a text
     * property. Leaves the parser on its end tag.
     */
    public static Object readNode(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        List<Object> children = new ArrayList<>();
        List<PropertyInfo> infos = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                PropertyInfo info = new PropertyInfo(parser.getName(), parser.getNamespace());
                Object child = readNode(parser);
                infos.add(info);
                children.add(child);
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            }
            event = parser.next();
        }
        if (children.isEmpty()) {
            return new SoapProperty(new PropertyInfo(name, namespace), text.toString());
        }
        SoapEnvelopeInfo record = new SoapEnvelopeInfo(namespace, name);
        for (int i = 0; i < children.size(); i++) {
            record.addValue(infos.get(i), children.get(i));
        }
        return record;
    }

    public Object getResult() {
        return result;
    }
}
