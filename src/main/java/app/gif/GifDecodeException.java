package app.gif;

/**
 * The file could be read but is not a GIF that GifDecoder can decode.
 */
public class GifDecodeException extends Exception {
    public final GifStatus status;

    public GifDecodeException(String message, GifStatus status) {
        super(message);
        this.status = status;
    }
}
