/*
 * Builds a RectangleShape from an already opened shape object, which the caller also closes.
 * Position is parsed by Animatable2Parser, size as HoldValues and roundedness through
 * parseLinearValuesDefault, along with the name and hidden flag.
 */
package app.animation.parse;

import app.animatable.Animatable2;
import app.animatable.HoldValues;
import app.animatable.LinearValues;
import app.animation.AnimationOptions;
import app.json.JsonReader;
import app.model.RectangleShape;

import java.io.IOException;

public abstract class RectangleParser {

    public static final JsonReader.JsonNames KEYS = JsonReader.JsonNames.of("nm", "p", "s", "r", "hd");

    /**
     * Absent keys leave their field null, and hidden false, when the RectangleShape is built.
     */
    public static RectangleShape parseRectangle(JsonReader p_Reader, AnimationOptions p_Options) throws IOException {
        String l_Name = null;

        Animatable2 l_Position = null;
        HoldValues l_Size = null;
        LinearValues l_Roundedness = null;
        boolean l_Hidden = false;

        while (p_Reader.hasNext()) {
            switch (p_Reader.selectName(KEYS)) {
                case 0:
                    l_Name = p_Reader.nextString();
                    break;
                case 1:
                    l_Position = Animatable2Parser.parse(p_Reader, p_Options);
                    break;
                case 2:
                    l_Size = AnimatableValueParser.parseHoldValues(p_Reader, p_Options);
                    break;
                case 3:
                    l_Roundedness = AnimatableValueParser.parseLinearValuesDefault(p_Reader, p_Options);
                    break;
                case 4:
                    l_Hidden = p_Reader.nextBoolean();
                    break;
                default:
                    p_Reader.skipValue();
            }
        }

        return new RectangleShape(l_Name, l_Position, l_Size, l_Roundedness, l_Hidden);
    }

}
