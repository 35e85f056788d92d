/*
 * Drives the app-store download flow under Robolectric, borrowing AppStoreTest's fixture and
 * helpers for stub routing (route), main-looper idling (idle) and a row's action button (button).
 * Each test starts downloads, either by clicking a store row or by calling Mo8DownloadManager
 * directly, then waits with TestSupport.waitFor for the background transfer. It then checks row
 * texts, the main screen's tips view, the menu badge and the download manager screen. halfThenHold
 * serves a file that stalls partway, so the running and paused states can be seen before
 * completion. Every test relies on the fixture being set up before it and torn down after it.
 */
package com.mo8.phonespeedup;

import static com.mo8.phonespeedup.AppStoreTest.button;
import static com.mo8.phonespeedup.AppStoreTest.idle;
import static com.mo8.phonespeedup.AppStoreTest.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mo8.andashi.model.DownloadCategory;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.download.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Downloads from the store page, their states, the menu's badge and the download manager screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadTest {

	/**
	 * Base URL of the stub apk files; a file name is appended, and the full URL is also the key
	 * passed to queryDownloadTask and queryDownloadEvent.
	 */
	private static final String FILES = "http://apk.appstore.example/files/";
	/**
	 * Used only as a fixture: setUp and tearDown delegate to it so this class shares the store
	 * test's environment.
	 */
	private final AppStoreTest store = new AppStoreTest();

	@Before
	public void setUp() throws Exception {
		store.setUp();
	}

	@After
	public void tearDown() {
		store.tearDown();
	}

	@Test
	public void downloadOffersInstallThenIsDeletedInTheManager() {
		MainActivity main = AppStoreTest.openStore();
		View row = TestSupport.list(main, true).getChildAt(0); // 速记本 QuickNote
		// Starts the download; the wait below only passes once the button shows the install label,
		// that is, after the file is complete.
		button(row).performClick();
		assertTrue(TestSupport.waitFor(() -> button(row).getText().equals(main.getString(R.string.install))));
		// Completing the download is expected to launch the installer: a VIEW intent typed as an
		// Android package, whose data path is the saved apk.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getName().endsWith("app01.apk") && apk.isFile());
		// Hidden because no unfinished download remains; the second test shows the same view
		// visible while a transfer runs.
		assertEquals(View.GONE, main.findViewById(R.id.tips).getVisibility());

		DownloadManagerActivity manager = openManager(main);
		ListView list = (ListView) manager.findViewById(R.id.ll_download_list);
		// One finished group: the header with its count and clear action, then the row's name,
		// size, version and install button.
		assertEquals("已下载(1)\n清空\n速记本 QuickNote\n566B\n1.1\n安装\n", TestSupport.texts(list));
		// Registers the package as installed, then flags and reloads AppUtils' package list so the
		// manager sees it before the button is clicked.
		TestSupport.installApp("com.example.quicknote", "速记本 QuickNote", false, 2); // installed, with no launcher activity
		AppUtils.PackageInfoListDirty = true;
		AppUtils.getAllPackageInfo(manager);
		// Earlier starts are cleared so the null check below concerns only this click; the package
		// has no launcher activity to open.
		shadowOf(manager).clearNextStartedActivities();
		button(list.getChildAt(1)).performClick(); // opens nothing
		assertNull(shadowOf(manager).getNextStartedActivity());
		// Position 1 is the task row because position 0 is the group header; a finished task's
		// popup offers only delete_local.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(manager.getString(R.string.delete_local) + "\n", TestSupport.texts(pop.getContentView()));
		// Deleting the only task removes its file and leaves the list empty, so the empty-message
		// view appears.
		pop.getContentView().performClick();
		assertFalse(apk.exists());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.ll_null_msg).getVisibility());

		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
		// The empty-message button finishes the manager with a result; passing that result back to
		// main moves its pager from page 0 to page 1.
		manager.findViewById(R.id.btn_null_msg).performClick();
		assertTrue(manager.isFinishing());
		shadowOf(main).receiveResult(manager.getIntent(), shadowOf(manager).getResultCode(), null);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void runningPausedFailedAndResumedDownloadsShowTheirStateAndBadge() throws Exception {
		MainActivity main = AppStoreTest.openStore();
		ListView list = TestSupport.list(main, true);
		View row = list.getChildAt(0);
		// Keeps the stub server's connection open until the test releases it after pausing.
		CountDownLatch release = new CountDownLatch(1);
		route(".apk", halfThenHold("app01.apk", release));
		button(row).performClick();
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.progressDownload);
		// The server sends half the file and then one more byte, so for the 566-byte app01.apk it
		// sends 283 and then 284 bytes, and the bar reads 50 until the rest arrives.
		assertTrue(TestSupport.waitFor(() -> progress.getProgress() == 50));
		// While running, the row shows a per-second speed followed by the pause label.
		assertTrue(TestSupport.texts(row).endsWith("/s\n" + main.getString(R.string.pause) + "\n"));
		// One running download makes the tips view visible and the menu badge read 1.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tips).getVisibility());
		assertEquals("1", menuBadge(main));

		button(row).performClick();
		assertEquals("速记本 QuickNote\n已暂停\n继续\n", TestSupport.texts(row));
		// Releasing the latch lets the server thread end and close its socket; route(null, 0) then
		// undoes the apk route before resuming.
		release.countDown();
		route(null, 0);
		button(row).performClick(); // resumes from the bytes on disk
		assertTrue(TestSupport.waitFor(() -> button(row).getText().equals(main.getString(R.string.install))));
		assertEquals(View.GONE, main.findViewById(R.id.tips).getVisibility());
		assertNull(menuBadge(main));

		// Nothing listens on a closed port, so the second app's download fails and its row offers
		// retry.
		route(".apk", AppStoreTest.closedPort());
		View row2 = list.getChildAt(1);
		button(row2).performClick();
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(row2).equals("天气通 SkyCast\n网络错误\n重试\n")));
		route(null, 0);
		// With the route undone, retry completes the download normally.
		button(row2).performClick();
		assertTrue(TestSupport.waitFor(() -> button(row2).getText().equals(main.getString(R.string.install))));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the popup's label fits its box
	public void managerGroupsRowsDeletesTasksAndClearsFinished() throws Exception {
		// The main screen is built directly, because these downloads are started through the
		// manager rather than through the store rows.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Mo8DownloadManager downloads = Mo8DownloadManager.getInstance();
		// Only app03 is routed to the closed port, so it fails while app01 and app02 complete.
		route("app03.apk", AppStoreTest.closedPort());
		for (String app : new String[] { "app01", "app02", "app03" }) {
			downloads.download(FILES + app + ".apk", app, false, null, "1.0", "com.example." + app);
		}
		// Ready once app03 is the single uncompleted task and its status has reached 5.
		assertTrue(TestSupport.waitFor(() -> downloads.queryUnCompletedCount() == 1
				&& downloads.queryDownloadTask(FILES + "app03.apk").getStatus() == 5));
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tips).getVisibility());
		// The save path is read now, because the clear below removes the task and this file must
		// then be gone.
		File apk1 = new File(downloads.queryDownloadTask(FILES + "app01.apk").getSavepath());

		DownloadManagerActivity manager = openManager(main);
		ListView list = (ListView) manager.findViewById(R.id.ll_download_list);
		// Failed tasks sit under the in-progress header; the order of the adapter positions is
		// header, app03, header, app01, app02.
		assertEquals("正在下载(1)\napp03\n网络错误\n重试\n已下载(2)\n清空\napp01\n566B\n1.0\n安装\napp02\n562B\n1.0\n安装\n", TestSupport.texts(list));
		// The second header, at position 2, is a disabled DownloadCategory item, while position 4
		// holds app02's DownloadTask.
		assertFalse(list.getAdapter().isEnabled(2));
		assertTrue(list.getAdapter().getItem(2) instanceof DownloadCategory);
		assertEquals(FILES + "app02.apk", ((DownloadTask) list.getAdapter().getItem(4)).getUrl());

		// An unfinished task's popup offers delete_task instead of delete_local.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(manager.getString(R.string.delete_task) + "\n", TestSupport.texts(pop.getContentView()));
		pop.getContentView().performClick();
		idle();
		// With its only task removed, the in-progress group disappears, and with it the tips view.
		assertTrue(TestSupport.texts(list).startsWith("已下载(2)\n"));
		assertEquals(View.GONE, main.findViewById(R.id.tips).getVisibility());
		// Position 1 is now app01, a finished row; idling before the layout check lets the popup
		// measure its label.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		idle();
		TextView label = (TextView) pop.getContentView().findViewById(R.id.tv_delete_title);
		// Text and line count are joined into one string so that a failure shows both; native
		// graphics mode makes the line count real.
		assertEquals(manager.getString(R.string.delete_local) + " on 1 line", label.getText() + " on " + label.getLineCount() + " line");
		pop.dismiss();

		list.getChildAt(0).findViewById(R.id.tv_download_clear).performClick();
		// Opens the clear dialog from header row 0; ticking cb_delete_check makes the clear also
		// delete the files, which apk1 checks.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.cb_delete_check)).setChecked(true);
		dialog.findViewById(R.id.view_dialog_btn_confirm).performClick();
		// Clearing finishes asynchronously, so the test waits for the empty-message view.
		assertTrue(TestSupport.waitFor(() -> manager.findViewById(R.id.ll_null_msg).getVisibility() == View.VISIBLE));
		assertEquals(0, downloads.queryAllDownloadTask().size());
		assertFalse(apk1.exists());
		// After the clear, the manager reports no download at all for app01's URL.
		assertEquals(Mo8DownloadManager.DownloadEventType.NODOWNLOAD, downloads.queryDownloadEvent(FILES + "app01.apk").mEventType);
	}

	/** The menu → downloads screen, once its list is filled. */
	private static DownloadManagerActivity openManager(MainActivity main) {
		// The menu popup from btn_update holds the downloads row; main starts the manager for a
		// result, which the first test feeds back.
		main.findViewById(R.id.btn_update).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_download).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class, intent).setup().get();
		// The list is filled in the background, so the test waits for the loading view to hide and
		// then idles to lay out rows.
		assertTrue(TestSupport.waitFor(() -> manager.findViewById(R.id.ll_loading).getVisibility() == View.GONE));
		idle();
		return manager;
	}

	/** The count on the menu's downloads row, null when hidden. */
	private static String menuBadge(Activity main) {
		main.findViewById(R.id.btn_update).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View badge = pop.getContentView().findViewById(R.id.download_tips);
		// Dismissed before returning so that the next btn_update click builds a fresh popup.
		pop.dismiss();
		return badge.getVisibility() == View.VISIBLE ? ((android.widget.TextView) badge).getText().toString() : null;
	}

	/** A server that sends the first half of a stub apk, one more byte a second later, then holds. */
	private static int halfThenHold(String apk, CountDownLatch release) throws Exception {
		// Port 0 gets a free port, the backlog of 1 suits the single connection, and loopback
		// keeps the server local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Try-with-resources closes both the listening socket and the connection when the
			// thread ends, so only one request is ever served.
			try (ServerSocket s0 = server; Socket s = server.accept()) {
				// The request is read once and never parsed; every request gets the same reply.
				s.getInputStream().read(new byte[8192]); // the request
				byte[] f = Files.readAllBytes(new File("stubs/server/data/files/" + apk).toPath());
				OutputStream out = s.getOutputStream();
				// The header announces the full length, so the client keeps waiting while only
				// half the file plus one byte has been sent.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + f.length + "\r\n\r\n").getBytes());
				out.write(f, 0, f.length / 2);
				out.flush();
				// Pauses just over a second before sending the extra byte.
				Thread.sleep(1100);
				out.write(f, f.length / 2, 1);
				out.flush();
				// Holds the connection open until the test counts down the latch.
				release.await();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so a connection still held open cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}
}
