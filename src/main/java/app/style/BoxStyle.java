/*
 * Builds a fixed set of box appearance values for one CSS scope by reading each property from the
 * object through the base class helpers, each with a fallback value, and passes mode 1 to the
 * base. The CssStyle constructor delegates using the style's name as the scope.
 */
package app.style;

import com.pelvera.interfaces.IXoneObject;

import app.css.CssStyle;

public class BoxStyle extends BaseStyle {

    public final String foreColor;
    public final String bgColor;
    public final boolean labelBoxWithBorder;
    public final String backgroundImage;

    public BoxStyle(IXoneObject xoneObject, CssStyle style) {
        this(xoneObject, style.getName());
    }

    public BoxStyle(IXoneObject xoneObject, String cssScope) {
        super(xoneObject, cssScope, 1);
        boolean labelBox = getBooleanValue(xoneObject, cssScope, "labelbox", true);
        boolean border = getBooleanValue(xoneObject, cssScope, "border", true);
        // Both lookups fall back to true, so the bordered label box is on when neither property is
        // set, and off as soon as either one reads false.
        labelBoxWithBorder = labelBox && border;
        foreColor = getStringValue(xoneObject, cssScope, "forecolor", "#FF000000");
        bgColor = getStringValue(xoneObject, cssScope, "bgcolor", "#00000000");
        backgroundImage = getStringValue(xoneObject, cssScope, "bkimagen", null);
    }
}
