/*
 * Immutable measured width and height of a text; the constructor takes width before height.
 */
package app.render;

public final class TextMetrics {

    public final String text;
    public final float height;
    public final float width;

    public TextMetrics(final String text, final float width, final float height) {
        this.text = text;
        this.height = height;
        this.width = width;
    }

}
