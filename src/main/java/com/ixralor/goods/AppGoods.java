/*
 * Sets up the app-wide singletons once per process and keeps the version, language and performance
 * logger for static lookup. onCreate stores the instance and reads the optional goods.local
 * override first, because the controller's host override and the crash report address both depend
 * on it. It then builds the controller and initialises storage, shared resources, preferences and
 * the list provider. The analytics enums feed send methods that only write debug log lines.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.drc.performancelogger.Logger;

/**
 * ACRA takes its report address from this annotation; onCreate then sets it again through
 * localUrl, so a set goods.local redirects reports as well.
 */
@ReportsCrashes(formUri = AppGoods.CRASH_FORM_URI)
public class AppGoods extends Application {
	/**
	 * Must be a compile-time constant because the annotation refers to it.
	 */
	static final String CRASH_FORM_URI = "https://crash.example/api/crashes/";

	private static AppGoods s_app;
	private static final Logger s_perfLogger = new Logger();
	private static String s_ver;
	private static int s_verCode = -1;
	static boolean s_updateDlgShown = false;
	/**
	 * "host:port" from the system property goods.local; null keeps the code's own addresses.
	 */
	static String s_local;

	public enum analyticsScreenName {
		BAR_LISTS, COMMENTS, FAVGOODS, FRIENDS, FRIENDSHIP_REQUEST, GALLERY, GOODSRATING, GOOGLE_API_PICKER,
		HISTORY_ACCOUNTS, HISTORY_ALL, HISTORY_FRIENDS, HISTORY_MODERATION, HISTORY_RELATED_ACTIONS, HISTORY_SEARCH,
		HISTORY_SELF, HISTORY_USER, HISTORY_USER_PRICE, LASTFEEDBACK, LASTPHOTOS, LISTS, LISTS_ADDITIONAL,
		LISTS_ADDITIONAL_NEW, LOGIN, POPULARGOODS, PRODUCT, PROFILE, PROFILESELF, SEARCH, SEARCH_ATTR, SHOPSLIST,
		USERRATING, about, undefined
	}

	public enum analyticsEventAction {
		AUTHORIZATION_EMAIL, AUTHORIZATION_FB, AUTHORIZATION_FQ, AUTHORIZATION_GP, AUTHORIZATION_TWIT, AUTHORIZATION_VK,
		AUTHORIZATION_ERROR_EMAIL_DUPEMAIL, AUTHORIZATION_ERROR_EMAIL_NOEMAILPASSWORD, AUTHORIZATION_ERROR_FB_DUPEMAIL,
		AUTHORIZATION_ERROR_FQ_DUPEMAIL, AUTHORIZATION_ERROR_GP_DUPEMAIL, AUTHORIZATION_ERROR_TW_DUPEMAIL,
		AUTHORIZATION_ERROR_VK_DUPEMAIL,
		REGISTER_EMAIL, REGISTER_FB, REGISTER_FQ, REGISTER_GP, REGISTER_TWIT, REGISTER_VK,
		FOURSQUARE_ERROR, FOURSQUARE_ERROR_PERSONAL, FOURSQUARE_ERROR_CREATE_SHOP, FOURSQUARE_ERROR_CREATE_SHOP_PERSONAL,
		WIDGET_QUICK_SCAN_UPDATE;

		/**
		 * Cached at construction so sendEvent reads a field instead of calling name().
		 */
		public final String name = name();
	}

	public enum analyticsEventCategory {
		ACCOUNT, FOURSQUARE, WIDGET
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that get() already returns the instance to code run by the initialisers
		// below.
		s_app = this;
		s_local = System.getProperty("goods.local");
		if (s_local != null) {
			// Splits at the last colon, so everything before it is the host; the part after it
			// must parse as an integer port.
			int colon = s_local.lastIndexOf(':');
			controller.hostResolver.setHostOverride(s_local.substring(0, colon));
			controller.hostResolver.setPortOverride(Integer.parseInt(s_local.substring(colon + 1)));
		}
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			s_ver = pi.versionName;
			// If the lookup throws, the version stays null and the code stays -1.
			s_verCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		new controller(this);
		sqlcontroller.setContext(this);
		global.exceptionHandler.init(this);
		// Runs after s_local is read; with no override the constant passes through unchanged.
		ACRA.getConfig().setFormUri(localUrl(CRASH_FORM_URI));
		storageManager.init(this);
		sharedStuff.init(this);
		global.init(this);
		ListProvider.setContext(this);
		prefManager.init(this);
	}

	static AppGoods get() {
		return s_app;
	}

	/**
	 * With s_local set, https://host/path?q becomes http://<s_local>/host/path?q (the host's port is
	 * dropped); otherwise the url is returned as it is.
	 */
	static String localUrl(String url) {
		if (s_local == null || url == null || !url.contains("://"))
			return url;
		String rest = url.substring(url.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		String host = slash < 0 ? rest : rest.substring(0, slash);
		return "http://" + s_local + "/" + host.replaceFirst(":\\d+$", "") + (slash < 0 ? "" : rest.substring(slash));
	}

	static String getLang() {
		return Locale.getDefault().getLanguage();
	}

	static String getVer() {
		return s_ver;
	}

	static int getVerCode() {
		return s_verCode;
	}

	static Logger getPerfLogger() {
		return s_perfLogger;
	}

	/**
	 * The crash and update service is not part of this build: the registration is only logged.
	 */
	static void hockeyRegister(Activity act) {
		logger.d(String.format("hockeyRegister: %s", act.getClass().getSimpleName()), info.isDebug());
	}

	static void sendEvent(analyticsEventCategory category, analyticsEventAction action, String label) {
		logger.d(String.format("analytics event: %s / %s / %s", category, action.name, label), info.isDebug());
	}

	static void sendScreenName(analyticsScreenName screen) {
		logger.d(String.format("analytics screen: %s", screen), info.isDebug());
	}
}
