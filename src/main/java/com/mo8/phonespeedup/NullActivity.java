/*
 * Launches Mo8DesktopActivity with a bottom-in, top-out transition, then finishes at once so it
 * leaves no screen of its own.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(NullActivity.this,
				Mo8DesktopActivity.class);
		startActivity(intent);
		// 跳转动画
		this.overridePendingTransition(R.anim.acitiviy_bottom_in,
				R.anim.acitiviy_top_out);
		this.finish();
	}


}
