package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;

/**
 * Stand-in replacement for the afinal library's FinalDb, written for this project: a small ORM over
 * Android's SQLite. One database file per name (context.getDatabasePath(name)); one table per entity
 * class, named by @Table(name) or else the class's full name with '.' replaced by '_'. The id is the
 * @Id field (column = @Id.column or the field name) or else the field named "id"; an id of 0 or -1
 * (or null) is left to AUTOINCREMENT and the new id is written back on save. Every other non-static,
 * non-transient field of type String, int, long, double, float, boolean (stored 0/1) or Date
 * (stored as text "yyyy-MM-dd HH:mm:ss") is a column named after the field.
 */
public class FinalDb {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final HashMap<String, FinalDb> dbs = new HashMap<String, FinalDb>();
	private static final HashMap<Class<?>, Entity> entities = new HashMap<Class<?>, Entity>();

	private final SQLiteDatabase db;
	private final File file;
	private final Set<String> checked = Collections.synchronizedSet(new HashSet<String>());

	private FinalDb(SQLiteDatabase db, File file) {
		this.db = db;
		this.file = file;
	}

	public static synchronized FinalDb create(Context context, String dbName) {
		File f = context.getDatabasePath(dbName);
		FinalDb d = dbs.get(f.getPath());
		if (d == null || !d.db.isOpen() || !d.file.exists()) {
			d = new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null), f);
			dbs.put(f.getPath(), d);
		}
		return d;
	}

	/** Creates the entity's table if it does not exist yet. */
	public void checkTableExist(Class<?> clazz) {
		Entity e = entity(clazz);
		if (checked.contains(e.table))
			return;
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(e.table).append(" (").append(e.idColumn);
		sb.append(isInteger(e.id.getType()) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
		for (Map.Entry<String, Field> c : e.columns.entrySet())
			sb.append(", ").append(c.getKey()).append(' ').append(sqlType(c.getValue().getType()));
		db.execSQL(sb.append(")").toString());
		checked.add(e.table);
	}

	/**
	 * Writes the generated row id back into an auto id field, unlike afinal's save, which leaves
	 * the entity as it is and offers saveBindId for that.
	 */
	public void save(Object entity) {
		Entity e = entity(entity.getClass());
		checkTableExist(entity.getClass());
		ContentValues cv = values(e, entity);
		Object id = get(e.id, entity);
		boolean auto = id == null || (id instanceof Number && (((Number) id).longValue() == 0 || ((Number) id).longValue() == -1));
		if (!auto)
			put(cv, e.idColumn, id);
		long rowId = db.insert(e.table, null, cv);
		if (auto && rowId != -1 && isInteger(e.id.getType()))
			set(e.id, entity, Long.valueOf(rowId));
	}

	/** Updates the row with the entity's id. */
	public void update(Object entity) {
		Entity e = entity(entity.getClass());
		checkTableExist(entity.getClass());
		db.update(e.table, values(e, entity), e.idColumn + "=?", new String[] { String.valueOf(get(e.id, entity)) });
	}

	/** Deletes the row with the entity's id. */
	public void delete(Object entity) {
		Entity e = entity(entity.getClass());
		checkTableExist(entity.getClass());
		db.delete(e.table, e.idColumn + "=?", new String[] { String.valueOf(get(e.id, entity)) });
	}

	/** Deletes the rows matching strWhere, whose '?' placeholders take args in order. */
	public void deleteByWhere(Class<?> clazz, String strWhere, String... args) {
		checkTableExist(clazz);
		db.delete(entity(clazz).table, strWhere, args);
	}

	public void deleteAll(Class<?> clazz) {
		checkTableExist(clazz);
		db.delete(entity(clazz).table, null, null);
	}

	public <T> T findById(Object id, Class<T> clazz) {
		List<T> l = find(clazz, entity(clazz).idColumn + "=?", null, new String[] { String.valueOf(id) });
		return l.isEmpty() ? null : l.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return find(clazz, null, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return find(clazz, null, orderBy, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return find(clazz, strWhere, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		return find(clazz, strWhere, orderBy, null);
	}

	/** The first row of the query (its '?' placeholders take args), or null when it returns no rows. */
	public DbModel findDbModelBySQL(String sql, String... args) {
		List<DbModel> l = findDbModelListBySQL(sql, args);
		return l.isEmpty() ? null : l.get(0);
	}

	public List<DbModel> findDbModelListBySQL(String sql, String... args) {
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				DbModel m = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++) {
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER: m.set(c.getColumnName(i), c.getLong(i)); break;
					case Cursor.FIELD_TYPE_FLOAT: m.set(c.getColumnName(i), c.getDouble(i)); break;
					case Cursor.FIELD_TYPE_STRING: m.set(c.getColumnName(i), c.getString(i)); break;
					case Cursor.FIELD_TYPE_BLOB: m.set(c.getColumnName(i), c.getBlob(i)); break;
					default: m.set(c.getColumnName(i), null);
					}
				}
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private <T> List<T> find(Class<T> clazz, String where, String orderBy, String[] args) {
		Entity e = entity(clazz);
		checkTableExist(clazz);
		String sql = "SELECT * FROM " + e.table + (where != null ? " WHERE " + where : "") + (orderBy != null ? " ORDER BY " + orderBy : "");
		List<T> list = new ArrayList<T>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				T obj = clazz.getDeclaredConstructor().newInstance();
				for (int i = 0; i < c.getColumnCount(); i++) {
					String col = c.getColumnName(i);
					Field f = col.equals(e.idColumn) ? e.id : e.columns.get(col);
					if (f == null || (c.isNull(i) && f.getType().isPrimitive()))
						continue;
					set(f, obj, c.isNull(i) ? null : read(c, i, f.getType()));
				}
				list.add(obj);
			}
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		} finally {
			c.close();
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class) return c.getString(i);
		if (t == int.class || t == Integer.class) return c.getInt(i);
		if (t == long.class || t == Long.class) return c.getLong(i);
		if (t == double.class || t == Double.class) return c.getDouble(i);
		if (t == float.class || t == Float.class) return c.getFloat(i);
		if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(c.getString(i));
		} catch (ParseException ex) {
			return null;
		}
	}

	private static ContentValues values(Entity e, Object entity) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, Field> c : e.columns.entrySet())
			put(cv, c.getKey(), get(c.getValue(), entity));
		return cv;
	}

	private static void put(ContentValues cv, String col, Object v) {
		if (v == null) cv.putNull(col);
		else if (v instanceof Boolean) cv.put(col, ((Boolean) v) ? 1 : 0);
		else if (v instanceof Date) cv.put(col, new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) v));
		else if (v instanceof Integer) cv.put(col, (Integer) v);
		else if (v instanceof Long) cv.put(col, (Long) v);
		else if (v instanceof Double) cv.put(col, (Double) v);
		else if (v instanceof Float) cv.put(col, (Float) v);
		else cv.put(col, v.toString());
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void set(Field f, Object o, Object v) {
		try {
			Class<?> t = f.getType();
			if (v instanceof Long && (t == int.class || t == Integer.class))
				v = ((Long) v).intValue();
			f.set(o, v);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static boolean isInteger(Class<?> t) {
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	private static String sqlType(Class<?> t) {
		if (isInteger(t) || t == boolean.class || t == Boolean.class) return "INTEGER";
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
		return "TEXT";
	}

	private static final class Entity {
		String table, idColumn;
		Field id;
		final LinkedHashMap<String, Field> columns = new LinkedHashMap<String, Field>();
	}

	private static Entity entity(Class<?> clazz) {
		synchronized (entities) {
			Entity e = entities.get(clazz);
			if (e != null)
				return e;
			e = new Entity();
			Table t = clazz.getAnnotation(Table.class);
			e.table = t != null ? t.name() : clazz.getName().replace('.', '_');
			Field byName = null;
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					Class<?> ft = f.getType();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !(ft == String.class || ft == Date.class
							|| !sqlType(ft).equals("TEXT")))
						continue;
					f.setAccessible(true);
					Id id = f.getAnnotation(Id.class);
					if (id != null && e.id == null) {
						e.id = f;
						e.idColumn = id.column().length() > 0 ? id.column() : f.getName();
					} else if (!e.columns.containsKey(f.getName())) {
						e.columns.put(f.getName(), f);
						if (f.getName().equals("id"))
							byName = f;
					}
				}
			}
			// Without an @Id field only a field named id is taken as the key, whereas afinal also
			// falls back to a field named _id.
			if (e.id == null) {
				if (byName == null)
					throw new IllegalArgumentException(clazz + " has no @Id field and no field named id");
				e.id = byName;
				e.idColumn = "id";
			}
			e.columns.remove(e.idColumn);
			entities.put(clazz, e);
			return e;
		}
	}
}
