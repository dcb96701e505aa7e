/*
 * Pages the calendar through a fixed window of 2400 pages centred on a base date, each page
 * showing that date shifted by whole units of the host's interval type. The owning calendar view
 * builds or refreshes each page: day and week modes request a partial view after storing "1" or
 * "7" under "week-days" in the shared option map, and every other mode gets a month grid. Pages
 * are tagged by position so one already in the container is refreshed instead of duplicated, and
 * the page object returned to the pager is the view itself.
 */
package calendar.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.android.calendarcontent.views.XoneContentCalendar;

import app.error.Throwables;

import androidx.viewpager.widget.PagerAdapter;

import calendar.model.CalendarMode;

import java.util.Calendar;
import java.util.Map;

/** Adapter used by the virtual calendar pager. */
public final class CalendarPagerAdapter extends PagerAdapter {

    public final XoneContentCalendar calendarView;
    public final Calendar baseDate;
    public final Map extraParams;

    /**
     * Creates the pager adapter for one calendar host.
     *
     * @param calendarView owning calendar view
     * @param baseDate base calendar date
     * @param extraParams render options
     */
    public CalendarPagerAdapter(XoneContentCalendar calendarView, Calendar baseDate, Map extraParams) {
        this.calendarView = calendarView;
        this.baseDate = baseDate;
        this.extraParams = extraParams;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Page 1200 shows the base date, so the window runs from 1200 intervals before it to 1199
        // intervals after it.
        return 2400;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            String tag = "##PAGE##" + position;

            // A view tagged for this position may still be in the container; if one is found it is
            // refreshed in place below rather than a second one being added.
            LinearLayout layout = (LinearLayout) container.findViewWithTag(tag);

            Calendar pageDate = (Calendar) this.baseDate.clone();
            // Offset from the centre page: with a month interval, position 1201 gives the base
            // date plus one month and position 1199 gives one month before it.
            pageDate.add(this.calendarView.getIntervalType(), position - 1200);

            CalendarMode calendarMode = this.calendarView.getCalendarMode();

            View view;
            switch (calendarMode) {
                case Day:
                    // The option map is shared by every page and changed before each build; the
                    // month branch does not set this key, so it keeps whatever an earlier day or
                    // week page stored.
                    this.extraParams.put("week-days", "1");

                    if (layout == null) {
                        view = this.calendarView.createPartialCalendarView(pageDate, this.extraParams);
                        container.addView(view);
                    } else {
                        view = this.calendarView.refreshPartialCalendarView(layout, pageDate, this.extraParams);
                    }
                    break;

                case Week:
                    this.extraParams.put("week-days", "7");

                    if (layout == null) {
                        view = this.calendarView.createPartialCalendarView(pageDate, this.extraParams);
                        container.addView(view);
                    } else {
                        view = this.calendarView.refreshPartialCalendarView(layout, pageDate, this.extraParams);
                    }
                    break;

                default:
                    if (layout == null) {
                        view = this.calendarView.createCalendarGridMonthView(pageDate, this.extraParams);
                        container.addView(view);
                    } else {
                        view = this.calendarView.refreshCalendarGridMonthView(layout, pageDate, this.extraParams);
                    }
                    break;
            }

            // Tagging the returned view lets a later call for the same position find it again with
            // findViewWithTag.
            view.setTag(tag);
            return view;
        } catch (Exception error) {
            // Any failure while building the page is rethrown through Throwables.propagate, so the
            // pager never receives a missing page.
            throw Throwables.propagate(error);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a view matches only its own
        // key.
        return view.equals(object);
    }
}
