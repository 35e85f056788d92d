// Stand-in for xUtils 2 (com.lidroid.xutils): an entity field stored as the linked row's id in column, matched against foreign.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Foreign {
	String column();

	String foreign();
}
