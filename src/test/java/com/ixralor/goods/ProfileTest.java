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
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * The own profile and settings: log out (J10), the profile tab (J64), privacy (J65), the profile's
 * fields (J66), photo (J67) and place (J68), the password (J69), network limits (J71), language,
 * currency, price expiry and the cache (J72); the old token refused after a password change.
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
		ShadowToast.reset();
	}

	/** The account the server holds for the address. */
	@SuppressWarnings("unchecked")
	static JSONObject account(String email) {
		try {
			Field u = GoodsServer.class.getDeclaredField("m_users"), e = GoodsServer.class.getDeclaredField("m_emails");
			u.setAccessible(true);
			e.setAccessible(true);
			synchronized (phone.s_server) {
				return ((Map<String, JSONObject>) u.get(phone.s_server)).get(((Map<String, String>) e.get(phone.s_server)).get(email));
			}
		} catch (ReflectiveOperationException x) {
			throw new RuntimeException(x);
		}
	}

	static Object held(String email, String path) {
		synchronized (phone.s_server) {
			return util.getShitFromJsonObj(account(email), path);
		}
	}

	static void profileTab(ActivityShowcase sc) throws Exception {
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Изменить") && ((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildCount() > 0, 10000));
	}

	/** The profile tab, then its cog: the settings. */
	static void settings(ActivityShowcase sc) throws Exception {
		profileTab(sc);
		((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildAt(0).performClick();
		assertTrue(ShowcaseTest.shows(sc, "fragmentPrefs"));
	}

	static void open(ActivityShowcase sc, String row, String screen) throws Exception {
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), row));
		assertTrue(ShowcaseTest.shows(sc, screen));
	}

	/** The settings, then the profile editor once it shows the profile. */
	static fragmentProfileEdit editor(ActivityShowcase sc) throws Exception {
		settings(sc);
		open(sc, "Изменить профиль", "fragmentProfileEdit");
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.root).getVisibility() == View.VISIBLE && sc.findViewById(5) != null, 10000));
		return (fragmentProfileEdit) sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks an entry of the list the latest dialog shows (context menus, choices). */
	static void pick(int position) {
		ListView l = (ListView) find(dialog().getWindow().getDecorView(), ListView.class);
		shadowOf(l).populateItems();
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
	}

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
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static boolean toast(int res) throws Exception {
		return StartTest.toast(AppGoods.get().getString(res));
	}

	@Test
	public void changesAccount() throws Exception {
		ActivityShowcase sc = StartTest.signIn("leo@mail.example", "secret77");
		settings(sc);
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Сменить аккаунт"));
		((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(phone.waitFor(sc::isFinishing, 5000));
		assertEquals(ActivityLogin.class.getName(), shadowOf(sc).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, protocol.getKToken());
		assertFalse(util.isStrNotEmpty(sqlcontroller.getKToken()));
	}

	@Test
	public void showsOwnProfile() throws Exception {
		StartTest.account("pia@mail.example", "secret77");
		synchronized (phone.s_server) {
			JSONObject a = account("pia@mail.example");
			a.put("stats_short", new JSONObject("{scan_cnt: 3, scan_pt: 6, photo_cnt: 1, photo_pt: 5}")).put("badges", new JSONObject("{r: 2, l: 1}")).put("pt", 11).put("desc", "Cheese lover");
		}
		ActivityShowcase sc = StartTest.signIn("pia@mail.example", "secret77");
		profileTab(sc);
		String t = phone.texts(sc).toString();
		for (String s : new String[]{"pia", "Cheese lover", "Статистика", "Сканирования", "Фото", "Заявки в друзья"})
			assertTrue(s, t.contains(s));
		assertFalse(t.contains("Цены"));
		assertEquals("3", ((TextView) sc.findViewById(R.id.showcaseBadge)).getText().toString());
		assertEquals("RUB", sc.getPreferences(0).getString("KEY_CURRENCY", null));
	}

	@Test
	public void goesPrivateAndSetsPrivacy() throws Exception {
		ActivityShowcase sc = StartTest.signIn("ivy@mail.example", "secret77");
		profileTab(sc);
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Приватность"));
		assertTrue(prefManager.getPrivacyBool(sc));
		settings(sc);
		open(sc, "Настройки приватности", "fragmentPrefsPrivacy");
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Всем"), 10000));
		String[] rows = {"Фото", "Контакты"};
		for (int i = 0; i < 2; i++) {
			assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), rows[i]));
			pick(i + 1);
		}
		assertTrue(phone.waitFor(() -> Integer.valueOf(3).equals(held("ivy@mail.example", "privacy/photo")) && Integer.valueOf(9).equals(held("ivy@mail.example", "privacy/contacts")), 10000));
		sc.onBackPressed();
		open(sc, "Настройки приватности", "fragmentPrefsPrivacy");
		assertTrue(phone.waitFor(() -> phone.texts(sc).toString().contains("Фото, Друзьям, Контакты, Только мне"), 10000));
	}

	static void type(String text) {
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
	}

	@Test
	public void editsProfileFields() throws Exception {
		ActivityShowcase sc = StartTest.signIn("eve@mail.example", "secret77");
		editor(sc);
		((EditText) sc.findViewById(R.id.etNickname)).setText("");
		sc.findViewById(5).performClick();
		assertTrue(toast(R.string.shEmptyNameAllertMessage));
		sc.findViewById(R.id.tvAboutMe).performClick();
		type(new String(new char[251]).replace('\0', 'a'));
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StartTest.toast(sc.getString(R.string.fragGoodsAlertLong, 250)));
		type("Cheese lover");
		button(DialogInterface.BUTTON_POSITIVE);
		sc.findViewById(R.id.tel).performClick();
		type("79001234567");
		button(DialogInterface.BUTTON_POSITIVE);
		ShowcaseTest.tap(sc.findViewById(R.id.email), "eve@mail.e...");
		type("eve@mail");
		assertFalse(((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type("eve.lee@mail.example");
		button(DialogInterface.BUTTON_POSITIVE);
		((EditText) sc.findViewById(R.id.etNickname)).setText("Eve");
		((EditText) sc.findViewById(R.id.etFullname)).setText("Eve Lee");
		sc.findViewById(5).performClick();
		assertTrue(ShowcaseTest.shows(sc, "fragmentPrefs"));
		assertTrue(phone.waitFor(() -> account("eve.lee@mail.example") != null, 10000));
		JSONObject a = account("eve.lee@mail.example");
		assertEquals("Eve Lee 79001234567", a.get("fullname") + " " + a.get("phone"));
		profileTab(sc);
		String t = phone.texts(sc).toString();
		assertTrue(t, t.contains("Eve, Изменить") && t.contains("Cheese lover"));
	}

	@Test
	public void setsProfileLocation() throws Exception {
		ActivityShowcase sc = StartTest.signIn("max@mail.example", "secret77");
		editor(sc);
		shadowOf(sc.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) sc.getSystemService(android.content.Context.LOCATION_SERVICE);
		sc.findViewById(R.id.cvLoc).performClick();
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(56.998);
		l.setLongitude(40.979);
		shadowOf(lm).simulateLocation(l);
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Russia, Ivanovo"), 10000));
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		sc.findViewById(R.id.cvLoc).performClick();
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.etAddr)).setText("Nowhere St");
		d.findViewById(R.id.butOk).performClick();
		assertTrue(toast(R.string.pfLocationDlgToastNotFound));
		((EditText) d.findViewById(R.id.etAddr)).setText("Nevsky Ave 28");
		d.findViewById(R.id.butOk).performClick();
		assertTrue(phone.waitFor(() -> !d.isShowing() && phone.texts(sc).contains("Russia, Saint Petersburg"), 10000));
		sc.findViewById(5).performClick();
		assertTrue(phone.waitFor(() -> "Saint Petersburg".equals(held("max@mail.example", "loc/t")), 10000));
		profileTab(sc);
		assertTrue(phone.texts(sc).contains("Russia, Saint Petersburg"));
	}
}
