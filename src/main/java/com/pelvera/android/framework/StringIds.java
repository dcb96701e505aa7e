package com.pelvera.android.framework;

/**
 * Ids passed to getString. Names carry the value in hex, as in 0x7f13001f for 2131951647.
 */
public abstract class StringIds {
    /**
     * Named entries have no hex suffix: this one is 0x7f13001d, used for the dialog button.
     */
    public static int dialog_positive_button = 2131951645;
    public static int string_7f13001f = 2131951647;
    public static int string_7f130020 = 2131951648;
    public static int string_7f130025 = 2131951653;
    public static int string_7f13003e = 2131951678;
    public static int string_7f13003f = 2131951679;
    public static int string_7f130043 = 2131951683;
    public static int string_7f130044 = 2131951684;
    public static int string_7f130058 = 2131951704;
    /**
     * The value is 0x7f130065. It is a format string taking the shortcut name.
     */
    public static int shortcut_created = 2131951717;
    public static int string_7f130066 = 2131951718;
    public static int string_7f13006e = 2131951726;
    public static int string_7f130070 = 2131951728;
    public static int device_id_label = 2131951730;
    public static int string_7f130087 = 2131951751;
    public static int string_7f130089 = 2131951753;
    public static int string_7f13008d = 2131951757;
    public static int string_7f130090 = 2131951760;
    public static int string_7f130091 = 2131951761;
    public static int string_7f130092 = 2131951762;
    /**
     * The value is 0x7f130094. It also takes the shortcut name.
     */
    public static int shortcut_not_created = 2131951764;
    public static int string_7f130097 = 2131951767;
    public static int string_7f130098 = 2131951768;
    public static int string_7f130099 = 2131951769;
    public static int string_7f13009a = 2131951770;
    public static int string_7f13009b = 2131951771;
    public static int string_7f1300cf = 2131951823;
    public static int string_7f1300d8 = 2131951832;
    public static int string_7f1300e0 = 2131951840;
    public static int string_7f1300f0 = 2131951856;
    public static int string_7f1300f7 = 2131951863;
    public static int string_7f1300f9 = 2131951865;
    public static int string_7f1300fa = 2131951866;
    public static int string_7f1300fc = 2131951868;
    public static int string_7f1300fe = 2131951870;
    public static int string_7f1300ff = 2131951871;
    public static int string_7f130112 = 2131951890;
    public static int string_7f13012c = 2131951916;
    public static int string_7f13012e = 2131951918;
    public static int string_7f13012f = 2131951919;
    public static int string_7f130130 = 2131951920;
    public static int string_7f13026c = 2131952236;
    public static int string_7f13026d = 2131952237;
    public static int string_7f13026e = 2131952238;
    public static int string_7f13026f = 2131952239;
    /**
     * The value is 0x7f130270, sitting between string_7f13026f and string_7f130271.
     */
    public static int no_apps_message = 2131952240;
    public static int string_7f130271 = 2131952241;
    public static int string_7f130272 = 2131952242;
    public static int string_7f13027c = 2131952252;
    public static int string_7f13027d = 2131952253;
    public static int string_7f13027e = 2131952254;
    public static int string_7f1302b8 = 2131952312;
    public static int string_7f1302b9 = 2131952313;
    public static int string_7f1302ba = 2131952314;
    public static int string_7f1302bf = 2131952319;
    public static int string_7f1302c2 = 2131952322;
    public static int string_7f1302c5 = 2131952325;
    public static int string_7f1302d5 = 2131952341;
    public static int string_7f1302d6 = 2131952342;
    public static int string_7f1302d7 = 2131952343;
    public static int string_7f1302d8 = 2131952344;
    public static int string_7f1302dc = 2131952348;
    public static int string_7f1302de = 2131952350;
    public static int string_7f1302e4 = 2131952356;
    public static int string_7f1302e5 = 2131952357;
    public static int string_7f1302e6 = 2131952358;
    public static int string_7f1302e9 = 2131952361;
    public static int string_7f1302ee = 2131952366;
    public static int string_7f1302f8 = 2131952376;
    public static int string_7f1302fa = 2131952378;
    public static int string_7f1302fb = 2131952379;
    public static int string_7f1302fd = 2131952381;
    public static int string_7f1302fe = 2131952382;
    public static int string_7f130300 = 2131952384;
    public static int string_7f130301 = 2131952385;
    public static int string_7f130303 = 2131952387;
    public static int string_7f130306 = 2131952390;
    public static int string_7f130307 = 2131952391;
    public static int string_7f130308 = 2131952392;
    public static int string_7f13030c = 2131952396;
    public static int string_7f13030d = 2131952397;
}
