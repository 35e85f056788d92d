// Stand-in for xUtils 2 (com.lidroid.xutils): maps annotated entities to tables of one SQLite database.
package com.lidroid.xutils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

/**
 * An entity's table is @Table's name, else the simple class name. Its columns are the fields of the
 * class and its superclasses that carry @Column or @Foreign, plus the field "id" (INTEGER PRIMARY KEY
 * AUTOINCREMENT, 0 = not saved). Strings are TEXT; numbers, booleans (0/1), Dates (millis) and
 * foreign ids are INTEGER. A table is created on the first use of its class. All methods are
 * synchronized, so one instance serves the main thread and workers.
 */
public class DbUtils {
	/** Told when the stored version of an existing database differs from the one asked for. */
	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private final SQLiteDatabase db;
	private final Set<String> tables = new HashSet<String>();
	private boolean allowTransaction;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Opens or creates dbDir/dbName. A new database (version 0) just takes version; another differing
	 * version is passed to the listener first.
	 */
	public static DbUtils create(Context ctx, String dbDir, String dbName, int version,
			DbUpgradeListener listener) {
		new File(dbDir).mkdirs();
		DbUtils du = new DbUtils(SQLiteDatabase.openOrCreateDatabase(new File(dbDir, dbName), null));
		int old = du.db.getVersion();
		if (old != version) {
			// With a null listener a changed version keeps the old tables, unlike xUtils, which
			// drops every table when no upgrade listener is given.
			if (old != 0 && listener != null) {
				listener.onUpgrade(du, old, version);
			}
			du.db.setVersion(version);
		}
		return du;
	}

	/** Whether saveAll runs in one transaction. */
	public synchronized void configAllowTransaction(boolean allow) {
		allowTransaction = allow;
	}

