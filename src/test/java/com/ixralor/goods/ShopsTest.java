package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shops, brands and the map (J36, J48-J54) from the launcher, against the server replacement and
 * its Foursquare and geocoder stand-ins (stubs/server/shops.java).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class ShopsTest {
	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	static ActivityShowcase signIn() throws Exception {
		// signed out (as fragmentPrefs does), and the init status first: phone.signIn gives it 300 ms
		sqlcontroller.logout();
		protocol.setKtoken(null);
		Robolectric.buildActivity(ActivityLogin.class).setup().get().onWindowFocusChanged(true);
		phone.waitFor(() -> protocol.initStatus.initIfNeeded(), 10000);
		return phone.signIn("shop" + System.nanoTime() + "@mail.example", "secret77");
	}

	/** Signed in with a GPS fix at lat, lng; the map of shops opened from the search tab. */
	static ActivityShowcase map(double lat, double lng, String first) throws Exception {
		ActivityShowcase sc = signIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) sc.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildAt(0).performClick();
		assertTrue(phone.waitFor(() -> shows(sc, first), 10000));
		return sc;
	}

	/** A shop or brand page opened by its internal link. */
	static ActivityShowcase page(String link, String name) throws Exception {
		ActivityShowcase sc = signIn();
		sc.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertTrue(phone.waitFor(() -> shows(sc, name), 10000));
		return sc;
	}

	static boolean shows(ActivityShowcase sc, String... texts) {
		return phone.texts(sc).containsAll(Arrays.asList(texts));
	}

	static Fragment top(ActivityShowcase sc) {
		return sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	static void search(ActivityShowcase sc, String q) {
		EditText et = sc.findViewById(R.id.clearable_edit);
		et.setText(q);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The shown view whose text holds text. */
	static TextView view(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = view(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	static void tap(ActivityShowcase sc, String text) {
		view(sc.getWindow().getDecorView(), text).performClick();
	}

	static void tapRow(ActivityShowcase sc, String name) {
		View v = view(sc.getWindow().getDecorView(), name);
		while (v.getId() != R.id.lnlRoot)
			v = (View) v.getParent();
		v.performClick();
	}

	/** Item pos of the context menu (or list dialog) on screen. */
	static void menu(int pos) {
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
	}

	static String toast(ActivityShowcase sc) throws Exception {
		phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent next(ActivityShowcase sc) {
		return shadowOf(sc).getNextStartedActivity();
	}

	/** The like button of a page, and its count. */
	static TextView like(ActivityShowcase sc) throws Exception {
		View b = ((fragmentShowcase) top(sc)).m_buttonBar;
		while (!(b instanceof complexView))
			b = ((ViewGroup) b).getChildAt(0);
		b.performClick();
		TextView cnt = (TextView) ((ViewGroup) b).getChildAt(1);
		phone.waitFor(() -> "1".equals(cnt.getText().toString()), 5000);
		return cnt;
	}

	@Test
	public void findsShopsOnMapByPlaceAndAddress() throws Exception {
		ActivityShowcase sc = map(55.7600, 37.6150, "Corner Grocery");
		assertTrue(phone.texts(sc).toString(), shows(sc, "Petrovka St, 5", "267 м"));
		search(sc, "green");
		assertTrue(phone.waitFor(() -> shows(sc, "Green Market", "Tverskaya St, 12", "Arbat St, 20") && !shows(sc, "Corner Grocery"), 10000));
		assertTrue(!shows(sc, "Nevsky Ave, 28"));

		((Spinner) ((ViewGroup) sc.findViewById(R.id.spinnerLayout)).getChildAt(0)).setSelection(1);
		phone.waitFor(() -> false, 100);
		search(sc, "Lenina 1");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentGApiPicker && shows(sc, "Lenina St, 1, Tula, Russia", "Lenina St, 1, Ivanovo, Russia"), 10000));
		ListView lv = (ListView) ((fragmentGApiPicker) top(sc)).m_listView;
		View row = view(lv, "Tula");
		while (row.getParent() != lv)
			row = (View) row.getParent();
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		assertTrue(phone.waitFor(() -> shows(sc, "Tula Gastronom", "Lenina St, 1, Tula, Russia"), 10000));
	}

	@Test
	public void mapSearchRules() throws Exception {
		ActivityShowcase sc = map(55.7600, 37.6150, "Corner Grocery");
		search(sc, "g");
		assertEquals(String.format(sc.getString(R.string.strTooShort), 2), toast(sc));
		((Spinner) ((ViewGroup) sc.findViewById(R.id.spinnerLayout)).getChildAt(0)).setSelection(1);
		phone.waitFor(() -> false, 100);
		search(sc, "Nowhere Lane 99");
		assertTrue(phone.waitFor(() -> shows(sc, sc.getString(R.string.notFound)), 10000));
	}
}
