/*
 * Keeps process-wide UI resources in static fields: decoded and drawn bitmaps, two typefaces, a
 * sorted attribute list and an LRU cache of icons keyed by token. init decodes and draws
 * everything from the app resources once, and the getters then return the shared objects, each
 * reading its field under a lock object of its own, while init writes the fields without taking
 * those locks. The action icons are drawn with the AWESOME typeface, so init loads the fonts
 * before drawing them. The icon cache stays null until iconStorage.init runs, so every icon lookup
 * needs init first. A cache hit fills in a protocol response on the request package and posts its
 * completion to the package's handler.
 */
package com.ixralor.goods;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class is used without instances; every bitmap field stays null
 * until init runs with a non-null context.
 */
public class sharedStuff {
	private static Bitmap s_noPhotoBmp = null;
	private static Bitmap s_userBmp = null;
	private static Bitmap s_maskUserBmp = null;
	/**
	 * Attribute objects in the order built by setAttrList; null until that method succeeds once.
	 */
	private static JSONObject[] s_attrList = null;
	private static Bitmap s_icon_barcode = null;
	private static Bitmap s_icon_edit = null;
	private static Bitmap s_icon_gift = null;
	private static Bitmap s_icon_rate = null;
	private static Bitmap s_icon_like = null;
	private static Bitmap s_icon_likew = null;
	private static Bitmap s_icon_disLike = null;
	private static Bitmap s_icon_disLikew = null;
	private static Bitmap s_icon_likeBg = null;
	private static Bitmap s_icon_disLikeBg = null;
	private static Bitmap s_icon_money = null;
	private static Bitmap s_icon_gmap = null;
	private static Bitmap s_icon_shop = null;
	private static Bitmap s_icon_shop_bg = null;
	private static Bitmap s_icon_shcs_listsI = null;
	private static Bitmap s_icon_shcs_listsA = null;
	private static Bitmap s_icon_shcs_searchI = null;
	private static Bitmap s_icon_shcs_searchA = null;
	private static Bitmap s_icon_shcs_interestingI = null;
	private static Bitmap s_icon_shcs_interestingA = null;
	private static Bitmap s_icon_shcs_profileI = null;
	private static Bitmap s_icon_shcs_profileA = null;

	private static Typeface s_fontdefault = null;
	private static Typeface s_fontawesome = null;
	
	/**
	 * Written as 24-bit RGB with no alpha byte, so if passed as an Android ARGB int they stand for
	 * fully transparent colors.
	 */
	final static int COLOR_FEEDBACK_BACKGROUND_WHITE = 0xFFFFFF;
	final static int COLOR_FEEDBACK_BACKGROUND_GREEN= 0xEBFAF2;
	final static int COLOR_FEEDBACK_BACKGROUND_RED= 0xFFF1F0;
	
	/**
	 * These hold color resource ids, not color values; getDrawableByPrivacy resolves them through
	 * ContextCompat.getColor.
	 */
	final static public int s_colorPrivacyOff = R.color.appActionBar;
	final static public int s_colorPrivacyOn = R.color.appGray;
	
	/**
	 * Each lock guards one field, so a reader of one bitmap never waits on a reader of another.
	 */
	private static Object s_unknownUserBmpMutex = new Object();
	private static Object s_noPhotoBmpMutex = new Object();
	private static Object s_userBmpMutex = new Object();
	private static Object s_maskUserBmpMutex = new Object();
	private static Object s_attrListMutex = new Object();
	private static Object s_icon_barcodeMutex = new Object();
	private static Object s_icon_editMutex = new Object();
	private static Object s_icon_likeMutex = new Object();
	private static Object s_icon_likewMutex = new Object();
	private static Object s_icon_disLikeMutex = new Object();
	private static Object s_icon_disLikewMutex = new Object();
	private static Object s_icon_likeBgMutex = new Object();
	private static Object s_icon_disLikeBgMutex = new Object();
	private static Object s_icon_giftMutex = new Object();
	private static Object s_icon_moneyMutex = new Object();
	private static Object s_icon_rateMutex  = new Object();
	private static Object s_icon_gmapMutex  = new Object();
	private static Object s_icon_shcs_listsMutex  = new Object();
	private static Object s_icon_shcs_listsMutex_act  = new Object();
	private static Object s_icon_shcs_searchMutex  = new Object();
	private static Object s_icon_shcs_searchMutex_act  = new Object();
	private static Object s_icon_shcs_interestingMutex  = new Object();
	private static Object s_icon_shcs_interestingMutex_act  = new Object();
	private static Object s_icon_shcs_profileMutex  = new Object();
	private static Object s_icon_shcs_profileMutex_act  = new Object();
	private static Object s_icon_shopMutex  = new Object();
	private static Object s_icon_shop_bgMutex  = new Object();
	private static Object s_fontawesomeMutex = new Object();
	private static Object s_fontdefaultMutex = new Object();
	
