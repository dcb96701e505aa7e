/*
 * Passes each ViewPager page selection, with its owning slider, to
 * XOneContentSlider.selectItemSafely. Scroll and scroll-state callbacks do nothing.
 */
package app.ui;

import com.pelvera.android.framework.views.XOneContentSlider;

import androidx.viewpager.widget.ViewPager;

// 슬라이더 페이지 변경 콜백을 선택 동기화로 연결한다.
public final class SliderPageListener implements ViewPager.OnPageChangeListener {
	public final XOneContentSlider slider;

	public SliderPageListener(XOneContentSlider owner) {
		this.slider = owner;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		XOneContentSlider.selectItemSafely(this.slider, position);
	}
}
