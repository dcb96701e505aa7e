package app.res;

/**
 * Texts of the hot-swap (live reload) push commands.
 */
public final class HotswapStrings {

    public static final String serverStartMessage = "Hot swap server started";

    private HotswapStrings() {
    }
}
