// Stand-in for xUtils 2 (com.lidroid.xutils): a query on an entity's table: one condition, an order and a limit.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> type;
	private WhereBuilder where;
	private String orderBy = "";
	private int limit;

	private Selector(Class<?> type) {
		this.type = type;
	}

	public static Selector from(Class<?> type) {
		return new Selector(type);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	/** desc true: the largest value first. */
	public Selector orderBy(String column, boolean desc) {
		// A later call replaces the order, unlike xUtils, which appends each orderBy as a further
		// sort key.
		orderBy = " ORDER BY " + column + (desc ? " DESC" : "");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return type;
	}

	/** The SELECT on table; its ? takes getArgs(). */
	public String toSql(String table) {
		return "SELECT * FROM " + table + (where != null ? " WHERE " + where : "") + orderBy
				+ (limit > 0 ? " LIMIT " + limit : "");
	}

	public String[] getArgs() {
		return where != null ? new String[] { String.valueOf(where.getValue()) } : null;
	}
}
