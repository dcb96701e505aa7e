/*
 * Displays log entries as coloured TextView rows in a RecyclerView, keeping them in a SortedList
 * ordered by entry time. The list's callback is a SortedListAdapterCallback tied to this adapter,
 * so changing the list content posts the matching insert, remove and change events to the
 * RecyclerView. updateItems can be called from any thread and hops to the UI thread before
 * submitItems replaces the list. bindText picks colour and text size from the entry's severity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.pelvera.android.framework.activities.ReplicaConsoleActivity;

import app.menu.LogEntry;

import java.util.List;

public final class ColoredTextAdapter extends RecyclerView.Adapter {
    public final Context context;
    /**
     * Ordered by getTime through ItemDiffCallback; entries with equal times compare as equal.
     */
    public final SortedList<LogEntry> differ;

    public ColoredTextAdapter(Context context) {
        this.context = context;

        differ = new SortedList<>(LogEntry.class, new ItemDiffCallback(this));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindText((TextViewHolder) holder, position);
    }

    public void showError(Exception e) {
        // Errors go to the console activity's log when the context is one; otherwise the stack
        // trace is printed.
        if (context instanceof ReplicaConsoleActivity) {
            ((ReplicaConsoleActivity)context).logError(e);
        } else {
            e.printStackTrace();
        }
    }

    @MainThread
    public final void submitItems(List<LogEntry> items) {
        // replaceAll swaps in the given entries and reports only the differences, judged by the
        // callback's item and content checks.
        differ.replaceAll(items);
    }

    public void bindText(TextViewHolder holder, int position) {
        TextView textView = holder.getTextView();

        LogEntry entry = differ.get(position);

        final String sLine = entry.getMessage();
        boolean isLineColoredError = entry.isSevere();
        boolean isLineColoredInfo = entry.isFine();

        // Severe is checked first, so an entry that is both severe and fine shows red at 18sp; an
        // entry that is neither shows gray at 14sp.
        int nBackColor = isLineColoredError ?
                Color.RED : (isLineColoredInfo ? Color.GREEN : Color.GRAY);

        float textSize = isLineColoredError || isLineColoredInfo ? 18 : 14;

        textView.setTextColor(nBackColor);
        textView.setTextSize(textSize);
        textView.setText(sLine);
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(context);
    }

    /**
     * The context must be an Activity, since the cast is needed to post to its UI thread;
     * synchronized orders only the posting, and the replacement itself runs later on the UI
     * thread.
     */
    public synchronized void updateItems(List<LogEntry> items) {
        ((Activity)context).runOnUiThread(() -> submitItems(items));
    }

    @Override
    public int getItemCount() {
        return differ.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class TextViewHolder
        extends RecyclerView.ViewHolder {
        public TextViewHolder(Context context) {
            super(new TextView(context));
        }

        public TextView getTextView() {
            return (TextView) itemView;
        }
    }

    public static class ItemDiffCallback extends SortedListAdapterCallback {
        public ItemDiffCallback(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareById((LogEntry) o1, (LogEntry)o2);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return isSameItem((LogEntry) oldItem, (LogEntry)newItem);
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return isSameContent((LogEntry) oldItem, (LogEntry)newItem);
        }

        /**
         * Identity and content both mean the same time and the same message, so a changed message
         * at the same time counts as a different item.
         */
        public boolean isSameItem(LogEntry oldItem, LogEntry newItem) {
            if (oldItem.getTime() != newItem.getTime())
                return false;

            return TextUtils.equals(oldItem.getMessage(), newItem.getMessage());
        }

        public boolean isSameContent(LogEntry oldItem, LogEntry newItem) {
            if (oldItem.getTime() != newItem.getTime())
                return false;

            return TextUtils.equals(oldItem.getMessage(), newItem.getMessage());
        }

        public int compareById(LogEntry oldItem, LogEntry newItem) {
            return Long.compare(oldItem.getTime(), newItem.getTime());
        }
    }
}
