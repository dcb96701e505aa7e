package app.error;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Vector;

import app.util.StringUtils;

/**
 * Colours and colour lists of the mappings. A list is written "#RRGGBB,#RRGGBB,..." and gives the
 * colours of a gradient; a single colour is a list of one.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The colours of a list, as parseColorPair.
     */
    public static int[] parseColor(String colors) {
        return parseColorPair(colors);
    }

    public static int parseColor(String value, int defaultValue) {
        return StringUtils.parseColorOr(value, defaultValue);
    }

    public static int parseColorOr(String value, int defaultValue) {
        return StringUtils.parseColorOr(value, defaultValue);
    }

    /**
     * An empty or unreadable value gives the default colour, itself written as a colour.
     */
    public static int parseColorOrDefault(String value, String defaultValue) {
        return parseColorFallback(value, defaultValue);
    }

    /**
     * An empty or unreadable value gives the fallback colour, which must itself be readable.
     */
    public static int parseColorFallback(String value, String fallback) {
        return StringUtils.parseColorOr(value, StringUtils.parseColor(fallback));
    }

    /**
     * Every colour of a list, in order, as a gradient takes them: a single colour is given twice,
     * since a gradient needs at least two.
     */
    public static int[] parseColorPair(String colors) {
        int[] parsed = parseColorList(colors);
        return parsed.length == 1 ? new int[]{parsed[0], parsed[0]} : parsed;
    }

    /**
     * Every colour of a list, in order. Unreadable entries are skipped; a list with no readable
     * colour gives an empty array.
     */
    private static int[] parseColorList(String colors) {
        Vector<Integer> parsed = new Vector<>();
        if (!TextUtils.isEmpty(colors)) {
            for (String color : colors.split(",")) {
                try {
                    parsed.add(StringUtils.parseColor(color));
                } catch (IllegalArgumentException ignored) {
                    // Skip it
                }
            }
        }
        return toArray(parsed);
    }

    /**
     * The colours of a list, repeating the last one until there are at least minCount of them. An
     * empty or unreadable list counts as transparent.
     */
    public static int[] parseColorsCounted(String colors, int minCount) {
        int[] parsed = parseColorList(colors);
        if (parsed.length == 0)
            parsed = new int[]{Color.TRANSPARENT};

        if (parsed.length >= minCount)
            return parsed;

        int[] result = new int[minCount];
        for (int i = 0; i < minCount; i++)
            result[i] = parsed[Math.min(i, parsed.length - 1)];

        return result;
    }

    /**
     * The colours of a list, or of defaultColors when the list is empty. The first unreadable entry
     * ends the list and adds white in its place.
     */
    public static Vector<Integer> parseColorVector(String defaultColors, String colors) {
        Vector<Integer> result = new Vector<>();
        String source = TextUtils.isEmpty(colors) ? defaultColors : colors;
        if (TextUtils.isEmpty(source))
            return result;

        for (String color : source.split(",")) {
            try {
                result.add(StringUtils.parseColor(color));
            } catch (IllegalArgumentException e) {
                result.add(Color.WHITE);
                break;
            }
        }
        return result;
    }

    public static int[] concat(int[] first, int[] second) {
        int[] result = new int[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static int[] concatColors(int[] first, int[] second) {
        return concat(first, second);
    }

    /**
     * The colours with their saturation multiplied by factor (0.3 gives a pale shade); alpha is
     * kept.
     */
    public static int[] withSaturation(int[] colors, float factor) {
        int[] result = new int[colors.length];
        float[] hsv = new float[3];
        for (int i = 0; i < colors.length; i++) {
            Color.colorToHSV(colors[i], hsv);
            hsv[1] = Math.max(0f, Math.min(1f, hsv[1] * factor));
            result[i] = Color.HSVToColor(Color.alpha(colors[i]), hsv);
        }
        return result;
    }

    private static int[] toArray(Vector<Integer> colors) {
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = colors.get(i);
        return result;
    }
}
