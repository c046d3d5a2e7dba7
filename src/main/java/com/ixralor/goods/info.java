/*
 * Holds the package's shared constants and switches: integer identifiers and string keys that
 * other classes pass around, on/off flags for features and diagnostic logging, and a few mutable
 * static settings for the server connection and protocol choice. Every member is static and the
 * class does no work of its own. Flags written as plain true or false literals are compile-time
 * constants. The flags that copy DEBUG are fixed once, when the class is initialized. The server
 * and protocol settings are the values meant to change at run time, each through its own setter
 * and getter.
 */
package com.ixralor.goods;

public class info
{
	/**
	 * A literal false makes each of these a compile-time constant, unlike the flags further down
	 * that copy DEBUG.
	 */
	static final boolean	DEBUG_APP_INDEXING	= false;
	static final boolean	DEBUG_AUTOLOGGER	= false;
	static final boolean	DEBUG_PERFORMANCE	= false;
	static final boolean	DEBUG_RECEIVER_CONNECTIVITY = false;
	static final boolean	DEBUG_SHOW_TEST_LOG = false;
	private static int		ID_START			= 65000;
	/**
	 * Kept as a String rather than a number, so all 13 digits survive, including the leading zero
	 * that parsing to a long would drop.
	 */
	public static final String	EAN_BULLFISH	= "0749572663465";
	/**
	 * ID_SELECT_IMAGE, ID_CAPTURE_IMAGE, ID_AVIARY_IMAGE, ID_ZBAR_SCANNER_REQUEST and
	 * ID_SCANDIT_SCANNER_REQUEST take the consecutive values 6553 to 6557, so a new identifier in
	 * that range would collide with one of them.
	 */
	static final int	ID_AVIARY_IMAGE		= 6555;
	static final int	ID_CAPTURE_IMAGE	= 6554;
	/**
	 * The 650xx group runs from 65010 to 65090 in steps of ten, and the 65xx/66xx group sits in a
	 * separate range. Every int identifier in this class is currently distinct, so check a new
	 * value against both groups before adding it.
	 */
	public static final int	ID_DEBUG_CRASH	= 65040;
	public static final int	ID_DEBUG_ITEM0	= 65010;
	public static final int	ID_DEBUG_ITEM1	= 65020;
	public static final int	ID_SCAN_BULLFISH	= 65030;
	public static final int	ID_ENABLE_BT		= 65080;
	public static final int	ID_ENG_LOCALE		= 65090;
	public static final int	ID_PERF			= 65060;
	public static final int	ID_SCANNER_TOGGLE	= 65050;
	public static final int	ID_SOCIAL_REQUEST	= 65070;
	static final String	EXTRA_EAN				= "EAN";
	static final String	EXTRA_GTOKEN			= "GTOKEN";
	static final String	GTOKEN_BULLFISH			= "506ec4920f5e3576ea1b7247";
	static final int	ID_SELECT_IMAGE			= 6553;
	static final int	ID_USER_RECOVERABLE_EXCEPTION = 6667;
	static final int	ID_WIDGET_SCAN_ADD_REQUEST = 6600;
	static final int	ID_ZBAR_SCANNER_REQUEST = 6556;
	static final int	ID_SCANDIT_SCANNER_REQUEST = 6557;
	static final int	ID_GMAIL_ACCOUNT_CHOOSER = 6560;
	/**
	 * KEY_BUNDLE_PFED, KEY_BUNDLE_SEAP and KEY_BUNDLE_COMMENTS are the consecutive ints 60567 to
	 * 60569, while KEY_BUNDLE_EAN is a String, so the two kinds of key cannot stand in for each
	 * other.
	 */
	static final int	KEY_BUNDLE_COMMENTS = 60569;
	public static final String	KEY_BUNDLE_EAN = "key_bundle_ean";
	static final int	KEY_BUNDLE_PFED = 60567;
	static final int	KEY_BUNDLE_SEAP = 60568;
	static final String	KEY_CURRENCY	= "KEY_CURRENCY";
	static final String	KEY_ID			= "k_id";
	static final String	KEY_SOC			= "k_soc";
	static final String	KEY_TOKEN		= "k_token";
	static final int	LOADER_CURSOR_IMAGE	= 6583;
	/**
	 * The permission codes are distinct multiples of ten, declared out of numeric order (40 and 30
	 * come after 50), so a switch over them depends only on each value being unique.
	 */
	public static final int	PERMISSION_CAMERA	= 10;
	public static final int	PERMISSION_CONTACTS	= 20;
	public static final int	PERMISSION_LOCATION	= 50;
	public static final int	PERMISSION_SENDEMAIL= 40;
	public static final int	PERMISSION_SENDSMS	= 30;
	private static int PERMISSION_START;
	/**
	 * Sits next to ID_USER_RECOVERABLE_EXCEPTION (6666 and 6667), so neither neighbour can be
	 * reused.
	 */
	static final int	REQUEST_GOOGLE_RESOLUTION = 6666;
	static final int	REQUEST_ID_ENABLE_BT = 6570;
	public static final String INTENT_KEY_LAUNCH_SCAN = "launch_scan";
	public static final String INTENT_KEY_CODE_TYPE = "code_type";
	public static final String INTENT_KEY_SCAN_TIME = "scan_time";
	public static final String INTENT_KEY_INITJSON = "init_json";
	public static final String INTENT_KEY_WITHOUTROOT = "without_root";

