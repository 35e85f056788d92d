/*
 * Checks the splash handover and the first contents of the main screen. LoadingActivity, started
 * as the launcher, must start MainActivity and finish itself between 1.9 s and 2.1 s. Main, built
 * from that intent, must then show total memory and both tabs.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.MemoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashHandsOverToMainWithMemoryBarAndTabs() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		// Nothing is started at 1900 ms; after another 200 ms, MainActivity has been started and
		// the splash is finishing.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Idles for 2.1 s so that main's delayed work has run before the texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// The expected total uses the same utilities the screen uses, so it does not depend on the
		// host's memory.
		String total = FormatUtils.formatFileSize(MemoryUtils.getTotalMemorySize(main), false);
		assertEquals(main.getString(R.string.tv_total_space, total),
				((TextView) main.findViewById(R.id.tv_total_space)).getText().toString());
		String tabs = TestSupport.texts(main.findViewById(R.id.sliding_tabs));
		assertTrue(tabs, tabs.contains(main.getString(R.string.tab_app) + "("));
		assertTrue(tabs, tabs.contains(main.getString(R.string.tab_app_store)));
	}
}
