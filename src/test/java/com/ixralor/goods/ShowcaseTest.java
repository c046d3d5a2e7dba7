/*
 * Checks the showcase after sign-in under Robolectric: tabs, the one-time change log, internal
 * links and back, scan results, the update and wrong-clock dialogs, and the replay of commands
 * cached offline. Class setup is StartTest.local, and each test starts with StartTest.newProcess,
 * then signs in through StartTest.signIn. The server fields changed in warnsOfUpdateAndWrongClock
 * are put back in a finally block so later tests do not see them.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixralor.goods.scanner.BarcodeCaptureActivity;

import device.camera.BarcodeReader;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.GoodsServer;

/**
 * The showcase after signing in: its tabs, back, internal links, the scan result, the update and
 * clock warnings and the replay of commands cached offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
	@BeforeClass
	public static void local() throws Exception {
		StartTest.local();
	}

	@Before
	public void newProcess() throws Exception {
		new StartTest().newProcess();
	}

	static boolean shows(ActivityShowcase sc, String screen) throws Exception {
		// Here shows polls getLastFragName for a screen name, not the on-screen texts as in the
		// other test classes.
		return phone.waitFor(() -> screen.equals(sc.getLastFragName()), 10000);
	}

	/** Taps the clickable view holding the text. */
	static boolean tap(View v, String text) {
		// Matches the whole text exactly and ignores visibility. It climbs to the nearest
		// clickable ancestor and returns what performClick returns, or false if no view holds the
		// text.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			while (!v.isClickable())
				v = (View) v.getParent();
			return v.performClick();
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void tabsShowTheirScreens() throws Exception {
		ActivityShowcase sc = StartTest.signIn("tab@mail.example", "secret77");
		assertTrue(shows(sc, "fragmentSearch"));
		assertTrue(phone.texts(sc).containsAll(java.util.Arrays.asList("Списки", "Поиск", "Интересное", "Профиль")));
		// tabs and screens are parallel arrays; the order ends back on the search tab.
		int[] tabs = {R.id.showcaseTabLists, R.id.showcaseTabInteresting, R.id.showcaseTabProfile, R.id.showcaseTabSearch};
		String[] screens = {"fragmentBarLists", "fragmentInteresting", "fragmentUser", "fragmentSearch"};
		for (int i = 0; i < tabs.length; i++) {
			sc.findViewById(tabs[i]).performClick();
			assertTrue(screens[i], shows(sc, screens[i]));
			// The container's fragment must also be resumed, not just named.
			assertTrue(sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer).isResumed());
		}
	}

	/** The change log of version 1 shows after the sign-in, and not again on the next start. */
	@Test
	public void showsChangeLogOnce() throws Exception {
		StartTest.signIn("log" + System.nanoTime() + "@mail.example", "secret77");
		Dialog d = ShadowDialog.getLatestDialog();
		// The sign-in shows the change-log dialog, and its text must name version 1.0 (1).
		assertTrue(d.isShowing() && phone.texts(d.getWindow().getDecorView()).toString().contains("Версия 1.0 (1)"));
		d.dismiss();
		Robolectric.buildActivity(ActivityShowcase.class).setup();
		// A second showcase must show no new dialog, so the latest dialog is still the one
		// dismissed.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}

	/** A link resolves to the showcase through its filter and opens its screen; back goes back, then leaves. */
	@Test
	public void internalLinksOpenTheirScreens() throws Exception {
		StartTest.signIn("uri@mail.example", "secret77");
		// One link each for product, public profile and shop; the fourth, for attributes, is built
		// by hand from util.getUri with the internal scheme.
		Uri[] links = {protocol.getUriProduct("ru", "g1", protocol.uriType.INT), protocol.getUriPubProfile("u1", protocol.uriType.INT),
				protocol.getUriShopProfile("s1", protocol.uriType.INT), Uri.parse("kginternal:" + util.getUri("a1", protocol.uriAction.ATTRIBUTES.str))};
		String[] screens = {"FragmentGoods", "fragmentUser", "fragmentTags", "fragmentTags"};
		ActivityShowcase sc = null;
		for (int i = 0; i < links.length; i++) {
			Intent in = new Intent(Intent.ACTION_VIEW, links[i]);
			// resolveActivity confirms the manifest filter maps each link to ActivityShowcase.
			assertEquals(ActivityShowcase.class.getName(), AppGoods.get().getPackageManager().resolveActivity(in, 0).activityInfo.name);
			sc = Robolectric.buildActivity(ActivityShowcase.class, in).setup().get();
			assertTrue(links[i].toString(), shows(sc, screens[i]));
		}
		// Back from the last screen goes to search, and back again finishes the activity.
		sc.onBackPressed();
		assertTrue(shows(sc, "fragmentSearch"));
		sc.onBackPressed();
		assertTrue(sc.isFinishing());
	}

	@Test
	public void scanOpensProductCard() throws Exception {
		ActivityShowcase sc = StartTest.signIn("scan@mail.example", "secret77");
		shadowOf(sc.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// A null code reads as a scan with no result, which leaves the search screen in place.
		String[] codes = {"4006381333931", "22N000012345678901234567890", null};
		String[] screens = {"FragmentGoods", "fragmentEgaisInfo", "fragmentSearch"};
		for (int i = 0; i < codes.length; i++) {
			assertTrue(shows(sc, "fragmentSearch"));
			assertTrue(tap(sc.getWindow().getDecorView(), "Сканировать"));
			ShadowActivity.IntentForResult scan = shadowOf(sc).getNextStartedActivityForResult();
			assertEquals(info.ID_SCANDIT_SCANNER_REQUEST, scan.requestCode);
			// Queues the code the capture activity will read. Building that activity from the
			// requested intent and passing its result back with receiveResult plays out the scan
			// round trip.
			BarcodeReader.setNext(codes[i], "EAN_13");
			Activity cap = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
			shadowOf(sc).receiveResult(scan.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
			assertTrue(shows(sc, screens[i]));
			sc.onBackPressed();
		}
	}

	/** A restart (a new process asks for the status again) with a newer release offered and the phone's clock an hour off. */
	@Test
	public void warnsOfUpdateAndWrongClock() throws Exception {
		StartTest.signIn("upd@mail.example", "secret77");
		GoodsServer s = phone.server();
		// The server offers a version one above the app's, with a message, and shifts its clock by
		// 3600000.
		s.m_ver = AppGoods.getVerCode() + 1;
		s.m_vermsg = "Faster scanning.";
		s.m_clockShift = 3600000;
		try {
			// Resets initStatus's private static fields by reflection: s_ok to false, s_pak and
			// s_status to null.
			for (String f : new String[]{"s_ok", "s_pak", "s_status"}) {
				Field x = protocol.initStatus.class.getDeclaredField(f);
				x.setAccessible(true);
				x.set(null, "s_ok".equals(f) ? false : null);
			}
			AppGoods.s_updateDlgShown = false;
			// With the update-dialog flag cleared and no ktoken, the login screen starts over as
			// in a new process.
			protocol.setKtoken(null);
			ActivityLogin l = Robolectric.buildActivity(ActivityLogin.class).setup().get();
			// The focus change is what moves the login screen on here, and the showcase is then
			// built from the intent it started.
			l.onWindowFocusChanged(true);
			Robolectric.buildActivity(ActivityShowcase.class, shadowOf(l).getNextStartedActivity()).setup();
			String update = l.getString(R.string.updateAvailableHdr), clock = l.getString(R.string.globalTitleWrongDate);
			assertTrue(phone.waitFor(() -> shown().contains(update) && shown().contains(clock), 10000));
			assertTrue(shown().contains("Faster scanning."));
		} finally {
			// Restored to -1, null and 0 even when an assert fails.
			s.m_ver = -1;
			s.m_vermsg = null;
			s.m_clockShift = 0;
		}
	}

	private static String shown() {
		// Joins the texts of every dialog shown so far, not just the latest, since two warnings
		// are expected.
		String ret = "";
		for (Dialog d : ShadowDialog.getShownDialogs())
			ret += phone.texts(d.getWindow().getDecorView());
		return ret;
	}

	@Test
	public void replaysCommandsCachedOffline() throws Exception {
		ActivityShowcase sc = StartTest.signIn("off@mail.example", "secret77");
		ConnectivityManager cm = (ConnectivityManager) sc.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, the error report is expected to land as a row in cache_command
		// instead of being sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		protocol.sendError(sc, "offline", "written while offline");
		SQLiteDatabase db = sqlcontroller.getHelperCmdCache().getReadableDatabase();
		assertTrue(phone.waitFor(() -> 0 < DatabaseUtils.queryNumEntries(db, "cache_command"), 10000));
		shadowOf(cm).setActiveNetworkInfo(net);
		// Once the network is back, a new showcase must empty the table within 20000.
		Robolectric.buildActivity(ActivityShowcase.class).setup();
		assertTrue(phone.waitFor(() -> 0 == DatabaseUtils.queryNumEntries(db, "cache_command"), 20000));
		// the row goes when the command is sent, before the server has it
		assertTrue(phone.waitFor(() -> {
			// m_errors is read while holding the lock on s_server.
			synchronized (phone.s_server) {
				return phone.s_server.m_errors.toString().contains("written while offline");
			}
		}, 10000));
	}
}
