/*
 * Builds SQLite schema strings when the class loads. Shared column fragments such as ID and TOKEN
 * are joined with BEGIN, DIV and END into a CREATE TABLE IF NOT EXISTS format, and each nested
 * class fills in its own table name. Most cache classes also build an index statement. Each nested
 * class uses one string for both its database and table name and carries a version string, while
 * per-table enums hold the column names not shared through globalCol.
 */
package com.ixralor.goods;

public class sql {
	/**
	 * Joined as BEGIN, then definitions separated by DIV, then END, giving text such as " (a,
	 * b);".
	 */
	public final static String BEGIN = " (";
	public final static String DIV   = ", ";
	public final static String END   = ");";

	/**
	 * Each definition is a globalCol name plus its SQL type, for example "_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT"; the _IDX variants are the bare names used inside index column lists.
	 */
	public final static String ID 			= globalCol.id.str		+ " INTEGER PRIMARY KEY AUTOINCREMENT";
	public final static String TYPE 		= globalCol.type.str	+ " VARCHAR";
	public final static String TOKEN 		= globalCol.token.str	+ " VARCHAR";
	public final static String TOKEN_IDX 	= globalCol.token.str;
	public final static String UT 			= globalCol.ut.str 		+ " VARCHAR";
	public final static String BLOCKINFO 	= globalCol.blockinfo.str + " TEXT";
	public final static String BLOCKINFO_IDX = globalCol.blockinfo.str;
	public final static String BLOCKDATA 	= globalCol.blockdata.str + " TEXT";
	public final static String UPDATED		= globalCol.updated.str + " INTEGER";
	public final static String LANG			= globalCol.lang.str	+ " TEXT";
	public final static String DATA			= globalCol.data.str	+ " TEXT";

	public final static String CREATED      = globalCol.created.str + " INTEGER";
	public final static String MODIFIED     = globalCol.modified.str + " INTEGER";


	/**
	 * Names of the columns shared by several tables; id maps to "_id" rather than to an upper-case
	 * name.
	 */
	enum globalCol {
		id("_id"),
		type("TYPE"),
		token("TOKEN"),
		data("DATA"),
		updated("UPDATED"),
		blockinfo("BLOCKINFO"),
		blockdata("BLOCKDATA"),
		lang("LANG"),
		ut("UT"),

		created("CREATED"),
		modified("MODIFIED");
		String str;
		globalCol(String s) {
			this.str = s;
		}
	}

	static class glb {
		public final static String DB_NAME = "glb";
		public final static String DB_VER = "1";
		public final static String DB_FILENAME = DB_NAME + ".db";
		public static final String TABLE_NAME = DB_NAME;
		/**
		 * These strings read enum fields, so they are not compile-time constants; they are built
		 * at class initialization in textual order, and TABLE_CREATE must follow the format string
		 * it uses.
		 */
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s" + BEGIN +
				ID 				+ DIV +
				col.FQK.str		+ " TEXT" + DIV +
				col.FQS.str		+ " TEXT" + DIV +
				col.FBI.str		+ " TEXT" + DIV +
				col.VKI.str		+ " TEXT" + DIV +
				col.TWI.str		+ " TEXT" + DIV +
				col.TWS.str		+ " TEXT" + DIV +
				col.DK0.str		+ " TEXT" + DIV +
				col.DK1.str		+ " TEXT" + DIV +
				col.DK2.str		+ " TEXT" + DIV +
				col.DK3.str		+ " TEXT" + DIV +
				CREATED + DIV +
				MODIFIED + END;
		/**
		 * Substitutes TABLE_NAME for %s, giving "CREATE TABLE IF NOT EXISTS glb (_id INTEGER
		 * PRIMARY KEY AUTOINCREMENT, FQK TEXT, ..." with CREATED and MODIFIED last.
		 */
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);

