package transition;

import com.pelvera.android.framework.R;

/**
 * Animation resources for screen and view transitions, chosen by name in app.anim.AnimationHelper.
 */
public abstract class TransitionType {
	public static int alphaIn = R.anim.alpha_in;
	public static int alphaOut = R.anim.alpha_out;
	public static int leftIn = R.anim.left_in;
	public static int leftOut = R.anim.left_out;
	public static int rightIn = R.anim.right_in;
	public static int rightOut = R.anim.right_out;
	public static int topIn = R.anim.top_in;
	public static int topOut = R.anim.top_out;
	public static int bottomIn = R.anim.bottom_in;
	public static int bottomOut = R.anim.bottom_out;
	public static int zoomIn = R.anim.zoom_in;
	public static int zoomOut = R.anim.zoom_out;
	public static int grow = R.anim.grow;
	public static int shrink = R.anim.shrink;
	public static int rotateEnter = R.anim.rotate_enter;
	public static int rotateExit = R.anim.rotate_exit;
	public static int rotateIn = R.anim.rotate_in;
	public static int rotateOut = R.anim.rotate_out;
	public static int pushIn = R.anim.push_in;
	public static int pushOut = R.anim.push_out;
	public static int pushDownIn = R.anim.push_down_in;
	public static int pushDownOut = R.anim.push_down_out;
	public static int bounceTop = R.anim.bounce_top;
	public static int bounceBottom = R.anim.bounce_bottom;
	public static int bounce = R.anim.bounce;
	public static int moveAway = R.anim.move_away;
}
