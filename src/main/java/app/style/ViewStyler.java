/*
 * Turns style settings held in FieldStyle, LabelStyle, LabelStyle2, BoxStyle and FrameStyle
 * objects into Android view state: input types, IME options, fonts, text sizes, colors, borders,
 * backgrounds, widths and visibility. The apply methods share one pattern. They read the raw style
 * fields, or in the evaluated variants override them from a ScopedValueStore keyed as "scope:key".
 * They then turn color strings into ints with black or white fallbacks, pick one background
 * drawable, and finally size and align the view. Fonts are looked up by name in the app's assets
 * and then in a fonts directory on disk, and are kept in one static cache shared by text and hint
 * styling. Every method sets backgrounds, gravity and line limits outright, so whichever styling
 * call runs last on a view decides how it looks.
 */
package app.style;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import app.error.ColorUtils;
import app.error.FileUtils;

import app.config.ScopedValueStore;

import app.drawable.RoundedDrawable;

import app.image.DrawableHelper;
import app.image.ViewLayoutHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.core.DataEventListener;
import app.core.AppContext;

import lombok.SneakyThrows;

/**
 * Holds only static helpers; the single piece of shared state is the font cache below, which every
 * font-loading path reads and fills.
 */
public abstract class ViewStyler {

    /**
     * Maps a font name, exactly as passed to applyFont or applyHintFont, to its loaded Typeface,
     * so a font first loaded for field text is reused for hints and labels. Entries are only ever
     * added, never removed. An empty font name never reaches the map because those callers
     * substitute SANS_SERIF first.
     */
    public static final Map fontCache = new HashMap();

    /**
     * Returns the first candidate that Integer.decode accepts, so decimal, "0x" or "#" hexadecimal
     * and leading-zero octal all work. For example ("", "abc", "0x1F", "7") skips the blank and
     * the unparsable value and returns 31. A null array, or no parsable candidate, yields -1, so a
     * real value of -1 looks the same as "nothing found".
     */
    public static int parseFirstInt(String... values) {
        if (values == null) {
            return -1;
        }

        for (String value : values) {
            if (!StringUtils.isBlank(value)) {
                try {
                    return Integer.decode(value);
                } catch (NumberFormatException ignored) {
                    // Try the next candidate.
                }
            }
        }

        return -1;

    }

    /**
     * The first non-blank candidate decides the result, because Boolean.parseBoolean never throws
     * and the loop returns straight away. "true" in any letter case gives true, and any other
     * non-blank text gives false. For example ("", "yes", "true") returns false without looking at
     * "true". A null array or all-blank input gives false.
     */
    public static boolean firstBoolean(String... values) {
        if (values == null) {
            return false;
        }

        for (String value : values) {
            if (!StringUtils.isBlank(value)) {
                try {
                    return Boolean.parseBoolean(value);
                } catch (NumberFormatException ignored) {
                    // Try the next candidate.
                }
            }
        }

        return false;

    }

    /**
     * Width in pixels for a given character count, using the width of an 'M' from measureCharWidth
     * as the per-character width. For example 12 characters at 14.5 px each gives 174.0, cast to
     * 174; fractions are truncated toward zero.
     */
    public static int widthInPixels(TextView view, int width) {
        float maxCharWidth = measureCharWidth(view);
        return (int) ((float) width * maxCharWidth);

    }

