/*
 * Holds the frame-level styling of one layout item: alignment, colors, borders, margins, padding,
 * corner radii, size strings, z-order and elevation. The constructors read values by name through
 * framePropertyValue for an object, or collectionFramePropertyValue for a collection, passing
 * "grid-" as the prefix when nodeType is 2, and most reads supply a fallback argument. After
 * construction, the two event callbacks re-read framebox, align, bgcolor, forecolor or imgbk when
 * the incoming key ends with one of those names. The scoped callback also writes the new value
 * back into the given ScopedValueStore. A copy constructor duplicates a resolved instance field by
 * field.
 */
package app.style;

import android.graphics.Color;
import android.text.TextUtils;

import app.core.DataEventListener;
import app.config.ScopedValueStore;
import app.util.StringUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

/**
 * Fields are public and mutable, and the event callbacks overwrite them in place, so every
 * reference to the same instance sees the updates.
 */
public final class FrameStyle
        extends BaseStyle
        implements DataEventListener {

    /**
     * Read with false as the fallback, unlike the border switches below, which take true.
     */
    public boolean frameBox;
    public String align;
    public String bgColor;
    /**
     * Stored as a parsed color int, while bgColor and borderColor stay as raw text; the
     * constructors and callbacks choose it by different rules.
     */
    public int foreColor;
    public boolean hasBorder;
    public String borderColor;
    public int borderWidth;
    /**
     * Margins and paddings are kept as unparsed text, with "0" as the constructor fallback.
     */
    public String lMargin;
    public String tMargin;
    public String rMargin;
    public String bMargin;
    public String lPadding;
    public String tPadding;
    public String rPadding;
    public String bPadding;
    public boolean borderLeft;
    public boolean borderTop;
    public boolean borderRight;
    public boolean borderBottom;
    /**
     * The object constructors use -1 as the fallback; the collection constructor never reads
     * zorder, so there it stays at the int default 0.
     */
    public int zOrder;
    /**
     * Set to frameBox && hasBorder only at construction; the event callbacks change frameBox
     * without recomputing this.
     */
    public boolean framed;
    /**
     * The overall radius and the four per-corner radii are independent integers, each with 0 as
     * the fallback.
     */
    public int cornerRadius;
    public int cornerRadiusTopLeft;
    public int cornerRadiusTopRight;
    public int cornerRadiusBottomLeft;
    public int cornerRadiusBottomRight;
    public String frame;
    /**
     * Takes true as the fallback.
     */
    public boolean newline;
    @SuppressWarnings("unused")
    public String width;
    @SuppressWarnings("unused")
    public String height;
    @SuppressWarnings("unused")
    public String minWidth;
    @SuppressWarnings("unused")
    public String minHeight;
    /**
     * No constructor reads a property into this field, so it stays null until an imgbk event or
     * the copy constructor sets it; imgbk events also copy the same value into imageBk.
     */
    public String bgImage;
    public String imageBk;
    /**
     * Uses "" as the fallback, so it is never given a default number here.
     */
    public String elevation;

    /**
     * Copies every field declared in this class from other after the base copy. All of them are
     * primitives or strings, so the copy shares no mutable state with the source.
     */
    public FrameStyle(FrameStyle other) {
        super(other);
        frameBox = other.frameBox;
        foreColor = other.foreColor;
        hasBorder = other.hasBorder;
        cornerRadius = other.cornerRadius;
        cornerRadiusTopLeft = other.cornerRadiusTopLeft;
        cornerRadiusTopRight = other.cornerRadiusTopRight;
        cornerRadiusBottomLeft = other.cornerRadiusBottomLeft;
        cornerRadiusBottomRight = other.cornerRadiusBottomRight;
        borderLeft = other.borderLeft;
        borderTop = other.borderTop;
        borderRight = other.borderRight;
        borderBottom = other.borderBottom;
        bgColor = other.bgColor;
        bgImage = other.bgImage;
        framed = other.framed;

        lMargin = other.lMargin;
        rMargin = other.rMargin;
        tMargin = other.tMargin;
        bMargin = other.bMargin;

        lPadding = other.lPadding;
        rPadding = other.rPadding;
        tPadding = other.tPadding;
        bPadding = other.bPadding;

        width = other.width;
        height = other.height;
        minHeight = other.minHeight;
        minWidth = other.minWidth;
        borderWidth = other.borderWidth;
        zOrder = other.zOrder;
        elevation = other.elevation;
        imageBk = other.imageBk;
        align = other.align;
        frame = other.frame;
        newline = other.newline;
        borderColor = other.borderColor;
    }

    public FrameStyle(IXoneObject ctrl, String itemName, int nodeType) {
        super(null, itemName, ctrl.NodePropertyValue("frame", itemName, "frame"));
        String prefix = "";
        // Grid nodes (nodeType 2) pass "grid-" as the prefix to every lookup below, and any other
        // node type passes an empty prefix.
        if (nodeType == 2) {
            prefix = "grid-";
        }

        // Taken with no fallback.
        frame = framePropertyValue(ctrl, itemName, "frame", prefix);
        frameBox = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "framebox", prefix), false);
        align = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "align", prefix), "left");
        bgColor = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bgcolor", prefix), "#00000000");
        borderColor = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "border-color", prefix), "#FF000000");

        // Foreground precedence is an explicit forecolor, then the border color, then black. For
        // example, an empty forecolor with border-color "#FF0000FF" yields the parsed border
        // color. Because borderColor already went through firstNonEmpty with a fallback, the black
        // branch runs only if that call still returned an empty string.
        String colorText = framePropertyValue(ctrl, itemName, "forecolor", prefix);
        if (!TextUtils.isEmpty(colorText))
            foreColor = StringUtils.parseColor(colorText);
        else if (!TextUtils.isEmpty(borderColor))
            foreColor = StringUtils.parseColor(borderColor);
        else
            foreColor = Color.BLACK;

        // Only the integer from the text is kept, with "1" as the border-width fallback and "-1"
        // for zorder.
        borderWidth = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-width", prefix), "1");
        zOrder = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "zorder", prefix), "-1");

        lMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "lmargin", prefix), "0");
        rMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "rmargin", prefix), "0");
        tMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "tmargin", prefix), "0");
        bMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bmargin", prefix), "0");

        lPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "lpadding", prefix), "0");
        rPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "rpadding", prefix), "0");
        tPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "tpadding", prefix), "0");
        bPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bpadding", prefix), "0");

        // The image and size values are stored raw, with no fallback.
        imageBk = framePropertyValue(ctrl, itemName, "imgbk", prefix);
        width = framePropertyValue(ctrl, itemName, "width", prefix);
        height = framePropertyValue(ctrl, itemName, "height", prefix);
        minWidth = framePropertyValue(ctrl, itemName, "min-width", prefix);
        minHeight = framePropertyValue(ctrl, itemName, "min-height", prefix);

        // The master border switch and the four per-side switches all take true as the fallback
        // argument.
        hasBorder = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border", prefix), true);
        borderLeft = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-left", prefix), true);
        borderTop = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-top", prefix), true);
        borderRight = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-right", prefix), true);
        borderBottom = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-bottom", prefix), true);
        // Both flags must be true. For example, framebox "true" with border unset gives true,
        // while framebox unset gives false whatever border says.
        framed = frameBox && hasBorder;

        // No per-corner value is derived from the overall radius here; each corner is read from
        // its own key.
        cornerRadius = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius", prefix), "0");
        cornerRadiusTopLeft = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-top-left", prefix), "0");
        cornerRadiusTopRight = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-top-right", prefix), "0");
        cornerRadiusBottomLeft = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-bottom-left", prefix), "0");
        cornerRadiusBottomRight = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-bottom-right", prefix), "0");
        newline = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "newline", prefix), true);

        elevation = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "elevation", prefix), "");
    }

    /**
     * Performs the same reads as the nodeType constructor with an empty prefix, so it matches
     * calling that constructor with any nodeType other than 2.
     */
    public FrameStyle(IXoneObject ctrl, String itemName) {
        super(null, itemName, ctrl.NodePropertyValue("frame", itemName, "frame"));
        String prefix = "";

        frame = framePropertyValue(ctrl, itemName, "frame", prefix);
        frameBox = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "framebox", prefix), false);
        align = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "align", prefix), "left");
        bgColor = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bgcolor", prefix), "#00000000");
        borderColor = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "border-color", prefix), "#FF000000");

        String colorText = framePropertyValue(ctrl, itemName, "forecolor", prefix);
        if (!TextUtils.isEmpty(colorText))
            foreColor = StringUtils.parseColor(colorText);
        else if (!TextUtils.isEmpty(borderColor))
            foreColor = StringUtils.parseColor(borderColor);
        else
            foreColor = Color.BLACK;

        borderWidth = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-width", prefix), "1");
        zOrder = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "zorder", prefix), "-1");

        lMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "lmargin", prefix), "0");
        rMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "rmargin", prefix), "0");
        tMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "tmargin", prefix), "0");
        bMargin = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bmargin", prefix), "0");

        lPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "lpadding", prefix), "0");
        rPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "rpadding", prefix), "0");
        tPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "tpadding", prefix), "0");
        bPadding = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bpadding", prefix), "0");

        imageBk = framePropertyValue(ctrl, itemName, "imgbk", prefix);
        width = framePropertyValue(ctrl, itemName, "width", prefix);
        height = framePropertyValue(ctrl, itemName, "height", prefix);
        minWidth = framePropertyValue(ctrl, itemName, "min-width", prefix);
        minHeight = framePropertyValue(ctrl, itemName, "min-height", prefix);

        hasBorder = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border", prefix), true);
        borderLeft = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-left", prefix), true);
        borderTop = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-top", prefix), true);
        borderRight = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-right", prefix), true);
        borderBottom = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "border-bottom", prefix), true);
        framed = frameBox && hasBorder;

        cornerRadius = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius", prefix), "0");
        cornerRadiusTopLeft = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-top-left", prefix), "0");
        cornerRadiusTopRight = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-top-right", prefix), "0");
        cornerRadiusBottomLeft = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-bottom-left", prefix), "0");
        cornerRadiusBottomRight = ViewStyler.parseFirstInt(framePropertyValue(ctrl, itemName, "border-corner-radius-bottom-right", prefix), "0");
        newline = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "newline", prefix), true);

        elevation = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "elevation", prefix), "");
    }

    /**
     * Collection variant of the nodeType constructor. It differs in three ways: the forecolor text
     * is trimmed before the emptiness test, zorder is never read, and the border switches come
     * from the text-border, text-border-left/top/right/bottom keys instead of the border keys.
     */
    public FrameStyle(IXoneCollection ctrl, String itemName, int nodeType) {
        super(null, itemName, ctrl.NodePropertyValue("frame", itemName, "frame"));
        String prefix = "";
        if (nodeType == 2) {
            prefix = "grid-";
        }

        frame = collectionFramePropertyValue(ctrl, itemName, "frame", prefix);
        frameBox = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "framebox", prefix), false);
        align = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "align", prefix), "left");
        bgColor = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "bgcolor", prefix), "#00000000");
        borderColor = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "border-color", prefix), "#FF000000");

        // Because of the trim, a whitespace-only forecolor falls through to the border color.
        String colorText = collectionFramePropertyValue(ctrl, itemName, "forecolor", prefix).trim();
        if (!TextUtils.isEmpty(colorText))
            foreColor = StringUtils.parseColor(colorText);
        else if (!TextUtils.isEmpty(borderColor))
            foreColor = StringUtils.parseColor(borderColor);
        else
            foreColor = Color.BLACK;

        // Unlike the object constructors, no zorder read follows, so zOrder keeps 0 rather than
        // -1.
        borderWidth = ViewStyler.parseFirstInt(collectionFramePropertyValue(ctrl, itemName, "border-width", prefix), "1");

        lMargin = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "lmargin", prefix), "0");
        rMargin = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "rmargin", prefix), "0");
        tMargin = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "tmargin", prefix), "0");
        bMargin = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "bmargin", prefix), "0");

        lPadding = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "lpadding", prefix), "0");
        rPadding = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "rpadding", prefix), "0");
        tPadding = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "tpadding", prefix), "0");
        bPadding = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "bpadding", prefix), "0");

        imageBk = collectionFramePropertyValue(ctrl, itemName, "imgbk", prefix);
        width = collectionFramePropertyValue(ctrl, itemName, "width", prefix);
        height = collectionFramePropertyValue(ctrl, itemName, "height", prefix);
        minWidth = collectionFramePropertyValue(ctrl, itemName, "min-width", prefix);
        minHeight = collectionFramePropertyValue(ctrl, itemName, "min-height", prefix);

        // The "text-" keys are read here, so a plain "border" property on a collection has no
        // effect on these switches.
        hasBorder = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "text-border", prefix), true);
        borderLeft = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "text-border-left", prefix), true);
        borderTop = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "text-border-top", prefix), true);
        borderRight = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "text-border-right", prefix), true);
        borderBottom = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "text-border-bottom", prefix), true);
        framed = frameBox && hasBorder;

        cornerRadius = ViewStyler.parseFirstInt(collectionFramePropertyValue(ctrl, itemName, "border-corner-radius", prefix), "0");
        cornerRadiusTopLeft = ViewStyler.parseFirstInt(collectionFramePropertyValue(ctrl, itemName, "border-corner-radius-top-left", prefix), "0");
        cornerRadiusTopRight = ViewStyler.parseFirstInt(collectionFramePropertyValue(ctrl, itemName, "border-corner-radius-top-right", prefix), "0");
        cornerRadiusBottomLeft = ViewStyler.parseFirstInt(collectionFramePropertyValue(ctrl, itemName, "border-corner-radius-bottom-left", prefix), "0");
        cornerRadiusBottomRight = ViewStyler.parseFirstInt(collectionFramePropertyValue(ctrl, itemName, "border-corner-radius-bottom-right", prefix), "0");
        newline = StringUtils.parseBoolean(collectionFramePropertyValue(ctrl, itemName, "newline", prefix), true);

        elevation = ViewStyler.firstNonEmpty(collectionFramePropertyValue(ctrl, itemName, "elevation", prefix), "");
    }

    /**
     * Re-reads one property when a scoped value changes and republishes it into context under the
     * stripped control name. Lookups always use the "grid-" prefix, whatever node type built this
     * instance.
     */
    @Override
    public void onScopedEvent(ScopedValueStore context, IXoneObject ctrl, String controlName, String key) {
        // Drop the scope part up to and including "##"
        int leScope = controlName.indexOf("##");

        // For example, "form##name" becomes "name". A name without "##" is used unchanged, and
        // only the first "##" is cut.
        if (leScope >= 0)
            controlName = controlName.substring(leScope + 2);

        // Keys are matched by suffix, so a prefixed key such as "grid-align" still selects its
        // branch. The branches are tested in this order and the first match wins; a key ending in
        // anything else is ignored.
        if (key.endsWith("framebox")) {
            frameBox = StringUtils.parseBoolean(framePropertyValue(ctrl, controlName, "framebox", "grid-"), false);
            context.putScoped(controlName, "framebox", frameBox);
        } else if (key.endsWith("align")) {
            align = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, controlName, "align", "grid-"), "left");
            context.putScoped(controlName, "align", align);
        } else if (key.endsWith("bgcolor")) {
            bgColor = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, controlName, "bgcolor", "grid-"), "#00000000");
            context.putScoped(controlName, "bgcolor", bgColor);
        } else if (key.endsWith("forecolor")) {
            // Unlike the constructors, an empty forecolor gives 0 here instead of the border
            // color, and 0 is also the fallback passed for text that fails to parse.
            String colorText = framePropertyValue(ctrl, controlName, "forecolor", "grid-");

            if (!TextUtils.isEmpty(colorText))
                foreColor = StringUtils.parseColorOr(colorText, 0);
            else
                foreColor = 0;

            // The raw text, not the parsed int, is what gets stored in the scope.
            context.putScoped(controlName, "forecolor", colorText);
        } else if (key.endsWith("imgbk")) {
            // Both image fields receive the same value, so readers of either one see the change.
            bgImage = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, controlName, "imgbk", "grid-"), "");
            imageBk = bgImage;
            context.putScoped(controlName, "imgbk", bgImage);
        }
    }

    /**
     * Non-scoped counterpart of onScopedEvent. It handles the same five properties, matched by the
     * suffix of controlName, but passes dataGridRowsKey as the lookup prefix and writes nothing to
     * any store.
     */
    @Override
    public void onEvent(IXoneObject ctrl, String itemName, String controlName, String dataGridRowsKey) {
        // Drop the scope part up to and including "##"
        int leScope = itemName.indexOf("##");

        if (leScope >= 0)
            itemName = itemName.substring(leScope + 2);

        if (controlName.endsWith("framebox")) {
            frameBox = StringUtils.parseBoolean(framePropertyValue(ctrl, itemName, "framebox", dataGridRowsKey), false);
        } else if (controlName.endsWith("align")) {
            align = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "align", dataGridRowsKey), "left");
        } else if (controlName.endsWith("bgcolor")) {
            bgColor = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "bgcolor", dataGridRowsKey), "#00000000");
        } else if (controlName.endsWith("forecolor")) {
            String colorText = framePropertyValue(ctrl, itemName, "forecolor", dataGridRowsKey);

            // As in onScopedEvent, an empty forecolor gives 0, not the border color.
            if (!TextUtils.isEmpty(colorText))
                foreColor = StringUtils.parseColorOr(colorText, 0);
            else
                foreColor = 0;
        } else if (controlName.endsWith("imgbk"))
            imageBk = bgImage = ViewStyler.firstNonEmpty(framePropertyValue(ctrl, itemName, "imgbk", dataGridRowsKey), "");
    }
}
