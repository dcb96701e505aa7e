/*
 * Reads the name, integer mode and hidden flag of an already opened object into a MaskShape; the
 * caller opens and closes the object.
 */
package app.animation.parse;

import app.json.JsonReader;
import app.model.MaskShape;
import app.model.MaskShapeMode;

import java.io.IOException;

public abstract class MaskParser {

    public static final JsonReader.JsonNames KEYS = JsonReader.JsonNames.of("nm", "mm", "hd");

    public static MaskShape parseMask(final JsonReader reader) throws IOException {
        String maskNamePath = null;
        MaskShapeMode maskMode  = null;
        boolean hidden   = false;
        while (reader.hasNext()) {
            switch (reader.selectName(KEYS)) {
                case 0:
                    maskNamePath = reader.nextString();
                    break;
                case 1:
                    // The integer is mapped by MaskShapeMode.fromValue, and a missing mm leaves
                    // the mode null.
                    maskMode = MaskShapeMode.fromValue(reader.nextInt());
                    break;
                case 2:
                    hidden = reader.nextBoolean();
                    break;
                default:
                    reader.skipName();
                    reader.skipValue();
            }
        }
        return new MaskShape(maskNamePath, maskMode, hidden);
    }

}
