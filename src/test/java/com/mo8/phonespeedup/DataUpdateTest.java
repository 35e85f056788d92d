/*
 * Tests the data update that follows the launch-time update check, and the import of the data zip,
 * against StubServers. An update runs only on a connection type the settings allow, and only when
 * the server's timestamp is newer than data_timestamp in the userinfo preferences. The import
 * reads one CSV per table from a zip and adds, updates or deletes CoreApp, PkgInfo and
 * WhiteProcess rows. setUp clears the DbHelper singleton and FindProcessAction's description cache
 * by reflection so that each test opens the database afresh.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.phonespeedup.actions.FindProcessAction;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticManager;
import com.mo8.stub.server.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The data update from the launch-time update check, and the import of the data zip. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
	private Context ctx;
	private DbUtils db;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		ctx = RuntimeEnvironment.getApplication();
		// a fresh database and description cache, as in a newly started process
		set(DbHelper.class, "instance", null);
		set(DbHelper.class, "inited", false);
		set(FindProcessAction.class, "pkgMap", null);
		db = DbHelper.getDbUtils(ctx);
	}

	/**
	 * On wifi the launch imports the data, and the wait ends when the stored timestamp equals the
	 * stub's. Clearing pkgMap makes the next MainActivity read descriptions from the new data. The
	 * music app then shows its description and the close suggestion, the clock is whitelisted and
	 * unchecked, settings has no row, and the whitelist page lists the clock.
	 */
	@Test
	public void launchOnWifiImportsDataShownOnSpeedUpPageAndWhitelist() throws Exception {
		TestSupport.runApp("com.android.settings", "设置", "com.android.settings", 3101, 30000, true);
		TestSupport.runApp("com.example.musicbox", "音乐盒", "com.example.musicbox", 3102, 30000, false);
		TestSupport.runApp("com.android.deskclock", "时钟", "com.android.deskclock", 3103, 30000, true);
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestSupport.waitFor(() -> stamp() == stubStamp()));

		set(FindProcessAction.class, "pkgMap", null); // the next start of the process
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = TestSupport.list(main, false);
		assertTrue(TestSupport.waitFor(() -> row(list, "时钟") != null));
		assertEquals(null, row(list, "设置"));
		String music = TestSupport.texts(row(list, "音乐盒"));
		assertTrue(music, music.contains("后台播放音乐") && music.contains(ctx.getString(R.string.suggest_close)));
		View clock = row(list, "时钟");
		assertTrue(TestSupport.texts(clock).contains(ctx.getString(R.string.white_list)));
		assertFalse(((CheckBox) clock.findViewById(R.id.cb_check)).isChecked());

		WhiteListActivity white = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(white.findViewById(R.id.lv_white_list)).contains("时钟")));
	}

	/**
	 * Mobile with only wifi allowed, and wifi with wifi updates off, both leave the timestamp at
	 * 0. After the table is dropped, a second check with the same timestamp imports nothing, while
	 * a stub timestamp one higher imports again. The stub property is restored in finally because
	 * StubServers.data is shared with other tests.
	 */
	@Test
	public void updateOnlyForNewerTimestampOnAllowedConnection() throws Exception {
		SharedPrefreUtils.putBoolean(ctx, "settings_update_on_wifi", true);
		SharedPrefreUtils.putBoolean(ctx, "settings_update_on_mobile", false);
		network(ConnectivityManager.TYPE_MOBILE);
		check();
		assertEquals(0, stamp());
		network(ConnectivityManager.TYPE_WIFI);
		SharedPrefreUtils.putBoolean(ctx, "settings_update_on_wifi", false);
		check();
		assertEquals(0, stamp());
		assertTrue(names(CoreApp.class).isEmpty());

		network(ConnectivityManager.TYPE_MOBILE);
		SharedPrefreUtils.putBoolean(ctx, "settings_update_on_mobile", true);
		check();
		assertEquals(stubStamp(), stamp());
		assertEquals(5, names(CoreApp.class).size());

		db.dropTable(CoreApp.class);
		check(); // the same timestamp: not again
		assertTrue(names(CoreApp.class).isEmpty());
		String old = StubServers.data.getProperty("data.timestamp");
		try {
			StubServers.data.setProperty("data.timestamp", String.valueOf(stubStamp() + 1));
			check();
			assertEquals(5, names(CoreApp.class).size());
		} finally {
			StubServers.data.setProperty("data.timestamp", old);
		}
	}

	/**
	 * CoreApp rows with enabled 1 are updated or added (a.core1, a.core4), and those with 0 are
	 * removed or never added (a.core2, a.core3). PkgInfo rows are updated or added without
	 * deleting any, and a column the CSV lacks, here versionName 9.9, is kept. enable 1 adds p.new
	 * and replaces p.white's user entry, enable 0 removes p.gone, and p.unknown is skipped because
	 * it has no PkgInfo.
	 */
	@Test
	public void importAddsUpdatesAndDeletesRows() throws Exception {
		db.save(core("a.core1"));
		db.save(core("a.core2"));
		PkgInfo known = pkg("p.known");
		known.setVersionName("9.9");
		db.save(known);
		for (String p : new String[] { "p.white", "p.gone" }) {
			WhiteProcess w = new WhiteProcess();
			w.setPkgInfo(pkg(p));
			w.setUserAdd(true);
			db.save(w);
		}
		DataSyncSvc.importData(ctx, zip("CoreApp", "label,pkgName,description,enabled\n新,a.core1,new,1\n"
				+ "x,a.core2,x,0\ny,a.core3,y,0\nz,a.core4,z,1\n",
				"PkgInfo", "pkgName,description,suggestDisableAutoBoot,label\np.known,new,1,新\np.new,fresh,0,N\n",
				"WhiteProcess", "enable,pkgName\n1,p.new\n1,p.white\n0,p.gone\n1,p.unknown\n0,p.known\n"));

		assertEquals("[a.core1, a.core4]", names(CoreApp.class).toString());
		CoreApp c = db.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "a.core1"));
		assertEquals("新 new", c.getLabel() + " " + c.getDescription());
		PkgInfo p = db.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "p.known"));
		assertEquals("新 new true 9.9", p.getLabel() + " " + p.getDescription() + " "
				+ p.isSuggestDisableAutoBoot() + " " + p.getVersionName());
		assertEquals("[p.gone, p.known, p.new, p.white]", names(PkgInfo.class).toString());
		TreeSet<String> white = new TreeSet<String>();
		for (WhiteProcess w : db.findAll(WhiteProcess.class)) {
			white.add(w.getPkgInfo().getPkgName() + (w.isUserAdd() ? "+user" : ""));
		}
		assertEquals("[p.new, p.white]", white.toString());
	}

	/**
	 * Each entry fails on its own: PkgInfo's deflated data is damaged and the CoreApp CSV has an
	 * unclosed quote. Neither adds rows, while the WhiteProcess entry still imports.
	 */
	@Test
	public void brokenEntriesSkippedOthersImported() throws Exception {
		db.save(pkg("p.known"));
		File f = zip("PkgInfo", "pkgName,description\np.x,x\n", "CoreApp", "pkgName,label\n\"a.bad,x\n",
				"WhiteProcess", "pkgName,enable\np.known,1\n");
		byte[] b = Files.readAllBytes(f.toPath());
		// The first "PkgInfo" in the bytes is the name in its local header, since it is the first
		// entry; the central directory repeats the name later.
		int at = new String(b, StandardCharsets.ISO_8859_1).indexOf("PkgInfo");
		// In a zip local header the name is followed by the extra field, whose 2-byte
		// little-endian length sits just before the name. The data therefore starts at the name's
		// offset plus its 7 bytes plus that length.
		int data = at + 7 + (b[at - 2] & 0xFF) + ((b[at - 1] & 0xFF) << 8);
		b[data] = b[data + 1] = (byte) 0xFF; // PkgInfo's compressed data is damaged
		Files.write(f.toPath(), b);
		DataSyncSvc.importData(ctx, f);

		assertEquals("[p.known]", names(PkgInfo.class).toString());
		assertTrue(names(CoreApp.class).isEmpty());
		assertEquals(1, db.findAll(WhiteProcess.class).size());
	}

	/** Asks for this app's update as MainActivity does; returns once its data update is over. */
	private void check() throws Exception {
		// Counted down by the splash reply, which is queued behind the update check; if 60 s pass
		// first, the test fails.
		final CountDownLatch done = new CountDownLatch(1);
		StasticManager m = StasticManager.getStasticManager(ctx);
		m.checkUpdateApp(202, 1, 3005, null);
		m.getSplash(202, 3005, new SocketCallback() { // requests run one after another
			public void socketReceive(Map<String, Object> result) {
				done.countDown();
			}

			public void socketDisconnect() {
			}

			public void socketConnected() {
			}
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	private long stamp() {
		// Returns the timestamp stored after the last import, or 0 before any import.
		return ctx.getSharedPreferences("userinfo", 0).getLong("data_timestamp", 0);
	}

	private static long stubStamp() {
		return Long.parseLong(StubServers.data.getProperty("data.timestamp"));
	}

	private void network(int type) {
		// Makes type the active, connected network, which the update settings are checked against.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static View row(ListView list, String label) {
		// Renders each row and matches the text starting with the label and a newline, so a label
		// that is a prefix of another label does not match. Returns null when there is no adapter
		// yet or no such row.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (TestSupport.texts(v).startsWith(label + "\n"))
				return v;
		}
		return null;
	}

	/**
	 * PkgInfo extends CoreApp, so one method serves both tables and returns their package names
	 * sorted.
	 */
	private TreeSet<String> names(Class<? extends CoreApp> type) throws Exception {
		TreeSet<String> s = new TreeSet<String>();
		for (CoreApp c : db.findAll(type))
			s.add(c.getPkgName());
		return s;
	}

	private static CoreApp core(String name) {
		return old(new CoreApp(), name);
	}

	private static PkgInfo pkg(String name) {
		return old(new PkgInfo(), name);
	}

	/** The entry with the package name and the old label and description the import replaces. */
	private static <T extends CoreApp> T old(T c, String name) {
		c.setPkgName(name);
		c.setLabel("旧");
		c.setDescription("old");
		return c;
	}

	/** A zip of name/content pairs, written as java.util.zip writes them (sizes after the data). */
	private File zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		// Always written to the same cache file, replacing the previous zip.
		File f = new File(ctx.getCacheDir(), "data.zip");
		Files.write(f.toPath(), bytes.toByteArray());
		return f;
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		// Sets a static field by reflection, private ones included.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
