package app.error;

public abstract class ResIdsGroupD
{

    /**
     * Fixed resource ids that must equal the generated ids for the app's resources.
     */
    public static int firstId = 0x7f130071;
    public static int secondId = 0x7f13030f;
    /**
     * Rationales of the call and location permission requests (pinned in res/values/public.xml).
     */
    public static int callPermissionRationale = 0x7f130d08;
    public static int permissionGpsRationale = 0x7f130d09;
}
