// Stand-in: HTTP/XML query proxy on 127.0.0.1 (ephemeral port) for the app's proxy connector; not part of the product.
package app.standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the form-encoded parameters (query string for GET, body for POST) as column=value filters
 * and answers the matching rows as {@code <D><R><F N=".." V=".." T=""/>..</R></D>}. While offline is
 * set it answers 503 with no body.
 */
public final class XmlQueryProxyServer extends StandInHttpServer {
    public final List<Map<String, String>> rows = new ArrayList<>();
    public volatile boolean offline;

    public XmlQueryProxyServer() throws IOException {
        super();
    }

    @Override
    protected Response handle(Request request) {
        if (offline) {
            return new Response(503, null, new byte[0]);
        }
        Map<String, String> filters = parseForm("GET".equals(request.method) ? request.query : request.text());
        StringBuilder xml = new StringBuilder("<D>");
        for (Map<String, String> row : rows) {
            boolean match = true;
            for (Map.Entry<String, String> filter : filters.entrySet()) {
                match &= filter.getValue().equals(row.get(filter.getKey()));
            }
            if (!match) {
                continue;
            }
            xml.append("<R>");
            for (Map.Entry<String, String> field : row.entrySet()) {
                xml.append("<F N=\"").append(field.getKey()).append("\" V=\"").append(escape(field.getValue())).append("\" T=\"\"/>");
            }
            xml.append("</R>");
        }
        return new Response(200, "text/xml", xml.append("</D>").toString());
    }

    public static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
