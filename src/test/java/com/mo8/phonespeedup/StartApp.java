/*
 * Runs the whole app once for manual inspection: it installs four fake running apps, sets
 * available memory to two fifths of the total, starts the splash as the launcher would, then
 * MainActivity and its store tab, saving a PNG of each screen under target/screens and printing
 * its visible texts. NATIVE graphics mode makes the drawing produce real pixels. Waiting on list
 * counts before each save makes the screenshots show loaded data rather than empty lists.
 */
package com.mo8.phonespeedup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.stub.server.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the app in its host as the launcher starts it, with the stub servers up
 * and a few running apps, saves target/screens/*.png and prints the texts on screen. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.start();
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = MemoryUtils.getTotalMemorySize(RuntimeEnvironment.getApplication());
		// availMem at 2/5 of totalMem makes the page show 60% of memory in use.
		memory.availMem = memory.totalMem * 2 / 5;
		shadowOf(am).setMemoryInfo(memory);
		TestSupport.runApp("com.example.music", "音乐盒", "com.example.music", 2001, 48000, false);
		TestSupport.runApp("com.example.news", "新闻快报", "com.example.news", 2002, 35000, false);
		// news gets a second process, :push, under the same package, so its row sums 35000 + 12000
		// kB.
		TestSupport.runApp("com.example.news", "新闻快报", "com.example.news:push", 2003, 12000, false);
		TestSupport.runApp("com.example.mail", "邮件", "com.example.mail", 2004, 22000, true);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		save(splash, "splash");
		// 2.1 s of looper time passes the splash's 2 s delay, so it has started MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ListView processes = TestSupport.list(main, false);
		TestSupport.waitFor(() -> processes.getAdapter() != null && processes.getAdapter().getCount() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		save(main, "main");
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
		final ListView store = TestSupport.list(main, true);
		// More than five store entries means the store list has loaded from the stub server.
		TestSupport.waitFor(() -> store.getAdapter() != null && store.getAdapter().getCount() > 5);
		save(main, "store");
	}

	private static void save(Activity activity, String name) throws Exception {
		// One second of looper time lets pending layout and posted work run before the frame is
		// drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the Config qualifiers fix the image
		// size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + name + ".png ==\n" + TestSupport.texts(root));
	}
}
