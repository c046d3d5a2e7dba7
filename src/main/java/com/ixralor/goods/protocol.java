/*
 * Builds the JSON requests the app sends to its server and carries them over a raw socket or over
 * HTTP. Each builder calls req, which adds "action" and the stored ktoken, then pak, which wraps
 * the JSON in a controller.pakkage and adds the cache flag for the actions in CACHED; send then
 * queues it with controller.add. When a pak runs, exchange writes its requests in order, records
 * each reply on the pak, and posts status messages to the pak's handler. It finishes through
 * onCompletedInternal, which hands network replies to sqlcontroller. The ktoken is static state
 * shared by all builders: init loads it from sqlcontroller, setKtoken replaces it, and isDryRun is
 * true while it is empty.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ixralor.goods.controller.threadPoolPriority.*;

/**
 * The app server's protocol: requests are JSON objects carrying "action" (and "ktoken" once logged
 * in). On the socket each request is one line of JSON text ended by '\n' and the server answers
 * each with one line; in HTTP mode each request is POSTed as plain JSON and the body is the reply.
 */
public class protocol
{
	/**
	 * Endpoint for HTTP mode; postHttp passes it through AppGoods.localUrl before opening a
	 * connection to it.
	 */
	static final String HTTP_URL = "https://api.example/data/app.php";
	static final int COMMENT_STRING_MIN_LENGTH = 3;
	/**
	 * Milliseconds, used for both connect and read waits on the socket and on HTTP; a read that
	 * outlasts it throws SocketTimeoutException, which exchange reports as PAKKAGE_ERROR_TIMEOUT.
	 */
	private static final int SOCKET_TIMEOUT = 30000;
	/**
	 * Counts characters of Base64 text per PHOTO_SENDBLOCK, not file bytes: one full block of
	 * 32768 characters carries 32768 / 4 * 3 = 24576 bytes of the file.
	 */
	private static final int PHOTO_BLOCK = 32768;
	/**
	 * Block names that getGood and getGoodBullfish ask for; arr turns them into the JSON array
	 * sent under "blockinfo".
	 */
	private static final String[] BI_GOOD = {"header", "rate", "feedback", "price", "mainprice", "attr", "photosv2", "actions", "tags", "grp"};
	/**
	 * The full user block list, sent by the getProfile and getPubProfile overloads that take no
	 * blockinfo array.
	 */
	private static final String[] BI_USER = {"common", "private", "contacts", "notifications", "privacy", "rate", "relations", "want", "favor", "badges", "stats_short", "admin"};
	
	/**
	 * Added to every request built by req while non-empty; init fills it from sqlcontroller only
	 * when it is still empty.
	 */
	private static String s_ktoken = null;
	private static String s_desk = null;
	
	/**
	 * Each constant carries its wire name, a thread-pool priority and a cacheIfOffline flag, all
	 * fixed in the constructor.
	 */
	public enum actions
	{
		INIT_STATUS(HIGH, false), AUTH(HIGH, false), REGISTER(HIGH, false), RETRIEVE_PASSWORD(HIGH, false),
		GOOD_GET(HIGH, false), ICON_GET(LOW, false), ATTRLIST_GET(MED, false), SET_ATTR(MED, true),
		SEARCH_ATTR(MED, false), SEARCH_GOOD(MED, false), PROIZ_GET(MED, false), CONTRA_GET(MED, false),
		PRICE_SET(MED, true), EGAIS_GET(MED, false), COMPLAIN(MED, true), RATE(MED, true), FEEDBACK(MED, true),
		FB_REMOVE(MED, true), SET_FAV(MED, true), SET_WISHED(MED, true), HISTORY_GET(MED, false),
		PROFILE_GET(MED, false), PUBPROFILE_GET(MED, false), PROFILE_SET(MED, true), VALUES_SET(MED, true),
		CHANGE_RELATION(MED, true), FIND_RELATION(MED, false), SUGGEST_FRIENDS(MED, false), SOC_USERS(MED, false),
		PHOTO_SENDOPEN(MED, true), PHOTO_SENDBLOCK(MED, true), PHOTO_SENDCLOSE(MED, true), PHOTO_REMOVE(MED, true),
		RECV_SYNC_DATA(LOW, false), SEND_SYNC_DATA(LOW, true), ERRORLOG(LOW, true);
		
		/**
		 * The action's wire name, e.g. RETRIEVE_PASSWORD becomes "retrieve_password"; Locale.ROOT
		 * keeps the lowercasing the same whatever the device language is.
		 */
		public final String str = name().toLowerCase(Locale.ROOT);
		final controller.threadPoolPriority prio;
		final boolean cacheIfOffline;
		
		actions(controller.threadPoolPriority p, boolean c)
		{
			prio = p;
			cacheIfOffline = c;
		}
	}
	
	/**
	 * Actions whose paks get FLAG_CACHE in pak(). Paks built directly with FLAGS_DEFAULT, as in
	 * sendPhoto and getPhotoPak, skip this check, so the full-size ICON_GET is not flagged.
	 */
	private static final EnumSet<actions> CACHED = EnumSet.of(actions.GOOD_GET, actions.ICON_GET, actions.ATTRLIST_GET, actions.PROFILE_GET, actions.PUBPROFILE_GET);
	
	/**
	 * JSON field names. Most use the lowercased constant name; GP and TW pass their own string
	 * through the second constructor.
	 */
	public enum key
	{
		ACTION, ADDRESS, ATTR, BDATE, BIRTHDAY, BLOCKINFO, C, CNT_M, CNT_P, CODE, CONTACTS, CONTRA, COORDINATES, CUR, D,
		DESC, DESK, EMAIL, ERRORCODE, ERRORMESSAGE, FACEBOOK, FAVOR, FB_ID, FB_STR, FBT, FILTER, FNAME, FQ, FQ_KEY,
		/**
		 * GP is sent as "gplus", not "gp"; TW likewise as "twitter". socialRemove relies on these
		 * strings.
		 */
		FQ_SECRET, FRIENDS, FRIENDSEVENTS, FULLNAME, GENDER, GENERATED, GEO, GEO_LAT, GEO_LONG, GP("gplus"), GT, GTOKEN,
		ID, KTOKEN, LANG, LINKEDEVENTS, LOC, MAINRATE, N, NAME, NICKNAME, NN, PHONE, PHOTO, PRICE_EXP, PRIO, PRIVATE, PT,
		PTOKEN, PUR, R, REGS, SCAN, SEARCH, SELF, T, TOKEN, TW("twitter"), TWIT_ID, TWIT_SECRET, TYPE, U, UT, V, VK, VK_ID,
		CNT, CONT, DATA, DEL, EAN, GEORECT, IDX, LIMIT, LNAME, MOREDATA, NOLIMIT, NOTIFICATIONS, NOUPDATE, OBJS, OFFSET,
		PASS, PR, PRIVACY, Q, RATE, REASON, REF, REGID, RELATION, SCANTIME, U2, UID, UTOKEN, WANT;
		
		public final String str;
		
		key()
		{
			str = name().toLowerCase(Locale.ROOT);
		}
		
		key(String s)
		{
			str = s;
		}
	}
	
	/**
	 * Values of the reply's "errorcode" field; isErrorCodeOk compares against OK.str, which is
	 * "ok".
	 */
	enum errorcode
	{
		OK, BADKTOKEN, ERRORDB, DUPEMAIL, NOEMAILPASSWORD, NOFQ, NOEMAIL, NOFACEBOOK, NOGPLUS, NOTWITTER, NOVK, BADEMAIL, NOTREADY, REMOVED;
		
