package calendar.model;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

/**
 * Page kinds of the calendar control, chosen by the property's calendar-viewmode: "day", "week",
 * "dayevents" or, by default, "month".
 */
public enum CalendarMode {
    Day,
    Week,
    Month,
    DayEvents;

    public static CalendarMode fromProperties(IXoneObject dataObject, String propName) {
        final String mode = dataObject == null ? null : dataObject.FieldPropertyValue(propName, "calendar-viewmode");
        if (TextUtils.isEmpty(mode)) {
            return Month;
        }
        switch (mode) {
            case "day":
                return Day;
            case "week":
                return Week;
            case "dayevents":
                return DayEvents;
            default:
                return Month;
        }
    }
}
