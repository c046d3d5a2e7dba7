/*
 * Manages one SQLite table per database file: the table name is the file name without ".db". The
 * schema comes by reflection from a static nested class of sql with the same name, which holds
 * TABLE_CREATE, an optional INDEX_CREATE and TABLE_CREATE_FORMAT_NAME. Data methods first run
 * checkTable, which rebuilds the table after a version upgrade and creates it if it is missing.
 * They then use the getReadableDatabase or getWritableDatabase overrides, which pass runtime
 * failures to the global exception handler and return null, so callers check for null.
 * DatabaseContext places database files in the storage manager's directory.
 */
package com.ixralor.goods;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

public class SQLHelper extends SQLiteOpenHelper
{
	static final String DB_EXTENSION = ".db";
	static final String TAG = "SQLHelper";
	
	private int m_dbver = 0;
	private String m_dbfilepath = null, m_dbname, m_tablename;
	private logger.incLogger m_incLogger = new logger.incLogger();
	
	/**
	 * Set by onUpgrade and cleared by the next checkTable, which does the rebuild outside the
	 * upgrade callback.
	 */
	private boolean m_needsDrop = false;
	
	public SQLHelper(Context context, String filepath, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, filepath, factory, version);
		
		// For example, ".../users.db" gives the table users. The result must match a nested class
		// name of sql exactly for any schema to be found.
		m_tablename = new File(filepath).getName().replace(DB_EXTENSION, "");
		logger.d(String.format("database path: %s; exists: %s", filepath, new File(filepath).exists()), true);
		new File(filepath).exists();
		
