/*
 * Extends field styling with four check-mark colors: checked, unchecked, and a disabled variant of
 * each. The collection constructor reads all four, passing the "grid-" prefix only in mode 2. The
 * object-and-CssStyle constructor does not assign them. When one property changes, onScopedEvent
 * first lets the parent react, then re-reads the matching color and records it in the
 * ScopedValueStore under the scope and the unprefixed property name.
 */
package app.style;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.config.ScopedValueStore;

import app.css.CssStyle;

public final class CheckBoxStyle extends FieldStyle {

    public String checkColorChecked;
    public String checkColorUnchecked;
    public String checkColorCheckedDisabled;
    public String checkColorUncheckedDisabled;

    public CheckBoxStyle(IXoneObject xoneObject, CssStyle style, int mode) {
        super(xoneObject, style, mode);
    }

    public CheckBoxStyle(IXoneCollection xoneCollection, String cssScope, int mode, boolean grid) {
        super(xoneCollection, cssScope, mode, grid);
        // Mode 2 selects the grid variants of the property names, and every other mode uses the
        // plain names.
        String prefix = (mode == 2)?"grid-":"";
        checkColorChecked = ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "check-color-checked");
        checkColorUnchecked = ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "check-color-unchecked");
        checkColorCheckedDisabled = ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "check-color-checked-disabled");
        checkColorUncheckedDisabled = ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "check-color-unchecked-disabled");
    }

    @Override
    public void onScopedEvent(ScopedValueStore valueStore, IXoneObject xoneObject, String cssScope, String cssProperty) {
        // The parent runs first for every property, including the four handled below, so its own
        // updates and store writes happen before these.
        super.onScopedEvent(valueStore, xoneObject, cssScope, cssProperty);
        // Property names other than the four exact cases leave the colors untouched.
        switch (cssProperty) {
            case "check-color-checked":
                // Here the prefix is "grid-" whatever the mode, unlike the constructor, which uses
                // it only in mode 2.
                checkColorChecked = BaseStyle.getPrefixedValue(xoneObject, cssScope, "check-color-checked", "grid-");
                valueStore.putScoped(cssScope, "check-color-checked", checkColorChecked);
                break;
            case "check-color-unchecked":
                checkColorUnchecked = BaseStyle.getPrefixedValue(xoneObject, cssScope, "check-color-unchecked", "grid-");
                valueStore.putScoped(cssScope, "check-color-unchecked", checkColorUnchecked);
                break;
            case "check-color-checked-disabled":
                checkColorCheckedDisabled = BaseStyle.getPrefixedValue(xoneObject, cssScope, "check-color-checked-disabled", "grid-");
                valueStore.putScoped(cssScope, "check-color-checked-disabled", checkColorCheckedDisabled);
                break;
            case "check-color-unchecked-disabled":
                checkColorUncheckedDisabled = BaseStyle.getPrefixedValue(xoneObject, cssScope, "check-color-unchecked-disabled", "grid-");
                valueStore.putScoped(cssScope, "check-color-unchecked-disabled", checkColorUncheckedDisabled);
                break;
        }
    }
}
