/*
 * Reads a menu entry's display and collection settings from an XML node into final fields. A node
 * named "item" is read through readAttribute, which looks at the node, its "props" child and, for
 * collection data, its "coll" child and that child's "props". Any other node is treated as the
 * main entry point and gets fixed defaults plus a background image. Icon and background file names
 * become paths through the utility path helpers and are then localized, passing the app's
 * translation-enabled flag.
 */
package app.menu;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.util.LocalizationUtils;
import app.util.ValueConverter;

import app.core.XmlNode;

public final class MenuItemInfo {

    public final String name;
    public final String caption;
    public final String icon;
    public final String imageBackground;
    public final String collection;
    public final int mode;
    public final int mask;

    public MenuItemInfo(@NonNull XmlNode item) {

        final xoneApp context = xoneApp.getInstance();

        final String appPath = context.getAppPath();
        final String appDir = context.getAppPath();
        final boolean secured = context.isTranslationEnabled();

        // Only nodes named exactly "item" are parsed as menu items.
        if(item.getName().equals("item")) {
            final XmlNode props = item.selectNode("props");
            final XmlNode coll = item.selectNode("coll");
            final XmlNode collProps = (coll != null) ? coll.selectNode("props") : null;

            // Name comes from the item's "name", then its "menu", then the props node's "name" and
            // "menu", else "no-menu". Caption reverses the node order, checking props before the
            // item, and defaults to "".
            name = readAttribute(item, props, "name", "menu", "no-menu");
            caption = readAttribute(props, item, "caption", "name", "");
            icon = readIcon(item);
            imageBackground = readImageBackground(item);

            // With no "coll" child the collection is null, mode 0 and mask 255, because
            // readAttribute falls straight to the default when both nodes are null.
            collection = readAttribute(coll, null, "name", null, null);
            // The attribute text is converted with 0 as the fallback passed to the converter; the
            // mask uses 255 the same way.
            mode = ValueConverter.toIntOr(readAttribute(coll, null, "mode", null, "0"), 0);
            mask = ValueConverter.toIntOr(readAttribute(collProps, null, "mask", null, "255"), 255);

        } else {
            name = "##MAINENTRYPOINT##";
            caption = null;
            icon = null;
            collection = null;
            mode = 0;
            mask = 255;

            // The entry-point background reads "imgbk" straight from the node and is resolved with
            // a different path helper than readImageBackground uses.
            imageBackground = LocalizationUtils.localizeFilePath(context, Utils.resolveResourcePath(context,
                    appPath, appDir, item.getAttribute("imgbk"), false, 2), secured);
        }
    }

    /**
     * The lookup order is src/attribute, src/fallbackAttribute, fallback/attribute,
     * fallback/fallbackAttribute, then defaultValue. A null src or fallback is skipped, so with no
     * src the fallback node is still read. Errors are printed and the default is returned.
     */
    public static String readAttribute(@Nullable XmlNode src, @Nullable XmlNode fallback,
                                        @NonNull String attribute, @Nullable String fallbackAttribute, @Nullable String defaultValue) {

        try {
            if (src != null) {
                if (src.hasAttribute(attribute)) {
                    return src.getAttribute(attribute);
                }

                if (src.hasAttribute(fallbackAttribute)) {
                    return src.getAttribute(fallbackAttribute);
                }
            }

            if (fallback != null) {
                if (fallback.hasAttribute(attribute)) {
                    return fallback.getAttribute(attribute);
                }

                if (fallback.hasAttribute(fallbackAttribute)) {
                    return fallback.getAttribute(fallbackAttribute);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Looks in "props" first and then on the item. An absent or empty name returns null before any
     * path work, so getIcon may be null.
     */
    public static String readIcon(@NonNull XmlNode item) {
        final XmlNode props = item.selectNode("props");
        final String iconName = readAttribute(props, item, "icon", "icon", "");

        if (TextUtils.isEmpty(iconName)) {
            return null;
        }

        final xoneApp context = xoneApp.getInstance();
        final String appPath = context.getAppPath();
        final String appDir = context.getAppPath();
        final boolean secured = context.isTranslationEnabled();

        return LocalizationUtils.localizeFilePath(context, Utils.getIconPath(appPath, appDir, iconName), secured);
    }

    /**
     * Uses the same lookup as readIcon, for the "imgbk" attribute, and builds the file path with
     * the same icon path helper.
     */
    public static String readImageBackground(@NonNull XmlNode item) {
        final XmlNode props = item.selectNode("props");
        final String fileName = readAttribute(props, item, "imgbk", "imgbk", "");

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        final xoneApp context = xoneApp.getInstance();
        final String appPath = context.getAppPath();
        final String appDir = context.getAppPath();
        final boolean secured = context.isTranslationEnabled();

        return LocalizationUtils.localizeFilePath(context, Utils.getIconPath(appPath, appDir, fileName), secured);
    }

    public String getCaption() {
        return caption;
    }

    public String getCollection() {
        return collection;
    }

    public String getIcon() {
        return icon;
    }

    public String getImageBackground() {
        return imageBackground;
    }

    public int getMask() {
        return mask;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    /**
     * Collection and background lines are appended only when non-empty, e.g. "Name:
     * main\nCollection: orders".
     */
    @Override
    public String toString() {
        String result = "Name: " + name;

        if(!TextUtils.isEmpty(collection)) {
            result += "\nCollection: " + collection;
        }

        if(!TextUtils.isEmpty(imageBackground)) {
            result += "\nImage background: " + imageBackground;
        }

        return result;
    }

}
