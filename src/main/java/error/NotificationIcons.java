package error;

import com.pelvera.android.framework.R;

/**
 * Small icon of the app's notifications, used when no other icon is named.
 */
public abstract class NotificationIcons {
    public static int firstId = R.drawable.notification_icon;
}
