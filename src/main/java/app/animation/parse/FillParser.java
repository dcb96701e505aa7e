/*
 * Builds a FillShape from the name, color, opacity, transform and hidden flag of one shape object,
 * parsing each with its matching helper. It works inside an object the caller has already opened
 * and leaves the closing to the caller.
 */
package app.animation.parse;

import app.animatable.AnimatableTransform;
import app.animatable.LinearValues;
import app.animation.AnimationOptions;
import app.json.JsonReader;
import app.model.FillShape;

import java.io.IOException;

public abstract class FillParser {

    public static final JsonReader.JsonNames KEYS = JsonReader.JsonNames.of("nm", "c", "o", "tr", "hd");

    /**
     * Absent keys leave their field null, and hidden false, and the FillShape receives them as
     * they are.
     */
    public static FillShape parseFill(JsonReader p_Reader, AnimationOptions p_Options) throws IOException {
        String l_Name = null;
        LinearValues l_Color = null,
                     l_Opacity = null;
        AnimatableTransform l_Transform = null;
        boolean l_Hidden = false;

        while (p_Reader.hasNext()) {
            switch (p_Reader.selectName(KEYS)) {
                case 0:
                    l_Name = p_Reader.nextString();
                    break;
                case 1:
                    l_Color = AnimatableValueParser.parseLinearValues(p_Reader, p_Options, false);
                    break;
                case 2:
                    l_Opacity = AnimatableValueParser.parseLinearValues(p_Reader, p_Options, false);
                    break;
                case 3:
                    l_Transform = TransformParser.parse(p_Reader, p_Options);
                    break;
                case 4:
                    l_Hidden = p_Reader.nextBoolean();
                    break;
                default:
                    p_Reader.skipName();
                    p_Reader.skipValue();
            }
        }

        return new FillShape(l_Name, l_Color, l_Opacity, l_Transform, l_Hidden);
    }

}
