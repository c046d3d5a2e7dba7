/*
 * Static data layer over per-table SQLite helpers. It lazily creates one SQLHelper per table name,
 * versioned through reflection on the nested classes of sql, and records which helper each thread
 * last asked for. It stores the user's account row, the encrypted social-network keys and the
 * access tokens. It also acts as a response cache: onResponse writes successful GOOD_GET,
 * ICON_GET, ATTRLIST_GET, PUBPROFILE_GET and PROFILE_GET responses into cache tables, and
 * onRequest tries to answer the same actions from them. A separate command cache saves pakkage
 * requests with doCachePak and later replays them, grouped by UUID, through the controller's
 * CMDCACHE pool in doProcessCmdCache.
 */
package com.ixralor.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sqlcontroller {
	private static final String TAG = "sqlcontroller";
	/**
	 * One helper per table name, filled by get. clearCache empties it, so the next request for any
	 * table builds a fresh SQLHelper.
	 */
	private static HashMap<String, SQLHelper> s_helpers = new HashMap<String, SQLHelper>();
	/**
	 * Maps a thread id to the helper that thread last obtained through get. A later get on the
	 * same thread overwrites the entry, and entries stay until removeThreadIdToHelperBind drops
	 * them.
	 */
	private static HashMap<Long, SQLHelper> s_threadsHelpers = new HashMap<Long, SQLHelper>();
	/**
	 * Guards both maps above. get, create, getHelperByThreadId, removeThreadIdToHelperBind and
	 * clearCache all lock on it.
	 */
	private static Object s_sqlhelpers_mutex = new Object();
	/**
	 * Passed to every new SQLHelper in create, so setContext has to run before the first helper is
	 * requested; a helper built earlier receives a null context.
	 */
	private static Context s_context;
	private static logger.incLogger m_incLogger = new logger.incLogger(); 

	public static void setContext(Context context) {
		s_context = context;
	}

	/**
	 * Reads the social keys and the desk string from the status JSON, reseeds the cipher key from
	 * desk, then rebuilds the glb table with the encrypted keys and desk stored in four encoded
	 * chunks. It ends with initGlb, so the in-memory settings come from the row just written
	 * rather than from the local variables.
	 */
	public static void onInitStatus(JSONObject status) {
		// The class monitor is also taken by initGlb and by the static synchronized onRequest and
		// onResponse, so none of them can run on another thread between the drop and the insert.
		synchronized (sqlcontroller.class) {
			// получаем данные
			String fqkey = util.getStrFromJsonObj(status, protocol.key.FQ_KEY.str, null);
			String fqsecr = util.getStrFromJsonObj(status, protocol.key.FQ_SECRET.str, null);
			String fbid = util.getStrFromJsonObj(status, protocol.key.FB_ID.str, null); 
			String vkid = util.getStrFromJsonObj(status, protocol.key.VK_ID.str, null); 
			String twid = util.getStrFromJsonObj(status, protocol.key.TWIT_ID.str, null);
			String twsc = util.getStrFromJsonObj(status, protocol.key.TWIT_SECRET.str, null);
			String desk = util.getStrFromJsonObj(status, protocol.key.DESK.str, null);
			// выставляем ключ на шифрование
			util.crypt.genKey(desk);
			
			// сохраняем в базе и выставляем в social
			SQLHelper glb_db = sqlcontroller.getHelperGLB();
			
			// Dropping and recreating leaves no earlier rows behind for initGlb's moveToFirst to
			// pick up instead of the one written here.
			glb_db.dropTable();
			glb_db.createTable(null, null); 
			ContentValues cv = new ContentValues();
			
			cv.put(sql.glb.col.FQK.str, util.crypt.encryptStr(fqkey));
			cv.put(sql.glb.col.FQS.str, util.crypt.encryptStr(fqsecr));
			cv.put(sql.glb.col.FBI.str, util.crypt.encryptStr(fbid)); 
			cv.put(sql.glb.col.VKI.str, util.crypt.encryptStr(vkid));
			cv.put(sql.glb.col.TWI.str, util.crypt.encryptStr(twid));
			cv.put(sql.glb.col.TWS.str, util.crypt.encryptStr(twsc));
			String deskStr = "";
			// Splits desk into four 16-character slices stored in DK0 and the three following
			// columns. Indices are clamped to the length, so a short desk gives short or empty
			// slices. Example with 40 characters: [0,16), [16,32), [32,40), then i=3 gives
			// firstIdx 48 clamped to 40 and lastIdx 40, an empty slice. Characters past index 64
			// are not stored.
			for(int i=0; i<4; i++) {
				int firstIdx = i*16;
				if (firstIdx > desk.length())
					firstIdx = desk.length();
				int lastIdx = firstIdx + 16;
				if (lastIdx > desk.length())
					lastIdx = desk.length();
				
				String tdesk = desk.substring(firstIdx, lastIdx);
				deskStr += " "+tdesk;
				tdesk = util.encodeStr(tdesk);
				
				// The column is found by ordinal offset from DK0, so DK0 through DK3 must stay
				// declared consecutively in sql.glb.col.
				cv.put(sql.glb.col.values()[sql.glb.col.DK0.ordinal()+i].str, tdesk);
			}
			
			glb_db.setCV("glb", cv, null);
			
			initGlb();
		}
	}
	
	/**
	 * Reads the first glb row, rebuilds desk, publishes it to protocol, regenerates the cipher
	 * key, then decrypts each stored key into social. When the table has no row, nothing is set
	 * and the previous values in protocol and social stay.
	 */
	static void initGlb() {
		synchronized (sqlcontroller.class) {
			SQLHelper glb_db = sqlcontroller.getHelperGLB();
			Cursor c = glb_db.getAll();
			if (c != null && c.moveToFirst()) {
				String fqkey = c.getString(c.getColumnIndex(sql.glb.col.FQK.str));
				String fqsecr = c.getString(c.getColumnIndex(sql.glb.col.FQS.str));
				String fbid = c.getString(c.getColumnIndex(sql.glb.col.FBI.str)); 
				String vkid = c.getString(c.getColumnIndex(sql.glb.col.VKI.str)); 
				String twid = c.getString(c.getColumnIndex(sql.glb.col.TWI.str));
				String twsc = c.getString(c.getColumnIndex(sql.glb.col.TWS.str));
				
				String desk = "";
				// Concatenating DK0 to DK3 in order reverses the split in onInitStatus; empty
				// trailing slices add nothing.
				for(int i=0; i<4; i++) {
					String tdesk = c.getString(c.getColumnIndex(sql.glb.col.values()[sql.glb.col.DK0.ordinal()+i].str));
					tdesk = util.decodeStr(tdesk);
					desk += tdesk;
				}
				
				protocol.setDesk(desk);
				// The key must be regenerated from the stored desk before the decryptStr calls
				// below, since the values were encrypted with the key derived from that same desk.
				util.crypt.genKey(desk);
						
				social.setFqKey(util.crypt.decryptStr(fqkey));
				social.setFqSecret(util.crypt.decryptStr(fqsecr));
				social.setFbAppId(util.crypt.decryptStr(fbid));
				social.setVkAppId(util.crypt.decryptStr(vkid));
				social.setTwitAppId(util.crypt.decryptStr(twid));
				social.setTwitAppSecret(util.crypt.decryptStr(twsc));
		
			}
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Returns the cached helper for a table name, creating it on first use. If create returns null
	 * for an unknown name, that null is stored too, and because containsKey is then true, later
	 * calls return it without retrying create.
	 */
	private static SQLHelper get(String table) {
		SQLHelper h = null;
		long threadId = 0;
		synchronized(s_sqlhelpers_mutex) {
			if (s_helpers.containsKey(table))
				h = s_helpers.get(table);
			else {
				h = create(table);
				s_helpers.put(table, h);
			}
			// The binding is refreshed on every call, hit or miss, so getHelperByCurrentThread
			// reports the table this thread most recently asked for.
			threadId = Thread.currentThread().getId();
			// binding thread_id to SQLHelper
			s_threadsHelpers.put(threadId, h);
		}
		return h;
	}
	
	/**
	 * Returns the helper bound to the given thread id by its latest get, or null if that thread
	 * never called get or its binding was removed.
	 */
	public static SQLHelper getHelperByThreadId(long id) {
		SQLHelper h;
		synchronized(s_sqlhelpers_mutex) {
			h = s_threadsHelpers.get(id);
		}
		return h;
	}
	public static SQLHelper getHelperByCurrentThread() {
		return getHelperByThreadId(Thread.currentThread().getId());
	}
	/**
	 * Only the map entry is dropped; the helper itself stays cached in s_helpers and is not
	 * closed.
	 */
	public static void removeThreadIdToHelperBind(long id) {
		synchronized(s_sqlhelpers_mutex) {
			s_threadsHelpers.remove(id);
		}
	}
	
	/**
	 * Finds the nested class of sql whose simple name equals the table name and reads its static
	 * DB_VER field as the database version. For example, with table "users" matching sql.users and
	 * a DB_VER of 3, the helper opens version 3. A missing or inaccessible field leaves the
	 * version at 1 with a printed trace. No matching class logs an error and returns null.
	 */
	@SuppressWarnings("rawtypes")
	private static SQLHelper create(String table) {
		SQLHelper h = null;
		// The lock is re-entrant, so calling create from get, which already holds it, does not
		// block.
		synchronized(s_sqlhelpers_mutex) {
			// выцепим информацию о таблице (чтоб версию достать)
			Class[] declares = sql.class.getDeclaredClasses();
			Class thisClass = null;
			for(Class c : declares) {
				String name = c.getSimpleName();
				if (name.equals(table)) {
					thisClass = c;
					break;
				}
			}
			if (thisClass != null) {
				int dbVer = 1;
				try {
					// достаем версию БД
					Field f = thisClass.getField("DB_VER");
					Object o = f.get(null);
					// Going through toString lets DB_VER be declared as an int or a numeric
					// String. A non-numeric value throws NumberFormatException, which is not among
					// the caught types, so it leaves create and get.
					dbVer = Integer.valueOf(o.toString());
					logger.d(3, String.format("SQLCONTROLLER DATABASE REQUESTED: %s (version %d)", table, dbVer), info.DEBUG_SQLCONTROLLER);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
				// The database file name is derived from the table name alone, so each table lives
				// in its own database file.
				String filename = SQLHelper.getDatabaseFilename(table);
				h = new SQLHelper(s_context, filename, null, dbVer);
				logger.i(3, String.format("    SQLHelper created: %s (ver %d)", table, dbVer), info.DEBUG_SQLCONTROLLER);
			
			}
			else
				logger.e(3, String.format("SQLCONTROLLER DATABASE REQUESTED: %s NOT FOUND", table));
		}
		return h;
	}
	
	/// методы для работы с БД 
	/// глобальные данные
	public static void setKtoken(String ktoken) {
		// Stored Base64-encoded and read back decoded by getKToken. The target row is the users
		// row whose ut column equals the current getUsertoken value.
		ktoken = Base64.encodeToString(ktoken.getBytes(), Base64.DEFAULT);
		ContentValues cv = new ContentValues();

		String where = null;
		String utoken = getUsertoken();
		cv.put(sql.users.col.ktoken.str, ktoken);
		where = util.getWhere(sql.globalCol.ut.str, utoken);
		getHelperUsers().setCV("users", cv, where);
	}

	/**
	 * Builds a partial update. Only non-empty strings, a price_exp of 0 or more and a non-null
	 * ptoken are written, so callers pass null, "" or -1 to keep a column. For example,
	 * setUser(null, null, "EUR", -1, null, null, null) changes cur and rewrites ut with its stored
	 * value.
	 */
	public static void setUser(String ktoken, String utoken, String cur, int price_exp, String lang, String nichname, JSONObject ptoken) {
		ContentValues cv = new ContentValues();
		String where = null;
		
		if (util.isStrNotEmpty(ktoken)) {
			ktoken = Base64.encodeToString(ktoken.getBytes(), Base64.DEFAULT);
			cv.put(sql.users.col.ktoken.str, ktoken);
		}
		// An empty utoken falls back to the stored value, so ut is always written and also selects
		// the row updated below.
		if (!util.isStrNotEmpty(utoken))
			utoken = getUsertoken();
		cv.put(sql.globalCol.ut.str, utoken);
		if (util.isStrNotEmpty(cur))
			cv.put(sql.users.col.cur.str, cur);
		if (-1<price_exp)
			cv.put(sql.users.col.price_exp.str, price_exp);
		if (util.isStrNotEmpty(lang))
			cv.put(sql.globalCol.lang.str, lang);
		if (util.isStrNotEmpty(nichname))
			cv.put(sql.users.col.nn.str, nichname);
		if (ptoken != null)
			cv.put(sql.users.col.ptoken.str, ptoken.toString());

		where = util.getWhere(sql.globalCol.ut.str, utoken);	
		getHelperUsers().setCV("users", cv, where);
	}
	
	/**
	 * Unlike setUser, only null skips a column here; an empty string is written and clears that
	 * token. The row is chosen by the stored ut value.
	 */
	public static void setAccessTokens(String gpatoken, String vkatoken, String fbatoken, String fqatoken, String twattoken) {
		ContentValues cv = new ContentValues();
		String where = null;

		if (gpatoken!=null)
			cv.put(sql.users.col.gpatoken.str, gpatoken);
		if (vkatoken!=null) 
			cv.put(sql.users.col.vkatoken.str, vkatoken);
		if (fbatoken!=null) 
			cv.put(sql.users.col.fbatoken.str, fbatoken);
		if (fqatoken!=null) 
			cv.put(sql.users.col.fqatoken.str, fqatoken);
		if (twattoken!=null) 
			cv.put(sql.users.col.twatoken.str, twattoken);

		String utoken = getUsertoken();
		where = util.getWhere(sql.globalCol.ut.str, utoken);
		getHelperUsers().setCV("users", cv, where);
	}
	/**
	 * This getter and the four after it each read one access-token column from the users row whose
	 * ut matches the stored getUsertoken value.
	 */
	public static String getFQAToken() {
		SQLHelper users_db = sqlcontroller.getHelperUsers();
		String where = util.getWhere(sql.globalCol.ut.str, getUsertoken());
		String fqatoken = users_db.get(sql.users.col.fqatoken.str, "users", where, null);		
		return fqatoken;
	}
	
	public static String getFBAToken() {
		SQLHelper users_db = sqlcontroller.getHelperUsers();
		String where = util.getWhere(sql.globalCol.ut.str, getUsertoken());
		String fbatoken = users_db.get(sql.users.col.fbatoken.str, "users", where, null);
		return fbatoken;
	}
	
	public static String getGPAToken() {
		SQLHelper users_db = sqlcontroller.getHelperUsers();
		String where = util.getWhere(sql.globalCol.ut.str, getUsertoken());
		String gpatoken = users_db.get(sql.users.col.gpatoken.str, "users", where, null);		
		return gpatoken;
	}
	
	public static String getVKAToken() {
		SQLHelper users_db = sqlcontroller.getHelperUsers();
		String where = util.getWhere(sql.globalCol.ut.str, getUsertoken());
		String vkatoken = users_db.get(sql.users.col.vkatoken.str, "users", where, null);		
		return vkatoken;
	}
	
	public static String getTWAToken() {
		SQLHelper users_db = sqlcontroller.getHelperUsers();
		String where = util.getWhere(sql.globalCol.ut.str, getUsertoken());
		String vkatoken = users_db.get(sql.users.col.twatoken.str, "users", where, null);		
		return vkatoken;
	}
	
	/**
	 * Returns 0 whenever the value is absent, non-numeric or the lookup throws, since every
	 * exception is swallowed. Example: a stored "2" gives 2, while a null value makes
	 * Integer.valueOf throw NumberFormatException and 0 is returned.
	 */
	public static int getPriceExp() {
		int exp = 0;
		String sexp;
		try {
			SQLHelper users_db = getHelperUsers();
			String where = util.getWhere(sql.globalCol.ut.str, getUsertoken());
			sexp = users_db.get(sql.users.col.price_exp.str, "users", where, null);
			exp = Integer.valueOf(sexp);	
		} catch (Exception e) {
		}
		return exp;
	}
	
	/**
	 * Compares the ptoken in the header with the stored one and, only when it looks newer, starts
	 * an image load for the header. The loader's callback stores the bitmap as PNG bytes in the
	 * users row for utoken and hands it to sharedStuff. Returns at once when the header is null or
	 * carries no ptoken.
	 */
	public static void setUserIcon(final Context context, final String utoken, JSONObject header) {
		if (header!=null) {
			JSONObject old_ptoken = getUserPtoken();
			JSONObject new_ptoken = (JSONObject) util.getShitFromJsonObj(header, "ptoken", JSONObject.class, null);
			if (new_ptoken==null) {
				return;
			}
			
			boolean need_to_update_icon = true;
			if (old_ptoken != null) { // старый ptoken существует, нужно сравнить с новым
				String old_id = util.getStrFromJsonObj(old_ptoken, "id", null);
				String new_id = util.getStrFromJsonObj(new_ptoken, "id", null);
				long old_date = util.getLongFromJsonObj(old_ptoken, "u/$date", 0l);
				long new_date = util.getLongFromJsonObj(new_ptoken, "u/$date", 0l);
				// The icon is skipped when the new id is empty or equal to the old one and the new
				// date is not later; missing dates read as 0. Example: old {id A, 100} and new {id
				// A, 100} skips, new {id A, 150} reloads, and new {id B, 50} reloads because the
				// id changed.
				if ((!util.isStrNotEmpty(new_id) || new_id.equals(old_id)) && new_date<=old_date) {
					need_to_update_icon = false;
				}
			}
			if (need_to_update_icon) {
				interfaces.callback ic = new interfaces.callback() {
					@Override
					public void call(final Object result) {
						// A null result stores nothing and leaves the previous icon in place.
						if (result!=null) {
							// The PNG encoding and the database write run in an AsyncTask off the
							// callback's thread; util.executeAsyncTask receives the task with an
							// empty parameter array.
							util.executeAsyncTask(new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									Bitmap bmp = (Bitmap) result;
									byte[] ar = util.bitmapToPNGByte(bmp, 0);
									ContentValues cv = new ContentValues();
									cv.put(sql.users.col.icon.str, ar);
									String where = util.getWhere(sql.globalCol.ut.str, utoken);
									getHelperUsers().setCV("users", cv, where);
									sharedStuff.setUserBmp(bmp);
									return null;
								}
							}, new Void[0]);
						}
					}
				};
				util.imageLoaderJson i;
				i = new util.imageLoaderJson(ic, R.drawable.gdiconmask2x, context.getResources());
				i.executeAsyncTask(header);
			}
		}
	}

	/**
	 * Reads ktoken with no where filter, unlike setKtoken, which filters by ut. Returns null for a
	 * missing or empty value, otherwise the Base64-decoded text.
	 */
	public static String getKToken() {
		String dec = null;
		SQLHelper users_db = getHelperUsers();
		String token = users_db.get(sql.users.col.ktoken.str, "users", null, null);
		if (token!=null && !token.isEmpty())
			dec = new String(Base64.decode(token,Base64.DEFAULT));
		return dec;
	}
	
	/**
	 * Holder for the user fields returned together by getUserCont.
	 */
	static class userCont {
		String ktoken;
		String ut;
		String cur;
		String lang;
		String nickname;
	}
	/**
	 * Each field is a separate unfiltered read from users; ktoken comes back already decoded
	 * through getKToken.
	 */
	public static userCont getUserCont() {
		userCont uc = new userCont();
		uc.ktoken = getKToken();
		uc.ut = getHelperUsers().get(sql.globalCol.ut.str, "users", null, null);
		uc.cur = getHelperUsers().get(sql.users.col.cur.str, "users", null, null);
		uc.lang = getHelperUsers().get(sql.globalCol.lang.str, "users", null, null);
		uc.nickname = getHelperUsers().get(sql.users.col.nn.str, "users", null, null);
		return uc;
	}
	
	/**
	 * Wraps getUsertoken so that any exception, such as a failure opening the database, yields
	 * null instead of propagating to the caller.
	 */
	public static String getUsertokenForAcra() {
		String utoken = null;
		try {
			utoken = getUsertoken();
		} catch (Exception e) {
		}
		return utoken;
	}
	
	/**
	 * Unfiltered read of the ut column. Most other user methods use this value as their where key,
	 * so they depend on the row this read returns.
	 */
	public static String getUsertoken() {
		return getHelperUsers().get(sql.globalCol.ut.str, "users", null, null);
	}
	
	/**
	 * Returns null when no blob is stored. Otherwise it decodes the PNG bytes written by
	 * setUserIcon; BitmapFactory also returns null for bytes it cannot decode.
	 */
	public static Bitmap getUserIcon() {
		Bitmap bmp = null;
		byte[] ar = getHelperUsers().getBlob(sql.users.col.icon.str, "users", null, null);
		if (ar!=null)
			bmp = BitmapFactory.decodeByteArray(ar, 0, ar.length);
		return bmp;
	}
	
	/**
	 * Returns null for an empty value or one that fails to parse as JSON; parse errors are
	 * printed.
	 */
	public static JSONObject getUserPtoken() {
		String tmp = getHelperUsers().get(sql.users.col.ptoken.str, "users", null, null);
		
		JSONObject json = null;
		if (util.isStrNotEmpty(tmp)) {
			try {
				json = new JSONObject(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	/// методы для работы в отдельных таблицах
	public static SQLHelper getHelperGLB() {
		// Each getter below passes a fixed table name to get, so every call also rebinds the
		// calling thread to that helper.
		return get("glb");
	}
	public static SQLHelper getHelperCacheUsers() {
		return get("cache_users");
	}
	public static SQLHelper getHelperCacheUser() {
		return get("cache_user");
	}
	public static SQLHelper getHelperCacheGoods() {
		return get("cache_goods");
	}
	public static SQLHelper getHelperCacheBarcodeToToken() {
		return get("cache_barcode_to_token");
	}
	public static SQLHelper getHelperCacheIcons() {
		return get("cache_icons");
	}
	public static SQLHelper getHelperUsers() {
		return get("users");
	}
	public static SQLHelper getHelperCacheAttrs() {
		return get("cache_attrs");
	}
	
	public static SQLHelper getHelperCmdCache() {
		return get("cache_command");
	}
	
	//====== кэширование комманд
	private static final Object 	s_cmdCacheMutex = new Object();
	/**
	 * Set under s_cmdCacheMutex by the first caller of doProcessCmdCache and cleared in its
	 * finally block, so a second concurrent call returns at once instead of replaying the cache
	 * twice.
	 */
	private static boolean 			s_cmdCacheProcessing = false;
	/**
	 * Loads every cached command, ordered by the earliest created time of its UUID group and then
	 * by UUID. Rows sharing a non-empty UUID are merged into the pakkage built for that UUID's
	 * first row. The pakkages are queued on the CMDCACHE pool and the pool is started. Each
	 * pakkage's handler deletes all rows of its UUID once a response arrives, except for
	 * PHOTO_SENDOPEN and PHOTO_SENDBLOCK responses, whose rows stay cached.
	 */
	public static void doProcessCmdCache() {
		boolean doit = false;
		synchronized (s_cmdCacheMutex) {
			if (s_cmdCacheProcessing==false) {
				s_cmdCacheProcessing = true;
				doit = true;
			}
		}
		
		if (doit) {
			controller.pakhandler handler = new controller.pakhandler() {
				@Override
				public void onCompleted(controller.pakkage pak) {
					JSONObject request = pak.getRequest().json;
					JSONObject respond = pak.getResponse();
					logger.d(String.format("++++++++++++++ CACHED CMD RESPOND +++++++++++"), info.DEBUG_CMDCACHE_PRINT_COMPLETED);
					logger.d(String.format("REQUEST: %s", protocol.getActionFromJson(respond)), info.DEBUG_CMDCACHE_PRINT_COMPLETED);
					logger.d(String.format("RESPOND: %s - %s", protocol.getActionFromJson(respond), protocol.getErrorCode(respond)), info.DEBUG_CMDCACHE_PRINT_COMPLETED);
					// The full response is printed only when its error code is not OK.
					if (!protocol.isErrorCodeOk(pak))
						util.printJSON(pak.getResponse(), info.DEBUG_CMDCACHE_PRINT_COMPLETED);
					String UUID = pak.getUUIDstr();
					// Removal is keyed by UUID, so every cached row of the group goes at once.
					if (!protocol.isActionEqual(respond, protocol.actions.PHOTO_SENDOPEN) && !protocol.isActionEqual(respond, protocol.actions.PHOTO_SENDBLOCK)) {
						long c = sqlcontroller.getHelperCmdCache().remove(util.getWhere(sql.cache_command.col.UUID.str, UUID));
						logger.w(String.format("removed %d commands from cache", c), info.DEBUG_CMDCACHE_PRINT_COMPLETED);
					}
				}
			};
			try {
			SQLiteDatabase db = getHelperCmdCache().getWritableDatabase();
			if (db!=null) {
				// Subquery t4 groups rows by UUID and takes each group's minimum created time,
				// aliased with a 1 suffix. Joining it back to t3 gives every row its group's start
				// time, so a UUID's rows stay contiguous and groups replay oldest first. Example:
				// rows (A,5), (B,3), (A,9) give group minima B=3 and A=5, so the order is B, then
				// both A rows.
				String query = "select t3."+sql.cache_command.col.TYPE.str+",t3."+sql.cache_command.col.FLAGS.str+","+
							   "t3."+sql.cache_command.col.CMD.str+", t3."+sql.cache_command.col.UUID.str+","+
							   "t3."+sql.globalCol.created.str+",t4."+sql.globalCol.created.str+"1,"+
							   "t4."+sql.cache_command.col.UUID.str+"1 from "+
							   "cache_command as t3, (SELECT t1."+sql.cache_command.col.UUID.str+" as "+sql.cache_command.col.UUID.str+"1, "+
							   "min(t1."+sql.globalCol.created.str+") as "+sql.globalCol.created.str+"1 from cache_command as t1 "+
							   "group by t1."+sql.cache_command.col.UUID.str+" order by "+sql.globalCol.created.str+"1) as t4 "+
							   "where t3."+sql.cache_command.col.UUID.str+"=t4."+sql.cache_command.col.UUID.str+"1 "+
							   "order by "+sql.globalCol.created.str+"1, "+sql.cache_command.col.UUID.str+";";
				Cursor c = db.rawQuery(query, null);
				if (c!=null) {
					boolean canMove = c.moveToFirst();
					controller.pakkage[] paks = null;
					// The array is sized to the row count and indexed by row position, so slots
					// for merged or unparsable rows stay null and are skipped later.
					if (canMove)
						paks = new controller.pakkage[c.getCount()];
					logger.d(String.format("############## PROCESSING CMD CACHE... %d rows ##############", c.getCount()), info.DEBUG_CMDCACHE_PRINT_CURSOR);
					if (canMove) {
						// protocol.init runs only when at least one cached row exists.
						protocol.init();
					}
					logger.d("++++++++++++++ command cache ++++++++++++++", info.DEBUG_CMDCACHE_PRINT_CURSOR);
					int idx = 0;
					while (canMove) {
						// вытаскиваем команду
						String scmd = util.decodeStr(c.getString(c.getColumnIndex(sql.cache_command.col.CMD.str)));
						JSONObject cmd = null;
						try {
							cmd = new JSONObject(scmd);
						} catch (JSONException e) {
							logger.e(String.format("Cannot parse command as json:"), true);
							logger.e(scmd);
							e.printStackTrace();
						}
						
						if (cmd!=null) {
							// уид
							String UUID = c.getString(c.getColumnIndex(sql.cache_command.col.UUID.str));
							String action = protocol.getActionFromJson(cmd);
							// когда создан
							long created = c.getLong(c.getColumnIndex(sql.globalCol.created.str));
							long now = util.now();
							long age = now-created;
							// флаги
							int flags = c.getInt(c.getColumnIndex(sql.cache_command.col.FLAGS.str));
							boolean appended = false;
							// создаем паклет
							for (int i=0; i<paks.length; i++) {
								controller.pakkage pak = paks[i];
								if (pak!=null) {
									// уид паклета
									String pakUUID = pak.getUUIDstr();
									appended = false;
									if (util.isStrNotEmpty(UUID) && UUID.equals(pakUUID))
										appended = true;
									if (appended) {
										pak.addRequest(cmd);
									}
								}
							}
							if (!appended) {
								// The new pakkage keeps the row's flags, its UUID so the handler
								// can delete the group, its created time as obj0, and has flag 8
								// added.
								paks[idx] = new controller.pakkage(new controller.request(cmd), flags, handler);
								paks[idx].setUUIDstr(UUID);
								paks[idx].setObj0(created);
								paks[idx].addFlag(8);
							}
							logger.d(String.format("#%d: [%s] created %ss ago - %s [%s]", idx, UUID, (float)age/1000.0f, action, appended?"ADDED":"CREATED"), info.DEBUG_CMDCACHE_PRINT_CURSOR);
						}
						canMove = c.moveToNext();
						idx++;
					}
					logger.d("-------------- command cache --------------", info.DEBUG_CMDCACHE_PRINT_CURSOR);
					// добавляем паки и запускаем пул
					if (paks!=null) {
						// с конца
						for (int i=paks.length-1; i>=0; i--) {
							controller.pakkage pak = paks[i];
							if (pak!=null) {
								controller.add(pak, controller.threadPoolPriority.CMDCACHE);
								logger.d(String.format("#%d: added to ctrl: %s", i, pak.getActionStr()), info.DEBUG_CMDCACHE_PRINT_CURSOR);
							}
						}
						
						controller.threadPool pool = controller.get().getThreadPool(controller.threadPoolPriority.CMDCACHE);
						if (pool!=null) {
							pool.createPool();
						}
					}
					logger.d("------------- FINISHED PROCESSING CMD CACHE -------------", info.DEBUG_CMDCACHE_PRINT_CURSOR);
					c.close();
				}
			}
			} finally {
				// Cleared however processing ends.
				synchronized (s_cmdCacheMutex) {
					s_cmdCacheProcessing = false;
				}
			}
		}
	}
	
	/**
	 * Only actions whose cacheIfOffline is set are persisted.
	 */
	public static void cachePakIfNeeded(controller.pakkage pak) {
		if (pak!=null && pak.getAction().cacheIfOffline)
			doCachePak(pak);
	}
	
	/**
	 * Writes one cache_command row per request, each carrying the pakkage's flags and UUID, so
	 * doProcessCmdCache can regroup them. Each row gets its own util.now() time, and replay order
	 * uses the group's minimum time.
	 */
	public static void doCachePak(controller.pakkage pak) {
		if (pak!=null) {
			logger.d(String.format("[%s] caching pakkage", pak.getUUIDstr()), info.DEBUG_CMDCACHE_PRINT_CURSOR);
			controller.request[] reqs = pak.getRequests();
			for (int idx=0; idx<reqs.length; idx++) {
				long now = util.now();
				controller.request r = reqs[idx];
				String json = r.json.toString();
				String action = protocol.getActionFromJson(r.json);
				int flags = pak.getFlags();
				String uuid = pak.getUUIDstr();
				// создаем запись в БД
				ContentValues values = new ContentValues();
				values.put(sql.cache_command.col.CMD.str, util.encodeStr(json));
				values.put(sql.cache_command.col.FLAGS.str, flags);
				values.put(sql.globalCol.created.str, now);
				values.put(sql.cache_command.col.UUID.str, uuid);
				// A null where clause is passed, so each request is added as its own row rather
				// than matched against an existing one.
				getHelperCmdCache().setCV("cache_command", values, null);
				logger.d(String.format(" #%d: caching command: %s", idx, action), info.DEBUG_CMDCACHE_PRINT_CURSOR);
				if (info.DEBUG_CMDCACHE_CACHED_TOAST)
					util.showToast(String.format("Command cached: %s", pak.getActionStr()), Toast.LENGTH_SHORT);
			}
		}
	}
	
	//====== методы общие для кешей
	public static void clearCache() {
		// Drops the five cache tables served by onRequest except cache_user, then forgets every
		// cached helper, including users and glb. The next get for any table therefore builds a
		// new SQLHelper, while existing thread bindings still point to the old helpers.
		getHelperCacheAttrs().dropTable();
		getHelperCacheBarcodeToToken().dropTable();
		getHelperCacheGoods().dropTable();
		getHelperCacheIcons().dropTable();
		getHelperCacheUsers().dropTable();
		synchronized(s_sqlhelpers_mutex) {
			s_helpers.clear();
		}
	}
	
	public static double getCacheSize(util.filesizeUnit unit){
		double size = 0.0;
		// A null unit defaults to megabytes; the byte total of the six database files is converted
		// by util.getSizeInUnit.
		if (unit==null)
			unit = util.filesizeUnit.mb;
		long b = 0;
		b += util.getFileSize(SQLHelper.getDatabaseFilename("cache_users"));
		b += util.getFileSize(SQLHelper.getDatabaseFilename("cache_shops"));
		b += util.getFileSize(SQLHelper.getDatabaseFilename("cache_goods"));
		b += util.getFileSize(SQLHelper.getDatabaseFilename("cache_icons"));
		b += util.getFileSize(SQLHelper.getDatabaseFilename("cache_attrs"));
		b += util.getFileSize(SQLHelper.getDatabaseFilename("cache_barcode_to_token"));
		size = util.getSizeInUnit(b, unit);
		return size;
	}
	
	public static void logout() {
		if (info.isDebug()) {
			util.showToast("LOGGING OUT", Toast.LENGTH_SHORT);
		}
		// Users is dropped first, then the caches; glb, cache_user and cache_command are left as
		// they are.
		getHelperUsers().dropTable();
		clearCache();
	}
	
	//====== работа с кешем с сервера
	private static boolean getIcon(controller.pakkage pak) {
		// Looks up cache_icons by the request's token. A row is served only if its stored updated
		// value is at least pak.getUpdated(true). Example: stored 200 with 150 requested is a hit,
		// while 250 requested is a miss and returns false. On a hit the cached JSON becomes the
		// response and is passed to onCompletedFromCacheInternal.
		JSONObject request = pak.getRequestJson();
		boolean gotit = false;
		if (request!=null) {
			String token = util.toStr(util.getShitFromJsonObj(request, "token"));
			if (util.isStrNotEmpty(token)) {
				// запрос к БД
				String where = util.getWhere(sql.globalCol.token.str, token);
				Cursor c = getHelperCacheIcons().getCursor(null, "cache_icons", where, null);
				int cnt = c.getCount();
				if (cnt > 0)
					gotit = true;
				else 
					gotit = false;
				// проверяем обновление
				if (gotit) {
					if (c.moveToFirst()) {
						long updated = util.getLong(c, sql.globalCol.updated.str);
						gotit = pak.getUpdated(true) <= updated;	
						// если все норм берем данный из кеша
						if (gotit) {
							JSONObject response = util.strToJSON(util.getString(c, sql.globalCol.data.str));
							if (response!=null) {
								pak.setResponse(response, false);
								pak.gotFrom = 1;
								controller.pakhandler.pakjson pj = new controller.pakhandler.pakjson();
								pj.pak = pak;
								pj.json = response;
								protocol.onCompletedFromCacheInternal(pj, null);
							}
						}
					}
				}
				c.close();
				// The counter is increased by the number of matching rows, whether or not they
				// were served.
				logger.autoLogger.incCounter("ICON_GET CACHE", info.DEBUG_CACHE_ICONS, cnt);
			}
		}
		return gotit;
	}
	/**
	 * For EAN requests the code is first translated to a goods token through
	 * cache_barcode_to_token, filled by setGoods. Rows whose blockinfo is any requested name and
	 * whose token matches are assembled into a GOOD_GET response with one blockinfo entry per row.
	 * A request without BLOCKINFO is never served, and a single matching block is enough to return
	 * true.
	 */
	private static boolean getGoods(controller.pakkage pak) {
		JSONObject request = pak.getRequestJson();
		boolean gotit = false;
		if (request!=null) {
			String type = util.toStr(util.getShitFromJsonObj(request, protocol.key.TYPE));
			String code = util.toStr(util.getShitFromJsonObj(request, protocol.key.CODE));
			if (util.isStrNotEmpty(type) && util.isStrNotEmpty(code)) {
				// если тип является ean - делаем запрос на перевод штрих-кода в токен
				if (protocol.isTypeEqual(request, protocol.type.EAN)) {
					String barcode = code;
					String where = util.getWhere(sql.cache_barcode_to_token.col.barcode.str, barcode);
					code = getHelperCacheBarcodeToToken().get(sql.globalCol.token.str, "cache_barcode_to_token", where, null);
				}
				// если есть токен
				if (util.isStrNotEmpty(code)) {
					JSONArray bi = (JSONArray) util.getShitFromJsonObj(request, protocol.key.BLOCKINFO);
					if (bi!=null) {
						int cnt = bi.length();
						String[] blockinfo = new String[cnt];
						for (int i=0; i<cnt; i++) {
							try {
								blockinfo[i] = bi.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// где обновления для данного документа
						String where = util.addWhereAnd(util.getWhereOr(sql.globalCol.blockinfo.str, blockinfo),
								  						util.getWhere(sql.globalCol.token.str, code));
						Cursor c = getHelperCacheGoods().getCursorB(null, "cache_goods", where, null);
						cnt = c.getCount();
						if (cnt>0)
							gotit = true;
						else
							gotit = false;
						// запаковываем все в json
						if (gotit) {
							util.jsonBuilder jb = new util.jsonBuilder();
							jb.putAct(protocol.actions.GOOD_GET);
							jb.putErrorcode(protocol.errorcode.OK);
							boolean can_move = c.moveToFirst();
							while (can_move) {
								String info = util.getString(c, sql.globalCol.blockinfo.str);
								String data = util.getString(c, sql.globalCol.blockdata.str);
								if (util.isStrNotEmpty(info) && util.isStrNotEmpty(data)) {
									// Escapes are replaced before parsing. The data is tried as an
									// object first, then as an array, and a row that is neither is
									// left out of the response.
									data = util.replaceEsc(data);
									JSONObject dataJ = util.strToJSON(data);
									JSONArray dataJA = util.strToJSONArr(data);
									if (dataJ!=null)
										jb.putBlockinfo(info, dataJ);
									else if (dataJA!=null) { 
										jb.putBlockinfo(info, dataJA);
									}
								}
								can_move = c.moveToNext();
							}
							pak.setResponse(jb.getObj(), false);
							pak.gotFrom = 1;
							controller.pakhandler.pakjson pj = new controller.pakhandler.pakjson();
							pj.pak = pak;
							pj.json = jb.getObj();
							protocol.onCompletedFromCacheInternal(pj, null);
						}
						c.close();
						logger.autoLogger.incCounter("GOOD_GET CACHE", info.DEBUG_CACHE_GOODGET, cnt);
					}
				}
			}
		}
		return gotit;
	}
	/**
	 * Serves every cached attribute block, with no filter from the request, as an ATTRLIST_GET
	 * response and also publishes it to sharedStuff. If rows exist but none parse, the completion
	 * callback still fires with pj.json unset, and true is returned.
	 */
	private static boolean getAttrList(controller.pakkage pak) {
		// получаем все аттрибуты из кеша
		SQLHelper attrs_db = getHelperCacheAttrs();
		String where = null;
		Cursor c = attrs_db.getCursor(sql.globalCol.data.str, "cache_attrs", where, null);
		int cnt = c.getCount();
		boolean gotit = false;
		if (cnt>0)
			gotit= true;
		// заполняем JSON данными из курсора
		if (gotit) {
			JSONArray a = new JSONArray();
			boolean canMove = c.moveToFirst();
			if (canMove)
				pak.gotFrom = 1;
			while (canMove) {
				String dataStr = util.getString(c, sql.globalCol.data.str);
				JSONObject json = util.strToJSON(dataStr);
				if (json!=null)
					a.put(json);
				canMove = c.moveToNext();
			}
			// подготавливаем данные для пользователя
			controller.pakhandler.pakjson pj = new controller.pakhandler.pakjson();
			pj.pak = pak;
			if (a.length()>0) {
				util.jsonBuilder jb = new util.jsonBuilder()
					.put(protocol.key.ATTR, a)
					.putAct(protocol.actions.ATTRLIST_GET)
					.putErrorcode(protocol.errorcode.OK);
				pak.setResponse(jb.getObj(), false);
				sharedStuff.setAttrList(jb.getObj());
				pj.json = jb.getObj();
			}
			protocol.onCompletedFromCacheInternal(pj, null);
		}
		
		c.close();
		logger.autoLogger.incCounter("ATTRLIST_GET CACHE", info.DEBUG_CACHE_ATTRLIST, cnt);
		
		return gotit;
	}
	
	/**
	 * Same block assembly as getGoods, but the token is the current user's stored ut value rather
	 * than anything from the request, and rows come from cache_user.
	 */
	private static boolean getProfile(controller.pakkage pak) {
		JSONObject request = pak.getRequestJson();
		boolean gotit = false;
		if (request!=null) {
			String token = getUsertoken();
			if (util.isStrNotEmpty(token)) {
					JSONArray bi = (JSONArray) util.getShitFromJsonObj(request, protocol.key.BLOCKINFO);
					if (bi!=null) {
						int cnt = bi.length();
						String[] blockinfo = new String[cnt];
						for (int i=0; i<cnt; i++) {
							try {
								blockinfo[i] = bi.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						String where = util.addWhereAnd(util.getWhereOr(sql.globalCol.blockinfo.str, blockinfo),
								  						util.getWhere(sql.globalCol.token.str, token));
						Cursor c = getHelperCacheUser().getCursorB(null, "cache_user", where, null);
						cnt = c.getCount();
						if (cnt>0)
							gotit = true;
						else
							gotit = false;
						if (gotit) {
							util.jsonBuilder jb = new util.jsonBuilder();
							jb.putAct(protocol.actions.PROFILE_GET);
							jb.putErrorcode(protocol.errorcode.OK);
							boolean can_move = c.moveToFirst();
							while (can_move) {
								String info = util.getString(c, sql.globalCol.blockinfo.str);
								String data = util.getString(c, sql.globalCol.blockdata.str);
								if (util.isStrNotEmpty(info) && util.isStrNotEmpty(data)) {
									data = util.replaceEsc(data);
									JSONObject dataJ = util.strToJSON(data);
									JSONArray dataJA = util.strToJSONArr(data);
									if (dataJ!=null)
										jb.putBlockinfo(info, dataJ);
									else if (dataJA!=null) { 
										jb.putBlockinfo(info, dataJA);
									}
								}
								can_move = c.moveToNext();
							}
							pak.setResponse(jb.getObj(), false);
							pak.gotFrom = 1;
							controller.pakhandler.pakjson pj = new controller.pakhandler.pakjson();
							pj.pak = pak;
							pj.json = jb.getObj();
							protocol.onCompletedFromCacheInternal(pj, null);
						}
						c.close();
						logger.autoLogger.incCounter("PROFILE_GET CACHE", info.DEBUG_CACHE_PUBPROFILE_GET, cnt);
					}
			}
		}
		return gotit;
	}
	
	/**
	 * Same block assembly as getProfile, keyed by the request's utoken and reading cache_users.
	 */
	private static boolean getPubProfile(controller.pakkage pak) {
		JSONObject request = pak.getRequestJson();
		boolean gotit = false;
		if (request!=null) {
			String utoken = (String) util.getShitFromJsonObj(request, "utoken", String.class, null);
			if (util.isStrNotEmpty(utoken)) {
					JSONArray bi = (JSONArray) util.getShitFromJsonObj(request, protocol.key.BLOCKINFO);
					if (bi!=null) {
						int cnt = bi.length();
						String[] blockinfo = new String[cnt];
						for (int i=0; i<cnt; i++) {
							try {
								blockinfo[i] = bi.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						String where = util.addWhereAnd(util.getWhereOr(sql.globalCol.blockinfo.str, blockinfo),
								  						util.getWhere(sql.globalCol.token.str, utoken));
						Cursor c = getHelperCacheUsers().getCursorB(null, "cache_users", where, null);
						cnt = c.getCount();
						if (cnt>0)
							gotit = true;
						else
							gotit = false;
						if (gotit) {
							util.jsonBuilder jb = new util.jsonBuilder();
							jb.putAct(protocol.actions.PUBPROFILE_GET);
							jb.putErrorcode(protocol.errorcode.OK);
							boolean can_move = c.moveToFirst();
							while (can_move) {
								String info = util.getString(c, sql.globalCol.blockinfo.str);
								String data = util.getString(c, sql.globalCol.blockdata.str);
								if (util.isStrNotEmpty(info) && util.isStrNotEmpty(data)) {
									data = util.replaceEsc(data);
									JSONObject dataJ = util.strToJSON(data);
									JSONArray dataJA = util.strToJSONArr(data);
									if (dataJ!=null)
										jb.putBlockinfo(info, dataJ);
									else if (dataJA!=null) { 
										jb.putBlockinfo(info, dataJA);
									}
								}
								can_move = c.moveToNext();
							}
							pak.setResponse(jb.getObj(), false);
							pak.gotFrom = 1;
							controller.pakhandler.pakjson pj = new controller.pakhandler.pakjson();
							pj.pak = pak;
							pj.json = jb.getObj();
							protocol.onCompletedFromCacheInternal(pj, null);
						}
						c.close();
						logger.autoLogger.incCounter("PUBPROFILE_GET CACHE", info.DEBUG_CACHE_PUBPROFILE_GET, cnt);
					}
			}
		}
		return gotit;
	}
	
	/**
	 * Answers supported actions from the cache and returns true when it did. Pakkages without bit
	 * value 2 in their flags are never looked up, and other actions return false. Being static
	 * synchronized, it shares the class monitor with onResponse, so cache reads do not interleave
	 * with writes made there.
	 */
	public static synchronized boolean onRequest(controller.pakkage pak) {
		boolean processed = false;
		if (pak!=null && util.ifInt(pak.getFlags() & 2)) {
			JSONObject request = pak.getRequestJson();
			if (request!=null) {
				if (protocol.isActionEqual(request, protocol.actions.GOOD_GET)) {
					processed = getGoods(pak);
				}
				else if(protocol.isActionEqual(request, protocol.actions.ICON_GET)) {
					processed = getIcon(pak);
				}
				else if (protocol.isActionEqual(request, protocol.actions.ATTRLIST_GET)) {
					processed = getAttrList(pak);
				}
				else if(protocol.isActionEqual(request, protocol.actions.PUBPROFILE_GET)) {
					processed = getPubProfile(pak);
				}
				else if(protocol.isActionEqual(request, protocol.actions.PROFILE_GET)) {
					processed = getProfile(pak);
				}
			}
		}
		return processed;
	}
	
	//====== сохранение в базу с сервера
	private static void setProfile(controller.pakkage pak) {
		// Replaces the cached profile for the response's common/ut value. It deletes every
		// cache_user row for that token first, so blocks missing from the new response do not
		// linger, then writes one row per blockinfoToCache name whose value is a JSON object or
		// array.
		if (pak!=null) {
			JSONObject response = pak.getResponse();
			if (response!=null) {
				String utoken = (String) util.getShitFromJsonObj(response, "common/ut", String.class, null);
				if (util.isStrNotEmpty(utoken)) {
					SQLHelper helper = getHelperCacheUser();
					long removed = helper.remove(util.getWhere(sql.globalCol.token.str, utoken));
					logger.d(String.format("utoken removed count: %d", removed), info.isDebug());
					// сохраняем данные профиля
					protocol.blockinfoToCache[] biArr = protocol.blockinfoToCache.values();
					long updated = 0l;
					for (protocol.blockinfoToCache bi : biArr) {
						Object data = util.getShitFromJsonObj(response, bi.str);
						if (data != null && ((data instanceof JSONObject) || (data instanceof JSONArray))) {
							String sdata = data.toString();
							ContentValues cv = new ContentValues();
							cv.put(sql.globalCol.token.str, utoken);
							cv.put(sql.globalCol.blockinfo.str, bi.str);
							cv.put(sql.globalCol.blockdata.str, sdata);
							String where = util.getWhereAnd(new String[]{sql.globalCol.token.str, sql.globalCol.blockinfo.str}, new String[]{utoken, bi.str});
							updated += helper.setCV("cache_user", cv, where);
						}
					}
					logger.d(String.format("|PROFILE_GET CACHE|: updated %d rows", updated), info.DEBUG_CACHE);
					logger.autoLogger.incCounter("PROFILE_GET CACHE: SET", info.DEBUG_CACHE_PUBPROFILE_GET);
				}
			}
		}
	}
	private static void setPubProfile(controller.pakkage pak) {
		// Same replacement as setProfile, applied to cache_users for public profiles.
		if (pak!=null) {
			JSONObject response = pak.getResponse();
			if (response!=null) {
				String utoken = (String) util.getShitFromJsonObj(response, "common/ut", String.class, null);
				if (util.isStrNotEmpty(utoken)) {
					SQLHelper helper = getHelperCacheUsers();
					long removed = helper.remove(util.getWhere(sql.globalCol.token.str, utoken));
					logger.d(String.format("utoken removed count: %d", removed), info.isDebug());
					// сохраняем данные профиля
					protocol.blockinfoToCache[] biArr = protocol.blockinfoToCache.values();
					long updated = 0l;
					for (protocol.blockinfoToCache bi : biArr) {
						Object data = util.getShitFromJsonObj(response, bi.str);
						if (data != null && ((data instanceof JSONObject) || (data instanceof JSONArray))) {
							String sdata = data.toString();
							ContentValues cv = new ContentValues();
							cv.put(sql.globalCol.token.str, utoken);
							cv.put(sql.globalCol.blockinfo.str, bi.str);
							cv.put(sql.globalCol.blockdata.str, sdata);
							String where = util.getWhereAnd(new String[]{sql.globalCol.token.str, sql.globalCol.blockinfo.str}, new String[]{utoken, bi.str});
							updated += helper.setCV("cache_users", cv, where);
						}
					}
					logger.d(String.format("|PUBPROFILE_GET CACHE|: updated %d rows", updated), info.DEBUG_CACHE);
					logger.autoLogger.incCounter("PUBPROFILE_GET CACHE: SET", info.DEBUG_CACHE_PUBPROFILE_GET);
				}
			}
		}
	}
	private static void setGoods(controller.pakkage pak) {
		// Records the barcode-to-token mapping used by getGoods, then upserts each block keyed by
		// token and blockinfo, tagged with the current language. Existing blocks are not deleted
		// first, so a block absent from a newer response keeps its older value.
		if (pak!=null) {
			JSONObject response = pak.getResponse();
			if (response!=null) {
				String token = util.toStr(util.getShitFromJsonObj(response, "header/gtoken"));
				Object eanObj = util.getShitFromJsonObj(response, "header/ean");
				// String.valueOf accepts an ean delivered as a JSON number as well as a string, so
				// both map to the same barcode text.
				String ean = eanObj==null?null:String.valueOf(eanObj);
				if (util.isStrNotEmpty(token)) {
					// вносим в БД
					SQLHelper goodsHelper = getHelperCacheGoods();
					SQLHelper bcnt = getHelperCacheBarcodeToToken();
					// переносим соответствие 
					ContentValues cv = new ContentValues();
					cv.put(sql.cache_barcode_to_token.col.barcode.str, ean);
					cv.put(sql.globalCol.token.str, token);
					String where = util.getWhere(sql.cache_barcode_to_token.col.barcode.str, ean);
					bcnt.setCV("cache_barcode_to_token", cv, where);
										
					// вкидываем в БД данные
					protocol.blockinfoToCache[] bi_arr = protocol.blockinfoToCache.values();
					long updated = 0l;
					for (protocol.blockinfoToCache bi : bi_arr) {
						Object data = util.getShitFromJsonObj(response, bi.str);
						if (data!=null && ((data instanceof JSONObject) || (data instanceof JSONArray))) {
							String data_str = data.toString();
							ContentValues cv_b = new ContentValues();
							cv_b.put(sql.globalCol.token.str, token);
							cv_b.put(sql.globalCol.blockinfo.str, bi.str);
							cv_b.put(sql.globalCol.blockdata.str, data_str);
							cv_b.put(sql.globalCol.lang.str, AppGoods.getLang());
							String where_b = util.getWhereAnd(new String[]{sql.globalCol.token.str, sql.globalCol.blockinfo.str}, new String[]{token, bi.str});
							updated += goodsHelper.setCV("cache_goods", cv_b, where_b);
						}
					}
					logger.d(String.format("|GOOD_GET CACHE|: updated %d rows", updated), info.DEBUG_CACHE);
					logger.autoLogger.incCounter("GOOD_GET CACHE: SET", info.DEBUG_CACHE_GOODGET);
				}
			}
		}
	}
	private static void setIcon(controller.pakkage pak) {
		// Writes the whole response under its ptoken id only when no row exists or the response's
		// ptoken date is later than the stored updated value. Example: stored 100 with 100
		// received skips, while 120 received overwrites. getIcon later returns the stored text
		// unchanged.
		if (pak!=null) {
			JSONObject response = pak.getResponse();
			if (response!=null) {
				String key = util.toStr(util.getShitFromJsonObj(response, "ptoken/id"));
				Object keyDataObj = util.getShitFromJsonObj(response, "ptoken/u/$date");
				String skeyData = keyDataObj==null?null:String.valueOf(keyDataObj);
				// A missing date counts as 0; a non-numeric one makes Long.valueOf throw
				// NumberFormatException.
				long keyData = skeyData==null?0l:Long.valueOf(skeyData);
				// проверка, надо ли вносить данные в БД
				boolean needToUpdate = true;
				// запрос к БД
				String where = util.getWhere(sql.globalCol.token.str, key);
				Cursor c = getHelperCacheIcons().getCursor(null, "cache_icons", where, null);
				if (c.getCount()>0) {
					needToUpdate = false;
					// есть данные, проверяем дату обновления
					long updated = -1;
					if (c.moveToFirst()) {
						updated = util.getLong(c, sql.globalCol.updated.str);
					}
					if (keyData>updated) 
						needToUpdate = true;
				}
				c.close();
				// надо ли обновлять
				if (needToUpdate) {
					String data = response.toString();
					ContentValues cv = new ContentValues();
					cv.put(sql.globalCol.token.str, key);
					cv.put(sql.globalCol.updated.str, keyData);
					cv.put(sql.globalCol.data.str, data);
					long updated = getHelperCacheIcons().setCV("cache_icons", cv, where);
					logger.autoLogger.incCounter("ICON_GET CACHE: SET", info.DEBUG_CACHE_ICONS);
					logger.d(String.format("|ICON_GET CACHE|: updated %d rows", updated), info.DEBUG_CACHE);
				}
			}
		}
	}
	private static void setAttrs(controller.pakkage pak) {
		// Upserts one cache_attrs row per attribute type "t". Elements that are not JSON objects
		// or lack a type are skipped, and types absent from the response stay cached.
		if (pak!=null) {
			JSONObject response = pak.getResponse();
			if (response!=null) {
				JSONArray array = (JSONArray) util.getShitFromJsonObj(response, "attr", JSONArray.class, null);
				if (array!=null) {
					long updated = 0l;
					int cnt = array.length();
					for(int i=0; i<cnt; i++) {
						JSONObject attrBlock = null;
						try {
							attrBlock = array.getJSONObject(i);
						} catch (JSONException e) {
						}
						if (attrBlock!=null) {
							String type = (String) util.getShitFromJsonObj(attrBlock, "t", String.class, null);
							if (util.isStrNotEmpty(type)) {
								ContentValues cv = new ContentValues();
								cv.put(sql.globalCol.type.str, type);
								cv.put(sql.globalCol.data.str, attrBlock.toString());
								String where = util.getWhere(sql.globalCol.type.str, type);
								updated += getHelperCacheAttrs().setCV("cache_attrs", cv, where);
							}
						}
					}
					logger.autoLogger.incCounter("ATTRLIST_GET CACHE: SET", info.DEBUG_CACHE_ATTRLIST);
					logger.d(String.format("|ATTRLIST_GET CACHE|: updated %d rows", updated), info.DEBUG_CACHE);
				}
			}
		}
	}
	
	public static synchronized void onResponse(controller.pakkage pak) {
		// Only pakkages with bit value 2 in their flags and an OK error code are cached, and the
		// action is read from the response rather than the request.
		if (pak!=null && util.ifInt(pak.getFlags() & 2)) {
			pak.getRequestJson();
			JSONObject response = pak.getResponse();
			if (protocol.isActionEqual(response, protocol.actions.GOOD_GET) && protocol.isErrorCodeOk(response)) {
				setGoods(pak);
			}
			else if (protocol.isActionEqual(response, protocol.actions.ICON_GET) && protocol.isErrorCodeOk(response)) {
				setIcon(pak);
			}
			else if (protocol.isActionEqual(response, protocol.actions.ATTRLIST_GET) && protocol.isErrorCodeOk(response)) {
				setAttrs(pak);
			}
			else if (protocol.isActionEqual(response, protocol.actions.PUBPROFILE_GET) && protocol.isErrorCodeOk(response)) {
				setPubProfile(pak);
			}
			else if (protocol.isActionEqual(response, protocol.actions.PROFILE_GET) && protocol.isErrorCodeOk(response)) {
				setProfile(pak);
			}
		}
	}
}
