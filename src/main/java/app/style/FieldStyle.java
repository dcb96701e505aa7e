/*
 * Holds the resolved look of one data field, covering its label part and its text part, in public
 * fields that other code reads directly. Each constructor reads every setting either from a data
 * object or from a collection, and uses "grid-" prefixed keys when the encoding is 2; an empty
 * setting falls back to a fixed default. refresh later re-reads most of the same settings from an
 * object. The DataEventListener callbacks onEvent and onScopedEvent re-read only the group of
 * values that a changed property key points to, and onScopedEvent also copies the new values into
 * a ScopedValueStore. The field's format text, raw string and raw value are stored next to the
 * style through their setters.
 */
package app.style;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import app.core.DataEventListener;

import app.css.CssStyle;

import app.config.ScopedValueStore;

import app.script.ExpressionEvaluator;

/**
 * Every public field can be rewritten after construction by refresh, onEvent or onScopedEvent, so
 * readers always see the values from the most recent of those calls.
 */
public class FieldStyle extends BaseStyle implements DataEventListener{

    /**
     * Defaults to true when the labelbox setting is unset, and is forced to false when the raw
     * backstyle property is "0".
     */
    public boolean labelBox;
    public boolean labelBold;
    public boolean labelUnderline;
    public boolean labelItalic;
    public boolean labelShadow;
    /**
     * fixedLines and autoFontSize come from "fixed-lines" and "auto-fontsize" and default to
     * false; labelWrap comes from "label-wrap", also defaulting to false.
     */
    public boolean labelWrap, fixedLines, autoFontSize;
    /**
     * labelLeft and labelTop are parsed from "label-left" and "label-top" with "0" as the
     * fallback.
     */
    public int labelLeft;
    public int labelTop;
    public int labelFontSize;
    /**
     * Integer form of labelWidth, parsed with "8" as the fallback; it is set to 0 together with
     * labelWidth "0" when the grid-header rule applies.
     */
    public int labelWidthPx;
    public int lines;
    /**
     * Copy of the encoding. In this class only the value 2 changes behaviour: it selects the
     * "grid-" keys and enables the grid-header label-width rule.
     */
    public int gridMode;
    /**
     * Taken from the owner app at construction only; refresh and the event callbacks leave it
     * unchanged.
     */
    public boolean charWidthCompat;
    public int borderWidth;
    /**
     * Defaults to -1 when unset, and like borderWidth and the border colors it is not re-read by
     * refresh or by either event callback.
     */
    public int borderCornerRadius;
    public String labelFontName;
    public String labelAlign;
    public String textAlign;
    /**
     * Raw labelwidth string as read, kept alongside its parsed pixel value labelWidthPx.
     */
    public String labelWidth;
    public String foreColor;
    public String backColor;
    public boolean forceOnChange;

    /**
     * All five border flags default to true when unset; a backstyle of "0" forces textBorder off
     * but leaves the four side flags as read.
     */
    public boolean textBorder, textBold, textUnderline, textItalic, textShadow;
    public boolean textBorderLeft, textBorderTop, textBorderRight, textBorderBottom;
    public String textForeColor;
    public String textForeColorDisabled;
    public String textForeColorFocus;
    /**
     * The disabled and focus background colors fall back to this value, so it must be computed
     * before them.
     */
    public String textBgColor;
    public String textBgColorDisabled;
    public String textBgColorFocus;

    public String textFontName;
    /**
     * fieldSize reads only the plain "fieldsize" key, while textFieldSize prefers
     * "text-fieldsize"; both default to 12, and only textFieldSize is updated by the event
     * callbacks.
     */
    public int fieldSize;
    public int textFieldSize;
    public int textFontSize;

    /**
     * borderColor falls back to textForeColor, and borderColorFocus falls back to borderColor.
     */
    public String borderColor;
    public String borderColorFocus;

    public String tooltip;

    public String controlType;

    /**
     * Margins are parsed to doubles with 0 as the fallback, while the paddings below are kept as
     * the raw strings.
     */
    public double leftMargin;
    public double topMargin;
    public double rightMargin;
    public double bottomMargin;

    public String leftPadding;
    public String topPadding;
    public String rightPadding;
    public String bottomPadding;

    public String width;
    public String height;

    public String tooltipForeColor;
    public String inputType;
    public String elevation;
    /**
     * "nested-scrolling": the field scrolls inside a scrolling parent.
     */
    public boolean nestedScrolling;
    public String imageBackground;
    /**
     * True only when the disablevisible setting is non-empty and ExpressionEvaluator.evaluate
     * returns true for it.
     */
    public boolean disableVisible;

    /**
     * formatText, rawString and rawValue are the field's content rather than its style; they are
     * set through the setters during construction and refresh.
     */
    public String formatText;
    public String rawString;
    public Object rawValue;

