// Stand-in for xUtils 2 (com.lidroid.xutils): a raw SQL query for DbUtils.findDbModelAll.
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {
	private String sql;

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
