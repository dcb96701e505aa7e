/*
 * Works out the pixel width and height of a collection's cells from its properties, falling back
 * to the hard sizes passed in. It also stores the name of the field that marks an item as
 * expanded. All the work happens in the constructor, which reads properties through readProperty
 * and hands the size text to Utils.parseSizeScaled. The getters return those fixed results, and
 * isExpanded uses the stored name to read the flag from a data object.
 */
package ui.tree;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.AppContext;
import app.core.XmlNode;
import app.error.Throwables;
import app.page.PageSource;

/**
 * A cell-size for collection. The final cell-size
 * will be found, as follows:
 *
 * <ol>
 * <li> collection-defined cell-width/height;</li>
 * <li> hard-coded cell-width/height.</li>
 * </ol>
 */
public final class CollectionCellSize {
    public final IXoneCollection collection;
    public final PageSource host;
    public final int cellWidth;
    public final int cellHeight;
    public final String expandableName;

    public CollectionCellSize(final Context context,
                       final IXoneCollection collection,
                       final PageSource host,
                       final int hardWidth,
                       final int hardHeight,
                       final int stackWidth,
                       final int stackHeight) {
        this.collection = collection;
        this.host = host;
        this.expandableName = readExpandableName(collection);
        final String cellWidthRaw = readProperty(collection, "cell-width");
        // The width text falls back from cell-width to width to "100%". firstNonEmpty treats null
        // and "" the same way.
        final String widthRaw = firstNonEmpty(
                cellWidthRaw,
                readProperty(collection, "width"),
                "100%");
        String width = widthRaw == null ? "" : widthRaw;
        width = width.trim();
        // Only an exact "100%", after trimming, becomes the MATCH_PARENT value as text, "-1",
        // before parsing.
        if (width.compareTo("100%") == 0) {
            width = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        final AppContext app = (AppContext) context.getApplicationContext();
        int collCellWidth = Utils.parseSizeScaled(context, width, app.getVersionCode(), hardWidth, stackWidth);
        final String cellHeightRaw = readProperty(collection, "cell-height");
        final String heightRaw = firstNonEmpty(
                cellHeightRaw,
                readProperty(collection, "height"),
                "-2");
        String height = heightRaw;
        height = firstNonEmpty(height, String.valueOf(
                "90%".equals(height) ?
                        ViewGroup.LayoutParams.MATCH_PARENT :
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        int collCellHeight = Utils.parseSizeScaled(context, height, app.getStackSize(), hardHeight, stackHeight);
        // A positive hard height caps the parsed height: a parsed 500 with hardHeight 300 gives
        // 300. A hardHeight of 0 or less leaves the height uncapped.
        if (collCellHeight > hardHeight && hardHeight > 0) {
            collCellHeight = hardHeight;
        }
        // Only an explicit cell-width or cell-height lets the parsed size win. If cell-width is
        // empty and width is "200", cellWidth is still hardWidth.
        this.cellWidth = !TextUtils.isEmpty(cellWidthRaw) ? collCellWidth : hardWidth;
        this.cellHeight = !TextUtils.isEmpty(cellHeightRaw) ? collCellHeight : hardHeight;
    }

    /**
     * Returns the first argument that is neither null nor empty. Returns null when every argument
     * is null or empty, or when the array itself is null.
     */
    public final String firstNonEmpty(final String... values) {
        if (values == null) {
            return null;
        }
        for (final String candidate : values) {
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Any exception from the collection is rethrown through Throwables.propagate instead of being
     * declared.
     */
    public static String readProperty(final IXoneCollection collection,
                                       final String name) {
        try {
            return collection.CollPropertyValue(name);
        } catch (final Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the name attribute of the node that createChildNode gives for prop
     * expandable-status="true". Returns "" when there are no properties, no node comes back, or
     * the node has no name, and "" makes isExpanded answer false.
     */
    public static String readExpandableName(final IXoneCollection collection) {
        final XmlNode properties = collection.getProperties();
        if (properties == null) {
            return "";
        }
        final XmlNode propertyNode =
                properties.createChildNode(
                        "prop",
                        "expandable-status",
                        "true");
        if (propertyNode == null) {
            return "";
        }
        final String name = propertyNode.getAttribute("name");
        return name == null ? "" : name;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public IXoneCollection getCollection() {
        return collection;
    }

    /**
     * True only when expandableName is set and that field reads as the long 1; any other value,
     * such as 0 or 2, gives false.
     */
    public boolean isExpanded(final IXoneObject appl) {
        if (TextUtils.isEmpty(expandableName)) {
            return false;
        }
        try {
            return appl.GetLong(expandableName) == 1;
        } catch (final Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public PageSource getHost() {
        return host;
    }
}