		final String str = name().toLowerCase(Locale.ROOT);
	}
	
	enum attrType
	{
		NAME, DESC, PROIZ, VENDOR, AUTHOR, PUBLISHER, CONTRA, TAG, ENER, EXPR, VOL, WEIGHT, COPIES, PAGES, ALC, BINDING, YEAR, CERT, CONS;
		
		/**
		 * Lowercased name, matched by getAttrByStr and isAttrTypeEqual and sent by setAttr as the
		 * attribute type.
		 */
		final String str = name().toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Sent with name(), so in upper case, unlike the lowercase enums; isTypeEqual compares with
	 * name() to match.
	 */
	enum type { ATTR, ATTRLIST, CONTRA, EAN, FB, GOOD, GTOKEN, PHOTO, PRICE, PUBPROFILE }
	enum socialid { NONE, EMAIL, FB, FQ, GOOGLE, TWITTER, VK }
	enum gender { MALE, FEMALE, UNKNOWN }
	enum complainReason { CLOSED, DOESNT_EXIST, INCONS, MISLOCATED, CENSURE }
	enum historyFilter { relations, pubrelations, userprice }
	enum phototype { good, user, contra, attrlist }
	enum searchLogType { geoname, geoaddr }
	enum uriType { INT, WEB, ANDROID_APP }
	enum pushaction {}
	
	enum notificationTarget
	{
		all, friends_attr, friends_fb, friends_photo, friends_rate, friends_scan, friends_favor, friends_pur, goods_attr,
		goods_fb, goods_photo, goods_rate, goods_scan, goods_favor, goods_pur, invite_notif, invite_email, linked_fb, linked_rate
	}
	
	enum notificationSettingType
	{
		OFF, NOTIFY, NOTIFY_EMAIL;
		
		/**
		 * The ordinal is what gets sent: OFF 0, NOTIFY 1, NOTIFY_EMAIL 2, so reordering the
		 * constants changes the values setNotifFriend sends.
		 */
		final int code = ordinal();
	}
	
	enum blockinfo
	{
		COMMON, GRP, NOTIFICATIONS;
		
		final String str = name().toLowerCase(Locale.ROOT);
	}
	
	enum blockinfoToCache
	{
		HEADER, ATTR, PHOTOSV2, TAGS, GRP, COMMON, PRIVATE, CONTACTS, NOTIFICATIONS, PRIVACY, BADGES, STATS_SHORT;
		
		final String str = name().toLowerCase(Locale.ROOT);
	}
	
	enum privacy
	{
		PUBLIC, PRIVATE;
		
		final String str = name().toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Short path segments: ATTRIBUTES is "at" and TAGS is "tg", used as the first segment of app
	 * links.
	 */
	enum uriAction
	{
		ATTRIBUTES("at"), TAGS("tg");
		
		final String str;
		
		uriAction(String s)
		{
			str = s;
		}
	}
	
	/**
	 * Keeps nothing from its arguments; the transport methods take the pak and address as
	 * parameters of their own.
	 */
	protocol(controller.worker master, controller.pakkage pak)
	{
	}
	
	//====== transport
	JSONObject sendPackageAndGetResponse(InetSocketAddress addr, controller.pakkage pak, Object x)
	{
		// Sends every request of the pak on one connection; the Object parameter is not read.
		return exchange(addr, pak, pak.getRequests());
	}
	
	JSONObject sendStrAndGetResponse(InetSocketAddress addr, controller.pakkage pak, controller.request req, Object x, boolean b)
	{
		// Wraps the single request in a one-element array, so its reply becomes the pak's only
		// response through setResponse; the Object and boolean parameters are not read.
		return exchange(addr, pak, new controller.request[]{req});
	}
	
	JSONObject getPhoto(InetSocketAddress addr, controller.pakkage pak, Object x)
	{
		// Takes the same path as sendPackageAndGetResponse.
		return exchange(addr, pak, pak.getRequests());
	}
	
	/**
	 * Sends the requests one by one on one connection, one reply each. A reply that is not OK
	 * before the last request ends the pak with that reply. Returns null when nothing came back.
	 */
	private JSONObject exchange(InetSocketAddress addr, controller.pakkage pak, controller.request[] reqs)
	{
		// Holds the most recent reply; after the loop this is what the completion message carries
		// and what the method returns.
		JSONObject res = null;
		// A null socket selects HTTP mode for every step below, so the null checks on s decide the
		// transport.
		Socket s = info.isHttpProto() ? null : new Socket();
		
		// The pak is marked as started and PAKKAGE_SENDING is posted before any connection
		// attempt, so the handler hears of the send even when connecting fails.
		pak.onExecStart();
		post(pak.hdr, controller.pakstatus.PAKKAGE_SENDING, pak, null, 0, 0);
		
		try
		{
			BufferedReader in = null;
			OutputStream out = null;
			
			if(null != s)
			{
				// Connect and read both wait at most SOCKET_TIMEOUT; a connect that times out also
				// ends in the SocketTimeoutException branch.
				s.connect(addr, SOCKET_TIMEOUT);
				s.setSoTimeout(SOCKET_TIMEOUT);
				in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				out = s.getOutputStream();
			}
			
			for(int i = 0; i < reqs.length; i++)
			{
				// JSONObject.toString without indentation yields one line, and JSON escapes
				// newlines inside strings, so the '\n' written below is a reliable end-of-request
				// marker.
				String str = reqs[i].json.toString();
				logger.d(String.format("[%s] >> %s", pak.getUUIDstr(), str), info.DEBUG_SOCKET_CHAT);
				
				if(null != s)
				{
					// The server answers each line with one line, so readLine takes exactly the
					// reply to this request before the next one is written.
					out.write((str + "\n").getBytes("UTF-8"));
					out.flush();
					str = in.readLine();
				}
				else
				{
					str = postHttp(str);
				}
				
				// Only the socket path can yield null, when the server closes before replying; the
				// EOFException lands in the general catch and posts PAKKAGE_ERROR. An empty HTTP
				// body instead fails in the JSONObject constructor with the same result.
				if(null == str)
				{
					throw new EOFException("no reply");
				}
				
				logger.d(String.format("[%s] << %s", pak.getUUIDstr(), str), info.DEBUG_SOCKET_CHAT);
				res = new JSONObject(str);
				
				// The first reply replaces whatever response the pak held, and later replies are
				// appended, so the pak ends with one response per request actually answered.
				if(0 == i)
				{
					pak.setResponse(res, true);
				}
				else
				{
					pak.addResponse(res, true);
				}
				
				// Only replies to requests that are not the last are checked. Example: in a
				// five-request photo upload whose open reply is not "ok", the loop stops after one
				// request and the pak completes with that error reply; the last reply's code is
				// left for the handler.
				if(i + 1 < reqs.length)
				{
					if(!isErrorCodeOk(res))
					{
						break;
					}
					
					// arg1 is the number of requests answered and arg2 the total, e.g. 2 and 5
					// after the second of five.
					post(pak.hdr, controller.pakstatus.PAKKAGE_PROGRESSES, pak, null, i + 1, reqs.length);
				}
			}
			
			// Completion runs after a normal end and after an early break alike, so the handler
			// always gets PAKKAGE_COMPLETED with the last reply read.
			controller.pakhandler.pakjson pj = new controller.pakhandler.pakjson();
			pj.pak = pak;
			pj.json = res;
			onCompletedInternal(pj, pak.hdr, controller.pakkage.GOTFROM_NETWORK, false);
		}
		catch(SocketTimeoutException e)
		{
			// The caught timeout may come from connect or from a read; either way the pak is
			// marked PAKKAGE_ERROR_TIMEOUT.
			res = null;
			post(pak.hdr, controller.pakstatus.PAKKAGE_ERROR_TIMEOUT, pak, null, 0, 0);
		}
		catch(ConnectException e)
		{
			// A refused connection returns null without setting a status or posting a message.
			res = null;
		}
		catch(Exception e)
		{
			logger.e(String.format("[%s] exchange failed: %s", pak.getUUIDstr(), e));
			res = null;
			post(pak.hdr, controller.pakstatus.PAKKAGE_ERROR, pak, null, 0, 0);
		}
		finally
		{
			try
			{
				// Closing in finally covers every exit from the try; an error on close is ignored
				// so it cannot replace the result.
				if(null != s) s.close();
			}
			catch(Exception e) {}
		}
		
		return res;
	}
	
