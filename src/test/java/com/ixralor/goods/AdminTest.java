/*
 * Robolectric tests that drive the app's screens against a local server replacement and a local
 * mail receiver, whose port is handed to the app through the "goods.smtp" system property. Helpers
 * build on one another: profile signs in and opens the profile tab, about finds the about icon
 * there and builds the activity it starts, and report fills the bug dialog and reads back the mail
 * it sends. admin and history walk the admin section. Tests record how many mails or server errors
 * exist before acting and look only at entries added afterwards, so entries left by earlier tests
 * do not matter.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixralor.goods.scanner.BarcodeCaptureActivity;

import device.camera.BarcodeReader;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import server.mail;

/**
 * About and its links, the bug report mailed, the widget's scan, crash reports,
 * the logs and the admin's history and modes. The server replacement marks
 * admin@mail.example as admin.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
	/**
	 * Shared by every test in the class. report expects each message to be a string array whose
	 * index 1 is the recipient, and returns indexes 0 and 2 joined by a newline.
	 */
	static mail s_mail;

	@BeforeClass
	public static void local() throws Exception {
		// Called only for its effect here; later code reaches the same server through
		// phone.server() and phone.s_server.
		phone.server();
		// The null check reuses a receiver already held in the static field instead of opening a
		// second one.
		if (s_mail == null)
			s_mail = new mail(0);
		System.setProperty("goods.smtp", String.valueOf(s_mail.port()));
	}

	/**
	 * Every account in these tests signs in with the same password. The assertion fails the test
	 * if the user fragment is not the one shown after the tab is tapped.
	 */
	static ActivityShowcase profile(String email) throws Exception {
		ActivityShowcase sc = phone.signIn(email, "secret77");
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		assertTrue(ShowcaseTest.shows(sc, "fragmentUser"));
		return sc;
	}

	static activityAbout about() throws Exception {
		ActivityShowcase sc = profile("about@mail.example");
		ImageView[] icon = new ImageView[1];
		// A one-element array holds the found view because a lambda cannot assign a local
		// variable; the search is repeated until it succeeds or 5000 ms pass.
		assertTrue(phone.waitFor(() -> (icon[0] = find(sc.getWindow().getDecorView())) != null, 5000));
		icon[0].performClick();
		Intent i = shadowOf(sc).getNextStartedActivity();
		assertEquals(activityAbout.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(activityAbout.class, i).setup().get();
	}

	/**
	 * Depth-first search that returns the first ImageView whose drawable was created from
	 * ic_action_about, or null if there is none. An ImageView with no drawable is skipped. For a
	 * view that is not a ViewGroup the loop runs zero times.
	 */
	static ImageView find(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_action_about)
			return (ImageView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView r = find(((ViewGroup) v).getChildAt(i));
			if (r != null)
				return r;
		}
		return null;
	}

	/**
	 * Taps the view showing the given string resource and returns the next activity the activity
	 * started, or null if it started none.
	 */
	static Intent tap(Activity a, int text) {
		assertTrue(ShowcaseTest.tap(a.getWindow().getDecorView(), a.getString(text)));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aboutShowsVersionLinksAndContact() throws Exception {
		activityAbout a = about();
		// The version line reads as name then code in parentheses; for example, "2.1" and 21 give
		// "2.1 (21)".
		assertTrue(phone.texts(a).contains(String.format("%s (%d)", AppGoods.getVer(), AppGoods.getVerCode())));
		Intent faq = tap(a, R.string.abFaq);
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://goods.vendor.example/faq", faq.getDataString());
		Intent mail = tap(a, R.string.abContactMail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("info@vendor.example", mail.getData().getSchemeSpecificPart());
	}

	static String report(String name, String email, String comment) throws Exception {
		activityAbout a = about();
		// The count is taken before the tap, so the new mail is the one at index n.
		int n = s_mail.m_messages.size();
		assertTrue(ShowcaseTest.tap(a.getWindow().getDecorView(), a.getString(R.string.abReportBug)));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etName)).setText(name);
		((EditText) d.findViewById(R.id.etEmail)).setText(email);
		((EditText) d.findViewById(R.id.etComment)).setText(comment);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list is read under its own lock while waiting, up to 10 s, for it to grow past n.
		assertTrue(phone.waitFor(() -> { synchronized (s_mail.m_messages) { return s_mail.m_messages.size() > n; } }, 10000));
		String[] m = s_mail.m_messages.get(n);
		assertEquals("info@vendor.example", m[1]);
		return m[0] + "\n" + m[2];
	}

	@Test
	public void bugReportIsMailed() throws Exception {
		// The comment has a line that starts with a dot. SMTP dot-stuffing changes such lines in
		// transit, so the test checks that the line arrives as typed.
		String m = report("Ann", "ann@mail.example", "The list does not sync.\n.hidden dot");
		assertTrue(m, m.startsWith("ann@mail.example\nFrom: ann@mail.example\n"));
		assertTrue(m, m.contains("Subject: BUG REPORT from Ann\n"));
		// The body is the comment, then a dashed separator line, then the device information.
		assertTrue(m, m.contains("\nThe list does not sync.\n.hidden dot\n---------------\n" + util.getDeviceInfoStr()));
	}

	/** Nothing typed: sent all the same, from "anonymous", with only the device. */
	@Test
	public void emptyBugReportGoesAsAnonymous() throws Exception {
		String m = report("", "", "");
		assertTrue(m, m.startsWith("anonymous\n"));
		assertTrue(m, m.contains("Subject: BUG REPORT from anonymous\n"));
		// With an empty comment, the header ending in UTF-8 and the blank line that ends the
		// headers are followed at once by an empty comment line and then the separator.
		assertTrue(m, m.contains("UTF-8\n\n\n---------------\n"));
	}

	/** Signed out, the widget's tap opens the launcher; after signing in there the scanner opens, then the card of its code. */
	@Test
	public void widgetScanSignsInFirst() throws Exception {
		phone.signIn("widget@mail.example", "secret77");
		phone.newProcess();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = w.createWidget(widgetProvider.class, R.layout.layout_widget_scan);
		w.getViewFor(id).findViewById(R.id.widScanRoot).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityLogin l = Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();
		l.onWindowFocusChanged(true);
		assertTrue(phone.waitFor(() -> protocol.initStatus.initIfNeeded(), 20000));
		// After initialisation the login screen must not move on by itself, because the new
		// process starts signed out.
		assertNull(shadowOf(l).getNextStartedActivity());
		l.findViewById(R.id.actLoginButEmail).performClick();
		StartTest.type(l, "widget@mail.example", "secret77");
		l.findViewById(R.id.actLoginEmailButOk).performClick();
		assertTrue(phone.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 10000));
		Intent scan = shadowOf(l).getNextStartedActivity();
		assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The code is queued before the capture activity is built, since building it runs its
		// setup, which reads the code.
		BarcodeReader.setNext("4006381333931", "EAN_13");
		Activity cap = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
		ActivityShowcase sc = Robolectric.buildActivity(ActivityShowcase.class, shadowOf(cap).getNextStartedActivity()).setup().get();
		assertTrue(ShowcaseTest.shows(sc, "FragmentGoods"));
		assertTrue(phone.waitFor(() -> ReviewsTest.find(sc.getWindow().getDecorView(), "4006381333931") != null, 10000));
	}

	/** A disk failure under the database: the user is told, and the report (user, screen, trace) reaches the crash server once per kind. */
	@Test
	public void sqliteFailureIsShownAndReported() throws Exception {
		ActivityShowcase sc = phone.signIn("crash@mail.example", "secret77");
		assertTrue(ShowcaseTest.shows(sc, "fragmentSearch"));
		// Only errors added after this count are examined.
		int n = phone.s_server.m_errors.size();
		global.exceptionHandler.handleSQLException(new SQLiteDiskIOException("disk I/O error (code 778)"));
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(sc.getString(R.string.errorDiskIOError)), 5000));
		JSONObject[] r = new JSONObject[1];
		// Keeps the matching crash entry in r[0] so its description can be checked next.
		assertTrue(phone.waitFor(() -> { synchronized (phone.s_server) { return phone.s_server.m_errors.subList(n, phone.s_server.m_errors.size()).stream().anyMatch(e -> "crash".equals(e.optString("type")) && (r[0] = e).optString("raw").contains("android.database.sqlite.SQLiteDiskIOException: disk I/O error (code 778)")); } }, 20000));
		assertTrue(r[0].optString("description"), r[0].optString("description").contains("ut: " + sqlcontroller.getUsertoken()));
		global.exceptionHandler.handleSQLException(new SQLiteDiskIOException("again"));
		// Always waits the full 2 s, giving a second report time to arrive. The count must stay at
		// one even though the second exception has a different message.
		phone.waitFor(() -> false, 2000);
		assertEquals(1, phone.s_server.m_errors.subList(n, phone.s_server.m_errors.size()).stream().filter(e -> e.optString("raw").contains("SQLiteDiskIOException")).count());
	}

	/** The admin's profile; its admin section. */
	static View admin(ActivityShowcase[] sc) throws Exception {
		sc[0] = profile("admin@mail.example");
		// Climbs from the header text to its nearest complexView ancestor and returns that view's
		// parent, the container that holds the admin rows.
		View v = ReviewsTest.await(sc[0], sc[0].getString(R.string.fragUserAdmHdr));
		while (!(v instanceof complexView))
			v = (View) v.getParent();
		return (View) v.getParent();
	}

	/** An admin row opens the history it names; the rows hold the texts. */
	static void history(ActivityShowcase sc, View adm, int row, String... texts) throws Exception {
		// Each text is awaited in turn, so the test fails if any one of them never appears.
		assertTrue(ShowcaseTest.tap(adm, sc.getString(row)));
		assertTrue(ShowcaseTest.shows(sc, "fragmentHistory_rv"));
		for (String s : texts)
			ReviewsTest.await(sc, s);
	}

	/** Another phone registers, reviews, complains about the review and searches; the admin reads each in its history. */
	@Test
	public void adminReadsRegistrationsComplaintsAndSearches() throws Exception {
		// The nanoTime suffix makes the address unique, so repeated runs against the same server
		// never reuse an account.
		String bob = "bob" + System.nanoTime() + "@mail.example";
		String k = phone.ask(null, "register", "type", "EMAIL", "email", bob, "pass", "secret77").getString("ktoken");
		// The returned fbt is the id of the new review, which the complaint below refers to.
		String fbt = phone.ask(k, "feedback", "token", "4006381333931", "ean", true, "cont", "Rude words").getJSONObject("fbt").getString("fbt");
		assertEquals("ok", phone.ask(k, "complain", "type", "FB", "id", fbt, "reason", "CENSURE").getString("errorcode"));
		phone.ask(k, "search_good", "q", "chocolate");
		ActivityShowcase[] sc = new ActivityShowcase[1];
		View adm = admin(sc);
		history(sc[0], adm, R.string.fragUserAdmModeration, "reason=CENSURE");
		// The search must not show in the moderation history; it belongs only to the search
		// history.
		assertNull(ReviewsTest.find(sc[0].getWindow().getDecorView(), "chocolate"));
		// Going back returns to the profile, so the admin rows can be tapped again.
		sc[0].onBackPressed();
		history(sc[0], adm, R.string.fragUserAdmHistoryAccounts, bob);
		sc[0].onBackPressed();
		history(sc[0], adm, R.string.fragUserAdmHistorySearch, "search_good q=chocolate");
	}

	/** Others see no admin tools, and the server refuses them its history. */
	@Test
	public void onlyAdminGetsAdminTools() throws Exception {
		ActivityShowcase sc = profile("plain@mail.example");
		JSONObject p = phone.ask(protocol.getKToken(), "profile_get");
		assertFalse(p.getBoolean("admin"));
		// Waiting for the nickname makes sure the profile has loaded; otherwise the header's
		// absence would prove nothing.
		ReviewsTest.await(sc, p.getJSONObject("common").getString("nickname"));
		assertNull(ReviewsTest.find(sc.getWindow().getDecorView(), sc.getString(R.string.fragUserAdmHdr)));
		assertEquals("error", phone.ask(protocol.getKToken(), "history_get", "regs", sqlcontroller.getUsertoken()).getString("errorcode"));
	}

	/** A wrong password's error log is kept and shows in the admin's whole history. */
	@Test
	public void errorLogReachesAdminHistory() throws Exception {
		StartTest.account("eve@mail.example", "secret77");
		ActivityLogin l = StartTest.emailPage();
		StartTest.type(l, "eve@mail.example", "secret78");
		l.findViewById(R.id.actLoginEmailButOk).performClick();
		assertTrue(StartTest.toast(l.getString(R.string.activityLoginEmailWrong)));
		// the log goes out in the background; this phone's process runs on until it has
		assertTrue(phone.waitFor(() -> { synchronized (phone.s_server) { return phone.s_server.m_errors.toString().contains("email: eve@"); } }, 10000));
		ActivityShowcase[] sc = new ActivityShowcase[1];
		View adm = admin(sc);
		history(sc[0], adm, R.string.fragUserAdmHistory, "n=AUTHORIZATION_ERROR_EMAIL_NOEMAILPASSWORD");
	}

	/** The admin's switches; in HTTP mode a request goes through the HTTP endpoint while the socket's port is dead. */
	@Test
	public void adminSwitchesServerDebugAndHttp() throws Exception {
		ActivityShowcase[] sc = new ActivityShowcase[1];
		View adm = admin(sc);
		// The server row's label while the release server is selected; tapping it switches to the
		// debug server.
		String release = String.format(sc[0].getString(R.string.fragUserAdmServer), sc[0].getString(R.string.serverTypeRelease));
		int dead;
		// The socket takes a free port and is closed straight away, leaving a port that nothing
		// listens on.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		try {
			assertTrue(ShowcaseTest.tap(adm, release));
			assertTrue(info.isServerDebug());
			assertTrue(phone.texts(adm).contains(String.format(sc[0].getString(R.string.fragUserAdmServer), sc[0].getString(R.string.serverTypeDebug))));
			// Each switch is found by its current label and flips on a tap. The debug switch is
			// set and then cleared again.
			assertTrue(ShowcaseTest.tap(adm, "Debug: false"));
			assertTrue(info.isDebug() && phone.texts(adm).contains("Debug: true"));
			assertTrue(ShowcaseTest.tap(adm, "Debug: true"));
			assertTrue(ShowcaseTest.tap(adm, "Http proto: false"));
			assertTrue(info.isHttpProto() && phone.texts(adm).contains("Http proto: true"));
			String carl = "carl" + System.nanoTime() + "@mail.example";
			phone.ask(null, "register", "type", "EMAIL", "email", carl, "pass", "secret77");
			// The registration above went through the normal port. Once the socket's port is dead,
			// the history can only load if requests go over HTTP.
			controller.hostResolver.setPortOverride(dead);
			history(sc[0], adm, R.string.fragUserAdmHistory, carl);
		} finally {
			// Puts the port and the flags back to their defaults so that later tests run on the
			// normal settings.
			controller.hostResolver.setPortOverride(phone.server().port());
			info.setHttpProto(false);
			info.setServerDebug(false);
			info.DEBUG = false;
		}
	}
}
