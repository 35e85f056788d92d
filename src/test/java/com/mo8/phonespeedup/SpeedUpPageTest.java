/*
 * Drives the process-cleaning page of MainActivity under Robolectric: each test seeds fake running
 * processes with per-pid memory, starts the activity, waits for its scan worker, and checks rows,
 * totals and what taps do. reset clears the static caches the scan keeps between activities
 * (package map, database helper, total memory) and fixes memory at 1 GiB total with 256 MiB free,
 * so every expected size and percentage below is derived from those two numbers. run adds to procs
 * and republishes the whole list each time, so all run calls must come before start and settle for
 * the scan to see them. The last two tests call the list adapter and the package lookup directly,
 * with no activity.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.phonespeedup.actions.FindCounter;
import com.mo8.phonespeedup.actions.FindProcessAction;
import com.mo8.stub.device.ShadowProcessMemory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The speed-up page (MainActivity's first tab): scan, checked totals, clean all, row actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SpeedUpPageTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Every process added by run in this test; the shadow's list is replaced with a copy of it on
	 * each call, so earlier processes stay running.
	 */
	private final List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>();

	@Before
	public void reset() throws Exception {
		// Nulling these statics makes the next scan rebuild its package map and reopen the
		// database, so data saved by one test does not carry into the next.
		setStatic(FindProcessAction.class, "pkgMap", null);
		setStatic(DbHelper.class, "instance", null);
		setStatic(DbHelper.class, "inited", false);
		// 1L << 30 bytes is 1 GiB; with availMem 256 MiB below, used memory is 768 MiB, which the
		// first test reads back as "768M" and a 75% progress bar.
		setStatic(MemoryUtils.class, "memTotal", 1L << 30);
		// Marks the cached installed-package list stale so that packages installed by run are
		// seen.
		AppUtils.PackageInfoListDirty = true;
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = 256L << 20;
		shadowOf(am()).setMemoryInfo(mi);
	}

	@After
	public void restore() throws Exception {
		// Put back to zero so later test classes do not start with the forced 1 GiB total.
		setStatic(MemoryUtils.class, "memTotal", 0L);
	}

	/**
	 * Writes a private static field by reflection; a renamed field makes getDeclaredField throw
	 * NoSuchFieldException, failing the test in setup.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private ActivityManager am() {
		return (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** A background process of kB; its package (labelled with the part after "com.test.") is installed first unless null. */
	private void run(String pkg, String process, int pid, int kB, boolean system) {
		if (pkg != null) {
			// substring(9) strips the nine characters of "com.test.", so "com.test.music" gets the
			// label "music"; a call with pkg null adds only a process, such as the ":push" process
			// of an app installed earlier.
			TestSupport.installApp(pkg, pkg.substring(9), system, 3);
		}
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(process, pid, new String[] { process });
		// Every process is of cached importance, that is, a background process.
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		procs.add(p);
		shadowOf(am()).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>(procs));
		// Memory is keyed by pid, in kB; the page shows it divided by 1024, e.g. 48000 kB as
		// 46.9M.
		ShadowProcessMemory.setPss(pid, kB);
	}

	private static MainActivity start() throws Exception {
		// setup() runs create, start and resume, so the page's scan begins here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(main);
		return main;
	}

	/** Waits until the page's worker has run its actions (scan or clean), then lets 2.1 s pass. */
	private static void settle(MainActivity main) throws Exception {
		// The worker lives in the ViewPager's page adapter; settle polls its private running flag.
		Object worker = get(((ViewPager) main.findViewById(R.id.viewpager)).getAdapter(), "processHandler");
		TestSupport.waitFor(() -> !(Boolean) get(worker, "running"));
		// Advances the main looper clock by 2.1 s after the worker stops, so messages it posted
		// with a delay have run before the assertions read the screen.
		idle(2100);
	}

	/**
	 * Looks only at fields declared on the object's own class; a field inherited from a superclass
	 * is not found.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View v) {
		v.performClick();
		// The 100 ms of looper time lets work posted by the click handler run before the caller
		// checks the screen.
		idle(100);
	}

	/** The on-screen row whose label is the given one. */
	private static View row(MainActivity main, String label) {
		// Only rows currently laid out as children of the ListView are searched; a removed or
		// off-screen row gives null, which is how a cleaned row is checked.
		ListView list = TestSupport.list(main, false);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.tv_label)).getText().toString().equals(label)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void scanThenCleanAllThroughMainActivity() throws Exception {
		// mail gets a description and the suggest flag, core is saved as a CoreApp, game is
		// whitelisted through WhiteProcess, and home and ime are registered as the launcher and
		// the input method; core, home, ime and this app's own process are the four kept off the
		// list.
		PkgInfo mail = new PkgInfo();
		mail.setPkgName("com.test.mail");
		mail.setDescription("邮件同步");
		mail.setSuggestDisableAutoBoot(true);
		DbHelper.getDbUtils(ctx).save(mail);
		CoreApp core = new CoreApp();
		core.setPkgName("com.test.core");
		DbHelper.getDbUtils(ctx).save(core);
		PkgInfo game = new PkgInfo();
		game.setPkgName("com.test.game");
		WhiteProcess white = new WhiteProcess();
		white.setPkgInfo(game);
		DbHelper.getDbUtils(ctx).save(white);
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.test.home";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		shadowOf((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setInputMethodInfoList(Arrays.asList(new InputMethodInfo("com.test.ime", "com.test.ime.Ime", "ime", null)));

		// Nine processes: music, news with its :push process, mail (system), game, and the four
		// excluded ones, leaving four rows.
		run("com.test.music", "com.test.music", 9001, 48000, false);
		Drawable icon = new ColorDrawable(Color.RED);
		shadowOf(ctx.getPackageManager()).setApplicationIcon("com.test.music", icon);
		run("com.test.news", "com.test.news", 9002, 35000, false);
		run(null, "com.test.news:push", 9003, 12000, false);
		run("com.test.mail", "com.test.mail", 9004, 22000, true);
		run("com.test.game", "com.test.game", 9005, 30000, false);
		run("com.test.core", "com.test.core", 9006, 9000, false);
		run("com.test.home", "com.test.home", 9007, 9000, false);
		run("com.test.ime", "com.test.ime", 9008, 9000, false);
		run(null, "com.mo8.phonespeedup", 9009, 9000, false);
		MainActivity main = start();

		// Used memory is total minus available: 1024M - 256M = 768M, i.e. 75% of the bar.
		assertEquals("总内存 1G", text(main, R.id.tv_total_space));
		assertEquals("768M", text(main, R.id.tv_used_space));
		assertEquals(75, ((ProgressBar) main.findViewById(R.id.pb_space)).getProgress());
		assertTrue(TestSupport.texts(main.findViewById(R.id.sliding_tabs)).contains("正在运行(4)"));
		// Sizes are kB / 1024 to one decimal: mail 22000 gives 21.5M, music 48000 gives 46.9M,
		// news 35000 + 12000 = 47000 gives 45.9M and game 30000 gives 29.3M; news sorts below
		// music because 47000 < 48000.
		String rows = TestSupport.texts(TestSupport.list(main, false));
		// suggested first, then by memory (news counts both its processes), whitelisted last
		assertEquals("mail\n建议关闭\n21.5M\n系统应用\n邮件同步\nmusic\n46.9M\n用户应用\n该进程暂无描述\n"
				+ "news\n45.9M\n用户应用\n该进程暂无描述\ngame\n白名单\n29.3M\n用户应用\n该进程暂无描述\n", rows);
		assertSame(icon, ((ImageView) row(main, "music").findViewById(R.id.iv_icon)).getDrawable());
		// mail is checked and game, being whitelisted, is not; music and news are checked too, as
		// the count of 3 and the drop to 2 below show.
		assertTrue(((CheckBox) row(main, "mail").findViewById(R.id.cb_check)).isChecked());
		assertTrue(!((CheckBox) row(main, "game").findViewById(R.id.cb_check)).isChecked());
		// The checked rows mail, music and news hold 22000 + 48000 + 47000 = 117000 kB: 117000 /
		// 1024 = 114.3 shows as 114M, and 117000 / 1048576 kB of total memory = 11.2% shows as
		// 11%.
		assertEquals("一键清理(3)", text(main, R.id.btn_clean_all));
		assertEquals("可提速 11%", text(main, R.id.tv_speed_up_text));
		assertEquals("可释放内存 114M", text(main, R.id.tv_close_process_size));

		// Unchecking music leaves mail and news, so only those two are cleaned.
		tap(row(main, "music").findViewById(R.id.cb_check));
		assertEquals("一键清理(2)", text(main, R.id.btn_clean_all));
		tap(main.findViewById(R.id.btn_clean_all));
		settle(main);
		assertEquals("加速完成", ShadowToast.getTextOfLatestToast());
		// getBackgroundPackage reports the last package passed to killBackgroundProcesses, which
		// must be news.
		assertEquals("com.test.news", shadowOf(am()).getBackgroundPackage());
		assertEquals("music\n46.9M\n用户应用\n该进程暂无描述\ngame\n白名单\n29.3M\n用户应用\n该进程暂无描述\n",
				TestSupport.texts(TestSupport.list(main, false)));
		// Freed memory is 22000 + 47000 = 69000 kB: 69000 / 1024 = 67.4 gives 67M, and 69000 /
		// 1048576 = 6.6% shows as 6%, so the percentage is cut off, not rounded.
		assertEquals("已提速 6%", text(main, R.id.tv_speed_up_text));
		assertEquals("已释放内存 67M", text(main, R.id.tv_close_process_size));
		// With no checked row left, the bottom bar holding the clean-all button is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.ll_bottom).getVisibility());
	}

	@Test
	public void cleanAllEmptiesThePageAndARescanWithin10sIsSkipped() throws Exception {
		run("com.test.music", "com.test.music", 9001, 48000, false);
		MainActivity main = start();
		// Cleaning the only row empties the list and shows the finished message.
		tap(main.findViewById(R.id.btn_clean_all));
		settle(main);
		assertEquals(0, TestSupport.list(main, false).getAdapter().getCount());
		assertEquals("加速完成，手机已达最佳状态\n", TestSupport.texts(main.findViewById(R.id.rl_null_msg)));

		// A second MainActivity opened right away finds no rows and shows only the steady-state
		// messages, without the finished prefix.
		MainActivity again = start();
		assertEquals(0, TestSupport.list(again, false).getAdapter().getCount());
		assertEquals("手机已达最佳状态\n", TestSupport.texts(again.findViewById(R.id.rl_null_msg)));
		assertEquals("手机已达最佳状态", text(again, R.id.tv_speed_up_text));
		assertEquals("请继续保持", text(again, R.id.tv_close_process_size));
		assertTrue(TestSupport.texts(again.findViewById(R.id.sliding_tabs)).contains("正在运行(0)"));
	}

	@Test
	public void checkedTotalsShowAtLeastOnePercentAndHideTheButtonAtZero() throws Exception {
		// Three processes of com.test.clock: 3000 + 2000 + 1000 = 6000 kB.
		run("com.test.clock", "com.test.clock", 9001, 3000, false);
		run(null, "com.test.clock:alarm", 9002, 2000, false);
		run(null, "com.test.clock:sync", 9003, 1000, false);
		MainActivity main = start();
		assertEquals("一键清理(1)", text(main, R.id.btn_clean_all));
		// one row for the three processes, their memory summed
		assertEquals("可提速 1%", text(main, R.id.tv_speed_up_text));
		// 6000 / 1024 = 5.86 shows as 6M, while 6000 / 1048576 = 0.57% is shown as 1% rather than
		// 0%.
		assertEquals("可释放内存 6M", text(main, R.id.tv_close_process_size));
		// Unchecking the only row brings both totals to zero and hides the bottom bar.
		tap(row(main, "clock").findViewById(R.id.cb_check));
		assertEquals(View.GONE, main.findViewById(R.id.ll_bottom).getVisibility());
		assertEquals("可提速 0%", text(main, R.id.tv_speed_up_text));
		assertEquals("可释放内存 0M", text(main, R.id.tv_close_process_size));
	}

	@Test
	public void rowActionsAndWhitelistSurviveRestart() throws Exception {
		run("com.test.music", "com.test.music", 9001, 48000, false);
		run("com.test.news", "com.test.news", 9002, 35000, false);
		run("com.test.mail", "com.test.mail", 9003, 22000, true);
		run("com.test.clock", "com.test.clock", 9004, 10000, false);
		MainActivity main = start();
		// Expanding news after music collapses music, so at most one row shows its details;
		// tapping the open row again closes it.
		tap(row(main, "music").findViewById(R.id.btn_expand));
		tap(row(main, "news").findViewById(R.id.btn_expand));
		assertEquals(View.GONE, row(main, "music").findViewById(R.id.ll_detail).getVisibility());
		assertEquals(View.VISIBLE, row(main, "news").findViewById(R.id.ll_detail).getVisibility());
		tap(row(main, "news").findViewById(R.id.btn_expand));
		assertEquals(View.GONE, row(main, "news").findViewById(R.id.ll_detail).getVisibility());

		// mail is installed with FLAG_SYSTEM, so its uninstall button only toasts and starts
		// nothing; a user app opens the system uninstaller with a package: URI.
		tap(row(main, "mail").findViewById(R.id.btn_uninstall));
		assertEquals("系统进程无法卸载", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		tap(row(main, "music").findViewById(R.id.btn_uninstall));
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.test.music", delete.getDataString());

		// each row view drops a second click within 800 ms, so each action below is on another row
		tap(row(main, "clock").findViewById(R.id.btn_white_list_add));
		assertEquals("白名单", TestSupport.texts(row(main, "clock").findViewById(R.id.tv_tips)).trim());
		// Cleaning one row removes it at once and lowers the tab count from 4 to 3; the kill
		// itself is awaited with waitFor instead of read at once.
		tap(row(main, "news").findViewById(R.id.btn_clean_process));
		assertNull(row(main, "news"));
		assertTrue(TestSupport.texts(main.findViewById(R.id.sliding_tabs)).contains("正在运行(3)"));
		assertEquals("一键清理(3)", text(main, R.id.btn_clean_all));
		assertTrue(TestSupport.waitFor(() -> "com.test.news".equals(shadowOf(am()).getBackgroundPackage())));

		// A fresh activity scans again; the whitelist entry made from the row is kept, so clock is
		// unchecked and is the last of four rows (index 3).
		main = start();
		View clock = row(main, "clock");
		assertEquals("白名单", TestSupport.texts(clock.findViewById(R.id.tv_tips)).trim());
		assertTrue(!((CheckBox) clock.findViewById(R.id.cb_check)).isChecked());
		assertSame(clock, TestSupport.list(main, false).getChildAt(3));
		// Removing it from the whitelist, then restarting, clears the tip and checks the row
		// again.
		tap(clock.findViewById(R.id.btn_white_list_remove));
		main = start();
		assertEquals("", TestSupport.texts(row(main, "clock").findViewById(R.id.tv_tips)));
		assertTrue(((CheckBox) row(main, "clock").findViewById(R.id.cb_check)).isChecked());
	}

	/**
	 * Builds a bare ProcessBean with a package name, memory and the suggest and whitelist flags;
	 * no activity or database is involved.
	 */
	private static ProcessBean bean(String pkg, int memory, boolean suggest, boolean white) {
		ProcessBean b = new ProcessBean();
		b.getPkgInfo().setPkgName(pkg);
		b.setMemory(memory);
		b.setSuggestClose(suggest);
		b.setWhiteList(white);
		return b;
	}

	@Test
	public void sortingAndCheckedTotalsCountEveryProcessOfAPackage() {
		// Receives what the item-state listener is given: [0] the checked count, [1] their total
		// size.
		final long[] totals = new long[2];
		// The adapter gets null for its other arguments and a FindCounter that does nothing, so
		// only sorting and totals are exercised.
		ProcessListAdapter adapter = new ProcessListAdapter(ctx, null, new FindCounter() {
			public int getProcessCount() { return 0; }
			public long getSpeedupPercent() { return 0; }
			public void onFindSpeedupPercent(long size, int count) {}
			public void onFindProcess(int count) {}
			public void onFindNull() {}
			public void onSpeedupFinish(long size) {}
		}, null);
		adapter.setOnItemStateChange((count, size) -> { totals[0] = count; totals[1] = size; });
		// g has a child process of 25 besides its own 10, 35 in all, which puts it above b (30)
		// and is what the checked total must include.
		ProcessBean g = bean("g", 10, false, false);
		g.getChilds().add(bean("g", 25, false, false));
		for (ProcessBean b : Arrays.asList(bean("a", 10, false, false), bean("b", 30, false, false), bean("c", 5, true, false),
				bean("d", 20, true, false), bean("e", 50, false, true), bean("f", 60, true, true), g)) {
			adapter.addItem(b);
		}
		adapter.sortDefault();
		StringBuilder order = new StringBuilder();
		for (ProcessBean b : adapter.getAllItems()) {
			order.append(b.getPkgInfo().getPkgName());
		}
		// suggested, then the rest, whitelisted last (also when suggested); larger memory first
		assertEquals("dcgbafe", order.toString());
		// Index 0 is d (20) and index 2 is g (10 + 25): two checked rows totalling 55, so the
		// child's memory is summed in.
		adapter.getAllItems().get(0).setChecked(true);
		adapter.getAllItems().get(2).setChecked(true);
		adapter.sendCheckedItemsCountAndSize();
		assertEquals(2, totals[0]);
		assertEquals(55, totals[1]);
	}

	@Test
	public void subProcessesBelongToTheirUserPackageOnly() {
		// A process name matches a package when it is equal to it or is the package name followed
		// by ":"; the second form holds only for user apps, so sys:remote gets null, com.test.apps
		// is not taken for com.test.app, and a null name gives null.
		PackageInfo app = TestSupport.installApp("com.test.app", "app", false, 1);
		PackageInfo sys = TestSupport.installApp("com.test.sys", "sys", true, 1);
		List<PackageInfo> all = Arrays.asList(app, sys);
		assertSame(app, FindProcessAction.getPackageInfo("com.test.app", all));
		assertSame(app, FindProcessAction.getPackageInfo("com.test.app:remote", all));
		assertSame(sys, FindProcessAction.getPackageInfo("com.test.sys", all));
		assertNull(FindProcessAction.getPackageInfo("com.test.sys:remote", all));
		assertNull(FindProcessAction.getPackageInfo("com.test.apps", all));
		assertNull(FindProcessAction.getPackageInfo(null, all));
	}
}
