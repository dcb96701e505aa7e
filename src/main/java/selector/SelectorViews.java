package selector;

import com.pelvera.android.framework.R;

/**
 * Views of the Bluetooth device picker layout.
 */
public abstract class SelectorViews {
    public static int deviceList = R.id.deviceList;
    public static int clearButton = R.id.clearButton;
}
