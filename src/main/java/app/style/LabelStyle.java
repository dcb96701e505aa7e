/*
 * Gathers a label's look for one CSS scope, taken from either a data object or a collection: text,
 * images, colors, font, alignment, border, corner radii, margins, padding, size and elevation.
 * Mode 2 makes most lookups pass the "grid-" prefix. The PageSource constructor runs the object
 * constructor first, then adds images, radii and elevation, which that constructor does not read.
 * Afterwards onEvent and onScopedEvent refresh single fields as properties change. The scoped
 * variant always uses "grid-" and also writes each new value into a ScopedValueStore, with
 * loadString and loadInt bundling that read-and-store step.
 */
package app.style;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.core.DataEventListener;

import app.config.ScopedValueStore;

import app.page.PageSource;

public final class LabelStyle extends BaseStyle implements DataEventListener {

	/**
	 * No constructor here assigns the title; only onEvent and onScopedEvent set it, when a "title"
	 * property event arrives.
	 */
	public String title;
	/**
	 * The object-and-scope constructor does not read the images; the collection and PageSource
	 * constructors and the event handlers do.
	 */
	public String img;
	public String imgDisabled;
	public String imgSel;

	/**
	 * Colors are kept as text and parsed elsewhere; foreColor falls back to "#FF000000" when its
	 * lookup is empty.
	 */
	public String foreColor;
	public String foreColorDisabled;
	public String foreColorPressed;
	public String fontName;
	public boolean fontBold;
	public boolean fontUnderline;
	public boolean fontItalic;
	public boolean labelShadow;
	/**
	 * Falls back to 8 in the constructors and onEvent when no usable value is found.
	 */
	public int fontSize;
	public String align;
	public boolean labelWrap;
	public String borderColor;
	public int borderWidth;
	/**
	 * Forced to 0 for a grid header in mode 2. Otherwise it falls back to 8 in the object
	 * constructor and 12 in the collection constructor.
	 */
	public int labelWidth;
    /**
     * Margins are parsed to doubles with a 0.0 fallback, while the paddings below are kept as raw
     * strings, possibly null or empty.
     */
    public double lMargin;
    public double tMargin;
    public double rMargin;
    public double bMargin;
	public String lPadding;
	public String tPadding;
	public String rPadding;
	public String bPadding;
	public String width;
	public String height;
    public String elevation;
    /**
     * Kept so later code can tell grid mode (2) apart; the object constructor checks it for the
     * header rule.
     */
    public int mode;

	/**
	 * The constructors use -1 when a radius is absent. The event handlers fall back to 0 instead.
	 */
	public int borderCornerRadius;
	public int borderCornerRadiusTopLeft;
	public int borderCornerRadiusTopRight;
	public int borderCornerRadiusBottomLeft;
	public int borderCornerRadiusBottomRight;
	/**
	 * Only the object-and-scope constructor reads this; the collection constructor does not.
	 */
	public int labelLeft;

