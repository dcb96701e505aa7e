package com.pelvera.android.framework;

/**
 * Names carry the value in hex: 0x7f100000 is 2131755008.
 */
public abstract class MenuIds {
    public static int menu_7f100000 = 2131755008;
    public static int menu_7f100001 = 2131755009;
    public static int menu_7f100002 = 2131755010;
    public static int menu_7f100003 = 2131755011;
    /**
     * The options menu of mainEntry. res/values/public.xml pins the value.
     */
    public static int mainMenu = 2131755012;
}
