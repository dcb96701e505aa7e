package com.pelvera.android.framework;

/**
 * Mutable statics, not compile-time constants, so they cannot be switch case labels.
 */
public abstract class Drawables {
    /**
     * Each name ends with its value in hex: 0x7f0800b1 is 2131230897. Change both together.
     */
    public static int drawable_7f0800b1 = 2131230897;
    public static int drawable_7f0800b4 = 2131230900;
    public static int drawable_7f0800bb = 2131230907;
    public static int drawable_7f0800bc = 2131230908;
    public static int drawable_7f0800bd = 2131230909;
    public static int drawable_7f0800cb = 2131230923;
    public static int drawable_7f0800cf = 2131230927;
    public static int drawable_7f0800d0 = 2131230928;
    public static int drawable_7f0800d2 = 2131230930;
    public static int drawable_7f0800d3 = 2131230931;
    public static int drawable_7f0800d4 = 2131230932;
    public static int drawable_7f0800ec = 2131230956;
    public static int drawable_7f0800ee = 2131230958;
    public static int drawable_7f0800f4 = 2131230964;
    public static int drawable_7f0800f5 = 2131230965;
    public static int drawable_7f0800f7 = 2131230967;
    public static int drawable_7f0800fc = 2131230972;
    public static int drawable_7f080101 = 2131230977;
    public static int drawable_7f080103 = 2131230979;
    public static int drawable_7f080104 = 2131230980;
    public static int drawable_7f080105 = 2131230981;
    public static int drawable_7f080106 = 2131230982;
    public static int drawable_7f080107 = 2131230983;
    public static int drawable_7f080108 = 2131230984;
    public static int drawable_7f080109 = 2131230985;
    public static int drawable_7f08010a = 2131230986;
    public static int drawable_7f08010b = 2131230987;
    public static int drawable_7f08010c = 2131230988;
    public static int drawable_7f080126 = 2131231014;
    public static int drawable_7f08012d = 2131231021;
    public static int drawable_7f08012e = 2131231022;
    public static int drawable_7f08013b = 2131231035;
    public static int drawable_7f08013c = 2131231036;
    public static int drawable_7f08013d = 2131231037;
    public static int drawable_7f080143 = 2131231043;
    public static int drawable_7f080147 = 2131231047;
    public static int drawable_7f080150 = 2131231056;
    public static int drawable_7f080164 = 2131231076;
    public static int drawable_7f080165 = 2131231077;
    public static int drawable_7f080166 = 2131231078;
    public static int drawable_7f080167 = 2131231079;
    public static int drawable_7f080175 = 2131231093;
    public static int drawable_7f080176 = 2131231094;
    public static int drawable_7f080177 = 2131231095;
    public static int drawable_7f080178 = 2131231096;
    public static int drawable_7f080179 = 2131231097;
    public static int drawable_7f080181 = 2131231105;
    public static int drawable_7f08018a = 2131231114;
    public static int drawable_7f0801a5 = 2131231141;
    public static int drawable_7f0801d1 = 2131231185;
    public static int drawable_7f0801d2 = 2131231186;
    public static int drawable_7f0801ea = 2131231210;
    public static int drawable_7f0801f9 = 2131231225;
    public static int drawable_7f0801fb = 2131231227;
    public static int drawable_7f080201 = 2131231233;
    public static int drawable_7f080203 = 2131231235;
    public static int drawable_7f080204 = 2131231236;
    public static int drawable_7f080206 = 2131231238;
    public static int drawable_7f080207 = 2131231239;
    public static int drawable_7f08020f = 2131231247;
    /**
     * Names the code uses. Values sit in free drawable slots and res/values/public.xml pins them; V
     * repeats transparent.
     */
    public static int accept = 2131231248;
    public static int appIcon = 2131231249;
    public static int appIcon1 = 2131231250;
    public static int appIcon10 = 2131231251;
    public static int appIcon2 = 2131231252;
    public static int appIcon3 = 2131231253;
    public static int appIcon4 = 2131231254;
    public static int appIcon5 = 2131231255;
    public static int appIcon6 = 2131231256;
    public static int appIcon7 = 2131231257;
    public static int appIcon8 = 2131231258;
    public static int appIcon9 = 2131231259;
    public static int attachIcon = 2131231260;
    public static int BARCODE = 2131231261;
    public static int btn_transparent = 2131231262;
    public static int buttonBackground = 2131231263;
    public static int cancelButtonBackground = 2131231264;
    public static int checkedIcon = 2131231265;
    public static int closeButton = 2131231266;
    public static int dateIcon = 2131231267;
    public static int DEFAULT_IMAGE = 2131231268;
    public static int defaultMenuIcon = 2131231269;
    public static int defaultSplash = 2131231270;
    public static int deleteIcon = 2131231271;
    public static int filterOkBackground = 2131231272;
    public static int flashAuto = 2131231273;
    public static int flashOff = 2131231274;
    public static int flashOn = 2131231275;
    public static int ic_xone = 2131231276;
    public static int iconItemDefault = 2131231277;
    public static int listSelector = 2131231278;
    public static int menuItemDefaultIcon = 2131231279;
    public static int newButtonBackground = 2131231280;
    public static int notifyIcon = 2131231281;
    public static int PHONE = 2131231282;
    public static int PLACEHOLDER = 2131231283;
    public static int playIcon = 2131231284;
    public static int retake = 2131231285;
    public static int SEARCH_ICON = 2131231286;
    public static int selectorTransparent = 2131231287;
    public static int signIcon = 2131231288;
    public static int sortAscendingActive = 2131231289;
    public static int sortAscendingInactive = 2131231290;
    public static int sortDescendingActive = 2131231291;
    public static int sortDescendingInactive = 2131231292;
    public static int spinnerButton = 2131231293;
    public static int startRecording = 2131231294;
    public static int stopRecording = 2131231295;
    public static int switchCamera = 2131231296;
    public static int tabContentBackground = 2131231297;
    public static int takePhoto = 2131231298;
    public static int timeIcon = 2131231299;
    public static int timerFive = 2131231300;
    public static int timerOff = 2131231301;
    public static int timerTen = 2131231302;
    public static int transparent = 2131231303;
    public static int uncheckedIcon = 2131231304;
    public static int undoBackground = 2131231305;
    public static int videoPlaceholder = 2131231306;
    public static int V = 2131231303;
}
