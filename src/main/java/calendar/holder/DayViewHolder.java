package calendar.holder;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one day label of the calendar's day strip.
 */
public final class DayViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public DayViewHolder(Context context) {
        this(new TextView(context));
    }

    public DayViewHolder(TextView textView) {
        super(textView);
        this.textView = textView;
    }

    public TextView getTextView() {
        return textView;
    }
}
