/*
 * String resource ids as public static int fields, numbered ones first and then ones named by use.
 * None is final, so none is a compile-time constant, a switch cannot use them as case labels, and
 * a write to one is seen by all code that reads it later.
 */
package app.resources2;

/**
 * Abstract with no abstract members, so it cannot be instantiated and only holds static fields.
 */
public abstract class StringIds {

    /**
     * The numbers follow declaration order, not id order: string13 holds a smaller value than
     * string12, and some values are skipped between neighbours.
     */
    public static int string1 = 0x7f1300c1;

    public static int string2 = 0x7f1300c2;
    public static int string3 = 0x7f1300c3;
    public static int string4 = 0x7f1300c4;
    public static int string5 = 0x7f1300c5;
    public static int string6 = 0x7f1300c6;
    public static int string7 = 0x7f1300c7;
    public static int string8 = 0x7f1300c8;
    public static int string9 = 0x7f1300ca;
    public static int string10 = 0x7f1300cb;
    public static int string11 = 0x7f1300cd;
    public static int string12 = 0x7f1300ce;
    /**
     * From here the ids restart in a lower range and climb up to string38, whose value sits just
     * below string1's.
     */
    public static int string13 = 0x7f1300a4;
    public static int string14 = 0x7f1300a5;
    public static int string15 = 0x7f1300a6;
    public static int string16 = 0x7f1300a8;
    public static int string17 = 0x7f1300a9;
    public static int string18 = 0x7f1300ab;
    public static int string19 = 0x7f1300ac;
    public static int string20 = 0x7f1300ad;
    public static int string21 = 0x7f1300ae;
    public static int string22 = 0x7f1300af;
    public static int string23 = 0x7f1300b0;
    public static int string24 = 0x7f1300b1;
    public static int string25 = 0x7f1300b2;
    public static int string26 = 0x7f1300b3;
    public static int string27 = 0x7f1300b4;
    public static int string28 = 0x7f1300b6;
    public static int string29 = 0x7f1300b7;
    public static int string30 = 0x7f1300b8;
    public static int string31 = 0x7f1300b9;
    public static int string32 = 0x7f1300ba;
    public static int string33 = 0x7f1300bb;
    public static int string34 = 0x7f1300bc;
    public static int string35 = 0x7f1300bd;
    public static int string36 = 0x7f1300be;
    public static int string37 = 0x7f1300bf;
    public static int string38 = 0x7f1300c0;


    /**
     * Strings of the file browser and the error dialog, by name (pinned in res/values/public.xml).
     */
    public static int appData = 0x7f130311;
    public static int dcim = 0x7f130320;
    public static int downloads = 0x7f130328;
    public static int errorNoActivity = 0x7f130332;
    public static int errorTitle = 0x7f130333;
    public static int externalStorage = 0x7f130334;
    public static int fileInfo = 0x7f130335;
    public static int fileInfoFormat = 0x7f130336;
    public static int fileInfoImageFormat = 0x7f130337;
    public static int fileMenuTitle = 0x7f130338;
    public static int filePermissions = 0x7f130339;
    public static int menuItemAction = 0x7f130352;
    public static int menuItemOperation = 0x7f130353;
    public static int menuOpen = 0x7f130354;
    public static int menuOpenAsDatabase = 0x7f130355;
    public static int menuOpenAsText = 0x7f130356;
    public static int menuPick = 0x7f130357;
    public static int menuSelect = 0x7f130358;
    public static int menuShare = 0x7f130359;
    /**
     * The three permission strings match the readPermission, writePermission and executePermission
     * view ids in LayoutIds by name only; nothing in this class links them.
     */
    public static int permissionExecute = 0x7f130374;
    public static int permissionRead = 0x7f130375;
    public static int permissionWrite = 0x7f130376;
    public static int removableStorage = 0x7f13037c;
    public static int removableStorageFormat = 0x7f13037d;
    public static int viewFileButton = 0x7f130387;
}
