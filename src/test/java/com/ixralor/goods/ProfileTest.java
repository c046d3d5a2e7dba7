/*
 * Drives the signed-in showcase screens under Robolectric against an in-process GoodsServer, and
 * checks both what the UI shows and what the server ends up holding for the account. Each test
 * signs in through StartTest and reaches a screen through the static helpers profileTab, settings,
 * open and editor. It then acts on views or on the latest dialog through pick, type and button.
 * Finally it polls with phone.waitFor until the screen text or the server record read through
 * account and held matches. Setup runs StartTest.local once for the class, then a new process and
 * a toast reset before each test.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GoodsServer;

/**
 * The own profile and settings: log out, the profile tab, privacy, the profile's
 * fields, photo and place, the password, network limits, language,
 * currency, price expiry and the cache; the old token refused after a password change.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@BeforeClass
	public static void local() throws Exception {
		StartTest.local();
	}

	@Before
	public void newProcess() throws Exception {
		new StartTest().newProcess();
		// Clears the recorded toasts, so a toast check in this test cannot match one shown by an
		// earlier test.
		ShadowToast.reset();
	}

	/** The account the server holds for the address. */
	@SuppressWarnings("unchecked")
	static JSONObject account(String email) {
		try {
			// The address is first looked up in m_emails to get a key, and that key then selects
			// the account JSON in m_users.
			Field u = GoodsServer.class.getDeclaredField("m_users"), e = GoodsServer.class.getDeclaredField("m_emails");
			u.setAccessible(true);
			e.setAccessible(true);
			// The maps are read while holding the lock on phone.s_server, and held and
			// showsOwnProfile take the same lock around their own use of the returned object.
			synchronized (phone.s_server) {
				return ((Map<String, JSONObject>) u.get(phone.s_server)).get(((Map<String, String>) e.get(phone.s_server)).get(email));
			}
		} catch (ReflectiveOperationException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Reads the value at a slash path such as privacy/photo or ptoken/id in the account JSON,
	 * under the same lock as account. The tests poll it inside waitFor because the server applies
	 * a change only after the app has sent it.
	 */
	static Object held(String email, String path) {
		synchronized (phone.s_server) {
			return util.getShitFromJsonObj(account(email), path);
		}
	}

	static void profileTab(ActivityShowcase sc) throws Exception {
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		// The tab counts as loaded only once the editing row text shows and the left bar has a
		// child, because settings clicks that first child next. The wait lasts up to 10000 ms.
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Изменить") && ((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildCount() > 0, 10000));
	}

	/** The profile tab, then its cog: the settings. */
	static void settings(ActivityShowcase sc) throws Exception {
		profileTab(sc);
		((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildAt(0).performClick();
		assertTrue(ShowcaseTest.shows(sc, "fragmentPrefs"));
	}

	/**
	 * Taps the row with the given text anywhere in the window, then asserts that the named
	 * fragment comes up.
	 */
	static void open(ActivityShowcase sc, String row, String screen) throws Exception {
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), row));
		assertTrue(ShowcaseTest.shows(sc, screen));
	}

	/** The settings, then the profile editor once it shows the profile. */
	static fragmentProfileEdit editor(ActivityShowcase sc) throws Exception {
		settings(sc);
		open(sc, "Изменить профиль", "fragmentProfileEdit");
		// Waits for the root to be visible and for a view with id 5 to exist, since the tests
		// below click that view to save. The fragment is then taken from the showcase container.
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.root).getVisibility() == View.VISIBLE && sc.findViewById(5) != null, 10000));
		return (fragmentProfileEdit) sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks an entry of the list the latest dialog shows (context menus, choices). */
	static void pick(int position) {
		// Finds the dialog's list by walking its view tree. populateItems makes the ListView
		// create its item views, so that getChildAt(position) has a view to click.
		ListView l = (ListView) find(dialog().getWindow().getDecorView(), ListView.class);
		shadowOf(l).populateItems();
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
	}

	/**
	 * Depth-first search that checks v itself before its children and returns the first view of
	 * class c, or null when the tree has none.
	 */
	static View find(View v, Class<?> c) {
		if (c.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), c);
				if (r != null)
					return r;
			}
		return null;
	}

	static void button(int which) {
		((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
		// Runs the main looper's pending tasks, so work posted by the click is done before the
		// next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static boolean toast(int res) throws Exception {
		// Resolves the resource in the app's current locale and asks StartTest whether a toast
		// with that text was shown.
		return StartTest.toast(AppGoods.get().getString(res));
	}

	@Test
	public void changesAccount() throws Exception {
		ActivityShowcase sc = StartTest.signIn("leo@mail.example", "secret77");
		settings(sc);
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Сменить аккаунт"));
		((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button confirms, the screen must finish within 5000 ms and the next
		// started activity must be the login screen. The token must also be gone both from
		// protocol in memory and from sqlcontroller's storage.
		assertTrue(phone.waitFor(sc::isFinishing, 5000));
		assertEquals(ActivityLogin.class.getName(), shadowOf(sc).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, protocol.getKToken());
		assertFalse(util.isStrNotEmpty(sqlcontroller.getKToken()));
	}

	@Test
	public void showsOwnProfile() throws Exception {
		StartTest.account("pia@mail.example", "secret77");
		// Seeds the account with stats, badges, points and a description before sign-in, so the
		// profile tab has them to show.
		synchronized (phone.s_server) {
			JSONObject a = account("pia@mail.example");
			a.put("stats_short", new JSONObject("{scan_cnt: 3, scan_pt: 6, photo_cnt: 1, photo_pt: 5}")).put("badges", new JSONObject("{r: 2, l: 1}")).put("pt", 11).put("desc", "Cheese lover");
		}
		ActivityShowcase sc = StartTest.signIn("pia@mail.example", "secret77");
		profileTab(sc);
		String t = phone.texts(sc).toString();
		for (String s : new String[]{"pia", "Cheese lover", "Статистика", "Сканирования", "Фото"})
			assertTrue(s, t.contains(s));
		assertFalse(t.contains("Цены"));
		assertEquals("1", ((TextView) sc.findViewById(R.id.showcaseBadge)).getText().toString());
		// No currency was seeded, yet the activity's preferences must hold RUB after sign-in.
		assertEquals("RUB", sc.getPreferences(0).getString("KEY_CURRENCY", null));
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Изменить"));
		// The edit tap starts another showcase activity instead of switching fragments. The
		// started intent is therefore built into its own activity, which must open the profile
		// editor.
		ActivityShowcase edit = Robolectric.buildActivity(ActivityShowcase.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		assertTrue(ShowcaseTest.shows(edit, "fragmentProfileEdit"));
	}

	@Test
	public void goesPrivateAndSetsPrivacy() throws Exception {
		ActivityShowcase sc = StartTest.signIn("ivy@mail.example", "secret77");
		profileTab(sc);
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Приватность"));
		// Tapping the privacy row on the profile tab must set the privacy flag in prefManager.
		assertTrue(prefManager.getPrivacyBool(sc));
		settings(sc);
		open(sc, "Настройки приватности", "fragmentPrefsPrivacy");
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Всем"), 10000));
		String[] rows = {"Фото", "Контакты"};
		// Row i takes list entry i + 1, so the photo row takes entry 1 and the contacts row takes
		// entry 2.
		for (int i = 0; i < 2; i++) {
			assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), rows[i]));
			pick(i + 1);
		}
		// The server stores these picks as numbers: entry 1 of the photo list as 3, and entry 2 of
		// the contacts list as 9.
		assertTrue(phone.waitFor(() -> Integer.valueOf(3).equals(held("ivy@mail.example", "privacy/photo")) && Integer.valueOf(9).equals(held("ivy@mail.example", "privacy/contacts")), 10000));
		sc.onBackPressed();
		open(sc, "Настройки приватности", "fragmentPrefsPrivacy");
		// Leaving and reopening the screen reloads it, and the row summaries must show the two
		// stored choices.
		assertTrue(phone.waitFor(() -> phone.texts(sc).toString().contains("Фото, Друзьям, Контакты, Только мне"), 10000));
	}

	/**
	 * Replaces the text of the first EditText found in the latest dialog.
	 */
	static void type(String text) {
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
	}

	@Test
	public void editsProfileFields() throws Exception {
		ActivityShowcase sc = StartTest.signIn("eve@mail.example", "secret77");
		editor(sc);
		((EditText) sc.findViewById(R.id.etNickname)).setText("  ");
		// A nickname made only of spaces must be refused on save with the empty-name toast.
		sc.findViewById(5).performClick();
		assertTrue(toast(R.string.shEmptyNameAllertMessage));
		sc.findViewById(R.id.tvAboutMe).performClick();
		// 251 characters is one over the limit of 250 named in the toast, so OK is refused. No tap
		// follows before the next type, so that call still writes into the latest dialog.
		type(new String(new char[251]).replace('\0', 'a'));
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StartTest.toast(sc.getString(R.string.fragGoodsAlertLong, 250)));
		type("Cheese lover");
		button(DialogInterface.BUTTON_POSITIVE);
		sc.findViewById(R.id.tel).performClick();
		type("79001234567");
		button(DialogInterface.BUTTON_POSITIVE);
		// The email row shows the address shortened, and that shortened text is what the tap looks
		// for.
		ShowcaseTest.tap(sc.findViewById(R.id.email), "eve@mail.e...");
		type("eve@mail");
		// For an address without a dot after the @, OK stays disabled. The full address typed next
		// enables it.
		assertFalse(((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type("eve.lee@mail.example");
		button(DialogInterface.BUTTON_POSITIVE);
		((EditText) sc.findViewById(R.id.etNickname)).setText("Eve");
		((EditText) sc.findViewById(R.id.etFullname)).setText("Eve Lee");
		sc.findViewById(5).performClick();
		assertTrue(ShowcaseTest.shows(sc, "fragmentPrefs"));
		// After saving, the server files the account under the new address, so account is polled
		// by that address.
		assertTrue(phone.waitFor(() -> account("eve.lee@mail.example") != null, 10000));
		JSONObject a = account("eve.lee@mail.example");
		assertEquals("Eve Lee 79001234567", a.get("fullname") + " " + a.get("phone"));
		profileTab(sc);
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Eve") && phone.texts(sc).contains("Cheese lover"), 10000));
	}

	@Test
	public void setsProfileLocation() throws Exception {
		ActivityShowcase sc = StartTest.signIn("max@mail.example", "secret77");
		editor(sc);
		// The location permissions are granted before the card is tapped, so the app can use the
		// location manager.
		shadowOf(sc.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) sc.getSystemService(android.content.Context.LOCATION_SERVICE);
		sc.findViewById(R.id.cvLoc).performClick();
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(56.998);
		l.setLongitude(40.979);
		// This simulated GPS fix must come back as the place text checked next.
		shadowOf(lm).simulateLocation(l);
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Russia, Ivanovo"), 10000));
		// With both providers switched off, the next tap on the card opens the address dialog
		// instead of reading a fix.
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		sc.findViewById(R.id.cvLoc).performClick();
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.etAddr)).setText("Nowhere St");
		d.findViewById(R.id.butOk).performClick();
		// An address the lookup cannot find gives the not-found toast and leaves the dialog open,
		// so the same dialog takes the next address.
		assertTrue(toast(R.string.pfLocationDlgToastNotFound));
		((EditText) d.findViewById(R.id.etAddr)).setText("Nevsky Ave 28");
		d.findViewById(R.id.butOk).performClick();
		// An address that is found closes the dialog and fills in the place.
		assertTrue(phone.waitFor(() -> !d.isShowing() && phone.texts(sc).contains("Russia, Saint Petersburg"), 10000));
		sc.findViewById(5).performClick();
		// Saving sends the place, and the server keeps the city under loc/t.
		assertTrue(phone.waitFor(() -> "Saint Petersburg".equals(held("max@mail.example", "loc/t")), 10000));
		profileTab(sc);
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Russia, Saint Petersburg"), 10000));
	}

	/** A JPEG of the size given, as the phone's camera or gallery would leave it. */
	static File jpeg(File f, int w, int h) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			// Only the size matters here: changesProfilePhoto later recognises the shown avatar by
			// its width of 37.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** The editor (activityImgEdit) asked for by the screen, run, and its answer handed back. */
	static void imageEditor(ActivityShowcase sc) {
		// Builds the activityImgEdit activity that the screen requested, running only create. It
		// then passes the result code and intent the editor set by that point back to the
		// showcase, as if the editor had returned.
		Intent i = shadowOf(sc).getNextStartedActivityForResult().intent;
		assertEquals(activityImgEdit.class.getName(), i.getComponent().getClassName());
		Activity ed = Robolectric.buildActivity(activityImgEdit.class, i).create().get();
		shadowOf(sc).receiveResult(i, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
	}

	/** From the avatar's menu: the gallery answers with the file. */
	static void fromGallery(ActivityShowcase sc, File f) {
		sc.findViewById(R.id.iv).performClick();
		// Entry 1 of the avatar menu sends a chooser whose wrapped intent is GET_CONTENT. The
		// reply hands back a file Uri for the test image.
		pick(1);
		Intent g = shadowOf(sc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) g.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(sc).receiveResult(g, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
		imageEditor(sc);
	}

	@Test
	public void changesProfilePhoto() throws Exception {
		ActivityShowcase sc = StartTest.signIn("ned@mail.example", "secret77");
		editor(sc);
		android.content.pm.ResolveInfo cam = new android.content.pm.ResolveInfo();
		cam.activityInfo = new android.content.pm.ActivityInfo();
		cam.activityInfo.packageName = "camera.example";
		cam.activityInfo.name = "camera.example.Shoot";
		// Registers a camera activity for ACTION_IMAGE_CAPTURE, so that entry 0 of the avatar menu
		// has a handler to start.
		shadowOf(sc.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cam);
		sc.findViewById(R.id.iv).performClick();
		pick(0);
		Intent shoot = shadowOf(sc).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// The newest file in the app's pictures folder is taken as the camera's target. A 37 by 23
		// JPEG is written into it, as a camera would do.
		File[] files = sc.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		File shot = files[0];
		for (File f : files)
			if (f.lastModified() > shot.lastModified())
				shot = f;
		jpeg(shot, 37, 23);
		// The camera answers with no data, so the photo can only come from that file.
		shadowOf(sc).receiveResult(shoot, Activity.RESULT_OK, null);
		imageEditor(sc);
		// The upload has reached the server once the account has ptoken/id.
		assertTrue(phone.waitFor(() -> held("ned@mail.example", "ptoken/id") != null, 10000));
		sc.onBackPressed();
		open(sc, "Изменить профиль", "fragmentProfileEdit");
		// The reopened editor must show the uploaded image, which is recognised by its width of
		// 37.
		assertTrue(phone.waitFor(() -> bitmap(sc.findViewById(R.id.iv)) != null && bitmap(sc.findViewById(R.id.iv)).getWidth() == 37, 10000));
	}

	static Bitmap bitmap(View iv) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) iv).getDrawable();
		// Returns null when the ImageView holds no drawable or a drawable that is not a
		// BitmapDrawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void changesPassword() throws Exception {
		ActivityShowcase sc = StartTest.signIn("ola@mail.example", "secret77");
		// The token from sign-in is kept so the test can later check that the server refuses it.
		String old = protocol.getKToken();
		editor(sc);
		sc.findViewById(R.id.changePass).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShowcaseTest.shows(sc, "fragmentPassChange"));
		// Three tries in order: a 7-character password, two unequal entries, then a matching pair.
		// Each try is paired with the toast at the same index.
		String[][] tries = {{"secret8", "secret"}, {"secret88", "secret89"}, {"secret88", "secret88"}};
		int[] says = {R.string.shEmptyAllertMessageShort, R.string.shEmptyAllertMessageNotEq, R.string.shEmptyAllertSuccesPassChanged};
		for (int i = 0; i < 3; i++) {
			((EditText) sc.findViewById(R.id.etPass1)).setText(tries[i][0]);
			((EditText) sc.findViewById(R.id.etPass2)).setText(tries[i][1]);
			sc.findViewById(R.id.tvButtonChange).performClick();
			assertTrue(toast(says[i]));
		}
		assertEquals("secret88", held("ola@mail.example", "pass"));
		// A successful change replaces the token, and the new one is the same in memory and in
		// storage.
		assertNotEquals(old, protocol.getKToken());
		assertEquals(protocol.getKToken(), sqlcontroller.getKToken());
		// Puts the old token back in memory only, so the next request is sent with it.
		protocol.setKtoken(old);
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		// The server refuses the old token, so the app asks the user to log in again, starts the
		// login screen and clears the stored token.
		assertTrue(toast(R.string.globalMessagePleaseRelogin));
		assertEquals(ActivityLogin.class.getName(), shadowOf(sc).getNextStartedActivity().getComponent().getClassName());
		assertFalse(util.isStrNotEmpty(sqlcontroller.getKToken()));
	}

	@Test
	public void limitsNetworkUse() throws Exception {
		ActivityShowcase sc = StartTest.signIn("kit@mail.example", "secret77");
		settings(sc);
		open(sc, "Использование сети", "fragmentPrefsNetworkRestriction");
		String[] rows = {"Загрузка иконок", "Отправка фото"};
		for (String row : rows) {
			assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), row));
			// Entry 2 is picked for both rows, and this must switch photo upload off in
			// prefManager.
			pick(2);
		}
		assertTrue(phone.texts(sc).toString().contains("Загрузка иконок, Никогда, Отправка фото, Никогда"));
		assertFalse(prefManager.prefNetworkAllow.isPhotoUpLoadAllowed());
		sc.onBackPressed();
		open(sc, "Изменить профиль", "fragmentProfileEdit");
		File f = jpeg(new File(sc.getCacheDir(), "kit.jpg"), 20, 20);
		fromGallery(sc, f);
		android.database.sqlite.SQLiteDatabase db = sqlcontroller.getHelperCmdCache().getReadableDatabase();
		// While upload is barred, the photo waits as a row in cache_command and the server still
		// has no ptoken.
		assertTrue(phone.waitFor(() -> 0 < android.database.DatabaseUtils.queryNumEntries(db, "cache_command"), 10000));
		assertEquals(null, held("kit@mail.example", "ptoken"));
		sc.onBackPressed();
		open(sc, "Использование сети", "fragmentPrefsNetworkRestriction");
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Отправка фото"));
		// Entry 0 on the photo row lets the second gallery pick reach the server.
		pick(0);
		sc.onBackPressed();
		open(sc, "Изменить профиль", "fragmentProfileEdit");
		fromGallery(sc, f);
		assertTrue(phone.waitFor(() -> held("kit@mail.example", "ptoken") != null, 10000));
	}

	static int cachedIcons() {
		// Counts the rows of cache_icons, and the try-with-resources block closes the cursor.
		try (android.database.Cursor c = sqlcontroller.getHelperCacheIcons().getCursor(null, "cache_icons", null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void setsCurrencyLanguagePriceExpiryAndClearsCache() throws Exception {
		ActivityShowcase sc = StartTest.signIn("amy@mail.example", "secret77");
		// Uploads a user photo straight through protocol with no handler, so the account gets a
		// ptoken before the icon cache is checked.
		protocol.sendPhoto(null, null, false, jpeg(new File(sc.getCacheDir(), "amy.jpg"), 20, 20).getPath(), protocol.phototype.user);
		assertTrue(phone.waitFor(() -> held("amy@mail.example", "ptoken") != null, 10000));
		settings(sc);
		protocol.key[] rows = {protocol.key.CUR, protocol.key.LANG};
		int[] picks = {1, 0};
		for (int i = 0; i < 2; i++) {
			// Each row is found by its key tag and first asks for confirmation. After the looper
			// runs, it shows a list: entry 1 is picked for currency and entry 0 for language.
			sc.getWindow().getDecorView().findViewWithTag(rows[i]).performClick();
			((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			pick(picks[i]);
		}
		sc.getWindow().getDecorView().findViewWithTag(protocol.key.PRICE_EXP).performClick();
		pick(2);
		// Entry 2 of the price expiry list is 30, and sqlcontroller holds it at once.
		assertEquals(30, sqlcontroller.getPriceExp());
		assertTrue(phone.waitFor(() -> "USD".equals(held("amy@mail.example", "cur")) && "ru".equals(held("amy@mail.example", "lang"))
				&& Integer.valueOf(30).equals(held("amy@mail.example", "price_exp")), 10000));
		assertTrue(phone.texts(sc).toString().contains("USD"));
		assertTrue(phone.waitFor(() -> 0 < cachedIcons(), 10000));
		// The reset row is matched by the first six characters of its resource string, and every
		// shown text that starts with them is tapped.
		String reset = sc.getString(R.string.settingsResetCache).substring(0, 6);
		for (String t : phone.texts(sc))
			if (t.startsWith(reset))
				assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), t));
		// The tap must empty the icon cache immediately, without any wait.
		assertEquals(0, cachedIcons());
		profileTab(sc);
		assertTrue(phone.waitFor(() -> "USD".equals(sqlcontroller.getUserCont().cur) && "ru".equals(sqlcontroller.getUserCont().lang), 10000));
		// the first entry back: stored as accounts and prices name it
		settings(sc);
		sc.getWindow().getDecorView().findViewWithTag(protocol.key.CUR).performClick();
		((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Entry 0 of the currency list brings back RUB, both on the server and on screen.
		pick(0);
		assertTrue(phone.waitFor(() -> "RUB".equals(held("amy@mail.example", "cur")) && phone.texts(sc).contains("RUB"), 10000));
	}
}