	////////////////////// FEATURES TO ENABLE/DISABLE ////////////////////
	static final boolean	ENABLE_CMDCACHE	= true;
	/**
	 * A literal true makes this a compile-time constant, which Java inlines into every class that
	 * reads it, so those classes must be recompiled after a change here.
	 */
	public static final boolean	ENABLE_LISTS	= true;
	////////////////////// DEBUG SWITCHES ////////////////////////////////
	static boolean					DEBUG							= false;
	/**
	 * DEBUG is not final, so this flag and every flag copying DEBUG are not compile-time
	 * constants. Each takes DEBUG's value once, when info is initialized (false as written), and
	 * keeps it even if package code later assigns DEBUG.
	 */
	static final boolean			DEBUG_REFERRER					= DEBUG;
	static final boolean			DEBUG_HTTP_PROTO				= DEBUG;
	static final boolean			DEBUG_SWITCH_LOG_CR				= false;
	static final boolean			DEBUG_LOCATION_MANAGER_LISTENERS	= DEBUG;
	static final boolean			DEBUG_LOCATION_MANAGER_LISTENERS_TOAST= false;
	static final boolean			DEBUG_FOURSQUARE_REQUESTS		= false;
	static final boolean			DEBUG_FQ_LIMITS					= false;
	static final boolean			DEBUG_FQ_ADDSHOP				= false;
	public static final boolean	DEBUG_LISTS_UPDATE				= false;
	static final boolean			DEBUG_CMDCACHE_PRINT_CURSOR		= DEBUG;
	static final boolean			DEBUG_CMDCACHE_PRINT_COMPLETED	= DEBUG;
	static final boolean			DEBUG_CMDCACHE_CACHED_TOAST		= DEBUG;
	static final boolean			DEBUG_NETWORK_RESTRICTION		= DEBUG;
	static final boolean			DEBUG_SOCIAL_FACEBOOK			= false;
	static final boolean			DEBUG_SOCIAL_TWITTER			= false;
	static final boolean			DEBUG_SOCIAL_GOOGLE				= DEBUG;
	static final boolean			DEBUG_SOCIAL_ODNOKLASSNIKI		= false;
	static final boolean			DEBUG_ICON_STORAGE				= false;
	static final boolean			DEBUG_HISTORY_GET				= false;
	static final boolean			DEBUG_PROFILE_SET				= false;
	static final boolean			DEBUG_PUBPROFILE				= false;
	static final boolean			DEBUG_PROFILE_GET				= false;
	static final boolean			DEBUG_INTENT_URI				= false;
	static final boolean			DEBUG_LOCATION					= false;
	static final boolean			DEBUG_NETCTRL					= false;
	static final boolean			DEBUG_SOCKET_CHAT				= false;
	static final boolean			DEBUG_SCANNED_CODE				= false;
	static final boolean			DEBUG_FRAGMENT_CALLBACKS		= false;
	static final boolean			DEBUG_PHOTO_COMPRESSION			= false;
	static final boolean			DEBUG_PRINT_MEMORY				= false;
	static final boolean			DEBUG_INITIALIZATION			= DEBUG;
	
	static final boolean			DEBUG_VIEWVISLISTENER			= false;

	static final boolean			DEBUG_STORMGR_OURDIR			= DEBUG;
	static final boolean			DEBUG_STORMGR_TEMPSTORAGE		= false;
	static final boolean			DEBUG_STORMGR_CACHESTORAGE		= false;
	static final boolean			DEBUG_LOADSTATES				= false;

	static final boolean			DEBUG_MESSAGE_BODY_LENGTH		= false;
	static final boolean			DEBUG_MESSAGE_PHOTO_SEND		= false;
	static final boolean			DEBUG_SOCIAL_PHOTO				= false;
	static final boolean			DEBUG_CONTEXT_MANAGER           = false;

