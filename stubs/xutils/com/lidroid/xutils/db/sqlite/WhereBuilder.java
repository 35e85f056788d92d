// Stand-in for xUtils 2 (com.lidroid.xutils): one condition "column op ?" whose value is bound as a parameter.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {
	private final String sql;
	private final Object value;

	private WhereBuilder(String column, String op, Object value) {
		sql = column + " " + op + " ?";
		this.value = value;
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder(column, op, value);
	}

	/** The value bound to the ?. */
	public Object getValue() {
		return value;
	}

	/** The condition with its ? placeholder. */
	@Override
	public String toString() {
		return sql;
	}
}
