/*
 * Holds int resource ids as public static fields that code elsewhere reads by name. Some are
 * layout ids and some, as the javadoc below notes, are view ids; the same holds for the ids in the
 * sibling classes. The fields are not final, so they are not compile-time constants and cannot be
 * used as switch case labels.
 */
package com.pelvera.android.framework;

public abstract class LayoutIds {
    /**
     * Values in this first group rise in declaration order, ending at layout_7f0e00bd.
     */
    public static int layout_7f0e0022 = 2131623970;
    public static int layout_7f0e0028 = 2131623976;
    public static int layout_7f0e0029 = 2131623977;
    public static int layout_7f0e003b = 2131623995;
    public static int layout_7f0e003c = 2131623996;
    public static int layout_7f0e003d = 2131623997;
    public static int layout_7f0e0043 = 2131624003;
    public static int layout_7f0e0044 = 2131624004;
    public static int layout_7f0e0045 = 2131624005;
    public static int layout_7f0e0046 = 2131624006;
    public static int layout_7f0e0054 = 2131624020;
    public static int layout_7f0e0055 = 2131624021;
    public static int layout_7f0e0056 = 2131624022;
    public static int layout_7f0e005c = 2131624028;
    public static int layout_7f0e005d = 2131624029;
    public static int layout_7f0e005e = 2131624030;
    public static int layout_7f0e0071 = 2131624049;
    public static int layout_7f0e0072 = 2131624050;
    public static int layout_7f0e0073 = 2131624051;
    public static int layout_7f0e0074 = 2131624052;
    public static int layout_7f0e0075 = 2131624053;
    public static int layout_7f0e0076 = 2131624054;
    public static int layout_7f0e0077 = 2131624055;
    public static int layout_7f0e00a7 = 2131624103;
    public static int layout_7f0e00a8 = 2131624104;
    public static int layout_7f0e00ab = 2131624107;
    /**
     * Passed to setContentView in AppLauncherAndShortcuts, so it must stay a layout id.
     */
    public static int app_launcher = 2131624112;
    public static int layout_7f0e00b1 = 2131624113;
    public static int layout_7f0e00b2 = 2131624114;
    public static int layout_7f0e00b3 = 2131624115;
    public static int layout_7f0e00b5 = 2131624117;
    public static int layout_7f0e00b8 = 2131624120;
    public static int layout_7f0e00b9 = 2131624121;
    public static int layout_7f0e00ba = 2131624122;
    public static int layout_7f0e00bb = 2131624123;
    public static int layout_7f0e00bd = 2131624125;
    /**
     * Names the code uses. Values sit in free layout slots and res/values/public.xml pins them.
     * fileIcon, fileTitle, readPermission, writePermission, executePermission and the widget* names
     * are view ids (findViewById, setId, RemoteViews), so their values are ids.
     */
    public static int activity_database_file_viewer = 2131624126;
    public static int activity_text_file_viewer = 2131624127;
    public static int calendarActivity = 2131624128;
    public static int calendarBody = 2131624129;
    public static int calendarHeader = 2131624130;
    public static int camera = 2131624131;
    public static int cellLayout = 2131624132;
    public static int checkBoxRow = 2131624133;
    public static int comboRow = 2131624134;
    public static int curlViewAnimator = 2131624135;
    public static int dateRow = 2131624136;
    public static int dialog_item = 2131624137;
    public static int dialogListItem = 2131624138;
    /**
     * The eight view ids take consecutive values of their own, in name order from
     * executePermission to writePermission, separate from the layout values around them.
     */
    public static int executePermission = 2131428484;
    public static int fileBrowser = 2131624139;
    public static int fileIcon = 2131428485;
    public static int fileListItem = 2131624140;
    public static int fileTitle = 2131428486;
    public static int filterDrawer = 2131624141;
    public static int footer = 2131624142;
    public static int footerLayoutRes = 2131624143;
    public static int httpAuth = 2131624144;
    public static int iconGridItem = 2131624145;
    public static int labelLayout = 2131624146;
    public static int layoutDrawer = 2131624147;
    public static int layoutFooter = 2131624148;
    public static int layoutHeader = 2131624149;
    public static int layoutMain = 2131624150;
    public static int layoutMenuItem = 2131624151;
    public static int listFooter = 2131624152;
    public static int listToolbar = 2131624153;
    public static int loadAppActivity = 2131624154;
    public static int loginLayout = 2131624155;
    public static int mainLayout = 2131624156;
    public static int mainList = 2131624157;
    public static int maskDialogItem = 2131624158;
    /**
     * MENU_ITEM, layoutMenuItem and menuListItem hold different values, so they cannot stand in
     * for one another.
     */
    public static int MENU_ITEM = 2131624159;
    public static int menuGridItem = 2131624160;
    public static int menuListItem = 2131624161;
    public static int messageBox = 2131624162;
    public static int messageBoxWatch = 2131624163;
    public static int messageBoxWatchAlt = 2131624164;
    public static int notifyActivity = 2131624165;
    public static int readPermission = 2131428487;
    public static int replica_console = 2131624166;
    public static int showInlineKeyboardDialog = 2131624167;
    public static int showInlineListItem = 2131624168;
    public static int sign_activity = 2131624169;
    public static int simpleListItem = 2131624170;
    public static int sortListItem = 2131624171;
    public static int tabHeader = 2131624172;
    public static int textRow = 2131624173;
    public static int toolbar = 2131624174;
    public static int toolbarLayout = 2131624175;
    /**
     * viewfinder has the last value of this run, and the next value is already used by
     * ColorIds.menuItem, so a new entry must not take it.
     */
    public static int viewfinder = 2131624176;
    public static int widgetData = 2131428488;
    public static int widgetStatus = 2131428489;
    public static int widgetTitle = 2131428490;
    public static int writePermission = 2131428491;
}
