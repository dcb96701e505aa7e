package gridpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can also follow one another vertically (setOrientation with
 * LinearLayout.VERTICAL): each page is moved under the previous one and the touch coordinates are
 * swapped, so a vertical swipe turns the page.
 */
public class BaseContentView extends ViewPager {
    public int orientation = LinearLayout.HORIZONTAL;
    /**
     * False keeps the pages from being turned by swiping; they change only when selected.
     */
    public boolean groupSwipe = true;

    public BaseContentView(@NonNull Context context) {
        super(context);
    }

    public BaseContentView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (isVertical()) {
            setPageTransformer(false, new VerticalPageTransformer());
            setOverScrollMode(OVER_SCROLL_NEVER);
        } else {
            setPageTransformer(false, null);
        }
    }

    public void setGroupSwipe(boolean groupSwipe) {
        this.groupSwipe = groupSwipe;
    }

    public final boolean isVertical() {
        return orientation == LinearLayout.VERTICAL;
    }

    /**
     * A page may give itself other layout params after it was added (EditFramePage.refreshFrame
     * sets LinearLayout params); the pager measures its pages with its own params, so those are
     * turned back into the pager's before measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (!checkLayoutParams(child.getLayoutParams()))
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Maps a vertical movement on the view to the horizontal movement the pager tracks, and back.
     */
    private MotionEvent swapXY(MotionEvent event) {
        final float width = getWidth();
        final float height = getHeight();
        if (width <= 0 || height <= 0)
            return event;

        final float newX = (event.getY() / height) * width;
        final float newY = (event.getX() / width) * height;
        event.setLocation(newX, newY);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!groupSwipe)
            return false;

        if (!isVertical())
            return super.onInterceptTouchEvent(event);

        final boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The event goes on to the children as it came.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!groupSwipe)
            return false;

        if (!isVertical())
            return super.onTouchEvent(event);

        return super.onTouchEvent(swapXY(event));
    }

    /**
     * Cancels the horizontal slide of a page and slides it vertically instead.
     */
    public static final class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0f);
                return;
            }

            page.setAlpha(1f);
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(position * page.getHeight());
        }
    }
}
