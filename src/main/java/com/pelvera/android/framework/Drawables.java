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
}
