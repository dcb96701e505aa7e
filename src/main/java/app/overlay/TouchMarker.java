/*
 * Builds a list item that describes a touch marker, resolving each page attribute through the
 * external data object. For each setting, the attribute passes through Utils.splitFirstSemicolon,
 * and a non-empty result names a field of the data object. That field's raw string becomes the
 * value, decoded with Utils.decodeInt or parsed as a color. Absent attributes take defaults: -1
 * for the coordinates, 0 for size and radius, a fixed color and no icons. Position, size, radius,
 * color and icons are then read through getters.
 */
package app.overlay;

import android.graphics.Color;
import android.text.TextUtils;

import app.list.ListItemCache;
import app.page.PageSource;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.util.Map;

public final class TouchMarker extends ListItemCache {

    /**
     * Coordinates, radius, color and the mark icon have setters and can change after construction;
     * width, height and the touch icon are fixed.
     */
    public int xCoord;
    public int yCoord;

    public final int width;
    public final int height;

    public int circleRadius;
    public int touchColor;
    public String iconMark;
    public final String iconTouch;

    public TouchMarker(
            final Map<String, IXoneObject> actionsMap,
            final Map<String, IXoneObject> textEditorsMap,
            final IXoneObject externalObject,
            final PageSource source,
            final Map<String, String> attributes) {

        super(actionsMap, textEditorsMap, externalObject, source, null);

        {
            final String xCoordDef = Utils.splitFirstSemicolon(attributes.get("xcoord"));
            if (TextUtils.isEmpty(xCoordDef)) {
                // An absent coordinate attribute gives -1; a present one also uses -1 as the
                // decode fallback, so the two cases end with the same sentinel.
                setXCoord(-1);
            } else {
                final String xCoordValue=externalObject.GetRawStringField(xCoordDef);
                setXCoord(Utils.decodeInt(xCoordValue, -1));
            }
        }
        {
            final String yCoordDef = Utils.splitFirstSemicolon(attributes.get("ycoord"));
            if (TextUtils.isEmpty(yCoordDef)) {
                setYCoord(-1);
            } else {
                final String yCoordValue=externalObject.GetRawStringField(yCoordDef);
                setYCoord(Utils.decodeInt(yCoordValue, -1));
            }
        }
        {
            final String widthDef = Utils.splitFirstSemicolon(attributes.get("wcoord"));
            if (TextUtils.isEmpty(widthDef)) {
                // Size uses 0 both when the attribute is absent and as the decode fallback.
                this.width = 0;
            } else {
                final String widthValue = externalObject.GetRawStringField(widthDef);
                this.width = Utils.decodeInt(widthValue, 0);
            }
        }
        {
            final String heightDef = Utils.splitFirstSemicolon(attributes.get("hcoord"));
            if (TextUtils.isEmpty(heightDef)) {
                this.height = 0;
            } else {
                final String heightValue = externalObject.GetRawStringField(heightDef);
                this.height = Utils.decodeInt(heightValue, 0);
            }
        }
        {
            final String circleRadiusDef = Utils.splitFirstSemicolon(attributes.get("circle-radius"));
            if (TextUtils.isEmpty(circleRadiusDef)) {
                setCircleRadius(0);
            } else {
                final String circleRadiusValue = externalObject.GetRawStringField(circleRadiusDef);
                // The radius default depends on the case: 0 when the attribute is absent, -1 as
                // the decode fallback when a field is named.
                setCircleRadius(Utils.decodeInt(circleRadiusValue, -1));
            }
        }
        {
            final String touchColorDef = Utils.splitFirstSemicolon(attributes.get("touchcolor"));
            if (TextUtils.isEmpty(touchColorDef)) {
                setTouchColor(Color.parseColor("#88DD1111"));
            } else {
                final String touchColorValue = externalObject.GetRawStringField(touchColorDef);
                // Color.parseColor throws IllegalArgumentException on a value it cannot parse, and
                // nothing here catches it, so the constructor fails.
                setTouchColor(Color.parseColor(touchColorValue));
            }
        }
        {
            final String iconMarkDef = Utils.splitFirstSemicolon(attributes.get("icon-mark"));
            if (TextUtils.isEmpty(iconMarkDef)) {
                setIconMark(null);
                iconMark = null;
            } else {
                iconMark = externalObject.GetRawStringField(iconMarkDef);
            }
        }
        {
            final String iconTouchDef = Utils.splitFirstSemicolon(attributes.get("icon-touch"));
            if (TextUtils.isEmpty(iconTouchDef)) {
                // Depends on the icon-mark block running first: without an icon-touch attribute,
                // the touch icon reuses the mark icon, which may be null.
                iconTouch = iconMark;
            } else {
                iconTouch = externalObject.GetRawStringField(iconTouchDef);
            }
        }
    }

    public String getIconMark() {
        return iconMark;
    }

    public void setIconMark(String iconMark) {
        this.iconMark = iconMark;
    }

    public String getIconTouch() {
        return iconTouch;
    }

    public int getHeight() {
        return height;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public int getWidth() {
        return width;
    }

    public int getXCoord() {
        return xCoord;
    }

    public int getYCoord() {
        return yCoord;
    }

    public int getTouchColor() {
        return touchColor;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setXCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    public void setYCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    public void setTouchColor(int touchColor) {
        this.touchColor = touchColor;
    }
}
