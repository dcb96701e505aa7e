/*
 * Resolves an image control's source file, cache timeout, sizes, gallery sizes, margins and
 * disable-visibility flag from either an object or a collection. Both constructors pass "grid-" as
 * the prefix for nodeType 2 and look for the source under "src" first, then "path". Only the
 * object variant falls back to the field's own value for the file name, and only it evaluates the
 * disablevisible expression.
 */
package app.style;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.script.ExpressionEvaluator;
import app.util.ValueConverter;

import java.io.File;

public final class ImageItem
        extends BaseStyle {

    /**
     * Left null when a resolved path is neither a file nor a directory; otherwise trimmed after it
     * is set.
     */
    public String filePath;
    /**
     * Uses -1 as the fallback when cache-timeout cannot be converted to a long.
     */
    public long cacheTimeout;
    @SuppressWarnings("unused")
    public String width;
    @SuppressWarnings("unused")
    public String height;
    @SuppressWarnings("unused")
    public String galleryWidth;
    @SuppressWarnings("unused")
    public String galleryHeight;
    /**
     * Parsed as doubles from unprefixed keys with 0 as the fallback, even for grid nodes.
     */
    public double lMargin;
    public double rMargin;
    public double tMargin;
    public double bMargin;
    public boolean disableVisible;

    public ImageItem(IXoneObject ctrl, String controlName, int nodeType) {
        super(ctrl, controlName, nodeType);
        String prefix = "";

        if (nodeType == 2) {
            prefix = "grid-";
        }

        // The "path" key is consulted only when "src" is empty.
        String path = prefixedFieldProperty(ctrl, controlName, "src", prefix);

        if (TextUtils.isEmpty(path))
            path = prefixedFieldProperty(ctrl, controlName, "path", prefix);

        // When neither src nor path is set, the field's own value becomes the image path.
        if (!TextUtils.isEmpty(path)) {
            // The path is resolved against the app's directories. A file keeps its absolute path,
            // while a directory has the field's value appended as the file name, for example "img"
            // + "/" + "a.png". If the result is neither a file nor a directory, filePath is left
            // unset.
            path = Utils.getPathFromAllDirectoriesSafe(ctrl.getOwnerApp().getApplicationName(),
                    ctrl.getOwnerApp().getAppPath(), path);
            File pathFile = new File(path);
            if (pathFile.isFile())
                filePath = pathFile.getAbsolutePath();
            else if (pathFile.isDirectory())
                filePath = path + "/" + fieldValue(ctrl, controlName);
        } else
            filePath = fieldValue(ctrl, controlName);

        cacheTimeout = ValueConverter.toLongOr(prefixedFieldProperty(ctrl, controlName, "cache-timeout", prefix), -1L);

        if (!TextUtils.isEmpty(filePath))
            filePath = filePath.trim();

        width = prefixedFieldProperty(ctrl, controlName, "width", prefix);
        height = prefixedFieldProperty(ctrl, controlName, "height", prefix);

        // The gallery sizes use the "gallery-" prefix instead of the grid prefix and fall back to
        // the width and height just read, so they must be assigned after those fields.
        galleryWidth = ViewStyler.firstNonEmpty(prefixedFieldProperty(ctrl, controlName, "width", "gallery-"), width);
        galleryHeight = ViewStyler.firstNonEmpty(prefixedFieldProperty(ctrl, controlName, "height", "gallery-"), height);

        lMargin = Utils.parseDouble(fieldProperty(ctrl, controlName, "lmargin"), 0d);
        rMargin = Utils.parseDouble(fieldProperty(ctrl, controlName, "rmargin"), 0d);
        tMargin = Utils.parseDouble(fieldProperty(ctrl, controlName, "tmargin"), 0d);
        bMargin = Utils.parseDouble(fieldProperty(ctrl, controlName, "bmargin"), 0d);

        // The condition is evaluated once, at construction, and an empty expression leaves the
        // flag false.
        String disableVisibleExp = fieldPropertyExpression(ctrl, controlName, "disablevisible", true);
        disableVisible = !TextUtils.isEmpty(disableVisibleExp) && ExpressionEvaluator.evaluateCondition(ctrl, disableVisibleExp);
    }

    public ImageItem(IXoneCollection ctrl, String controlName, int nodeType) {
        super(ctrl, controlName, nodeType);
        String prefix = "";

        if (nodeType == 2)
            prefix = "grid-";

        String path = collectionPrefixedFieldProperty(ctrl, controlName, "src", prefix);

        if (TextUtils.isEmpty(path))
            path = collectionPrefixedFieldProperty(ctrl, controlName, "path", prefix);

        // A directory is kept as it is, with no file name appended, and an empty src/path gives an
        // empty filePath rather than the field value.
        if (!TextUtils.isEmpty(path)) {
            path = Utils.getPathFromAllDirectoriesSafe(ctrl.getOwnerApp().getApplicationName(),
                    ctrl.getOwnerApp().getAppPath(), path);
            File pathFile = new File(path);
            if (pathFile.isFile())
                filePath = pathFile.getAbsolutePath();
            else if (pathFile.isDirectory())
                filePath = path;
        } else
            filePath = "";

        cacheTimeout = ValueConverter.toLongOr(collectionPrefixedFieldProperty(ctrl, controlName, "cache-timeout", prefix), -1L);

        if (!TextUtils.isEmpty(filePath))
            filePath = filePath.trim();

        width = collectionPrefixedFieldProperty(ctrl, controlName, "width", prefix);
        height = collectionPrefixedFieldProperty(ctrl, controlName, "height", prefix);

        galleryWidth = ViewStyler.firstNonEmpty(collectionPrefixedFieldProperty(ctrl, controlName, "width", "gallery-"), width);
        galleryHeight = ViewStyler.firstNonEmpty(collectionPrefixedFieldProperty(ctrl, controlName, "height", "gallery-"), height);

        lMargin = Utils.parseDouble(ctrl.FieldPropertyValue(controlName, "lmargin"), 0d);
        rMargin = Utils.parseDouble(ctrl.FieldPropertyValue(controlName, "rmargin"), 0d);
        tMargin = Utils.parseDouble(ctrl.FieldPropertyValue(controlName, "tmargin"), 0d);
        bMargin = Utils.parseDouble(ctrl.FieldPropertyValue(controlName, "bmargin"), 0d);

        // Collections never evaluate the disablevisible expression.
        disableVisible = false;
    }
}