    /**
     * Returns the candidate string itself, not a trimmed copy. Values that StringUtils.isBlank
     * rejects are skipped, and null is returned for a null array or when every candidate is
     * rejected.
     */
    public static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }

        for (String value : values) {
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return null;

    }

    /**
     * Asks the collection for each suffix as a property of the named control, in the order given,
     * and stops at the first non-empty answer. When none is non-empty the result is whatever the
     * last lookup returned, which may be null or an empty string. No suffixes at all gives null
     * without touching the collection.
     */
    public static String firstFieldValue(IXoneCollection collection, String controlName, String... suffixes) {
        String value = null;

        if (suffixes == null || suffixes.length == 0) {
            return value;
        }

        for (String suffix : suffixes) {
            value = collection.FieldPropertyValue(controlName, suffix);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return value;

    }

    /**
     * For each suffix it tries the prefixed property first and then the bare one. With prefix
     * "focus-" and suffixes ("forecolor", "bgcolor") the lookups run as "focus-forecolor",
     * "forecolor", "focus-bgcolor", "bgcolor". So a bare earlier suffix beats a prefixed later
     * one. An empty prefix skips the second lookup, because it would repeat the first.
     */
    public static String firstPrefixedFieldValue(IXoneCollection collection, String controlName,
                                                 String prefix, String... suffixes) {
        String value = null;

        if (suffixes == null || suffixes.length == 0) {
            return value;
        }

        for (String suffix : suffixes) {
            value = collection.FieldPropertyValue(controlName, prefix + suffix);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }

            if (!TextUtils.isEmpty(prefix)) {
                value = collection.FieldPropertyValue(controlName, suffix);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return value;

    }

    /**
     * Same prefixed-then-bare search order as firstPrefixedFieldValue, but it queries a single
     * object's properties for objectName instead of a collection's control properties.
     */
    public static String firstPrefixedPropertyValue(IXoneObject object, String objectName,
                                                    String prefix, String... suffixes) {
        String value = null;

        if (suffixes == null || suffixes.length == 0) {
            return value;
        }

        for (String suffix : suffixes) {
            value = object.FieldPropertyValue(objectName, prefix + suffix);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }

            if (!TextUtils.isEmpty(prefix)) {
                value = object.FieldPropertyValue(objectName, suffix);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return value;

    }

    /**
     * The result depends on the view's current paint, so it reflects whatever typeface and text
     * size are already applied. That is why the width setters below run after applyFont and
     * setTextSizeDp in the styling methods. A null view gets a fixed 10 px per character.
     */
    public static float measureCharWidth(TextView view) {
        if (view == null) {
            return 10.0F; //default value
        }

        // Account for textview that has password/masked input applied
        int inputType = view.getInputType();
        // The mask test passes for any input type whose bits include the password variation's
        // bits, so the visible-password variation used for "username" also takes this branch.
        if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) ==
                InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            // get real pixel size for an 'M'
            view.setInputType(InputType.TYPE_CLASS_TEXT);
            float bounds = view.getPaint().measureText("M");
            view.setInputType(inputType);
            return bounds;
        } else {
            // get real pixel size for an 'M'
            return view.getPaint().measureText("M");
        }

    }

    /**
     * Only two levels are checked: the direct parent, and the grandparent for layouts that place
     * the field inside an intermediate container. Anything deeper, or a view with no parent,
     * yields null. The view itself must not be null.
     */
    public static TextInputLayout findTextInputLayout(TextView view) {
        // The input layout may be the direct parent or the grandparent of the text view
        ViewParent parent = view.getParent();
        if (parent instanceof TextInputLayout) {
            return (TextInputLayout) parent;
        }
        if (parent == null) {
            return null;
        }

        ViewParent grandParent = parent.getParent();
        if (grandParent instanceof TextInputLayout) {
            return (TextInputLayout) grandParent;
        }
        return null;

    }

    /**
     * Maps a style input-type name to Android InputType bits. The match is case-sensitive, so
     * "Email" is not recognised. Each numeric name adds one flag to the previous one:
     * "numeric_unsigned" is the plain number class, "numeric" adds the signed flag, and "decimal"
     * adds the decimal flag as well. Empty or unknown names give null, which applyInputTypeName
     * reports as false.
     */
    public static Integer inputTypeFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        switch (name) {
            case "none":
                return InputType.TYPE_NULL;
            case "username":
                return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
            case "uri":
                return InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
            case "email":
                return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            case "text":
                return InputType.TYPE_CLASS_TEXT;
            case "numeric_unsigned":
                return InputType.TYPE_NUMBER_VARIATION_NORMAL |
                        InputType.TYPE_CLASS_NUMBER;
            case "numeric":
                return InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_NUMBER_VARIATION_NORMAL |
                        InputType.TYPE_CLASS_NUMBER;
            case "decimal":
                return InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL |
                        InputType.TYPE_NUMBER_VARIATION_NORMAL |
                        InputType.TYPE_CLASS_NUMBER;
            case "phone":
                return InputType.TYPE_CLASS_PHONE;
            case "datetime":
                return InputType.TYPE_DATETIME_VARIATION_NORMAL |
                        InputType.TYPE_CLASS_DATETIME;
            default:
                return null;
        }

    }

    /**
     * Reverse of inputTypeFromName. The tests run from the most specific bit set to the least, so
     * a decimal type is reported as "decimal" before the broader numeric tests can claim it. Phone
     * comes first because its class value 3 contains the bits of both the text class (1) and the
     * number class (2). There is no branch for "uri".
     */
    public static String inputTypeName(int inputType) {
        if (Utils.hasAllBits(inputType, InputType.TYPE_CLASS_PHONE)) {
            return "phone";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_NUMBER_FLAG_SIGNED |
                InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)) {
            return "decimal";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER)) {
            return "numeric";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_CLASS_NUMBER)) {
            return "numeric_unsigned";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT)) {
            return "email";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
            return "username";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_CLASS_TEXT)) {
            return "text";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_CLASS_DATETIME)) {
            return "datetime";
        } else if (Utils.hasAllBits(inputType, InputType.TYPE_NULL)) {
            return "none";
        }
        return null;

    }

    /**
     * Returns true only when the name is known and was applied. On false the view's input type is
     * left as it was, and applyFieldAppearance, applyTextStyleFull and applyFieldStyle then fall
     * back to their control-type rules.
     */
    public static boolean applyInputTypeName(TextView target, String inputType) {
        if (TextUtils.isEmpty(inputType)) {
            return false;
        }

        Integer rawType = inputTypeFromName(inputType);
        if (rawType == null) {
            return false;
        } else {
            target.setInputType(rawType);
            return true;
        }

    }

    @SneakyThrows
    public static Typeface loadTypeface(String appName, String appPath, String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            throw new IllegalArgumentException("Empty font name argument");
        }

        File fontDir = getFontDirectory(appName, appPath);
        File fontFile = findFontFile(fontDir, fontName);

        if (fontFile == null) {
            throw new FileNotFoundException("Cannot find font file " + fontName);
        } else {
            return Typeface.createFromFile(fontFile);
        }

    }

    /**
     * Tries the exact name, then the name with ".ttf", then with ".otf". For "Roboto" that is
     * Roboto, Roboto.ttf and Roboto.otf in fontDir. The isFile checks skip a directory that
     * happens to have the same name, and null means none of the three exists.
     */
    public static File findFontFile(File fontDir, String fontName) {
        File directFile = new File(fontDir, fontName);
        if (directFile.exists() && directFile.isFile()) {
            return directFile;
        }

        File ttfFile = new File(fontDir, fontName + ".ttf");
        if (ttfFile.exists() && ttfFile.isFile()) {
            return ttfFile;
        }

        File otfFile = new File(fontDir, fontName + ".otf");
        if (otfFile.exists() && otfFile.isFile()) {
            return otfFile;
        } else {
            return null;
        }

    }

    /**
     * Resolves "./fonts/" against the app name and path through Utils.resolvePath. An empty result
     * becomes FileNotFoundException. The directory's existence is not checked here; findFontFile
     * simply finds nothing in a missing directory.
     */
    public static File getFontDirectory(String appName, String appPath) throws FileNotFoundException {
        String fontPath = Utils.resolvePath(appName, appPath, "./fonts/", false, 1);
        if (TextUtils.isEmpty(fontPath)) {
            throw new FileNotFoundException("Cannot find font directory");
        } else {
            return new File(fontPath);
        }

    }

    /**
     * Scales a size by the device's real screen height. dpiScale is the height in pixels divided
     * by fontScale, and the factor is dpiScale divided by display density. fontScale stays 512
     * unless the application context is an AppContext, which supplies 73.14286 times its scale
     * factor. For example, with a 2400 px height, the default 512 and density 2.75: 2400/512 =
     * 4.6875, /2.75 ≈ 1.7045, times 18 ≈ 30.68. A missing window manager throws
     * NullPointerException.
     */
    public static double computeScaledSize(Context context, float size) {
        float fontScale = 512; // Default value

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // The real size includes system decor elements (e.g. soft menu bar).
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);

            Context appContext = context.getApplicationContext();
            if (appContext instanceof AppContext) {
                fontScale = 73.14286F * ((AppContext) appContext).getScaleFactor();
            }

            // point.y is the height in the current rotation, so the same device yields a smaller
            // factor in landscape than in portrait.
            int pixelLength = point.y;
            float dpiScale = pixelLength / fontScale;
            float factor = dpiScale / metrics.density;
            return (double) factor * size;
        } else {
            throw new NullPointerException("Cannot get WindowManager service");
        }

    }

    /**
     * Adds 8 to the value, optionally zoom-scales it, and converts the result from dip to pixels
     * with the display density. For example value 10 without zoom on a density-2 screen becomes 18
     * dp, which is 36 px.
     */
    public static float dpToPixels(Context context, int value, boolean zoomMode) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) ((zoomMode) ? computeScaledSize(context, value + 8) : (value + 8)),
                metrics);

    }

    /**
     * Uses the same +8 offset as dpToPixels, but hands the size to TextView in dip units so
     * Android applies the density itself. For example pointSize 8 gives 16 dp. Because the unit is
     * dip rather than sp, the user's system font-size setting does not enlarge the text.
     */
    public static void setTextSizeDp(TextView view, int pointSize, boolean zoomMode) {
        Context context = view.getContext();
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) ((zoomMode) ? computeScaledSize(context, pointSize + 8) : (pointSize + 8)));

    }

    /**
     * TextView.setWidth fixes both minimum and maximum width to this pixel count. The count is
     * measured from the current paint, so call this after the font and text size are set.
     */
    public static void setWidthInChars(TextView view, int charCount) {
        int pixelSize = widthInPixels(view, charCount);
        view.setWidth(pixelSize);

    }

    /**
     * Returns the Typeface it applied so label code can measure text with the same font. An empty
     * name uses SANS_SERIF and is not cached. Otherwise the cache is consulted before any asset or
     * file lookup.
     */
    public static Typeface applyFont(TextView view, String appName, String appPath, String fontName,
                              boolean underline, boolean bold, boolean italic) {
        Typeface myFont;
        if (TextUtils.isEmpty(fontName)) {
            myFont = Typeface.SANS_SERIF;
        } else {
            myFont = (Typeface) fontCache.get(fontName);
            if (myFont == null) {
                String myFontAlias = "fonts/" + fontName;
                // Asset lookups run in the same order as findFontFile: "fonts/<name>", then with
                // ".ttf", then with ".otf". Only when none of these exists does loadTypeface
                // search the app's fonts directory on disk, and it throws if that fails too.
                if (FileUtils.assetExists(view.getContext(), myFontAlias)) {
                    AssetManager assets = view.getContext().getAssets();
                    myFont = Typeface.createFromAsset(assets, myFontAlias);
                } else if (FileUtils.assetExists(view.getContext(), myFontAlias + ".ttf")) {
                    AssetManager assets = view.getContext().getAssets();
                    myFont = Typeface.createFromAsset(assets, myFontAlias + ".ttf");
                } else if (FileUtils.assetExists(view.getContext(), myFontAlias + ".otf")) {
                    AssetManager assets = view.getContext().getAssets();
                    myFont = Typeface.createFromAsset(assets, myFontAlias + ".otf");
                } else {
                    myFont = loadTypeface(appName, appPath, fontName);
                }

                // This is reached only after a successful load, because a loadTypeface failure
                // throws past it. A missing font is therefore retried on every call instead of
                // being remembered.
                fontCache.put(fontName, myFont);
            }
        }

        // setPaintFlags replaces the whole flag set with underline plus anti-aliasing. When
        // underline is false the existing flags are left alone, so underlining set by an earlier
        // call stays in place.
        if (underline) {
            view.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }

        // Bold and italic map to the Typeface style constants. TextView.setTypeface(Typeface, int)
        // derives the styled variant and fakes bold or skew when the font lacks that style.
        if (bold && italic) {
            view.setTypeface(myFont, Typeface.BOLD | Typeface.ITALIC);
        } else {
            if (bold) {
                view.setTypeface(myFont, Typeface.BOLD);
            } else if (italic) {
                view.setTypeface(myFont, Typeface.ITALIC);
            } else {
                view.setTypeface(myFont, Typeface.NORMAL);
            }

        }
        return myFont;

    }

    /**
     * Resolves the font with the same cache and asset-then-disk order as applyFont, but sets it on
     * the TextInputLayout, which uses it for the floating hint. No bold, italic or underline flags
     * apply, and an unknown font name throws from loadTypeface just as in applyFont.
     */
    public static void applyHintFont(TextInputLayout view, String appName, String appPath,
                                      String fontName) {
        Typeface myFont;
        if (TextUtils.isEmpty(fontName)) {
            myFont = Typeface.SANS_SERIF;
        } else {
            myFont = (Typeface) fontCache.get(fontName);
            if (myFont == null) {
                String myFontAlias = "fonts/" + fontName;
                Context context = view.getContext();

                if (FileUtils.assetExists(context, myFontAlias)) {
                    AssetManager assets = context.getAssets();
                    myFont = Typeface.createFromAsset(assets, myFontAlias);
                } else if (FileUtils.assetExists(context, myFontAlias + ".ttf")) {
                    AssetManager assets = context.getAssets();
                    myFont = Typeface.createFromAsset(assets, myFontAlias + ".ttf");
                } else if (FileUtils.assetExists(context, myFontAlias + ".otf")) {
                    AssetManager assets = context.getAssets();
                    myFont = Typeface.createFromAsset(assets, myFontAlias + ".otf");
                } else {
                    myFont = loadTypeface(appName, appPath, fontName);
                }

                fontCache.put(fontName, myFont);
            }
        }
        view.setTypeface(myFont);

    }

    /**
     * Recolors a field when its focus changes, choosing the focus or normal color strings.
     * Foreground falls back to black and background to white. The border color is black when its
     * string is empty, but falls back to the chosen foreground color when the string is present
     * and does not parse.
     */
    public static void applyFocusStyle(Context context, TextView view, FieldStyle style, boolean isFocused) {
        if ((style == null) || (view == null)) {
            return;
        }

        boolean tmpTextBorder = style.textBorder;
        boolean tmpBorderLeft = style.textBorderLeft;
        boolean tmpBorderTop = style.textBorderTop;
        boolean tmpBorderRight = style.textBorderRight;
        boolean tmpBorderBottom = style.textBorderBottom;
        String tmpForeColor = style.textForeColor;
        String tmpForeColorFocus = style.textForeColorFocus;
        String tmpBackColor = style.textBgColor;
        String tmpBackColorFocus = style.textBgColorFocus;
        int tmpBorderWidth = style.borderWidth;

        int fgcolor;
        int bgcolor;
        int bordercolor;
        if (isFocused) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorFocus)) ? StringUtils.parseColorOr(tmpForeColorFocus, Color.BLACK) : Color.BLACK;
            bgcolor = (!TextUtils.isEmpty(tmpBackColorFocus)) ? StringUtils.parseColorOr(tmpBackColorFocus, Color.WHITE) : Color.WHITE;
            bordercolor = TextUtils.isEmpty(style.borderColorFocus) ? Color.BLACK : StringUtils.parseColorOr(style.borderColorFocus, fgcolor);
        } else {
            fgcolor = (!TextUtils.isEmpty(tmpForeColor)) ? StringUtils.parseColorOr(tmpForeColor, Color.BLACK) : Color.BLACK;
            bgcolor = (!TextUtils.isEmpty(tmpBackColor)) ? StringUtils.parseColorOr(tmpBackColor, Color.WHITE) : Color.WHITE;
            bordercolor = TextUtils.isEmpty(style.borderColor) ? Color.BLACK : StringUtils.parseColorOr(style.borderColor, fgcolor);
        }

        int radius = style.borderCornerRadius;
        // A rounded shape is used whenever a radius is set (anything but -1) and borders are on,
        // even if every side flag is false. In that case every side width is 0 and only the
        // rounded fill shows. The rectangle branch needs at least one side. Otherwise a plain
        // color replaces any previous drawable.
        if (radius != -1 && tmpTextBorder) {
            //Set Rounded Corner Rect
            float[] outerRadius = {radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape roundrect = new RoundRectShape(outerRadius, null, null);
            RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, bordercolor, bgcolor,
                    (tmpBorderLeft) ? tmpBorderWidth : 0,
                    (tmpBorderTop) ? tmpBorderWidth : 0,
                    (tmpBorderRight) ? tmpBorderWidth : 0,
                    (tmpBorderBottom) ? tmpBorderWidth : 0);
            view.setBackgroundDrawable(roundedDrawable);
        } else if (tmpTextBorder && (tmpBorderLeft || tmpBorderTop || tmpBorderRight || tmpBorderBottom)) {
            RectShape roundrect = new RectShape();
            RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, bordercolor, bgcolor,
                    (tmpBorderLeft) ? style.borderWidth : 0,
                    (tmpBorderTop) ? style.borderWidth : 0,
                    (tmpBorderRight) ? style.borderWidth : 0,
                    (tmpBorderBottom) ? style.borderWidth : 0);
            view.setBackgroundDrawable(roundedDrawable);
        } else {
            view.setBackgroundColor(bgcolor);
        }
        // Text color is set after the background and does not depend on which background branch
        // ran.
        view.setTextColor(fgcolor);

    }

    /**
     * A labelWidth of 0 applies only the text size and returns, leaving gravity, font and color
     * untouched. Otherwise wrapping allows up to 10 lines and no wrapping forces a single line.
     * labelLeft becomes the gap between the text and any compound drawables, and 0 leaves the
     * existing gap as it is.
     */
    public static void applyButtonStyle(Button button, LabelStyle style, boolean zoomMode) {
        if ((style == null) || (button == null)) {
            return;
        }

        if (style.labelWidth == 0) {
            setTextSizeDp(button, style.fontSize, zoomMode);
            return;
        }

        ViewLayoutHelper.applyViewGravity(button, style.align);
        if (style.labelWrap) {
            button.setMaxLines(10);
        } else {
            button.setMaxLines(1);
            button.setSingleLine(true);
        }

        applyFont(button, style.appName, style.appPath, style.fontName,
                style.fontUnderline, style.fontBold, style.fontItalic);
        setTextSizeDp(button, style.fontSize, zoomMode);
        button.setTextColor(StringUtils.parseColorOr(style.foreColor, Color.BLACK));

        int padding = style.labelLeft;
        if (padding != 0) {
            button.setCompoundDrawablePadding(padding);
        }

    }

    /**
     * Both colors default to white. With no background image, the view gets a flat gradient in the
     * background color. The third gradient argument is the foreground color only when
     * labelBoxWithBorder is set, and 0 otherwise. With an image, the decoded drawable goes on the
     * view's parent rather than the view, and a failed load (null) changes nothing.
     */
    public static void applyBackgroundStyle(String appName, String appBasePath, View view, BoxStyle style) {
        if ((style == null) || (view == null)) {
            return;
        }

        boolean imageBox = style.labelBoxWithBorder;
        String labelForeColor = style.foreColor;
        String labelBgColor = style.bgColor;
        String backgroundImage = style.backgroundImage;

        int bgcolor = Color.WHITE;
        int fgcolor = Color.WHITE;

        if (!StringUtils.isBlank(labelBgColor)) {
            bgcolor = StringUtils.parseColorOr(labelBgColor, Color.WHITE);
        }

        if (!TextUtils.isEmpty(labelForeColor)) {
            fgcolor = StringUtils.parseColorOr(labelForeColor, Color.WHITE);
        }

        if (StringUtils.isBlank(backgroundImage)) {
            if (!imageBox) {
                DrawableHelper.applyGradientBackground(view, bgcolor, bgcolor, 0);
            } else {
                DrawableHelper.applyGradientBackground(view, bgcolor, bgcolor, fgcolor);
            }
        } else {
            String imgPath = Utils.resolveFilesPath(appName, appBasePath, style.backgroundImage, false);
            BitmapDrawable drawable = DrawableHelper.loadFileDrawable(view.getContext(), appBasePath, imgPath, 0);

            if (drawable != null) {
                View parent = (View) view.getParent();
                parent.setBackgroundDrawable(drawable);
            }
        }

    }

    /**
     * Styles a field from the raw style only, with no evaluated overrides and no focus colors,
     * just the enabled and disabled pairs. The background can land on wrapperView instead of the
     * text view. The method also writes the resolved image path back into style.imageBackground.
     */
    public static void applyFieldAppearance(Context context, View wrapperView, TextView view, FieldStyle style,
                                            boolean isEnabled, boolean zoomMode, String appBasePath) {
        if (style == null) {
            return;
        }
        if (view == null) {
            return;
        }

        boolean tmpTextBorder = (style.textBorder);
        boolean tmpBorderLeft = (style.textBorderLeft);
        boolean tmpBorderTop = (style.textBorderTop);
        boolean tmpBorderRight = (style.textBorderRight);
        boolean tmpBorderBottom = (style.textBorderBottom);
        int tmpBorderWidth = style.borderWidth;

        String tmpForeColor = style.textForeColor;
        String tmpForeColorDisabled = style.textForeColorDisabled;
        String tmpBackColor = style.textBgColor;
        String tmpBackColorDisabled = style.textBgColorDisabled;

        boolean tmpFontBold = style.textBold;
        boolean tmpFontItalic = style.textItalic;
        boolean tmpFontUnderline = style.textUnderline;
        int tmpFontSize = style.textFontSize;

        int tmpFieldsize = style.textFieldSize;

        String tmpTextAlign = style.textAlign;

        /**
         * For Set Hint
         */
        if (!TextUtils.isEmpty(style.tooltip)) {
            // The hint goes to the enclosing TextInputLayout when there is one, so it floats above
            // the field; otherwise it is set on the view directly. Hint color is light gray when
            // unset and black when the string does not parse.
            TextInputLayout inputLayout = findTextInputLayout(view);
            if (TextUtils.isEmpty(style.tooltipForeColor)) {
                view.setHintTextColor(Color.LTGRAY);
            } else {
                view.setHintTextColor(StringUtils.parseColorOr(
                        style.tooltipForeColor, Color.BLACK));
            }

            if (inputLayout != null) {
                inputLayout.setHintEnabled(true);
                inputLayout.setHint(style.tooltip);
                applyHintFont(inputLayout, style.appName, style.appPath, style.labelFontName);
            } else {
                view.setHint(style.tooltip);
            }
        }

        // Apply fixedLines style
        if (style.fixedLines) {
            int currLine = view.getLineCount();
            if (style.lines > 0 && style.lines != currLine) {
                view.setLines(style.lines);
                view.setMaxLines(style.lines);
            }
        }

        applyFont(view, style.appName, style.appPath, style.labelFontName,
                tmpFontUnderline, tmpFontBold, tmpFontItalic);

        /**
         * For Set TextView Color
         */
        int fgcolor;
        if (!isEnabled) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorDisabled)) ? StringUtils.parseColorOr(tmpForeColorDisabled, Color.BLACK) : Color.BLACK;
        } else {
            fgcolor = (!TextUtils.isEmpty(tmpForeColor)) ? StringUtils.parseColorOr(tmpForeColor, Color.BLACK) : Color.BLACK;
        }

        // Border color falls back to the foreground color both when it is unset and when it does
        // not parse.
        int bordercolor;
        if (!TextUtils.isEmpty(style.borderColor)) {
            bordercolor = StringUtils.parseColorOr(style.borderColor, fgcolor);
        } else {
            bordercolor = fgcolor;
        }

        /**
         * For Set Background View
         */
        int bgcolor;
        if (!isEnabled) {
            //Disabled View
            bgcolor = (!TextUtils.isEmpty(tmpBackColorDisabled)) ? StringUtils.parseColorOr(tmpBackColorDisabled, Color.WHITE) : Color.WHITE;
        } else {
            bgcolor = (!TextUtils.isEmpty(tmpBackColor)) ? StringUtils.parseColorOr(tmpBackColor, Color.WHITE) : Color.WHITE;
        }

        String controlType = style.controlType;
        // An explicitly named input type wins. Without one, the control type decides. Exactly "N"
        // or "TN" gets signed integers, other values starting with "N" (except "NC") or "TN" get
        // signed decimals, and "X"-prefixed types keep their input type. Everything else, "NC"
        // included, gets text, multi-line unless lines is exactly 1. controlType must not be null.
        if (!applyInputTypeName(view, style.inputType)) {
            if (controlType.startsWith("N") && !controlType.equals("NC")) {
                if (view instanceof EditText) {
                    if (!"N".equals(controlType)) {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (controlType.startsWith("TN")) {
                if (view instanceof EditText) {
                    if (!"TN".equals(controlType)) {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (!controlType.startsWith("X")) {
                if (view instanceof EditText) {
                    if (style.lines == 1) {
                        view.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    }
                }
                if (TextUtils.isEmpty(style.textAlign)) {
                    view.setGravity(Gravity.LEFT);
                }
            }
        }

        // This runs after the input type is set because single-line mode also adjusts the
        // multi-line flag of an editable view's input type. Doing it last keeps line mode
        // consistent with style.lines.
        view.setSingleLine((style.lines == 1));
        if (style.fixedLines && style.lines > 1) {
            view.setMaxLines(style.lines);
        }

        // Net effect: the action is NONE only when forceOnChange is off and lines is not 1; every
        // other combination gives NEXT. IME_FLAG_NO_EXTRACT_UI is always set, which keeps the
        // full-screen extract editor from appearing in landscape.
        if (view instanceof EditText) {
            if (style.forceOnChange) {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else if (style.lines != 1 || !style.fixedLines) {
                if (style.lines == 1) {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                } else {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                }
            } else {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            }
        }

        // The resolved path is stored back into the style, so later calls resolve the
        // already-resolved value again. Drawable.createFromPath returns null for an unreadable
        // file, which clears wrapperView's background. In this branch the text view's own
        // background is not touched.
        if (!TextUtils.isEmpty(style.imageBackground)) {
            style.imageBackground = Utils.resolvePath(null, appBasePath, style.imageBackground, false, 2);
            Drawable drawable = Drawable.createFromPath(style.imageBackground);
            wrapperView.setBackgroundDrawable(drawable);
        } else {
            // Both gradient stops share one color, giving a flat fill. The stroke uses borderWidth
            // on all four sides regardless of the individual side flags.
            if (style.borderCornerRadius != -1 && tmpTextBorder) {
                //Set Rounded Corner Rect
                float[] outerRadius = {style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius,
                                       style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius};
                GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bgcolor, bgcolor});
                gdDefault.setStroke(tmpBorderWidth, bordercolor);
                gdDefault.setCornerRadii(outerRadius);
                view.setBackgroundDrawable(gdDefault);
            } else {
                if (tmpTextBorder && (tmpBorderLeft || tmpBorderTop || tmpBorderRight || tmpBorderBottom)) {
                    RectShape roundrect = new RectShape();
                    RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, bordercolor, bgcolor,
                            (tmpBorderLeft) ? style.borderWidth : 0,
                            (tmpBorderTop) ? style.borderWidth : 0,
                            (tmpBorderRight) ? style.borderWidth : 0,
                            (tmpBorderBottom) ? style.borderWidth : 0);
                    view.setBackgroundDrawable(roundedDrawable);
                } else {
                    // Clearing the drawable first makes setBackgroundColor create a fresh
                    // ColorDrawable instead of recoloring a previous color background in place.
                    view.setBackgroundDrawable(null);
                    view.setBackgroundColor(bgcolor);
                }
            }
        }

        // Explicit alignment wins. Numeric control types (N-prefixed except "NC") are
        // right-aligned, and everything else is left-aligned, both centered vertically.
        ViewStyler.setTextSizeDp(view, tmpFontSize, zoomMode);
        view.setTextColor(fgcolor);

        if (!TextUtils.isEmpty(tmpTextAlign)) {
            ViewLayoutHelper.applyViewGravity(view, tmpTextAlign);
        } else if (controlType.startsWith("N") &&
                !controlType.equals("NC")) {
            view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // Only a field size of 0 hides the field; any other value shows it. No width is applied
        // here, unlike applyFieldStyle.
        if (tmpFieldsize == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same as applyGroupStyleFull with background image mode 1.
     */
    public static void applyGroupStyle(Context context, String appName, String appBasePath, ViewGroup view, FrameStyle style,
                                boolean printMode, boolean translateMode, boolean backgroundMode,
                                int desiredWidth, int desiredHeight) {
        applyGroupStyleFull(context, appName, appBasePath, view, style, printMode, translateMode,
                backgroundMode, 1,
                desiredWidth, desiredHeight);

    }

    /**
     * Styles a container frame. Gravity is always applied. Unless backgroundMode is set, the
     * method also picks a background: a framed border, a decoded image, or a rounded gradient
     * through the parsed background colors.
     */
    public static void applyGroupStyleFull(Context context, String appName, String appBasePath, ViewGroup view, FrameStyle style,
                                    boolean printMode, boolean translateMode, boolean backgroundMode,
                                    int backgroundImageMode, int desiredWidth, int desiredHeight) {
        if ((style == null) || (view == null)) {
            return;
        }

        // For a FrameLayout the alignment goes to its first child rather than the frame itself.
        if (view instanceof FrameLayout) {
            ViewLayoutHelper.applyViewGravity(view.getChildAt(0), style.align);
        } else {
            ViewLayoutHelper.applyViewGravity(view, style.align);
        }

        // A foreground of 0 counts as unset and becomes black. Since 0 is also fully transparent,
        // a transparent border cannot be requested this way.
        int foreColor = style.foreColor;
        if (foreColor == 0) {
            foreColor = Color.BLACK; //default value
        }

        // bgColor may list several colors that become gradient stops. If parsing throws, the trace
        // is printed and intColors stays null, which the partial-border branch below replaces with
        // black.
        int[] intColors = null;
        try {
            Vector<Integer> vBackColors = ColorUtils
                    .parseColorVector(appBasePath, style.bgColor);
            intColors = new int[vBackColors.size()];
            for (int i = 0; i < vBackColors.size(); i++) {
                intColors[i] = vBackColors.get(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With backgroundMode set, every background step is skipped and only the gravity above
        // takes effect.
        if (!backgroundMode) {
            // A previous bitmap background is cleared first, so an image from an earlier style
            // does not linger when the branches below decide otherwise.
            if (view.getBackground() instanceof BitmapDrawable) {
                view.setBackgroundDrawable(null);
            }

            Drawable image = null;
            final String groupImage = style.imageBk;
            if (!StringUtils.isBlank(groupImage)) {
                // The fallback only takes effect when style.width is blank, in which case it is
                // "-2". The chosen string, desiredWidth and the screen width go to
                // Utils.parseSizeScaled to get the image's pixel width; the height below follows
                // the same rule.
                String strDesiredWidth = style.width;
                String strDesiredWidthDefault = String.valueOf("100%".equals(strDesiredWidth) ? -1 : -2);

                final int groupImageWidth = Utils.parseSizeScaled(context,
                        firstNonEmpty(strDesiredWidth, strDesiredWidthDefault),
                        desiredWidth, context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().widthPixels);

                String strDesiredHeight = style.height;
                String strDesiredHeightDefault = String.valueOf("100%".equals(strDesiredHeight) ? -1 : -2);

                final int groupImageHeight = Utils.parseSizeScaled(context,
                        firstNonEmpty(strDesiredHeight, strDesiredHeightDefault),
                        desiredHeight, context.getResources().getDisplayMetrics().heightPixels,
                        context.getResources().getDisplayMetrics().heightPixels);

                // The image path is resolved against the base path and the image decoded at the
                // computed size with the requested mode. It is used only when the frame is not
                // framed.
                String imgPath = Utils.resolvePath(null, appBasePath, style.imageBk, false, 2);
                image = DrawableHelper.loadImageDrawable(context, appName,
                        imgPath, 0,
                        groupImageWidth, groupImageHeight,
                        backgroundImageMode);
            }

            // Framing takes precedence over the image, so a framed group never shows its
            // background image.
            if (style.framed) {
                // With all four sides the gradient runs through the background colors top to
                // bottom, stroked with borderWidth in the foreground color. The later
                // setCornerRadius(4) replaces the per-corner radii set just before, so every
                // corner ends up with radius 4.
                if (style.borderLeft && style.borderTop && style.borderRight && style.borderBottom) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    final GradientDrawable rectColor = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intColors);
                    final float cornerRadius = 8.0f;
                    float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
                    rectColor.setCornerRadii(radii);
                    rectColor.setCornerRadius(4);
                    rectColor.setShape(GradientDrawable.RECTANGLE);
                    rectColor.setStroke(style.borderWidth, foreColor);

                    view.setBackgroundDrawable(rectColor);
                } else {
                    // With only some sides, the selected sides get 1 px borders regardless of
                    // borderWidth. The fill is the first background color, or black when color
                    // parsing failed.
                    view.setBackgroundColor(Color.TRANSPARENT);
                    final int bkColor;
                    if (intColors != null) {
                        bkColor = intColors[0];
                    } else {
                        bkColor = Color.BLACK;
                    }
                    final RectShape sprite = new RectShape();
                    final Drawable rounded = new RoundedDrawable(sprite, foreColor, bkColor,
                            (style.borderLeft) ? 1 : 0,
                            (style.borderTop) ? 1 : 0,
                            (style.borderRight) ? 1 : 0,
                            (style.borderBottom) ? 1 : 0);
                    view.setBackgroundDrawable(rounded);
                }
            } else if (image != null) {
                view.setBackgroundDrawable(image);
            } else {
                // Unframed and without an image, the group gets the same rounded gradient with a
                // zero-width stroke, so no border is drawn.
                view.setBackgroundColor(Color.TRANSPARENT);
                final GradientDrawable rectColor = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intColors);

                final float cornerRadius = 8.0f;
                float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
                rectColor.setCornerRadii(radii);
                rectColor.setCornerRadius(4);
                rectColor.setShape(GradientDrawable.RECTANGLE);
                rectColor.setStroke(0, foreColor);
                view.setBackgroundDrawable(rectColor);
            }
        }

    }

    /**
     * When a store is given, each label property is looked up under "scope:key" (labelbox,
     * forecolor, bgcolor, the font flags, labelfontsize, labelwidth, labelfont-name) and falls
     * back to the style's value. Without a store the style values are used directly. The applied
     * Typeface is kept for width measurement below.
     */
    public static void applyLabelStyleEvaluated(TextView view, FieldStyle style, boolean charWidthCompat,
                                         boolean zoomMode, ScopedValueStore storeValues) {
        if ((style == null) || (view == null)) {
            return;
        }

        Typeface tmpFont;
        boolean tmpImageBox;
        String tmpForeColor, tmpBackColor;
        int tmpWidthValue, tmpFontSize;
        // Evaluated values take precedence over the style's own values
        if (storeValues != null) {
            tmpImageBox = getEvaluatedBoolean(storeValues, style.scope, "labelbox", style.labelBox);
            tmpForeColor = getEvaluatedString(storeValues, style.scope, "forecolor", style.foreColor);
            tmpBackColor = getEvaluatedString(storeValues, style.scope, "bgcolor", style.backColor);

            boolean tmpFontBold = getEvaluatedBoolean(storeValues, style.scope, "labelfont-bold", style.labelBold);
            boolean tmpFontUnderline = getEvaluatedBoolean(storeValues, style.scope, "labelfont-underline", style.labelUnderline);
            boolean tmpFontItalic = getEvaluatedBoolean(storeValues, style.scope, "labelfont-italic", style.labelItalic);

            tmpFontSize = getEvaluatedInt(storeValues, style.scope, "labelfontsize", style.labelFontSize);
            tmpWidthValue = getEvaluatedInt(storeValues, style.scope, "labelwidth", style.labelWidthPx);

            String tmpFontName = getEvaluatedString(storeValues, style.scope, "labelfont-name", style.labelFontName);
            tmpFont = applyFont(view, style.appName, style.appPath, tmpFontName, tmpFontUnderline, tmpFontBold, tmpFontItalic);
        } else {
            tmpImageBox = style.labelBox;
            tmpForeColor = style.foreColor;
            tmpBackColor = style.backColor;

            tmpWidthValue = style.labelWidthPx;
            tmpFontSize = style.labelFontSize;

            tmpFont = applyFont(view, style.appName, style.appPath, style.labelFontName,
                    style.labelUnderline, style.labelBold, style.labelItalic);
        }

        // Both colors fall back to black when they do not parse. The background color is painted
        // only when its string is non-empty, so an unset color leaves the existing background.
        int bgcolor = StringUtils.parseColorOr(tmpBackColor, Color.BLACK);
        int fgcolor = StringUtils.parseColorOr(tmpForeColor, Color.BLACK);

        ViewLayoutHelper.applyViewGravity(view, style.labelAlign);
        // A label box draws a 1 px border on all sides in the foreground color around the
        // background fill.
        if (!tmpImageBox) {
            if (!TextUtils.isEmpty(tmpBackColor)) {
                view.setBackgroundColor(bgcolor);
            }
        } else {
            RoundedDrawable rounded = new RoundedDrawable(new RectShape(), fgcolor, bgcolor, 1, 1, 1, 1);
            view.setBackgroundDrawable(rounded);
        }

        setTextSizeDp(view, tmpFontSize, zoomMode);
        // Width 0 hides the label, -2 keeps its natural width and only sets wrapping, and any
        // other value sets a width. Visibility is never set back to VISIBLE here, so a label
        // hidden by an earlier call stays hidden.
        if (tmpWidthValue == 0) {
            view.setVisibility(View.GONE);
        } else if (tmpWidthValue == -2) {
            ViewLayoutHelper.applyViewGravity(view, style.labelAlign);
            if (style.labelWrap) {
                view.setMaxLines(10);
            } else {
                view.setMaxLines(1);
                view.setSingleLine(true);
            }
        } else {
            // The style's own compat flag is checked before the charWidthCompat parameter. It
            // measures a string of tmpWidthValue 'M's: for 5, the format gives "    M" and
            // replacing spaces gives "MMMMM". The view must already have layout params.
            if (style.charWidthCompat) {
                final Rect maxChars = Utils.measureTextBounds(
                        String.format("%1$" + tmpWidthValue + "s", "M").replace(' ', 'M'),
                        Paint.Align.LEFT, view.getTextSize(), tmpFont);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                float scaleFactor;
                // A small per-character allowance is added to the measured width: 16–19 characters
                // get 0.5, 20–29 get 0.4, above 30 get 0.3, and anything below 16 or exactly 30
                // gets 0.7. For example 18 characters measuring 150 px become 150 + 9 = 159 px.
                if (tmpWidthValue >= 16 && tmpWidthValue < 20) {
                    scaleFactor = 0.5F;
                } else if (tmpWidthValue >= 20 && tmpWidthValue < 30) {
                    scaleFactor = 0.4F;
                } else if (tmpWidthValue > 30) {
                    scaleFactor = 0.3F;
                } else {
                    scaleFactor = 0.7F;
                }
                params.width = (int) (maxChars.width() + (tmpWidthValue * scaleFactor));
                view.setLayoutParams(params);
            } else if (charWidthCompat) {
                // Ems compat subtracts one em for widths above 2, so 8 becomes 7 ems, while 1 and
                // 2 are used as they are.
                if (tmpWidthValue > 2) {
                    view.setEms(tmpWidthValue - 1);
                } else {
                    view.setEms(tmpWidthValue);
                }
            } else {
                // Pixel width is measured from the 'M' width of the font and size set just above.
                setWidthInChars(view, tmpWidthValue);
            }

            ViewLayoutHelper.applyViewGravity(view, style.labelAlign);
            if (style.labelWrap) {
                view.setMaxLines(10);
            } else {
                view.setMaxLines(1);
                view.setSingleLine(true);
            }
        }

        view.setTextColor(fgcolor);

    }

    /**
     * Styles a LabelStyle2 with no evaluated overrides, and otherwise follows
     * applyLabelStyleEvaluated. Any negative width, not just -2, keeps the natural width and only
     * sets alignment. The ems rule subtracts two instead of one.
     */
    public static void applyLabelStyle(TextView view, LabelStyle2 style, boolean charWidthCompat,
                                boolean zoomMode) {
        if ((style == null) || (view == null)) {
            return;
        }

        Typeface tmpFont;

        final boolean tmpImageBox = style.labelBox;

        final String tmpForeColor = style.labelColor;
        final String tmpBackColor = style.labelBgColor;

        final int tmpWidthValue = style.labelWidthValue;
        final int tmpFontSize = style.labelFontSize;

        final boolean tmpFontBold = style.labelBold;
        final boolean tmpFontUnderline = style.labelUnderline;
        final boolean tmpFontItalic = style.labelItalic;

        tmpFont = applyFont(view, style.appName, style.appPath, style.labelFontName,
                tmpFontUnderline, tmpFontBold, tmpFontItalic);

        final int bgcolor = StringUtils.parseColorOr(tmpBackColor, Color.BLACK);
        final int fgcolor = StringUtils.parseColorOr(tmpForeColor, Color.BLACK);

        ViewLayoutHelper.applyViewGravity(view, style.labelAlign);

        if (!tmpImageBox) {
            if (!TextUtils.isEmpty(tmpBackColor)) {
                view.setBackgroundColor(bgcolor);
            }
        } else {
            RoundedDrawable roundedDrawable = new RoundedDrawable(new RectShape(), fgcolor, bgcolor, 1, 1, 1, 1);
            view.setBackgroundDrawable(roundedDrawable);
        }

        ViewStyler.setTextSizeDp(view, tmpFontSize, zoomMode);
        if (tmpWidthValue == 0) {
            view.setVisibility(View.GONE);
        } else if (tmpWidthValue > 0) {
            if (style.charWidthCompat) {
                final Rect maxChars = Utils.measureTextBounds(
                        String.format("%1$" + tmpWidthValue + "s", "M").replace(' ', 'M'),
                        Paint.Align.LEFT, view.getTextSize(), tmpFont);
                final ViewGroup.LayoutParams params = view.getLayoutParams();
                float scaleFactor;
                if (tmpWidthValue >= 16 && tmpWidthValue < 20) {
                    scaleFactor = 0.5F;
                } else if (tmpWidthValue >= 20 && tmpWidthValue < 30) {
                    scaleFactor = 0.4F;
                } else if (tmpWidthValue > 30) {
                    scaleFactor = 0.3F;
                } else {
                    scaleFactor = 0.7F;
                }
                params.width = (int) (maxChars.width() + (tmpWidthValue * scaleFactor));
                view.setLayoutParams(params);
            } else if (charWidthCompat) {
                // For example a width of 10 becomes 8 ems, while 3 or less is used unchanged.
                if (tmpWidthValue > 3) {
                    view.setEms(tmpWidthValue - 2);
                } else {
                    view.setEms(tmpWidthValue);
                }
            } else {
                setWidthInChars(view, tmpWidthValue);
            }

            ViewLayoutHelper.applyViewGravity(view, style.labelAlign);
            if (style.labelWrap) {
                view.setMaxLines(10);
            } else {
                view.setMaxLines(1);
                view.setSingleLine(true);
            }
        } else {
            ViewLayoutHelper.applyViewGravity(view, style.labelAlign);
        }

        view.setTextColor(fgcolor);

    }

    /**
     * Recolors a spinner. Colors, border switch, field size and alignment come from the store when
     * present, with disabled taking precedence over focused and focused over normal. A null store
     * falls back to the style values throughout. Borders are always 1 px and drawn in the
     * foreground color.
     */
    public static void applySpinnerStyle(Spinner view, FieldStyle style, ScopedValueStore storeValues,
                                  boolean isEnabled, boolean isFocused) {
        if (style == null) {
            return;
        }
        if (view == null) {
            return;
        }

        // Only the master border switch is evaluated; the four side flags always come straight
        // from the style.
        boolean tmpTextBorder = getEvaluatedBoolean(storeValues, style.scope, "text-border", style.textBorder);
        boolean tmpBorderLeft = style.textBorderLeft;
        boolean tmpBorderTop = style.textBorderTop;
        boolean tmpBorderRight = style.textBorderRight;
        boolean tmpBorderBottom = style.textBorderBottom;

        String tmpForeColor = getEvaluatedString(storeValues, style.scope, "text-forecolor", style.textForeColor);
        String tmpForeColorDisabled = getEvaluatedString(storeValues, style.scope, "text-forecolor-disabled", style.textForeColorDisabled);
        String tmpForeColorFocus = getEvaluatedString(storeValues, style.scope, "text-forecolor-focus", style.textForeColorFocus);
        String tmpBackColor = getEvaluatedString(storeValues, style.scope, "text-bgcolor", style.textBgColor);
        String tmpBackColorDisabled = getEvaluatedString(storeValues, style.scope, "text-bgcolor-disabled", style.textBgColorDisabled);
        String tmpBackColorFocus = getEvaluatedString(storeValues, style.scope, "text-bgcolor-focus", style.textBgColorFocus);
        int tmpFieldsize = getEvaluatedInt(storeValues, style.scope, "fieldsize", style.textFieldSize);

        String tmpTextAlign = getEvaluatedString(storeValues, style.scope, "text-align", style.textAlign);

        /**
         * For Set TextView Color
         */
        int fgcolor = 0;
        int bgcolor = 0;
        if (!isEnabled) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorDisabled)) ? StringUtils.parseColorOr(tmpForeColorDisabled, Color.BLACK) : Color.BLACK;
        } else if (isFocused) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorFocus)) ? StringUtils.parseColorOr(tmpForeColorFocus, Color.BLACK) : Color.BLACK;
        } else {
            fgcolor = (!TextUtils.isEmpty(tmpForeColor)) ? StringUtils.parseColorOr(tmpForeColor, Color.BLACK) : Color.BLACK;
        }

        /**
         * For Set Border & Background View
         */
        if (!isEnabled) {
            //Disabled View
            bgcolor = (!TextUtils.isEmpty(tmpBackColorDisabled)) ? StringUtils.parseColorOr(tmpBackColorDisabled, Color.WHITE) : Color.WHITE;
        } else if (isFocused) {
            //Focus mode
            bgcolor = (!TextUtils.isEmpty(tmpBackColorFocus)) ? StringUtils.parseColorOr(tmpBackColorFocus, Color.WHITE) : Color.WHITE;
        } else {
            bgcolor = (!TextUtils.isEmpty(tmpBackColor)) ? StringUtils.parseColorOr(tmpBackColor, Color.WHITE) : Color.WHITE;
        }

        if (tmpTextBorder && (tmpBorderLeft || tmpBorderTop || tmpBorderRight || tmpBorderBottom)) {
            // All four sides get a 2 px-radius rounded border. A subset gets square 1 px borders
            // on just those sides. The preceding setBackgroundColor is replaced by the drawable
            // straight away.
            if (tmpBorderLeft && tmpBorderTop && tmpBorderRight && tmpBorderBottom) {
                view.setBackgroundColor(bgcolor);
                //Set Rounded Corner Rect
                float[] outerRadius = {2, 2, 2, 2, 2, 2, 2, 2};
                RoundRectShape roundrect = new RoundRectShape(outerRadius, null, null);
                RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, fgcolor, bgcolor, 1, 1, 1, 1);
                view.setBackgroundDrawable(roundedDrawable);
            } else {
                RectShape roundrect = new RectShape();
                RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, fgcolor, bgcolor,
                        (tmpBorderLeft) ? 1 : 0,
                        (tmpBorderTop) ? 1 : 0,
                        (tmpBorderRight) ? 1 : 0,
                        (tmpBorderBottom) ? 1 : 0);
                view.setBackgroundDrawable(roundedDrawable);
            }
        } else {
            view.setBackgroundColor(bgcolor);
        }

        // Size 0 hides the spinner. A negative size stretches it to match the parent's width, and
        // re-setting the layout params makes the change take effect. A positive size leaves the
        // width as it is.
        if (tmpFieldsize == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (tmpFieldsize <= 0) {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.setLayoutParams(view.getLayoutParams());
            }

            if (!TextUtils.isEmpty(tmpTextAlign)) {
                ViewLayoutHelper.applyViewGravity(view, tmpTextAlign);
            }
        }

    }

    /**
     * Applies only alignment, visibility and full-width stretching from the raw style, without
     * touching colors or borders. Alignment is applied even when the spinner ends up hidden.
     */
    public static void applySpinnerVisibility(Spinner view, FieldStyle style) {
        if (style == null) {
            return;
        }
        if (view == null) {
            return;
        }

        int tmpFieldsize = style.textFieldSize;
        String tmpTextAlign = style.textAlign;
        if (!TextUtils.isEmpty(tmpTextAlign)) {
            ViewLayoutHelper.applyViewGravity(view, tmpTextAlign);
        }

        if (tmpFieldsize == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (tmpFieldsize <= 0) {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.setLayoutParams(view.getLayoutParams());
            }
        }

    }

    /**
     * The evaluated counterpart of applyTextStyleFull. Colors, border switch, font flags, sizes
     * and alignment come from the store when present. "X" control types become masked password
     * text. An unparseable border color falls back to black rather than the foreground color.
     */
    public static void applyTextFieldStyle(Context context, TextView view, FieldStyle style, ScopedValueStore storeValues,
                                    boolean isEnabled, boolean isFocused, boolean charCompat,
                                    boolean zoomMode) {
        if (style == null) {
            return;
        }
        if (view == null) {
            return;
        }

        boolean tmpTextBorder = getEvaluatedBoolean(storeValues, style.scope, "text-border", style.textBorder);
        boolean tmpBorderLeft = (style.textBorderLeft);
        boolean tmpBorderTop = (style.textBorderTop);
        boolean tmpBorderRight = (style.textBorderRight);
        boolean tmpBorderBottom = (style.textBorderBottom);

        String tmpForeColor = getEvaluatedString(storeValues, style.scope, "text-forecolor", style.textForeColor);
        String tmpForeColorDisabled = getEvaluatedString(storeValues, style.scope, "text-forecolor-disabled", style.textForeColorDisabled);
        String tmpForeColorFocus = getEvaluatedString(storeValues, style.scope, "text-forecolor-focus", style.textForeColorFocus);
        String tmpBackColor = getEvaluatedString(storeValues, style.scope, "text-bgcolor", style.textBgColor);
        String tmpBackColorDisabled = getEvaluatedString(storeValues, style.scope, "text-bgcolor-disabled", style.textBgColorDisabled);
        String tmpBackColorFocus = getEvaluatedString(storeValues, style.scope, "text-bgcolor-focus", style.textBgColorFocus);

        boolean tmpFontBold = getEvaluatedBoolean(storeValues, style.scope, "textfont-bold", style.textBold);
        boolean tmpFontItalic = getEvaluatedBoolean(storeValues, style.scope, "textfont-italic", style.textItalic);
        boolean tmpFontUnderline = getEvaluatedBoolean(storeValues, style.scope, "textfont-underline", style.textUnderline);
        int tmpFontSize = getEvaluatedInt(storeValues, style.scope, "textfont-size", style.textFontSize);

        int tmpFieldsize = getEvaluatedInt(storeValues, style.scope, "fieldsize", style.textFieldSize);

        String tmpTextAlign = getEvaluatedString(storeValues, style.scope, "text-align", style.textAlign);

        /**
         * For Set Hint
         */
        if (!TextUtils.isEmpty(style.tooltip)) {
            if (TextUtils.isEmpty(style.tooltipForeColor)) {
                view.setHintTextColor(Color.LTGRAY);
            } else {
                view.setHintTextColor(StringUtils.parseColorOr(
                        style.tooltipForeColor, Color.BLACK));
            }

            view.setHint(style.tooltip);
        }

        // Apply fixedLines style
        if (style.fixedLines && style.lines > 0) {
            view.setLines(style.lines);
            view.setMaxLines(style.lines);
        }

        // The font name always comes from style.labelFontName and is not evaluated, unlike the
        // bold, italic and underline flags.
        applyFont(view, style.appName, style.appPath, style.labelFontName,
                tmpFontUnderline, tmpFontBold, tmpFontItalic);

        /**
         * For Set TextView Color
         */
        int fgcolor;
        if (!isEnabled) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorDisabled)) ? StringUtils.parseColorOr(tmpForeColorDisabled, Color.BLACK) : Color.BLACK;
        } else if (isFocused) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorFocus)) ? StringUtils.parseColorOr(tmpForeColorFocus, Color.BLACK) : Color.BLACK;
        } else {
            fgcolor = (!TextUtils.isEmpty(tmpForeColor)) ? StringUtils.parseColorOr(tmpForeColor, Color.BLACK) : Color.BLACK;
        }

        int bordercolor;
        if (!TextUtils.isEmpty(style.borderColor)) {
            bordercolor = StringUtils.parseColorOr(style.borderColor, Color.BLACK);
        } else {
            bordercolor = fgcolor;
        }

        /**
         * For Set Border & Background View
         */
        int bgcolor;
        if (!isEnabled) {
            //Disabled View
            bgcolor = (!TextUtils.isEmpty(tmpBackColorDisabled)) ? StringUtils.parseColorOr(tmpBackColorDisabled, Color.WHITE) : Color.WHITE;
        } else if (isFocused) {
            //Focus mode
            bgcolor = (!TextUtils.isEmpty(tmpBackColorFocus)) ? StringUtils.parseColorOr(tmpBackColorFocus, Color.WHITE) : Color.WHITE;
        } else {
            bgcolor = (!TextUtils.isEmpty(tmpBackColor)) ? StringUtils.parseColorOr(tmpBackColor, Color.WHITE) : Color.WHITE;
        }

        // The control-type rules match applyFieldAppearance, with two differences: there is no
        // named input-type override, and "X" prefixes set the password variation.
        String controlType = style.controlType;
        if (controlType.startsWith("N") && !controlType.equals("NC")) {
            if (view instanceof EditText) {
                if (!"N".equals(controlType)) {
                    view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        } else if (controlType.startsWith("TN")) {
            if (view instanceof EditText) {
                if (!"TN".equals(controlType)) {
                    view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        } else if (controlType.startsWith("X")) {
            if (view instanceof EditText) {
                view.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        } else {
            if (view instanceof EditText) {
                if (style.lines == 1) {
                    view.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
            }
            if (TextUtils.isEmpty(style.textAlign)) {
                view.setGravity(Gravity.LEFT);
            }
        }
        view.setSingleLine((style.lines == 1));
        if (style.fixedLines && style.lines > 1) {
            view.setMaxLines(style.lines);
        }

        if (view instanceof EditText) {
            if (style.forceOnChange) {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else if (style.lines != 1 || !style.fixedLines) {
                if (style.lines == 1) {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                } else {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                }
            } else {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            }
        }

        // A rounded border uses borderWidth and the border color. The square side borders below
        // are fixed at 1 px and drawn in the foreground color instead.
        if (style.borderCornerRadius != -1 && tmpTextBorder) {
            //Set Rounded Corner Rect
            float[] outerRadius = {style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius,
                                   style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius};
            GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bgcolor, bgcolor});
            gdDefault.setStroke(style.borderWidth, bordercolor);
            gdDefault.setCornerRadii(outerRadius);
            view.setBackgroundDrawable(gdDefault);
        } else {
            if (tmpTextBorder && (tmpBorderLeft || tmpBorderTop || tmpBorderRight || tmpBorderBottom)) {
                if (tmpBorderLeft && tmpBorderTop && tmpBorderRight && tmpBorderBottom) {
                    view.setBackgroundColor(bgcolor);
                    //Set Rounded Corner Rect
                    float[] outerRadius = {2, 2, 2, 2, 2, 2, 2, 2};
                    RoundRectShape roundrect = new RoundRectShape(outerRadius, null, null);
                    RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, fgcolor, bgcolor, 1, 1, 1, 1);
                    view.setBackgroundDrawable(roundedDrawable);
                } else {
                    RectShape roundrect = new RectShape();
                    RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, fgcolor, bgcolor,
                            (tmpBorderLeft) ? 1 : 0,
                            (tmpBorderTop) ? 1 : 0,
                            (tmpBorderRight) ? 1 : 0,
                            (tmpBorderBottom) ? 1 : 0);
                    view.setBackgroundDrawable(roundedDrawable);
                }
            } else {
                view.setBackgroundColor(bgcolor);
            }
        }

        ViewStyler.setTextSizeDp(view, tmpFontSize, zoomMode);
        view.setTextColor(fgcolor);

        // A positive size sets width either in ems (with char compat, sizes above 3 lose two, so
        // 12 becomes 10) or in pixels from the 'M' width. A negative size stretches to match the
        // parent's width. Numeric types without explicit alignment are right-aligned with no
        // vertical component.
        if (tmpFieldsize == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (tmpFieldsize > 0) {
                if (charCompat) {
                    if (tmpFieldsize > 3) {
                        view.setEms(tmpFieldsize - 2);
                    } else {
                        view.setEms(tmpFieldsize);
                    }
                } else {
                    setWidthInChars(view, tmpFieldsize);
                }
            } else {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.setLayoutParams(view.getLayoutParams());
            }

            if (!TextUtils.isEmpty(tmpTextAlign)) {
                ViewLayoutHelper.applyViewGravity(view, tmpTextAlign);
            } else {
                if (controlType.startsWith("N") &&
                    !controlType.equals("NC")) {
                    view.setGravity(Gravity.RIGHT);
                }
            }
        }

    }

    /**
     * Convenience form with character-width compat and zoom scaling both off.
     */
    public static void applyTextStyleDefault(Context context, TextView view, FieldStyle style,
                                      boolean isEnabled, boolean isFocused) {
        applyTextStyleFull(context, view, style, isEnabled, isFocused, false, false);

    }

    /**
     * Styles a text field from the raw style, with focus-aware colors. There is no named-type
     * fallback for "X" types and no fixed-lines step before the font. Line mode is settled at the
     * very end, so it overrides anything set before.
     */
    public static void applyTextStyleFull(Context context, TextView view, FieldStyle style,
                                   boolean isEnabled, boolean isFocused, boolean charCompat, boolean zoomMode) {
        if (style == null) {
            return;
        }
        if (view == null) {
            return;
        }

        boolean tmpTextBorder = style.textBorder;
        boolean tmpBorderLeft = style.textBorderLeft;
        boolean tmpBorderTop = style.textBorderTop;
        boolean tmpBorderRight = style.textBorderRight;
        boolean tmpBorderBottom = style.textBorderBottom;

        String tmpForeColor = style.textForeColor;
        String tmpForeColorDisabled = style.textForeColorDisabled;
        String tmpForeColorFocus = style.textForeColorFocus;
        String tmpBackColor = style.textBgColor;
        String tmpBackColorDisabled = style.textBgColorDisabled;
        String tmpBackColorFocus = style.textBgColorFocus;

        boolean tmpFontBold = style.textBold;
        boolean tmpFontItalic = style.textItalic;
        boolean tmpFontUnderline = style.textUnderline;
        int tmpFontSize = style.textFontSize;

        int tmpFieldsize = style.textFieldSize;

        String tmpTextAlign = style.textAlign;

        /**
         * For Set Hint
         */
        if (!TextUtils.isEmpty(style.tooltip)) {
            if (TextUtils.isEmpty(style.tooltipForeColor)) {
                view.setHintTextColor(Color.LTGRAY);
            } else {
                view.setHintTextColor(StringUtils.parseColorOr(
                        style.tooltipForeColor, Color.BLACK));
            }

            view.setHint(style.tooltip);
        }

        applyFont(view, style.appName, style.appPath, style.labelFontName,
                tmpFontUnderline, tmpFontBold, tmpFontItalic);

        /**
         * For Set TextView Color
         */
        int fgcolor;
        if (!isEnabled) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorDisabled)) ? StringUtils.parseColorOr(tmpForeColorDisabled, Color.BLACK) : Color.BLACK;
        } else if (isFocused) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorFocus)) ? StringUtils.parseColorOr(tmpForeColorFocus, Color.BLACK) : Color.BLACK;
        } else {
            fgcolor = (!TextUtils.isEmpty(tmpForeColor)) ? StringUtils.parseColorOr(tmpForeColor, Color.BLACK) : Color.BLACK;
        }

        /**
         * For Set Border & Background View
         */
        int bgcolor;
        if (!isEnabled) {
            //Disabled View
            bgcolor = (!TextUtils.isEmpty(tmpBackColorDisabled)) ? StringUtils.parseColorOr(tmpBackColorDisabled, Color.WHITE) : Color.WHITE;
        } else if (isFocused) {
            //Focus mode
            bgcolor = (!TextUtils.isEmpty(tmpBackColorFocus)) ? StringUtils.parseColorOr(tmpBackColorFocus, Color.WHITE) : Color.WHITE;
        } else {
            bgcolor = (!TextUtils.isEmpty(tmpBackColor)) ? StringUtils.parseColorOr(tmpBackColor, Color.WHITE) : Color.WHITE;
        }

        String controlType = style.controlType;
        if (!applyInputTypeName(view, style.inputType)) {
            if (controlType.startsWith("N") && !controlType.equals("NC")) {
                if (view instanceof EditText) {
                    if (!"N".equals(controlType)) {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (controlType.startsWith("TN")) {
                if (view instanceof EditText) {
                    if (!"TN".equals(controlType)) {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (!controlType.startsWith("X")) {
                if (view instanceof EditText) {
                    if (style.lines == 1) {
                        view.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    }
                }
                if (TextUtils.isEmpty(style.textAlign)) {
                    view.setGravity(Gravity.LEFT);
                }
            }
        }

        if (view instanceof EditText) {
            if (style.forceOnChange) {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else if (style.lines != 1 || !style.fixedLines) {
                if (style.lines == 1) {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                } else {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                }
            } else {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            }
        }

        // Side borders are 1 px in the foreground color. Without them the view gets a plain color,
        // which a set corner radius then replaces with a rounded fill whose zero-width stroke
        // draws no border.
        if (tmpTextBorder && (tmpBorderLeft || tmpBorderTop || tmpBorderRight || tmpBorderBottom)) {
            RectShape roundrect = new RectShape();
            RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, fgcolor, bgcolor,
                    (tmpBorderLeft) ? 1 : 0,
                    (tmpBorderTop) ? 1 : 0,
                    (tmpBorderRight) ? 1 : 0,
                    (tmpBorderBottom) ? 1 : 0);
            view.setBackgroundDrawable(roundedDrawable);
        } else {
            view.setBackgroundDrawable(null);
            view.setBackgroundColor(bgcolor);

            if (style.borderCornerRadius != -1) {
                int[] colors = new int[]{bgcolor, bgcolor};
                GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gdDefault.setStroke(0, fgcolor);
                gdDefault.setCornerRadius(style.borderCornerRadius);
                view.setBackgroundDrawable(gdDefault);
            }
        }

        ViewStyler.setTextSizeDp(view, tmpFontSize, zoomMode);
        view.setTextColor(fgcolor);

        if (tmpFieldsize == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (tmpFieldsize > 0) {
                if (charCompat) {
                    if (tmpFieldsize > 3) {
                        view.setEms(tmpFieldsize - 2);
                    } else {
                        view.setEms(tmpFieldsize);
                    }
                } else {
                    setWidthInChars(view, tmpFieldsize);
                }
            } else {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.setLayoutParams(view.getLayoutParams());
            }

            if (!TextUtils.isEmpty(tmpTextAlign)) {
                ViewLayoutHelper.applyViewGravity(view, tmpTextAlign);
            } else {
                if (controlType.startsWith("N") &&
                    !controlType.equals("NC")) {
                    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
            }
        }

        if (style.lines == 0) {
            view.setMinLines(1);
        } else if (style.lines == 1) {
            view.setSingleLine(true);
        } else if (style.lines > 1) {
            view.setSingleLine(false);
            view.setMinLines(style.lines);
            // Apply fixedLines style
            if (style.fixedLines) {
                view.setMaxLines(style.lines);
            }
        }

    }

    /**
     * Matches applyFieldAppearance except in three places. The hint color goes straight through
     * parseColorOr with a light-gray fallback. An unparseable border color becomes black. A
     * positive field size also sets a pixel width.
     */
    public static void applyFieldStyle(Context context, View wrapperView, TextView view, FieldStyle style,
                                boolean isEnabled, boolean zoomMode, String appBasePath) {
        if (style == null) {
            return;
        }
        if (view == null) {
            return;
        }

        boolean tmpTextBorder = (style.textBorder);
        boolean tmpBorderLeft = (style.textBorderLeft);
        boolean tmpBorderTop = (style.textBorderTop);
        boolean tmpBorderRight = (style.textBorderRight);
        boolean tmpBorderBottom = (style.textBorderBottom);
        int tmpBorderWidth = style.borderWidth;

        String tmpForeColor = style.textForeColor;
        String tmpForeColorDisabled = style.textForeColorDisabled;
        String tmpBackColor = style.textBgColor;
        String tmpBackColorDisabled = style.textBgColorDisabled;

        boolean tmpFontBold = style.textBold;
        boolean tmpFontItalic = style.textItalic;
        boolean tmpFontUnderline = style.textUnderline;
        int tmpFontSize = style.textFontSize;

        int tmpFieldsize = style.textFieldSize;

        String tmpTextAlign = style.textAlign;

        /**
         * For Set Hint
         */
        if (!TextUtils.isEmpty(style.tooltip)) {
            TextInputLayout inputLayout = findTextInputLayout(view);
            // No empty check comes first here; whatever parseColorOr cannot turn into a color
            // yields light gray.
            view.setHintTextColor(StringUtils.parseColorOr(style.tooltipForeColor, Color.LTGRAY));

            if (inputLayout != null) {
                inputLayout.setHintEnabled(true);
                inputLayout.setHint(style.tooltip);
                applyHintFont(inputLayout, style.appName, style.appPath, style.labelFontName);
            } else {
                view.setHint(style.tooltip);
            }
        }

        // Apply fixedLines style
        if (style.fixedLines) {
            int currLine = view.getLineCount();
            if (style.lines > 0 && style.lines != currLine) {
                view.setLines(style.lines);
                view.setMaxLines(style.lines);
            }
        }

        applyFont(view, style.appName, style.appPath, style.labelFontName,
                tmpFontUnderline, tmpFontBold, tmpFontItalic);

        /**
         * For Set TextView Color
         */
        int fgcolor = 0;
        if (!isEnabled) {
            fgcolor = (!TextUtils.isEmpty(tmpForeColorDisabled)) ? StringUtils.parseColorOr(tmpForeColorDisabled, Color.BLACK) : Color.BLACK;
        } else {
            fgcolor = (!TextUtils.isEmpty(tmpForeColor)) ? StringUtils.parseColorOr(tmpForeColor, Color.BLACK) : Color.BLACK;
        }

        int bordercolor;
        if (!TextUtils.isEmpty(style.borderColor)) {
            bordercolor = StringUtils.parseColorOr(style.borderColor, Color.BLACK);
        } else {
            bordercolor = fgcolor;
        }

        /**
         * For Set Background View
         */
        int bgcolor = 0;
        if (!isEnabled) {
            //Disabled View
            bgcolor = (!TextUtils.isEmpty(tmpBackColorDisabled)) ? StringUtils.parseColorOr(tmpBackColorDisabled, Color.WHITE) : Color.WHITE;
        } else {
            bgcolor = (!TextUtils.isEmpty(tmpBackColor)) ? StringUtils.parseColorOr(tmpBackColor, Color.WHITE) : Color.WHITE;
        }

        String controlType = style.controlType;
        if (!applyInputTypeName(view, style.inputType)) {
            if (controlType.startsWith("N") && !controlType.equals("NC")) {
                if (view instanceof EditText) {
                    if (!"N".equals(controlType)) {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (controlType.startsWith("TN")) {
                if (view instanceof EditText) {
                    if (!"TN".equals(controlType)) {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (!controlType.startsWith("X")) {
                if (view instanceof EditText) {
                    if (style.lines == 1) {
                        view.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    }
                }
                if (TextUtils.isEmpty(style.textAlign)) {
                    view.setGravity(Gravity.LEFT);
                }
            }
        }

        view.setSingleLine((style.lines == 1));
        if (style.fixedLines && style.lines > 1) {
            view.setMaxLines(style.lines);
        }

        if (view instanceof EditText) {
            if (style.forceOnChange) {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else if (style.lines != 1 || !style.fixedLines) {
                if (style.lines == 1) {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                } else {
                    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                }
            } else {
                view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            }
        }

        if (!TextUtils.isEmpty(style.imageBackground)) {
            style.imageBackground = Utils.resolvePath(null, appBasePath, style.imageBackground, false, 2);
            Drawable drawable = Drawable.createFromPath(style.imageBackground);
            wrapperView.setBackgroundDrawable(drawable);
        } else {
            if (style.borderCornerRadius != -1 && tmpTextBorder) {
                //Set Rounded Corner Rect
                float[] outerRadius = {style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius,
                                       style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius, style.borderCornerRadius};
                GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bgcolor, bgcolor});
                gdDefault.setStroke(tmpBorderWidth, bordercolor);
                gdDefault.setCornerRadii(outerRadius);
                view.setBackgroundDrawable(gdDefault);
            } else {
                if (tmpTextBorder && (tmpBorderLeft || tmpBorderTop || tmpBorderRight || tmpBorderBottom)) {
                    RectShape roundrect = new RectShape();
                    RoundedDrawable roundedDrawable = new RoundedDrawable(roundrect, bordercolor, bgcolor,
                            (tmpBorderLeft) ? style.borderWidth : 0,
                            (tmpBorderTop) ? style.borderWidth : 0,
                            (tmpBorderRight) ? style.borderWidth : 0,
                            (tmpBorderBottom) ? style.borderWidth : 0);
                    view.setBackgroundDrawable(roundedDrawable);
                } else {
                    view.setBackgroundDrawable(null);
                    view.setBackgroundColor(bgcolor);
                }
            }
        }

        ViewStyler.setTextSizeDp(view, tmpFontSize, zoomMode);
        view.setTextColor(fgcolor);

        if (!TextUtils.isEmpty(tmpTextAlign)) {
            ViewLayoutHelper.applyViewGravity(view, tmpTextAlign);
        } else if (controlType.startsWith("N") &&
                !controlType.equals("NC")) {
            view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        if (tmpFieldsize == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);

            // Positive sizes become a pixel width based on the 'M' width, measured after the font
            // and text size above are applied. Other nonzero sizes stretch to the parent's width.
            if (tmpFieldsize > 0) {
                setWidthInChars(view, tmpFieldsize);
            } else {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.setLayoutParams(view.getLayoutParams());
            }
        }

    }

    /**
     * True only when both the title and the selection image are empty. style must not be null.
     */
    public static boolean isBlankLabel(LabelStyle style) {
        return TextUtils.isEmpty(style.title) && TextUtils.isEmpty(style.imgSel);

    }

    /**
     * Walks the evaluated attribute keys of the entity's owner collection and fires the listener
     * for those belonging to objectName. Each key is split at its first colon: "txtName:forecolor"
     * calls onEvent(entity, "txtName", "forecolor", ""). Keys without a colon are skipped, the
     * attribute part may itself contain colons, and a null key set does nothing.
     */
    public static void applyEvaluatedAttributes(IXoneObject entity, DataEventListener listener, String objectName) {
        IXoneCollection parent = entity.getOwnerCollection();

        Set<String> tmpKeySet = parent.getEvaluatedAttributes();
        if (tmpKeySet != null) {
            // Keys have the form "name:attribute"
            for (String nameAndAttr : tmpKeySet) {
                int in = nameAndAttr.indexOf(':');
                if (in < 0) {
                    continue;
                }

                String name = nameAndAttr.substring(0, in);
                String attr = nameAndAttr.substring(in + 1);

                if (name.equals(objectName)) {
                    listener.onEvent(entity, name, attr, "");
                }
            }
        }

    }

    /**
     * Builds the composite key from scope and key: scope "frm1" with key "fieldsize" reads
     * "frm1:fieldsize". A null store, scope or key returns the default. containsKey is checked
     * first so a stored null is returned as null instead of the default.
     */
    public static Object getEvaluatedValue(ScopedValueStore storeValues, String scope, String key, Object defaultValue) {
        if (storeValues != null && scope != null && key != null) {
            String keyScope = scope + ":" + key;
            if (storeValues.containsKey(keyScope)) {
                return storeValues.getValue(keyScope);
            }
        }
        return defaultValue;

    }

    /**
     * The stored value must be an Integer for the cast to succeed; the int default is boxed on the
     * way in and unboxed on the way out.
     */
    public static int getEvaluatedInt(ScopedValueStore storeValues, String scope, String key, int defaultValue) {
        return (Integer) getEvaluatedValue(storeValues, scope, key, defaultValue);

    }

    /**
     * The stored value must be a String or null; an absent key returns the given default
     * unchanged.
     */
    public static String getEvaluatedString(ScopedValueStore storeValues, String scope, String key, String defaultValue) {
        return (String) getEvaluatedValue(storeValues, scope, key, defaultValue);

    }

    /**
     * The stored value must be a Boolean for the cast to succeed; the boolean default is boxed on
     * the way in and unboxed on the way out.
     */
    public static boolean getEvaluatedBoolean(ScopedValueStore storeValues, String scope, String key, boolean defaultValue) {
        return (Boolean) getEvaluatedValue(storeValues, scope, key, defaultValue);

    }

}
