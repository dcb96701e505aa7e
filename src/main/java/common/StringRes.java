package common;

/**
 * Rationale of the camera permission request.
 */
public abstract class StringRes {
    public static int permission_group_camera_msg = com.pelvera.android.framework.R.string.permission_group_camera_msg;
}
