package res;

/**
 * Button backgrounds of the calendar control's header: shape_1 marks the active mode button.
 */
public abstract class CalendarDrawables {
    public static int shape_1 = com.pelvera.android.framework.R.drawable.button_background;
    public static int shape_2 = com.pelvera.android.framework.R.drawable.btn_transparent;
    public static int selector_2 = com.pelvera.android.framework.R.drawable.btn_transparent;
    public static int selector_3 = com.pelvera.android.framework.R.drawable.action_icon;
}
