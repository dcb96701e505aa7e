package app.backup;

/**
 * Fields are not final, so any code can reassign them at run time.
 */
public abstract class ResourceIds
{
    public static int resourceId1 = 2131951666;
    public static int resourceId2 = 2131951667;
    public static int resourceId3 = 2131951668;
    public static int resourceId4 = 2131951669;
    public static int resourceId5 = 2131951722;
    public static int resourceId6 = 2131951836;
    public static int resourceId7 = 2131952359;
    /**
     * The button of the error dialogs that sends the bug report (0x7f130d00).
     */
    public static int sendReport = 0x7f130d00;
}
