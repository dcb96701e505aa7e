package app.error;

public abstract class ResIdsGroupB
{

    /**
     * Must stay equal to the generated resource id it mirrors.
     */
    public static int firstId = 0x7f080184;
    /**
     * Small icons of the notifications: the same drawable as firstId.
     */
    public static int smallNotificationIcon = 0x7f080184;
    public static int notificationIconColor = 0x7f080184;
    public static int ic_stat_framework = 0x7f080184;
}
