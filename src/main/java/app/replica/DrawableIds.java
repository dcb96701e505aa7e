/*
 * Gathers drawable resource ids for status, notification, pause, error and renew icons into
 * non-final static int fields, set from the framework R class when the class initializes.
 */
package app.replica;

import com.pelvera.android.framework.R;

public abstract class DrawableIds {

	public static int autorenewIcon = R.drawable.ic_autorenew_white_24dp;
	public static int errorIcon = R.drawable.ic_error_white_24dp;
	public static int notInterestedIcon = R.drawable.ic_not_interested_white_24dp;
	public static int pauseIcon = R.drawable.ic_pause_circle_filled_white_24dp;
	public static int notificationIcon = R.drawable.notification_icon;
	public static int statusIconDefault = R.drawable.status_icon_default;
	public static int statusIconSecond = R.drawable.status_icon_second;
	public static int statusIconThird = R.drawable.status_icon_third;
}
