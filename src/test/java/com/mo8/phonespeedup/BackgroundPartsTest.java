/*
 * Drives the app's background pieces under Robolectric through broadcasts, clicks and service or
 * activity controllers, then checks the memory figures, windows, widget views and toasts they
 * produce. Two shadows stand in for the platform: Device turns every background kill into freed
 * memory, and Launcher delivers widget updates to the hosted views on the main looper. setUp
 * resets the static state the tests share: 2048 MB total, 530 MB available, no floating window,
 * service not running and an empty ignore list. Most checks poll with await, which keeps the main
 * looper turning while worker threads finish.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.receiver.AppChangedListener;
import com.mo8.andashi.receiver.PackageChangedReceiver;
import com.mo8.andashi.service.Mo8MemoryService;
import com.mo8.andashi.service.Mo8WidgetService;
import com.mo8.andashi.utils.AlarmManagerUtils;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.DipAndPxUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.Mo8WindowManager;
import com.mo8.phonespeedup.actions.ForceStopDeskAppsAction;
import com.mo8.phonespeedup.clean.AnimationActivity;
import com.mo8.phonespeedup.clean.AppWidget;
import com.mo8.stat.StasticManager;
import com.mo8.stub.device.ShadowProcessMemory;
import com.mo8.stub.server.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The background parts, each from its own start: memory service, desktop panel, widget, one-tap clean, receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BackgroundPartsTest.Device.class, BackgroundPartsTest.Launcher.class })
public class BackgroundPartsTest {
	private static final String HOME = "com.example.launcher", RADIO = "com.example.radio";
	// KEY holds the time of the last auto clean; the tests backdate it to set the gap since that
	// clean, and read it back to see whether a clean ran.
	private static final String KEY = Mo8MemoryService.Setting_auto_clean_on_keyguard_time;
	private final Application app = RuntimeEnvironment.getApplication();

	/** The device: a stopped app's memory comes free (freedMb per package). */
	@Implements(ActivityManager.class)
	public static class Device extends ShadowProcessMemory {
		/**
		 * Packages stopped so far, in order; a copy-on-write list because kills may arrive on
		 * threads other than the test's while it reads the list.
		 */
		static final List<String> killed = new CopyOnWriteArrayList<String>();
		/**
		 * MB that each kill frees; setUp sets 100, and one test sets 1 and then 0 to reach the
		 * smallest toast and the no-gain toast.
		 */
		static long freedMb;

		/**
		 * Adds freedMb to the available memory the shadow reports, so 530 MB plus one kill gives
		 * 630 MB; the shift by 20 turns MB into bytes.
		 */
		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			killed.add(pkg);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			getMemoryInfo(mi);
			mi.availMem += freedMb << 20;
			setMemoryInfo(mi);
		}
	}

	/** The launcher hosting the widget: an update for the provider reaches its widgets, on the host's thread. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		/**
		 * Expands a provider-wide update to that provider's widget ids and applies it later on the
		 * main looper, so the views change only when the test runs the looper. The views are
		 * cloned first so that later edits by the caller to the same object cannot reach the
		 * pending update.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			final int[] ids = getAppWidgetIds(provider);
			final RemoteViews copy = views.clone();
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, copy));
		}
	}

	@Before
	public void setUp() {
		// Static fields outlive a test in the same JVM, so each one is reset here. 530 of 2048 MB
		// available means 1518 MB used, about 74%.
		ReflectionHelpers.setStaticField(MemoryUtils.class, "memTotal", 2048L << 20);
		ReflectionHelpers.setStaticField(Mo8WindowManager.class, "smallWindow", null);
		AppUtils.PackageInfoListDirty = true;
		Mo8MemoryService.running = false;
		ForceStopDeskAppsAction.ignoreBeans.clear();
		Device.killed.clear();
		Device.freedMb = 100;
		avail(530);
	}

	@After
	public void tearDown() {
		// Puts memTotal back to zero so that later test classes do not see this class's 2048 MB.
		ReflectionHelpers.setStaticField(MemoryUtils.class, "memTotal", 0L);
	}

	// The window shows only while a home app is the top task: home registers the launcher and top
	// switches the task. 74% is 1518 of 2048 MB used; after avail(1000) the bar reads 51, from
	// 1048 of 2048. With the desktop-only tip off the window shows over other apps, and with the
	// window setting off it hides everywhere.
	@Test
	public void memoryServiceShowsTheWindowOnHomeAndCleansWhenTheScreenGoesOff() throws Exception {
		home();
		TestSupport.runApp(RADIO, "电台", RADIO, 3101, 30000, false);
		// The service is started through AlarmManagerUtils and its recorded intent is replayed
		// into a controller, since Robolectric records started services without running them.
		AlarmManagerUtils.startMo8MemoryService(app);
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<Mo8MemoryService> sc = Robolectric.buildService(Mo8MemoryService.class, start).create().startCommand(0, 1);
		assertTrue(Mo8MemoryService.running);
		Thread.sleep(1200); // refreshes while no task is listed: no window, and the refresh goes on
		idle();
		assertFalse(Mo8WindowManager.isWindowShowing());
		top(HOME);
		assertTrue(await(Mo8WindowManager::isWindowShowing));
		View ball = floatWindow();
		assertEquals("74%", ((TextView) ball.findViewById(R.id.memory_small_percent)).getText().toString());
		avail(1000);
		assertTrue(await(() -> ((ProgressBar) ball.findViewById(R.id.memory_small_progressbar)).getProgress() == 51));
		top(RADIO);
		assertTrue(await(() -> !Mo8WindowManager.isWindowShowing()));
		SharedPrefreUtils.putBoolean(app, "settings_float_window_only_desktop_tip", false);
		assertTrue(await(Mo8WindowManager::isWindowShowing));
		SharedPrefreUtils.putBoolean(app, "settings_open_float_window", false);
		assertTrue(await(() -> !Mo8WindowManager.isWindowShowing()));

		// The screen-off clean stops the radio on another thread; its toast appears only after a
		// later screen-on, so each poll sends one.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(await(() -> Device.killed.contains(RADIO)));
		assertTrue(await(() -> {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			return ShadowToast.shownToastCount() > 0;
		}));
		// 100 MB freed of 2048 MB is 4.88%, shown as 4%.
		assertEquals("释放内存100M,提升速度4%", toast());
		// A second screen-on must not repeat the toast, so the count stays at 1.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		sc.destroy();
	}

	// A screen-off clean needs more than 15 minutes since KEY (14 fails, 16 runs) and the keyguard
	// setting left on; a run stamps KEY with the current time. onLowMemory cleans only once
	// settings_auto_clean_on_mem_low is on, and it keeps the same 15-minute gap. The floating
	// window is switched off so that no window is shown during the test.
	@Test
	public void autoCleanRunsAtMostOnceIn15MinutesAndOnlyWithItsSetting() {
		SharedPrefreUtils.putBoolean(app, "settings_open_float_window", false);
		ServiceController<Mo8MemoryService> sc = Robolectric.buildService(Mo8MemoryService.class).create().startCommand(0, 1);
		long min = 60 * 1000;
		assertFalse(screenOffCleans(14 * min));
		assertTrue(screenOffCleans(16 * min));
		assertTrue(System.currentTimeMillis() - SharedPrefreUtils.getLong(app, KEY) < min);
		SharedPrefreUtils.putBoolean(app, "settings_lock_auto_clean_on_keyguard", false);
		assertFalse(screenOffCleans(16 * min));

		SharedPrefreUtils.putLong(app, KEY, System.currentTimeMillis() - 16 * min);
		sc.get().onLowMemory();
		// The longs are compared as doubles with a 1000 ms tolerance, because the clock has moved
		// on since the put.
		assertEquals(System.currentTimeMillis() - 16 * min, SharedPrefreUtils.getLong(app, KEY), 1000);
		SharedPrefreUtils.putBoolean(app, "settings_auto_clean_on_mem_low", true);
		sc.get().onLowMemory();
		assertTrue(System.currentTimeMillis() - SharedPrefreUtils.getLong(app, KEY) < min);
		SharedPrefreUtils.putLong(app, KEY, System.currentTimeMillis() - 14 * min);
		sc.get().onLowMemory();
		assertEquals(System.currentTimeMillis() - 14 * min, SharedPrefreUtils.getLong(app, KEY), 1000);
		sc.destroy();
	}

	// Five apps p1..p5 are given 10000..50000 in runApp. A tap on the ball goes through
	// NullActivity, which finishes at once after starting the panel. The pager holds four apps per
	// page, so five apps make two pages; stopping p4 leaves four apps and one page. p5 is then
	// ignored, so the final clean stops only p1..p3, and the toast shows their 60000 times 1024,
	// about 2.9% of total, as 2%.
	@Test
	public void floatingWindowTapOpensThePanelThatStopsTheApps() {
		for (int i = 1; i <= 5; i++) {
			TestSupport.runApp("com.example.p" + i, "应用" + i, "com.example.p" + i, 3200 + i, 10000 * i, false);
		}
		Mo8WindowManager.createSmallWindow(app);
		floatWindow().performClick();
		Intent toNull = shadowOf(app).getNextStartedActivity();
		NullActivity nul = Robolectric.buildActivity(NullActivity.class, toNull).setup().get();
		assertTrue(nul.isFinishing());
		List<String> details = new ArrayList<String>();
		// The intent NullActivity started is the panel's.
		ActivityController<Mo8DesktopActivity> dc = panel(shadowOf(nul).getNextStartedActivity(), details);
		Mo8DesktopActivity desk = dc.get();
		ViewPager pager = (ViewPager) desk.findViewById(R.id.widget_viewpager);
		assertTrue(await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2));
		assertTrue(details.toString(), details.contains("正在扫描:应用3"));
		assertEquals("已用1.5G / 2G", text(desk, R.id.widget_tv_memory_use_percent));

		// Pager children are not kept in page order, so the full first page is found as the grid
		// holding four items.
		GridView first = page(pager, 4);
		// p5, the app given the most memory, is listed first.
		assertEquals("应用5", ((ProcessBean) first.getAdapter().getItem(0)).getPkgInfo().getLabel());
		assertFalse(first.getAdapter().getItem(0).equals(new ProcessBean())); // one with no PkgInfo is another
		ArrayList<ProcessBean> four = new ArrayList<ProcessBean>(Collections.nCopies(4, new ProcessBean()));
		assertEquals(0, new ProcessSmallAdapter(1, desk, four, 4).getCount()); // a page past the end of a list that shrank
		// Item 1 is p4; its pop-up's clean entry stops just that app.
		first.performItemClick(first.getChildAt(1), 1, 1);
		desk.window.getContentView().findViewById(R.id.widget_pop_ll_clean).performClick();
		assertTrue(await(() -> Device.killed.contains("com.example.p4") && pager.getAdapter().getCount() == 1));
		// The pager rebuilt its pages after the clean, so the grid is looked up again.
		first = page(pager, 4);
		first.performItemClick(first.getChildAt(0), 0, 0);
		desk.window.getContentView().findViewById(R.id.widget_pop_ll_ignore).performClick();
		idle();
		assertEquals(View.VISIBLE, first.getAdapter().getView(0, null, first).findViewById(R.id.widget_iv_process_ignore).getVisibility());

		desk.findViewById(R.id.widget_rl_cleaning_process).performClick();
		assertTrue(await(desk::isFinishing));
		assertEquals("释放内存" + FormatUtils.formatFileSize(60000 * 1024) + ",提升速度2%", toast());
		assertTrue(Device.killed.containsAll(Arrays.asList("com.example.p1", "com.example.p2", "com.example.p3")));
		assertFalse(Device.killed.contains("com.example.p5"));
		dc.pause().stop().destroy();

		details.clear();
		// A second open does not rescan: no scanning text reaches the watcher, and one page is
		// still shown.
		Mo8DesktopActivity again = panel(new Intent(app, Mo8DesktopActivity.class), details).get();
		ViewPager pager2 = (ViewPager) again.findViewById(R.id.widget_viewpager);
		assertTrue(await(() -> pager2.getAdapter() != null && pager2.getAdapter().getCount() == 1));
		assertFalse(details.toString(), details.toString().contains("正在扫描"));
		// A touch-down on R.id.widget_rl_all closes the panel.
		again.findViewById(R.id.widget_rl_all).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(again.isFinishing());
	}

	// Builds the panel and records every text shown in the running-process detail line. The
	// watcher is attached after create but before start and resume, so texts set in those steps
	// and after them are all captured.
	private ActivityController<Mo8DesktopActivity> panel(Intent intent, List<String> details) {
		ActivityController<Mo8DesktopActivity> c = Robolectric.buildActivity(Mo8DesktopActivity.class, intent).create();
		((TextView) c.get().findViewById(R.id.widget_tv_running_process_detail)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
			public void onTextChanged(CharSequence s, int a, int b, int d) {}
			public void afterTextChanged(Editable s) { details.add(s.toString()); }
		});
		return c.start().postCreate(null).resume().visible();
	}

	// Returns the pager's grid whose adapter holds count items, or null when no page has that
	// many.
	private static GridView page(ViewPager pager, int count) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView g = (GridView) pager.getChildAt(i);
			if (g.getAdapter().getCount() == count) {
				return g;
			}
		}
		return null;
	}

	// With no running apps the detail line says there is nothing to close, and the clean button
	// closes the panel with the best-state toast. Back and pause also finish the panel.
	@Test
	public void panelWithNothingToCleanSaysSoAndClosesWithTheBestStateToast() {
		ActivityController<Mo8DesktopActivity> dc = panel(new Intent(app, Mo8DesktopActivity.class), new ArrayList<String>());
		assertTrue(await(() -> "暂时没有可关闭的软件".equals(text(dc.get(), R.id.widget_tv_running_process_detail))));
		dc.get().findViewById(R.id.widget_rl_cleaning_process).performClick();
		assertTrue(await(dc.get()::isFinishing));
		assertEquals("手机已达最佳状态", toast());
		ActivityController<Mo8DesktopActivity> back = panel(new Intent(app, Mo8DesktopActivity.class), new ArrayList<String>());
		back.get().onBackPressed();
		assertTrue(back.get().isFinishing());
		ActivityController<Mo8DesktopActivity> paused = panel(new Intent(app, Mo8DesktopActivity.class), new ArrayList<String>());
		paused.pause();
		assertTrue(paused.get().isFinishing());
	}

	// With 530 MB free of 2048 the widget bar reaches 75 and shows 1.48G used. The clean tap sends
	// a service intent that the test replays into Mo8WidgetService. The spinner shows while the
	// radio is stopped and then hides, and the bar drops to 69 once 630 MB are free. btnSend opens
	// MainActivity.
	@Test
	public void widgetShowsTheMemoryAndItsCleanTapStopsAppsAndAnimatesTheBar() {
		TestSupport.runApp(RADIO, "电台", RADIO, 3101, 30000, false);
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		View w = host.getViewFor(host.createWidget(AppWidget.class, R.layout.appwidgetlayout));
		ProgressBar bar = (ProgressBar) w.findViewById(R.id.progressDownload);
		assertTrue(await(() -> bar.getProgress() == 75));
		assertEquals("已用内存:1.48G", ((TextView) w.findViewById(R.id.tv_used_memory)).getText().toString());
		assertEquals("剩余:530M", ((TextView) w.findViewById(R.id.tv_all_memory)).getText().toString());

		w.findViewById(R.id.rl_clean).performClick();
		Intent relay = shadowOf(app).getNextStartedService();
		assertEquals(AppWidget.ACTION_APPWIDGET_START, relay.getAction());
		Robolectric.buildService(Mo8WidgetService.class, relay).create().startCommand(0, 1);
		assertTrue(await(() -> w.findViewById(R.id.pb_progressbar).getVisibility() == View.VISIBLE));
		assertTrue(await(() -> ShadowToast.shownToastCount() > 0));
		assertEquals("释放内存100M,提升速度4%", toast());
		assertEquals(Collections.singletonList(RADIO), Device.killed);
		assertTrue(await(() -> bar.getProgress() == 69 && w.findViewById(R.id.pb_progressbar).getVisibility() == View.GONE));

		w.findViewById(R.id.btnSend).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// A shortcut launch without source bounds finishes at once. With bounds, the icon's left
	// margin is the bounds' centre x, 150, minus 40 dp. The clean stops the radio and starts
	// Mo8MemoryService, and the activity finishes after the toast. This toast has a full-width
	// comma and a trailing space, unlike the panel's.
	@Test
	public void oneTapCleanAnimatesOverTheShortcutThenToastsAndFinishes() {
		TestSupport.runApp(RADIO, "电台", RADIO, 3101, 30000, false);
		Intent shortcut = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, AnimationActivity.class));
		assertTrue(Robolectric.buildActivity(AnimationActivity.class, shortcut).create().get().isFinishing());
		shortcut.setSourceBounds(new Rect(100, 300, 200, 400));
		AnimationActivity a = Robolectric.buildActivity(AnimationActivity.class, shortcut).setup().get();
		View icon = a.findViewById(R.id.shortcut);
		assertEquals(150 - DipAndPxUtils.dip2px(a, 40), ((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin);
		assertTrue(icon.getAnimation() != null);
		assertTrue(await(() -> ShadowToast.shownToastCount() > 0));
		assertEquals("释放内存100M，速度提升4% ", toast());
		assertTrue(Device.killed.contains(RADIO));
		assertEquals(Mo8MemoryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(await(a::isFinishing));
	}

	// One MB of 2048 is about 0.05%, yet it reads 1%, and no gain gives the best-state text.
	// ShadowToast.reset drops the previous pass's toast so that await waits for the new one.
	@Test
	public void cleanPercentIsAtLeastOneAndNoGainShowsTheBestState() {
		TestSupport.runApp(RADIO, "电台", RADIO, 3101, 30000, false);
		Intent shortcut = new Intent(app, AnimationActivity.class);
		shortcut.setSourceBounds(new Rect(100, 300, 200, 400));
		String[] expect = { "释放内存1M，速度提升1% ", "手机已达最佳状态 " };
		for (int i = 0; i < 2; i++) {
			Device.freedMb = 1 - i;
			ShadowToast.reset();
			Robolectric.buildActivity(AnimationActivity.class, shortcut).setup();
			assertTrue(await(() -> ShadowToast.shownToastCount() > 0));
			assertEquals(expect[i], toast());
		}
	}

	// Boot schedules an alarm with a 3000 ms interval, starts the service at once and asks the
	// stub server for a user id, after which the user is no longer new. Firing the alarm starts
	// the service only while Mo8MemoryService.running is false. The stat store is cleared first so
	// that the user starts as new.
	@Test
	public void bootAsksForAUserIdAndSchedulesTheServiceWhichTheAlarmStarts() throws Exception {
		StubServers.start();
		StasticManager stat = StasticManager.getStasticManager(app);
		stat.stasticStore.edit().clear().commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(3000, alarm.interval);
		assertEquals(Mo8MemoryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(await(() -> !stat.isNewUser()));

		Mo8MemoryService.running = true;
		alarm.operation.send();
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		Mo8MemoryService.running = false;
		alarm.operation.send();
		idle();
		assertEquals(Mo8MemoryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// Removal drops the package from the cache and from MainActivity's list. Disabling an
	// installed app is reported as a removal, and re-enabling it puts it back in the cache. A
	// change for a package that is not installed is reported as a change. getAllPackageInfo is
	// called before the deletion so that the cache already holds the game.
	@Test
	public void packageBroadcastsUpdateTheCacheTellTheListenersAndTheProcessList() throws Exception {
		StubServers.start();
		TestSupport.runApp("com.example.game", "游戏", "com.example.game", 3301, 40000, false);
		TestSupport.runApp(RADIO, "电台", RADIO, 3101, 30000, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = TestSupport.list(main, false);
		assertTrue(await(() -> TestSupport.texts(list).contains("游戏")));
		List<String> told = new ArrayList<String>();
		PackageChangedReceiver.addAppRemovedListener(new AppChangedListener() {
			public void onAppRemoved(String p) { told.add("-" + p); }
			public void onAppChanged(String p) { told.add("~" + p); }
			public void onAppAdded(String p) { told.add("+" + p); }
		});
		PackageManager pm = app.getPackageManager();
		AppUtils.getAllPackageInfo(app);
		shadowOf(pm).deletePackage("com.example.game");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game");
		assertTrue(await(() -> !TestSupport.texts(list).contains("游戏")));
		TestSupport.installApp("com.example.map", "地图", false, 1);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.map");
		pm.setApplicationEnabledSetting(RADIO, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, RADIO);
		assertEquals("[-com.example.game, +com.example.map, -com.example.radio]", told.toString());
		assertEquals("[com.example.map]", cached("com.example.game", "com.example.map", RADIO));
		pm.setApplicationEnabledSetting(RADIO, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, RADIO);
		assertEquals("[com.example.map, com.example.radio]", cached("com.example.game", "com.example.map", RADIO));
		packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.gone");
		assertTrue(told.toString(), told.contains("~com.example.gone"));
	}

	/** Delivered as the system does: Robolectric routes no broadcast with data to a manifest receiver. */
	private void packageBroadcast(String action, String pkg) {
		new PackageChangedReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
		idle();
	}

	/** Which of the packages the package cache holds (read without a reload). */
	private String cached(String... pkgs) {
		// Keeps only the requested names that are present, sorted, so the result depends neither
		// on the cache's order nor on other installed packages.
		List<String> held = new ArrayList<String>();
		for (PackageInfo p : AppUtils.getAllPackageInfo(app)) {
			held.add(p.packageName);
		}
		held.retainAll(Arrays.asList(pkgs));
		Collections.sort(held);
		return held.toString();
	}

	// ---- helpers

	private boolean screenOffCleans(long ago) {
		// Backdates KEY and reports whether the screen-off handling overwrote it, that is, whether
		// a clean ran.
		long then = System.currentTimeMillis() - ago;
		SharedPrefreUtils.putLong(app, KEY, then);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		return SharedPrefreUtils.getLong(app, KEY) != then;
	}

	private ActivityManager am() {
		return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	}

	// Sets available memory in MB with the total fixed at 2048 MB; a shift by 20 turns both into
	// bytes.
	private void avail(long mb) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = mb << 20;
		mi.totalMem = 2048L << 20;
		shadowOf(am()).setMemoryInfo(mi);
	}

	private void home() {
		// Installs the package and registers an activity with MAIN, HOME and DEFAULT so that it
		// resolves as the home app.
		ComponentName c = new ComponentName(HOME, HOME + ".Home");
		TestSupport.installApp(HOME, "桌面", true, 1);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_HOME);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	private void top(String pkg) {
		// Makes pkg's activity the only running task.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf(am()).setTasks(Collections.singletonList(t));
	}

	private View floatWindow() {
		// The floating window is the last view added to the window manager.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return views.get(views.size() - 1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// Reads the text from the toast's own layout; returns null when no toast was shown.
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.view_tv_content)).getText().toString();
	}

	private static void idle() {
		// Advances the main looper by 500 ms, running the delayed messages due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Waits for worker threads, running the main looper and its delayed messages meanwhile. */
	private static boolean await(Callable<Boolean> c) {
		// Each poll advances the main looper by 50 ms before checking.
		return TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return c.call();
		});
	}
}
