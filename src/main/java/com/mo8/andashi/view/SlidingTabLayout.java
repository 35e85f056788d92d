/*
 * Mirrors a ViewPager as a row of equal-width text tabs inside a horizontal scroll view.
 * setViewPager hooks page changes and builds the tabs. A tab tap sets the pager's page, and each
 * page change recolours the tabs. The pager must already have its adapter when setViewPager or
 * populateTabStrip runs.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mo8.phonespeedup.R;

/**
 * One tab per ViewPager page, titled by the adapter's getPageTitle; the current page's tab is
 * marked, and tapping a tab moves the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// setOnPageChangeListener replaces any listener the pager had, so only one owner can
		// listen this way.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		populateTabStrip();
	}

	/** Rebuilds the tabs from the adapter's page titles. */
	public void populateTabStrip() {
		tabStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// 10 dp as pixels, truncated: at density 3 the padding is 30 px.
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, pad, pad, pad);
			final int page = i;
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					viewPager.setCurrentItem(page);
				}
			});
			// Width 0 with weight 1 shares the strip equally; fillViewport makes the strip at
			// least as wide as this view.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		markTab(viewPager.getCurrentItem());
	}

	private void markTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			((TextView) tabStrip.getChildAt(i)).setTextColor(getResources().getColor(
					i == position ? R.color.tab_text_selected : R.color.tab_text));
		}
	}
}
