/*
 * Stores app settings in Android SharedPreferences. Each prefKey constant names a key, the
 * preferences file it lives in and a typed default, and the static get/put helpers open that file
 * in private mode to read or write the key. prefNetworkAllow turns stored network-restriction
 * strings into constants and localized labels, and into a yes/no answer by comparing them with the
 * current connection type. The privacy setting is stored as one of two protocol strings and
 * exposed as a boolean.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class prefManager {
	/**
	 * Each constant sets only the default that matches its constructor, and the other two keep
	 * their field initializers, so getString on CHANGELOG_SHOWN_FOR_VER returns the empty string.
	 */
	public enum prefKey {
		CHANGELOG_SHOWN_FOR_VER("ChangeLogShownForVer",		PREFFILE_GLOBAL, 0),
		CACHE_CLEARED_FOR_VER("CacheClearedForVer",  		PREFFILE_GLOBAL, 0),
		/**
		 * The default is the name string of ALWAYS, so icon loading passes isAllowedByPref on any
		 * detected connection type until the setting is changed.
		 */
		NETWORK_LOAD_ICONS("NetworkLoadIcons",
				PREFFILE_GLOBAL,
				prefNetworkAllow.ALWAYS.name),
		NETWORK_UPLOAD_PHOTOS("NetworkUploadPhotos",
				PREFFILE_GLOBAL,
				prefNetworkAllow.ALWAYS.name),
		ALLOW_PARSE_AND_SEND_CONTACTS("AllowReadAndSendContacts",
				PREFFILE_GLOBAL,
				-1),
		PRIVACY("Privacy", PREFFILE_GLOBAL, protocol.privacy.PUBLIC.str);

		String key;
		String file;
		String defaultValueStr = "";
		int defaultValueInt = -1;
		boolean defaultValueBool = false;

		prefKey(String key, String file, int defaultValue) {
			this.key = key;
			this.file = file;
			this.defaultValueInt = defaultValue;
		}

		prefKey(String key, String file, String defaultValue) {
			this.key = key;
			this.file = file;
			this.defaultValueStr = defaultValue;
		}

		prefKey(String key, String file, boolean defaultValue) {
			this.key = key;
			this.file = file;
			this.defaultValueBool = defaultValue;
		}
	}

	/**
	 * Declaration order matters: isAllowedByPref compares a constant's ordinal with the connection
	 * type's ordinal, so reordering either enum changes the answers.
	 */
	static enum prefNetworkAllow {
		ALWAYS("always", 0),
		TWOG("2g"),
		THREEG("3g"),
		FOURG("4g"),
		WIFI("wifi", 1),
		NEVER("never", 2);

		/**
		 * Index into R.array.networkRestriction; constants without an entry keep -1, and toString
		 * returns null for them.
		 */
		int stringArrayId = -1;
		String name;

		prefNetworkAllow(String name) {
			this.name = name;
		}
		prefNetworkAllow(String name, int arrayId) {
			this.name = name;
			this.stringArrayId = arrayId;
		}

		static String toString(Context ctx, prefNetworkAllow pref) {
			String result = null;
			if (ctx != null && pref != null) {
				Resources res = ctx.getResources();
				if (pref.stringArrayId >= 0) {
					result = res.getStringArray(R.array.networkRestriction)[pref.stringArrayId];
				}
			}
			return result;
		}
		/**
		 * Returns the first constant whose array index equals id, or null if none does; an id of
		 * -1 matches TWOG, the first constant without an index.
		 */
		static prefNetworkAllow fromArrayId(int id) {
			for (prefNetworkAllow pref : prefNetworkAllow.values()) {
				if (id == pref.stringArrayId) {
					return pref;
				}
			}
			return null;
		}
		/**
		 * Matches against the stored name field, not the enum name, so "wifi" gives WIFI; empty,
		 * null or unknown input gives null.
		 */
		static prefNetworkAllow getFromStringPref(String aName) {
			if (util.isStrNotEmpty(aName)) {
				for (prefNetworkAllow pref: prefNetworkAllow.values()) {
					if (pref.name.equals(aName)) {
						return pref;
					}
				}
			}
			return null;
		}
		static String toStringFromStringPref(Context ctx, String aName) {
			if (util.isStrNotEmpty(aName) && ctx != null) {
				return toString(ctx, getFromStringPref(aName));
			}
			return null;
		}
		/**
		 * Allowed when the current connection type's ordinal is at least the preference's ordinal;
		 * ALWAYS has ordinal 0, so every detected type passes, while a null context, preference or
		 * connection type gives false.
		 */
		static boolean isAllowedByPref(Context ctx, prefNetworkAllow pref) {
			if (ctx != null && pref != null) {
				global.networkInfo.connectionType type = global.networkInfo.getConnectionType(ctx);
				if (type != null) {
					return type.ordinal() >= pref.ordinal();
				}
			}
			return false;
		}

		/**
		 * An unrecognized stored string gives a null constant, and therefore false.
		 */
		static boolean isIconLoadAllowed() {
			if (AppGoods.get() != null) {
				return isAllowedByPref(AppGoods.get(),
						getFromStringPref(prefManager.getString(AppGoods.get(), prefKey.NETWORK_LOAD_ICONS)));
			}
			return false;
		}
		static boolean isPhotoUpLoadAllowed() {
			if (AppGoods.get() != null) {
				return isAllowedByPref(AppGoods.get(),
						getFromStringPref(prefManager.getString(AppGoods.get(), prefKey.NETWORK_UPLOAD_PHOTOS)));
			}
			return false;
		}
	}

	static final String PREFFILE_GLOBAL = "global";
	static final int PREFFILE_MODE = Context.MODE_PRIVATE;


	static void init(Context ctx) {
	}
	/**
	 * Returns true if the privacy preference is set to private.
	 */
	public static boolean getPrivacyBool(Context ctx) {
		String str = prefManager.getString(ctx, prefKey.PRIVACY);
		if (protocol.privacy.PRIVATE.str.equals(str)) {
			return true;
		}
		return false;
	}
	public static void setPrivacyBool(Context ctx, boolean isPrivate) {
		prefManager.putString(ctx,
				prefKey.PRIVACY,
				isPrivate ? protocol.privacy.PRIVATE.str : protocol.privacy.PUBLIC.str);
	}
	//This is not for Users.db
	static String getString(Context ctx, prefKey pref) {
		// The file is opened again on each call; the getter must match the type the key was
		// written with, since SharedPreferences throws ClassCastException on a mismatch.
		SharedPreferences prefs = ctx.getSharedPreferences(pref.file, PREFFILE_MODE);
		return prefs.getString(pref.key, pref.defaultValueStr);
	}
	static int getInt(Context ctx, prefKey pref) {
		SharedPreferences prefs = ctx.getSharedPreferences(pref.file, PREFFILE_MODE);
		return prefs.getInt(pref.key, pref.defaultValueInt);
	}
	static boolean getBoolean(Context ctx, prefKey pref) {
		SharedPreferences prefs = ctx.getSharedPreferences(pref.file, PREFFILE_MODE);
		return prefs.getBoolean(pref.key, pref.defaultValueBool);
	}
	//This is not for Users.db
	static void putString(Context ctx, prefKey pref, String value) {
		SharedPreferences prefs = ctx.getSharedPreferences(pref.file, PREFFILE_MODE);
		// apply() updates the in-memory copy at once and writes to disk in the background, so a
		// following get already sees the new value.
		prefs.edit().putString(pref.key, value).apply();
	}
	static void putInt(Context ctx, prefKey pref, int value) {
		SharedPreferences prefs = ctx.getSharedPreferences(pref.file, PREFFILE_MODE);
		prefs.edit().putInt(pref.key, value).apply();
	}
	static void putBoolean(Context ctx, prefKey pref, boolean value) {
		SharedPreferences prefs = ctx.getSharedPreferences(pref.file, PREFFILE_MODE);
		prefs.edit().putBoolean(pref.key, value).apply();
	}
}
