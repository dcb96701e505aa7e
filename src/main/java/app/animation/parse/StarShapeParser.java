/*
 * Builds a StarShape from an already opened shape object, which the caller closes. Both radii go
 * through parseLinearValuesDefault, while points, rotation and both roundness values go through
 * parseLinearValues with false, and position goes through Animatable2Parser. The reversed flag
 * starts from the direction passed in and can be replaced by the object's own d value.
 */
package app.animation.parse;

import app.animatable.Animatable2;
import app.animatable.LinearValues;
import app.animation.AnimationOptions;
import app.json.JsonReader;
import app.model.StarShape;
import app.model.StarShapeType;

import java.io.IOException;

public abstract class StarShapeParser {

    /**
     * The switch in parseStarShape relies on this order. Index 5 is or and 7 is ir, so the radii
     * do not sit next to their roundness keys.
     */
    public static final JsonReader.JsonNames KEYS = JsonReader.JsonNames.of(
            "nm", "sy", "pt", "p", "r", "or", "os", "ir", "is", "hd", "d");

    public static StarShape parseStarShape(JsonReader p_Reader, AnimationOptions p_Options, int p_Direction) throws IOException {
        String l_Name = null;
        StarShapeType l_Type = null;
        LinearValues l_Points = null,
                     l_Rotation = null,
                     l_InnerRadius = null,
                     l_OuterRadius = null,
                     l_InnerRoundness = null,
                     l_OuterRoundness = null;
        Animatable2 l_Position = null;
        // Reversed starts true only when the caller's direction is 3. A d key read later overrides
        // it, so p_Direction 3 with d 1 yields false, and p_Direction 1 with d 3 yields true.
        boolean l_Hidden = false,
                l_Reversed = p_Direction == 3;
        while (p_Reader.hasNext()) {
            switch (p_Reader.selectName(KEYS)) {
                case 0:
                    l_Name = p_Reader.nextString();
                    break;
                case 1:
                    // The star type comes from the integer sy via StarShapeType.fromValue; a
                    // missing sy leaves it null.
                    l_Type = StarShapeType.fromValue(p_Reader.nextInt());
                    break;
                case 2:
                    l_Points = AnimatableValueParser.parseLinearValues(p_Reader, p_Options, false);
                    break;
                case 3:
                    l_Position = Animatable2Parser.parse(p_Reader, p_Options);
                    break;
                case 4:
                    l_Rotation = AnimatableValueParser.parseLinearValues(p_Reader, p_Options, false);
                    break;
                case 5:
                    l_OuterRadius = AnimatableValueParser.parseLinearValuesDefault(p_Reader, p_Options);
                    break;
                case 6:
                    l_OuterRoundness = AnimatableValueParser.parseLinearValues(p_Reader, p_Options, false);
                    break;
                case 7:
                    l_InnerRadius = AnimatableValueParser.parseLinearValuesDefault(p_Reader, p_Options);
                    break;
                case 8:
                    l_InnerRoundness = AnimatableValueParser.parseLinearValues(p_Reader, p_Options, false);
                    break;
                case 9:
                    l_Hidden = p_Reader.nextBoolean();
                    break;
                case 10:
                    l_Reversed = p_Reader.nextInt() == 3;
                    break;
                default:
                    p_Reader.skipName();
                    p_Reader.skipValue();
                    break;
            }
        }
        return new StarShape(
                l_Name,
                l_Type,
                l_Points,
                l_Position,
                l_Rotation,
                l_InnerRadius,
                l_OuterRadius,
                l_InnerRoundness,
                l_OuterRoundness,
                l_Hidden,
                l_Reversed);
    }

}
