/*
 * Unchecked exception carrying the HTTP status code of a failed request, which also appears in its
 * message.
 */
package net.jalvovia;

public final class HttpStatusException extends RuntimeException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("Request failed with status " + statusCode);
        this.statusCode = statusCode;
    }
}
