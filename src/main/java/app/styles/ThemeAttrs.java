package app.styles;

import com.pelvera.android.framework.R;

/**
 * Themes that wrap a context before Material widgets are built in code, which need a Material
 * Components theme (RangeSlider, ChipGroup and its chips).
 */
public abstract class ThemeAttrs {
	public static int sliderTheme = R.style.Theme_MaterialComponents_Light;
	public static int chipGroupTheme = R.style.Theme_MaterialComponents_Light;
}
