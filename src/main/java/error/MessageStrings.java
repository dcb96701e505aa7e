package error;

import com.pelvera.android.framework.R;

/**
 * Messages of the permission requests.
 */
public abstract class MessageStrings {
    public static int permissionsDenied = R.string.permissionsDenied;
}
