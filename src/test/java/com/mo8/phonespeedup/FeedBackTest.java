/*
 * Tests the feedback screen: submitting to the stub servers, saving and listing entries locally,
 * syncing replies when the main screen starts, and keeping drafts and closing. StubServers.start
 * supplies the backend and records each posted feedback in StubServers.feedback, so tests compare
 * its size before and after. A "token" in SharedPrefreUtils and a "User_ID" in the "userinfo"
 * preferences gate both submitting and syncing. setUp clears DbHelper's static state by reflection
 * so that each test opens its own database.
 */
package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mo8.andashi.rest.entites.FeedBack;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.stub.server.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		app = RuntimeEnvironment.getApplication();
		// DbHelper keeps the database of an earlier test's app: open this test's own
		for (String name : new String[] { "instance", "inited" }) {
			Field f = DbHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("inited") ? false : null);
		}
	}

	@Test
	public void submitFromMainMenuSendsSavesAndListsIt() throws Exception {
		// Opened through the menu; the token appears only after main has started, so the test
		// waits for it before submitting.
		FeedBackActivity fb = openFromMenu(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
		assertTrue(TestSupport.waitFor(() -> SharedPrefreUtils.getLong(app, "token", 0) != 0));
		int sent = StubServers.feedback.size();
		type(fb, "清理后还是卡", "12345");
		Button submit = fb.findViewById(R.id.btn_feedback_submit);
		// The first click disables the button and shows the submitting label, and the second click
		// hits a disabled button, so exactly one post is expected.
		submit.performClick();
		assertFalse(submit.isEnabled());
		assertEquals(fb.getString(R.string.submiting), submit.getText().toString());
		submit.performClick();
		assertTrue(TestSupport.waitFor(submit::isEnabled));
		assertEquals(" 提交成功，感谢您的反馈。", ShadowToast.getTextOfLatestToast());
		assertEquals(sent + 1, StubServers.feedback.size());
		Map<String, String> f = StubServers.feedback.get(sent);
		assertEquals("清理后还是卡", f.get("content"));
		assertEquals("12345", f.get("qq"));
		// The posted user_id is the User_ID stored in "userinfo".
		assertEquals(String.valueOf(store().getLong("User_ID", 0)), f.get("user_id"));
		assertEquals(fb.getString(R.string.submit), submit.getText().toString());
		// After a successful send, both input fields are cleared.
		assertEquals("", text(fb, R.id.editText1) + text(fb, R.id.editText2));
		// The new entry is listed first, marked " 我" with an HH:mm time, and the shadow view
		// appears once the list has rows.
		assertTrue(TestSupport.texts(row(fb, 0)).matches("(?s).* 我\n\\d\\d:\\d\\d\n清理后还是卡\n"));
		assertEquals(View.VISIBLE, fb.findViewById(R.id.iv_shadow).getVisibility());
	}

	@Test
	public void replySyncFromMainSavesCountsAndMarksUntilFeedbackOpens() throws Exception {
		long user = 4001; // below the ids the statistics stub issues, so only this test has its replies
		store().edit().putLong("User_ID", user).commit();
		// A token is set up front so that starting main runs the reply sync.
		SharedPrefreUtils.putLong(app, "token", 77);
		StubServers.addReply(user, "已修复，请更新");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A synced reply makes main's tips view visible and stores a count of 1.
		assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.tips).getVisibility() == View.VISIBLE));
		assertEquals(1, SharedPrefreUtils.getInt(app, FeedBackActivity.new_feed_back_count));
		FeedBackActivity fb = openFromMenu(main).get();
		// Opening the feedback screen resets the new-reply count to 0 and lists the reply, marked
		// " 小安".
		assertEquals(0, SharedPrefreUtils.getInt(app, FeedBackActivity.new_feed_back_count));
		assertTrue(TestSupport.texts(row(fb, 0)).matches("(?s).* 小安\n\\d\\d:\\d\\d\n已修复，请更新\n"));
	}

	@Test
	public void syncNeedsTokenAndFetchesOnlyNewerReplies() throws Exception {
		long user = 4002;
		store().edit().putLong("User_ID", user).commit();
		StubServers.addReply(user, "第一条");
		// Without a token the sync saves nothing; settle gives any worker time to finish before
		// the check.
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertEquals(0, DbHelper.getDbUtils(app).findAll(FeedBack.class).size());

		SharedPrefreUtils.putLong(app, "token", 77);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestSupport.waitFor(() -> SharedPrefreUtils.getInt(app, FeedBackActivity.new_feed_back_count) == 1));
		// Sleeps past a second so that the second reply falls in a later second than the first.
		Thread.sleep(1100);
		StubServers.addReply(user, "第二条");
		// The counter is reset so that the value of 1 below counts only this sync.
		SharedPrefreUtils.putInt(app, FeedBackActivity.new_feed_back_count, 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestSupport.waitFor(() -> SharedPrefreUtils.getInt(app, FeedBackActivity.new_feed_back_count) == 1));
		// Two rows in total, so the first reply was not fetched and saved again.
		assertEquals(2, DbHelper.getDbUtils(app).findAll(FeedBack.class).size());
	}

	@Test
	public void submitRefusesWithoutTextNetworkUserIdOrToken() throws Exception {
		FeedBackActivity fb = open().get();
		assertTrue(TestSupport.waitFor(() -> SharedPrefreUtils.getLong(app, "token", 0) != 0));
		int sent = StubServers.feedback.size();
		type(fb, "", "");
		// An empty question is refused before anything else is checked.
		assertRefused(fb, "您还没填写反馈的问题哦。");

		type(fb, "反馈", "");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		// With no active network the submit is refused, and the network is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertRefused(fb, "  请连接到网络再提交反馈。");
		shadowOf(cm).setActiveNetworkInfo(mobile);

		long token = SharedPrefreUtils.getLong(app, "token", 0);
		// A missing token and a missing user id each give the same failure toast.
		SharedPrefreUtils.remove(app, "token");
		assertRefused(fb, " 提交失败, 请稍后!");
		SharedPrefreUtils.putLong(app, "token", token);
		store().edit().remove("User_ID").commit();
		assertRefused(fb, " 提交失败, 请稍后!");
		// settle covers any worker that might still post, then the check confirms nothing reached
		// the server.
		settle();
		assertEquals(sent, StubServers.feedback.size());
	}

	@Test
	public void refusedByServerKeepsTextAndRestoresButton() throws Exception {
		FeedBackActivity fb = open().get();
		assertTrue(TestSupport.waitFor(() -> SharedPrefreUtils.getLong(app, "token", 0) != 0));
		// A token off by one makes the server refuse the submit.
		SharedPrefreUtils.putLong(app, "token", SharedPrefreUtils.getLong(app, "token", 0) + 1);
		type(fb, "反馈", "");
		Button submit = fb.findViewById(R.id.btn_feedback_submit);
		submit.performClick();
		assertTrue(TestSupport.waitFor(submit::isEnabled));
		assertEquals(" 提交失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(fb.getString(R.string.submit), submit.getText().toString());
		assertEquals("反馈", text(fb, R.id.editText1));
		// On refusal the text stays in place and nothing is saved locally.
		assertEquals(0, DbHelper.getDbUtils(app).findAll(FeedBack.class).size());
	}

	@Test
	public void listShowsLastFiveNewestFirstInTheirLayouts() throws Exception {
		FeedBackActivity empty = open().get();
		// With no rows the shadow view is invisible.
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.iv_shadow).getVisibility());
		long now = System.currentTimeMillis() / 1000;
		List<FeedBack> rows = new ArrayList<FeedBack>();
		for (int i = 0; i < 6; i++) {
			FeedBack b = new FeedBack();
			b.setReply(i % 2 == 1);
			b.setContent("第" + i + "条");
			// Dates are stored in seconds: i = 0 is six days old and i = 5 is one day old, and odd
			// i are replies.
			b.setDate(String.valueOf(now - 86400 * (6 - i)));
			rows.add(b);
		}
		DbHelper.getDbUtils(app).saveAll(rows);
		FeedBackActivity fb = open().get();
		ListView lv = fb.findViewById(R.id.lv_feedback);
		// Only five of the six rows are shown, so the oldest, i = 0, is dropped.
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, fb.findViewById(R.id.iv_shadow).getVisibility());
		// Row 5's date in milliseconds, used to format both the date and the time.
		long t = (now - 86400) * 1000;
		String when = new SimpleDateFormat("MM月dd日").format(t);
		// Newest first: row 0 is i = 5, a reply, shown as the date, " 小安", the time and the
		// content.
		assertEquals(when + " 小安\n" + new SimpleDateFormat("HH:mm").format(t) + "\n第5条\n", TestSupport.texts(row(fb, 0)));
		// Row 1 is i = 4, the user's own entry, and row 4 is i = 1.
		assertTrue(TestSupport.texts(row(fb, 1)).contains(" 我\n"));
		assertTrue(TestSupport.texts(row(fb, 4)).contains("第1条"));
		// Replies have a 0xFFE3F2FD background and the user's own entries a white one.
		assertEquals(0xFFE3F2FD, color(row(fb, 0)));
		assertEquals(0xFFFFFFFF, color(row(fb, 1)));
	}

	@Test
	public void draftIsKeptWhenScreenStops() {
		ActivityController<FeedBackActivity> c = open();
		type(c.get(), "草稿", "888");
		// Pausing and stopping save the draft, and a new screen instance restores both fields.
		c.pause().stop();
		FeedBackActivity again = open().get();
		assertEquals("草稿", text(again, R.id.editText1));
		assertEquals("888", text(again, R.id.editText2));
	}

	@Test
	public void backAndBackButtonCloseTheScreen() {
		FeedBackActivity fb = open().get();
		// editText1 already holds focus on open; focus is set on it again before the back icon is
		// clicked.
		assertTrue(fb.findViewById(R.id.editText1).isFocused());
		shadowOf(fb).setCurrentFocus(fb.findViewById(R.id.editText1));
		fb.findViewById(R.id.iv_back).performClick();
		assertTrue(fb.isFinishing());
		FeedBackActivity other = open().get(); // no view holds focus
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	private ActivityController<FeedBackActivity> openFromMenu(MainActivity main) {
		main.findViewById(R.id.btn_update).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.layout_feedback).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
		// The menu's intent is checked to name FeedBackActivity before the screen is built from
		// it.
		return Robolectric.buildActivity(FeedBackActivity.class, next).setup();
	}

	private ActivityController<FeedBackActivity> open() {
		return Robolectric.buildActivity(FeedBackActivity.class).setup();
	}

	private SharedPreferences store() {
		return app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	private static void type(Activity a, String text, String contact) {
		((EditText) a.findViewById(R.id.editText1)).setText(text);
		((EditText) a.findViewById(R.id.editText2)).setText(contact);
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.editText1));
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int i) {
		ListView lv = a.findViewById(R.id.lv_feedback);
		// Builds a fresh row view from the adapter with no view to reuse, so the text reflects
		// position i directly.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static int color(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	private void assertRefused(Activity a, String toast) {
		Button submit = a.findViewById(R.id.btn_feedback_submit);
		submit.performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// After a refusal the button is enabled again and keeps its submit label.
		assertTrue(submit.isEnabled());
		assertEquals(a.getString(R.string.submit), submit.getText().toString());
	}

	/** Lets worker threads that might have started finish and post back. */
	private static void settle() throws InterruptedException {
		// About a second in total: 25 rounds of idling the main looper, with 40 ms sleeps in
		// between.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		}
	}
}