	/**
	 * Chooses which typeface field createFont fills and getFont returns.
	 */
	enum font {
		DEFAULT,
		AWESOME
	}

	/**
	 * Keys for getIconAction; each of the 11 values maps to one bitmap built in setIconActions.
	 */
	enum iconType {
	    BARCODE,
	    MONEY,
	    EDIT,
	    GIFT,
	    LIKE,
	    DISLIKE,
	    RATE,
	    LIKE_BG,
	    DISLIKE_BG,
	    LIKE_W,
	    DISLIKE_W
	}
	
	/**
	 * Tab icons in inactive/active pairs; each value maps to one bitmap loaded in
	 * setIconsShowCase.
	 */
	enum iconShowCase {
	    LISTS,
	    LIST_ACT,
	    SEARCH,
	    SEARCH_ACT,
	    INTERST,
	    INTEREST_ACT,
	    PROFILE,
	    PROFILE_ACT
	}

	/**
	 * With a null context nothing is loaded and every getter keeps returning null.
	 */
	static void init(Context context){
		if (null != context) {
			// The placeholder is scaled to 160x160 before masking, so the stored unknown-user
			// bitmap always has the masked 160 px form.
			Bitmap unkUserBmp = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(context.getResources(), R.drawable.gdiconuserunknown2x),
					160, 160, true
			);
			s_maskUserBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.gdiconmask2x);
			s_unknownUserBmp = util.getMaskedBitmap(unkUserBmp);
			s_noPhotoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.gdnophotoimagebig);
			// Both fonts must be loaded before setIconActions, because setPaintStuff reads the
			// AWESOME typeface to draw the action glyphs.
			createFont(context, font.DEFAULT);
			createFont(context, font.AWESOME);
			setIconActions(context);
			setIconsShowCase(context);
			setShopsHeader(context);
			// Runs last; the icon cache stays null until here.
			iconStorage.init(context);
		}
	}

	/**
	 * Both drawables are built, then the off color replaces the on color when privacy is false:
	 * privacy on gives appGray, off gives appActionBar, and a null context gives null.
	 */
	public static Drawable getDrawableByPrivacy(Context context){
		Drawable res = null;
		if (null != context){
			boolean privacyOn = prefManager.getPrivacyBool(context);
			res = new ColorDrawable(ContextCompat.getColor(context, s_colorPrivacyOn));
			Drawable dOff = new ColorDrawable(ContextCompat.getColor(context, s_colorPrivacyOff));
			if (!privacyOn){
				res = dOff;
			}
		}
		return res;

	}

	/**
	 * Loads the empty-photo placeholder and the shop header background; init calls it once.
	 */
	private static void setShopsHeader(Context context){
		s_icon_shop = BitmapFactory.decodeResource(context.getResources(), R.drawable.gdphotoiconnophoto2x);
		s_icon_shop_bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.shop);
		// The decoded background is replaced by its 130x100 scaled copy, so getShopIconBG always
		// returns the scaled size.
		s_icon_shop_bg = Bitmap.createScaledBitmap(s_icon_shop_bg, 130, 100, true);
	}

	static Bitmap getEmptyPhotoIcon(){
		synchronized (s_icon_shopMutex) {
			return s_icon_shop;
		}
	}

	static Bitmap getShopIconBG(){
		synchronized (s_icon_shop_bgMutex) {
			return s_icon_shop_bg;
		}
	}

	/**
	 * Reports only whether a user bitmap is already cached; unlike getUserBmp it never queries the
	 * database.
	 */
	static boolean hasUserBmp(){
		synchronized (s_userBmpMutex) {
			return (s_userBmp != null);
		}
	}

	/**
	 * Returns the cached user bitmap, or loads it from sqlcontroller and caches it, or falls back
	 * to the unknown-user bitmap.
	 */
	static Bitmap getUserBmp(){
		synchronized (s_userBmpMutex) {
			if (s_userBmp != null) {
				return s_userBmp;
			} else {
				// The query runs while s_userBmpMutex is held, so concurrent callers wait for it;
				// a null result is not cached, so each later call queries again.
				Bitmap user = sqlcontroller.getUserIcon();
				if (user != null) {
					// setUserBmp takes the same monitor again, which Java allows because monitors
					// are reentrant.
					setUserBmp(user);
					return user;
				}
			}
			// Takes s_unknownUserBmpMutex while still holding s_userBmpMutex, so the lock order is
			// user bitmap first, then unknown-user bitmap.
			return getUnknownUserBmp();
		}
	}

	static void setUserBmp(Bitmap bmp){
		synchronized (s_userBmpMutex) {
			s_userBmp = bmp;
		}
	}

	private static void setIconsShowCase(Context context){
		s_icon_shcs_listsI = getPicture(R.drawable.gdtabbarbuttonlistinactive2x, context);
		s_icon_shcs_listsA = getPicture(R.drawable.gdtabbarbuttonlistactive2x, context);
		s_icon_shcs_interestingI = getPicture(R.drawable.gdtabbarbuttoninterestinginactive2x, context);
		s_icon_shcs_interestingA = getPicture(R.drawable.gdtabbarbuttoninterestingactive2x, context);
		s_icon_shcs_profileI = getPicture(R.drawable.gdtabbarbuttonprofileinactive2x, context);
		s_icon_shcs_profileA = getPicture(R.drawable.gdtabbarbuttonprofileactive2x, context);
		s_icon_shcs_searchI = getPicture(R.drawable.gdtabbarbuttonsearchinactive2x, context);
		s_icon_shcs_searchA = getPicture(R.drawable.gdtabbarbuttonsearchactive2x, context);
	}

	/**
	 * Decodes a resource at its stored size without scaling.
	 */
	private static Bitmap getPicture(int resID, Context context){
		return BitmapFactory.decodeResource(context.getResources(), resID);
	}
	
	/**
	 * One Paint is shared by every drawn icon, so a color set inside one builder carries over to
	 * the builders called after it.
	 */
	private static void setIconActions(Context context){
		// The typeface comes from getFont(AWESOME); if the fonts were not loaded it is null and
		// the paint keeps the default typeface.
		Paint paint = setPaintStuff();

		s_icon_barcode = setBarcode(context, paint);
		s_icon_edit = setEdit(context, paint);
		s_icon_gift = setGift(context, paint);
		s_icon_money = setMoney(context, paint);
		s_icon_like = setLike(context);
		s_icon_disLike = setDisLike(context);
		s_icon_likew = setLikeW(context);
		s_icon_disLikew = setDisLikeW(context);
		s_icon_rate = setRate(context, paint);
		// Both background builders set the shared paint to white, the color it already has, so
		// their order does not change any icon's look.
		s_icon_disLikeBg = setDisLikeBG(context, paint);
		s_icon_likeBg = setLikeBG(context, paint);
		s_icon_gmap = setGMapIcon(context);
	}

	/**
	 * Scales the map marker to 20x30 px.
	 */
	static Bitmap setGMapIcon(Context context){
		return Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.googlemarkersmall),
				20, 30, true
		);
	}

	static Bitmap getGMapMarker(){
		synchronized (s_icon_gmapMutex) {
			return s_icon_gmap;
		}
	}

	/**
	 * Returns null only if no case matches; a null type makes the enum switch throw
	 * NullPointerException.
	 */
	static Bitmap getIconShowCase(iconShowCase type){
		Bitmap res = null;
		switch(type){
			case LISTS:
				synchronized (s_icon_shcs_listsMutex) {
					res = s_icon_shcs_listsI;
				}
				break;
			case LIST_ACT:
				synchronized (s_icon_shcs_listsMutex_act) {
					res = s_icon_shcs_listsA;
				}
				break;
			case SEARCH:
				synchronized (s_icon_shcs_searchMutex) {
					res = s_icon_shcs_searchI;
				}
				break;
			case SEARCH_ACT:
				synchronized (s_icon_shcs_searchMutex_act) {
					res = s_icon_shcs_searchA;
				}
				break;
			case INTERST:
				synchronized (s_icon_shcs_interestingMutex) {
					res = s_icon_shcs_interestingI;
				}
				break;
			case INTEREST_ACT:
				synchronized (s_icon_shcs_interestingMutex_act) {
					res = s_icon_shcs_interestingA;
				}
				break;
			case PROFILE:
				synchronized (s_icon_shcs_profileMutex) {
					res = s_icon_shcs_profileI;
				}
				break;
			case PROFILE_ACT:
				synchronized (s_icon_shcs_profileMutex_act) {
					res = s_icon_shcs_profileA;
				}
				break;
		}
		return res;
	}
	
	/**
	 * Same lookup pattern as getIconShowCase: one lock per icon, and a null type throws
	 * NullPointerException in the switch.
	 */
	static Bitmap getIconAction(iconType type){
		Bitmap res = null;
		switch(type){
		case BARCODE:
			synchronized (s_icon_barcodeMutex) {
				res = s_icon_barcode;
			}
			break;
		case MONEY:
			synchronized (s_icon_moneyMutex) {
				res = s_icon_money;
			}
			break;
		case GIFT:
			synchronized (s_icon_giftMutex) {
				res = s_icon_gift;
			}
			break;
		case EDIT:
			synchronized (s_icon_editMutex) {
				res = s_icon_edit;
			}
			break;
		case LIKE:
			synchronized (s_icon_likeMutex) {
				res = s_icon_like;
			}
			break;
		case LIKE_W:
			synchronized (s_icon_likewMutex) {
				res = s_icon_likew;
			}
			break;
		case DISLIKE:
			synchronized (s_icon_disLikeMutex) {
				res = s_icon_disLike;
			}
			break;
		case DISLIKE_W:
			synchronized (s_icon_disLikewMutex) {
				res = s_icon_disLikew;
			}
			break;
		case RATE:
			synchronized (s_icon_rateMutex) {
				res = s_icon_rate;
			}
			break;
		case LIKE_BG:
			synchronized (s_icon_likeBgMutex) {
				res = s_icon_likeBg;
			}
			break;
		case DISLIKE_BG:
			synchronized (s_icon_disLikeBgMutex) {
				res = s_icon_disLikeBg;
			}
			break;
		}
		return res;
	}
	
	/**
	 * Draws a 30x30 ARGB bitmap filled with appActionBar, then the icon_rate glyph string in the
	 * shared paint at x=2 with baseline y=25, which leaves 5 px below the baseline at text size
	 * 25.
	 */
	private static Bitmap setRate(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

		Canvas canvas28 = new Canvas(res);
		// The color resource is read as its text form and parsed by Color.parseColor.
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appActionBar)));
		canvas28.drawText(context.getString(R.string.icon_rate), 2, 25, paint);
		
		return res;
	}
	
	/**
	 * Decoded as is, so the like and dislike icons ignore the shared paint.
	 */
	private static Bitmap setLike(Context context){
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.gdiconlike2x);
	}
	
	private static Bitmap setDisLike(Context context){
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.gdicondislike2x);
	}
	
	private static Bitmap setLikeW(Context context){
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.gdiconlike2xw); 
	}
	
	private static Bitmap setDisLikeW(Context context){
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.gdicondislike2xw);
	}
	
	
	/**
	 * Same recipe as setRate with the icon_barcode glyph.
	 */
	private static Bitmap setBarcode(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

		Canvas canvas28 = new Canvas(res);
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appActionBar)));
		canvas28.drawText(context.getString(R.string.icon_barcode), 2, 25, paint);
		
		return res;
	}
	
	
	/**
	 * Same 30x30 glyph recipe, but on appGreen with the icon_likeBg glyph.
	 */
	private static Bitmap setLikeBG(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		
		paint.setColor(Color.WHITE);
		Canvas canvas28 = new Canvas(res);
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appGreen)));
		canvas28.drawText(context.getString(R.string.icon_likeBg), 2, 25, paint);
		
		return res;
	}
	
	/**
	 * Same 30x30 glyph recipe, but on appRed with the icon_dislikeBg glyph.
	 */
	private static Bitmap setDisLikeBG(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		
		paint.setColor(Color.WHITE);
		Canvas canvas28 = new Canvas(res);
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appRed)));
		canvas28.drawText(context.getString(R.string.icon_dislikeBg), 2, 25, paint);
		
		return res;
	}
	
	
	/**
	 * The edit glyph sits at x=4 with baseline 24, one pixel higher than the other glyph icons.
	 */
	private static Bitmap setEdit(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		
		Canvas canvas28 = new Canvas(res);
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appActionBar)));
		canvas28.drawText(context.getString(R.string.icon_edit), 4, 24, paint);
		
		return res;
	}
	
	/**
	 * The gift glyph sits at x=4 with baseline 25.
	 */
	private static Bitmap setGift(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

		Canvas canvas28 = new Canvas(res);
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appActionBar)));
		canvas28.drawText(context.getString(R.string.icon_gift), 4, 25, paint);
		
		return res;
	}
	
	/**
	 * The money glyph sits at x=1 with baseline 25.
	 */
	private static Bitmap setMoney(Context context, Paint paint){
		Bitmap res = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		
		Canvas canvas28 = new Canvas(res);
		canvas28.drawColor(Color.parseColor(context.getResources().getString(R.color.appActionBar)));
		canvas28.drawText(context.getString(R.string.icon_money), 1, 25, paint);
		
		return res;
	}
	
	/**
	 * Builds a new Paint on each call: white, anti-aliased, text size 25, with the AWESOME
	 * typeface, so it picks up the font only if createFont ran first.
	 */
	static Paint setPaintStuff(){

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(sharedStuff.getFont(font.AWESOME));
		paint.setTextSize(25f);
		paint.setAntiAlias(true);
		
		return paint;
	}
	
	/**
	 * Loads the typeface from a fixed asset name and replaces any earlier one under that font's
	 * lock.
	 */
	static void createFont(Context context, font type){
		switch(type){

		case DEFAULT:
			synchronized (s_fontdefaultMutex) {
				s_fontdefault = Typeface.createFromAsset(context.getAssets(), "font-default.ttf");
			}
			break;
		case AWESOME:
			synchronized (s_fontawesomeMutex) {
				s_fontawesome = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
			}
			break;
		}
	}
	
	/**
	 * Returns null for a font that createFont has not loaded yet.
	 */
	static Typeface getFont(font type){
		Typeface res = null;
		switch(type){
		case DEFAULT:
			synchronized (s_fontdefaultMutex) {
				res = s_fontdefault;
			}
			break;
		case AWESOME:
			synchronized (s_fontawesomeMutex) {
				res = s_fontawesome;
			}
			break;
		}
		
		return res;
	}

	/**
	 * A null bitmap is ignored, so the previous placeholder stays in place.
	 */
	static void setNoPhotoBmp(Bitmap bmp){
		if (bmp != null) {
			synchronized (s_noPhotoBmpMutex) {
				s_noPhotoBmp = bmp;
			}
		}
	}

	static Bitmap getNoPhotoBmp(){
		synchronized (s_noPhotoBmpMutex) {
			return s_noPhotoBmp;
		}
	}

	/**
	 * Set by init to the masked 160 px placeholder; getUserBmp returns it when no user bitmap
	 * exists.
	 */
	private static Bitmap s_unknownUserBmp = null;
	static void setUnknownUserBmp(Bitmap bmp){
		if (bmp != null) {
			synchronized (s_unknownUserBmpMutex) {
				s_unknownUserBmp = bmp;
			}
		}
	}

	static Bitmap getUnknownUserBmp(){
		synchronized (s_unknownUserBmpMutex) {
			return s_unknownUserBmp;
		}
	}

	/**
	 * Returns the mask image decoded in init at its stored size.
	 */
	static Bitmap getMaskBmp(){
		synchronized (s_maskUserBmpMutex) {
			return s_maskUserBmp;
		}
	}
	
	/**
	 * Reads the attr array from the JSON, orders it by PRIO through util.getSortedIndex, and
	 * publishes the result; any null step along the way leaves the previous list in place.
	 */
	static void setAttrList(JSONObject jsonObj){
		if (jsonObj != null){
			JSONArray jAttr = (JSONArray)util.getShitFromJsonObj(jsonObj, "attr", JSONArray.class, null);
			if (null != jAttr){
				int[] sorted = util.getSortedIndex(jAttr, protocol.key.PRIO, false);
				if (null != sorted){
					// The new array is filled completely before it is published under the lock, so
					// readers see either the old list or the whole new one.
					JSONObject[] temp = new JSONObject[sorted.length];
					for (int i = 0; i < sorted.length; i++){
						// Each value of sorted is passed as the PRIO to match, and the matching
						// object from the array fills slot i.
						temp[i] = util.getJsonFromArrayWhere(jAttr, protocol.key.PRIO, sorted[i]);
					}
					synchronized(s_attrListMutex){
						s_attrList = temp;
					}	
				}

			}
		}
	}
	
	/**
	 * Returns the shared array itself, so a change made by one caller is seen by every caller.
	 */
	static JSONObject[] getAttrList(){
		synchronized(s_attrListMutex){
			return s_attrList;
		}
	}

	/**
	 * класс-хранилище иконок: LRU-кеш иконок по ptoken + masked.
	 */
	static class iconStorage {
		/**
		 * Кеш иконок. Ключ - ptoken + masked
		 */
		private static LruCache<iconKey, icon> cache = null;
		/**
		 * The wait in getIcon polls every 100 ms for up to 10000 ms, which is at most 100 sleeps.
		 */
		private static final long LOADING_WAIT_TIMEOUT = 10000;
		private static final long LOADING_WAIT_RETRY_EACH = 100;
		/**
		 * createdFrom tag given to icons stored through setGlobalIcon.
		 */
		private static final String CREATED_FROM_GLOBAL = "global";

		/**
		 * LRU cache with capacity counted in entries; it adds debug counting and a warning log
		 * each time an entry leaves.
		 */
		static private class lruCache extends LruCache<iconKey, icon>{
			/**
			 * Appears only in the memory log written by init.
			 */
			final static float CACHE_SIZE_TO_JVM_HEAP = 0.5f;

			/**
			 * @param maxSize максимальное число записей в кеше
			 */
			public lruCache(int maxSize) {
				super(maxSize);
			}
			@Override
			protected void entryRemoved(boolean evicted, iconKey key,
					icon oldValue, icon newValue) {
				// LruCache calls this on eviction, on explicit remove and when put replaces a
				// value, so each case is counted and logged.
				super.entryRemoved(evicted, key, oldValue, newValue);
				logger.autoLogger.incCounter("iconStorage CACHE ENTRY DELETED", info.DEBUG_ICON_STORAGE);
				logger.w(String.format("iconStorage DELETED cache entry: key=(ptoken=%s,masked=%s)",
						key.ptoken, key.masked), true);
			}
		}

		/**
		 * вызывается из sharedStuff.init
		 * @param context контекст аппликухи
		 */
		static void init(Context context){
			// getMemoryClass gives the per-app heap limit in megabytes, which is logged next to
			// the fixed cache figures.
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			logger.i(String.format("[iconStorage] " +
					"DETECTED JVM MEMORY: max heap = %dMb, lruCache (bitmaps) = %dMb (*%.1f)",
					am.getMemoryClass(),
					10,
					lruCache.CACHE_SIZE_TO_JVM_HEAP
					), info.isDebug());
			// кеш на 10 записей
			cache = new LruCache<>(10);
		}

		/**
		 * устанавливает иконку ответу пакета - если она есть в кеше и актуальна,
		 * в противном случае возвращает значение false
		 * @param pak пакет запроса иконки
		 * @param isPersonal персональная ли иконка
		 * @return true если иконка есть в кеше и она актуальна, иначе false
		 */
		static boolean getIcon(controller.pakkage pak, boolean isPersonal){
			// Answers an icon request from the cache: returns true after filling in the response,
			// or false when the caller must fetch the icon.
			AppGoods.getPerfLogger().start("getIcon", "iconStorage");
			icon icon = null;
			// An empty or missing token makes the inner lookup return null, so the method returns
			// false.
			String ptoken = (String)util.getShitFromJsonObj(pak.getRequestJson(), "token", String.class, null);
			long updated = pak.getUpdated(true);
			// Locks the iconStorage class, the same lock getIcon and removeIcon take before the
			// cache's own lock, so this thread holds it during the loading wait. This needs init
			// to have run first, because the lookup uses the cache.
			synchronized (iconStorage.class){
				icon = getIcon(ptoken, updated, isPersonal);
			}
			// The inner lookup checks freshness only on its normal path; an interrupted wait
			// returns the entry unchecked, so freshness is tested again here.
			if (icon != null &&
					icon.updated >= updated){
				//иконка из кеша успешно найдена - теперь надо составить ответ =)
				util.jsonBuilder jResp = new util.jsonBuilder(false);
				util.jsonBuilder jPToken = new util.jsonBuilder(false);
				jPToken.put(protocol.key.ID, ptoken);
				jPToken.put(protocol.key.U, icon.updated);
				// The response carries the token as ID and the cached timestamp as U, so the
				// receiver sees which version it got.
				jResp.putAct(protocol.actions.ICON_GET).putErrorcode(protocol.errorcode.OK);
				jResp.put(protocol.key.PTOKEN, jPToken.getObj());
				pak.setResponse(jResp.getObj(), true);
				pak.setIcon(icon);
				// Without a handler the response and icon are still set, but no completion
				// callback runs.
				if (pak.hdr != null) {
					// onCompleted runs later on the handler's thread, after this method has
					// already returned true.
					pak.hdr.post(new Runnable() {
						@Override
						public void run() {
							pak.hdr.onCompleted(pak);
						}
					});
				}
				AppGoods.getPerfLogger().stop("getIcon", "iconStorage");
				return true;
			} else if (icon != null) {
				//имеем неактуальную иконку - её надо удалить
				removeIcon(ptoken, isPersonal);
			}
			AppGoods.getPerfLogger().stop("getIcon", "iconStorage");
			return false;
		}

		/**
		 * удаляет иконку из кеша для ptoken
		 * @param ptoken ПТОКЕН
		 * @return true если удалена иконка из кеша, иначе false
		 */
		static synchronized boolean removeIcon(String ptoken, boolean isPersonal){
			// Locks iconStorage.class because the method is static synchronized; returns true only
			// if an entry existed for that token and masked pair.
			boolean res = false;
			if (util.isStrNotEmpty(ptoken)) {
				iconKey key = new iconKey();
				key.masked = isPersonal;
				key.ptoken = ptoken;
				// LruCache.remove returns the old value, or null when the key is absent.
				icon icon = cache.remove(key);
				if (icon != null){
					res = true;
				}
			}
			return res;
		}

		/**
		 * возвращает иконку/заглушку по токену и тому, что это (магзаин или юзер)
		 * @param ptoken токен
		 * @param updated timestamp актуальности иконки
		 * @param isPersonal это персональная иконка или нет (магазин/юзер)
		 * @return icon если она есть, начато ее обавление/обновление или null если иконки нет в кеше
		 */
		static icon getIcon(String ptoken, long updated, boolean isPersonal){
			// Returns the entry only if its timestamp is at least the requested one: with a cached
			// updated of 500, a request for 400 gets the icon and a request for 600 gets null.
			synchronized (iconStorage.class) {
				AppGoods.getPerfLogger().start("getIcon", "iconStorage");
				icon res = null;
				if (util.isStrNotEmpty(ptoken)) {
					iconKey key = new iconKey();
					key.masked = isPersonal;
					key.ptoken = ptoken;
					// A hit also makes this entry the most recently used, which delays its
					// eviction.
					Object tempKey = cache.get(key);
					if (tempKey != null){
						icon curr = (icon)tempKey;
						long timeOut = 0;
						// Polls while another thread marks the entry as loading, holding the class
						// lock, so removeIcon and other getIcon callers block meanwhile; setIcon
						// takes no class lock and can still run. After 10000 ms the loop stops and
						// the freshness check runs on whatever state the entry has.
						while (curr.loading){
							if (timeOut >= LOADING_WAIT_TIMEOUT) {
								break;
							} else {
								AppGoods.getPerfLogger().start("getIcon.HOLD", "iconStorage");
								try {
									Thread.sleep(LOADING_WAIT_RETRY_EACH);
								} catch (InterruptedException e) {
									// An interrupt returns the entry at once, whether still
									// loading or stale; the thrown InterruptedException clears the
									// thread's interrupt flag.
									return curr;
								}
								timeOut += LOADING_WAIT_RETRY_EACH;
								AppGoods.getPerfLogger().stop("getIcon.HOLD", "iconStorage");
							}
						}
						if (curr.updated >= updated){
							logger.i(2, String.format("iconStorage: icon FOUND"), info.DEBUG_ICON_STORAGE);
							res = curr;
						}
					} else {
						// A miss is logged at error level when icon-storage debugging is on.
						logger.e(2, String.format("iconStorage: icon not found: ptoken=%s; masked=%s",
								key.ptoken,
								key.masked
						), info.DEBUG_ICON_STORAGE);
					}
				}
				AppGoods.getPerfLogger().stop("getIcon", "iconStorage");

				return res;
			}
		}

		/**
		 * устанавливает иконку для постоянности - createdFrom = "global".
		 * значение ключа в кеше перезаписывается
		 * @param ptoken ПТОКЕН - ключ для доступа к иконке
		 * @param icon иконка
		 * @param masked это заглушка или нет
		 * @param updated timeStamp, "Нам нужна иконка, порожденная
		 *                timeStamp'ом не меньшим, нежели параметр"
		 */
		static void setGlobalIcon(String ptoken, Bitmap icon, boolean masked, long updated){
			// Stores the icon with createdFrom set to global.
			setIcon(ptoken, icon, masked, CREATED_FROM_GLOBAL, updated);
		}

		/**
		 * устанавливает иконку заданного типа для ключа ptoken. Значение ключа
		 * в кеше перезаписывается
		 * @param ptoken ПТОКЕН - ключ для доступа к иконке
		 * @param bmp иконка
		 * @param masked иконка магазина или юзера. существует 2 возможных типа иконок - неименованный
		 *               юзер (заглушка) - masked = true, или обычная иконка для любой сущности -
		 *               masked = false
		 * @param updated timeStamp, "Нам нужна иконка, порожденная
		 *                timeStamp'ом не меньшим, нежели параметр"
		 */
		static void setIcon(String ptoken, Bitmap bmp, boolean masked, String createdFrom, long updated){
			// An empty token, an empty createdFrom or a null bitmap is ignored without storing
			// anything.
			if (util.isStrNotEmpty(ptoken) &&
					util.isStrNotEmpty(createdFrom) &&
					bmp != null){
				icon icon = new icon();
				iconKey key = new iconKey();
				key.masked = masked;
				key.ptoken = ptoken;

				icon.updated = updated;
				icon.masked = masked;
				icon.createdFrom = createdFrom;
				icon.bmp = bmp;
				icon.ptoken = ptoken;

				// put replaces any entry with the same token and masked pair, and adding an 11th
				// key evicts the least recently used entry. A new entry always starts with loading
				// false.
				cache.put(key, icon);
				logger.autoLogger.incCounter("iconStorage SET", info.DEBUG_ICON_STORAGE);
			}
		}

		/**
		 * Cache key: token plus masked flag, so the same token can hold one masked and one plain
		 * icon.
		 */
		static class iconKey {
			private static final String HASH_DELIMITER = "%HASHDELIM%";
			String ptoken = null;
			boolean masked = false;

			@Override
			public boolean equals(Object o) {
				boolean res = false;
				if (o != null) {
					if (o instanceof iconKey) {
						iconKey key = (iconKey)o;
						String kPtoken = key.ptoken;
						boolean kMasked = key.masked;
						boolean ptokenIsEq = false;
						// If the other token is non-empty, the tokens must match exactly; two
						// empty tokens count as equal, and an empty token never matches a
						// non-empty one. The shown callers never build keys with empty tokens.
						if (util.isStrNotEmpty(kPtoken)){
							ptokenIsEq = kPtoken.equals(ptoken) | ptokenIsEq;
						} else if (!util.isStrNotEmpty(ptoken)){
							//ничего не передаем - ничего не получаем
							ptokenIsEq = true;
						} else {
							ptokenIsEq = ptoken.equals(kPtoken) | ptokenIsEq;
						}
						res = ptokenIsEq &
								(kMasked == masked);
					}
				}
				return res;
			}

			@Override
			public int hashCode() {
				// Hashes the joined text, for example token abc with masked true gives
				// "abc%HASHDELIM%true"; the delimiter keeps the token from running into the flag
				// text.
				int res = String.format("%s%s%s", ptoken, HASH_DELIMITER, masked).hashCode();
				return res;
			}
		}

		/**
		 * Cached entry: the bitmap with its token, masked flag, timestamp used for freshness
		 * checks, creation tag, and the loading flag that getIcon polls.
		 */
		static class icon {
			long updated = 0;
			String ptoken = null;
			Bitmap bmp = null;
			boolean masked = false;
			String createdFrom = null;
			boolean loading = false;
		}
	}

}
