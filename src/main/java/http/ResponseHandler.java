package http;

/**
 * Callbacks of one request: the status line when it arrives, the progress of the body, and the
 * end with either an error or the result.
 */
public interface ResponseHandler<T> {

    default void onResponse(HttpErrorResponse response) {
    }

    default void onProgress(HttpErrorResponse response, long done, long total) {
    }

    void onComplete(Exception error, HttpErrorResponse response, T result);
}
