/*
 * An IOException that carries an HTTP status code and an optional reason phrase, with a message
 * built from both.
 */
package app.http3;

import java.io.IOException;

public final class HttpStatusException extends IOException {

    public final int statusCode;

    public final String reason;

    public HttpStatusException(int statusCode, String reasonPhrase) {
        super(buildMessage(statusCode, reasonPhrase));
        this.statusCode = statusCode;
        reason = reasonPhrase;
    }

    public static String buildMessage(int statusCode, String reason) {
        StringBuilder stringbuilder = new StringBuilder("HTTP Status Code: ");
        stringbuilder.append(statusCode);
        // A null reason gives "HTTP Status Code: 404"; the reason "Not Found" gives "HTTP Status
        // Code: 404(Not Found)".
        if (reason != null) {
            stringbuilder.append("(");
            stringbuilder.append(reason);
            stringbuilder.append(")");
        }
        return stringbuilder.toString();
    }
}
