// Stand-in for xUtils 2 (com.lidroid.xutils): binds a method boolean (AdapterView, View, int, long) as item long-click listener.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemLongClick {
	int[] value();
}
