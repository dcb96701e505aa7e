// Stand-in: REST/JSON data source on 127.0.0.1 (ephemeral port) for the app's JSON connector; not part of the product.
package app.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the SQL text it is sent: SELECT ... FROM t gives the rows of table t as a JSON array,
 * INSERT/UPDATE/DELETE give {"recordsaffected":1}, an unknown table {"hasError":true,"err":...}.
 * With credentials set, a request without the matching Basic header gets 401. The token request
 * (path ending in /Auth/) is refused: {"result":false,"err":"Invalid credentials."}.
 */
public final class RestDataServer extends StandInHttpServer {
    public static final Pattern FROM = Pattern.compile("(?i)\\b(?:from|into|update)\\s+([A-Za-z_][A-Za-z0-9_]*)");

    public final Map<String, JSONArray> tables = new LinkedHashMap<>();
    public String basicAuth;

    public RestDataServer() throws IOException {
        super();
    }

    public void requireBasic(String user, String password) {
        basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    @Override
    protected Response handle(Request request) {
        if (request.path.endsWith("/Auth/")) {
            return json(new JSONObject(Map.of("result", false, "err", "Invalid credentials.")).toString());
        }
        if (basicAuth != null && !basicAuth.equals(request.header("Authorization"))) {
            return new Response(401, "text/plain", "Unauthorized");
        }
        String sql = "GET".equals(request.method) ? String.valueOf(request.query) : request.text();
        Matcher matcher = FROM.matcher(sql);
        JSONArray rows = matcher.find() ? tables.get(matcher.group(1).toLowerCase(Locale.US)) : null;
        if (rows == null) {
            return json(new JSONObject(Map.of("hasError", true, "err", "Unknown table in: " + sql)).toString());
        }
        if (sql.trim().toUpperCase(Locale.US).startsWith("SELECT")) {
            return json(rows.toString());
        }
        return json(new JSONObject(Map.of("recordsaffected", 1)).toString());
    }

    public static Response json(String text) {
        return new Response(200, "application/json", text);
    }
}
