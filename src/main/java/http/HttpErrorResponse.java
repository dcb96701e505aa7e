package http;

/**
 * Status line and headers of a response, handed to the callbacks whatever the status.
 */
public final class HttpErrorResponse {

    public final int statusCode;
    public final String message;
    public final Headers headers;

    public HttpErrorResponse(int statusCode, String message, Headers headers) {
        this.statusCode = statusCode;
        this.message = message;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public Headers getHeaders() {
        return headers;
    }
}
