/*
 * Outcome of a GIF decode; all() returns a new array in declaration order on each call.
 */
package app.gif;

public enum GifStatus {
    OK,
    FORMAT_ERROR,
    OPEN_ERROR;

    public static GifStatus[] all() {
        return new GifStatus[]{
                OK, FORMAT_ERROR, OPEN_ERROR
        };
    }
}
