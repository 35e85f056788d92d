/*
 * Shows toasts; the clean ones inflate view_toast, set the text and build a Toast by hand instead
 * of using Toast.makeText.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mo8.phonespeedup.R;

/**
 * Toasts: a plain short one, and the clean-result one in its own layout, shown through the
 * application context so it outlives a finishing Activity or a Service.
 */
public class ToastUtils {

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastClean(Context context, String text) {
		showClean(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToastCleanLong(Context context, String text) {
		showClean(context, text, Toast.LENGTH_LONG);
	}

	private static void showClean(Context context, String text, int duration) {
		// Both the inflated view and the Toast use the application context, not the caller's, so
		// the shown toast holds no reference to the caller.
		Context app = context.getApplicationContext();
		View view = LayoutInflater.from(app).inflate(R.layout.view_toast, null);
		((TextView) view.findViewById(R.id.view_tv_content)).setText(text);
		Toast toast = new Toast(app);
		toast.setView(view);
		toast.setDuration(duration);
		toast.show();
	}
}
