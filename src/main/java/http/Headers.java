package http;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Response headers, looked up without regard to case.
 */
public final class Headers {

    public final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Headers(Map<String, List<String>> fields) {
        if (fields != null) {
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
                    values.put(field.getKey(), field.getValue().get(field.getValue().size() - 1));
                }
            }
        }
    }

    public String get(String name) {
        return values.get(name);
    }

    public String getHeader(String name) {
        return get(name);
    }
}
