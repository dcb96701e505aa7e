package res;

/**
 * View ids of the calendar control's header (layout element_calendar_header), pinned in
 * res/values/public.xml.
 */
public abstract class CalendarIds {
    public static int ll_calendar_header = 0x7f0b0c00;
    public static int ll_list_row_normal = 0x7f0b0c01;
    public static int ll_list_row_right = 0x7f0b0c02;
    public static int btn_calendar_today = 0x7f0b0c03;
    public static int btn_calendar_next = 0x7f0b0c04;
    public static int btn_calendar_insert_item = 0x7f0b0c05;
    public static int btn_calendar_day = 0x7f0b0c06;
    public static int btn_calendar_month = 0x7f0b0c07;
    public static int tv_calendar_header = 0x7f0b0c08;
    public static int tv_calendar_header_desc = 0x7f0b0c09;
}
