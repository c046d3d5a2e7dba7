/*
 * Tests the launcher's start path against the local server: a stored token skipping the picker,
 * e-mail sign-in and its input checks, registering a new address through the licence dialog,
 * password recovery, the privacy page and the error dialog. Helpers build on one another: launcher
 * waits for the INIT_STATUS reply, signIn adds phone.signIn, account signs in and then drops the
 * stored token, and emailPage opens the e-mail form. Toasts, started activities and server errors
 * are polled, because replies come from worker threads after the click returns.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the launcher with a stored token, e-mail sign-in, registration,
 * password recovery, the privacy policy and the failed-protocol dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** phone.server() points goods.local at its server only when starting it; another sandbox's (Start's) may have moved it since. */
	@BeforeClass
	public static void local() throws Exception {
		// Setting the property every time the class starts keeps it on this server's port,
		// whatever another class set before.
		System.setProperty("goods.local", "127.0.0.1:" + phone.server().port());
	}

	/**
	 * One JVM runs every test, so statics outlive them: the controller's users (its pools start with
	 * the first), the tracked activities and sqlcontroller's database helpers with the stored token.
	 * Each test starts as a new process would, signed out.
	 */
	@Before
	public void newProcess() throws Exception {
		phone.newProcess();
	}

	/** The launcher once the INIT_STATUS reply came: its buttons act only then. */
	static ActivityLogin launcher() throws Exception {
		ActivityLogin l = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		l.onWindowFocusChanged(true);
		// Polls initIfNeeded for up to 20 seconds; the test fails if it never becomes true.
		assertTrue(phone.waitFor(() -> protocol.initStatus.initIfNeeded(), 20000));
		return l;
	}

	static ActivityShowcase signIn(String email, String pass) throws Exception {
		launcher();
		// phone.signIn completes the sign-in on the launcher just built and returns the showcase.
		return phone.signIn(email, pass);
	}

	/** An account the server holds, signed out again (the stored token dropped, as on change of account). */
	static void account(String email, String pass) throws Exception {
		signIn(email, pass);
		// The account stays on the server, while the phone starts over signed out.
		phone.newProcess();
	}

	static ActivityLogin emailPage() throws Exception {
		ActivityLogin l = launcher();
		l.findViewById(R.id.actLoginButEmail).performClick();
		return l;
	}

	/**
	 * Only fills in both fields; each test presses the buttons itself.
	 */
	static void type(Activity l, String email, String pass) {
		((EditText) l.findViewById(R.id.actLoginEmailETLogin)).setText(email);
		((EditText) l.findViewById(R.id.actLoginEmailETPass)).setText(pass);
	}

	/**
	 * Polls the latest toast for up to ten seconds and returns false on timeout, so callers wrap
	 * it in assertTrue.
	 */
	static boolean toast(String text) throws Exception {
		return phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void storedTokenEntersAtOnce() throws Exception {
		signIn("dan@mail.example", "secret77");
		// The token is read before the process ends, to compare with it afterwards.
		String token = protocol.getKToken();
		// After endProcess the stored token is still there: the new launcher must go straight to
		// the showcase and finish itself.
		phone.endProcess();
		ActivityLogin l = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		l.onWindowFocusChanged(true);
		// The intent is there right after setup and focus, without any wait.
		Intent next = shadowOf(l).getNextStartedActivity();
		assertEquals(ActivityShowcase.class.getName(), next.getComponent().getClassName());
		assertTrue(l.isFinishing());
		assertEquals(token, protocol.getKToken());
	}

	@Test
	public void signsInWithEmailAndCatchesMistakes() throws Exception {
		account("cat@mail.example", "secret77");
		ActivityLogin l = emailPage();
		String wrong = l.getString(R.string.activityLoginEmailWrong);
		// An empty address and one without "@" are rejected on the phone: the toast is checked at
		// once, without waiting for a reply.
		for (String email : new String[]{"", "cat.mail.example"}) {
			// Resetting keeps the previous loop's toast from passing the check.
			ShadowToast.reset();
			type(l, email, "secret77");
			l.findViewById(R.id.actLoginEmailButOk).performClick();
			assertEquals(wrong, ShadowToast.getTextOfLatestToast());
		}
		type(l, "cat@mail.example", "secret");
		l.findViewById(R.id.actLoginEmailButOk).performClick();
		// The six-letter password "secret" is refused on the phone, with the short-field message
		// formatted with 7.
		assertEquals(String.format(l.getString(R.string.activityLoginEmailShortField), 7), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		type(l, "cat@mail.example", "secret78");
		l.findViewById(R.id.actLoginEmailButOk).performClick();
		// A well-formed but wrong password goes to the server, and its reply ends in the same
		// wrong-entry toast.
		assertTrue(toast(wrong));
		// The server records the error text while its thread runs, so the log is read under the
		// server's lock.
		assertTrue(phone.waitFor(() -> { synchronized (phone.s_server) { return phone.s_server.m_errors.toString().contains("AUTHORIZATION_ERROR_EMAIL_NOEMAILPASSWORD"); } }, 10000));
		type(l, "cat@mail.example", "secret77");
		l.findViewById(R.id.actLoginEmailButOk).performClick();
		assertTrue(phone.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 10000));
		assertEquals(ActivityShowcase.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
		// After a good sign-in, the token the protocol holds must match the one sqlcontroller
		// stored.
		assertEquals(protocol.getKToken(), sqlcontroller.getKToken());
	}

	@Test
	public void newAddressRegistersThroughLicence() throws Exception {
		ActivityLogin l = emailPage();
		type(l, "ann@mail.example", "secret77");
		l.findViewById(R.id.actLoginEmailButOk).performClick();
		// The licence dialog is recognised by its R.id.cb checkbox.
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.cb) != null, 10000));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		Button yes = d.getButton(DialogInterface.BUTTON_POSITIVE);
		// Yes stays disabled until the licence box is ticked.
		assertFalse(yes.isEnabled());
		((CheckBox) d.findViewById(R.id.cb)).setChecked(true);
		yes.performClick();
		assertTrue(phone.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 10000));
		ActivityShowcase sc = Robolectric.buildActivity(ActivityShowcase.class, shadowOf(l).getNextStartedActivity()).setup().get();
		// The showcase built from the started intent must show its scan text.
		assertTrue(phone.texts(sc).contains("Сканировать"));
		assertEquals(protocol.getKToken(), sqlcontroller.getKToken());
	}

	@Test
	public void recoversPassword() throws Exception {
		account("fay@mail.example", "secret77");
		ActivityLogin l = emailPage();
		Button forgot = l.findViewById(R.id.actLoginEmailButForgotPass);
		// "fay@mail" fails the address check on the phone, so the toast is there at once.
		type(l, "fay@mail", "");
		forgot.performClick();
		assertEquals(l.getString(R.string.activityLoginEmailWrong), ShadowToast.getTextOfLatestToast());
		type(l, "nobody@mail.example", "");
		forgot.performClick();
		// The button stays disabled while the recovery request is out, and the reply for an
		// unknown address enables it again.
		assertFalse(forgot.isEnabled());
		assertTrue(toast(l.getString(R.string.activityLoginEmailWrongEmail)));
		assertTrue(forgot.isEnabled());
		type(l, "fay@mail.example", "");
		forgot.performClick();
		assertTrue(toast(l.getString(R.string.activityLoginEmailForgotPasswordEmailSent)));
		// Once the mail is sent the button stays disabled.
		assertFalse(forgot.isEnabled());
	}

	@Test
	public void privacyPolicyOpensServedPage() throws Exception {
		ActivityLogin l = launcher();
		l.findViewById(R.id.actLoginTVPrivacy).performClick();
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The page address is built from goods.local, a fixed path and the app's language.
		assertEquals("http://" + System.getProperty("goods.local") + "/app.example/privacy/" + AppGoods.getLang(), i.getDataString());
		try (Scanner s = new Scanner(new URL(i.getDataString()).openStream(), "UTF-8")) {
			// The "\\A" delimiter makes the Scanner return the whole page as one token.
			assertTrue(s.useDelimiter("\\A").next().contains("Privacy policy"));
		}
	}

	/** protocol.init() has nothing that fails here: no dialog on start; the dialog's own buttons. */
	@Test
	public void failedProtocolDialog() throws Exception {
		ActivityLogin l = launcher();
		// Nothing failed during start, so no dialog was shown.
		assertNull(ShadowDialog.getLatestDialog());
		// With checkActivities(true), starting an intent that no activity resolves throws, so the
		// positive button's intent fails and the errorPlayIntent toast is expected.
		shadowOf(l.getApplication()).checkActivities(true);
		l.showErrorLoadKgDlg();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(phone.texts(d.getWindow().getDecorView()).toString().contains("Не удалось загрузить библиотеку"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toast(l.getString(R.string.errorPlayIntent)));
		l.showErrorLoadKgDlg();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(phone.waitFor(l::isFinishing, 5000));
	}
}
