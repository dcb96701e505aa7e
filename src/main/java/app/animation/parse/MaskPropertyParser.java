/*
 * Reads one mask object into a Mask of mode, path, opacity and inverted flag, opening and closing
 * the object itself. Keys are matched as raw strings from nextName rather than through a JsonNames
 * table.
 */
package app.animation.parse;

import android.util.Log;

import app.animatable.BezierValues;
import app.animatable.ShapeValues;
import app.animation.AnimationOptions;
import app.json.JsonReader;
import app.model.Mask;
import app.model.MaskMode;

import java.io.IOException;

public abstract class MaskPropertyParser {

    public static Mask parseMaskProperties(final JsonReader reader, final AnimationOptions composition) throws IOException {
        MaskMode maskMode;
        ShapeValues maskPath = null;
        BezierValues opacityAnimation = null;
        boolean inverted = false;
        // A missing mode key leaves maskMode null. Any unrecognized mode string falls back to Add
        // after a warning.
        reader.beginObject();
        maskMode = null;
        while(reader.hasNext()) {
            final String l_Token = reader.nextName();
            switch (l_Token) {
                case "pt":
                    maskPath = AnimatableValueParser.parseShapeValues(reader, composition);
                    break;
                case "o":
                    opacityAnimation = AnimatableValueParser.parseBezierValues(reader, composition);
                    break;
                case "inv":
                    inverted = reader.nextBoolean();
                    break;
                case "mode":
                    final String l_Mode = reader.nextString();
                    switch (l_Mode) {
                        case "a":
                            maskMode = MaskMode.Add;
                            break;
                        case "s":
                            maskMode = MaskMode.Subtract;
                            break;
                        case "i":
                            maskMode = MaskMode.Intersect;
                            break;
                        case "n":
                            maskMode = MaskMode.None;
                            break;
                        default:
                            Log.w("XOneAndroidFramework", "Unknown mask mode " + l_Mode + ". Defaulting to Add.");
                            maskMode = MaskMode.Add;
                    }
                // This ends the outer mode case; without it, control would fall into default and
                // skip the value after the mode.
                break;
                default:
                    // Only the value is skipped, because nextName has already consumed the name.
                    reader.skipValue();
            }
        }
        reader.endObject();
        return new Mask(maskMode, maskPath, opacityAnimation, inverted);
    }
}
