/*
 * Shows the about screen and opens two external web pages when their rows are tapped, showing a
 * toast if no app can handle the link. The header bar and the back key both close the screen with
 * the same slide-out animation.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_about)
public class AboutActivity extends Activity {

	/**
	 * Page opened by the forum row.
	 */
	private final String TALK_URL = "http://link.example/E4XbL3";
	
	/**
	 * Page opened by the microblog row.
	 */
	private final String WEIBO_URL = "http://m.weibo.cn/?vt=4";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before ViewUtils.inject, which sets the content view from the ContentView
		// annotation; window features cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
	}

	@OnClick(R.id.forum_layout)
	public void onclickForum(View v) {
		Intent intent = new Intent();
		intent.setData(Uri.parse(TALK_URL));
		intent.setAction("android.intent.action.VIEW");
		// startActivity throws when no app can handle the view intent; in that case the
		// check_phone_explorer message is shown instead.
		try {
			startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), R.string.check_phone_explorer, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.microblog_layout)
	public void onclickMicroblog(View v) {
		Intent intent = new Intent();
		intent.setData(Uri.parse(WEIBO_URL));
		intent.setAction("android.intent.action.VIEW");
		try {
			startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), R.string.check_phone_explorer, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.tvHeadbar)
	public void back(View v) {
		finish();

		// Applied right after finish so this pair replaces the default exit animation.
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		// Same exit as the header-bar tap; super.onBackPressed is not called because finish
		// already closes the screen.
		finish();

		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
}
