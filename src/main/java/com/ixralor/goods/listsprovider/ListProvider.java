/*
 * Keeps the shopping lists in a local database in step with the server through static state and
 * chained callbacks. setContext must run before the methods that use the context or the wrapper:
 * it builds the two protocol handlers and a DBWrapper keyed by a device UUID kept in shared
 * preferences. A sync asks protocol.getSyncData for changes above the largest stored U2. HDR saves
 * each page through SaveFromHostTask, which also writes "upd" rows for the user's own lists whose
 * U2 moved, and doExtraUpdate then fetches those lists page by page through ExtendedHDR and
 * SaveTask. When no "upd" row is left, local changes go out in batches through SendToHost, the
 * lock is cleared and the visible fragment is refreshed.
 */
package com.ixralor.goods.listsprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.ixralor.goods.ActivityShowcase;
import com.ixralor.goods.R;
import com.ixralor.goods.controller;
import com.ixralor.goods.fragmentBarLists;
import com.ixralor.goods.fragmentBarLists_Content;
import com.ixralor.goods.info;
import com.ixralor.goods.logger;
import com.ixralor.goods.protocol;
import com.ixralor.goods.sqlcontroller;
import com.ixralor.goods.util;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListProvider {
	
	/**
	 * Receives the answer to the main sync request; its pages continue in SaveFromHostTask.
	 */
	private static HDR m_hdr; // global handler
	/**
	 * Receives the answers to per-list requests made from "upd" rows; its pages continue in
	 * SaveTask.
	 */
	private static ExtendedHDR m_extHDR; // for all updates but the first one 
	private static Context m_ctx;
	
	/**
	 * Database access for the current device UUID; refreshDB replaces it whenever the context is
	 * set or the database is dropped.
	 */
	private static DBWrapper wrapper;
	/**
	 * Cached device UUID; null means getUID must read it again from preferences or create a new
	 * one.
	 */
	public static String TUUID;
	
	private static final String KEY_UUID = "uuid";
	private final static String KEY_USYNC = "key_usync";
	public static String KEY_TIMESTAMP = "key_timestamp";
	
	/**
	 * Quiet period in milliseconds that TaskUserActive waits with no user activity before starting
	 * a sync.
	 */
	private static final int WAIT_TIME_FOR_UPDATE = 1000;
	
	/**
	 * Set by dropDB so running save tasks stop before their next database write and skip their
	 * follow-up request; cleared when a new sync or a local write starts.
	 */
	public static boolean killAllTasks;
	private static boolean requested_for_update;
	/**
	 * Whether the finished sync should refresh the visible fragment; doUpdate sets it from its
	 * argument.
	 */
	private static boolean isGuiUpdate = true;
	/**
	 * True from the start of doUpdate until the sync chain clears it in doExtraUpdate,
	 * updateGuiIfPossible or ExtendedHDR.
	 */
	public static boolean isLocked = false;
	
	// currently shown list 
	private static String currentShownListIdl;
	public static WeakReference<Fragment> visibleFragment;
	public static WeakReference<ActivityShowcase> showCase;
	/**
	 * True when the database reported no U2 at the start of the sync; while it is set, lists the
	 * server marks deleted are not removed locally and no alert is shown.
	 */
	private static boolean zerroUpdate;
	
	/**
	 * Starts a sync unless the protocol is in dry-run mode; a sync that does not come from the UI
	 * also needs an active network. Either way the update is started with GUI refresh on.
	 */
	public static void sendRequestToUpdate(boolean isFromUi) {
		if (!protocol.isDryRun()) {
			if (isFromUi || isNetworkAvailable()) {
				doSendRequestToUpdate(true);
			}
		}
	}
	
	/**
	 * Clears the stop flag left by dropDB so the save tasks of this sync are allowed to write.
	 */
	public static void doSendRequestToUpdate(boolean isFromUi) {
		killAllTasks = false;
		doUpdate(isFromUi);
	}
	
	private static void doUpdate(boolean isFromUi) {
		isGuiUpdate = isFromUi;
		isLocked = true;
		saveTimeStamp();
		// The largest stored U2 is the point from which the server sends changes; "0" comes back
		// when there is none, which marks a first full download.
		String maxU2InDB = ListProvider.getMaxU2InDB();
		if (maxU2InDB.equals("0")) {
			zerroUpdate = true;
		} else {
			zerroUpdate = false;
		}
		logger.d(String.format("456545321 456545321 456545321 456545321 456545321 456545321 456545321 456545321 456545321 456545321 "), info.isDebug());
		sendRequestToUpdate(maxU2InDB);
	}
	
	public static boolean isContainedInStoredListsByToken(String gToken) {
		return wrapper.isContainedInStoredListsByToken(gToken);
	}
	
	/**
	 * Builds one new "lb" list entry for list idl and stores it through putObject, which also
	 * schedules a push. A key that passes the EAN check is also kept under "ean" and typed "e";
	 * any other key is typed "g". On a JSONException nothing is stored.
	 */
	public static void addListItemFromGoodProfileByLbIdAndIdl(String idl, String key, String value,
			JSONObject gToken, String g_grpid) {
		JSONObject islist = new JSONObject();
		try {
			islist.put("ut_l", sqlcontroller.getUsertoken());
			islist.put("idl", idl);
			islist.put("modified", 1);
			
			JSONObject lb = new JSONObject();
			if (util.barcodeChecker.checkEan(key)) {
				lb.put("ean", key);
				lb.put("t", "e");// e -> ean 
			} else {
				lb.put("t", "g"); // g-> good
			}
			
			
			lb.put("id", key);
			lb.put("n", value);
			if (g_grpid != null) {
				lb.put("grpid", g_grpid);
			}
			if (gToken != null) {
				lb.put("ptoken", gToken);
			}
			islist.put("obj", lb);
			// A fresh upper-case random UUID, so each call adds a new entry even for a good
			// already on the list.
			String _id = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
			islist.put("id", _id);
			islist.put("d", false);
			islist.put("t", "lb");
			// Creation and update time share one value, in the units of getTimeStamp.
			long ts = ListProvider.getTimeStamp();
			islist.put("u", ts);
			islist.put("c", ts);
			islist.put("st", 0); // new element added from goodinfo
			islist.put("techcnt", 1000);
			JSONArray arrToStore = new JSONArray();
			arrToStore.put(islist);
			ListProvider.putObject(arrToStore);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void buyListItemFromGoodProfileByLbId(String id) {
		wrapper.buyListItemFromGoodProfileByLbId(id);
	}
	
	/**
	 * Records the local wall-clock time when a sync is requested, not when it finishes, for
	 * getStoredSyncTime to return.
	 */
	private static void saveTimeStamp () {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy    HH:mm:ss");
		String timeStamp = sdf.format(calendar.getTime());
		setPreferencesWithKeyAndValue(KEY_TIMESTAMP, String.valueOf(timeStamp));
	}
	
	public static void setPreferencesWithKeyAndValue(final String key, final String value) {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(m_ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	/** 
	 * 
	 * Returns to view actual listheader where good token contains in seektokens array
	 * @param gToken
	 * @return JSONArray 
	 * */
	public static JSONArray getHeadersByGoodToken(String gToken) {
		return wrapper.getHeadersByGoodToken(gToken);
	}

	public static JSONArray getListHeaderWithCheckOfGoodByToken(String gToken) {
		return wrapper.getListHeaderWithCheckOfGoodByToken(gToken);
	}
	
	/**
	 * Returns the string saved by saveTimeStamp, or null before the first sync request.
	 */
	public static String getStoredSyncTime() {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(m_ctx);
		return preferences.getString(KEY_TIMESTAMP, null);
	}
	
	public static void setReferenceToVisibleFragment(Fragment fragment) {
		visibleFragment = new WeakReference<Fragment> (fragment);
	}
	
	/**
	 * Also records which list the fragment shows, so a server deletion of that list can alert the
	 * user.
	 */
	public static void setReferenceToVisibleFragment(Fragment fragment, String idl) {
		visibleFragment = new WeakReference<Fragment> (fragment);
		currentShownListIdl = idl;
	}
	
	public static void setReferenceToShowCase(ActivityShowcase activity) {
		showCase = new WeakReference<ActivityShowcase>(activity);
	}
	
	/**
	 * Ends the lock and, for syncs started from the UI, asks the still-attached list or
	 * list-content fragment to redraw; a collected or detached fragment is skipped.
	 */
	private static void updateGuiIfPossible() {
		isLocked = false;
		if (isGuiUpdate && visibleFragment !=null) {
			Fragment fragment = visibleFragment.get();
			if (fragment != null && fragment.isAdded()) {
				if (fragment instanceof fragmentBarLists) {
					((fragmentBarLists)fragment).updateGuiOnSync();
				} else if (fragment instanceof fragmentBarLists_Content) {
					((fragmentBarLists_Content)fragment).updateGuiOnSync();
				}
			}
		}

	}
	
	private static TaskUserActive mUserTask;
	private static boolean user_active;
	/**
	 * Called on user activity to make TaskUserActive wait another quiet period before syncing.
	 */
	public static void userWasDetected() {
		user_active = true;
	}
	
	/**
	 * Starts the debounce task only if none is running, so a burst of local writes leads to one
	 * sync.
	 */
	private static void markForRequest() {
		requested_for_update = true;
		if (mUserTask == null || mUserTask.getStatus() == AsyncTask.Status.FINISHED) {
			mUserTask = new TaskUserActive();
			util.executeAsyncTask(mUserTask, new String[] { null });
		}
	}
	
	/**
	 * Sleeps in steps of WAIT_TIME_FOR_UPDATE until one whole step passes with no user activity,
	 * then starts a non-UI sync on the main thread. For example, activity reported during the
	 * first and second seconds delays the sync until about three seconds.
	 */
	private static class TaskUserActive extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... args) {
			while (true) {
				try {
					logger.w(String.format("ASYNC SLEEPING..."), true);
					Thread.sleep(WAIT_TIME_FOR_UPDATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The flag is cleared before sleeping again, so only activity after this check
				// extends the wait.
				if (user_active) {
					user_active = false;
					continue;
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			doSendRequestToUpdate(false);
		}
	}
	
	public static JSONArray getSearchResults(String search) {
		return wrapper.getSearchResults(search);
	}
	
	/**
	 * Returns a random 32-character hex id derived from a new UUID.
	 */
	public static String getHashedID() {
		return getHashedID(UUID.randomUUID().toString());
	}
	
	/**
	 * MD5 of the string's bytes in the platform charset, as lower-case hex; returns null if MD5 is
	 * unavailable. The same input always gives the same id.
	 */
	public static String getHashedID(final String id) {
	    try {

	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

	        digest.update(id.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++)
	            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Передает в обработку данные с сервера или от интерфейса, слияние происходит посредством таблицы updates
	 * или просто сохранением в listsprovider
	 * @param objectToStore данные для сохранения 
	 * */
	public static void putObject(JSONArray objectToStore) {
		// Every local write schedules a push at least one second later through the debounce task.
		// A local write is stored even when a drop of the database stopped the sync tasks.
		killAllTasks = false;
		markForRequest();
		wrapper.putArrayToDB(objectToStore);
	}
	
	/**
	 *  Обращение к протоколу для отправки обновления списков
	 * @param maxU2
	 * */
	private static void sendRequestToUpdate(String maxU2) {
		// maxU2 must be a decimal long; getMaxU2InDB ensures this by returning "0" instead of
		// null.
		long l = Long.parseLong(maxU2);
		protocol.getSyncData(m_hdr, ListProvider.getUID(), l, zerroUpdate);
	}
	
	/**
	 *  Устанавливает обработчик для протокола и обновляет таблицы базы
	 * @param ctx
	 * */
	public static void setContext(Context ctx) {
		// The context and the wrapper start out null, so this must run before any method that
		// reads them.
		m_hdr = new HDR();
		m_extHDR = new ExtendedHDR();
		ListProvider.refreshDB(ctx);
	}
	
	/**
	 * Обновляет DAO-класс таблиц для работы с БД <br> 
	 * Сбрасывает закешированный UUID и заново читает его из настроек
	 * @param ctx
	 * */
	private static void refreshDB(Context ctx) {
		// Clearing the cache forces getUID to re-read preferences, which after dropDB hold no
		// UUID, so a new one is generated and the new wrapper uses it.
		TUUID = null;
		m_ctx = ctx;
		String uid = ListProvider.getUID();
		wrapper = new DBWrapper(m_ctx, uid);
	}
	
	/**
	 *  Удаляет все таблицы и обновляет с новым UUID
	 * */
	public static void dropDB() {
		// Stops running save tasks before the tables go, so they do not write into the new
		// database.
		killAllTasks = true;
		wrapper.dropOldDataBase();
		// A null value removes the key from SharedPreferences.
		setPreferencesWithKeyAndValue(KEY_UUID, null);
		refreshDB(m_ctx);
	}
	
	/**
	 * Prüft ob ein Netwerkverbindung verfügbar ist.
	 * @return Boolean Verbundenheit
	 */
	public static boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
	
	/**
	 * Получение максимального U2 или ноля из таблицы исходящих запросов
	 * @return max U2 
	 */
	private static String getMaxU2InDB() {
		// A missing U2 becomes "0", which doUpdate treats as a first sync.
		Long lasCountLong = wrapper.getMaxU2();
		return lasCountLong != null ? String.valueOf(lasCountLong) : "0";
	}
	
	/**
	 * Milliseconds times 1000, so 1500 ms gives 1500000; all "u" and "c" values written locally
	 * use this scale.
	 */
	public static long getTimeStamp() {
		return System.currentTimeMillis() * 1000;
	}
	
	/**
	 * Writes the pair on a background task, so getObjectFromBundle called right after may still
	 * see the old value.
	 */
	public static void putObjectToBundle(final String key, final String value) {
		String[] arr = { key, value };
		util.executeAsyncTask(new BundleTask(), arr);
	}
	
	public static String getObjectFromBundle(String key) {
		return wrapper.getObjectByValue(key);
	}
	
	private static String generateUID() {
		TUUID = UUID.randomUUID().toString();
		setPreferencesWithKeyAndValue(KEY_UUID, TUUID);
		return TUUID;
	}
	
	public static JSONArray getListsJSONArray() {
		return wrapper.getListArray(m_ctx);
	}
	
	/**
	 * A null list id gives an empty array without touching the database.
	 */
	public static JSONArray getLBArray(String blIdl) {
		if (blIdl != null) {
			return wrapper.getLBArray(blIdl);
		}
		return new JSONArray();
	}
	
	public static JSONArray getShops() {
		return wrapper.getShops();
	}
	
	public static JSONArray getLBArray_sortedByName(String blIdl) {
		if (blIdl != null) {
			return wrapper.getLBArray_sortedByName(blIdl);
		}
		return new JSONArray();
	}
	
	public static JSONArray getLGArray() {
		return wrapper.getLGArray();
	}
	
	/**
	 * Returns the first matching row, or null when there is none.
	 */
	public static JSONObject getLbById(String lbId) {
		JSONArray result = wrapper.getLbById(lbId);
		if (result != null && result.length() > 0) {
			return result.optJSONObject(0);
		} else {
			return null;
		}
	}
	
	public static JSONArray getFriends() {
		return wrapper.getFriends();
	}
	
	/** 
	 * Get a unic token of client device
	 * @return uuid
	 * */
	public static String getUID() {
		// The UUID is read from preferences once and cached; if it is absent, a new one is created
		// and stored.
		if (TUUID == null) {
			TUUID = PreferenceManager.getDefaultSharedPreferences(m_ctx)
					.getString(KEY_UUID, null);
		}
		return TUUID != null ? TUUID : generateUID();
	}

	/** 
	 * Точка входа для JSON массива с сервера <br>
	 * Вызывается на UI потоке
	 * */
	private static void saveIncomingJsonArray(JSONArray array, boolean moredata) {
		// Saving runs on a background task; the next step of the sync chain starts from its
		// onPostExecute.
		util.executeAsyncTask(new SaveFromHostTask(moredata), array);
	}
	
	public static boolean isValidList(String idl) {
		return wrapper.isValidList(idl);
	}
	
	public static JSONArray getLuArrayByIdl(String idl) {
		return wrapper.getLuArrayByIdl(idl);
	}
	
	/**
	 * Marks the list entry with the given id as deleted and queues it for sync
	 * @param lbId - local id of the object
	 */
	public static void removeLuWithListId(String lbId) {
		// Deletion is a soft one: the first row found gets d=true, modified=1 and a new "u", and
		// putObject stores it and schedules a push. With no row nothing happens.
		JSONArray arr = wrapper.getLuById(lbId);
		if (arr != null && arr.length() > 0) {
			JSONObject lu = arr.optJSONObject(0);
			try {
				lu.put("d", true);
				lu.put("modified", 1); // for correct save to back
				long timeStamp = getTimeStamp();
				lu.put("u", timeStamp);
				JSONArray a = new JSONArray();
				a.put(lu);
				putObject(a);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Collects local changes newer than the stored usync in the background, then on the main
	 * thread sends them in batches of 50 while a network is available; offline, nothing is sent.
	 */
	private static class SendToHost extends AsyncTask<String, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... arg0) {
			logger.i(String.format("SENDING TO HOST..."), true);
			requested_for_update = false;
			String usync = ListProvider.getObjectFromBundle(KEY_USYNC);
			if (usync == null) {
				usync = "0";
			}
			// The bundle value usync is the server's last sync mark; "0" asks for every pending
			// change.
			return wrapper.getForUpdate(usync);
		}
		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			JSONArray arrayToSend = new JSONArray();
			if (isNetworkAvailable()) {
				int shift = 50; // batch size
				int size = result.length();
				int moredata = 1;
				int count = 0;
				for (int i = 0; i < size; i++) {
					try {
						JSONObject obj = result.optJSONObject(i);
						// For "lu" rows the value util.getShitFromJsonObj returns for "u_str/ut"
						// is copied to a top-level "ut", and "u_str" is dropped, since put with
						// null removes a key.
						String type = (String) util.getShitFromJsonObj(obj, "t", String.class, null);
						if (type != null && type.equals("lu")) { 
							String s1 = (String) util.getShitFromJsonObj(obj, "u_str/ut", String.class, null);
							obj.put("u_str", null);
							obj.put("ut", s1);
						}
						arrayToSend.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
					count++;
					// A full batch goes out at once, and moredata is 0 only when it also ends the
					// result. With 120 rows the sends are 50 (1), 50 (1), then 20 (0) after the
					// loop; with 100 rows the second batch ends at the last row and carries 0, and
					// no tail is sent.
					if (count == shift) {
						if (i == size - 1) {
							moredata = 0;
						}
						protocol.sendSyncData(new SendSync(), arrayToSend, ListProvider.getUID(), moredata);
						arrayToSend = new JSONArray();
						count = 0;
					}
				}
				// Sends the remainder of a partial last batch, or the rows gathered before a
				// JSONException stopped the loop.
				if (count != 0) {
					protocol.sendSyncData(new SendSync(), arrayToSend, ListProvider.getUID(), 0);
				}
			}
		}
	}

	/**
	 * Handles a push reply: stores the new usync and, in the background, deletes all rows whose id
	 * or list id is named in "bl_idl".
	 */
	private static class SendSync extends controller.pakhandler {
		@Override
		protected void onCompleted(controller.pakkage pak) {
			JSONObject response = pak.getResponse();
			super.onCompleted(pak);
			Long usync = (Long) util.getShitFromJsonObj(response, "usync", Long.class, null);
			if (usync != null) {
				ListProvider.putObjectToBundle(KEY_USYNC, String.valueOf(usync));
			}
			JSONArray array = 
					(JSONArray) util.getShitFromJsonObj(response, "bl_idl", JSONArray.class, null);
			
			if (array != null && array.length() > 0) {
				util.executeAsyncTask(new RemoveOnSendTask(), array);
			}
		}
	}
	
	private static class RemoveOnSendTask extends AsyncTask<JSONArray, Void, Void> {
		
		@Override
		protected Void doInBackground(JSONArray... args) {
			JSONArray arr = args[0];
			int size = arr.length();
			String id;
			for (int i = 0; i < size; i++) {
				id = arr.optString(i);
				// Both calls run, so the list itself and every row that belongs to it are removed.
				wrapper.deleteAllRowsById(id);
				wrapper.deleteAllRowsByIdl(id);
			}
			return null;
		}
	}
	
	/**
	 * Writes one key/value pair to the bundle table off the main thread; args must hold the key,
	 * then the value.
	 */
	private static class BundleTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			String key = args[0];
			String value = args[1];
			wrapper.putObjectToBundleTable(key, value);
			return null;
		}
	}
	
	/**
	 * On a sync reply, stores usync, then hands the "data" array and the "moredata" flag (false if
	 * absent) to SaveFromHostTask.
	 */
	private static class HDR extends controller.pakhandler {
		
		@Override
		protected void onCompleted(controller.pakkage pak) {
			super.onCompleted(pak);
			if (protocol.isActionEqual(pak, protocol.actions.RECV_SYNC_DATA)) {
				// 1) грузим в List провайдер
				JSONObject response = pak.getResponse();
				Long usync = (Long) util.getShitFromJsonObj(response, "usync", Long.class, null);
				if (usync != null) {
					ListProvider.putObjectToBundle(KEY_USYNC, String.valueOf(usync));
				}
			    boolean moredata = (Boolean) util.getShitFromJsonObj(response, "moredata", Boolean.class, false);
			    JSONArray array = (JSONArray) util.getShitFromJsonObj(response, "data", JSONArray.class, null);
			    ListProvider.saveIncomingJsonArray(array, moredata);
			}
		}
	}
	
	/**
	 * Continues the chain after the main sync. While an "upd" row remains, it asks the server for
	 * that list's changes from the row's "c" up to its "u" via m_extHDR; when none remains, it
	 * unlocks, pushes local changes and refreshes the GUI. If the row has no "idl", no request is
	 * made and the lock stays set.
	 */
	private static void doExtraUpdate() {
		JSONObject object = getUpdateRequest();
		if (object != null) {
			String mIdl = (String) util.getShitFromJsonObj(object, "idl", String.class, null);
			long maxU2 = (Long)util.getShitFromJsonObj(object, "c", Long.class, 0L);
			long limitU = (Long)util.getShitFromJsonObj(object, "u", Long.class, 0L);
			if (mIdl != null) {
				protocol.getExtraSyncData(m_extHDR, ListProvider.getUID(), mIdl, maxU2, limitU);
			}
		} else {
			isLocked = false;
			util.executeAsyncTask(new SendToHost(), new String[] { null });
			updateGuiIfPossible();
		}
	}
	
	/**
	 * Получить первый элемент из updates (обновляемые, а не добавляемы или удаляемые списки)
	 * @return JSONObject updates{}
	 */
	private static JSONObject getUpdateRequest() {
		// Only the first pending "upd" row is used, so lists are caught up one at a time.
		JSONArray JSresult = wrapper.getUPDRequests();
		if (JSresult.length() > 0) {
			return JSresult.optJSONObject(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Handles a per-list reply: a "data" page is saved by SaveTask, while a reply without data
	 * marks the current "upd" row done and moves to the next one, unlocking when none is left.
	 */
	private static class ExtendedHDR extends controller.pakhandler {
		@Override
		protected void onCompleted(controller.pakkage pak) {
			super.onCompleted(pak);
			if (protocol.isActionEqual(pak, protocol.actions.RECV_SYNC_DATA)) {
				// 1) грузим в List провайдер
				JSONObject response = pak.getResponse();
				Long usync = (Long) util.getShitFromJsonObj(response, "usync", Long.class, null);
				if (usync != null) {
					ListProvider.putObjectToBundle(KEY_USYNC, String.valueOf(usync));
				}
				boolean moredata = (Boolean) util.getShitFromJsonObj(response, "moredata", Boolean.class, false);
				JSONArray array = 
						(JSONArray) util.getShitFromJsonObj(response, "data", JSONArray.class, null);
	    
				if (array != null) {
					util.executeAsyncTask(new SaveTask(moredata), array);
				} else {
					JSONObject object = getUpdateRequest();
					if (object != null) {
						try {
							object.put("d", true);
							wrapper.putJSONIntoDataBase(object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						doExtraUpdate();
					} else {
						isLocked = false;
					}
				}
			}
		}
	}
	
	/**
	 * Saves one per-list page, then moves the current "upd" row's "c" to the list's new largest
	 * child U2, and marks the row done once that reaches the row's "u" or the server reports no
	 * more data.
	 */
	private static class SaveTask extends AsyncTask<JSONArray, Void, JSONObject> {
		private boolean moredata;
		
		public SaveTask(boolean moredata) {
			this.moredata = moredata;
		}
		
		@Override
		protected JSONObject doInBackground(JSONArray... args) {
			JSONArray array = args[0];
			wrapper.putArrayToDB(array);
			JSONObject result = getUpdateRequest();
			if (result != null) { 
				String mIdl = (String) util.getShitFromJsonObj(result, "idl", String.class, null);
				
				// object to check if limit is achieved
				Long limitU2 = wrapper.getMaxU2OnChildTaskUpdate(mIdl);
				
				long uParent = (Long)util.getShitFromJsonObj(result, "u", Long.class, 0L);
				try {
					JSONArray arr = new JSONArray();
					// Example: a row with c=5 and u=9 whose page brings children up to U2 7 is
					// stored with c=7, and the next request asks for 7 to 9.
					result.put("c", limitU2);
					arr.put(result);
					// Checked before each write, so a database drop in the meantime does not
					// receive rows of the old sync.
					if (killAllTasks) return null;
					wrapper.putArrayToDB(arr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (limitU2 == uParent) {
					moredata = false;
				}
				if (!moredata) {
					try {
						JSONArray arr = new JSONArray();
						result.put("d", true);
						arr.put(result);
						if (killAllTasks) return null;
						wrapper.putArrayToDB(arr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);
			// After a drop, the chain ends here without a new request.
			if (killAllTasks) return;
			String mIdl = (String) util.getShitFromJsonObj(result, "idl", String.class, null);
			long uParent = (Long)util.getShitFromJsonObj(result, "u", Long.class, 0L);
			long limitU2 = (Long)util.getShitFromJsonObj(result, "c", Long.class, 0L);
			// More pages are requested from the new "c" up to the parent "u", and the answer goes
			// to m_extHDR.
			if (moredata) {
				protocol.getExtraSyncData(m_extHDR, ListProvider.getUID(), mIdl, limitU2, uParent);
			} else {
				doExtraUpdate();
			}
		}

	}
	
	/**
	 * Saves one page of the main sync. For each list of this user ("lu" with "self") it compares
	 * the server's U2 with the local one and, when they differ, writes an "upd" row that
	 * doExtraUpdate later works through.
	 */
	private static class SaveFromHostTask extends AsyncTask<JSONArray, Void, Void> {
		
		private boolean more;
		
		public SaveFromHostTask(boolean more) {
			this.more = more;
		}

		@Override
		protected Void doInBackground(JSONArray... args) {
			// moredata - если что грузим еще апдейт, а это - следюущую выборку в синк э
			JSONArray result = args[0];
			if (result != null) {
				int l = result.length();
				for (int i = 0; i < l; i++) {
					JSONObject o = result.optJSONObject(i);
					String t = (String) util.getShitFromJsonObj(o, "t", String.class, null);
					boolean s = (Boolean) util.getShitFromJsonObj(o, "self", Boolean.class, false);
					if (t.equals("lu") && s) {
						
						// object to check if limit is achieved
						long lastU2 = 0l;
						
						long u2 = (Long)util.getShitFromJsonObj(o, "u2", Long.class, 0L);
						String idl = (String) util.getShitFromJsonObj(o, "idl", String.class, null);
						boolean d = (Boolean) util.getShitFromJsonObj(o, "d", Boolean.class, false);
						
						// A list deleted on the server gets -1, so no "upd" row is made for it.
						if (d) {
							lastU2 = -1l;
						} else {
							// For a live list, the local U2 comes from the first row the wrapper
							// returns, unless that row is deleted; otherwise it stays 0, which
							// asks for everything up to u2.
							JSONArray childLu = wrapper.getRemovedLuListByIdl(idl);
							if (childLu.length() != 0) {
								JSONObject jsChildTuple = childLu.optJSONObject(0);
								if (jsChildTuple != null) {
									boolean _d = (Boolean) util.getShitFromJsonObj(jsChildTuple, "d", Boolean.class, false);
									if (!_d) {
										lastU2 = (Long)util.getShitFromJsonObj(jsChildTuple, "u2", Long.class, 0L);
									}
								}
							}
						}
						// Example: local U2 5 and server U2 9 give an "upd" row with c=5 and u=9.
						if (lastU2 != -1 && lastU2 != u2) {
							JSONObject up = new JSONObject();
							try {
								// The id is the MD5 of idl plus "UPDATE", so each list always maps
								// to the same "upd" row id.
								up.put("id", getHashedID(idl+"UPDATE"));
								up.put("c", lastU2);
								up.put("u", u2);
								up.put("idl", idl);
								up.put("d", false);
								up.put("t", "upd"); // update request up -> upd
								if (killAllTasks) return null;
								wrapper.putJSONIntoDataBase(up);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						// On a first sync (zerroUpdate), deleted lists are not removed and no
						// alert is shown.
						if (d && !zerroUpdate) {
							wrapper.deleteAllRowsById(idl);
							wrapper.deleteAllRowsByIdl(idl);
							// After a short pause on the main thread, if the content fragment
							// still shows this list, the user is told it was removed and the GUI
							// is refreshed.
							util.executeOnMainThread( new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}								
									
									if (showCase != null && !zerroUpdate) {
										if (visibleFragment !=null) {
											Fragment fragment = visibleFragment.get();
											if ((fragment instanceof fragmentBarLists_Content) && currentShownListIdl != null && 
													fragment != null
													&& fragment.isAdded()) {
												if (currentShownListIdl.equals(idl)) {
													final ActivityShowcase act = showCase.get();
													String message = m_ctx.getString(R.string.shAllertListRemoved);
													util.showToast_Custom(act, message, R.string.icon_unhappy);
													updateGuiIfPossible();
												}
											}
										}
									}
								}
							});
						}
					}
					if (killAllTasks) return null;
					// Every object of the page, deleted lists included, is stored as received.
					wrapper.putJSONIntoDataBase(o);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (killAllTasks) return;
			// More pages of the main sync are requested from the new largest U2; otherwise the
			// per-list catch-up begins.
			if (more) {
				sendRequestToUpdate(getMaxU2InDB());
			} else {
				doExtraUpdate();
			}
		}
	}
}
