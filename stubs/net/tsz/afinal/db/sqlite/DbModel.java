package net.tsz.afinal.db.sqlite;

import java.util.HashMap;

/** Stand-in replacement for the afinal library, written for this project: one result row, keyed by the cursor's column names (aliases included). */
public class DbModel {
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void set(String column, Object value) {
		values.put(column, value);
	}

	/** The column's value (String, Long, Double or byte[]), or null for SQL NULL or an unknown column. */
	public Object get(String column) {
		return values.get(column);
	}

	public String getString(String column) {
		Object o = values.get(column);
		return o == null ? null : o.toString();
	}

	public int getInt(String column) {
		Object o = values.get(column);
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(getString(column));
	}

	public long getLong(String column) {
		Object o = values.get(column);
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(getString(column));
	}

	public double getDouble(String column) {
		Object o = values.get(column);
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(getString(column));
	}
}
