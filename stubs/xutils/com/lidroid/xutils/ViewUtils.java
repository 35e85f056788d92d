// Stand-in for xUtils 2 (com.lidroid.xutils): fills @ViewInject fields and binds the event annotations.
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;

public class ViewUtils {
	/** Sets the activity's @ContentView layout, then injects its views and handlers. */
	public static void inject(Activity activity) {
		ContentView cv = activity.getClass().getAnnotation(ContentView.class);
		if (cv != null) {
			activity.setContentView(cv.value());
		}
		inject(activity, activity.getWindow().getDecorView());
	}

	/**
	 * Sets each @ViewInject field of holder (any visibility, superclasses too) to the view with that
	 * id under root, null when there is none, and binds holder's event methods to the views found.
	 */
	public static void inject(Object holder, View root) {
		for (Class<?> c = holder.getClass(); c != Object.class && !c.getName().startsWith("android."); c = c
				.getSuperclass()) {
			try {
				for (Field f : c.getDeclaredFields()) {
					ViewInject vi = f.getAnnotation(ViewInject.class);
					if (vi != null) {
						f.setAccessible(true);
						f.set(holder, root.findViewById(vi.value()));
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			for (Method m : c.getDeclaredMethods()) {
				bind(holder, m, root);
			}
		}
	}

	private static void bind(Object holder, Method m, View root) {
		int[] ids;
		int kind;
		// Only these four event annotations are bound, while xUtils also binds others such as long
		// click and item click.
		if (m.isAnnotationPresent(OnClick.class)) {
			ids = m.getAnnotation(OnClick.class).value();
			kind = 0;
		} else if (m.isAnnotationPresent(OnCompoundButtonCheckedChange.class)) {
			ids = m.getAnnotation(OnCompoundButtonCheckedChange.class).value();
			kind = 1;
		} else if (m.isAnnotationPresent(OnFocusChange.class)) {
			ids = m.getAnnotation(OnFocusChange.class).value();
			kind = 2;
		} else if (m.isAnnotationPresent(OnItemLongClick.class)) {
			ids = m.getAnnotation(OnItemLongClick.class).value();
			kind = 3;
		} else {
			return;
		}
		m.setAccessible(true);
		Listener l = new Listener(holder, m);
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v == null) {
				continue;
			}
			if (kind == 0) {
				v.setOnClickListener(l);
			} else if (kind == 1) {
				((CompoundButton) v).setOnCheckedChangeListener(l);
			} else if (kind == 2) {
				v.setOnFocusChangeListener(l);
			} else {
				((AdapterView<?>) v).setOnItemLongClickListener(l);
			}
		}
	}

	/** Calls the handler method with the event's arguments; the long click answers its result. */
	private static class Listener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
			View.OnFocusChangeListener, AdapterView.OnItemLongClickListener {
		private final Object holder;
		private final Method method;

		Listener(Object holder, Method method) {
			this.holder = holder;
			this.method = method;
		}

		private Object call(Object... args) {
			try {
				return method.invoke(holder, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void onClick(View v) {
			call(v);
		}

		public void onCheckedChanged(CompoundButton v, boolean checked) {
			call(v, checked);
		}

		public void onFocusChange(View v, boolean hasFocus) {
			call(v, hasFocus);
		}

		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			return (Boolean) call(parent, v, position, id);
		}
	}
}
