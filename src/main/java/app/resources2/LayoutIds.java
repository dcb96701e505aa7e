/*
 * Integer Android resource ids, one static field per layout or view, for code that inflates
 * layouts or finds views by id. The fields are public static but not final, so they are not
 * compile-time constants: they can't serve as switch case labels, and a reassignment is seen by
 * every reader.
 */
package app.resources2;

/**
 * Abstract with no abstract members, so it cannot be instantiated and serves only to hold the
 * static fields.
 */
public abstract class LayoutIds {

    /**
     * The numbers follow declaration order; the values skip some ids, so a value cannot be worked
     * out from the number in a name.
     */
    public static int layout1 = 0x7f0b00e1;
    public static int layout2 = 0x7f0b00e2;
    public static int layout3 = 0x7f0b00e4;
    public static int layout4 = 0x7f0b00e5;
    public static int layout5 = 0x7f0b0152;
    public static int layout6 = 0x7f0b0153;
    public static int layout7 = 0x7f0b0155;
    public static int layout8 = 0x7f0b0156;
    public static int layout9 = 0x7f0b0157;
    public static int layout10 = 0x7f0b0158;
    public static int layout11 = 0x7f0b0159;
    public static int layout12 = 0x7f0b015a;
    public static int layout13 = 0x7f0b015b;
    public static int layout14 = 0x7f0b015c;
    public static int layout15 = 0x7f0b015d;
    public static int layout16 = 0x7f0b015e;
    public static int layout17 = 0x7f0b015f;
    public static int layout18 = 0x7f0b0161;
    public static int layout19 = 0x7f0b0162;
    public static int layout20 = 0x7f0b0163;
    public static int layout21 = 0x7f0b0164;
    public static int layout22 = 0x7f0b0334;
    public static int layout23 = 0x7f0b0336;
    public static int layout24 = 0x7f0b0337;
    public static int layout25 = 0x7f0b0338;

    /**
     * View ids of the file browser rows (pinned in res/values/public.xml).
     */
    public static int executePermission = 0x7f0b0484;
    public static int fileIcon = 0x7f0b0485;
    public static int fileTitle = 0x7f0b0486;
    public static int readPermission = 0x7f0b0487;
    public static int writePermission = 0x7f0b048b;
}
