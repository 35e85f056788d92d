/*
 * Serves images through a single shared instance: URIs starting with http go to BitmapUtils' own
 * loader, and anything else is taken as a package name whose icon is read synchronously from the
 * PackageManager on the calling thread.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

/**
 * The one BitmapUtils of the app: an http URL is loaded, a package name shows the installed
 * app's icon, and null (or an unknown package) leaves the view as it is.
 */
public class IconHelper extends BitmapUtils {

	private static IconHelper instance;
	private final PackageManager packageManager;

	private IconHelper(Context context) {
		super(context);
		packageManager = context.getPackageManager();
	}

	public static IconHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, so the singleton never keeps alive an activity
			// that called first.
			instance = new IconHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void display(ImageView view, String uri) {
		if (uri == null) {
			return;
		}
		if (uri.startsWith("http")) {
			super.display(view, uri);
			return;
		}
		view.setTag(uri);
		try {
			view.setImageDrawable(packageManager.getApplicationIcon(uri));
		} catch (PackageManager.NameNotFoundException e) {
			// not installed: the view keeps what it shows
		}
	}
}
