package app.markers;

/**
 * Text label drawn on a marker icon: text, font file, colours and size in pixels.
 */
public final class MarkerStyle {
    public final String text;
    public final String fontName;
    public final int textColor;
    public final int textSize;
    public final int backgroundColor;
    public final int borderColor;

    public MarkerStyle(String text, String fontName, int textColor, int textSize, int backgroundColor, int borderColor) {
        this.text = text;
        this.fontName = fontName;
        this.textColor = textColor;
        this.textSize = textSize;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
    }

    public static final class MarkerStyleBuilder {
        private String text;
        private String fontName;
        private int textColor;
        private int textSize;
        private int backgroundColor;
        private int borderColor;

        public MarkerStyleBuilder setText(String text) { this.text = text; return this; }
        public MarkerStyleBuilder setFontName(String fontName) { this.fontName = fontName; return this; }
        public MarkerStyleBuilder setTextColor(int textColor) { this.textColor = textColor; return this; }
        public MarkerStyleBuilder setTextSize(int textSize) { this.textSize = textSize; return this; }
        public MarkerStyleBuilder setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; return this; }
        public MarkerStyleBuilder setBorderColor(int borderColor) { this.borderColor = borderColor; return this; }

        public MarkerStyle build() {
            return new MarkerStyle(text, fontName, textColor, textSize, backgroundColor, borderColor);
        }
    }
}
