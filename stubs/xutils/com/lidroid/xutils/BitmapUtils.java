// Stand-in for xUtils 2 (com.lidroid.xutils): loads images from URLs into ImageViews.
package com.lidroid.xutils;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

public class BitmapUtils {
	/** Three daemon threads decode the images. */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BitmapUtils");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * The context is ignored and nothing is cached, unlike xUtils, which keeps decoded bitmaps in
	 * memory and disk caches.
	 */
	public BitmapUtils(Context context) {
	}

	/**
	 * Marks view with uri (its tag) and decodes the image at uri off the main thread; the bitmap is
	 * set on the main thread if the view's tag still holds uri. A null uri loads nothing.
	 */
	public void display(final ImageView view, final String uri) {
		view.setTag(uri);
		if (uri == null) {
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(new Runnable() {
			public void run() {
				InputStream in = null;
				try {
					in = new URL(uri).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						main.post(new Runnable() {
							public void run() {
								if (uri.equals(view.getTag())) {
									view.setImageBitmap(bitmap);
								}
							}
						});
					}
				} catch (Exception e) {
					LogUtils.e(uri, e);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		});
	}
}
