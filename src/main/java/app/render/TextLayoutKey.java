/*
 * Cache key for laid-out text whose hash covers only the separator, font name and text; entries,
 * scale and spacing are carried as data.
 */
package app.render;

import java.util.List;

public final class TextLayoutKey {

    public final List entries;
    public final char separator;
    public final String text;
    public final String fontName;
    public final double scale;
    public final double spacing;

    public TextLayoutKey(final List entries, final char separator, final double scale, final double spacing, final String text, final String fontName) {
        this.entries = entries;
        this.separator = separator;
        this.scale = scale;
        this.spacing = spacing;
        this.text = text;
        this.fontName = fontName;
    }

    /**
     * Both strings must be non-null. With separator ' ' (32) the result is (32*31 +
     * fontName.hashCode())*31 + text.hashCode(), in wrapping int arithmetic.
     */
    public static int combineHash(final char separator, final String fontName, final String text) {
        return (separator * 31 + fontName.hashCode()) * 31 + text.hashCode();
    }

    public List getEntries() {
        return this.entries;
    }

    public double getSpacing() {
        return this.spacing;
    }

    @Override
    public int hashCode() {
        return combineHash(this.separator, this.fontName, this.text);
    }
}
