/*
 * Checks the splash-image download: on the first launch of a day both images are fetched into the
 * app's files directory and their URLs stored, and later openings that day fetch an image again
 * only when the URL the stub server gives for it changes. Tests alter StubServers.data, the table
 * the stub server answers from, and write its earlier values back after each test. The "version"
 * entry of the statistics store is removed before an opening and waited for, as the sign that
 * MainActivity's update request, and so any splash request queued before it, has been answered.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.stat.StasticManager;
import com.mo8.stub.server.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Splash images: fetched on the first launch of a day, and when MainActivity opens on a new day without the splash; shown by the splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private static final File FILES = new File("stubs/server/data/files");
	/**
	 * Copy of the stub server's answers taken per test instance; restore writes it back with
	 * putAll.
	 */
	private final Map<Object, Object> saved = new HashMap<Object, Object>(StubServers.data);
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences store = StasticManager.getStasticManager(app).stasticStore;
	/**
	 * Local copy of the front image, compared by length with the stub server's files.
	 */
	private final File front = new File(app.getFilesDir(), "frontPage");

	@Before
	public void setUp() throws Exception {
		StubServers.start();
	}

	@After
	public void restore() {
		StubServers.data.putAll(saved);
	}

	@Test
	public void firstLaunchOfTheDayFetchesTheImagesTheNextAsksNotAndItsSplashShowsTheFrontOne() {
		UpdateTest.launch(); // the splash, then the MainActivity it starts
		File back = new File(app.getFilesDir(), "backPage");
		// back_page becoming non-empty is the sign the image request finished; both files must
		// then match the stub files in size.
		assertTrue(TestSupport.waitFor(() -> !SharedPrefreUtils.getString(app, "back_page").isEmpty()));
		assertEquals(new File(FILES, "front.png").length(), front.length());
		assertEquals(new File(FILES, "back.png").length(), back.length());

		// The server now names back.png as the front image, but it is the same day, so the next
		// launch must not fetch it.
		StubServers.data.setProperty("202.front", "back.png");
		store.edit().remove("version").commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		// The splash shows the front image from the earlier download, as a bitmap 480 pixels wide.
		Drawable shown = splash.findViewById(R.id.app_start_view).getBackground();
		assertTrue(shown instanceof BitmapDrawable);
		assertEquals(480, shown.getIntrinsicWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// MainActivity is built from the intent the splash started after its 2 s delay.
		Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2)); // its update check, queued after any splash request
		// The stored URL and the file are unchanged, so no new image request was made.
		assertEquals("http://apk.appstore.example/files/front.png", SharedPrefreUtils.getString(app, "front_page"));
		assertEquals(new File(FILES, "front.png").length(), front.length());
	}

	@Test
	public void imageDownloadedAgainOnlyWhenTheServerUrlChanges() {
		// Deleting the file alone does not bring it back: with the URL unchanged, the next opening
		// skips the download.
		openMainAndWaitForItsRequests();
		assertTrue(front.delete());
		openMainAndWaitForItsRequests();
		assertFalse(front.exists());

		// A changed front URL makes the next opening fetch back.png into the front file and store
		// the new URL.
		StubServers.data.setProperty("202.front", "back.png");
		openMainAndWaitForItsRequests();
		assertEquals(new File(FILES, "back.png").length(), front.length());
		assertEquals("http://apk.appstore.example/files/back.png", SharedPrefreUtils.getString(app, "front_page"));
	}

	/** Opens MainActivity without the splash; its update check is queued after the splash request. */
	private void openMainAndWaitForItsRequests() {
		// Removing version and waiting for it to return as 2 places the wait after the reply to
		// the splash request.
		store.edit().remove("version").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestSupport.waitFor(() -> store.getInt("version", 0) == 2));
	}
}