	private static String postHttp(String body) throws Exception
	{
		// Opens a new connection for each request, so in HTTP mode the requests of one pak share
		// no connection.
		HttpURLConnection c = (HttpURLConnection) new URL(AppGoods.localUrl(HTTP_URL)).openConnection();
		
		try
		{
			c.setConnectTimeout(SOCKET_TIMEOUT);
			c.setReadTimeout(SOCKET_TIMEOUT);
			// Turning on output makes HttpURLConnection send the request as a POST once the body
			// is written.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			c.getOutputStream().write(body.getBytes("UTF-8"));
			
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			// readLine drops the line breaks and the pieces are joined directly; JSON cannot hold
			// a raw newline inside a string, so a multi-line JSON body still parses.
			for(String l = in.readLine(); null != l; l = in.readLine())
			{
				sb.append(l);
			}
			
			return sb.toString();
		}
		finally
		{
			// Runs whether the exchange succeeded or threw, so each HTTP request releases its
			// connection.
			c.disconnect();
		}
	}
	
	private static void post(controller.pakhandler hdr, controller.pakstatus st, controller.pakkage pak, Object obj, int arg1, int arg2)
	{
		// The status is stored on the pak even when there is no handler to tell.
		pak.setStatus(st);
		
		if(null != hdr)
		{
			// The message code is the status ordinal; the payload is obj when given (the pakjson
			// on completion) and the pak otherwise.
			hdr.sendMessage(hdr.obtainMessage(st.ordinal(), arg1, arg2, null != obj ? obj : pak));
		}
	}
	
	static void onCompletedInternal(controller.pakhandler.pakjson pj, controller.pakhandler hdr, int gotFrom, boolean noCache)
	{
		// gotFrom is set before onExecEnd and before the cache and message steps, so each of them
		// sees where the reply came from.
		pj.pak.gotFrom = gotFrom;
		pj.pak.onExecEnd();
		
		// Only network replies reach sqlcontroller.onResponse, and only when noCache is false;
		// exchange always passes false.
		if(!noCache && controller.pakkage.GOTFROM_NETWORK == gotFrom)
		{
			sqlcontroller.onResponse(pj.pak);
		}
		
		post(hdr, controller.pakstatus.PAKKAGE_COMPLETED, pj.pak, pj, 0, 0);
	}
	
	static void onCompletedFromCacheInternal(controller.pakhandler.pakjson pj, Object x)
	{
		// A reply taken from the cache skips onExecEnd and sqlcontroller and only posts
		// PAKKAGE_COMPLETED.
		post(pj.pak.hdr, controller.pakstatus.PAKKAGE_COMPLETED, pj.pak, pj, 0, 0);
	}
	
	static void onRefusedInternal(controller.pakkage pak, Object x)
	{
		post(pak.hdr, controller.pakstatus.PAKKAGE_ERROR_REFUSED, pak, null, 0, 0);
	}
	
	static void onCanceledInternal(controller.pakkage pak, Object x)
	{
		// The pak is told first, then the handler gets PAKKAGE_CANCELED.
		pak.onExecCancel();
		post(pak.hdr, controller.pakstatus.PAKKAGE_CANCELED, pak, null, 0, 0);
	}
	
	/**
	 * True when the icon asked for is newer than the one the cache answered with.
	 */
	static boolean isUpdateGreater(controller.pakkage pak)
	{
		// The pak's updated time comes from the ptoken's "u/$date" in getIconPakFromPtoken; a
		// cached reply lacking "ptoken/u/$date" counts as 0, so any positive time wins.
		return pak.getUpdated(true) > util.getLongFromJsonObj(pak.getResponseCache(), "ptoken/u/$date", 0);
	}
	
	//====== state
	static boolean init()
	{
		// Reads the stored token only when none is held, so a token set earlier by setKtoken is
		// kept; the method returns true in every case.
		if(!util.isStrNotEmpty(s_ktoken))
		{
			s_ktoken = sqlcontroller.getKToken();
		}
		
		return true;
	}
	
	public static boolean isDryRun()
	{
		// True while no ktoken is held; requests built in that state carry no "ktoken".
		return !util.isStrNotEmpty(s_ktoken);
	}
	
	static void setKtoken(String ktoken)
	{
		s_ktoken = ktoken;
	}
	
	static String getKToken()
	{
		return s_ktoken;
	}
	
	static void setDesk(String desk)
	{
		s_desk = desk;
	}
	
	//====== reading replies
	public static actions getActionByStr(String str)
	{
		// Linear search over the wire names; an unknown or null string gives null.
		for(actions a : actions.values())
		{
			if(a.str.equals(str))
			{
				return a;
			}
		}
		
		return null;
	}
	
	static String getActionFromJson(JSONObject json)
	{
		// The null default means a missing "action" field reads as null rather than as an empty
		// string.
		return null == json ? null : json.optString(key.ACTION.str, null);
	}
	
	static boolean isActionEqual(JSONObject json, actions a)
	{
		return a.str.equals(getActionFromJson(json));
	}
	
	public static boolean isActionEqual(controller.pakkage pak, actions a)
	{
		JSONObject json = pak.getResponse();
		// Before a reply arrives the request JSON is checked instead, so the same test works on
		// pending and answered paks.
		return isActionEqual(null != json ? json : pak.getRequestJson(), a);
	}
	
	static String getErrorCode(JSONObject json)
	{
		return null == json ? null : json.optString(key.ERRORCODE.str, null);
	}
	
	static boolean isErrorCodeOk(JSONObject json)
	{
		// Calling equals on the constant's string makes a null JSON or a missing "errorcode" read
		// as not OK instead of throwing.
		return errorcode.OK.str.equals(getErrorCode(json));
	}
	
	static boolean isErrorCodeOk(controller.pakkage pak)
	{
		return isErrorCodeOk(pak.getResponse());
	}
	
	static boolean isErrorCodeEqual(controller.pakkage pak, errorcode e)
	{
		return e.str.equals(getErrorCode(pak.getResponse()));
	}
	
	static String getFieldFromJson(JSONObject json, key k)
	{
		return util.getStrFromJsonObj(json, k.str, null);
	}
	
	static attrType getAttrByStr(String str)
	{
		for(attrType t : attrType.values())
		{
			if(t.str.equals(str))
			{
				return t;
			}
		}
		
		return null;
	}
	
	static boolean isAttrTypeEqual(String str, attrType t)
	{
		return t.str.equals(str);
	}
	
	static boolean isTypeEqual(JSONObject request, type t)
	{
		// Compared with name(), matching how the builders send "type" as t.name().
		return t.name().equals(util.getStrFromJsonObj(request, key.TYPE.str, null));
	}
	
