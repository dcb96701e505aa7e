package com.pelvera.android.framework;

/**
 * Drawable ids of icons the code sets by name. res/values/public.xml pins each value.
 */
public abstract class DrawableIds {
    public static int actionIcon = 2131231307;
    public static int attach = 2131231308;
    public static int camera = 2131231309;
    public static int dayIcon = 2131231310;
    public static int defaultFileIcon = 2131231311;
    public static int delete = 2131231312;
    public static int imageBackground = 2131231313;
    public static int loginIcon = 2131231314;
    public static int monthIcon = 2131231315;
    public static int notificationIcon = 2131231316;
    public static int rotate = 2131231317;
    public static int statusIconDefault = 2131231318;
    public static int statusIconSecond = 2131231319;
    public static int statusIconThird = 2131231320;
    public static int weekIcon = 2131231321;
}
