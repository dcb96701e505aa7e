/*
 * A checkbox that can take its tint from Material theme colors. The constructor wraps the context
 * with a Material theme overlay, applies an explicit buttonTint attribute if one is present, and
 * reads the useMaterialThemeColors flag. When the flag is set and no tint exists, attaching to a
 * window installs a tint list built from theme colors. That list is computed once and cached in
 * themeTintList.
 */
package app.material;

import androidx.core.widget.CompoundButtonCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * A ColorStateList picks the first row that matches, and a negated attribute means that state
     * must be absent. The rows pair, in order, with the four colors built in
     * getMaterialThemeColorsTintList: enabled checked, enabled unchecked, disabled checked,
     * disabled unchecked.
     */
    public static final int[][] STATE_LIST;

    static {
        STATE_LIST = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }

    public static final int DEF_STYLE_RES;

    static {
        DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    }

    public ColorStateList themeTintList;
    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet set) {
        // Passes checkboxStyle as the default style attribute, so a checkbox style from the theme
        // takes effect before DEF_STYLE_RES.
        this(context, set, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet set, int defStyle) {
        super(MaterialThemeOverlay.wrap(context, set, defStyle, DEF_STYLE_RES), set, defStyle);
        Context context2;
        // getContext() returns the overlay-wrapped context given to super, so attributes resolve
        // against the overlay theme rather than the raw context passed in.
        context2 = getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context2, set, R.styleable.MaterialCheckBox, defStyle, DEF_STYLE_RES);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            // An explicit tint is applied at once, and its non-null tint list keeps
            // onAttachedToWindow from replacing it with theme colors.
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context2, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        this.useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        int unchecked, disabled, baseColor;
        // Once built, the cached list is reused, so theme changes made later are not picked up.
        if (this.themeTintList == null) {
            baseColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
            unchecked = MaterialColors.getColor(this, R.attr.colorOnSurface);
            disabled = MaterialColors.getColor(this, R.attr.colorSurface);
            // Each color is layered over the surface color. Enabled checked uses the activated
            // color at alpha 1, enabled unchecked uses onSurface at 0.54, and both disabled states
            // use onSurface at 0.38 whether checked or not.
            this.themeTintList = new ColorStateList(STATE_LIST, new int[]{MaterialColors.layer(disabled, baseColor, 1F), MaterialColors.layer(disabled, unchecked, 0.54F), MaterialColors.layer(disabled, unchecked, 0.38F), MaterialColors.layer(disabled, unchecked, 0.38F)});
        }
        return this.themeTintList;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied on attach only when requested and CompoundButtonCompat.getButtonTintList(this) returns null.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false clears any tint, including one set from the buttonTint attribute. Passing true
     * replaces an explicit tint with the theme list.
     */
    public void setUseMaterialThemeColors(boolean themeColors) {
        this.useMaterialThemeColors = themeColors;
        if (themeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

}
