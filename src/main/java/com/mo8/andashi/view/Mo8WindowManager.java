/*
 * Keeps at most one floating memory view, tracked in a static volatile field. createSmallWindow
 * inflates it and adds it to the window manager as an unfocusable overlay. updateUsedPercent
 * refreshes its text and bar. removeSmallWindow takes it off and clears the field.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.phonespeedup.NullActivity;
import com.mo8.phonespeedup.R;

/**
 * The small floating window at the right edge showing the used-memory percent; a tap on it starts
 * NullActivity (the desktop panel). Window calls run on the main thread; isWindowShowing may be
 * called from any thread.
 */
public class Mo8WindowManager {

	private static volatile View smallWindow;

	public static void createSmallWindow(Context context) {
		// A second call while the view is up does nothing, so the overlay is never added twice.
		if (smallWindow != null) {
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.float_ball, null);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), NullActivity.class);
				// Started from an overlay view rather than an Activity, so NEW_TASK is required.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}
		});
		// NOT_FOCUSABLE leaves keys and the back button to the app beneath; TYPE_PHONE puts the
		// view above ordinary app windows.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		windowManager(context).addView(view, params);
		smallWindow = view;
		updateUsedPercent(context);
	}

	/** Shows the used-memory percent as text and on the bar. */
	public static void updateUsedPercent(Context context) {
		// Reads the field once into a local so the check and the use work on the same view.
		View view = smallWindow;
		if (view == null) {
			return;
		}
		int percent = MemoryUtils.getUsedPercentValue(MemoryUtils.getTotalMemorySize(context),
				MemoryUtils.getAvailableMemory(context));
		((TextView) view.findViewById(R.id.memory_small_percent)).setText(percent + "%");
		((ProgressBar) view.findViewById(R.id.memory_small_progressbar)).setProgress(percent);
	}

	public static void removeSmallWindow(Context context) {
		View view = smallWindow;
		if (view == null) {
			return;
		}
		windowManager(context).removeView(view);
		smallWindow = null;
	}

	public static boolean isWindowShowing() {
		return smallWindow != null;
	}

	private static WindowManager windowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
}
