/*
 * Renders a strip of day labels, one per position, counting forward in days from a base date.
 * setData supplies the date, style, flag bits, item count and mode together and rebinds
 * everything; until it runs the count is zero, so no cell is bound with a null date or style. Each
 * bind derives the cell date, builds the label with formatCellText from the day name and number,
 * then applies colour, alignment, text size and font from the style. Bind failures are caught and
 * logged through the current activity when it can report errors, and printed otherwise.
 */
package calendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.error.ColorUtils;

import app.core.AppContext;
import app.core.ErrorReporter;

import app.style.ViewStyler;

import calendar.holder.DayViewHolder;
import calendar.model.CalendarMode;
import calendar.model.CalendarSettings;

import java.util.Calendar;

/** Day strip recycler-view adapter. */
public final class DayStripAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final AppContext app;
    public final String languageCode;
    public final String countryCode;

    public Calendar baseDate;
    public CalendarSettings style;
    public int flags;
    public int itemCount;
    public CalendarMode calendarMode;

    /**
     * Creates a day strip adapter.
     *
     * @param context activity context
     */
    public DayStripAdapter(Context context) {
        this.context = context;
        // The application context must be an AppContext or construction fails with a cast error;
        // the two values read next are taken once here and later passed unchanged to font styling.
        app = (AppContext) context.getApplicationContext();
        languageCode = app.getVersionName();
        countryCode = app.getLanguage();
    }

    /**
     * Reports a recoverable adapter error through the current activity when possible.
     *
     * @param throwable recoverable failure
     */
    private void reportError(Throwable throwable) {
        Activity activity = app.getCurrentActivity();

        // Only an activity implementing ErrorReporter receives the error; anything else, including
        // no current activity, falls through to a printed stack trace.
        if (activity instanceof ErrorReporter) {
            ((ErrorReporter) activity).logError(throwable);
            return;
        }

        throwable.printStackTrace();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCell((DayViewHolder) holder, position);
    }

    /**
     * Replaces the binding data used by the strip.
     *
     * @param baseDate base date
     * @param style cached style
     * @param flags text combination flags
     * @param itemCount total item count
     * @param calendarMode calendar mode
     */
    public void setData(Calendar baseDate, CalendarSettings style, int flags, int itemCount, CalendarMode calendarMode) {
        this.baseDate = baseDate;
        this.style = style;
        this.flags = flags;
        this.itemCount = itemCount;
        this.calendarMode = calendarMode;
        // Every cell depends on these values, so the whole strip is rebound instead of individual
        // items.
        notifyDataSetChanged();
    }

    /**
     * Formats one strip cell label.
     *
     * @param dayFormat configured format
     * @param dayName localized day name
     * @param dayNumber day number
     * @return formatted label
     */
    public final CharSequence formatCellText(String dayFormat, String dayName, String dayNumber) {
        // Month mode ignores the configured format and shows only the day name; other modes fall
        // back to the name followed by the number when no format is configured.
        if (this.calendarMode == CalendarMode.Month) {
            dayFormat = "##DAY_NAME##";
        } else if (TextUtils.isEmpty(dayFormat)) {
            dayFormat = "##DAY_NAME####DAY_NUMBER##";
        }

        // Bit 1 fills in the day name and bit 2 the day number; a placeholder whose bit is clear
        // stays in the text unreplaced.
        if ((this.flags & 1) > 0) {
            dayFormat = dayFormat.replaceAll("##DAY_NAME##", dayName);
        }

        if ((this.flags & 2) > 0) {
            String cellText = dayFormat.replaceAll("##DAY_NUMBER##", dayNumber);
            // Only the first occurrence of the number is made bold. Example: default format, flags
            // 3, name "Mon" and number "5" give "Mon5" with the bold span from index 3 to 4.
            int start = cellText.indexOf(dayNumber);
            SpannableString boldSpannable = new SpannableString(cellText);
            boldSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + dayNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return boldSpannable;
        }

        return dayFormat;
    }

    /**
     * Binds one strip cell view.
     *
     * @param holder target holder
     * @param position adapter position
     */
    public void bindCell(DayViewHolder holder, int position) {
        try {
            Calendar cellCalendar = (Calendar) this.baseDate.clone();
            // Position 0 is the base date itself and each later position adds one day, rolling
            // over month and year boundaries.
            cellCalendar.add(Calendar.DATE, position);

            TextView textView = holder.getTextView();

            int dayOfWeek = cellCalendar.get(Calendar.DAY_OF_WEEK);

            // The second argument is the fallback colour, here fully transparent.
            textView.setBackgroundColor(ColorUtils.parseColorFallback(this.style.stripBackgroundColor, "#00000000"));

            // 30 and 10 are DateUtils.LENGTH_SHORT and LENGTH_LONG, selecting an abbreviated or a
            // full day name.
            String dayName = DateUtils.getDayOfWeekString(dayOfWeek, this.style.shortDayNames ? 30 : 10);
            String dayNumber = String.valueOf(cellCalendar.get(Calendar.DAY_OF_MONTH));
            textView.setText(formatCellText(this.style.dayFormat, dayName, dayNumber));
            textView.setVisibility(View.VISIBLE);

            // "center" centres on both axes, while "right" and the default left set horizontal
            // gravity only.
            if ("center".equals(this.style.alignment)) {
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            } else if ("right".equals(this.style.alignment)) {
                textView.setGravity(Gravity.RIGHT);
            } else {
                textView.setGravity(Gravity.LEFT);
            }

            // Per-day colours are indexed by DAY_OF_WEEK minus one, so Sunday uses entry 0 and
            // Saturday entry 6; the array needs seven entries, and a single-entry array is ignored
            // in favour of the strip text colour.
            if (this.style.dayColors != null && this.style.dayColors.length > 1) {
                textView.setTextColor(ColorUtils.parseColorFallback(this.style.dayColors[dayOfWeek - 1], "#FFFFFFFF"));
            } else {
                textView.setTextColor(ColorUtils.parseColorFallback(this.style.stripTextColor, "#FFFFFFFF"));
            }

            // The size is 8 dip plus the style offset, so an offset of 4 gives 12 dip.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8 + this.style.textSizeOffset);

            String fontName = this.style.fontName;
            // A font is applied only when a name is configured; otherwise the view keeps its
            // current typeface.
            if (!TextUtils.isEmpty(fontName)) {
                ViewStyler.applyFont(textView, this.languageCode, this.countryCode, fontName, false, false, false);
            }
        } catch (Exception bindError) {
            // A failure leaves the cell with only the properties set before the exception.
            reportError(bindError);
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DayViewHolder(this.context);
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }
}
