package tilestorage;

/**
 * A tile could not be read from the tile cache.
 */
public final class TileException extends Exception {

    public TileException(final Throwable cause) {
        super(cause);
    }
}
