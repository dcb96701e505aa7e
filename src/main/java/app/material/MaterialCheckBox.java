package app.material;

import H4.u_2;

import androidx.core.widget.CompoundButtonCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import s4.b_2;
import s4.k_2;
import s4.l_2;

public class MaterialCheckBox extends AppCompatCheckBox {

    public static final int[][] STATE_LIST;

    static {
        // Order must match the colors array built in getMaterialThemeColorsTintList.
        // ColorStateList picks the first matching set, so the entries must not be reordered.
        STATE_LIST = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }

    public static final int DEF_STYLE_RES;

    static {
        DEF_STYLE_RES = k_2.u;
    }

    public ColorStateList themeTintList;
    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet set) {
        this(context, set, b_2.O);
    }

    public MaterialCheckBox(Context context, AttributeSet set, int defStyle) {
        super(W4.a_2.c(context, set, defStyle, DEF_STYLE_RES), set, defStyle);
        Context context2;
        context2 = getContext();
        TypedArray a = u_2.i(context2, set, l_2.j4, defStyle, DEF_STYLE_RES);
        // A tint from attributes is applied only when the attribute is present.
        if (a.hasValue(l_2.k4)) {
            CompoundButtonCompat.d(this, M4.c_2.a(context2, a, l_2.k4));
        }
        this.useMaterialThemeColors = a.getBoolean(l_2.l4, false);
        // Read every attribute before recycling; the array must not be used after this call.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        int unchecked, disabled, baseColor;
        // Built on first use and cached, so it keeps the theme colors resolved at that moment.
        if (this.themeTintList == null) {
            baseColor = C4.a_2.d(this, b_2.h);
            unchecked = C4.a_2.d(this, b_2.l);
            disabled = C4.a_2.d(this, b_2.o);
            // Factors follow STATE_LIST order: 1 for enabled checked, 0.54 for enabled unchecked,
            // 0.38 for both disabled states.
            this.themeTintList = new ColorStateList(STATE_LIST, new int[]{C4.a_2.k(disabled, baseColor, 1F), C4.a_2.k(disabled, unchecked, 0.54F), C4.a_2.k(disabled, unchecked, 0.38F), C4.a_2.k(disabled, unchecked, 0.38F)});
        }
        return this.themeTintList;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied on attach only when requested and CompoundButtonCompat.b(this) returns null.
        if (this.useMaterialThemeColors && CompoundButtonCompat.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean themeColors) {
        this.useMaterialThemeColors = themeColors;
        if (themeColors) {
            CompoundButtonCompat.d(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.d(this, null);
        }
    }

}
