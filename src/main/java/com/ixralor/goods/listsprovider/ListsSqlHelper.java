/*
 * Defines the SQLite schema for three tables (a list table, a list-group table and a key/value
 * bundle table) and manages them through SQLiteOpenHelper. The nested classes hold column names
 * and the CREATE TABLE and CREATE INDEX statements, and onCreate runs every table statement before
 * the indexes that depend on it. Upgrades keep no data: onUpgrade drops all three tables and
 * rebuilds them, while drop and dropAndUpdate give callers the same wipe without or with the
 * rebuild.
 */
package com.ixralor.goods.listsprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ListsSqlHelper extends SQLiteOpenHelper {	
	private static final String DATABASE_UID = null;
	private static final String DATABASE_EXT = ".db";
	
	/**
	 * Columns and statements for table_lg; key is the primary key, so each group key can appear
	 * only once.
	 */
	public static class TableListGroups{
		public static final String COLUMN_KEY = "key";
		public static final String COLUMN_OBJ = "lg_obj";
		public static final String COLUMN_LG_NAME = "lg_name";
		public static final String COLUMN_SUBT = "sub_t";
		public static final String COLUMN_PRIO = "prio";
		
		public static String CREATE_INDEX1 = "CREATE INDEX IF NOT EXISTS table_lg_idx001 on table_lg (key, prio)";

		/**
		 * The lg_obj and lg_name columns are written here as literals, so they must be kept in
		 * step with COLUMN_OBJ and COLUMN_LG_NAME by hand.
		 */
		private static final String CREATE_TABLE = "create table IF NOT EXISTS table_lg (key text primary key not null unique, lg_obj text," +
				"lg_name text," +
				COLUMN_SUBT + " varchar(5)," +
				COLUMN_PRIO + " integer" +
				")";
	}
	
	/**
	 * Key/value table; because key is unique, writing the same key twice needs a replace or update
	 * rather than a second insert, which SQLite would reject.
	 */
	public static class TableBundle{
		public static final String COLUMN_KEY = "key";
		public static final String COLUMN_VALUE = "value";
		
		public static String CREATE_INDEX1 = "CREATE INDEX IF NOT EXISTS table_bundle_idx001 on table_bundle (key)";

		private static final String CREATE_TABLE = "create table IF NOT EXISTS table_bundle (key text primary key not null unique, value text)";
	}

	/**
	 * Columns for table_l; id is declared varchar(50), but SQLite does not enforce that length.
	 */
	public static class TableListInfo{
		
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_U = "u";
		public static final String COLUMN_C = "c";
		public static final String COLUMN_U2 = "u2";
		public static final String COLUMN_UTL = "ut_l";
		public static final String COLUMN_T = "t";
		public static final String COLUMN_SUBT = "sub_t";
		public static final String COLUMN_OBJ = "obj";

		public static final String COLUMN_DESC = "desc";
		public static final String COLUMN_CNT = "cnt";
		public static final String COLUMN_ST = "st";
		public static final String COLUMN_TECHCNT = "techcnt";
		public static final String COLUMN_IDL = "idl";
		public static final String COLUMN_GRPID = "grpid";
		public static final String COLUMN_TOKEN = "token";
		public static final String COLUMN_D = "d";
		public static final String COLUMN_SELF = "self";
		/**
		 * Name
		 */
		public static final String COLUMN_N = "n";
		public static final String COLUMN_N_LOWER = "nl";
		public static final String COLUMN_PUR = "pur";
		public static final String COLUMN_ADD_PRICE = "add_price";
		public static final String COLUMN_COUNT_PRICE = "count_price";
		public static final String COLUMN_USTR = "u_str";
		public static final String COLUMN_MODIFIED = "modified";
		
		/**
		 * The six table_l indexes name their columns as literals, which must match the COLUMN_
		 * constants, and use IF NOT EXISTS so onCreate can run again without failing on an index
		 * that already exists.
		 */
		public static String CREATE_INDEX1 = "CREATE INDEX IF NOT EXISTS table_l_idx001 on table_l (t, id, self)";
		public static String CREATE_INDEX2 = "CREATE INDEX  IF NOT EXISTS table_l_idx002 on table_l (u, modified)";
		public static String CREATE_INDEX3 = "CREATE INDEX  IF NOT EXISTS table_l_idx003 on table_l (u2)";
		public static String CREATE_INDEX4 = "CREATE INDEX  IF NOT EXISTS table_l_idx004 on table_l (idl)";
		public static String CREATE_INDEX5 = "CREATE INDEX  IF NOT EXISTS table_l_idx005 on table_l (token)";
		public static String CREATE_INDEX6 = "CREATE INDEX  IF NOT EXISTS table_l_idx006 on table_l (nl, sub_t)";
		
		/**
		 * Built from the COLUMN_ constants, so renaming a constant changes the column only in
		 * newly created tables; existing files keep the old name until onUpgrade or dropAndUpdate
		 * rebuilds them.
		 */
		private static final String CREATE_TABLE = "create table IF NOT EXISTS table_l (" +
				COLUMN_ID + " varchar(50) primary key not null unique, " +
				COLUMN_U + " integer," +
				COLUMN_C + " integer," +
				COLUMN_U2 + " integer," +
				COLUMN_UTL + " varchar(50)," +
				COLUMN_T + " varchar(5)," +
				COLUMN_SUBT + " varchar(5)," +
				COLUMN_OBJ + " text," +
				
				COLUMN_DESC + " text," +
				COLUMN_CNT + " text," +
				COLUMN_ST + " integer," +
				COLUMN_TECHCNT + " real," +
				COLUMN_IDL + " varchar(50)," +
				COLUMN_GRPID + " varchar(50)," +
				COLUMN_TOKEN + " varchar(50)," +
				COLUMN_D + " numeric," +
				COLUMN_SELF + " numeric," +
				COLUMN_N + " text," +
				COLUMN_N_LOWER + " text," +
				COLUMN_PUR + " text," +
				COLUMN_ADD_PRICE + " numeric," +
				COLUMN_COUNT_PRICE + " numeric," +
				COLUMN_USTR + " text," +
				COLUMN_MODIFIED + " integer" +
				")";
	}
	
	private static String DATABASE_NAME = DATABASE_UID + DATABASE_EXT;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
	 * deletes every stored row.
	 */
	private static int DATABASE_VERSION = 7;
	/**
	 * Used by the DROP statements; these must equal the names written into the CREATE strings, or
	 * a drop would miss its table.
	 */
	public static final String TABLE_LISTINFO = "table_l";
	public static final String TABLE_LISTGROUPS = "table_lg";
	public static final String TABLE_BUNDLE = "table_bundle";

	public ListsSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Passes uid to SQLiteOpenHelper as the database file name.
	 */
	public ListsSqlHelper(Context context, String uid){
		super(context, uid, null, DATABASE_VERSION);
		DATABASE_NAME = uid;
		DATABASE_NAME = DATABASE_UID + DATABASE_EXT;
	}
	
	/**
	 * Opens with a caller-chosen version; a value above the stored one triggers onUpgrade and so
	 * wipes all three tables.
	 */
	public ListsSqlHelper(Context context, int version){
		super(context, DATABASE_NAME, null, version);
	}

	/**
	 * Tables are created first because each CREATE INDEX needs its table to exist; every statement
	 * uses IF NOT EXISTS, so dropAndUpdate and onUpgrade can reuse this method.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TableListInfo.CREATE_TABLE);
		database.execSQL(TableListGroups.CREATE_TABLE);
		database.execSQL(TableBundle.CREATE_TABLE);
		
		database.execSQL(TableListInfo.CREATE_INDEX1);
		database.execSQL(TableListInfo.CREATE_INDEX2);
		database.execSQL(TableListInfo.CREATE_INDEX3);
		database.execSQL(TableListInfo.CREATE_INDEX4);
		database.execSQL(TableListInfo.CREATE_INDEX5);
		database.execSQL(TableListInfo.CREATE_INDEX6);
		
		database.execSQL(TableListGroups.CREATE_INDEX1);
		
		database.execSQL(TableBundle.CREATE_INDEX1);
	}

	/**
	 * oldVersion and newVersion are not read, so every version step gets the same full rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// If the version is being upgraded, do not retain any data
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTGROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDLE);
		onCreate(db);
	}
	
	/**
	 * Removes all three tables without recreating them, and SQLite drops each table's indexes with
	 * it; the database stays empty until onCreate or dropAndUpdate runs.
	 */
	public void drop(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTGROUPS);
	}
	
	/**
	 * Performs the same drops as drop, then onCreate rebuilds tables and indexes, leaving an empty
	 * database with the current schema.
	 */
	public void dropAndUpdate(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTGROUPS);
		onCreate(db);
	}
}