	static String getLangStr(String lang)
	{
		// The language name is shown in the device's default locale, e.g. "de" gives "German" on
		// an English device; null gives an empty string.
		return null == lang ? "" : new Locale(lang).getDisplayLanguage();
	}
	
	//====== links: kginternal://<action>/<id> inside the app, http://app.example/<action>/<id> on the web
	private static Uri uri(uriType t, String path)
	{
		// Picks one of three prefixes by link type and appends the path unchanged; any type other
		// than INT and WEB takes the third prefix.
		return Uri.parse((uriType.INT == t ? "kginternal://" : uriType.WEB == t ? "http://app.example/" : "android-app://com.ixralor.goods/http/app.example/") + path);
	}
	
	static Uri getUriProduct(String lang, String gtoken, uriType t)
	{
		// The language segment is lowercased and left out when null: lang "RU" with token "abc"
		// gives path "gi/ru/abc", and null lang gives "gi/abc".
		return uri(t, "gi/" + (null == lang ? "" : lang.toLowerCase(Locale.ROOT) + "/") + gtoken);
	}
	
	static Uri getUriManufacturerProfile(String id, uriType t)
	{
		return uri(t, uriAction.ATTRIBUTES.str + "/" + id);
	}
	
	static Uri getUriShopProfile(String token, uriType t)
	{
		return uri(t, "sh/" + token);
	}
	
	static Uri getUriPubProfile(String ut, uriType t)
	{
		return uri(t, "pb/" + ut);
	}
	
	static Uri getUriProfileEdit(uriType t)
	{
		return uri(t, "pe");
	}
	
	static String getUriAction(fragmentSearch.searchType st)
	{
		switch(st)
		{
		case good:
			return "gi";
		case friends:
			return "pb";
		case shops:
			return "sh";
		case tag:
			return uriAction.TAGS.str;
		// Every searchType constant not listed above maps to the attributes segment.
		default:
			return uriAction.ATTRIBUTES.str;
		}
	}
	
