// Stand-in for xUtils 2 (com.lidroid.xutils): one row of a raw query, by column label.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

import android.database.Cursor;

public class DbModel {
	private final HashMap<String, String> values = new HashMap<String, String>();

	/** Copies the cursor's current row. */
	public DbModel(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			values.put(c.getColumnName(i), c.getString(i));
		}
	}

	public String getString(String column) {
		return values.get(column);
	}

	/** The value as a number, 0 when NULL. */
	public long getLong(String column) {
		String v = values.get(column);
		return v == null ? 0 : Long.parseLong(v);
	}
}
