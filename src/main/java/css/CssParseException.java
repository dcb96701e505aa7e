/*
 * Builds the unchecked exception that the StyleSheet parser throws; its multi-line message names
 * the file and line number in every case.
 */
package css;

import android.text.TextUtils;

public final class CssParseException extends RuntimeException {
    public CssParseException(String fileName, int lineNumber, String line, String details) {
        super(buildMessage(fileName, lineNumber, line, details));
    }

    public static String buildMessage(String fileName, int lineNumber, String line, String details) {
        StringBuilder builder = new StringBuilder("Error parsing CSS file.");
        builder.append("\nFile: ");
        builder.append(fileName);
        builder.append("\nLine number: ");
        builder.append(lineNumber);
        // The offending line and the details are each added only when non-empty, so a null or
        // empty line leaves out its section.
        if (!TextUtils.isEmpty(line)) {
            builder.append("\nLine: ");
            builder.append(line);
        }
        if (!TextUtils.isEmpty(details)) {
            builder.append("\nError details: ");
            builder.append(details);
        }
        return builder.toString();
    }
}
