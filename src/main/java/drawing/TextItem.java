package drawing;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text and style of a text item. A null value keeps the TextView's own default.
 */
public final class TextItem {

    String text = "";
    Integer backgroundColor;
    Integer textColor;
    Float textSize;
    Typeface typeface;
    Integer gravity;
    Drawable background;
    boolean editable;

    public TextItem setText(String text) {
        this.text = text;
        return this;
    }

    public TextItem setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextItem setTextColor(Integer textColor) {
        this.textColor = textColor;
        return this;
    }

    /** Size in pixels. */
    public TextItem setTextSize(Float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextItem setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TextItem setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    /** Drawn behind the text; takes the place of the background color. */
    public TextItem setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    public TextItem setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    void applyTo(TextView textView) {
        textView.setText(text);
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
        if (textSize != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        if (gravity != null) {
            textView.setGravity(gravity);
        }
        if (background != null) {
            textView.setBackground(background);
        } else if (backgroundColor != null) {
            textView.setBackgroundColor(backgroundColor);
        }
    }
}
