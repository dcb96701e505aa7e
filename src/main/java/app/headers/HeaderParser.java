package app.headers;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A header value of the form {@code value; name=param; name2="quoted param"}.
 */
public final class HeaderParser {

    public final String value;
    public final Map<String, String> parameters = new LinkedHashMap<>();

    public HeaderParser(String value) {
        this.value = value;
    }

    public static HeaderParser parse(String header) {
        String[] parts = header == null ? new String[]{""} : header.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        HeaderParser result = new HeaderParser(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals < 0) {
                continue;
            }
            String name = parts[i].substring(0, equals).trim().toLowerCase(Locale.US);
            String param = parts[i].substring(equals + 1).trim();
            if (param.length() >= 2 && param.startsWith("\"") && param.endsWith("\"")) {
                param = param.substring(1, param.length() - 1);
            }
            result.parameters.put(name, param);
        }
        return result;
    }

    public String getValue() {
        return value;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase(Locale.US));
    }
}