    /**
     * Delegates to the element-name constructor, using the CSS style's name as the field name.
     */
    public FieldStyle(IXoneObject parent, CssStyle cssStyle, int encoding){
        this(parent, cssStyle.getName(), encoding);
    }

    public FieldStyle(IXoneObject parent, String elementName, int encoding){
        super(parent, elementName, encoding);

        // refresh re-derives this value from the inherited encoding, so both always agree after a
        // refresh.
        gridMode = encoding;
        String sPrefix = "";
        // Encoding 2 reads the grid-prefixed properties
        if (encoding == 2)
        {
            sPrefix = "grid-";
        }

        controlType = propertyValue(parent, elementName, "type", sPrefix);
        // Read from the owner app, not from the field's own properties.
        charWidthCompat = parent.getOwnerApp().isCharWidthCompatibility();
        labelBox = StringUtils.toBoolean(propertyValue(parent, elementName, "labelbox", sPrefix), true);


        // Estilos del texto del label (se lee del formato)
        foreColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "forecolor"), "#FF000000");
        // Uses propertyValue with the prefix, so in grid mode the value comes from the "grid-"
        // keyed setting.
        backColor = ViewStyler.firstNonEmpty( propertyValue(parent, elementName, "bgcolor", sPrefix), "#00000000");
        labelBold = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-italic", "fontitalic"), false);
        labelFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.toBoolean( propertyValue(parent, elementName, "labelshadow", sPrefix), false);
        // The candidate keys are given in priority order, labelfontsize before fontsize, and "8"
        // is the parse fallback.
        labelFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfontsize", "fontsize"), "8");
        labelAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "label-align", "align"), "left");

        labelWrap = StringUtils.toBoolean( propertyValue(parent, elementName, "label-wrap", sPrefix), false);
        // The -1 fallback is kept when no corner radius is configured.
        borderCornerRadius = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "border-corner-radius"), "-1");

        lines = ViewStyler.parseFirstInt( propertyValue(parent, elementName, "lines", sPrefix), "0");

        labelLeft = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "label-left"), "0");
        labelTop = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "label-top"), "0");
        fixedLines = StringUtils.toBoolean( propertyValue(parent, elementName, "fixed-lines", sPrefix), false);
        autoFontSize = StringUtils.toBoolean( propertyValue(parent, elementName, "auto-fontsize", sPrefix), false);



        // Stores the text produced by the inherited formatText for this object and field.
        setFormatText(formatText(parent, elementName));

        // The inner gridMode != 2 test is always false once the outer test passes, so the header
        // branch runs exactly when the encoding is 2 and the raw grid-header property is true. For
        // example, encoding 2 with grid-header true gives labelWidth "0" and labelWidthPx 0.
        // Encoding 0, or encoding 2 without grid-header, reads labelwidth and parses it with "8"
        // as the fallback.
        if(gridMode == 2
            && ( gridMode != 2
                    || StringUtils.toBoolean(rawPropertyValue(parent, elementName, "grid-header"), false)))

        {
            labelWidth = "0";
            labelWidthPx = 0;
        }
        else
        {
            labelWidth = propertyValue(parent, elementName, "labelwidth", sPrefix);
            labelWidthPx =  ViewStyler.parseFirstInt(labelWidth, "8");

        }

        // Defaults to false when forceonchange is unset.
        forceOnChange = StringUtils.toBoolean( propertyValue(parent, elementName, "forceonchange", sPrefix), false);

        // Estilos del texto del field (se lee del formato)
        textBorder = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border", sPrefix), true);
        // Each side border is read separately, and each defaults to true.
        textBorderLeft = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-left", sPrefix), true);
        textBorderTop = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-top", sPrefix), true);
        textBorderRight = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-right", sPrefix), true);
        textBorderBottom = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-bottom", sPrefix), true);
        // The three text foreground colors share the "text-forecolor" and "forecolor" fallback
        // keys and differ only in their first key and their final default.
        textForeColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        textBgColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
        // Must run after textBgColor, which it uses as the second candidate; the candidates run
        // text-bgcolor-disabled, then textBgColor, then bgcolor, then transparent.
        textBgColorDisabled = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-disabled", sPrefix), textBgColor, propertyValue(parent, elementName, "bgcolor", sPrefix), "#00000000");
        // The last-resort focus background depends on the prefix: with "grid-" it is transparent,
        // and without a prefix it is "#AAE6E6FA".
        textBgColorFocus = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-focus", sPrefix), textBgColor, propertyValue(parent, elementName, "bgcolor", sPrefix), (sPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        // Text font flags go through firstBoolean with a "false" fallback, whereas the label flags
        // above use StringUtils.toBoolean.
        textBold = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-bold", "fontbold"), "false");
        textUnderline = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-underline", "fontunderline"), "false");
        textItalic = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-italic", "fontitalic"), "false");
        textFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-name", "fontname");

        // Depends on textForeColor, which is assigned above, and borderColorFocus in turn depends
        // on borderColor, so these three lines must stay in this order.
        borderColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "border-color"), textForeColor);
        borderColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "border-color-focus"), borderColor);
        // Border width falls back to "1" when unset.
        borderWidth = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "border-width"), "1");

        textShadow = StringUtils.toBoolean( propertyValue(parent, elementName, "labelshadow", sPrefix), false);

        // Four candidate keys are checked for the text font size, ending with the shared fontsize
        // key, and "8" is the fallback.
        textFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        textFieldSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-fieldsize", "fieldsize"), "12");
        fieldSize = ViewStyler.parseFirstInt(propertyValue(parent, elementName, "fieldsize", sPrefix), "12");

        // An empty string, not a fixed alignment, is the default for the text part.
        textAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-align", "align"), "");

        tooltip = propertyValue(parent, elementName, "tooltip", sPrefix);
        tooltipForeColor = propertyValue(parent, elementName, "tooltip-forecolor", sPrefix);

        // Reads the raw, unprefixed backstyle, so it applies in grid mode too. Because it runs
        // after the colors are computed, it overrides any configured backgrounds and turns off the
        // text border and the label box.
        if ("0".equals(rawPropertyValue(parent, elementName, "backstyle")))
        {
            textBorder = false;
            labelBox = false;
            textBgColor = "#00000000";
            textBgColorDisabled = "#00000000";
            textBgColorFocus = "#00000000";
        }

        // Margin keys are lmargin, tmargin, rmargin and bmargin, each parsed with
        // Utils.parseDouble.
        leftMargin = Utils.parseDouble( propertyValue(parent, elementName, "lmargin", sPrefix), 0);
        topMargin = Utils.parseDouble(  propertyValue(parent, elementName, "tmargin", sPrefix), 0);
        rightMargin = Utils.parseDouble( propertyValue(parent, elementName, "rmargin", sPrefix), 0);
        bottomMargin = Utils.parseDouble( propertyValue(parent, elementName, "bmargin", sPrefix), 0);

        leftPadding = propertyValue(parent, elementName, "lpadding", sPrefix);
        topPadding = propertyValue(parent, elementName, "tpadding", sPrefix);
        rightPadding = propertyValue(parent, elementName, "rpadding", sPrefix);
        bottomPadding = propertyValue(parent, elementName, "bpadding", sPrefix);

        // width, height, input-type and imgbk are stored as strings without a default, so their
        // values are whatever the helper returns when a key is unset.
        width = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "width");
        height = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "height");
        inputType = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "input-type");
        imageBackground = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "imgbk");

        // Read directly through FieldPropertyValue rather than the prefix helper, so the same
        // disablevisible key is used whatever the encoding.
        String disableVisibleStr =  parent.FieldPropertyValue(elementName, "disablevisible", true);

        // When the expression is empty the && stops early, so ExpressionEvaluator.evaluate is
        // never called and disableVisible is false.
        disableVisible = !TextUtils.isEmpty(disableVisibleStr) && ExpressionEvaluator.evaluate(parent, disableVisibleStr);

        // Read without a prefix here, whereas the collection constructor reads elevation through
        // the prefixed helper.
        elevation = parent.FieldPropertyValue(elementName, "elevation");
        nestedScrolling = StringUtils.toBoolean(propertyValue(parent, elementName, "nested-scrolling", sPrefix), false);

        // The raw string and value are snapshots taken at this point; a later change in the object
        // shows up here only after refresh or a setter call.
        setRawString(parent.GetRawStringField(elementName));
        setRawValue(parent.get(elementName));
    }

    /**
     * Initializes only the base class, so every field here keeps its Java default (false, 0 or
     * null) until a caller assigns it.
     */
    public FieldStyle(String xfGuid, String className, String pseudoClass, int encoding){
        super(xfGuid, className, pseudoClass, encoding);
    }

    /**
     * Reads the style from a collection's field definitions instead of a data object, so nothing
     * here depends on a record. It never sets disableVisible, nestedScrolling, imageBackground,
     * rawString or rawValue.
     */
    public FieldStyle(IXoneCollection parent, String elementName,  int encoding, boolean ignoreLabelWidthPx){
        super(parent, elementName, encoding);

        gridMode = encoding;
        String sPrefix = "";
        // Encoding 2 reads the grid-prefixed properties
        if (encoding == 2)
        {
            sPrefix = "grid-";
        }

        // collectionValue and firstPrefixedFieldValue play the same roles as propertyValue and
        // firstPrefixedPropertyValue in the object constructor.
        controlType = collectionValue(parent, elementName, "type", sPrefix);
        charWidthCompat = parent.getOwnerApp().isCharWidthCompatibility();
        labelBox = StringUtils.toBoolean(collectionValue(parent, elementName, "labelbox", sPrefix), true);


        // Estilos del texto del label (se lee del formato)
        foreColor = ViewStyler.firstNonEmpty( ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "forecolor"), "#FF000000");
        backColor = ViewStyler.firstNonEmpty( collectionValue(parent, elementName, "bgcolor", sPrefix), "#00000000");
        labelBold = StringUtils.toBoolean(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.toBoolean(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.toBoolean( ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "labelfont-italic", "fontitalic"), false);
        labelFontName = ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.toBoolean( collectionValue(parent, elementName, "labelshadow", sPrefix), false);
        labelFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "labelfontsize", "fontsize"), "8");
        labelAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "label-align", "align"), "left");
        labelWrap = StringUtils.toBoolean( collectionValue(parent, elementName, "label-wrap", sPrefix), false);
        borderCornerRadius = ViewStyler.parseFirstInt(collectionValue(parent, elementName, "border-corner-radius", sPrefix), "-1");
        borderWidth = ViewStyler.parseFirstInt(collectionValue(parent, elementName, sPrefix, "border-width"), "1");
        lines = ViewStyler.parseFirstInt( collectionValue(parent, elementName, "lines", sPrefix), "0");

        labelLeft = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "label-left"), "0");
        labelTop = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "label-top"), "0");
        fixedLines = StringUtils.toBoolean( collectionValue(parent, elementName, "fixed-lines", sPrefix), false);
        autoFontSize = StringUtils.toBoolean( collectionValue(parent, elementName, "auto-fontsize", sPrefix), false);

        // The format text comes from collectionFormatText, so it is derived from the collection
        // and not from a particular object's value.
        setFormatText(collectionFormatText(parent, elementName));

        // Passing ignoreLabelWidthPx as true skips the grid-header rule, so labelwidth is always
        // read and parsed with "8" as the fallback, even in grid mode.
        if(!ignoreLabelWidthPx
                && gridMode == 2
                && ( gridMode != 2
                || StringUtils.toBoolean(rawCollectionProperty(parent, elementName, "grid-header", ""), false)))

        {
            labelWidth = "0";
            labelWidthPx = 0;
        }
        else
        {
            labelWidth = collectionValue(parent, elementName, "labelwidth", sPrefix);
            labelWidthPx =  ViewStyler.parseFirstInt(labelWidth, "8");
        }

        forceOnChange = StringUtils.toBoolean( collectionValue(parent, elementName, "forceonchange", sPrefix), false);

        // Estilos del texto del field (se lee del formato)
        textBorder = StringUtils.toBoolean( collectionValue(parent, elementName, "text-border", sPrefix), true);
        textBorderLeft = StringUtils.toBoolean( collectionValue(parent, elementName, "text-border-left", sPrefix), true);
        textBorderTop = StringUtils.toBoolean( collectionValue(parent, elementName, "text-border-top", sPrefix), true);
        textBorderRight = StringUtils.toBoolean( collectionValue(parent, elementName, "text-border-right", sPrefix), true);
        textBorderBottom = StringUtils.toBoolean( collectionValue(parent, elementName, "text-border-bottom", sPrefix), true);
        textForeColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        textBgColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
        textBgColorDisabled = ViewStyler.firstNonEmpty(collectionValue(parent, elementName, "text-bgcolor-disabled", sPrefix), textBgColor, collectionValue(parent, elementName, "bgcolor", sPrefix), "#00000000");
        textBgColorFocus = ViewStyler.firstNonEmpty(collectionValue(parent, elementName, "text-bgcolor-focus", sPrefix), textBgColor, collectionValue(parent, elementName, "bgcolor", sPrefix), (sPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        textBold = ViewStyler.firstBoolean(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "textfont-bold", "fontbold"), "false");
        textUnderline = ViewStyler.firstBoolean(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "textfont-underline", "fontunderline"), "false");
        textItalic = ViewStyler.firstBoolean(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "textfont-italic", "fontitalic"), "false");
        textFontName = ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "textfont-name", "fontname");

        borderColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "border-color"), textForeColor);
        borderColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "border-color-focus"), borderColor);
        // This border-width read through firstPrefixedFieldValue is the value that remains after
        // construction.
        borderWidth = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "border-width"), "1");

        textShadow = StringUtils.toBoolean( collectionValue(parent, elementName, "labelshadow", sPrefix), false);

        textFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        textFieldSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "text-fieldsize", "fieldsize"), "12");
        fieldSize = ViewStyler.parseFirstInt(collectionValue(parent, elementName, "fieldsize", sPrefix), "12");

        textAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "text-align", "align"), "");

        tooltip = collectionValue(parent, elementName, "tooltip", sPrefix);
        tooltipForeColor = collectionValue(parent, elementName, "tooltip-forecolor", sPrefix);

        // Like the object version, it runs after the colors are set so that a backstyle of "0"
        // wins over them.
        if ("0".equals(rawCollectionProperty(parent, elementName, "backstyle", "")))
        {
            textBorder = false;
            labelBox = false;
            textBgColor = "#00000000";
            textBgColorDisabled = "#00000000";
            textBgColorFocus = "#00000000";
        }

        leftMargin = Utils.parseDouble( collectionValue(parent, elementName, "lmargin", sPrefix), 0);
        topMargin = Utils.parseDouble(  collectionValue(parent, elementName, "tmargin", sPrefix), 0);
        rightMargin = Utils.parseDouble( collectionValue(parent, elementName, "rmargin", sPrefix), 0);
        bottomMargin = Utils.parseDouble( collectionValue(parent, elementName, "bmargin", sPrefix), 0);

        leftPadding = collectionValue(parent, elementName, "lpadding", sPrefix);
        topPadding = collectionValue(parent, elementName, "tpadding", sPrefix);
        rightPadding = collectionValue(parent, elementName, "rpadding", sPrefix);
        bottomPadding = collectionValue(parent, elementName, "bpadding", sPrefix);

        width = ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "width");
        height = ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "height");
        inputType = ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "input-type");

        // Read through the prefixed helper, so in grid mode a "grid-" keyed elevation setting is
        // used.
        elevation = ViewStyler.firstPrefixedFieldValue(parent, elementName, sPrefix, "elevation");
    }

    // Re-reads the style values of this field from the given object
    public void refresh(IXoneObject parent){
        // Uses the elementName and encoding stored by the base class, so a refresh always reads
        // the same field with the same prefix as construction. charWidthCompat,
        // borderCornerRadius, borderColor, borderColorFocus, borderWidth, imageBackground,
        // elevation and nestedScrolling are not re-read and keep their earlier values.
        String elementName = this.elementName;
        gridMode = encoding;
        String sPrefix = "";
        if (gridMode == 2)
        {
            sPrefix = "grid-";
        }

        controlType = propertyValue(parent, elementName, "type", sPrefix);
        labelBox = StringUtils.toBoolean(propertyValue(parent, elementName, "labelbox", sPrefix), true);

        foreColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "forecolor"), "#FF000000");
        backColor = ViewStyler.firstNonEmpty( propertyValue(parent, elementName, "bgcolor", sPrefix), "#00000000");
        labelBold = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-italic", "fontitalic"), false);
        labelFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.toBoolean( propertyValue(parent, elementName, "labelshadow", sPrefix), false);
        labelFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "labelfontsize", "fontsize"), "8");
        labelAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "label-align", "align"), "left");
        labelWrap = StringUtils.toBoolean( propertyValue(parent, elementName, "label-wrap", sPrefix), false);
        lines = ViewStyler.parseFirstInt( propertyValue(parent, elementName, "lines", sPrefix), "0");
        labelLeft = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "label-left"), "0");
        labelTop = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "label-top"), "0");
        fixedLines = StringUtils.toBoolean( propertyValue(parent, elementName, "fixed-lines", sPrefix), false);
        autoFontSize = StringUtils.toBoolean( propertyValue(parent, elementName, "auto-fontsize", sPrefix), false);

        // Same grid-header rule as the object constructor: the label width becomes zero only for
        // encoding 2 with grid-header true.
        if(gridMode == 2
            && ( gridMode != 2
                    || StringUtils.toBoolean(rawPropertyValue(parent, elementName, "grid-header"), false)))
        {
            labelWidth = "0";
            labelWidthPx = 0;
        }
        else
        {
            labelWidth = propertyValue(parent, elementName, "labelwidth", sPrefix);
            labelWidthPx =  ViewStyler.parseFirstInt(labelWidth, "8");
        }

        // Here the format text is stored after the label width, whereas the constructor stores it
        // before; neither value reads the other.
        setFormatText(formatText(parent, elementName));

        forceOnChange = StringUtils.toBoolean( propertyValue(parent, elementName, "forceonchange", sPrefix), false);

        textBorder = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border", sPrefix), true);
        textBorderLeft = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-left", sPrefix), true);
        textBorderTop = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-top", sPrefix), true);
        textBorderRight = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-right", sPrefix), true);
        textBorderBottom = StringUtils.toBoolean( propertyValue(parent, elementName, "text-border-bottom", sPrefix), true);
        textForeColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        // textBgColor is recomputed before the disabled and focus colors that fall back to it.
        textBgColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-bgcolor", "bgcolor", sPrefix), "#00000000");
        textBgColorDisabled = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-disabled", sPrefix), textBgColor, propertyValue(parent, elementName, "bgcolor", sPrefix), "#00000000");
        textBgColorFocus = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-focus", sPrefix), textBgColor, propertyValue(parent, elementName, "bgcolor", sPrefix), (sPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");

        textBold = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-bold", "fontbold"), "false");
        textUnderline = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-underline", "fontunderline"), "false");
        textItalic = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-italic", "fontitalic"), "false");
        textFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-name", "fontname");

        textShadow = StringUtils.toBoolean( propertyValue(parent, elementName, "labelshadow", sPrefix), false);

        textFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        textFieldSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-fieldsize", "fieldsize"), "12");
        fieldSize = ViewStyler.parseFirstInt(propertyValue(parent, elementName, "fieldsize", sPrefix), "12");

        textAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "text-align", "align"), "");

        tooltip = propertyValue(parent, elementName, "tooltip", sPrefix);
        tooltipForeColor = propertyValue(parent, elementName, "tooltip-forecolor", sPrefix);

        // Re-applies the backstyle override after recomputing the colors, so a refresh cannot
        // bring back borders or backgrounds that backstyle "0" suppresses.
        if ("0".equals(rawPropertyValue(parent, elementName, "backstyle")))
        {
            textBorder = false;
            labelBox = false;
            textBgColor = "#00000000";
            textBgColorDisabled = "#00000000";
            textBgColorFocus = "#00000000";
        }

        leftMargin = Utils.parseDouble( propertyValue(parent, elementName, "lmargin", sPrefix), 0);
        topMargin = Utils.parseDouble(  propertyValue(parent, elementName, "tmargin", sPrefix), 0);
        rightMargin = Utils.parseDouble( propertyValue(parent, elementName, "rmargin", sPrefix), 0);
        bottomMargin = Utils.parseDouble( propertyValue(parent, elementName, "bmargin", sPrefix), 0);

        leftPadding = propertyValue(parent, elementName, "lpadding", sPrefix);
        topPadding = propertyValue(parent, elementName, "tpadding", sPrefix);
        rightPadding = propertyValue(parent, elementName, "rpadding", sPrefix);
        bottomPadding = propertyValue(parent, elementName, "bpadding", sPrefix);

        width = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "width");
        height = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "height");
        inputType = ViewStyler.firstPrefixedPropertyValue(parent, elementName, sPrefix, "input-type");

        // Obtained through resolvedPropertyValue, unlike the constructor's direct
        // FieldPropertyValue call; an empty result still yields false without evaluating.
        String disableVisibleStr = resolvedPropertyValue(parent, elementName, "disablevisible", true);

        disableVisible = !TextUtils.isEmpty(disableVisibleStr) && ExpressionEvaluator.evaluate(parent, disableVisibleStr);

        // Takes a fresh snapshot of the field's raw string and value from the given object.
        setRawString(parent.GetRawStringField(elementName));
        setRawValue(parent.get(elementName));
    }

    /**
     * The three setters assign directly and notify nobody, so code that has already read the
     * fields keeps its old values.
     */
    public void setFormatText(String formatText){
        this.formatText = formatText;
    }

    public void setRawValue(Object rawValue){
        this.rawValue = rawValue;
    }

    public void setRawString(String rawString) {
        this.rawString = rawString;
    }

    /**
     * Selects a branch by the suffix of pKey, and the first matching branch wins. Every branch
     * always uses the "grid-" prefix, whatever gridMode is, and stores the recomputed values in
     * variablesStorage under elementName and fixed keys. An empty or null key, or a key that
     * matches no branch, changes nothing.
     */
    @Override
    public void onScopedEvent(ScopedValueStore variablesStorage, IXoneObject parent, String elementName, String pKey){
        if (TextUtils.isEmpty(pKey)){
            return;
        }
        // Because the test uses endsWith, "labelbox" and "grid-labelbox" both land here.
        if(pKey.endsWith("labelbox")){
            labelBox = StringUtils.toBoolean(propertyValue(parent, elementName, "labelbox", "grid-"), true);
            variablesStorage.putScoped(elementName, "labelbox", labelBox);
        }
        else if(pKey.endsWith("forecolor")){
            foreColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "forecolor"), "#FF000000");
            textForeColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-forecolor", "forecolor"), "#000000");
            textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
            textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

            variablesStorage.putScoped(elementName, "forecolor", foreColor);
            variablesStorage.putScoped(elementName, "text-forecolor", textForeColor);
            variablesStorage.putScoped(elementName, "text-forecolor-disabled", textForeColorDisabled);
            variablesStorage.putScoped(elementName, "text-forecolor-focus", textForeColorFocus);
        }
        else if(pKey.endsWith("bgcolor")){
            backColor = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "bgcolor", "grid-"), "#00000000");
            textBgColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-bgcolor", "bgcolor", "grid-"), "#00000000");
            textBgColorDisabled = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-disabled", "grid-"), textBgColor, propertyValue(parent, elementName, "bgcolor", "grid-"), "#00000000");
            textBgColorFocus = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-focus", "grid-"), textBgColor, propertyValue(parent, elementName, "bgcolor", "grid-"), "#00000000");

            variablesStorage.putScoped(elementName, "bgcolor", backColor);
            variablesStorage.putScoped(elementName, "text-bgcolor", textBgColor);
            variablesStorage.putScoped(elementName, "text-bgcolor-disabled", textBgColorDisabled);
            variablesStorage.putScoped(elementName, "text-bgcolor-focus", textBgColorFocus);

        }
        else if(pKey.endsWith("fontbold")){
            labelBold = StringUtils.toBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "labelfont-bold", "fontbold"), false);
            textBold = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "textfont-bold", "fontbold"), "false");
            labelUnderline = StringUtils.toBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "labelfont-underline", "fontunderline"), false);

            // The label value is stored under "fontbold" and the text value under "textfont-bold",
            // so readers of the store need both keys.
            variablesStorage.putScoped(elementName, "fontbold", labelBold);
            variablesStorage.putScoped(elementName, "textfont-bold", textBold);
        }

        else if(pKey.endsWith("fontunderline")){
            labelUnderline = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "labelfont-underline", "fontunderline"), false);
            textUnderline = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "textfont-underline", "fontunderline"), "false");

            variablesStorage.putScoped(elementName, "fontunderline", labelUnderline);
            variablesStorage.putScoped(elementName, "textfont-underline", textUnderline);
        }
        else if(pKey.endsWith("fontitalic")){
            labelItalic = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "labelfont-italic", "fontitalic"), false);
            textItalic = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "textfont-italic", "fontitalic"), "false");

            variablesStorage.putScoped(elementName, "fontitalic", labelItalic);
            variablesStorage.putScoped(elementName, "textfont-italic", textItalic);
        }
        else if(pKey.endsWith("fontname")){
            labelFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "labelfont-name", "fontname");
            textFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "textfont-name", "fontname");

            variablesStorage.putScoped(elementName, "fontname", labelFontName);
            variablesStorage.putScoped(elementName, "textfont-name", textFontName);
        }
        else if(pKey.endsWith("fontsize")){
            labelFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "labelfontsize", "fontsize"), "8");
            textFontSize =  ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");

            variablesStorage.putScoped(elementName, "fontsize", labelFontSize);
            variablesStorage.putScoped(elementName, "textfont-size", textFontSize);
        }
        else if(pKey.endsWith("align")){
            labelAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "label-align", "align"), "left");
            textAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-align", "align"), "");

            variablesStorage.putScoped(elementName, "align", labelAlign);
            variablesStorage.putScoped(elementName, "text-align", textAlign);
        }
        else if (pKey.endsWith("text-forecolor-disabled")) {
            textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");

            variablesStorage.putScoped(elementName, "text-forecolor-disabled", textForeColorDisabled);
        }
        else if (pKey.endsWith("text-forecolor-focus")) {
            textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

            variablesStorage.putScoped(elementName, "text-forecolor-focus", textForeColorFocus);
        }
        else if (pKey.endsWith("text-bgcolor-disabled")) {
            // Falls back to the current textBgColor field, so the result reflects the last bgcolor
            // recomputation and not a fresh read of text-bgcolor.
            textBgColorDisabled = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-disabled", "grid-"), textBgColor, propertyValue(parent, elementName, "bgcolor", "grid-"), "#00000000");

            variablesStorage.putScoped(elementName, "text-bgcolor-disabled", textBgColorDisabled);
        }
        else if (pKey.endsWith("text-bgcolor-focus")) {
            textBgColorFocus = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-focus", "grid-"), textBgColor, propertyValue(parent, elementName, "bgcolor", "grid-"), "#00000000");

            variablesStorage.putScoped(elementName, "text-bgcolor-focus", textBgColorFocus);
        }
        else if (pKey.endsWith("text-fieldsize") || pKey.endsWith("fieldsize")) {
            textFieldSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, "grid-", "text-fieldsize", "fieldsize"), "12");

            variablesStorage.putScoped(elementName, "fieldsize", textFieldSize);
        }
        else if (pKey.equals("width")) {
            width = propertyValue(parent, elementName, "width", "grid-");

            variablesStorage.putScoped(elementName, "width", width);
        }
        else if (pKey.equals("height")) {
            height = propertyValue(parent, elementName, "height", "grid-");

            variablesStorage.putScoped(elementName, "height", height);
        }
        else if (pKey.equals("tooltip")) {
            tooltip = propertyValue(parent, elementName, "tooltip", "grid-");

            variablesStorage.putScoped(elementName, "tooltip", tooltip);
        }
    }

    /**
     * Same suffix dispatch as onScopedEvent, but the caller chooses the prefix and nothing is
     * written to a store. The prefix must be non-null for the bgcolor and text-bgcolor-focus
     * branches, which call prefix.length(); an empty prefix selects the non-grid focus default.
     */
    @Override
    public void onEvent(IXoneObject parent, String elementName, String pKey, String prefix){
        if(TextUtils.isEmpty(pKey)){
            return;
        }
        if(pKey.endsWith("labelbox")){
            labelBox = StringUtils.toBoolean(propertyValue(parent, elementName, "labelbox", prefix), true);
        }
        else if(pKey.endsWith("forecolor")){
            foreColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "forecolor"), "#FF000000");
            textForeColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-forecolor", "forecolor"), "#000000");
            textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
            textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        }
        else if(pKey.endsWith("bgcolor")){
            backColor = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "bgcolor", prefix), "#00000000");
            textBgColor = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-bgcolor", "bgcolor", prefix), "#00000000");
            textBgColorDisabled = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-disabled", prefix), textBgColor, propertyValue(parent, elementName, "bgcolor", prefix), "#00000000");
            // Keeps the constructor's rule: with a non-empty prefix the last-resort focus color is
            // transparent, and with an empty prefix it is "#AAE6E6FA".
            textBgColorFocus = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-focus", prefix), textBgColor, propertyValue(parent, elementName, "bgcolor", prefix), (prefix.length() > 0) ? "#00000000" : "#AAE6E6FA");
        }
        else if(pKey.endsWith("fontbold")){
            labelBold = StringUtils.toBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "labelfont-bold", "fontbold"), false);
            textBold = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "textfont-bold", "fontbold"), "false");
            // Label underline is recomputed in this branch too, using the same keys as the
            // fontunderline branch.
            labelUnderline = StringUtils.toBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "labelfont-underline", "fontunderline"), false);
        }

        else if(pKey.endsWith("fontunderline")){
            labelUnderline = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "labelfont-underline", "fontunderline"), false);
            textUnderline = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "textfont-underline", "fontunderline"), "false");
        }
        else if(pKey.endsWith("fontitalic")){
            labelItalic = StringUtils.toBoolean( ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "labelfont-italic", "fontitalic"), false);
            textItalic = ViewStyler.firstBoolean(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "textfont-italic", "fontitalic"), "false");
        }
        else if(pKey.endsWith("fontname")){
            labelFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "labelfont-name", "fontname");
            textFontName = ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "textfont-name", "fontname");
        }
        else if(pKey.endsWith("fontsize")){
            labelFontSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "labelfontsize", "fontsize"), "8");
            textFontSize =  ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        }
        else if(pKey.endsWith("align")){
            labelAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "label-align", "align"), "left");
            textAlign = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-align", "align"), "");
        }
        else if (pKey.endsWith("text-forecolor-disabled")) {
            textForeColorDisabled = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        }
        else if (pKey.endsWith("text-forecolor-focus")) {
            textForeColorFocus = ViewStyler.firstNonEmpty(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        }
        else if (pKey.endsWith("text-bgcolor-disabled")) {
            textBgColorDisabled = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-disabled", prefix), textBgColor, propertyValue(parent, elementName, "bgcolor", prefix), "#00000000");
        }
        else if (pKey.endsWith("text-bgcolor-focus")) {
            // As in the bgcolor branch, the current textBgColor is used as the second candidate,
            // so that field's latest value decides the fallback.
            textBgColorFocus = ViewStyler.firstNonEmpty(propertyValue(parent, elementName, "text-bgcolor-focus", prefix), textBgColor, propertyValue(parent, elementName, "bgcolor", prefix), (prefix.length() > 0) ? "#00000000" : "#AAE6E6FA");
        }
        else if (pKey.endsWith("text-fieldsize") || pKey.endsWith("fieldsize")) {
            // Only textFieldSize is recomputed, from "text-fieldsize" then "fieldsize", with 12 as
            // the fallback.
            textFieldSize = ViewStyler.parseFirstInt(ViewStyler.firstPrefixedPropertyValue(parent, elementName, prefix, "text-fieldsize", "fieldsize"), "12");
        }
        else if (pKey.equals("width")) {
            width = propertyValue(parent, elementName, "width", prefix);
        }
        else if (pKey.equals("height")) {
            height = propertyValue(parent, elementName, "height", prefix);
        }
        else if (pKey.equals("tooltip")) {
            tooltip = propertyValue(parent, elementName, "tooltip", prefix);
        }
    }

    /**
     * Returns the format text last stored by a constructor, refresh or setFormatText, or null for
     * the bare xfGuid constructor.
     */
    public String getFormatText(){
        return formatText;
    }

    /**
     * Returns the value captured from parent.get during object construction or refresh; the
     * collection and xfGuid constructors leave it null.
     */
    public Object getRawValue(){
        return rawValue;
    }

    /**
     * Returns the string captured from GetRawStringField, which stays null until an object
     * constructor, refresh or setRawString supplies it.
     */
    public String getRawString() {
        return rawString;
    }
}