		/**
		 * Each column name equals its constant name.
		 */
		enum col {
			FQK("FQK"),
			FQS("FQS"),
			FBI("FBI"),
			VKI("VKI"),
			TWI("TWI"),
			TWS("TWS"),
			DK0("DK0"),
			DK1("DK1"),
			DK2("DK2"),
			DK3("DK3");
			String str;
			col(String s) {
				str = s;
			}
		}
	}
	static class users {
		public final static String DB_NAME = "users";
		public final static String DB_VER = "4";
		public final static String DB_FILENAME = DB_NAME + ".db";
		public static final String TABLE_NAME = DB_NAME;
		/**
		 * UT and LANG take their shared types, VARCHAR and TEXT; ICON is a BLOB; PRICE_EXP is the
		 * only column with a default and stores 0 when an insert leaves it out.
		 */
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s" + BEGIN +
				ID 									+ DIV +
				col.ktoken.str 						+ " TEXT" + DIV +
				col.vkatoken.str 					+ " TEXT" + DIV +
				col.fbatoken.str 					+ " TEXT" + DIV +
				col.twatoken.str 					+ " TEXT" + DIV +
				col.gpatoken.str					+ " TEXT" + DIV +
				col.fqatoken.str					+ " TEXT" + DIV +
				col.cur.str 						+ " TEXT" + DIV +
				col.price_exp.str 					+ " INTEGER DEFAULT 0" + DIV +
				UT 									+ DIV +
				LANG								+ DIV +
				col.nn.str							+ " TEXT" + DIV +
				col.icon.str						+ " BLOB" + DIV +
				col.ptoken.str 						+ " TEXT" + DIV +
				CREATED 							+ DIV +
				MODIFIED 							+ END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);

		/**
		 * Stored names differ from constant names; for example, twatoken is stored as "TWITTOKEN".
		 */
		enum col {
			ktoken("KTOKEN"),
			vkatoken("VKTOKEN"),
			fbatoken("FBTOKEN"),
			twatoken("TWITTOKEN"),
			gpatoken("GPLUSTOKEN"),
			fqatoken("FQACCESSTOKEN"),
			cur("CUR"),
			price_exp("PRICE_EXP"),
			nn("NN"),
			icon("ICON"),
			ptoken("PTOKEN");
			String str;
			col(String s) {
				str = s;
			}
		}
	}

	static class cache_goods {
		public final static String DB_NAME = "cache_goods";
		public final static String DB_VER = "2";
		public static final String TABLE_NAME = DB_NAME;
		/**
		 * Same layout as cache_shops, plus a LANG column after TOKEN.
		 */
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s" + BEGIN +
															ID + DIV +
															TOKEN + DIV +
															LANG + DIV +
															BLOCKINFO + DIV +
															BLOCKDATA + DIV +
															CREATED + DIV +
															MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
		/**
		 * Yields "CREATE INDEX IF NOT EXISTS cache_goods_idx01 ON cache_goods(TOKEN,BLOCKINFO);",
		 * a composite index usable for lookups by token and block info together or by token alone.
		 */
		public final static String INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_idx01"
				+ " ON " + TABLE_NAME
				+ "(" 	+ TOKEN_IDX +","
						+ BLOCKINFO_IDX
				 		+ ");";
	}

	static class cache_barcode_to_token {
		public final static String DB_NAME = "cache_barcode_to_token";
		public final static String DB_VER = "2";
		public static final String TABLE_NAME = DB_NAME;

		enum col {
			barcode("BARCODE");
			String str;
			col(String s) {
				str = s;
			}
		}

		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s" + BEGIN +
				ID + DIV +
				col.barcode.str + " VARCHAR" + DIV +
				TOKEN + DIV +
				CREATED + DIV +
				MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
		/**
		 * Indexes BARCODE alone, under the name cache_barcode_to_token_idx01.
		 */
		public final static String INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_idx01"
				+ " ON " + TABLE_NAME
				+ "(" 	+ col.barcode.str
				+ ");";
	}


	static class cache_shops {
		public final static String DB_NAME = "cache_shops";
		public final static String DB_VER = "2";
		public static final String TABLE_NAME = DB_NAME;
		/**
		 * The format has "%s " before BEGIN's " (", so the table name is followed by two spaces,
		 * which SQLite accepts.
		 */
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s " + BEGIN +
				ID + DIV +
				TOKEN + DIV +
				BLOCKINFO + DIV +
				BLOCKDATA + DIV +
				CREATED + DIV +
				MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
		public final static String INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_idx01"
				+ " ON " + TABLE_NAME
				+ "(" 	+ TOKEN_IDX +","
						+ BLOCKINFO_IDX
				+ ");";
	}
	static class cache_users {
		public final static String DB_NAME = "cache_users";
		public final static String DB_VER = "2";
		public static final String TABLE_NAME = DB_NAME;
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s " + BEGIN +
															ID + DIV +
															TOKEN + DIV +
															BLOCKINFO + DIV +
															BLOCKDATA + DIV +
															CREATED + DIV +
															MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
		public final static String INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_idx01"
													+ " ON " + TABLE_NAME
													+ "(" 	+ TOKEN_IDX +","
															+ BLOCKINFO_IDX
														+ ");";
	}
	/**
	 * Same columns and index as cache_users, differing only in name and version.
	 */
	static class cache_user {
		public final static String DB_NAME = "cache_user";
		public final static String DB_VER = "1";
		public static final String TABLE_NAME = DB_NAME;
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s " + BEGIN +
				ID + DIV +
				TOKEN + DIV +
				BLOCKINFO + DIV +
				BLOCKDATA + DIV +
				CREATED + DIV +
				MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
		public final static String INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_idx01"
				+ " ON " + TABLE_NAME
				+ "(" 	+ TOKEN_IDX +","
						+ BLOCKINFO_IDX
						+ ");";
	}

	static class cache_attrs {
		public final static String DB_NAME = "cache_attrs";
		public final static String DB_VER = "1";
		public static final String TABLE_NAME = DB_NAME;
		/**
		 * No index statement is built for this table; its rows carry a TYPE string and DATA text.
		 */
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s " + BEGIN +
																ID + DIV +
																TYPE + DIV +
																DATA + DIV +
																CREATED + DIV +
																MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
	}

	static class cache_icons {
		public final static String DB_NAME = "cache_icons";
		public final static String DB_VER = "2";
		public static final String TABLE_NAME = DB_NAME;
		/**
		 * UPDATED is an INTEGER column kept apart from MODIFIED; the index covers TOKEN only.
		 */
		public static final String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s " + BEGIN +
				ID + DIV +
				TOKEN + DIV +
				UPDATED + DIV +
				DATA + DIV +
				CREATED + DIV +
				MODIFIED + END;
		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
		public final static String INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_idx01"
													+ " ON " + TABLE_NAME
													+ "(" 	+ TOKEN_IDX
				+ ");";
	}

	static class cache_command {
		public final static String DB_NAME = "cache_command";
		public final static String DB_VER = "3";
		public static final String TABLE_NAME = DB_NAME;

		/**
		 * These names belong to this table only; TYPE here is declared INTEGER, unlike the shared
		 * VARCHAR TYPE fragment.
		 */
		enum col {
			UUID("UUID"),
			CMD("CMD"),
			FLAGS("FLAGS"),
			TYPE("TYPE");
			String str;
			col(String s) {
				str = s;
			}
		}
		/**
		 * MODIFIED comes before CREATED here, the reverse of the other tables, so column positions
		 * differ; no index statement is built for this table.
		 */
		public final static String TABLE_CREATE_FORMAT_NAME = "CREATE TABLE IF NOT EXISTS %s " +
															BEGIN +
															ID + 											DIV +
															col.UUID.str + " TEXT" + 						DIV+
															col.CMD.str + " TEXT" + 						DIV +
															col.FLAGS.str + " INTEGER" +					DIV+
															col.TYPE.str + " INTEGER" + 					DIV +
															MODIFIED +										DIV +
															CREATED +
															END;

		public final static String TABLE_CREATE = String.format(TABLE_CREATE_FORMAT_NAME, TABLE_NAME);
	}
}
