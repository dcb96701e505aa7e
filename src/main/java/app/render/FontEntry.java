/*
 * Font description with a fixed name, style, asset path and size, plus a Typeface that is attached
 * later through setTypeface and is null until then.
 */
package app.render;

import android.graphics.Typeface;

public final class FontEntry {

    public final String name;
    public final String style;
    public final float size;
    public final String assetPath;

    public Typeface typeface;

    /**
     * The asset path argument comes before the size.
     */
    public FontEntry(final String name, final String style, final String assetPath, final float size) {
        this.name = name;
        this.style = style;
        this.assetPath = assetPath;
        this.size = size;
    }

    public String getName() {
        return this.name;
    }
    public String getStyle() {
        return this.style;
    }
    public String getAssetPath() { return this.assetPath; }
    public Typeface getTypeface() {
        return this.typeface;
    }

    public void setTypeface(final Typeface typeface) {
        this.typeface = typeface;
    }
}
