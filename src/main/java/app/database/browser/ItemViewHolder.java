/*
 * Row view holder whose view is built in code: a text view inside a horizontal scroll view, so
 * long row text can scroll sideways within a fixed-height row. The holder listens to touches on
 * the scroll view and feeds them to a gesture detector. On a confirmed single tap it passes the
 * node last bound through setItem to the click listener.
 */
package app.database.browser;

import app.error.ResIdsGroupC;

import ui.tree.NodeClickListener;
import ui.tree.NodeViewHolder;
import ui.tree.TreeNode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

public final class ItemViewHolder extends NodeViewHolder implements View.OnTouchListener {
    /**
     * Null until setItem is called, and taps before any binding are ignored.
     */
    public TreeNode currentItem;
    public final NodeClickListener listener;
    public final TextView textView;
    public final GestureDetector gestureDetector;

    public final class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // onSingleTapConfirmed fires only when the tap is not the first half of a double tap.
            if (currentItem != null) {
                listener.onNodeClick(currentItem);
            }

            return true;
        }
    }

    public ItemViewHolder(View itemView, TextView textView, NodeClickListener listener) {
        super(itemView);

        this.textView = textView;
        this.listener = listener;

        Context context = itemView.getContext();

        gestureDetector = new GestureDetector(context, new TapListener());
    }

    public static ItemViewHolder create(Context context, NodeClickListener listener) {
        TextView textView = new AppCompatTextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);

        // The font comes from the resource id ResIdsGroupC.firstId, which ResourcesCompat resolves
        // from the app resources.
        Typeface monospaceTypeface = ResourcesCompat.getFont(context, ResIdsGroupC.firstId);

        textView.setTypeface(monospaceTypeface);

        HorizontalScrollView layout = new HorizontalScrollView(context);
        layout.addView(textView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Converts 40dp to pixels for the current density and truncates the result in the cast;
        // for example, a density of 2.75 gives 110 px.
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, metrics);

        int layoutWith = ViewGroup.LayoutParams.MATCH_PARENT;
        int layoutHeight = rowHeight;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(layoutWith, layoutHeight);
        layout.setLayoutParams(layoutParams);

        ItemViewHolder result = new ItemViewHolder(layout, textView, listener);
        // The holder itself is the touch listener, so it has to exist before it can be attached.
        layout.setOnTouchListener(result);

        return result;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setItem(TreeNode node) {
        this.currentItem = node;
    }

    @Override
    public boolean onTouch(View onTouchView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);

        // Returning false lets the scroll view still receive the event and scroll, while the
        // detector only observes it.
        return false;
    }
}
