package res;

/**
 * Layouts of the calendar control, pinned in res/values/public.xml.
 */
public abstract class CalendarLayouts {
    public static int element_calendar_header = 0x7f0e0c00;
}