	static String getUriActionByString(String t)
	{
		// These two strings are handled before valueOf, which would not turn them into the wanted
		// segments.
		if("user".equals(t)) return "pb";
		if("attr".equals(t)) return uriAction.ATTRIBUTES.str;
		
		try
		{
			// valueOf throws for an unknown name or null; the catch turns either case into a null
			// result.
			return getUriAction(fragmentSearch.searchType.valueOf(t));
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	//====== forming and queueing requests
	private static JSONObject req(actions a, Object... kv)
	{
		// putAct writes the action; the ktoken is added only when held, so login and registration
		// requests sent before a token exists go without it.
		util.jsonBuilder jb = new util.jsonBuilder().putAct(a);
		
		if(util.isStrNotEmpty(s_ktoken))
		{
			jb.put(key.KTOKEN, s_ktoken);
		}
		
		// kv alternates key and value; each even position must be a key constant, and an
		// odd-length list fails on the missing value.
		for(int i = 0; i < kv.length; i += 2)
		{
			jb.put((key) kv[i], kv[i + 1]);
		}
		
		return jb.getObj();
	}
	
	private static controller.pakkage pak(JSONObject json, controller.pakhandler hdr, controller.pakdep dep)
	{
		int flags = controller.pakkage.FLAGS_DEFAULT;
		
		// An unknown action maps to null, and EnumSet.contains(null) is false, so such a pak
		// simply gets no cache flag.
		if(CACHED.contains(getActionByStr(getActionFromJson(json))))
		{
			flags |= controller.pakkage.FLAG_CACHE;
		}
		
		return new controller.pakkage(json, flags, hdr, dep);
	}
	
	private static controller.pakkage send(controller.pakhandler hdr, controller.pakdep dep, JSONObject json)
	{
		// Returns the queued pak so a caller such as initStatus can keep track of it.
		controller.pakkage p = pak(json, hdr, dep);
		controller.add(p);
		return p;
	}
	
	private static JSONArray arr(String[] strs)
	{
		return new JSONArray(Arrays.asList(strs));
	}
	
	private static JSONArray arr(blockinfo[] bi)
	{
		JSONArray a = new JSONArray();
		for(blockinfo b : bi)
		{
			a.put(b.str);
		}
		
		return a;
	}
	
	private static JSONObject geo(Location l)
	{
		// GeoJSON order puts longitude before latitude; a null location yields a null value for
		// the field.
		return null == l ? null : new util.jsonBuilder().put(key.TYPE, "Point").put(key.COORDINATES, new JSONArray(Arrays.asList(l.getLongitude(), l.getLatitude()))).getObj();
	}
	
	//====== goods, attributes, shops
	static void getGood(controller.pakdep dep, String token, type t, boolean noUpdate, long scanTimeMs, String lang, controller.pakhandler hdr, FragmentAttachable.referrer ref, boolean debug)
	{
		// Built with pak() instead of send() so the debug flag is set before controller.add queues
		// it.
		controller.pakkage p = pak(req(actions.GOOD_GET, key.TYPE, t.name(), key.CODE, token, key.BLOCKINFO, arr(BI_GOOD), key.LANG, lang,
				key.NOUPDATE, noUpdate, key.SCANTIME, scanTimeMs, key.REF, ref), hdr, dep);
		p.setDbg(debug);
		controller.add(p);
	}
	
	static void getGoodBullfish(controller.pakdep dep, controller.pakhandler hdr)
	{
		// The type here is the literal "bullfish", not a type constant, and no code is sent.
		send(hdr, dep, req(actions.GOOD_GET, key.TYPE, "bullfish", key.BLOCKINFO, arr(BI_GOOD)));
	}
	
	static void getGoodHeader(String ean, controller.pakhandler hdr)
	{
		send(hdr, null, req(actions.GOOD_GET, key.TYPE, type.EAN.name(), key.CODE, ean, key.BLOCKINFO, arr(new String[]{"header"})));
	}
	
	static void getGoodPrices(controller.pakdep dep, String gtoken, controller.pakhandler hdr, Location loc, JSONObject geoRect, FragmentAttachable.referrer ref)
	{
		// getGoodPrices and getShops both ask for the "priceall" block; this one adds the
		// location, the map rectangle and the referrer, and getShops adds paging and nolimit
		// instead.
		send(hdr, dep, req(actions.GOOD_GET, key.TYPE, type.GTOKEN.name(), key.CODE, gtoken, key.BLOCKINFO, arr(new String[]{"priceall"}),
				key.GEO, geo(loc), key.GEORECT, geoRect, key.REF, ref));
	}
	
	static void getShops(controller.pakdep dep, String gtoken, controller.pakhandler hdr, int offset, Location loc, boolean noLimit)
	{
		send(hdr, dep, req(actions.GOOD_GET, key.TYPE, type.GTOKEN.name(), key.CODE, gtoken, key.BLOCKINFO, arr(new String[]{"priceall"}),
				key.OFFSET, offset, key.GEO, geo(loc), key.NOLIMIT, noLimit));
	}
	
	static void getGallery(controller.pakdep dep, String gtoken, controller.pakhandler hdr, int offset)
	{
		send(hdr, dep, req(actions.GOOD_GET, key.TYPE, type.GTOKEN.name(), key.CODE, gtoken, key.BLOCKINFO, arr(new String[]{"gallery"}), key.OFFSET, offset));
	}
	
	static void getAttrList(controller.pakhandler hdr, FragmentAttachable.referrer ref)
	{
		send(hdr, null, req(actions.ATTRLIST_GET, key.REF, ref));
	}
	
	static void setAttr(controller.pakhandler hdr, String gtoken, String lang, container.attribute attr)
	{
		// The attribute's values go as a JSON array, or null when it has none.
		send(hdr, null, req(actions.SET_ATTR, key.GTOKEN, gtoken, key.LANG, lang, key.T, attr.getType().str,
				key.CONT, null == attr.getValues() ? null : new JSONArray(Arrays.asList(attr.getValues()))));
	}
	
	static void delAttr(String attrId, String gtoken, String attrType, controller.pakhandler hdr)
	{
		// A deletion is a SET_ATTR carrying the attribute's id and "del" true.
		send(hdr, null, req(actions.SET_ATTR, key.ID, attrId, key.GTOKEN, gtoken, key.T, attrType, key.DEL, true));
	}
	
	static void setAndCreateNewTagForGood(controller.pakhandler hdr, String searchType, String gtoken, String value)
	{
		send(hdr, null, req(actions.SET_ATTR, key.T, searchType, key.GTOKEN, gtoken, key.N, value, key.GENERATED, true));
	}
	
	static void searchAttr(controller.pakhandler hdr, fragmentSearch.searchType st, String query, int limit, int offset, Object x)
	{
		// Good searches use SEARCH_GOOD and every other type SEARCH_ATTR, while "t" always carries
		// the search type's name.
		send(hdr, null, req(fragmentSearch.searchType.good == st ? actions.SEARCH_GOOD : actions.SEARCH_ATTR, key.T, st.name(),
				key.Q, query, key.LIMIT, limit, key.OFFSET, offset));
	}
	
	static void getTag(controller.pakdep dep, String token, controller.pakhandler hdr, String lang, int offset, FragmentAttachable.referrer ref)
	{
		send(hdr, dep, req(actions.PROIZ_GET, key.TOKEN, token, key.LANG, lang, key.OFFSET, offset, key.REF, ref));
	}
	
	static void getTagContra(controller.pakdep dep, String token, controller.pakhandler hdr, String lang, int offset, FragmentAttachable.referrer ref)
	{
		send(hdr, dep, req(actions.CONTRA_GET, key.TOKEN, token, key.LANG, lang, key.OFFSET, offset, key.REF, ref));
	}
	
	static void getTagsGoods(controller.pakdep dep, String token, controller.pakhandler hdr, String lang, int offset)
	{
		send(hdr, dep, req(actions.PROIZ_GET, key.TOKEN, token, key.LANG, lang, key.OFFSET, offset, key.BLOCKINFO, arr(new String[]{"goods"})));
	}
	
	static void setNewShop(controller.pakhandler hdr, JSONObject shop)
	{
		// A new shop is sent as a CONTRA_GET carrying the shop object under "contra".
		send(hdr, null, req(actions.CONTRA_GET, key.CONTRA, shop));
	}
	
	static void complain(String id, type t, complainReason reason, controller.pakhandler hdr)
	{
		send(hdr, null, req(actions.COMPLAIN, key.ID, id, key.TYPE, t.name(), key.REASON, null == reason ? null : reason.name()));
	}
	
	static void complainShop(String token, complainReason reason, controller.pakhandler hdr)
	{
		// A shop complaint is a complaint of type CONTRA with the shop token as id.
		complain(token, type.CONTRA, reason, hdr);
	}
	
	static void setPriceAndShop(controller.pakhandler hdr, String gtoken, JSONObject price, JSONObject fq, JSONObject geo)
	{
		// Two ways to name the shop: this variant sends an FQ object, and setPriceAndShop_local
		// sends a shop token under "token".
		send(hdr, null, req(actions.PRICE_SET, key.GTOKEN, gtoken, key.PR, price, key.FQ, fq, key.GEO, geo));
	}
	
	static void setPriceAndShop_local(controller.pakhandler hdr, String gtoken, String shopToken, JSONObject price, JSONObject geo)
	{
		send(hdr, null, req(actions.PRICE_SET, key.GTOKEN, gtoken, key.TOKEN, shopToken, key.PR, price, key.GEO, geo));
	}
	
	static void egaisGet(controller.pakhandler hdr, String egaisToken)
	{
		send(hdr, null, req(actions.EGAIS_GET, key.TOKEN, egaisToken));
	}
	
	//====== photos and icons
	/**
	 * The file is read and split when the pak runs (formSendPhoto).
	 */
	static void sendPhoto(controller.pakhandler hdr, String token, boolean isEan, String filePath, phototype pt)
	{
		// The JSON here carries only the token; the upload's inputs are stored in datastr1, obj1,
		// datastr2 and obj0, in the order of formSendPhoto's parameters.
		controller.request r = new controller.request(req(actions.PHOTO_SENDOPEN, key.TOKEN, token), controller.cmdtype.CMD_SENDPHOTO);
		r.datastr1 = token;
		r.obj1 = isEan;
		r.datastr2 = filePath;
		r.obj0 = pt;
		// Queued with default flags and no dependency, so no cache flag applies to the upload.
		controller.add(new controller.pakkage(r, controller.pakkage.FLAGS_DEFAULT, hdr));
	}
	
	/**
	 * One PHOTO_SENDOPEN, one PHOTO_SENDBLOCK per Base64 block of the file, one PHOTO_SENDCLOSE,
	 * tied together by a new upload id.
	 */
	static JSONObject[] formSendPhoto(String token, Boolean isEan, String filePath, phototype pt)
	{
		// Stays empty when the file cannot be read, which makes the upload zero blocks long.
		String data = "";
		
		try
		{
			File f = new File(filePath);
			// The whole file is held in memory, and its Base64 text is about a third larger again.
			byte[] b = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			// Each read fills from offset n; the loop ends when the buffer is full or read returns
			// -1 at end of file.
			for(int n = 0, r = 0; n < b.length && 0 <= (r = in.read(b, n, b.length - n)); n += r) {}
			in.close();
			// NO_WRAP keeps line breaks out of the text, so block boundaries fall at exact
			// character counts.
			data = Base64.encodeToString(b, Base64.NO_WRAP);
		}
		catch(Exception e)
		{
			logger.e(String.format("cannot read photo %s: %s", filePath, e));
		}
		
		// Rounds up: 70000 characters give (70000 + 32767) / 32768 = 3 blocks, and the array has 3
		// + 2 = 5 entries. Empty data gives 0 blocks, leaving only the open and close requests.
		int cnt = (data.length() + PHOTO_BLOCK - 1) / PHOTO_BLOCK;
		// A random id ties the open, block and close requests of this upload together.
		String id = UUID.randomUUID().toString();
		JSONObject[] jsons = new JSONObject[cnt + 2];
		
		jsons[0] = req(actions.PHOTO_SENDOPEN, key.ID, id, key.TOKEN, token, key.EAN, isEan, key.T, pt.name(), key.CNT, cnt);
		for(int i = 0; i < cnt; i++)
		{
			// The last block is cut at the data length: with 70000 characters, block 2 spans 65536
			// to 70000.
			jsons[i + 1] = req(actions.PHOTO_SENDBLOCK, key.ID, id, key.IDX, i, key.DATA, data.substring(i * PHOTO_BLOCK, Math.min(data.length(), (i + 1) * PHOTO_BLOCK)));
		}
		// The close request is always last, after every block.
		jsons[cnt + 1] = req(actions.PHOTO_SENDCLOSE, key.ID, id);
		
		return jsons;
	}
	
	static controller.pakkage formRemovePhoto(controller.pakhandler hdr, String token)
	{
		// Returned without being queued, so the caller decides when to add it.
		return pak(req(actions.PHOTO_REMOVE, key.TOKEN, token), hdr, null);
	}
	
	/**
	 * The full-size photo; not cached, so the thumbnail cache cannot answer it.
	 */
	static controller.pakkage getPhotoPak(controller.pakdep dep, String ptokenId, controller.pakhandler hdr)
	{
		// "photo" true with the multiple-responses command type; default flags keep it out of the
		// cache, and the pak is returned unqueued.
		controller.request r = new controller.request(req(actions.ICON_GET, key.TOKEN, ptokenId, key.PHOTO, true), controller.cmdtype.CMD_MULT_RESPONSES_PHOTO_GET);
		return new controller.pakkage(r, controller.pakkage.FLAGS_DEFAULT, hdr, dep);
	}
	
	static controller.pakkage getIconPakFromPtoken(controller.pakdep dep, JSONObject ptoken, controller.pakhandler hdr)
	{
		return getIconPakFromPtoken(dep, ptoken, hdr, null);
	}
	
	static controller.pakkage getIconPakFromPtoken(controller.pakdep dep, JSONObject ptoken, controller.pakhandler hdr, FragmentAttachable.referrer ref)
	{
		// The ptoken's "id" becomes the request token; the pak's updated time comes from
		// "u/$date", or 0 when that is missing.
		controller.pakkage p = pak(req(actions.ICON_GET, key.TOKEN, util.getStrFromJsonObj(ptoken, "id", null), key.REF, ref), hdr, dep);
		p.setUpdated(util.getLongFromJsonObj(ptoken, "u/$date", 0), true);
		return p;
	}
	
	static void getIconFromPtoken(controller.pakdep dep, JSONObject ptoken, controller.pakhandler hdr, int maskRes, boolean useGlobalCache, Object obj0)
	{
		controller.pakkage p = getIconPakFromPtoken(dep, ptoken, hdr);
		p.setObj0(obj0);
		
		// The pak is queued when the global cache is not used or when iconStorage.getIcon returns
		// false; a non-zero maskRes is passed as true.
		if(!useGlobalCache || !sharedStuff.iconStorage.getIcon(p, 0 != maskRes))
		{
			controller.add(p);
		}
	}
	
	/**
	 * Finds the user's ptoken through the user's common profile block and hands it to the view.
	 */
	static void formIconGetByUserToken(String userToken, final imageViewLoadable target)
	{
		// Requests only the COMMON block, since that is where the ptoken is looked for.
		getPubProfile(new controller.pakhandler()
		{
			@Override protected void onCompleted(controller.pakkage p)
			{
				// When the reply has no "common/ptoken" the target is never called, on failure
				// included.
				Object ptoken = util.getShitFromJsonObj(p.getResponse(), "common/ptoken");
				if(null != ptoken)
				{
					target.call(ptoken);
				}
			}
		}, null, userToken, new blockinfo[]{blockinfo.COMMON}, FragmentAttachable.referrer.NONE);
	}
	
	/**
	 * One ICON_GET pak per array element (its "ptoken"), to be used as view tags and queued when
	 * the view comes into sight.
	 */
	static class getPhotosThumbnails
	{
		private final FragmentAttachable.referrer m_ref;
		/**
		 * The subclass changes this path, which both tells where each element keeps its ptoken.
		 */
		String m_path = "ptoken";
		
		getPhotosThumbnails(FragmentAttachable.referrer ref)
		{
			m_ref = ref;
		}
		
		Object[] method(JSONArray arr, controller.pakhandler hdr)
		{
			// A null array gives an empty result rather than an exception.
			Object[] paks = new Object[null == arr ? 0 : arr.length()];
			
			for(int i = 0; i < paks.length; i++)
			{
				paks[i] = getIconPakFromPtoken(null, util.getShitFromJsonObj(arr.optJSONObject(i), m_path, JSONObject.class, null), hdr, m_ref);
			}
			
			return paks;
		}
	}
	
	static class getActionsThumbnails extends getPhotosThumbnails
	{
		getActionsThumbnails(FragmentAttachable.referrer ref)
		{
			super(ref);
			m_path = "u_str/ptoken";
		}
	}
	
	//====== rating and feedback
	static JSONObject formRate(type t, String token, boolean isEan, int rate)
	{
		// Returns the JSON without queueing it.
		return req(actions.RATE, key.TYPE, t.name(), key.TOKEN, token, key.EAN, isEan, key.RATE, rate);
	}
	
	static void sendFeedback(controller.pakhandler hdr, String token, boolean isEan, String text, int feedbackType, String commentUserToken)
	{
		// sendFeedback and appendComment both send FEEDBACK; appendComment adds the related
		// objects and an "fbt" value.
		send(hdr, null, req(actions.FEEDBACK, key.TOKEN, token, key.EAN, isEan, key.CONT, text, key.TYPE, feedbackType, key.UT, commentUserToken));
	}
	
	static void sendComment(controller.pakhandler hdr, JSONArray objs, String text, String itemToken, boolean isEan, Integer itemType)
	{
		appendComment(hdr, objs, text, itemToken, isEan, itemType, null);
	}
	
	static void appendComment(controller.pakhandler hdr, JSONArray objs, String text, String itemToken, boolean isEan, Integer itemType, String fbt)
	{
		// sendComment reaches here with a null fbt.
		send(hdr, null, req(actions.FEEDBACK, key.TOKEN, itemToken, key.EAN, isEan, key.CONT, text, key.TYPE, itemType, key.OBJS, objs, key.FBT, fbt));
	}
	
	static void getFeedback(String token, controller.pakhandler hdr, long offsetDate)
	{
		// Feedback is read through HISTORY_GET with filter "feedback", paged by the date passed in
		// "bdate".
		send(hdr, null, req(actions.HISTORY_GET, key.FILTER, "feedback", key.TOKEN, token, key.BDATE, offsetDate));
	}
	
	static void delFeedback(String fbt, controller.pakhandler hdr)
	{
		send(hdr, null, req(actions.FB_REMOVE, key.TOKEN, fbt));
	}
	
	//====== users, relations, history, charts
	static void getProfile(controller.pakhandler hdr, controller.pakdep dep)
	{
		// Asks for every block in BI_USER; the overload below sends only the blocks given.
		send(hdr, dep, req(actions.PROFILE_GET, key.BLOCKINFO, arr(BI_USER)));
	}
	
	static void getProfile(controller.pakhandler hdr, controller.pakdep dep, blockinfo[] bi)
	{
		send(hdr, dep, req(actions.PROFILE_GET, key.BLOCKINFO, arr(bi)));
	}
	
	static void getPubProfile(controller.pakhandler hdr, controller.pakdep dep, String ut, FragmentAttachable.referrer ref)
	{
		send(hdr, dep, req(actions.PUBPROFILE_GET, key.UTOKEN, ut, key.BLOCKINFO, arr(BI_USER), key.REF, ref));
	}
	
	static void getPubProfile(controller.pakhandler hdr, controller.pakdep dep, String ut, blockinfo[] bi, FragmentAttachable.referrer ref)
	{
		send(hdr, dep, req(actions.PUBPROFILE_GET, key.UTOKEN, ut, key.BLOCKINFO, arr(bi), key.REF, ref));
	}
	
	static void getShopHistory(controller.pakhandler hdr, String ut, int offset)
	{
		send(hdr, null, req(actions.PUBPROFILE_GET, key.UTOKEN, ut, key.BLOCKINFO, arr(new String[]{"purch_shops"}), key.OFFSET, offset));
	}
	
	static void getPrivacyInfo(controller.pakhandler hdr)
	{
		send(hdr, null, req(actions.PROFILE_GET, key.BLOCKINFO, arr(new String[]{"privacy"})));
	}
	
	static void savePrivacyInfo(controller.pakhandler hdr, key k, int level)
	{
		// The level goes inside an object keyed by k under "privacy", whereas setHistoryPrivacy
		// sends the level as a plain number next to an id.
		send(hdr, null, req(actions.PROFILE_SET, key.PRIVACY, new util.jsonBuilder().put(k, level).getObj()));
	}
	
	static void setHistoryPrivacy(controller.pakhandler hdr, String id, int level)
	{
		send(hdr, null, req(actions.PROFILE_SET, key.ID, id, key.PRIVACY, level));
	}
	
	/**
	 * A Location value goes as a GeoJSON point.
	 */
	static void setProfile(controller.pakdep dep, controller.pakhandler hdr, Map<key, Object> data)
	{
		// Built without req, so "ktoken" is put from s_ktoken directly.
		util.jsonBuilder jb = new util.jsonBuilder().putAct(actions.PROFILE_SET).put(key.KTOKEN, s_ktoken);
		
		for(Map.Entry<key, Object> e : data.entrySet())
		{
			// A Location value is turned into a GeoJSON point; every other value is put as it is.
			jb.put(e.getKey(), e.getValue() instanceof Location ? geo((Location) e.getValue()) : e.getValue());
		}
		
		send(hdr, dep, jb.getObj());
	}
	
	static void profileSet(controller.pakhandler hdr, notificationTarget t, int value)
	{
		profileSet(hdr, new notificationTarget[]{t}, new int[]{value});
	}
	
	static void profileSet(controller.pakhandler hdr, notificationTarget[] t, int[] values)
	{
		JSONObject n = new JSONObject();
		
		try
		{
			// t and values are parallel arrays; if values is shorter, the exception is swallowed
			// and the entries put so far are still sent.
			for(int i = 0; i < t.length; i++)
			{
				// Keys are the target names, which are already lower case.
				n.put(t[i].name(), values[i]);
			}
		}
		catch(Exception e) {}
		
		send(hdr, null, req(actions.PROFILE_SET, key.NOTIFICATIONS, n));
	}
	
	static void setNotifFreq(controller.pakhandler hdr, int freq)
	{
		// "push_freq" goes with a null user token.
		profileSetNotif(hdr, null, "push_freq", freq);
	}
	
	static void setNotifFriend(controller.pakhandler hdr, String ut, notificationTarget t, notificationSettingType st)
	{
		// st.code is the ordinal, so NOTIFY_EMAIL sends 2.
		profileSetNotif(hdr, ut, t.name(), st.code);
	}
	
	private static void profileSetNotif(controller.pakhandler hdr, String ut, String name, int value)
	{
		JSONObject n = new JSONObject();
		
		try
		{
			n.put(name, value);
		}
		catch(Exception e) {}
		
		send(hdr, null, req(actions.PROFILE_SET, key.UTOKEN, ut, key.NOTIFICATIONS, n));
	}
	
	/** The push registration id of this device, for the signed-in account. */
	static void setPushId(String regid)
	{
		// No handler and no dependency, so nothing is told of the result.
		send(null, null, req(actions.PROFILE_SET, key.REGID, regid));
	}
	
	static void saveLocalPrefs(controller.pakhandler hdr, key k, String value)
	{
		// The caller picks the field key; the int overload below differs only in the value's type.
		send(hdr, null, req(actions.VALUES_SET, k, value));
	}
	
	static void saveLocalPrefs(controller.pakhandler hdr, key k, int value)
	{
		send(hdr, null, req(actions.VALUES_SET, k, value));
	}
	
	static void changePassword(controller.pakhandler hdr, String email, String pass)
	{
		// A password change is a VALUES_SET carrying both the email and the password.
		send(hdr, null, req(actions.VALUES_SET, key.EMAIL, email, key.PASS, pass));
	}
	
	static void socialSave(controller.pakdep dep, controller.pakhandler hdr, String network, String userId, String token)
	{
		send(hdr, dep, req(actions.PROFILE_SET, key.TYPE, network, key.ID, userId, key.TOKEN, token));
	}
	
	static void socialRemove(controller.pakdep dep, controller.pakhandler hdr, key network)
	{
		// Uses the key's wire string, so GP sends "gplus" and VK sends "vk".
		send(hdr, dep, req(actions.PROFILE_SET, key.TYPE, network.str, key.DEL, true));
	}
	
	static void makeFriendship(controller.pakhandler hdr, String ut)
	{
		// Making and cancelling a friendship send the same action, differing only in "relation": 3
		// here, 0 in cancelFriendship.
		send(hdr, null, req(actions.CHANGE_RELATION, key.UTOKEN, ut, key.RELATION, 3));
	}
	
	static void cancelFriendship(controller.pakhandler hdr, String ut)
	{
		send(hdr, null, req(actions.CHANGE_RELATION, key.UTOKEN, ut, key.RELATION, 0));
	}
	
	static void showFriendshipRequested(controller.pakhandler hdr, int offset)
	{
		send(hdr, null, req(actions.HISTORY_GET, key.FILTER, "requests", key.OFFSET, offset));
	}
	
	static void getHistory(controller.pakhandler hdr, controller.pakdep dep, String ut, long offsetDate, Map<key, Object> values, historyFilter f)
	{
		// A null filter leaves "filter" without a value; the extra values are put after, replacing
		// any field with the same name.
		JSONObject json = req(actions.HISTORY_GET, key.FILTER, null == f ? null : f.name(), key.UTOKEN, ut, key.BDATE, offsetDate);
		
		if(null != values)
		{
			try
			{
				for(Map.Entry<key, Object> e : values.entrySet())
				{
					// Map keys are written by their wire strings.
					json.put(e.getKey().str, e.getValue());
				}
			}
			catch(Exception e) {}
		}
		
		send(hdr, dep, json);
	}
	
	static void searchProfile(controller.pakhandler hdr, String query, int offset)
	{
		send(hdr, null, req(actions.FIND_RELATION, key.Q, query, key.OFFSET, offset));
	}
	
	static void searchProfileAll(controller.pakhandler hdr, int offset)
	{
		send(hdr, null, req(actions.SUGGEST_FRIENDS, key.OFFSET, offset));
	}
	
	static void searchProfileSocial(controller.pakhandler hdr, int offset)
	{
		send(hdr, null, req(actions.SOC_USERS, key.OFFSET, offset));
	}
	
	static void sendContactsToHost(controller.pakhandler hdr, JSONArray contacts)
	{
		// The same SOC_USERS action as searchProfileSocial, carrying the contacts instead of an
		// offset.
		send(hdr, null, req(actions.SOC_USERS, key.CONTACTS, contacts));
	}
	
	static void getFavorGoods_Self(controller.pakhandler hdr, controller.pakdep dep, int offset)
	{
		// The _Self variants pass a null user token.
		getFavorGoods(hdr, dep, offset, null);
	}
	
	static void getFavorGoods(controller.pakhandler hdr, controller.pakdep dep, int offset, String ut)
	{
		send(hdr, dep, req(actions.HISTORY_GET, key.FILTER, "favor", key.OFFSET, offset, key.UTOKEN, ut));
	}
	
	static void getWishedGoods_Self(controller.pakhandler hdr, controller.pakdep dep, int offset)
	{
		getWishedGoods(hdr, dep, offset, null);
	}
	
	static void getWishedGoods(controller.pakhandler hdr, controller.pakdep dep, int offset, String ut)
	{
		send(hdr, dep, req(actions.HISTORY_GET, key.FILTER, "want", key.OFFSET, offset, key.UTOKEN, ut));
	}
	
	static void addGoodFavor(controller.pakhandler hdr, String gtoken)
	{
		send(hdr, null, req(actions.SET_FAV, key.TOKEN, gtoken, key.FAVOR, true));
	}
	
	static void removeGoodFavor(controller.pakhandler hdr, String gtoken)
	{
		send(hdr, null, req(actions.SET_FAV, key.TOKEN, gtoken, key.FAVOR, false));
	}
	
	static void addGoodWished(controller.pakhandler hdr, String gtoken)
	{
		send(hdr, null, req(actions.SET_WISHED, key.TOKEN, gtoken, key.WANT, true));
	}
	
	static void removeGoodWished(controller.pakhandler hdr, String gtoken)
	{
		send(hdr, null, req(actions.SET_WISHED, key.TOKEN, gtoken, key.WANT, false));
	}
	
	static void getProductChart(controller.pakhandler hdr, controller.pakdep dep, String filter, int offset)
	{
		// getProductChart and getUserChart build the same request; only the filter passed in tells
		// them apart.
		send(hdr, dep, req(actions.HISTORY_GET, key.FILTER, filter, key.OFFSET, offset));
	}
	
	static void getUserChart(controller.pakhandler hdr, controller.pakdep dep, String filter, int offset)
	{
		send(hdr, dep, req(actions.HISTORY_GET, key.FILTER, filter, key.OFFSET, offset));
	}
	
	//====== login
	static void authOrRegister(boolean isAuth, Activity act, controller.pakhandler hdr, socialid sid, String token, String userId, String firstName,
			String lastName, gender g, long bdate, String photoUrl, String email, String pass)
	{
		// The dependency is built from the activity; the social id goes in upper case, e.g. "FB",
		// and the app language is always added.
		send(hdr, new controller.pakdep(act), req(isAuth ? actions.AUTH : actions.REGISTER, key.TYPE, sid.name(), key.TOKEN, token, key.ID, userId,
				key.FNAME, firstName, key.LNAME, lastName, key.GENDER, null == g ? null : g.name(), key.BIRTHDAY, bdate, key.PHOTO, photoUrl,
				key.EMAIL, email, key.PASS, pass, key.LANG, AppGoods.getLang()));
	}
	
	static void sendRetrievePassword(controller.pakhandler hdr, String email)
	{
		send(hdr, null, req(actions.RETRIEVE_PASSWORD, key.EMAIL, email));
	}
	
	/**
	 * INIT_STATUS is asked once; a failed or refused answer lets the next call ask again.
	 */
	static class initStatus
	{
		/**
		 * True only after an "ok" reply; never reset, so no further INIT_STATUS is sent.
		 */
		private static boolean s_ok = false;
		/**
		 * Non-null while a request is pending and after success; clearing it lets initIfNeeded
		 * send again.
		 */
		private static controller.pakkage s_pak = null;
		/**
		 * The successful reply, read by checkInitStatusShit; it becomes null on a failed reply.
		 */
		private static JSONObject s_status = null;
		/**
		 * Notified on every reply, success or failure.
		 */
		private static final ArrayList<controller.pakhandler> s_listeners = new ArrayList<controller.pakhandler>();
		
		static boolean initIfNeeded()
		{
			// Sends only when not yet OK and nothing is pending, so repeated calls while waiting
			// send nothing; the result is false until an "ok" reply arrives.
			if(!s_ok && null == s_pak)
			{
				s_pak = send(new controller.pakhandler()
				{
					@Override protected void onCompleted(controller.pakkage pak)
					{
						// On a reply that is not "ok" the stored status and pak are cleared, so
						// the next initIfNeeded call asks again.
						s_ok = isErrorCodeOk(pak);
						s_status = s_ok ? pak.getResponse() : null;
						s_pak = s_ok ? pak : null;
						
						// Iterating a copy lets a listener remove itself during its callback
						// without breaking the loop.
						for(controller.pakhandler l : new ArrayList<controller.pakhandler>(s_listeners))
						{
							l.onCompleted(pak);
						}
					}
					
					@Override protected void onCanceled(controller.pakkage pak)
					{
						// A canceled request only clears the pending pak; listeners are not told.
						s_pak = null;
					}
				}, null, req(actions.INIT_STATUS));
			}
			
			return s_ok;
		}
		
		static void addListener(controller.pakhandler hdr)
		{
			// A handler already in the list is not added twice, so it is notified once per reply.
			if(!s_listeners.contains(hdr))
			{
				s_listeners.add(hdr);
			}
		}
		
		static void removeListener(controller.pakhandler hdr)
		{
			s_listeners.remove(hdr);
		}
		
		/**
		 * Offers the update when the status names a newer version; warns when the phone's clock is
		 * off from the server's ("time", ms).
		 */
		static void checkInitStatusShit(Activity act)
		{
			// The version comes from "ver" with -1 as default, and the message from "vermsg" with
			// null as default.
			global.checkForUpdates(act, true, util.getIntFromJsonObj(s_status, "ver", -1), util.getStrFromJsonObj(s_status, "vermsg", null));
			// The clock check runs only when the status carries a positive "time".
			if(0 < util.getLongFromJsonObj(s_status, "time", 0)) global.isDateOk(act, true, util.getLongFromJsonObj(s_status, "time", 0), null);
		}
	}
	
	//====== lists sync
	public static void getSyncData(controller.pakhandler hdr, String uid, long maxU2, boolean zeroUpdate)
	{
		// Sends the newest "u2" already held and the noupdate flag.
		send(hdr, null, req(actions.RECV_SYNC_DATA, key.UID, uid, key.U2, maxU2, key.NOUPDATE, zeroUpdate));
	}
	
	public static void getExtraSyncData(controller.pakhandler hdr, String uid, String idl, long fromU2, long toU)
	{
		// Asks for the rows of one list id between the "u2" and "u" marks given.
		send(hdr, null, req(actions.RECV_SYNC_DATA, key.UID, uid, key.ID, idl, key.U2, fromU2, key.U, toU));
	}
	
	public static void sendSyncData(controller.pakhandler hdr, JSONArray rows, String uid, int moredata)
	{
		// Sends the rows with the moredata value as given.
		send(hdr, null, req(actions.SEND_SYNC_DATA, key.UID, uid, key.DATA, rows, key.MOREDATA, moredata));
	}
	
	//====== logs
	static void sendError(Context ctx, String what, String detail)
	{
		sendError(ctx, what, detail, true);
	}
	
	static void sendError(Context ctx, String what, String detail, boolean withDevice)
	{
		// With withDevice, the device info is appended to the detail after a newline; the
		// one-argument-shorter overload sets it true.
		send(null, null, req(actions.ERRORLOG, key.TYPE, "error", key.N, what, key.DESC, withDevice ? detail + "\n" + util.getDeviceInfoStr() : detail));
	}
	
	static void sendStatLog(String name, String value)
	{
		// Stat entries use the same ERRORLOG action with type "stat".
		send(null, null, req(actions.ERRORLOG, key.TYPE, "stat", key.N, name, key.DESC, value));
	}
	
	static void sendSearchLog(String query, searchLogType t, int hits)
	{
		// Search logs are typed by the searchLogType name and send the hit count under "cnt".
		send(null, null, req(actions.ERRORLOG, key.TYPE, t.name(), key.N, query, key.CNT, hits));
	}
}
