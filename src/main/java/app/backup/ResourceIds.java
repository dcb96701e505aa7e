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
    /**
     * Strings of the bug report and error dialogs, pinned in res/values/public.xml. The two URLs are empty
     * strings: the servers come from the settings.
     */
    public static int reportUploadUrl = 0x7f130d01;
    public static int reportSentTitle = 0x7f130d02;
    public static int reportSentMessage = 0x7f130d03;
    public static int reportFailedTitle = 0x7f130d04;
    public static int reportFailedMessage = 0x7f130d05;
    public static int genericErrorMessage = 0x7f130d06;
    public static int debugServerUrl = 0x7f130d07;
    public static int errorTitle = 0x7f130333;
    public static int reportButton = 0x7f130d00;
}
