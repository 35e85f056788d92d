/*
 * Reaches the about screen through the real menu path under Robolectric and checks its two link
 * rows and its title bar. Each row should start a VIEW intent, or show the check-browser toast
 * when no activity can take it, and the title bar should finish the screen.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void menuAboutOpensForumAndWeiboAndTitleCloses() {
		AboutActivity about = openAbout();
		about.findViewById(R.id.forum_layout).performClick();
		Intent forum = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("http://link.example/E4XbL3", forum.getDataString());
		about.findViewById(R.id.microblog_layout).performClick();
		Intent weibo = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals("http://m.weibo.cn/?vt=4", weibo.getDataString());
		// With activity checks off, Robolectric accepts every started intent, so neither row falls
		// back to the toast.
		assertNull(ShadowToast.getLatestToast());

		// Tapping the title bar closes the screen like a back button.
		about.findViewById(R.id.tvHeadbar).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void withoutBrowserEachRowToastsCheckPhoneExplorer() {
		AboutActivity about = openAbout();
		// From here on, startActivity fails for intents that nothing resolves, and each row must
		// catch that and turn it into the toast.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		String check = about.getString(R.string.check_phone_explorer);
		about.findViewById(R.id.forum_layout).performClick();
		assertEquals(check, ShadowToast.getTextOfLatestToast());
		// Cleared so the second check cannot pass on the first row's toast.
		ShadowToast.reset();
		about.findViewById(R.id.microblog_layout).performClick();
		assertEquals(check, ShadowToast.getTextOfLatestToast());
		// Neither failed attempt is recorded as a started activity.
		assertNull(shadowOf(about).getNextStartedActivity());
		assertFalse(about.isFinishing());
	}

	/** Main screen, menu button, about row: the activity the menu starts. */
	private static AboutActivity openAbout() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_update).performClick();
		PopupWindow pop = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.layout_about).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails early if the about row started anything but AboutActivity.
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AboutActivity.class, next).setup().get();
	}
}
