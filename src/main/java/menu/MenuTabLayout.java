/*
 * Builds a tabbed menu: a header with a gradient, a fading title and prev/next buttons, over a
 * SnapScrollView holding one page per child item. setup is the entry point; it stores the item and
 * index, builds the views, then looks up the buttons, which exist only inside the inflated header.
 * currentIndex is the shared selection state. Button clicks scroll the content and post 302 or 303
 * to TabMessageHandler, which calls selectPrevious or selectNext to move the index and refresh the
 * title. The header is found later by its tag "##TABHEADER##" plus the tab id.
 */
package menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.core.AppContext;
import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;
import app.ui.SnapScrollView;

import java.util.List;
import java.util.Vector;

public final class MenuTabLayout extends MenuLayout implements ViewSwitcher.ViewFactory {
	/**
	 * selectNext and selectPrevious keep it within 0 to children size minus 1; setup and selectTab
	 * store it as given.
	 */
	public int currentIndex;
	public String tabId;
	public SnapScrollView contentView;
	public ImageButton prevButton;
	public ImageButton nextButton;
	public String backgroundPath;
	/**
	 * Built with the layout, then handed to the scroll view and every grid page, so their messages
	 * reach this layout.
	 */
	public final Handler handler = new TabMessageHandler(this);

	public MenuTabLayout(Context context) {
		super(context);
		setId(ViewIds.menuTabLayout);
	}

	public final void updateTabTitle() {
		final MenuParentItem menuParentItem = getMenuList();
		final List items = menuParentItem.getChildren();

		// With no children the title and buttons are left as they are.
		if (!items.isEmpty()) {
			final MenuParentItem editParentMenuItemFrame = (MenuParentItem)items.get(currentIndex);
			if (null != editParentMenuItemFrame) {
				final ViewGroup frame = (ViewGroup)findViewWithTag("##TABHEADER##" + tabId);
				if (null != frame) {
					final TextSwitcher textSwitcher = (TextSwitcher)frame.findViewById(ViewIds.tabTitle);
					if (null != textSwitcher) {
						textSwitcher.setText(editParentMenuItemFrame.getItem().getCaption());
						updateButtonVisibility();
					}
				}
			}
		}
	}