		m_dbfilepath = filepath;
		m_dbver = version;
	}
	
	/**
	 * Builds the path under the storage manager's database directory and adds ".db" only when it
	 * is missing, so "users" and "users.db" both give <dir>/users.db.
	 */
	static String getDatabaseFilename(String name)
	{
		String path = storageManager.getDatabaseDir() + File.separator + name;
		if(!path.endsWith(DB_EXTENSION)) path += DB_EXTENSION;
		return path;
	}
	
	
	
	
	
	/**
	 * True when sqlite_master lists a table of this name. Also returns false when no database
	 * could be opened.
	 */
	public synchronized boolean isTableOk()
	{
		SQLiteDatabase db = getReadableDatabase();
		
		if (db != null)
		{
			String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + m_tablename + "'";
			Cursor cursor = db.rawQuery(query, null);
			
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.close();
					return true;
				}
				
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * Runs when SQLiteOpenHelper creates a new file, and builds the table on the handle passed in
	 * rather than opening another one.
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase database)
	{
		m_incLogger.c("onCreate");
		
		boolean result = false;
		
		try
		{
			result = createTable(database, null);
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		
		if(result)logger.i(String.format("  database %s created", m_tablename), info.DEBUG_SQLHELPER);
		else logger.e(String.format("  database %s could not be created!", m_tablename), info.DEBUG_SQLHELPER);	
	}
	
	/**
	 * Scans the nested classes of sql for one whose simple name equals the table name, and returns
	 * null when none matches.
	 */
	protected Class getDBClass()
	{
		Class[] inns = sql.class.getDeclaredClasses();
		Class innerClass = null;
		
		for(Class c: inns)
		{
			if(c.getSimpleName().equals(m_tablename))
			{
				innerClass = c;
			}
		}
		
		return innerClass;
	}
	
	/**
	 * With a non-empty tempTableName, formats TABLE_CREATE_FORMAT_NAME with that name and creates
	 * no index. Otherwise it runs TABLE_CREATE, then INDEX_CREATE if the class declares it. The
	 * fields are read with get(null), so they must be static. Returns false when there is no
	 * matching class, a field is missing or no database opens.
	 */
	protected boolean createTable(SQLiteDatabase database, String tempTableName)
	{
		m_incLogger.c("createTable");
		
		Class innerClass = getDBClass();
		boolean result = false;
		
		if(innerClass != null)
		{
			try
			{
				String create = null;
				Field field_create = null;
				Field field_index = null;
				
				if(database == null) database = this.getWritableDatabase();
				
				if(util.isStrNotEmpty(tempTableName))
				{
					//we only create a temp table
					field_create = innerClass.getField("TABLE_CREATE_FORMAT_NAME");
					String object = field_create.get(null).toString();
					create = String.format(object, tempTableName);
				}
				else
				{
					field_create = innerClass.getField("TABLE_CREATE");
					create = field_create.get(null).toString();
					
					// INDEX_CREATE is optional, so a missing field is ignored instead of failing
					// the create.
					try
					{
						field_index = innerClass.getField("INDEX_CREATE");
					}
					catch(NoSuchFieldException e){}
				}
				
				if(database != null)
				{
					database.execSQL(create);
					logger.d(String.format("Database create statement: %s", create), info.DEBUG_SQL_CREATE_TABLE);
					
					if(field_index != null)
					{
						database.execSQL(field_index.get(null).toString());
					}
					
					result = true;
				}
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch(IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch(NoSuchFieldException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Only records that a rebuild is needed; the schema work waits for checkTable on the next data
	 * access. A downgrade leaves the flag unset.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if(oldVersion < newVersion)
		{
			m_needsDrop = true;
		}
	}
	
	/**
	 * Records in the crash report info whether the opened database is read-only. On a
	 * RuntimeException the handler receives it and null is returned.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = super.getWritableDatabase();
			
			{
				boolean isReadOnly = db.isReadOnly();
				global.exceptionHandler.HockeySender.addInfo("last getWritableDatabase: readonly", String.valueOf(isReadOnly));
			}
			
		}
		catch(RuntimeException t)
		{
			global.exceptionHandler.handleSQLException(t);
		}
		
		return db;
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase()
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = super.getReadableDatabase();
		}
		catch(RuntimeException e)
		{
			global.exceptionHandler.handleSQLException(e);
		}
		
		return db;
	}
	
	/**
	 * Adds the database file's path, its size in bytes (for example "2048.00b"), and its exists,
	 * readable and writable flags to the crash report info. It then adds one entry for each parent
	 * directory up to the filesystem root.
	 */
	public void putDBInfoToCrashSender()
	{
		String dbname = getDatabaseName();
		File file = new File(getDatabaseName());
		
		boolean e = file.exists();
		boolean r = file.canRead();
		boolean w = file.canWrite();
		
		double s = util.getFileSizeInUnit(file.getAbsolutePath(), util.filesizeUnit.b);
		
		global.exceptionHandler.HockeySender.addInfo("db crash file", file.getAbsolutePath());
		global.exceptionHandler.HockeySender.addInfo("db crash file size", String.format("%.2fb", s));
		
		global.exceptionHandler.HockeySender.addInfo("db crash file exists", String.valueOf(e));
		global.exceptionHandler.HockeySender.addInfo("db crash file readable", String.valueOf(r));
		global.exceptionHandler.HockeySender.addInfo("db crash file writable", String.valueOf(w));
		
		File parent = file.getParentFile();
		while(parent != null)
		{
			String parentStr = String.format(" db crash parent: exists=%s readable=%s writable=%s %s",
					parent.exists(),
					parent.canRead(),
					parent.canWrite(),
					parent.getAbsolutePath());
			
			global.exceptionHandler.HockeySender.addInfo(parentStr, "parent");
			logger.d(String.format("parent: %s", parent.getAbsolutePath()), info.isDebug());
			
			parent = parent.getParentFile();
		}
	}
	
	
	
	
	
	public void dropTable()
	{
		SQLiteDatabase database = getWritableDatabase();
		
		if(database!=null)
			database.execSQL("DROP TABLE IF EXISTS " + m_tablename + ";");
	}
	
	/**
	 * Rebuilds the table under its new definition while keeping its rows: it copies them into
	 * <table>_temp, drops the table, recreates it, copies the rows back and drops the temp table.
	 * Any exception is printed and false is returned, and steps that already ran stay in place.
	 */
	protected boolean recreateTable()
	{
		SQLiteDatabase database = getWritableDatabase();
		String tempTable = null;
		boolean result = false;
		
		if(database!=null)
		{
			//1. create a temporary table with the old structure
			//2. create all columns in this order
			//3. copy all existing columns
			//4. copy all existing fields
			//5. drop the existing table
			//6. recreate the original table with the new definition
			//7. copy all columns/fields to the recreated table
			//8. drop the temp table
			
			try
			{
				tempTable = m_tablename + "_temp";
				
				createTable(null, tempTable);
				
				String columns = "*";
				// WHERE 0 returns no rows but still reports the current column names, which become
				// the list of columns to copy.
				Cursor cColumns = database.rawQuery(String.format(
						"SELECT * FROM %s WHERE 0", m_tablename), null);
				
				
				String[] cnames = null;
				
				try
				{
					cnames = cColumns.getColumnNames();
				}
				catch(Exception e){}
				finally
				{
					cColumns.close();
				}
				
				if(cnames != null && cnames.length > 0)
				{
					String str = "";
					
					// For example, {id, name, created} becomes "id,name,created" once the trailing
					// comma is cut. If no names were read, "*" is used instead.
					for(int i = 0; i < cnames.length; i++)
					{
						str += cnames[i] + ",";
					}
					
					columns = str.substring(0, str.length() - 1);
				}
				
				String insertTemp = String.format("INSERT INTO %s(%s) SELECT %s FROM %s;", tempTable, columns, columns, m_tablename);
				database.execSQL(insertTemp);
				
				dropTable();
				createTable(null, null);
				
				// The restore names the old columns, so each one must still exist in the new
				// definition. Columns that are new in it get their defaults.
				String restore = String.format("INSERT INTO %s(%s) SELECT %s FROM %s;", m_tablename, columns, columns, tempTable);
				database.execSQL(restore);
				
				database.execSQL("DROP TABLE IF EXISTS " + tempTable + ";");
				
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	protected void copyTable(SQLiteDatabase db, String from, String to)
	{
		Cursor c = db.query(from, null, null, null, null, null, null);
		
		if(c != null && c.getCount() > 0)
		{
			if(c.moveToFirst())
			{
				do
				{
				}
				while(c.moveToNext());
			}
		}
	}
	
	public synchronized Cursor getAll()
	{
		return getAll(null);
	}
	
	/**
	 * Returns every row grouped by the created column, so rows sharing one created value come back
	 * as a single row. sort is a raw ORDER BY clause or null. The caller closes the cursor, which
	 * is null when the database cannot be opened.
	 */
	public synchronized Cursor getAll(String sort)
	{
		checkTable();
		SQLiteDatabase database = getReadableDatabase();
		Cursor c = null;
		
		if(database != null)
		{
			c = database.query(m_tablename, null, null, null, sql.globalCol.created.str, null, sort);
		}
		
		return c;
	}
	
	public synchronized void printCount()
	{
		util.printCursorCount(getAll(), true);
	}
	
	/**
	 * Returns the string in return_col of the first matching row. It returns null when no row
	 * matches, the column is absent or the database is unavailable, and it closes the cursor
	 * before returning.
	 */
	public synchronized String get(String return_col, String table, String where, String sort)
	{
		String str = null;
		int index;
		
		Cursor c = getCursor(return_col, table, where, sort);
		
		if(c != null && c.moveToFirst())
		{
			index = c.getColumnIndex(return_col);
			
			if(index >= 0)
			{
				str = c.getString(index);
			}
			else
			{
				logger.e(String.format("  column %s not found (index=%d)!", return_col, index), info.DEBUG_SQLHELPER);
			}
			
		}
		
		if(c != null) c.close();
		return str;
	}
	
	public synchronized byte[] getBlob(String return_col, String table, String where, String sort)
	{
		byte[] ret = null;
		int index;
		Cursor c = getCursor(return_col, table, where, sort);
		
		if(c != null && c.moveToFirst())
		{
			index = c.getColumnIndex(return_col);
			
			if(index >= 0)
			{
				ret = c.getBlob(index);
			}
			else
			{
				logger.e(String.format("  column %s not found (index=%d)!", return_col, index), info.DEBUG_SQLHELPER);
			}
		}
		
		if(c != null) c.close();
		return ret;
	}
	
	/**
	 * Queries any named table, not only this helper's own, through SQLiteQueryBuilder. A null
	 * returncols selects all columns, and where is raw SQL with no bound arguments.
	 */
	public synchronized Cursor getCursorB(String returncols[], String table, String where, String sort)
	{
		checkTable();
		
		Cursor c = null;
		SQLiteDatabase database = getReadableDatabase();
		
		logger.d(String.format(" get cursor: from %s where %s sort %s", table, where, sort), info.DEBUG_SQLHELPER);
		
		if(database != null)
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(table);
			c = builder.query(database, returncols, where, null, null, null, sort);
		}
		else
		{
			logger.e(String.format(" get cursor: %s from %s where %s sort %s: could not get readable database!", TAG, table, where, sort), info.DEBUG_SQLHELPER);
		}
		
		return c;
	}
	
	/**
	 * Runs a pending upgrade rebuild once, clearing the flag first so a failed rebuild is not
	 * retried. It then creates the table if sqlite_master lacks it.
	 */
	private void checkTable()
	{
		if(m_needsDrop)
		{
			m_needsDrop = false;
			boolean resultDrop = recreateTable();
			
			if(info.isDebug())
			{
				if(resultDrop) logger.i("Database upgraded", true);
				else logger.e("Error upgrading database!");
			}
		}
		
		if(!isTableOk())
		{
			createTable(null, null);
		}
	}
	
	public synchronized Cursor getCursor(String return_col, String table, String where, String sort)
	{
		checkTable();
		
		// An empty or null column name selects all columns.
		String returncols[] = util.isStrNotEmpty(return_col) ? new String[] { return_col } : null;
		return getCursorB(returncols, table, where, sort);
	}
	
	/**
	 * Writes one column as a string through setCV. The database check here only decides whether to
	 * log an error; setCV opens its own handle.
	 */
	public synchronized long set(String tablename, String column, String data, String where)
	{
		checkTable();
		
		long result = -1;
		
		SQLiteDatabase database = getWritableDatabase();
		logger.d(2, String.format("   %s=%s to %s where %s", column, data, tablename, where), info.DEBUG_SQLHELPER);
		
		if(database != null)
		{
			ContentValues values = new ContentValues();
			values.put(column, data);
			
			result = setCV(tablename, values, where);
		}
		else
		{
			logger.e(2, String.format("%s set: %s to %s where %s: could not get writable database!", TAG, column, data, where));
		}
		
		return result;
	}
	
	/**
	 * Works as an upsert. With a where clause it stamps modified and updates; if no row was
	 * updated, or the update threw and result stayed -1, it stamps created and inserts instead.
	 * For example, where "id=7" with no row 7 inserts a new row. Returns the updated row count or
	 * the new row id, and -1 when nothing was written.
	 */
	public synchronized long setCV(String tablename, ContentValues values, String where)
	{
		checkTable();
		long result = -1;
		
		if(util.isStrNotEmpty(tablename) && values != null)
		{	
			SQLiteDatabase database = getWritableDatabase();
			
			logger.d(2, String.format("setting CV with %d items to %s where %s",
					values.size(), tablename, where), info.DEBUG_SQLHELPER);
			if(database != null)
			{
				boolean insert = false;
				
				if(util.isStrNotEmpty(where))
				{
					//if we have a where statement specified, we want to update a row
					util.putModified(values);
					
					try
					{
						result = database.update(tablename, values, where, null);
					}
					catch(RuntimeException e)
					{
						global.exceptionHandler.handleSQLException(e);
					}
					
					if(result <= 0)
					{
						insert = true;
					}
					else
					{
						logger.d(2, String.format("  updated: %d rows", result), info.DEBUG_SQLHELPER);
					}
				}
				else insert = true;
				
				if(insert)
				{
					util.putCreated(values);
					
					//otherwise we want to insert a new row
					result = database.insert(tablename, null, values);

					logger.d(2, String.format("  inserted: %d rows", result), info.DEBUG_SQLHELPER);
				}
			}
			else
			{
				logger.e(2, String.format("DATABASE IS UNAVAILABLE!"));
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes matching rows of this helper's own table and returns the count. An empty where
	 * deletes nothing and returns 0, and no checkTable runs first.
	 */
	public synchronized long remove(String where)
	{
		long result = 0;
		
		if(util.isStrNotEmpty(where))
		{
			SQLiteDatabase database = getWritableDatabase();
			
			if(database != null)
			{
				result = database.delete(m_tablename, where, null);
			}
		}
		
		return result;
	}
	
	/**
	 * A context wrapper that resolves database file paths under the storage manager's directory.
	 */
	static class DatabaseContext extends ContextWrapper
	{
		private static final String TAG = "DatabaseContext";
		
		public DatabaseContext(Context base)
		{
			super(base);
		}
		
		/**
		 * Creates any missing parent directories so that opening the file later finds its folder.
		 */
		@Override
		public File getDatabasePath(String name)
		{
			File result = new File(getDatabaseFilename(name));
			
			if(!result.getParentFile().exists())
			{
				result.getParentFile().mkdirs();
			}
			
			if(Log.isLoggable(TAG, Log.WARN))
			{
				Log.w(TAG, "getDatabasePath(" + name + ") = " + result.getAbsolutePath());
			}
			
			return result;
		}
		
		/**
		 * Opens the name exactly as given and ignores mode and factory. NO_LOCALIZED_COLLATORS
		 * skips the locale collator setup that Android otherwise applies to a database.
		 */
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
		{
			SQLiteDatabase result = SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			if(Log.isLoggable(TAG, Log.WARN))
			{
				Log.w(TAG, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
			}
			
			return result;
		}
	}
}
