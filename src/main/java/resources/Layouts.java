package resources;

/**
 * Layout of the download progress notification (RemoteViews with downloadText and downloadProgress).
 */
public abstract class Layouts {
    public static int downloadNotification = com.pelvera.android.framework.R.layout.download_notification;
}