	/**
	 * Mode 1 makes list pages and any other mode makes grid pages; headerHeight is passed on to
	 * the initial scrollToPage.
	 */
	public final void buildTabs(final int mode, final int headerHeight) {
		final MenuParentItem menuParentItem = getMenuList();
		if (null != menuParentItem) {
			final List items = menuParentItem.getChildren();
			tabId = menuParentItem.getItem().getName();
			setOrientation(VERTICAL);
			final View frame = View.inflate(getContext(), LayoutIds.tabHeader, null);
			// This tag is how updateTabTitle and updateButtonVisibility find the header again.
			frame.setTag("##TABHEADER##" + tabId);
			addView(
				frame,
				new LayoutParams(
					LayoutParams.MATCH_PARENT,
					(int)Utils.dpToPxCtx(getContext(), 48)
				)
			);
			applyTabGradient(frame);
			final TextSwitcher textSwitcher = (TextSwitcher)frame.findViewById(ViewIds.tabTitle);
			if (null != textSwitcher) {
				// The factory supplies the switcher's TextViews through makeView and must be set
				// before setText is called.
				textSwitcher.setFactory(this);
				textSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
				textSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);
			}

			// Shows the contents
			contentView = new SnapScrollView(getContext());
			contentView.setHandler(handler);
			contentView.setTag("##TABCONTENT##" + tabId);
			contentView.setBackgroundResource(Drawables.tabContentBackground);
			addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			for (Object item : items) {
				final MenuParentItem parentMenuItemFrame = (MenuParentItem)item;
				if (1 == mode) {
					contentView.addPage(new MenuListView(getContext(), parentMenuItemFrame));
				} else {
					final MenuGridView gridView = new MenuGridView(getContext());
					gridView.bind(parentMenuItemFrame, handler);
					contentView.addPage(gridView);
				}
			}

			// A negative starting index skips the initial scroll.
			if (0 <= currentIndex) {
				contentView.scrollToPage(currentIndex, headerHeight);
			}

			updateTabTitle();
			final MenuItemInfo menuItemInfo = menuParentItem.getItem();
			backgroundPath = menuItemInfo.getImageBackground();

			if (!TextUtils.isEmpty(backgroundPath)) {
				// The image goes on contentView, not on this layout, and is sized from this
				// layout's measured size.
				post(this::loadTabBackground);
			}
		}
	}

	public final void loadTabBackground() {
		try {
			final int width = getWidth();
			final int height = getHeight();
			final Drawable drawable = xoneApp.getApp().loadStyledDrawable(backgroundPath, 0, width, height, false);
			if (drawable != null) {
				contentView.setBackground(drawable);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public int getCurrentSelect() {
		return currentIndex;
	}

	public void selectNext() {
		currentIndex = currentIndex + 1;
		// Example: with 3 children and index 2, the index becomes 3, fails the bound and drops
		// back to 2.
		if (currentIndex >= getMenuList().getChildren().size()) {
			currentIndex--;
		}
		updateTabTitle();
	}

	public void selectPrevious() {
		currentIndex = currentIndex - 1;
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		updateTabTitle();
	}

	/**
	 * This scrolls but does not refresh the title or buttons.
	 */
	public void selectTab(int index, int headerHeight) {
		currentIndex = index;
		contentView.scrollToPage(index, headerHeight);
	}

	public void setup(MenuParentItem menuParentItem, int mode, int index, int headerHeight) {
		setMenuParentItem(menuParentItem);
		currentIndex = index;
		buildTabs(mode, headerHeight);
		prevButton = (ImageButton)findViewById(ViewIds.tabPrevButton);
		nextButton = (ImageButton)findViewById(ViewIds.tabNextButton);
		bindButtons();
		updateButtonVisibility();
	}

	@Override
	public View makeView() {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(34f);
		textView.setTextColor(xoneApp.getApp().getBorderColor());
		// radius, dx, dy, shadowColor
		textView.setShadowLayer(1.4f, 1.4f, 1.2f, Color.parseColor("#FF730000"));
		return textView;
	}

	/**
	 * The app's page title is read as comma-separated colors for a top-to-bottom gradient, for
	 * example "#FF0000,#0000FF" fades red into blue; Color.parseColor throws on any entry it
	 * cannot parse.
	 */
	public static void applyTabGradient(View view) {
		final AppContext appContext = xoneApp.getApp();
		final String[] args = appContext.getPageTitle().split(",");
		final int borderColor = appContext.getBorderColor();
		final Vector colors = new Vector();

		for (String colorString : args) {
			colors.add(Color.parseColor(colorString));
		}

		// Forces at least one color in gradient
		if (colors.isEmpty()) {
			colors.add(Color.WHITE);
		}

		// Forces at least two colors in gradient
		if (colors.size() == 1) {
			// GradientDrawable needs two colors, so a single color such as "#00FF00" is doubled
			// into a solid fill.
			colors.add(colors.get(0));
		}

		final int[] colorsArray = new int[colors.size()];
		for (int index = 0; index < colors.size(); index++) {
			colorsArray[index] = (Integer)colors.get(index);
		}

		final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsArray);
		drawable.setCornerRadii(new float[] {4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f});
		// This call replaces the per-corner array, leaving a uniform 4 px radius.
		drawable.setCornerRadius(4);
		drawable.setShape(GradientDrawable.RECTANGLE);
		// A 2 px border drawn in the app's border color.
		drawable.setStroke(2, borderColor);
		view.setBackground(drawable);
	}

	public final void bindButtons() {
		final ImageButton aImageButton = prevButton;
		if (null != aImageButton) {
			aImageButton.setClickable(true);
			aImageButton.setOnClickListener(this::onPrevClicked);
		}

		final ImageButton tImageButton = nextButton;
		if (null != tImageButton) {
			tImageButton.setClickable(true);
			tImageButton.setOnClickListener(this::onNextClicked);
		}
	}

	public final void updateButtonVisibility() {
		final ViewGroup frame = (ViewGroup)findViewWithTag("##TABHEADER##" + tabId);
		if (null == frame) {
			return;
		}

		// If the prev button is missing the method returns early, so the next button is not
		// updated either.
		final ImageButton aImageButton = prevButton;
		if (null == aImageButton) {
			return;
		}

		if (currentIndex == 0) {
			aImageButton.setVisibility(View.GONE);
		} else {
			aImageButton.setVisibility(View.VISIBLE);
		}

		final ImageButton tImageButton = nextButton;
		if (null == tImageButton) {
			return;
		}

		// Example: with 3 children, index 2 hides next; with one child both buttons are hidden.
		if (currentIndex >= getMenuList().getChildren().size() - 1) {
			tImageButton.setVisibility(View.GONE);
		} else {
			tImageButton.setVisibility(View.VISIBLE);
		}
	}

	public final void onPrevClicked(final View view) {
		// The index and title change later, when the handler runs case 302; the content scrolls
		// left by this layout's width.
		final Message msg = handler.obtainMessage();
		msg.arg1 = 302;
		handler.sendMessage(msg);
		contentView.smoothScrollBy(-getWidth(), 0);
	}

	public final void onNextClicked(final View view) {
		final Message msg = handler.obtainMessage();
		msg.arg1 = 303;
		handler.sendMessage(msg);
		contentView.smoothScrollBy(getWidth(), 0);
	}
}
