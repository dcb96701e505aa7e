package app.data2;

import android.content.Context;
import android.util.Base64;

import com.pelvera.db.commons.DbException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Calls one XML-RPC method over HTTP POST. Arrays come back as Object[], structs as Map, and a
 * fault is thrown as an exception carrying its faultString.
 */
public final class XmlRpcInvoker {

	public final Context context;
	public final String url;

	public XmlRpcInvoker(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public Object call(String method, Object[] params) throws Exception {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>");
		body.append(escape(method)).append("</methodName><params>");
		if (params != null) {
			for (Object param : params) {
				body.append("<param>");
				writeValue(body, param);
				body.append("</param>");
			}
		}
		body.append("</params></methodCall>");
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(bytes);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new java.io.IOException("XML-RPC HTTP error " + status + " " + connection.getResponseMessage());
			}
			Document document;
			try (InputStream in = connection.getInputStream()) {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			Element root = document.getDocumentElement();
			Element fault = child(root, "fault");
			if (fault != null) {
				Object value = readValue(child(fault, "value"));
				Object message = value instanceof Map ? ((Map) value).get("faultString") : value;
				throw new DbException(String.valueOf(message));
			}
			Element param = child(child(root, "params"), "param");
			return param == null ? null : readValue(child(param, "value"));
		} finally {
			connection.disconnect();
		}
	}

	public static void writeValue(StringBuilder sb, Object value) {
		sb.append("<value>");
		if (value == null) {
			sb.append("<nil/>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			sb.append("<i4>").append(value).append("</i4>");
		} else if (value instanceof Long) {
			sb.append("<i8>").append(value).append("</i8>");
		} else if (value instanceof Number) {
			sb.append("<double>").append(((Number) value).doubleValue()).append("</double>");
		} else if (value instanceof Boolean) {
			sb.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
		} else if (value instanceof Date) {
			sb.append("<dateTime.iso8601>").append(dateFormat().format((Date) value)).append("</dateTime.iso8601>");
		} else if (value instanceof byte[]) {
			sb.append("<base64>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</base64>");
		} else if (value instanceof Map) {
			sb.append("<struct>");
			for (Object entry : ((Map) value).entrySet()) {
				sb.append("<member><name>").append(escape(String.valueOf(((Map.Entry) entry).getKey()))).append("</name>");
				writeValue(sb, ((Map.Entry) entry).getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (value instanceof Object[] || value instanceof List) {
			sb.append("<array><data>");
			for (Object item : value instanceof List ? ((List) value).toArray() : (Object[]) value) {
				writeValue(sb, item);
			}
			sb.append("</data></array>");
		} else {
			sb.append("<string>").append(escape(value.toString())).append("</string>");
		}
		sb.append("</value>");
	}

	public static Object readValue(Element value) throws Exception {
		if (value == null) {
			return null;
		}
		Element typed = firstElement(value);
		if (typed == null) {
			return value.getTextContent();
		}
		String type = typed.getTagName();
		String text = typed.getTextContent().trim();
		switch (type) {
			case "i4": case "int": case "i1": case "i2":
				return Integer.valueOf(text);
			case "i8":
				return Long.valueOf(text);
			case "double":
				return Double.valueOf(text);
			case "boolean":
				return "1".equals(text) || "true".equalsIgnoreCase(text);
			case "string":
				return typed.getTextContent();
			case "dateTime.iso8601":
				return dateFormat().parse(text);
			case "base64":
				return Base64.decode(text, Base64.DEFAULT);
			case "nil":
				return null;
			case "struct": {
				Map<String, Object> map = new HashMap<>();
				for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && "member".equals(((Element) n).getTagName())) {
						Element name = child((Element) n, "name");
						map.put(name == null ? "" : name.getTextContent(), readValue(child((Element) n, "value")));
					}
				}
				return map;
			}
			case "array": {
				List<Object> list = new ArrayList<>();
				Element data = child(typed, "data");
				for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && "value".equals(((Element) n).getTagName())) {
						list.add(readValue((Element) n));
					}
				}
				return list.toArray();
			}
			default:
				return typed.getTextContent();
		}
	}

	public static Element child(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}

	public static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	public static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
