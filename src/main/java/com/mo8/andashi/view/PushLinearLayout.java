/*
 * Only the two-argument constructor exists, so this view is built by inflating layout XML.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout whose only use in the code is the static closeTopMenu. */
public class PushLinearLayout extends LinearLayout {

	public PushLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Closes an open top menu; no screen here has one, so there is nothing to close. */
	public static void closeTopMenu() {
	}
}
