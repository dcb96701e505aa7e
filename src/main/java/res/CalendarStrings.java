package res;

/**
 * Strings of the calendar control.
 */
public abstract class CalendarStrings {
    public static int txt_week_header = com.pelvera.android.framework.R.string.weekLabel;
}
