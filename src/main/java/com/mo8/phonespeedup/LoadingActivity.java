/*
 * Splash screen that shows an image file named frontPage from the app's files directory when one
 * exists and decodes. After 2000 ms it opens MainActivity and finishes itself. On creation it also
 * counts the day's launches in shared preferences. On first start only, it broadcasts launcher
 * requests to install two shortcuts: one to this app's launcher activity and one to
 * AnimationActivity.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.phonespeedup.clean.AnimationActivity;

import java.io.File;
import java.util.Calendar;

public class LoadingActivity extends Activity {
	/**
	 * Delay before GO_HOME fires. onDestroy removes the pending message, so leaving early does not
	 * open the main screen.
	 */
	private static final long SPLASH_DELAY_MILLIS = 2000;
	private static final int GO_HOME = 1000;
	FrameLayout layout;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			}
			super.handleMessage(msg);
		}
	};
	float density = 1.5f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_loading, null);
		LinearLayout welcome = (LinearLayout) view.findViewById(R.id.app_start_view);
		check(welcome);
		setContentView(view);
		launcheTimesOfDay(this);
		createShortCut(this, R.drawable.icon, R.string.app_name);
	}
	
	/**
	 * If the stored day-of-year differs from today's, as on the very first launch or on a new day,
	 * it stores today and resets the count to 1. Otherwise it increments the stored count. A
	 * stored count below 1 is reset to 1. The stored value keeps growing, while the returned value
	 * is capped at 255. Example: the third launch on day 45 reads 2, then stores and returns 3.
	 */
	private int launcheTimesOfDay(Context context){
		    int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		    int dayOfYear_cache = SharedPrefreUtils.getInt(context, "dayOfYear");
			int launcheTimesOfDay = 0;
			if (dayOfYear != dayOfYear_cache) {
				SharedPrefreUtils.putInt(context, "dayOfYear", dayOfYear);
				SharedPrefreUtils.putInt(context, "launcheTimesOfDay", 1);
				launcheTimesOfDay = 1;
			} else {
				launcheTimesOfDay = SharedPrefreUtils.getInt(context, "launcheTimesOfDay");
				if (launcheTimesOfDay >= 1) {
					++launcheTimesOfDay;
					SharedPrefreUtils.putInt(context, "launcheTimesOfDay", launcheTimesOfDay);
					if (launcheTimesOfDay >= 255)
						launcheTimesOfDay = 255;
				} else {
					SharedPrefreUtils.putInt(context, "launcheTimesOfDay", 1);
					launcheTimesOfDay = 1;
				}
			}
			return launcheTimesOfDay;
		}

	private void check(LinearLayout view) {
		// The layout's own background is replaced only when the file exists and decodes. The
		// splash timer starts either way.
		File frontPage = new File(getFilesDir().getAbsolutePath() + "/frontPage");
		if (frontPage.exists()) {
			Drawable loading = Drawable.createFromPath(frontPage.getAbsolutePath());
			if (loading != null) {
				view.setBackgroundDrawable(loading);
			}
		}
		mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left before the splash delay ran out: the main screen is not opened after all.
		mHandler.removeMessages(GO_HOME);
	}

	// 进入首页
	private void goHome() {
		Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
		finish(); // 使用者按后退键 不会再返回闪屏
	}

	
	
	public void createShortCut(Activity context, int iconResId, int appnameResId) {
		// The first-start flag is cleared only after both shortcuts have been requested, so later
		// launches never send them again.
		boolean FIRST_START = SharedPrefreUtils.isFirstStart(context);
		if (FIRST_START) {
			creatMainShortCut(context, iconResId, appnameResId);//创建主界面快捷方式
			creatOneAppCleanShortCut();//创建特殊活动界面得快捷方式
			SharedPrefreUtils.saveFirstStart(context, false);
		}
		
	}

	private void creatMainShortCut(Activity context, int iconResId, int appnameResId) {
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");// 创建Intent
		shortcutintent.putExtra("duplicate", false);// 不允许重复创建
		// The component is built from the package name plus getLocalClassName, so it points at
		// this splash activity.
		ComponentName comp = new ComponentName(this.getPackageName(), this.getPackageName() + "." + this.getLocalClassName());
		Intent mainIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(appnameResId));// 快捷方式的名称
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), iconResId);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);// 快捷方式的图标
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
		context.sendBroadcast(shortcutintent);// 发送广播。OK
	}
	
	/**
	 * When this activity was started with the CREATE_SHORTCUT action, it returns the cleanup
	 * shortcut description as its result and finishes without a broadcast. Otherwise the same
	 * extras are broadcast with the INSTALL_SHORTCUT action.
	 */
	private void creatOneAppCleanShortCut(){
		Intent launchIntent = this.getIntent();
		String action = launchIntent.getAction();
		Intent shortcutIntent = new Intent();

		//创建启动每一个应用程序清理快捷方式的Intent对象
		shortcutIntent.setComponent(new ComponentName(this.getPackageName(), AnimationActivity.class.getName()));
		// The shortcut starts AnimationActivity in a new task that stays out of the recent-apps
		// list.
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		//将对每一个应用程序的清理快捷方式的Intent封装
		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.tool_icon));
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_clean_name));

		//若ACTION为创建快捷方式
		if(("android.intent.action.CREATE_SHORTCUT").equals(action)){
			this.setResult(RESULT_OK, resultIntent);
			this.finish();
			return;
		}

		resultIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		//发送广播
		this.sendBroadcast(resultIntent);
	}

}
