/*
 * Parses a call-like attribute such as "open('a', 2, b)" into the name "open" and the params ["a",
 * 2.0, "b"]. Quoted parts lose their quotes, numeric parts become Double and the rest stay
 * strings.
 */
package app.menu;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class NodeData {

    public final String name;
    public final Object[] params;

    public NodeData(@NonNull String data) {
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("NodeData(): Empty node attribute value");
        }

        final int openingParenthesis = data.indexOf('(');
        final int closingParenthesis = data.lastIndexOf(')');

        // Without both parentheses, or with ")" before "(", the whole text becomes the name and
        // params stays null.
        if (openingParenthesis == -1 || closingParenthesis == -1) {
            name = data;
            params = null;
            return;
        }

        if (openingParenthesis > closingParenthesis) {
            name = data;
            params = null;
            return;
        }

        name = data.substring(0, openingParenthesis);

        // Splitting happens before quotes are looked at, so a comma inside quotes splits that
        // value. "f()" yields a single empty-string parameter, while text of only commas, as in
        // "f(,,)", gives zero parts and null params.
        final String[] parts = data.substring(openingParenthesis + 1, closingParenthesis).split(",");
        if (parts.length == 0) {
            params = null;
            return;
        }

        final List<Object> result = new ArrayList<>();
        for (String part : parts) {
            if (part == null) {
                throw new IllegalArgumentException("Null parameter passed to NodeData()");
            }

            final String val = part.trim();

            if (val.startsWith("'") && val.endsWith("'")) {
                result.add(val.substring(1, val.length() - 1));
                continue;
            }

            try {
                result.add(Double.parseDouble(val));
            } catch (NumberFormatException error) {
                result.add(val);
            }
        }

        params = result.toArray();
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Object[] getParams() {
        return params;
    }

}
