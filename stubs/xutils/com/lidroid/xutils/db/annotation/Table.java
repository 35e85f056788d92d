// Stand-in for xUtils 2 (com.lidroid.xutils): the table name of an entity and SQL run once right after the table is created.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String name();

	String execAfterTableCreated() default "";
}
