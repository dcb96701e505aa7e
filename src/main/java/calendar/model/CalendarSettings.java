package calendar.model;

import android.text.TextUtils;

import app.core.PropertyNamed;
import app.css.CssStyle;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.interfaces.IXoneObject;

/**
 * Look and paging options of a calendar property, read once from its attributes. Colours are kept
 * as text and parsed where they are drawn.
 */
public final class CalendarSettings implements PropertyNamed {
    public final String propName;

    // Pages
    public final int pageLimit;
    public final String datePattern;
    public final String dateMacro;
    public final boolean useLinkFilter;

    // Cells
    public final String cellBackgroundColor;
    public final String selectedCellBackground;
    public final String cellTextColor;
    public final String selectedCellTextColor;
    public final int cellBorderWidth;
    public final int selectedCellBorderWidth;
    public final String gridColor;
    public final float cornerRadius;
    public final float cellTextSize;
    public final String cellAlign;
    public final String currentCellBorder;
    public final String currentCellBackground;

    // Day strip
    public final String[] dayColors;
    public final String alignment;
    public final float textSizeOffset;
    public final String stripTextColor;
    public final String stripBackgroundColor;
    public final boolean shortDayNames;
    public final String fontName;
    public final String dayFormat;

    public CalendarSettings(IXoneObject dataObject, CssStyle style) {
        propName = style == null ? null : style.getName();
        pageLimit = ValueConverter.toIntOr(read(dataObject, "page-limit"), 1);
        datePattern = read(dataObject, "date-pattern");
        dateMacro = read(dataObject, "date-macro");
        useLinkFilter = StringUtils.parseBoolean(read(dataObject, "use-link-filter"), false);

        cellBackgroundColor = StringUtils.defaultIfEmpty(read(dataObject, "cell-bgcolor"), "#FFFFFF");
        selectedCellBackground = StringUtils.defaultIfEmpty(read(dataObject, "cell-selected-bgcolor"), "#ADD8E6");
        cellTextColor = StringUtils.defaultIfEmpty(read(dataObject, "cell-forecolor"), "#000000");
        selectedCellTextColor = StringUtils.defaultIfEmpty(read(dataObject, "cell-selected-forecolor"), cellTextColor);
        cellBorderWidth = ValueConverter.toIntOr(read(dataObject, "cell-border-width"), 1);
        selectedCellBorderWidth = ValueConverter.toIntOr(read(dataObject, "cell-selected-border-width"), 2);
        gridColor = StringUtils.defaultIfEmpty(read(dataObject, "grid-color"), "#000000");
        cornerRadius = ValueConverter.toFloatOr(read(dataObject, "cell-corner-radius"), 0f);
        cellTextSize = ValueConverter.toFloatOr(read(dataObject, "cell-fontsize"), 12f);
        cellAlign = StringUtils.defaultIfEmpty(read(dataObject, "cell-align"), "top");
        currentCellBorder = StringUtils.defaultIfEmpty(read(dataObject, "current-cell-bordercolor"), "#0000FF");
        currentCellBackground = read(dataObject, "current-cell-bgcolor");

        final String colors = read(dataObject, "day-colors");
        dayColors = TextUtils.isEmpty(colors) ? null : colors.split(";");
        alignment = StringUtils.defaultIfEmpty(read(dataObject, "day-align"), "center");
        textSizeOffset = ValueConverter.toFloatOr(read(dataObject, "day-fontsize-offset"), 0f);
        stripTextColor = StringUtils.defaultIfEmpty(read(dataObject, "day-forecolor"), "#FFFFFF");
        stripBackgroundColor = StringUtils.defaultIfEmpty(read(dataObject, "day-bgcolor"), "#00000000");
        shortDayNames = StringUtils.parseBoolean(read(dataObject, "short-day-names"), true);
        fontName = read(dataObject, "day-fontname");
        dayFormat = read(dataObject, "day-format");
    }

    /**
     * The attribute of the calendar property, or null when unset or unreadable.
     */
    public final String read(IXoneObject dataObject, String attribute) {
        if (dataObject == null || TextUtils.isEmpty(propName)) {
            return null;
        }
        try {
            final String value = dataObject.FieldPropertyValue(propName, attribute);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public Object getRawValue() {
        return null;
    }

    @Override
    public String getDisplayText() {
        return propName;
    }
}
