package com.mo8.phonespeedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.phonespeedup.actions.FindProcessAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

	private Application app;
	private DbUtils du;

	@Before
	@After
	public void clearWhiteList() throws Exception {
		app = RuntimeEnvironment.getApplication();
		du = DbHelper.getDbUtils(app);
		du.delete(WhiteProcess.class, WhereBuilder.b("id", ">", 0));
		FindProcessAction.runningProcess = null;
		AppUtils.PackageInfoListDirty = true;
	}

	@Test
	public void menuWhiteListListsRemovesAndGoesBack() throws Exception {
		TestSupport.runApp("com.wl.music", "音乐盒", "com.wl.music", 3101, 48000, false);
		TestSupport.runApp("com.wl.music", "音乐盒", "com.wl.music:play", 3102, 16000, false);
		Drawable icon = new ColorDrawable(Color.RED);
		shadowOf(app.getPackageManager()).setApplicationIcon("com.wl.music", icon);
		TestSupport.installApp("com.wl.notes", "便签", true, 2);
		whitelist("com.wl.music");
		whitelist("com.wl.notes");
		whitelist("com.wl.gone");

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView processes = TestSupport.list(main, false);
		assertTrue(TestSupport.waitFor(() -> processes.getAdapter().getCount() > 0));
		main.findViewById(R.id.btn_update).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.layout_white).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WhiteListActivity.class.getName(), next.getComponent().getClassName());

		final WhiteListActivity wl = Robolectric.buildActivity(WhiteListActivity.class, next).setup().get();
		final View msg = wl.findViewById(R.id.tv_whitelist_msg);
		final ListView list = (ListView) wl.findViewById(R.id.lv_white_list);
		assertTrue(TestSupport.waitFor(() -> msg.getVisibility() == View.VISIBLE && list.getChildCount() == 2));
		String texts = TestSupport.texts(wl.getWindow().getDecorView());
		assertEquals(wl.getString(R.string.white_list_msg, 2) + "\n音乐盒\n用户应用\n62.5M\n运行中\n移除\n便签\n系统应用\n移除\n",
				texts.substring(texts.indexOf('\n') + 1));
		assertSame(icon, ((ImageView) list.getChildAt(0).findViewById(R.id.iv_icon)).getDrawable());
		String mainRow = TestSupport.texts(processes.getChildAt(0));
		assertTrue(mainRow, mainRow.contains(main.getString(R.string.white_list)));

		list.getChildAt(0).findViewById(R.id.bt_remove).performClick();
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
		assertEquals(wl.getString(R.string.white_list_msg, 1), ((TextView) msg).getText().toString());
		assertFalse(TestSupport.texts(processes.getChildAt(0)).contains(main.getString(R.string.white_list)));
		assertEquals("[com.wl.gone, com.wl.notes]", new TreeSet<String>(FindProcessAction.getWhiteList(app)).toString());

		list.getChildAt(0).findViewById(R.id.bt_remove).performClick();
		assertEquals(View.GONE, msg.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("[com.wl.gone]", FindProcessAction.getWhiteList(app).toString());
		List<String> removed = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (WhiteListAdapter.ACTION_REMOVE_WHITELIST.equals(i.getAction())) {
				removed.add(i.getStringExtra("processBean"));
			}
		}
		assertEquals("[com.wl.music]", removed.toString());

		wl.onBackPressed();
		assertTrue(wl.isFinishing());

		// the next scan checks the app that left the whitelist
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> TestSupport.list(again, false).getAdapter().getCount() > 0);
		assertTrue(FindProcessAction.runningProcess.get("com.wl.music").isChecked());
	}

	@Test
	public void uninstalledOnlyWhitelistHidesCountAndListAndKeepsRow() throws Exception {
		whitelist("com.wl.gone");
		WhiteListActivity wl = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
		final View list = wl.findViewById(R.id.lv_white_list);
		assertTrue(TestSupport.waitFor(() -> list.getVisibility() == View.GONE));
		assertEquals(View.GONE, wl.findViewById(R.id.tv_whitelist_msg).getVisibility());
		assertEquals("[com.wl.gone]", FindProcessAction.getWhiteList(app).toString());
	}

	private void whitelist(String pkg) throws Exception {
		PkgInfo info = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", pkg));
		if (info == null) {
			info = new PkgInfo();
			info.setPkgName(pkg);
		}
		WhiteProcess w = new WhiteProcess();
		w.setPkgInfo(info);
		du.saveOrUpdate(w);
	}
}
