package app.replica;

/**
 * Holds drawable resource IDs in non-final static fields, which can be reassigned.
 */
public abstract class DrawableIds {

	public static int autorenewIcon = R.drawable.ic_autorenew_white_24dp;
	public static int errorIcon = R.drawable.ic_error_white_24dp;
	public static int notInterestedIcon = R.drawable.ic_not_interested_white_24dp;
	public static int pauseIcon = R.drawable.ic_pause_circle_filled_white_24dp;
}
