/*
 * Builds one Dialog from view_dialog in the constructor and reuses its views. init fills the icon,
 * title and content and swaps the callback; show and close drive the dialog. Both buttons forward
 * to whichever callback init set last.
 */
package com.mo8.andashi.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mo8.phonespeedup.R;

/**
 * A dialog with an icon, a title, a content view and confirm/cancel buttons. init may be called
 * again on the same instance to show another content.
 */
public class DialogUtils {

	/** Called by the buttons; the callback closes the dialog itself when it wants to. */
	public interface DialogCallBack {
		void confirm(DialogUtils dialog);

		void cancel(DialogUtils dialog);
	}

	private final Dialog dialog;
	private final ImageView icon;
	private final TextView title;
	private final FrameLayout content;
	private View contentView;
	private DialogCallBack callBack;

	public DialogUtils(Context context) {
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.view_dialog);
		icon = (ImageView) dialog.findViewById(R.id.view_dialog_iv_icon);
		title = (TextView) dialog.findViewById(R.id.view_dialog_text_title);
		content = (FrameLayout) dialog.findViewById(R.id.view_dialog_ll_content);
		dialog.findViewById(R.id.view_dialog_btn_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// callBack is read at click time, not captured here, so the buttons reach the
				// callback of the latest init; init therefore must run before the dialog is shown.
				callBack.confirm(DialogUtils.this);
			}
		});
		dialog.findViewById(R.id.view_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callBack.cancel(DialogUtils.this);
			}
		});
	}

	public void init(int iconResId, String title, View contentView, DialogCallBack cb) {
		icon.setImageResource(iconResId);
		this.title.setText(title);
		// Clearing first keeps only the new content; a view that already has another parent must
		// be detached before, as addView throws for it.
		content.removeAllViews();
		content.addView(contentView);
		this.contentView = contentView;
		callBack = cb;
	}

	public void show() {
		dialog.show();
	}

	public void close() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public View getContentView() {
		return contentView;
	}
}
