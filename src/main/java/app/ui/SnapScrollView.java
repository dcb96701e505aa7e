/*
 * Horizontal pager: addPage wraps each view in a FrameLayout one display-width wide inside a
 * horizontal LinearLayout. The view listens to its own touches, and on release or cancel it
 * smooth-scrolls to the nearest page. When that page differs from currentPage it first sends
 * message code 302 (lower page) or 303 (higher page) to the handler. setHandler must be called
 * before a swipe changes the page, because sendPageMessage uses the handler directly. onTouch and
 * scrollToPage share currentPage.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;

public final class SnapScrollView
extends HorizontalScrollView
implements View.OnTouchListener {
	public Handler handler;
	public final LinearLayout pageContainer;
	/**
	 * Index of the page last snapped to or set; it is compared against in onTouch to choose the
	 * message code.
	 */
	public int currentPage;

	public SnapScrollView(Context context) {
		super(context);
		pageContainer = new LinearLayout(context);
		setup();
	}

	public final void sendPageMessage(int code) {
		// Only arg1 carries data: 302 or 303.
		Message message = this.handler.obtainMessage();
		message.arg1 = code;
		this.handler.sendMessage(message);
	}

	public final void addPage(View view) {
		Context context = getContext();
		// Every page is the full display width in pixels, so snapping by measured width lines up
		// only when the view spans the display.
		int pageWidth = context.getResources().getDisplayMetrics().widthPixels;
		FrameLayout frame = new FrameLayout(context);
		Object obj = context;
		float f = 4.0F;
		int margin = (int)Utils.dpToPxCtx((Context)obj, f);
		view.setMinimumWidth(pageWidth);
		// The page view fills its frame with 4dp margins on the top and right.
		obj = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		((FrameLayout.LayoutParams)obj).setMargins(0, margin, margin, 0);
		frame.addView(view, (ViewGroup.LayoutParams)obj);
		// The frame, not the page view, fixes the page width in the row.
		obj = new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		pageContainer.addView(frame, (ViewGroup.LayoutParams)obj);
	}

	public final void setup() {
		ViewGroup.LayoutParams matchParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(matchParent);
		setFadingEdgeLength(0);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		ViewGroup.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		pageContainer.setLayoutParams(containerParams);
		// The 10dp top padding sits above every page.
		pageContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout container = pageContainer;
		Context context = getContext();
		float f = 10.0F;
		// 10dp converted to pixels.
		int topPadding = (int)Utils.dpToPxCtx(context, f);
		container.setPadding(0, topPadding, 0, 0);
		addView((View)pageContainer);
		// Registers itself, so snapping happens in onTouch.
		setOnTouchListener((View.OnTouchListener)this);
	}

	public final void scrollToPage(int page, int pageWidth) {
		currentPage = page;
		// Jumps without animation and without sending a message; page 2 at width 1080 scrolls to x
		// 2160.
		scrollTo(page * pageWidth, 0);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (event == null) {
			return false;
		}
		// Only ACTION_UP and ACTION_CANCEL snap. Other events return false so normal
		// scrolling continues.
		if ((event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_CANCEL)) {
			return false;
		}
		// Snap to the page nearest to the current scroll position.
		int i = getScrollX();
		int pageWidth = getMeasuredWidth();
		// Rounds to the nearest page: scrollX 1700 and width 1080 give (1700 + 540) / 1080 = 2.
		i = (i + pageWidth / 2) / pageWidth;
		// A message is sent only when the page changes; snapping back to the same page sends none.
		if (i < currentPage) {
			sendPageMessage(302);
		} else if (i > currentPage) {
			sendPageMessage(303);
		}
		currentPage = i;
		smoothScrollTo(i * pageWidth, 0);
		// Consumes the release so the scroll view doesn't add its own fling after the snap.
		return true;
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}
}
