/*
 * On a launch whose app versionCode has no "version_<code>" key in the shared preferences, makes
 * sure the database named dbName exists, copying it from the bundled asset of the same name when
 * the file is missing. If the file already existed, its db_version value is compared with the
 * manifest's "dbversion" meta-data. When the manifest value is higher, the file is replaced by the
 * asset copy. Then the db_update scripts read from that copy are applied table by table to the
 * separate user database. The new version is written into the copy only when that step succeeds or
 * no script list could be read.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DbUpdateManager {
	private Context context;
	/**
	 * dbName is used both as the asset name and as the database file name; userDbName names the
	 * database the update scripts rebuild.
	 */
	private String dbName;
	private String userDbName;

	public DbUpdateManager(Context context, String _dbName, String userDbName) {
		this.context = context;
		this.dbName = _dbName;
		this.userDbName = userDbName;
	}

	/**
	 * Returns this package's versionCode, or 0 when the package lookup fails.
	 */
	private int getCurAppVersion(Context context) {
		int version = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public void checkAndUpdateDatabase() {
		String database = context.getDatabasePath(dbName).getPath();
		File databaseFile = new File(database);

		Util.getCurVersion(context);
		// With versionCode 12 the key is "version_12"; the whole check is skipped once preferences
		// contain it.
		String key = "version_" + getCurAppVersion(context);
		SharedPreferences spf = MySharedPreferences.getInstance(this.context);
		boolean isFirstRun = (spf.contains(key) == false);
		// Stays -1 when the file had to be copied fresh, which skips the migration block.
		// getOldVersion yields 0, not -1, when db_version cannot be read.
		int oldDbVersion = -1;
		if (isFirstRun) {
			if (databaseFile.exists()) {
				oldDbVersion = getOldVersion(database);
			} else {
				overrideDbFile(database);
			}

			int newDbVersion = getNewDbVersion();

			// replace the database with the bundled one and migrate the user database
			if (oldDbVersion > -1) {
				if (newDbVersion > oldDbVersion) {
					databaseFile.delete();
					overrideDbFile(database);
					// The update list is read from the freshly copied database, so the scripts
					// come from the asset and not from the old file; with old version 3 and new 5,
					// rows of version 3 and up are applied.
					SQLiteDatabase db = SQLiteDatabase.openDatabase(database,null, SQLiteDatabase.OPEN_READWRITE);
					try {
						List<DbUpdateInfo> list = getDbUpdateList(db, oldDbVersion);
						// if data base is updated successfully update it's
						// version
						if (list != null) {
							// The version is written only if every script ran. A null list, which
							// getDbUpdateList returns on a query error, still sets the new
							// version.
							if (updateDataBase(list))
								setNewVersion(db, newDbVersion);
						} else {
							setNewVersion(db, newDbVersion);
						}

					} finally {
						db.close();
					}
				}
			}
		}
	}

	/**
	 * Copies the asset in 1 KB chunks, creating the parent folder first; any exception is printed
	 * and swallowed, so the target may end up missing or partly written.
	 */
	private void overrideDbFile(String database) {
		// override old app version's data base
		String databasedir = database.substring(0, database.lastIndexOf("/"));
		File dir = new File(databasedir);
		if (!dir.exists())
			dir.mkdirs();

		try {
			InputStream input = context.getAssets().open(this.dbName);
			OutputStream output = new FileOutputStream(database);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The UPDATE has no WHERE clause, so every row of db_version gets the new value.
	 */
	private void setNewVersion(SQLiteDatabase db, int ver) {
		// write data base's version (script version)
		try {
			db.beginTransaction();
			String sql = "update db_version set version =" + ver;
			db.execSQL(sql);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the first row's version, or 0 when the table is empty or the query throws.
	 */
	private int getOldVersion(String database) {
		// read data base's version (script version)
		int ReturnValue = 0;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database, null,
				SQLiteDatabase.OPEN_READWRITE);

		Cursor version = null;
		try {
			String sql = "SELECT version from db_version";
			version = db.rawQuery(sql, null);
			if (version != null) {
				while (version.moveToNext()) {
					ReturnValue = version.getInt(0);
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (version != null)
				version.close();
			db.close();
		}

		return ReturnValue;
	}

	/**
	 * Returns the integer "dbversion" meta-data of the application; a missing key gives 0, and a
	 * missing meta-data bundle throws and is caught, also giving 0.
	 */
	private int getNewDbVersion() {
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				return appInfo.metaData.getInt("dbversion");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Queries the whole table only to read its column names, in table order, e.g. "id,name,age";
	 * returns null on any error.
	 */
	private String getTableColumns(SQLiteDatabase db, String tableName) {
		Cursor dbCursor = null;

		try {
			dbCursor = db.query(tableName, null, null, null, null, null, null);

			if (dbCursor != null) {
				String ColumeList = "";

				dbCursor.moveToFirst();
				int clm = dbCursor.getColumnCount();

				for (int i = 0; i < clm; i++) {
					ColumeList += dbCursor.getColumnName(i);
					if (i < clm - 1)
						ColumeList += ",";
				}

				return ColumeList;
			} else
				return null;

		} catch (Exception e) {
			return null;
		} finally {
			if (dbCursor != null && !dbCursor.isClosed())
				dbCursor.close();
		}
	}

	/**
	 * True only when sqlite_master lists a table of that name; errors or no row give false.
	 */
	private boolean tableExists(SQLiteDatabase sdb, String tablename) {
		Cursor c = null;

		boolean Result = false;

		try {

			String sql = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type ='table' AND name = ? ";
			c = sdb.rawQuery(sql, new String[] { tablename });
			if (c != null) {
				while (c.moveToNext()) {
					int count = c.getInt(0);
					if (count > 0) {
						return true;
					} else {
						return false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return Result;
	}

	/**
	 * One db_update row: the table to rebuild and the SQL that recreates it.
	 */
	private class DbUpdateInfo {
		String tableName;
		String sql;
	}

	/**
	 * The list is empty when no row matches and null only when the query fails or yields no
	 * cursor.
	 */
	private List<DbUpdateInfo> getDbUpdateList(SQLiteDatabase db, int Version) {
		List<DbUpdateInfo> mList = null;

		Cursor c = null;

		try {
			String sql = "SELECT id,tablename,sql from db_update where version >= "
					+ Version;
			c = db.rawQuery(sql, null);

			if (c != null) {
				mList = new ArrayList<DbUpdateInfo>();
				while (c.moveToNext()) {
					DbUpdateInfo sqlInfo = new DbUpdateInfo();
					sqlInfo.tableName = c.getString(1);
					sqlInfo.sql = c.getString(2);
					mList.add(sqlInfo);
				}

				return mList;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * For each listed table present in the user database: renames it to <name>_A, runs the script,
	 * copies the old columns back, and drops the copy, in one transaction per table. Absent tables
	 * are skipped. Any exception returns false, but tables finished earlier stay committed.
	 */
	private boolean updateDataBase(List<DbUpdateInfo> list) {
		try {

			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(context.getDatabasePath(this.userDbName).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			try {
				for (DbUpdateInfo dbUpdateInfo : list) {
					String tablename = dbUpdateInfo.tableName;

					if (tableExists(sdb, tablename)) {
						// Columns are read before the rename because the copy uses the old column
						// list, e.g. INSERT INTO notes(id,text) SELECT id,text FROM notes_A; the
						// script's table must therefore contain every old column.
						String ColumeString = getTableColumns(sdb, tablename);
						sdb.beginTransaction();

						try {

							String currsql = String.format(
									"ALTER TABLE %1$s RENAME TO %1$s_A",
									tablename);
							sdb.execSQL(currsql);

							sdb.execSQL(dbUpdateInfo.sql);

							currsql = String
									.format("INSERT INTO %1$s(%2$s) SELECT %2$s FROM %1$s_A",
											tablename, ColumeString);

							sdb.execSQL(currsql);

							sdb.execSQL(String.format("DROP TABLE %1$s_A",
									tablename));

							sdb.setTransactionSuccessful();
						} finally {
							sdb.endTransaction();
						}
					}

				}

				return true;

			} catch (Exception e) {
				return false;
			} finally {
				sdb.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
