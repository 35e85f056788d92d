/*
 * Adds a footer row with a progress bar and a hint to a ListView and keeps a four-state machine.
 * NORMAL waits; LOADING has called onLoadMore; FINISH and EXCEPTION stop further automatic loads.
 * The scroll listener and the footer retry tap are the only ways a load starts on its own. The
 * owner must answer each onLoadMore with a stop call, or no further load is asked for.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mo8.phonespeedup.R;

/**
 * A ListView with a load-more footer: when load-more is on and the list, scrolled down from its top,
 * shows its end, the footer shows loading and the listener's onLoadMore is called (a list still at
 * its top, as while a page fills, asks for nothing); the owner then ends the
 * load with stopLoadMore, stopLoadFinish (no more) or stopLoadException (tap the footer to retry).
 */
public class PushListView extends ListView {

	/** Asked for the next page. */
	public interface IXListViewListener {
		void onLoadMore();
	}

	private static final int NORMAL = 0, LOADING = 1, FINISH = 2, EXCEPTION = 3;

	private final View footerContent;
	private final ProgressBar progressBar;
	private final TextView hint;
	private IXListViewListener listener;
	private boolean enable;
	private int state;

	public PushListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		progressBar = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer is added as not selectable, so tapping the row fires no item click; retry
		// goes through the inner content view's own listener.
		addFooterView(footer, null, false);
		footerContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (state == EXCEPTION) {
					startLoad();
				}
			}
		});
		setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Only NORMAL starts a load, so there is one onLoadMore per page. With 20 rows
				// plus the footer, total is 21: first 12 and visible 9 reach 21 and load. First 0
				// is a list still at its top, which never loads.
				if (enable && state == NORMAL && first > 0 && first + visible >= total) {
					startLoad();
				}
			}
		});
		// Starts with load-more off and the footer hidden until the owner enables it; state begins
		// as NORMAL.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** Turns load-more on or off; off hides the footer. */
	public void setPullLoadEnable(boolean enable) {
		this.enable = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	/** Like setPullLoadEnable, and when turned on starts a load at once. */
	public void setPullLoadEnableFirst(boolean enable) {
		setPullLoadEnable(enable);
		if (enable) {
			startLoad();
		}
	}

	public void stopLoadMore() {
		setState(NORMAL);
	}

	public void stopLoadFinish() {
		setState(FINISH);
	}

	public void stopLoadException() {
		setState(EXCEPTION);
	}

	private void startLoad() {
		setState(LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void setState(int state) {
		this.state = state;
		progressBar.setVisibility(state == LOADING ? VISIBLE : GONE);
		hint.setText(state == LOADING ? R.string.xlistview_header_hint_loading
				: state == FINISH ? R.string.xlistview_footer_hint_finish
				: state == EXCEPTION ? R.string.xlistview_footer_hint_exception
				: R.string.xlistview_footer_hint_normal);
	}
}
