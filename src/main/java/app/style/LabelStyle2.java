/*
 * Collects the styling of an item's label: box, colors, font flags, font name and size, alignment,
 * wrapping, width and padding. Values come from the object's field properties, with "grid-" as the
 * prefix for nodeType 2. Several properties pass a label-specific key followed by a generic one to
 * firstPrefixedPropertyValue, so the label key is listed first.
 */
package app.style;

import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import app.css.CssStyle;

public final class LabelStyle2
        extends BaseStyle {

    public boolean labelBox;
    public String labelColor;
    public String labelBgColor;
    public boolean labelBold;
    public boolean labelUnderline;
    public boolean labelItalic;
    public String labelFontName;
    public boolean labelShadow;
    public int labelFontSize;
    /**
     * Comes from the owning app rather than from the item.
     */
    public final boolean charWidthCompat;
    public String labelAlign;
    public boolean labelWrap;
    public boolean labelAutoFontSize;
    public String labelWidth;
    public int labelWidthValue;
    public String lPadding;
    public String tPadding;
    public String rPadding;
    public String bPadding;
    public String width;
    /**
     * The nodeType this style was built with.
     */
    public final int mode;

    /**
     * Uses the CSS style's name as the item name and otherwise builds exactly like the name-based
     * constructor.
     */
    public LabelStyle2(IXoneObject ctrl, CssStyle style, int nodeType) {
        this(ctrl, style.getName(), nodeType);
    }

    public LabelStyle2(IXoneObject ctrl, String itemName, int nodeType) {
        super(ctrl, itemName, nodeType);
        mode = nodeType;
        String prefix = "";

        if (nodeType == 2)
            prefix = "grid-";

        charWidthCompat = ctrl.getOwnerApp().isCharWidthCompatibility();

        // The label box takes true as the fallback, unlike the shadow, bold, underline, italic,
        // wrap and auto-fontsize flags, which take false.
        labelBox = StringUtils.parseBoolean(prefixedFieldProperty(ctrl, itemName, "labelbox", prefix), true);
        labelColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "forecolor"), "#FF000000");
        labelBgColor = ViewStyler.firstNonEmpty(prefixedFieldProperty(ctrl, itemName, "bgcolor", prefix), "#00000000");
        labelBold = StringUtils.parseBoolean(ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.parseBoolean(ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.parseBoolean(ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "labelfont-italic", "fontitalic"), false);
        labelFontName = ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.parseBoolean(prefixedFieldProperty(ctrl, itemName, "labelshadow", prefix), false);
        // Only the integer is kept, with "8" as the fallback, which is the same value
        // labelWidthValue uses.
        labelFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "labelfontsize", "fontsize"), "8");
        labelAlign = ViewStyler.firstNonEmpty(
                ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "label-align", "align"),
                "left");
        labelWrap = StringUtils.parseBoolean(prefixedFieldProperty(ctrl, itemName, "label-wrap", prefix), false);
        labelAutoFontSize = StringUtils.parseBoolean(prefixedFieldProperty(ctrl, itemName, "auto-fontsize", prefix), false);

        // Grid header items get a zero label width whatever labelwidth says. The grid-header flag
        // itself is read without any prefix.
        if (nodeType == 2 && StringUtils.parseBoolean(fieldProperty(ctrl, itemName, "grid-header"), false)) {
            labelWidth = "0";
            labelWidthValue = 0;
        } else {
            labelWidth = prefixedFieldProperty(ctrl, itemName, "labelwidth", prefix);
            labelWidthValue = ViewStyler.parseFirstInt(labelWidth, "8");
        }

        // The paddings and width are kept as raw text with no fallback.
        lPadding = prefixedFieldProperty(ctrl, itemName, "lpadding", prefix);
        tPadding = prefixedFieldProperty(ctrl, itemName, "tpadding", prefix);
        rPadding = prefixedFieldProperty(ctrl, itemName, "rpadding", prefix);
        bPadding = prefixedFieldProperty(ctrl, itemName, "bpadding", prefix);

        width = ViewStyler.firstPrefixedPropertyValue(ctrl, itemName, prefix, "width");
    }
}
