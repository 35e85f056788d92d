/*
 * Tests the settings screen and the code that reads its switches. Each switch is a boolean stored
 * under "settings_" plus its key, and the switch's view id has the same name. set writes those
 * preferences directly, so Mo8MemoryService and StasticManager can be checked against each switch
 * without the screen. KEYS and DEFAULTS are parallel arrays, matched by index.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.mo8.andashi.service.Mo8MemoryService;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.Mo8WindowManager;
import com.mo8.phonespeedup.clean.AnimationActivity;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticEnviroment;
import com.mo8.stat.StasticManager;
import com.mo8.stub.server.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Matched by index to DEFAULTS; each key with "settings_" in front is both the preference name
	 * and the switch's view id name.
	 */
	private static final String[] KEYS = { "update_on_wifi", "update_on_mobile", "user_improve_plan", "open_float_window",
			"float_window_only_desktop_tip", "lock_auto_clean_on_keyguard", "auto_clean_on_mem_low" };
	private static final boolean[] DEFAULTS = { true, false, true, true, true, true, false };

	@Test
	public void menuSettingsShowsStoresSwitchesPlanAndShortcut() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingActivity settings = openSettings(main);
		// Each switch starts at its default, and one click stores the opposite value.
		for (int i = 0; i < KEYS.length; i++) {
			CompoundButton s = toggle(settings, i);
			assertEquals(KEYS[i], DEFAULTS[i], s.isChecked());
			s.performClick();
			assertEquals(KEYS[i], !DEFAULTS[i], SharedPrefreUtils.getBoolean(app, "settings_" + KEYS[i], DEFAULTS[i]));
		}
		// float window now off: service and alarm stopped
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Turning open_float_window off cancels the alarm and stops Mo8MemoryService.
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(Mo8MemoryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());

		// Reopening shows the flipped values, so the screen reads back what it stored.
		settings = openSettings(main);
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(KEYS[i], !DEFAULTS[i], toggle(settings, i).isChecked());
		}
		// Started services are cleared first, so the next started service is the one this click
		// starts.
		shadowOf(app).clearStartedServices();
		settings.findViewById(R.id.settings_open_float_window).performClick();
		assertNotNull(alarms.peekNextScheduledAlarm());
		assertEquals(Mo8MemoryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		settings.findViewById(R.id.tv_user_plan).performClick();
		// The user-plan row starts a page that loads the bundled plan HTML.
		UserPlanActivity page = Robolectric.buildActivity(UserPlanActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/plan/plan.html",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.web_plans)).getLastLoadedUrl());

		shadowOf(app).clearBroadcastIntents();
		settings.findViewById(R.id.tv_add_shortcut).performClick();
		// The shortcut is sent as a broadcast; its target is AnimationActivity, with tool_icon as
		// its icon resource.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app.getString(R.string.app_clean_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AnimationActivity.class.getName(), target.getComponent().getClassName());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.tool_icon), icon.resourceName);
	}

	@Test
	public void memoryServiceReadsFloatWindowAndDesktopOnly() {
		Application app = RuntimeEnvironment.getApplication();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.home";
		// Registers com.example.home as the home launcher, so a top task from that package counts
		// as the desktop.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		top("com.example.home");
		ServiceController<Mo8MemoryService> service = Robolectric.buildService(Mo8MemoryService.class).create().startCommand(0, 0);
		try {
			assertTrue(TestSupport.waitFor(() -> Mo8WindowManager.isWindowShowing()));
			// With the app itself on top and desktop-only on, the window hides.
			top(app.getPackageName());
			assertTrue(TestSupport.waitFor(() -> !Mo8WindowManager.isWindowShowing()));
			set("float_window_only_desktop_tip", false);
			// With desktop-only off the window shows anywhere, and with open_float_window off it
			// hides.
			assertTrue(TestSupport.waitFor(() -> Mo8WindowManager.isWindowShowing()));
			set("open_float_window", false);
			assertTrue(TestSupport.waitFor(() -> !Mo8WindowManager.isWindowShowing()));
		} finally {
			// The static window is removed as well, so that no window is left showing after the
			// service is destroyed.
			service.destroy();
			Mo8WindowManager.removeSmallWindow(app);
		}
	}

	@Test
	public void screenOffAndLowMemoryCleanOnlyWhenSwitchedOn() {
		Application app = RuntimeEnvironment.getApplication();
		Mo8MemoryService service = Robolectric.buildService(Mo8MemoryService.class).create().get();
		String cleaned = Mo8MemoryService.Setting_auto_clean_on_keyguard_time;
		set("lock_auto_clean_on_keyguard", false);
		// With lock cleaning off, and auto_clean_on_mem_low at its default of false, neither
		// screen-off nor low memory records a clean, so the value stays at -1.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		service.onLowMemory();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, SharedPrefreUtils.getLong(app, cleaned));
		set("lock_auto_clean_on_keyguard", true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The screen-off clean runs asynchronously, so the test waits for the time to be recorded.
		assertTrue(TestSupport.waitFor(() -> SharedPrefreUtils.getLong(app, cleaned) > 0));
		SharedPrefreUtils.remove(app, cleaned);
		set("auto_clean_on_mem_low", true);
		// The low-memory clean is checked without waiting, so the time is already stored when
		// onLowMemory returns.
		service.onLowMemory();
		assertTrue(SharedPrefreUtils.getLong(app, cleaned) > 0);
	}

	@Test
	public void stasticManagerReadsPlanAndUpdateSwitches() throws Exception {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		StasticManager stat = StasticManager.getStasticManager(app);
		set("user_improve_plan", false);
		// Events collected while the plan is off must never reach the server.
		stat.collectThirdApp("plan.off", 1);
		stat.tailApp(3, 202, 1, 3005, 7);
		set("user_improve_plan", true);
		stat.collectThirdApp("plan.on", 1);
		sync(stat);
		// The last recorded event is the one collected after the plan was switched back on.
		assertTrue(StubServers.events.toString(), StubServers.events.get(StubServers.events.size() - 1).endsWith(" 1 plan.on"));
		for (String e : StubServers.events) {
			assertFalse(e, e.endsWith("plan.off") || e.endsWith(" 3005 7"));
		}

		String stamp = StasticEnviroment.DATA_TIMESTAMP;
		stat.checkUpdateApp(202, 1, 3005, null);
		sync(stat);
		// Before the network is set to Wi-Fi, the update check stores no timestamp.
		assertEquals(0, stat.stasticStore.getLong(stamp, 0));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		set("update_on_wifi", false);
		// On Wi-Fi with update_on_wifi off, there is still no timestamp.
		stat.checkUpdateApp(202, 1, 3005, null);
		sync(stat);
		assertEquals(0, stat.stasticStore.getLong(stamp, 0));
		set("update_on_wifi", true);
		// With update_on_wifi on, the server's data.timestamp is stored.
		stat.checkUpdateApp(202, 1, 3005, null);
		sync(stat);
		assertEquals(Long.parseLong(StubServers.data.getProperty("data.timestamp")), stat.stasticStore.getLong(stamp, 0));
	}

	/** Waits until the manager's requests so far are done: they run one at a time, in order. */
	private static void sync(StasticManager stat) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// getSplash is queued after the earlier requests, so its callback, whether on receive or
		// disconnect, marks them done; the wait gives up after 15 seconds.
		stat.getSplash(202, 3005, new SocketCallback() {
			public void socketReceive(Map<String, Object> result) {
				done.countDown();
			}

			public void socketDisconnect() {
				done.countDown();
			}

			public void socketConnected() {
			}
		});
		assertTrue(done.await(15, TimeUnit.SECONDS));
	}

	private static void set(String key, boolean on) {
		SharedPrefreUtils.putBoolean(RuntimeEnvironment.getApplication(), "settings_" + key, on);
	}

	/** The switch of KEYS[i] (its view id is the preference key). */
	private static CompoundButton toggle(SettingActivity settings, int i) {
		// Looks the id up by name, so KEYS must match the layout's id names.
		return (CompoundButton) settings.findViewById(settings.getResources().getIdentifier("settings_" + KEYS[i], "id", settings.getPackageName()));
	}

	private static void top(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The single fake running task makes pkg the foreground app that the service sees.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Menu button, settings row: the activity the menu starts. */
	private static SettingActivity openSettings(MainActivity main) {
		main.findViewById(R.id.btn_update).performClick();
		PopupWindow pop = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.layout_setting).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The menu's intent must name SettingActivity before the screen is built from it.
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
	}
}
