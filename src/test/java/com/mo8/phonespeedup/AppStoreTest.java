/*
 * Exercises the store tab end to end under Robolectric against the servers StubServers.start runs,
 * advancing the main looper by hand and waiting for background loads with TestSupport.waitFor.
 * Tests act through the views: scrolling loads pages, typing filters the loaded rows, the search
 * button and IME action query the store, and the empty view retries. route replaces the
 * process-wide ProxySelector so chosen HTTP paths hit a refusing port, and tearDown restores it.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.download.DownloadManager;
import com.mo8.stub.server.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The store page (second tab): paging, the installed-app rule, filter and search, failed loads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStoreTest {

	/**
	 * Saved when the class loads so tearDown can undo any route.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		// download singletons left by an earlier test (another application) are made again, as App.onCreate does
		if (field(Mo8DownloadManager.class, "context").get(null) != RuntimeEnvironment.getApplication()) {
			// Clearing both first makes createInstance build fresh ones bound to this test's
			// application.
			field(DownloadManager.class, "instance").set(null, null);
			field(Mo8DownloadManager.class, "sInstance").set(null, null);
			Mo8DownloadManager.createInstance(RuntimeEnvironment.getApplication());
		}
		AppUtils.PackageInfoListDirty = true;
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(DIRECT);
	}

	@Test
	public void storePagesToTheEndAndFiltersByLabel() {
		MainActivity main = openStore();
		ListView list = TestSupport.list(main, true);
		// Paging: the first page has 20 rows and one scroll loads 5 more; a second scroll at 25
		// finds no more, so the footer must switch to the finished hint.
		scrollToEnd(list, 25);
		scrollToEnd(list, 25);
		assertTrue(TestSupport.waitFor(() -> footer(list).equals(main.getString(R.string.xlistview_footer_hint_finish))));

		EditText search = (EditText) page(list).findViewById(R.id.et_search);
		// Filtering runs on the loaded rows without regard to case: "cAL" matches exactly two of
		// the 25.
		search.setText("cAL");
		idle();
		assertEquals(2, apps(list));
		assertTrue(TestSupport.texts(list).contains("计算器 CalcPro\n"));
		assertTrue(TestSupport.texts(list).contains("日历助手 CalendarHelper\n"));
		page(list).findViewById(R.id.iv_search_cancel).performClick();
		idle();
		// Cancelling the search restores all 25 loaded rows, not just the first page.
		assertEquals(25, apps(list));
	}

	@Test
	public void failedLoadShowsErrorFooterAndEmptyViewWhoseTapRetries() throws Exception {
		// Only requests whose path ends in /app fail, against a port that refuses connections.
		route("/app", closedPort());
		// Built directly, because openStore would wait for 20 rows that never arrive.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = TestSupport.list(main, true);
		View empty = page(list).findViewById(R.id.rl_null_msg);
		assertTrue(TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals(main.getString(R.string.xlistview_footer_hint_exception), footer(list));

		route(null, 0);
		// Tapping the empty view reloads the first page of 20 rows and hides the view.
		empty.performClick();
		assertTrue(TestSupport.waitFor(() -> apps(list) == 20));
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void installedAppsShowUpdateOrAreHiddenButKeptInSearch() throws Exception {
		// The rule worked through: quicknote is hidden, and skycast at 2 against the store's 3
		// stays with Update, so the first page shows 19 rows, not 20.
		installWithLauncher("com.example.quicknote", 2); // the store's version: hidden
		TestSupport.installApp("com.example.skycast", "SkyCast", false, 2); // store has 3
		AppUtils.getAllPackageInfo(RuntimeEnvironment.getApplication());
		MainActivity main = openStore(19);
		ListView list = TestSupport.list(main, true);
		assertEquals("天气通 SkyCast", label(list.getChildAt(0)));
		assertEquals(main.getString(R.string.update), button(list.getChildAt(0)).getText().toString());

		EditText search = (EditText) page(list).findViewById(R.id.et_search);
		// A store search by name still finds the hidden app, now offering Open.
		search.setText("quicknote");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(TestSupport.waitFor(() -> apps(list) == 1));
		idle();
		assertEquals(main.getString(R.string.open), button(list.getChildAt(0)).getText().toString());
		button(list.getChildAt(0)).performClick();
		assertEquals("com.example.quicknote", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
		search.setText("");
		idle();
		assertEquals(19, apps(list));
	}

	@Test
	public void searchAsksTheStoreAndToastsNoMatchOrNoNetwork() {
		MainActivity main = openStore();
		ListView list = TestSupport.list(main, true);
		EditText search = (EditText) page(list).findViewById(R.id.et_search);
		search.setText("指南针 Compass"); // not on the first page; a space and Chinese text reach the store
		idle();
		assertEquals(0, apps(list));
		page(list).findViewById(R.id.btn_search).performClick();
		assertTrue(TestSupport.waitFor(() -> apps(list) == 1));
		idle();
		assertEquals("指南针 Compass", label(list.getChildAt(0)));

		// A store search without a match shows the no-match toast.
		search.setText("zzz");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(TestSupport.waitFor(() -> "未找到相关内容！".equals(ShadowToast.getTextOfLatestToast())));
		search.setText("浏览器 Surf");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(TestSupport.waitFor(() -> apps(list) == 1));

		search.setText("");
		idle();
		// No active network from here on, so the app counts as offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String offline = main.getString(R.string.net_unused_please_go_setting);
		button(list.getChildAt(0)).performClick();
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		search.setText("surf");
		page(list).findViewById(R.id.btn_search).performClick();
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Four toasts in all: the no-match one, then the offline one from the row button, the
		// search button and the IME action.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
	}

	// --- helpers, also used by DownloadTest

	private static Field field(Class<?> c, String name) throws Exception {
		// Reflection reaches the private static singletons; setAccessible lifts the access check.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** MainActivity with its second tab opened by a tap, once the first page is on screen. */
	static MainActivity openStore(int apps) {
		// The activity is built, then the second child of the tab strip's first child is tapped to
		// open the store.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
		ListView list = TestSupport.list(main, true);
		// Waits for the background load, then idles so the rows are laid out before tests read
		// them.
		assertTrue(TestSupport.waitFor(() -> apps(list) == apps));
		idle();
		return main;
	}

	static MainActivity openStore() {
		return openStore(20);
	}

	private static View page(ListView list) {
		return (View) list.getParent().getParent();
	}

	/** Rows of apps (the adapter also counts the footer). */
	static int apps(ListView list) {
		// Example: 20 apps plus the footer count 21, giving 20; with no adapter yet the result is
		// 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
	}

	private static void scrollToEnd(ListView list, int expected) {
		// Selecting the last app row makes the list load its next page, and then the new count is
		// awaited.
		list.setSelection(apps(list) - 1);
		idle();
		assertTrue(TestSupport.waitFor(() -> apps(list) == expected));
		idle();
	}

	private static String footer(ListView list) {
		return ((TextView) list.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString();
	}

	private static String label(View row) {
		return ((TextView) row.findViewById(R.id.tv_label)).getText().toString();
	}

	static TextView button(View row) {
		return (TextView) row.findViewById(R.id.btn_download);
	}

	/** Lets the frames and the messages posted so far run. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Sends the app's HTTP requests whose path ends with suffix to a local port (null: all direct). */
	static void route(String suffix, int port) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(suffix != null && "http".equals(uri.getScheme()) && uri.getPath().endsWith(suffix)
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
						: Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	static int closedPort() throws IOException {
		// Binding port 0 picks a free loopback port; closing the socket at once leaves nothing
		// listening there.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Installs a package with a launcher activity. */
	private static void installWithLauncher(String pkg, int versionCode) throws Exception {
		TestSupport.installApp(pkg, pkg, false, versionCode);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers Main with a MAIN and LAUNCHER filter so a launch intent for pkg can be
		// resolved.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
	}
}
