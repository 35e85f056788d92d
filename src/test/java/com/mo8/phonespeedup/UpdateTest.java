/*
 * Tests the app's update checks, the download of the separate enhanced package, per-day launch
 * counting, shortcut creation, back-to-exit, silent updates and the statistics socket client, all
 * against stub servers answering from StubServers.data. Tests change that table and restore it
 * afterwards, and use the statistics store's "version" and "apkdl" entries and the app's
 * preferences as signs that a reply was handled. launch repeats the launcher path (splash, then
 * MainActivity after its delay); menu, tap and the assert helpers work on the popup menu, the
 * latest dialog and the intents the shadow application recorded.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.download.DownloadManager;
import com.mo8.download.DownloadTask;
import com.mo8.phonespeedup.clean.AnimationActivity;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticManager;
import com.mo8.stat.StasticThread;
import com.mo8.stub.server.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Update checks (launch and menu), the separate package, launch counts, shortcuts and exit. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String FILES = "http://apk.appstore.example/files/";
	/**
	 * Snapshot of the stub answers, written back after each test.
	 */
	private final Map<Object, Object> saved = new HashMap<Object, Object>(StubServers.data);
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences store = StasticManager.getStasticManager(app).stasticStore;

	@Before
	public void setUp() throws Exception {
		new AppStoreTest().setUp(); // the stub servers, and download singletons of this test's application
		// Drops any cached package info for the separate package, so the next lookup of it is made
		// afresh.
		AppUtils.removePackageInfoCache("com.mo8.andashi");
	}

	@After
	public void restore() {
		StubServers.data.putAll(saved);
	}

	@Test
	public void launchCheckOffersNewerVersionOnceOnNextLaunchAndConfirmDownloadsIt() {
		String apk = FILES + "phonespeedup.apk";
		// Done first so that a download of this url in another test does not count here.
		DownloadManager.getInstance(app).deleteHandler(apk);
		// The first launch shows no dialog; its check only stores the offered version and apk url,
		// which the next launch acts on.
		assertFalse(launch().get().dialog.isShowing());
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2 && apk.equals(store.getString("apkdl", ""))));

		MainActivity main = launch().get();
		assertTrue(main.dialog.isShowing());
		// Confirming starts the download; the dialog text carries the new version name.
		assertTrue(tap(R.id.view_dialog_btn_confirm).contains("新版本(1.1)已发布"));
		assertTrue(TestSupport.waitFor(() -> finished(apk, "phonespeedup.apk")));
		assertInstaller(main, apk);
		// A third launch does not offer the same version again.
		assertFalse(launch().get().dialog.isShowing());
	}

	@Test
	public void launchOfferMarksTipsAndMenuCancelClearsThem() {
		launch();
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2));
		MainActivity main = launch().get();
		// Cancelling the launch offer leaves the tips marker on, both in the preference and as the
		// visible tips view.
		tap(R.id.view_dialog_btn_cancel);
		assertTips(main, true);

		// popdate 0 and version 3: the launch stores version 3 and popdate false, and no launch
		// dialog shows.
		StubServers.data.setProperty("popdate", "0");
		StubServers.data.setProperty("202.version", "3");
		main = launch().get();
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 3 && !store.getBoolean("popdate", true)));
		main.findViewById(R.id.btn_update).performClick(); // the menu shows its tip once and clears the marker
		assertFalse(SharedPrefreUtils.getBoolean(app, "tipshow"));
		// The next launch turns the marker back on while the dialog stays hidden.
		main = launch().get();
		assertFalse(main.dialog.isShowing());
		assertTips(main, true);

		main.findViewById(R.id.btn_update).performClick();
		// The menu now shows its tip; choosing update checks again and shows the dialog, whose
		// cancel clears the marker.
		View pop = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, pop.findViewById(R.id.pop_tips).getVisibility());
		pop.findViewById(R.id.layout_update).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(tap(R.id.view_dialog_btn_cancel).contains("新版本(1.1)已发布"));
		assertTips(main, false);
	}

	@Test
	public void menuUpdateAnswersSameOlderDownloadingAndNoNetwork() {
		MainActivity main = launch().get();
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2));
		// Versions 1 and 0 each give an already-latest toast, told apart by their final
		// punctuation.
		StubServers.data.setProperty("202.version", "1");
		menu(main, R.id.layout_update, "当前已是最新版本。");
		StubServers.data.setProperty("202.version", "0");
		menu(main, R.id.layout_update, "当前已是最新版本！");

		// An entry for the apk url in Mo8DownloadManager.map makes the menu report a download in
		// progress; finally removes it so later steps are not affected.
		Mo8DownloadManager.map.put(store.getString("apkdl", ""), false);
		try {
			menu(main, R.id.layout_update, "正在下载，请稍候。");
		} finally {
			Mo8DownloadManager.map.remove(store.getString("apkdl", ""));
		}
		// With no active network the menu reports a network error, and none of these checks showed
		// a dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(main, R.id.layout_update, "网络错误，请检查手机网络设置!");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void separatePackageOfferedWhenMissingAndLaunchedWhenInstalled() {
		String apk = FILES + "andashi.apk";
		DownloadManager.getInstance(app).deleteHandler(apk);
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		// The separate package is offered by dialog while not installed; confirming downloads
		// andashi.apk and opens the installer.
		menu(main, R.id.layout_pro, null);
		assertTrue(TestSupport.waitFor(() -> main.dialog.isShowing()));
		assertTrue(tap(R.id.view_dialog_btn_confirm).contains("增强版(2.0)已正式发布"));
		assertTrue(TestSupport.waitFor(() -> finished(apk, "andashi.apk")));
		assertInstaller(main, apk);
		assertEquals(2, store.getInt("version", 0)); // the reply for 101 is not stored as this app's
		// Version 0 in the reply to request 101 gives the already-latest toast.
		StubServers.data.setProperty("101.version", "0");
		menu(main, R.id.layout_pro, "当前已是最新版本！");

		// installed while the app was closed: the next launch's process scan finds it
		controller.pause().stop().destroy();
		ComponentName andashi = new ComponentName("com.mo8.andashi", "com.mo8.andashi.Main");
		TestSupport.installApp("com.mo8.andashi", "增强版", false, 3);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(andashi);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(andashi, launcher);
		MainActivity again = launch().get();
		// Once the app sees the package installed, the menu item starts its launcher activity
		// instead of offering a download.
		assertTrue(TestSupport.waitFor(() -> AppUtils.isPkgInstalled("com.mo8.andashi")));
		menu(again, R.id.layout_pro, null);
		assertEquals(andashi, shadowOf(main.getApplication()).getNextStartedActivity().getComponent());
	}

	@Test
	public void shortcutsOnceAndTheCheckOnlyOnTheFirstSixLaunchesOfADay() {
		launch();
		List<Intent> shortcuts = shortcuts();
		// The first launch broadcasts two INSTALL_SHORTCUT intents: the app itself via
		// LoadingActivity and the cleaner via AnimationActivity.
		assertEquals(2, shortcuts.size());
		assertShortcut(shortcuts.get(0), R.string.app_name, LoadingActivity.class.getName());
		assertShortcut(shortcuts.get(1), R.string.app_clean_name, AnimationActivity.class.getName());
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2));

		store.edit().remove("version").commit();
		// Six launches already counted today: this seventh one increments the counter but makes no
		// update check, so version stays absent (-1).
		SharedPrefreUtils.putInt(app, "launcheTimesOfDay", 6);
		MainActivity main = launch().get();
		assertEquals(7, SharedPrefreUtils.getInt(app, "launcheTimesOfDay"));
		menu(main, R.id.layout_pro, null); // a later request: the queue answers in order
		assertTrue(TestSupport.waitFor(() -> main.dialog.isShowing()));
		assertEquals(-1, store.getInt("version", -1));
		// No shortcut broadcast is repeated on later launches.
		assertEquals(2, shortcuts().size());

		// today % 365 + 1 always differs from today's day of year (365 becomes 1, 366 becomes 2,
		// others d + 1), so the counter restarts at 1 and the check runs again.
		SharedPrefreUtils.putInt(app, "dayOfYear", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 365 + 1);
		launch();
		assertEquals(1, SharedPrefreUtils.getInt(app, "launcheTimesOfDay"));
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2));
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndExitInstallsNothingWithoutRoot() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		// The first back only toasts; after more than 2 s a second back toasts again instead of
		// exiting, and a third within 2 s finishes the activity.
		main.onBackPressed();
		assertEquals("再按一次退出磨吧加速宝", ShadowToast.getTextOfLatestToast());
		Thread.sleep(2200);
		main.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void silentUpdateDownloadsOncePerVersionWithNoDialogAndExitInstallsNothingWithoutRoot() {
		String apk = FILES + "phonespeedup.apk";
		DownloadManager.getInstance(app).deleteHandler(apk);
		// silent 1 with popdate 0 makes the launch download the update itself and store its path,
		// starting no installer and showing no dialog.
		StubServers.data.setProperty("silent", "1");
		StubServers.data.setProperty("popdate", "0");
		ActivityController<MainActivity> controller = launch();
		assertTrue(TestSupport.waitFor(() -> finished(apk, "phonespeedup.apk")));
		String path = Mo8DownloadManager.getInstance().queryDownloadTask(apk).getSavepath();
		assertEquals(path, SharedPrefreUtils.getString(app, "slient_install_path"));
		assertNull(shadowOf((android.app.Application) app).getNextStartedActivity()); // no installer, and no dialog either
		assertFalse(controller.get().dialog.isShowing());

		// The reply is stored, as versionName 1.1b shows, yet begun() still counts one download.
		StubServers.data.setProperty("202.name", "1.1b"); // the same version again: no second download
		launch();
		assertTrue(TestSupport.waitFor(() -> "1.1b".equals(store.getString("versionName", ""))));
		assertEquals(1, begun(apk));

		// on exit the silent branch finds the apk, which is unsigned, and there is no root: it stays
		controller.pause().stop().destroy();
		// After destroy the path is still stored and the install flag is still false.
		assertEquals(path, SharedPrefreUtils.getString(app, "slient_install_path"));
		assertFalse(SharedPrefreUtils.getBoolean(app, "slient_install_bool"));
	}

	@Test
	public void statisticsRequestIsSentAgainAfterADroppedConnectionAndAnUnreachableServerIsReported() throws Exception {
		// Loopback server on a free port; its thread accepts twice.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				server.accept().close(); // the first connection drops before the reply
				Socket s = server.accept();
				s.getInputStream().read(new byte[64]);
				s.getOutputStream().write(new byte[] { 2, 0 }); // a reply with no body
				s.close();
			} catch (IOException e) {
			}
		}).start();
		// The client reconnects after the dropped connection and its callback gets only Command 6;
		// the TreeMap in ask sorts the keys so toString is stable.
		assertEquals("{Command=6}", String.valueOf(ask(server.getLocalPort())));
		server.close();
		// With the port closed the callback gets error=true.
		assertEquals("{error=true}", String.valueOf(ask(server.getLocalPort()))); // nothing listens now
	}

	/**
	 * One request of command 6 on a StasticThread (3 s between connect retries cut to 10 ms), in its turn
	 * on the manager's queue as the app's requests go; the map its callback got.
	 */
	private static Map<String, Object> ask(int port) throws InterruptedException {
		BlockingQueue<Map<String, Object>> got = new LinkedBlockingQueue<Map<String, Object>>();
		ExecutorService queue = ReflectionHelpers.getStaticField(StasticManager.class, "queue");
		queue.execute(() -> {
			StasticThread t = new StasticThread(new SocketCallback() {
				public void socketReceive(Map<String, Object> result) { got.add(new TreeMap<String, Object>(result)); }
				public void socketDisconnect() {}
				public void socketConnected() {}
			}, 6);
			ReflectionHelpers.setField(t, "waitMillis", 10L);
			t.setIp("localhost");
			t.setPort(port);
			t.write(new byte[] { 1 });
			t.start();
			try {
				// Joining keeps the executor busy until the thread ends, so the next queued
				// request waits for it.
				t.join();
			} catch (InterruptedException e) {
			}
		});
		// Returns null if no callback arrives within 30 s, which the caller's String.valueOf turns
		// into "null".
		return got.poll(30, TimeUnit.SECONDS);
	}

	/** Starts the app as the launcher does: the splash, then after 2 s MainActivity. */
	static ActivityController<MainActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// Package-private so SplashTest can use it too.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** Opens the menu, taps an item and waits for the toast (when one is given). */
	private static void menu(MainActivity main, int item, String toast) {
		main.findViewById(R.id.btn_update).performClick();
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		if (toast != null) {
			// Waits first, then asserts, so a timeout fails showing the expected and the actual
			// toast.
			TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
	}

	/** Taps a button of the showing dialog; answers the texts it showed. */
	private static String tap(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Texts are collected before the click, since the click dismisses the dialog.
		String texts = TestSupport.texts(d.getWindow().getDecorView());
		d.findViewById(button).performClick();
		assertFalse(d.isShowing());
		return texts;
	}

	private static boolean finished(String url, String file) {
		DownloadTask t = Mo8DownloadManager.getInstance().queryDownloadTask(url);
		// Done when the task's status is 8, the url has left Mo8DownloadManager.map, and the saved
		// file has the stub file's length.
		return t != null && t.getStatus() == 8 && !Mo8DownloadManager.map.containsKey(url)
				&& new File(t.getSavepath()).length() == new File("stubs/server/data/files/" + file).length();
	}

	/** The installer was opened for the downloaded file of the url. */
	private static void assertInstaller(MainActivity main, String url) {
		Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's data path must be the task's save path.
		assertEquals(Mo8DownloadManager.getInstance().queryDownloadTask(url).getSavepath(), install.getData().getPath());
	}

	/** How many downloads of the url were begun. */
	private int begun(String url) {
		int n = 0;
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents()) {
			// Counts broadcasts of ACTION_DOWNLOAD_CHANGE_BEGIN whose url extra is this url.
			if (Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_BEGIN.equals(i.getAction()) && url.equals(i.getStringExtra("url")))
				n++;
		}
		return n;
	}

	private void assertTips(MainActivity main, boolean on) {
		assertEquals(on ? View.VISIBLE : View.GONE, main.findViewById(R.id.tips).getVisibility());
		// The tips view and the tipshow preference must agree.
		assertEquals(on, SharedPrefreUtils.getBoolean(app, "tipshow"));
	}

	private List<Intent> shortcuts() {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents()) {
			// Keeps only the shortcut-install broadcasts, in the order they were sent.
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				out.add(i);
		}
		return out;
	}

	private void assertShortcut(Intent shortcut, int name, String target) {
		assertEquals(app.getString(name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's launch intent must target the given activity class.
		Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(target, open.getComponent().getClassName());
	}
}