	/** The first row of the selection, or null. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<?> l = findAll(selector.limit(1));
		return l.isEmpty() ? null : (T) l.get(0);
	}

	public synchronized <T> List<T> findAll(Class<T> type) throws DbException {
		return findAll(Selector.from(type));
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		try {
			Class<?> c = selector.getEntityType();
			return (List<T>) query(c, selector.toSql(table(c)), selector.getArgs());
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Runs a raw query; one DbModel per row. */
	public synchronized List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
		try {
			List<DbModel> list = new ArrayList<DbModel>();
			Cursor cur = db.rawQuery(sqlInfo.getSql(), null);
			try {
				while (cur.moveToNext()) {
					list.add(new DbModel(cur));
				}
			} finally {
				cur.close();
			}
			return list;
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Updates the named columns (all when none are named) of the row with the entity's id. */
	public synchronized void update(Object entity, String... columnNames) throws DbException {
		try {
			Class<?> c = entity.getClass();
			createTableIfNotExist(c);
			List<String> only = Arrays.asList(columnNames);
			StringBuilder set = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			for (Field f : fields(c)) {
				String col = column(f);
				if (!f.getName().equals("id") && (only.isEmpty() || only.contains(col))) {
					set.append(set.length() > 0 ? ", " : "").append(col).append(" = ?");
					args.add(toDb(f, entity));
				}
			}
			args.add(id(entity));
			exec("UPDATE " + table(c) + " SET " + set + " WHERE id = ?", args, false);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Deletes the row with the entity's id. */
	public synchronized void delete(Object entity) throws DbException {
		try {
			createTableIfNotExist(entity.getClass());
			exec("DELETE FROM " + table(entity.getClass()) + " WHERE id = ?",
					Arrays.asList((Object) id(entity)), false);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public synchronized void delete(Class<?> type, WhereBuilder where) throws DbException {
		try {
			createTableIfNotExist(type);
			exec("DELETE FROM " + table(type) + " WHERE " + where, Arrays.asList(where.getValue()),
					false);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Inserts the entity as a new row and sets its id; an unsaved @Foreign entity is saved first. */
	public synchronized void save(Object entity) throws DbException {
		try {
			Class<?> c = entity.getClass();
			createTableIfNotExist(c);
			StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			for (Field f : fields(c)) {
				if (!f.getName().equals("id")) {
					cols.append(cols.length() > 0 ? ", " : "").append(column(f));
					marks.append(marks.length() > 0 ? ", ?" : "?");
					args.add(toDb(f, entity));
				}
			}
			long id = exec("INSERT INTO " + table(c) + " (" + cols + ") VALUES (" + marks + ")", args,
					true);
			Field f = idField(c);
			f.set(entity, f.getType() == long.class || f.getType() == Long.class ? (Object) id
					: (Object) (int) id);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public synchronized void saveAll(List<?> entities) throws DbException {
		if (allowTransaction) {
			db.beginTransaction();
		}
		try {
			for (Object o : entities) {
				save(o);
			}
			if (allowTransaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			if (allowTransaction) {
				db.endTransaction();
			}
		}
	}

	/** Updates all columns when the entity has an id, else saves it. */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		try {
			if (id(entity) != 0) {
				update(entity);
			} else {
				save(entity);
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public synchronized void dropTable(Class<?> type) throws DbException {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + table(type));
			tables.remove(table(type));
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Creates the table unless it exists; @Table.execAfterTableCreated runs right after creation. */
	public synchronized void createTableIfNotExist(Class<?> type) throws DbException {
		String t = table(type);
		if (tables.contains(t)) {
			return;
		}
		try {
			Cursor cur = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { t });
			boolean exists;
			try {
				exists = cur.moveToFirst();
			} finally {
				cur.close();
			}
			if (!exists) {
				StringBuilder sql = new StringBuilder();
				for (Field f : fields(type)) {
					sql.append(sql.length() > 0 ? ", " : "").append(column(f));
					sql.append(f.getName().equals("id") ? " INTEGER PRIMARY KEY AUTOINCREMENT"
							: f.getType() == String.class ? " TEXT" : " INTEGER");
					sql.append(f.isAnnotationPresent(Unique.class) ? " UNIQUE" : "");
				}
				db.execSQL("CREATE TABLE " + t + " (" + sql + ")");
				Table a = type.getAnnotation(Table.class);
				if (a != null && a.execAfterTableCreated().length() > 0) {
					db.execSQL(a.execAfterTableCreated());
				}
			}
			tables.add(t);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	private List<Object> query(Class<?> c, String sql, String[] args) throws Exception {
		createTableIfNotExist(c);
		List<Field> fs = fields(c);
		List<Object> list = new ArrayList<Object>();
		Cursor cur = db.rawQuery(sql, args);
		try {
			while (cur.moveToNext()) {
				Object o = c.newInstance();
				for (Field f : fs) {
					int i = cur.getColumnIndex(column(f));
					if (i >= 0 && !cur.isNull(i)) {
						f.set(o, fromDb(f, cur, i));
					}
				}
				list.add(o);
			}
		} finally {
			cur.close();
		}
		return list;
	}

	/** The field's value as stored; a linked entity by its id, saved first if it has none. */
	private Object toDb(Field f, Object entity) throws Exception {
		Object v = f.get(entity);
		if (v != null && f.isAnnotationPresent(Foreign.class)) {
			if (id(v) == 0) {
				save(v);
			}
			return idField(v.getClass()).get(v);
		}
		return v instanceof Date ? ((Date) v).getTime() : v;
	}

	private Object fromDb(Field f, Cursor cur, int i) throws Exception {
		Class<?> t = f.getType();
		Foreign fk = f.getAnnotation(Foreign.class);
		if (fk != null) {
			List<Object> l = query(t, "SELECT * FROM " + table(t) + " WHERE " + fk.foreign()
					+ " = ? LIMIT 1", new String[] { cur.getString(i) });
			return l.isEmpty() ? null : l.get(0);
		}
		if (t == String.class) {
			return cur.getString(i);
		}
		if (t == int.class || t == Integer.class) {
			return cur.getInt(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return cur.getInt(i) != 0;
		}
		return t == Date.class ? new Date(cur.getLong(i)) : (Object) cur.getLong(i);
	}

	/** Binds args (Boolean as 0/1) and runs sql; an insert answers the new row id. */
	private long exec(String sql, List<Object> args, boolean insert) {
		SQLiteStatement st = db.compileStatement(sql);
		try {
			for (int i = 0; i < args.size(); i++) {
				DatabaseUtils.bindObjectToProgram(st, i + 1, args.get(i));
			}
			return insert ? st.executeInsert() : st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	private static String table(Class<?> c) {
		Table t = c.getAnnotation(Table.class);
		return t != null ? t.name() : c.getSimpleName();
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals("id") || f.isAnnotationPresent(Column.class)
						|| f.isAnnotationPresent(Foreign.class)) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static String column(Field f) {
		Column c = f.getAnnotation(Column.class);
		Foreign fk = f.getAnnotation(Foreign.class);
		return c != null ? c.column() : fk != null ? fk.column() : f.getName();
	}

	private static Field idField(Class<?> c) throws NoSuchFieldException {
		for (Field f : fields(c)) {
			if (f.getName().equals("id")) {
				return f;
			}
		}
		throw new NoSuchFieldException(c.getName() + ".id");
	}

	private static long id(Object entity) throws Exception {
		return ((Number) idField(entity.getClass()).get(entity)).longValue();
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e);
	}
}