	public LabelStyle(IXoneObject xoneObject, String cssScope, int mode) {
		super(xoneObject, cssScope, mode);
        this.mode = mode;
		// In mode 2 every prefixed lookup in this constructor gets "grid-", otherwise an empty
		// prefix.
		String prefix = (mode == 2)?"grid-":"";

		foreColor = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "forecolor"),
				"#FF000000");
		// Unlike the collection constructor and the event handlers, there is no literal fallback
		// here, so these two colors may stay empty.
		foreColorDisabled = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "forecolor-disabled"));
		foreColorPressed = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "forecolor-pressed"));
		// Each font lookup offers two names, a label-specific one and a general one; a missing or
		// unparseable value gives false.
		fontBold = StringUtils.parseBooleanOr(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-bold", "fontbold"),
				false);
		fontUnderline = StringUtils.parseBooleanOr(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-underline", "fontunderline"),
				false);
		fontItalic = StringUtils.parseBooleanOr(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-italic", "fontitalic"),
				false);
		fontName = ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-name", "fontname");
		labelShadow = StringUtils.parseBooleanOr(getPrefixedValue(xoneObject, cssScope, "labelshadow", prefix), false);
		fontSize = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfontsize", "fontsize"),
				"8");
		// Alignment falls back to "center" here, while both event handlers fall back to "left".
		align = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "label-align", "align"),
				"center");
		labelWrap = StringUtils.parseBooleanOr(getPrefixedValue(xoneObject, cssScope, "label-wrap", prefix), false);
		// Falls back to foreColor, so foreColor must already be set above; moving this earlier
		// would pick up a null fallback.
		borderColor = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-color"),
				foreColor);
		borderWidth = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-width"),
				"1");
		labelLeft = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "label-left"),
				"0");
		// The "grid-header" flag is read without the prefix and only matters in mode 2. For
		// example, mode 2 with grid-header "true" gives labelWidth 0, while mode 0 always parses
		// "labelwidth" with fallback 8.
		if (this.mode == 2 &&
			StringUtils.parseBooleanOr(getFieldValue(xoneObject, cssScope, "grid-header"), false)) {
			labelWidth = 0;
		} else {
			labelWidth = ViewStyler.parseFirstInt(getPrefixedValue(xoneObject, cssScope, "labelwidth", prefix), "8");
		}
		// A missing or unparseable margin becomes 0.0.
		lMargin = Utils.parseDouble(getPrefixedValue(xoneObject, cssScope, "lmargin", prefix), 0.0);
		tMargin = Utils.parseDouble(getPrefixedValue(xoneObject, cssScope, "tmargin", prefix), 0.0);
		rMargin = Utils.parseDouble(getPrefixedValue(xoneObject, cssScope, "rmargin", prefix), 0.0);
		bMargin = Utils.parseDouble(getPrefixedValue(xoneObject, cssScope, "bmargin", prefix), 0.0);
		// Paddings are stored unparsed, so consumers must handle null, empty or unit-bearing text.
		lPadding = getPrefixedValue(xoneObject, cssScope, "lpadding", prefix);
		tPadding = getPrefixedValue(xoneObject, cssScope, "tpadding", prefix);
		rPadding = getPrefixedValue(xoneObject, cssScope, "rpadding", prefix);
		bPadding = getPrefixedValue(xoneObject, cssScope, "bpadding", prefix);
		width = ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "width");
		height = ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "height");
	}

	public LabelStyle(IXoneCollection xoneCollection, String cssScope, int mode) {
		super(xoneCollection, cssScope, mode);
		this.mode = mode;
		// The three colors always use the "grid-" prefix in this constructor, whatever the mode,
		// and each falls back to "#FF000000".
		foreColor =
				ViewStyler.firstNonEmpty(
					getPrefixedCollectionValue(xoneCollection, cssScope, "forecolor", "grid-"),
					"#FF000000");
		foreColorDisabled =
				ViewStyler.firstNonEmpty(
					getPrefixedCollectionValue(xoneCollection, cssScope, "forecolor-disabled", "grid-"),
					"#FF000000");
		foreColorPressed =
				ViewStyler.firstNonEmpty(
					getPrefixedCollectionValue(xoneCollection, cssScope, "forecolor-pressed", "grid-"),
					"#FF000000");
		// The font flags and the shadow are read directly, without a prefix or an alternative
		// name. fontName and labelLeft are not assigned by this constructor.
		fontBold = StringUtils.parseBooleanOr(xoneCollection.FieldPropertyValue(cssScope, "labelfont-bold"), false);
		fontUnderline = StringUtils.parseBooleanOr(xoneCollection.FieldPropertyValue(cssScope, "labelfont-underline"), false);
		fontItalic = StringUtils.parseBooleanOr(xoneCollection.FieldPropertyValue(cssScope, "labelfont-italic"), false);
		labelShadow = StringUtils.parseBooleanOr(xoneCollection.FieldPropertyValue(cssScope, "labelshadow"), false);
		fontSize = ViewStyler.parseFirstInt(
				ViewStyler.firstFieldValue(xoneCollection, cssScope, "labelfontsize", "fontsize"),
				"8");
		// The fallback width is 12 here, compared with 8 in the object constructor.
		labelWidth = ViewStyler.parseFirstInt(
				getPrefixedCollectionValue(xoneCollection, cssScope, "labelwidth", "grid-"),
				"12");
		// Alignment and the border values use the fixed "grid-" prefix; the border color still
		// falls back to the foreColor set above.
		align = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, "grid-", "label-align", "align"),
				"center");
		labelWrap = StringUtils.parseBooleanOr(getPrefixedCollectionValue(xoneCollection, cssScope, "label-wrap", "grid-"), false);
		borderColor = ViewStyler.firstNonEmpty(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, "grid-", "border-color"),
				foreColor);
		borderWidth = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, "grid-", "border-width"),
				"1");
		// Margins and paddings here are read with no prefix at all.
		lMargin = Utils.parseDouble(xoneCollection.FieldPropertyValue(cssScope, "lmargin"), 0.0);
		tMargin = Utils.parseDouble(xoneCollection.FieldPropertyValue(cssScope, "tmargin"), 0.0);
		rMargin = Utils.parseDouble(xoneCollection.FieldPropertyValue(cssScope, "rmargin"), 0.0);
		bMargin = Utils.parseDouble(xoneCollection.FieldPropertyValue(cssScope, "bmargin"), 0.0);
		lPadding = xoneCollection.FieldPropertyValue(cssScope, "lpadding");
		tPadding = xoneCollection.FieldPropertyValue(cssScope, "tpadding");
		rPadding = xoneCollection.FieldPropertyValue(cssScope, "rpadding");
		bPadding = xoneCollection.FieldPropertyValue(cssScope, "bpadding");
		width = ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, "grid-", "width");
		height = ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, "grid-", "height");
		// Only the images and corner radii below follow the mode-dependent prefix.
		String prefix = (mode == 2)?"grid-":"";
		img = getPrefixedCollectionValue(xoneCollection, cssScope, "img", prefix);
		imgDisabled = getPrefixedCollectionValue(xoneCollection, cssScope, "img-disabled", prefix);
		imgSel = getPrefixedCollectionValue(xoneCollection, cssScope, "img-sel", prefix);
		// When "img-sel" is empty or null, the older "imgsel" name is tried as a second source.
		if (TextUtils.isEmpty(imgSel)) {
			imgSel = getPrefixedCollectionValue(xoneCollection, cssScope, "imgsel", prefix);
		}
		// Each corner radius falls back to -1 when no value is found.
		borderCornerRadius = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "border-corner-radius"),
				"-1");
		borderCornerRadiusTopLeft = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "border-corner-radius-top-left"),
				"-1");
		borderCornerRadiusTopRight = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "border-corner-radius-top-right"),
				"-1");
		borderCornerRadiusBottomLeft = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "border-corner-radius-bottom-left"),
				"-1");
		borderCornerRadiusBottomRight = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedFieldValue(xoneCollection, cssScope, prefix, "border-corner-radius-bottom-right"),
				"-1");
        // Elevation is kept as the raw, unprefixed property text.
        elevation = xoneCollection.FieldPropertyValue(cssScope, "elevation");
	}

	public LabelStyle(IXoneObject xoneObject, PageSource pageSource, int mode) {
		// Delegates first, so colors, font and layout are read with the page style's name as the
		// scope; the lines below then add the values that constructor skips.
		this(xoneObject, pageSource.getStyle().getName(), mode);
		String cssScope = pageSource.getStyle().getName();
		String prefix = (mode == 2)?"grid-":"";
		img = getPrefixedValue(xoneObject, cssScope, "img", prefix);
		imgDisabled = getPrefixedValue(xoneObject, cssScope, "img-disabled", prefix);
		imgSel = getPrefixedValue(xoneObject, cssScope, "img-sel", prefix);
		// The same "img-sel" then "imgsel" fallback as the collection constructor.
		if (TextUtils.isEmpty(imgSel)) {
			imgSel = getPrefixedValue(xoneObject, cssScope, "imgsel", prefix);
		}
		// Radii use the mode prefix and fall back to -1, matching the collection constructor.
		borderCornerRadius = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-corner-radius"),
				"-1");
		borderCornerRadiusTopLeft = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-corner-radius-top-left"),
				"-1");
		borderCornerRadiusTopRight = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-corner-radius-top-right"),
				"-1");
		borderCornerRadiusBottomLeft = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-corner-radius-bottom-left"),
				"-1");
		borderCornerRadiusBottomRight = ViewStyler.parseFirstInt(
				ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "border-corner-radius-bottom-right"),
				"-1");
		// Read unprefixed, even in mode 2.
		elevation = xoneObject.FieldPropertyValue(cssScope, "elevation");
	}

    @Override
    public void onEvent(IXoneObject xoneObject, String cssScope, String cssProperty, String prefix) {
        // A null or empty property name changes nothing.
        if (TextUtils.isEmpty(cssProperty)) {
            return;
        }

        // Matched by suffix, so a prefixed name such as "grid-forecolor" also triggers a refresh.
        // The first matching branch wins, and "forecolor-disabled" does not end in "forecolor", so
        // the branches do not shadow each other.
        if (cssProperty.endsWith("forecolor")) {
            foreColor = ViewStyler.firstNonEmpty(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "forecolor"),
                    "#FF000000");
        } else if (cssProperty.endsWith("forecolor-disabled")) {
            // In this handler the disabled and pressed colors fall back to "#FF000000", unlike the
            // object constructor.
            foreColorDisabled = ViewStyler.firstNonEmpty(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "forecolor-disabled"),
                    "#FF000000");
        } else if (cssProperty.endsWith("forecolor-pressed")) {
            foreColorPressed = ViewStyler.firstNonEmpty(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "forecolor-pressed"),
                    "#FF000000");
        } else if (cssProperty.endsWith("fontbold")) {
            fontBold = StringUtils.parseBooleanOr(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-bold", "fontbold"),
                    false);
        } else if (cssProperty.endsWith("fontunderline")) {
            fontUnderline = StringUtils.parseBooleanOr(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-underline", "fontunderline"),
                    false);
        } else if (cssProperty.endsWith("fontitalic")) {
            fontItalic = StringUtils.parseBooleanOr(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-italic", "fontitalic"),
                    false);
        } else if (cssProperty.endsWith("fontname")) {
            fontName = ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfont-name", "fontname");
        } else if (cssProperty.endsWith("fontsize")) {
            fontSize = ViewStyler.parseFirstInt(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "labelfontsize", "fontsize"),
                    "8");
        } else if (cssProperty.endsWith("align")) {
            // For example, "label-align" ends with "align" and lands here, and an empty lookup now
            // yields "left".
            align = ViewStyler.firstNonEmpty(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, prefix, "label-align", "align"),
                    "left");
        }

        // These names must match exactly and do not overlap the suffixes above, so at most one of
        // the two blocks acts; the caller's prefix is passed through to every lookup.
        switch (cssProperty) {
            case "title":
                title = getPrefixedValue(xoneObject, cssScope, "title", prefix);
                break;
            case "img":
                img = getPrefixedValue(xoneObject, cssScope, "img", prefix);
                break;
            case "img-disabled":
                imgDisabled = getPrefixedValue(xoneObject, cssScope, "img-disabled", prefix);
                break;
            case "img-sel":
                imgSel = getPrefixedValue(xoneObject, cssScope, "img-sel", prefix);
                if (TextUtils.isEmpty(imgSel)) {
                    imgSel = getPrefixedValue(xoneObject, cssScope, "imgsel", prefix);
                }
                break;
            case "border-corner-radius":
                // A missing or unparseable radius becomes 0 here, not the -1 the constructors use.
                borderCornerRadius = ValueConverter.toIntOr(getPrefixedValue(xoneObject, cssScope, "border-corner-radius", prefix), 0);
                break;
            case "border-corner-radius-top-left":
                borderCornerRadiusTopLeft = ValueConverter.toIntOr(getPrefixedValue(xoneObject, cssScope, "border-corner-radius-top-left", prefix), 0);
                break;
            case "border-corner-radius-top-right":
                borderCornerRadiusTopRight = ValueConverter.toIntOr(getPrefixedValue(xoneObject, cssScope, "border-corner-radius-top-right", prefix), 0);
                break;
            case "border-corner-radius-bottom-left":
                borderCornerRadiusBottomLeft = ValueConverter.toIntOr(getPrefixedValue(xoneObject, cssScope, "border-corner-radius-bottom-left", prefix), 0);
                break;
            case "border-corner-radius-bottom-right":
                borderCornerRadiusBottomRight = ValueConverter.toIntOr(getPrefixedValue(xoneObject, cssScope, "border-corner-radius-bottom-right", prefix), 0);
                break;
        }
    }

    @Override
    public void onScopedEvent(ScopedValueStore valueStore, IXoneObject xoneObject, String cssScope, String cssProperty) {
        if (TextUtils.isEmpty(cssProperty)) {
            return;
        }

        // Same suffix chain as onEvent, but the prefix is always "grid-", and each recomputed
        // value is also stored under the scope with its plain property name.
        if (cssProperty.endsWith("forecolor")) {
            foreColor = ViewStyler.firstNonEmpty(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "forecolor"),
					"#FF000000");
            valueStore.putScoped(cssScope, "forecolor", foreColor);
        } else if (cssProperty.endsWith("forecolor-disabled")) {
            foreColorDisabled = ViewStyler.firstNonEmpty(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "forecolor-disabled"),
					"#FF000000");
            valueStore.putScoped(cssScope, "forecolor-disabled", foreColorDisabled);
        } else if (cssProperty.endsWith("forecolor-pressed")) {
            foreColorPressed = ViewStyler.firstNonEmpty(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "forecolor-pressed"),
					"#FF000000");
            valueStore.putScoped(cssScope, "forecolor-pressed", foreColorPressed);
        } else if (cssProperty.endsWith("fontbold")) {
            fontBold = StringUtils.parseBooleanOr(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "labelfont-bold", "fontbold"),
					false);
            // The boolean itself is handed to the store, as the int is for fontsize below.
            valueStore.putScoped(cssScope, "fontbold", fontBold);
        } else if (cssProperty.endsWith("fontunderline")) {
            fontUnderline = StringUtils.parseBooleanOr(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "labelfont-underline", "fontunderline"),
					false);
            valueStore.putScoped(cssScope, "fontunderline", fontUnderline);
        } else if (cssProperty.endsWith("fontitalic")) {
            fontItalic = StringUtils.parseBooleanOr(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "labelfont-italic", "fontitalic"),
					false);
            valueStore.putScoped(cssScope, "fontitalic", fontItalic);
        } else if (cssProperty.endsWith("fontname")) {
            fontName = ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "labelfont-name", "fontname");
            valueStore.putScoped(cssScope, "fontname", fontName);
        } else if (cssProperty.endsWith("fontsize")) {
            fontSize = ViewStyler.parseFirstInt(
					ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "labelfontsize", "fontsize"),
					"8");
            valueStore.putScoped(cssScope, "fontsize", fontSize);
        } else if (cssProperty.endsWith("align")) {
            align = ViewStyler.firstNonEmpty(
                    ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "label-align", "align"),
                    "left");
            valueStore.putScoped(cssScope, "align", align);
        } else if (cssProperty.endsWith("bgcolor")) {
            valueStore.putScoped(cssScope, "bgcolor", ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "bgcolor"));
        } else if (cssProperty.endsWith("accessibility-enabled")) {
            valueStore.putScoped(cssScope, "accessibility-enabled", ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "accessibility-enabled"));
		} else if (cssProperty.endsWith("accessibility-label")) {
			valueStore.putScoped(cssScope, "accessibility-label", ViewStyler.firstPrefixedPropertyValue(xoneObject, cssScope, "grid-", "accessibility-label"));
		}

        // Exact-name cases read and store through loadString and loadInt, so the store sees the
        // same "grid-" lookup. Unlike onEvent, this switch also handles "border-color".
        switch (cssProperty) {
            case "title":
                title = loadString(valueStore, xoneObject, cssScope, "title");
                break;
            case "img":
                img = loadString(valueStore, xoneObject, cssScope, "img");
                break;
            case "img-disabled":
                imgDisabled = loadString(valueStore, xoneObject, cssScope, "img-disabled");
                break;
            case "border-color":
                borderColor = loadString(valueStore, xoneObject, cssScope, "border-color");
                break;
            // Handled inline because of the "imgsel" fallback; the stored value is the one finally
            // chosen.
            case "img-sel": {
                imgSel = getPrefixedValue(xoneObject, cssScope, "img-sel", "grid-");
                if (TextUtils.isEmpty(imgSel)) {
                    imgSel = getPrefixedValue(xoneObject, cssScope, "imgsel", "grid-");
                }
				valueStore.putScoped(cssScope, "img-sel", imgSel);
                break;
            }
            case "border-corner-radius":
                // The store receives the raw text, while the field gets the parsed int, with 0 on
                // failure.
                borderCornerRadius = loadInt(valueStore, xoneObject, cssScope, "border-corner-radius");
                break;
            case "border-corner-radius-top-left":
                borderCornerRadiusTopLeft = loadInt(valueStore, xoneObject, cssScope, "border-corner-radius-top-left");
                break;
            case "border-corner-radius-top-right":
                borderCornerRadiusTopRight = loadInt(valueStore, xoneObject, cssScope, "border-corner-radius-top-right");
                break;
            case "border-corner-radius-bottom-left":
                borderCornerRadiusBottomLeft = loadInt(valueStore, xoneObject, cssScope, "border-corner-radius-bottom-left");
                break;
            case "border-corner-radius-bottom-right":
                borderCornerRadiusBottomRight = loadInt(valueStore, xoneObject, cssScope, "border-corner-radius-bottom-right");
                break;
        }
    }

    /**
     * Reads with the fixed "grid-" prefix and stores the value, possibly null or empty, before
     * returning it, so the store and the caller always agree.
     */
    public final String loadString(ScopedValueStore valueStore, IXoneObject xoneObject, String cssScope, String cssProperty) {
        String value = getPrefixedValue(xoneObject, cssScope, cssProperty, "grid-");
        valueStore.putScoped(cssScope, cssProperty, value);
        return value;
    }

    /**
     * The store keeps the unparsed string even when it is not a number; only the returned value
     * falls back to 0.
     */
    public final int loadInt(ScopedValueStore valueStore, IXoneObject xoneObject, String cssScope, String cssProperty) {
        String value = loadString(valueStore, xoneObject, cssScope, cssProperty);
        return ValueConverter.toIntOr(value, 0);
    }
}