	static final boolean			DEBUG_FRAGPHOTO					= false;
	static final boolean			DEBUG_RESULT					= false;
	static final boolean                    DEBUG_REQUEST                                   = false;
	static final boolean                    DEBUG_IMAGE_PATH                                = false;
	static final boolean                    DEBUG_THREAD_POOL_CALLBACKS     = false;
	static final boolean                    DEBUG_APP                                               = false;
	static final boolean                    DEBUG_REQUEST_QUEUE                             = false;
	static final boolean                    DEBUG_HOSTRESOLVER                              = false;
	static final boolean                    DEBUG_HOST                                              = DEBUG;
	static final boolean                    DEBUG_CTRL_EXECUTOR                             = false;
	static final boolean                    DEBUG_CTRL_EXECUTOR_TASKS                       = false;
	static final boolean                    DEBUG_CTRL_USERS                                        = false;
	static final boolean                    DEBUG_INTERNET_CONNECTION_FAILURE       = false;
	static final boolean                    DEBUG_AUTH_REG                                          = false;
	static final boolean                    DEBUG_DROIDID                                           = false;
	static final boolean                    DEBUG_GOOGLEPLAYSERVICES                        = false;
	static final boolean                    DEBUG_DB                                                        = false;
	static final boolean                    DEBUG_GCM_SERVICE                               = DEBUG;
	static final boolean                    DEBUG_GCM_REGISTRATION                  = DEBUG;
	static final boolean                    DEBUG_PAKHANDLER_CALLBACKS              = false;
	static final boolean                    DEBUG_FRAGMENTMANAGER                   = false;
        static final boolean                    DEBUG_FRAGMENT_BACKSTACK                = false;
        static final boolean                    DEBUG_BEACON_LIB                        = false;
        static final boolean                    DEBUG_BEACON_RECEIVE                    = false;
        static final boolean                    DEBUG_BEACON_MGR                        = false;
        static final boolean                    DEBUG_BEACON_UUID                       = false;
        ////////////////////// CACHE DEBUG ///////////////////////////////////
        static final boolean                    DEBUG_SQL_CREATE_TABLE          = false;
        static final boolean                    DEBUG_SQLCONTROLLER                     = false;
        static final boolean                    DEBUG_SQLHELPER                         = false;
        static final boolean                    DEBUG_CACHE                                     = false;
        static final boolean                    DEBUG_CACHE_ICONS                       = false;
        static final boolean                    DEBUG_CACHE_GOODGET                     = false;
        static final boolean                    DEBUG_CACHE_ATTRLIST            = false;
        /**
         * DEBUG && true is simply DEBUG's value at initialization.
         */
        static final boolean                    DEBUG_CACHE_PROFILE_GET         = DEBUG && true;
        static final boolean                    DEBUG_CACHE_PUBPROFILE_GET      = false;
        static final boolean                    DEBUG_ADAPTER_NOTIFYDATASETCHANGED	= false;
        static final boolean                    DEBUG_CONTROLLER_GET_SOURCE		= false;
/**
 * Starts false by the Java default for static booleans, and within this class only setServerDebug
 * changes it.
 */
private static boolean s_debugServer;
private static boolean s_wrongServerToConnect = false;
static void setServerDebug(boolean val) { s_debugServer = val; }
static void setWrongServerToConnect(boolean val) {s_wrongServerToConnect = val; }
static boolean isServerDebug() { return s_debugServer; }
static boolean isWrongServerToConnect() { return s_wrongServerToConnect; }

	/**
	 * DEBUG && false is false whatever DEBUG holds. A flag written this way stays off until its
	 * literal is changed to true, after which it follows DEBUG's value at class initialization.
	 */
	static final boolean	DEBUG_CACHE_BITMAPS			= DEBUG && false;
	static final boolean DEBUG_DBPRINT_USERS			= DEBUG && true;
	static final boolean DEBUG_DBPRINT_CACHEUSERS		= DEBUG && false;
	static final boolean DEBUG_DBPRINT_BARCODETOTOKEN	= DEBUG && false;
	static final boolean DEBUG_DBPRINT_CACHEGOODS		= DEBUG && false;
	static final boolean DEBUG_DBPRINT_CACHEICONS		= DEBUG && false;
	static final boolean DEBUG_DBPRINT_CACHEATTRS		= DEBUG && false;
	static final boolean DEBUG_JSON_PATHFINDER			= DEBUG && false;
	static final boolean DEBUG_JSON_PATHFINDER_FAILURE	= DEBUG && false;
	static final boolean DEBUG_STRTOJSON_FAILURE		= DEBUG && true;
	static final boolean DEBUG_STRTOJSONARR_FAILURE		= DEBUG && false;
	static final boolean DEBUG_JSON_BROADCAST			= DEBUG && false;
	static final boolean DEBUG_GOODGET					= DEBUG && false;
	static final boolean DEBUG_HISTORY					= DEBUG && false;
	public static final int DURATION_SNACKBAR_LONG = 8000;

	/**
	 * Package-private and not final, so any class in com.ixralor.goods can assign it directly as
	 * well as through setHttpProto.
	 */
	static boolean s_sendHttpInstead = false;
	/**
	 * Reads DEBUG live, so it can differ from the derived DEBUG_* flags if DEBUG was assigned
	 * after info was initialized.
	 */
	public static boolean isDebug() { return DEBUG; }
	
	/**
	 * Being static synchronized, the setter holds the lock on info.class while writing, but
	 * isHttpProto reads without taking that lock.
	 */
	static synchronized void setHttpProto(boolean val) { s_sendHttpInstead = val; }
	static boolean isHttpProto() { return s_sendHttpInstead; }

}
