/*
 * Holds small view helpers; the one here grows a child's touch target without changing its layout.
 */
package com.mo8.andashi.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * View helpers.
 */
public class ViewTools {

	/**
	 * Enlarges the touch area of a view by the given pixels on each side, through a TouchDelegate
	 * on its parent (which replaces the parent's earlier one). Runs after the parent's layout.
	 */
	public static void increaseClickRegion(final View view, final int top,
			final int bottom, final int left, final int right) {
		final View parent = (View) view.getParent();
		// Posting waits until the parent has laid out, so getHitRect gives real bounds. A 48 by 48
		// view at 0,0 with 10 on each side gets a hit rect from -10,-10 to 58,58.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				view.getHitRect(r);
				r.top -= top;
				r.bottom += bottom;
				r.left -= left;
				r.right += right;
				parent.setTouchDelegate(new TouchDelegate(r, view));
			}
		});
	}
}
