/*
 * Drives the launcher's social sign-in buttons and the profile editor's Foursquare link through
 * Robolectric, answering each network's page or result from the local server that phone.server()
 * starts. A test usually calls tap to open the launcher and press a network button, then facebook,
 * google or page to hand back that network's answer, then register to tick the licence and accept,
 * and finally checks the server's side with known or post. Activities built through start are kept
 * in the static s_started list so stopAll can tear them down after each test. PlayServices.s_code
 * is static state that a test may change and that stopAll resets to 0. Checks are polled through
 * waitFor because the app's replies arrive from background work.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in with the networks from the launcher and linking them on the profile. The networks'
 * pages are the server replacement's; the test plays the user on them (login=...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialTest.PlayServices.class)
public class SocialTest {
	/** The phone's Play services: installed (0) or missing (1, SERVICE_MISSING). */
	@Implements(GooglePlayServicesUtilLight.class)
	public static class PlayServices {
		/**
		 * Read on every call to the shadowed check. It is static so a test can switch it before
		 * pressing the Google button.
		 */
		static int s_code;

		@Implementation
		protected static int isGooglePlayServicesAvailable(Context c, int v) {
			return s_code;
		}
	}

	/**
	 * Controllers in build order; stopAll walks this list and then clears it.
	 */
	static final List<ActivityController<?>> s_started = new ArrayList<>();

	@BeforeClass
	public static void local() throws Exception {
		// Runs once per class; the same server answers both the app's protocol calls and the
		// test's own get and post requests.
		phone.server();
	}

	@Test
	public void facebookRegistersThroughTheLoginDialog() throws Exception {
		// A null second argument makes tap start a new process and a new launcher, so the test
		// begins signed out.
		ActivityLogin login = tap(R.id.actLoginButFB, null);
		// The Facebook result's user_id extra is the network id that the server is then asked
		// about.
		Intent r = facebook(login, "fedor");
		register(login);
		// known already asserts errorcode "ok"; the account's ut must equal the token the phone
		// stored, so registration also wrote it locally.
		JSONObject u = known("FB", r.getStringExtra("user_id"));
		assertEquals(sqlcontroller.getUsertoken(), u.getString("ut"));
		assertEquals("Fedor", u.getString("nn"));
	}

	@Test
	public void googleRegistersWithTheSignInResult() throws Exception {
		ActivityLogin login = tap(R.id.actLoginButGP, null);
		// The returned JSON is the account the sign-in page gave; its id is the Google id the
		// server keys the account by.
		JSONObject a = google(login, "galina");
		register(login);
		assertEquals("Galina", known("GOOGLE", a.getString("id")).getString("nn"));
	}

	/** A new VK account registers; the next time it is known: signed in at once, VK's token kept. */
	@Test
	public void vkRegistersFromTheRedirectThenSignsIn() throws Exception {
		ActivityLogin login = tap(R.id.actLoginButVK, null);
		// page appends "&login=vera" to the URL the WebView loaded; the returned redirect carries
		// user_id and access_token parameters.
		String to = page(webView(login), "&login=vera");
		register(login);
		String ut = sqlcontroller.getUsertoken();
		// The greedy pattern removes everything up to the last "user_id=", and whatever follows is
		// taken as the VK id.
		JSONObject u = known("VK", to.replaceAll(".*user_id=", ""));
		// Joining the token and the nick name lets one assertion compare both, and a failure shows
		// both values.
		assertEquals(ut + " Vera", u.getString("ut") + " " + u.getString("nn"));

		// Another tap with null means another fresh process, so this sign-in goes through the VK
		// page again, but now for a known account.
		ActivityLogin again = tap(R.id.actLoginButVK, null);
		to = page(webView(again), "&login=vera");
		// A one-element array lets the lambda keep the intent it found.
		Intent[] next = new Intent[1];
		// No register call here: a known account must lead straight to the showcase without the
		// licence dialog.
		waitFor(() -> (next[0] = shadowOf(again).getNextStartedActivity()) != null);
		assertTrue(next[0].getComponent().getClassName().endsWith("ActivityShowcase"));
		// The same user token as after registering shows that the existing account was reused.
		assertEquals(ut, sqlcontroller.getUsertoken());
		// The capture group keeps the access_token value; for example "...&access_token=abc&x=1"
		// gives "abc". The phone must store exactly that value.
		assertEquals(to.replaceAll(".*access_token=([^&]*).*", "$1"), sqlcontroller.getVKAToken());
	}

	@Test
	public void twitterRegistersThroughOAuth() throws Exception {
		ActivityLogin login = tap(R.id.actLoginButTwit, null);
		// On this page the Twitter id equals the login name, so known looks up "tomas".
		page(webView(login), "&login=tomas");
		register(login);
		assertEquals(sqlcontroller.getUsertoken(), known("TWITTER", "tomas").getString("ut"));
	}

	/** A refused Foursquare page offers no registration; registered, then signed in again, the phone keeps the account's token, Foursquare's token and id. */
	@Test
	public void foursquareRefusedThenRegistersAndSignsIn() throws Exception {
		ActivityLogin login = tap(R.id.actLoginButFQ, null);
		// "&deny=1" makes the page answer with a refusal.
		page(webView(login), "&deny=1");
		// phone.waitFor returns false on timeout instead of failing. assertFalse therefore checks
		// that no registration dialog (one holding R.id.cb) shows within five seconds.
		assertFalse(phone.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.cb) != null), 5000));
		// Back closes the refused page so the same launcher can offer its buttons again.
		login.onBackPressed();
		// Passing login keeps the current activity and process instead of starting over.
		tap(R.id.actLoginButFQ, login);
		page(webView(login), "&login=fiona");
		register(login);
		assertNotNull(sqlcontroller.getFQAToken());

		ActivityLogin again = tap(R.id.actLoginButFQ, null);
		page(webView(again), "&login=fiona");
		// Any started activity after the second sign-in means no registration dialog was needed.
		waitFor(() -> shadowOf(again).getNextStartedActivity() != null);
		// social.getUserFQ is the Foursquare id the phone holds; the server's account for that id
		// must carry the phone's current token.
		assertEquals(known("FQ", social.getUserFQ()).getString("ut"), sqlcontroller.getUsertoken());
		assertNotNull(sqlcontroller.getFQAToken());
	}

	/** Profile, settings, "change profile"; Foursquare linked by its page, then, the editor reopened, unlinked. */
	@Test
	public void foursquareLinksAndUnlinksOnTheProfile() throws Exception {
		// A VK account is registered only to reach a signed-in showcase.
		ActivityLogin login = tap(R.id.actLoginButVK, null);
		page(webView(login), "&login=lev");
		// start builds the showcase from register's intent and records it, so stopAll tears it
		// down as well.
		ActivityShowcase sc = start(ActivityShowcase.class, register(login));
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		ViewGroup cog = sc.findViewById(R.id.showcaseBarLeft);
		// The left bar's control appears asynchronously. Clicking inside the condition retries
		// until the child exists, and performClick is true only when a listener ran.
		waitFor(() -> cog.getChildCount() > 0 && cog.getChildAt(0).performClick());
		// click searches the whole window for the menu text and presses the nearest ancestor that
		// has a listener; the menu may appear a few polls later.
		waitFor(() -> click(sc.getWindow().getDecorView(), sc.getString(R.string.settingsChangeProfile)));
		// Pressing the Foursquare row opens the network's page in a WebView inside the showcase.
		waitFor(() -> sc.findViewById(R.id.fq) != null && sc.findViewById(R.id.fq).performClick());
		page(webView(sc), "&login=fima");
		// A black label is the editor's sign of a linked network.
		waitFor(() -> sc.findViewById(R.id.fq) != null && ((TextView) sc.findViewById(R.id.fq).findViewById(R.id.tvLabel)).getCurrentTextColor() == Color.BLACK);
		String id = social.getUserFQ();
		// The link request is asynchronous, so the server's AUTH answer for the id is polled until
		// its ut is this phone's token. A failed post gives an empty object, and optString returns
		// "".
		waitFor(() -> sqlcontroller.getUsertoken().equals(post("auth", "FQ", id).optString("ut")));
		// The editor is left and reopened below, so the linked state must come back from what was
		// saved.
		sc.onBackPressed();
		waitFor(() -> click(sc.getWindow().getDecorView(), sc.getString(R.string.settingsChangeProfile)));
		// The visible root view is taken as the sign that the reopened editor has loaded.
		waitFor(() -> sc.findViewById(R.id.root) != null && sc.findViewById(R.id.root).getVisibility() == View.VISIBLE);
		TextView label = sc.findViewById(R.id.fq).findViewById(R.id.tvLabel);
		waitFor(() -> label.getCurrentTextColor() == Color.BLACK);

		// On a linked row a click asks to log out instead of opening the page.
		sc.findViewById(R.id.fq).performClick();
		// The latest dialog is the support library's AlertDialog, not android.app.AlertDialog, so
		// it is cast to that type.
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(sc.getString(R.string.pfLogOut) + "?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A gray label marks the network as unlinked again.
		waitFor(() -> label.getCurrentTextColor() == Color.GRAY);
		// After unlinking, the server answers AUTH for the same id with errorcode "nofq".
		waitFor(() -> "nofq".equals(post("auth", "FQ", id).optString("errorcode")));
	}

	/** An e-mail already registered: the network's account is not let in, the dialog names the address. */
	@Test
	public void dupEmailShowsTheAddressOnThePicker() throws Exception {
		post("register", "EMAIL", "");
		ActivityLogin login = tap(R.id.actLoginButFB, null);
		facebook(login, "dora");
		// The expected text is the string resource formatted with the address registered above.
		String msg = String.format(login.getString(R.string.activityLoginDupEmail), "dora@mail.example");
		// The message is compared against the latest dialog on each poll, because earlier dialogs
		// may still be on record.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& msg.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// The picker's buttons are still there, so the network's account was not let in.
		assertNotNull(login.findViewById(R.id.actLoginButVK));
	}

	/** A refused page (VK error=, Facebook cancelled) goes back to the picker; no Play services: its dialog, nothing sent. */
	@Test
	public void refusalsGoBackToThePicker() throws Exception {
		ActivityLogin login = tap(R.id.actLoginButVK, null);
		page(webView(login), "&deny=1");
		// Within five seconds the VK button must be found again, which means the picker is back.
		assertTrue(phone.waitFor(() -> login.findViewById(R.id.actLoginButVK) != null, 5000));

		tap(R.id.actLoginButFB, login);
		// The launcher's request intent builds FacebookActivity; setup brings it to the resumed
		// state.
		FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		// Back on Facebook's activity cancels the login.
		fb.onBackPressed();
		// The cancelled result is handed to the launcher as its onActivityResult would receive it.
		shadowOf(login).receiveResult(fb.getIntent(), shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		assertNotNull(login.findViewById(R.id.actLoginButVK));

		// With 1, the shadowed check reports Play services as missing.
		PlayServices.s_code = 1;
		tap(R.id.actLoginButGP, login);
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog without R.id.cb is Play services' dialog, not the registration dialog.
		assertTrue(d.isShowing() && d.findViewById(R.id.cb) == null);
		// Nothing was started for a result, so no sign-in request went out.
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	/**
	 * Every activity a test starts is stopped after it: the controller counts its users in a
	 * static set and starts its pools only for the first.
	 */
	static <T extends Activity> T start(Class<T> c, Intent in) {
		// setup runs the activity through create, start, resume and visible.
		ActivityController<T> a = Robolectric.buildActivity(c, in).setup();
		s_started.add(a);
		return a.get();
	}

	@After
	public void stopAll() {
		for (ActivityController<?> a : s_started)
			try {
				// Each controller is paused, stopped and destroyed in lifecycle order. A
				// RuntimeException from one is swallowed so the others still stop and the list is
				// still cleared.
				a.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		s_started.clear();
		// Restores the installed answer for the next test.
		PlayServices.s_code = 0;
	}

	/** The launcher (signed out) with INIT_STATUS answered, the button tapped (on `login` when given). */
	static ActivityLogin tap(int button, ActivityLogin given) throws Exception {
		// newProcess resets the app's statics so the new launcher starts signed out.
		if (given == null)
			phone.newProcess();
		ActivityLogin login = given != null ? given : start(ActivityLogin.class, null);
		// Focus is given by hand before any button is pressed, as StartTest's launcher also does.
		login.onWindowFocusChanged(true);
		// Counting the dialogs before pressing lets a newly shown one be detected.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The press is repeated on each poll until one of three things happens: an activity is
		// started for a result (Facebook, Google), a WebView is shown (VK, Twitter, Foursquare),
		// or a new dialog appears.
		waitFor(() -> {
			login.findViewById(button).performClick();
			return shadowOf(login).peekNextStartedActivityForResult() != null || findWebView(login.getWindow().getDecorView()) != null
					|| ShadowDialog.getShownDialogs().size() > dialogs;
		});
		return login;
	}

	/** Plays Facebook's login dialog as `user`; returns its result, handed to the launcher. */
	static Intent facebook(ActivityLogin login, String user) throws Exception {
		// The login extra puts the played user into the intent that builds Facebook's activity.
		Intent in = shadowOf(login).getNextStartedActivityForResult().intent.putExtra("login", user);
		FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class, in).setup().get();
		// Facebook's activity finishes on its own once its login is done.
		waitFor(fb::isFinishing);
		// The result goes back to the launcher together with the request intent it started.
		shadowOf(login).receiveResult(in, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		return shadowOf(fb).getResultIntent();
	}

	/** Plays Google's sign-in (request 6666) as `user` with the account Google gives. */
	static JSONObject google(ActivityLogin login, String user) throws Exception {
		// The launcher's Google request intent is only used to route the result back.
		Intent in = shadowOf(login).getNextStartedActivityForResult().intent;
		// get sends this address to the local server through AppGoods.localUrl.
		JSONObject a = new JSONObject(get("https://accounts.google.com/signin?login=" + user));
		GoogleSignInAccount acc = GoogleSignInAccount.zaa(new JSONObject(a.toString()).put("expirationTime", Long.MAX_VALUE / 2000)
				.put("obfuscatedIdentifier", a.getString("id")).put("grantedScopes", new org.json.JSONArray().put("email")).toString());
		// The result carries RESULT_OK, the parsed account and a success status, so the launcher
		// goes on to sign in with it.
		shadowOf(login).receiveResult(in, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", acc).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
		return a;
	}

	static WebView webView(Activity a) throws Exception {
		WebView[] wv = new WebView[1];
		// The activity's view tree is polled until a WebView shows up anywhere in it.
		waitFor(() -> (wv[0] = findWebView(a.getWindow().getDecorView())) != null);
		return wv[0];
	}

	/**
	 * Searches depth first in child order and returns the first WebView found; returns null if the
	 * tree has none.
	 */
	static WebView findWebView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		// The instanceof check in the loop condition lets leaf views skip the loop.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = findWebView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	/** The network's page the WebView loads, as the user fills it in: its redirect goes to the page's client. */
	static String page(WebView wv, String user) throws Exception {
		// The app's own loaded URL holds the network's query for this sign-in.
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		// The user text is appended to that query; the response body is used as the redirect
		// address.
		String to = get(shadowOf(wv).getLastLoadedUrl() + user);
		WebViewClient c = shadowOf(wv).getWebViewClient();
		// The redirect is offered to the app's client as a URL to override. If the client does not
		// take it, it is delivered as a started page instead.
		if (!c.shouldOverrideUrlLoading(wv, to))
			c.onPageStarted(wv, to, null);
		return to;
	}

	/** The registration dialog: licence ticked, Yes; returns the ActivityShowcase started. */
	static Intent register(ActivityLogin login) throws Exception {
		Intent[] next = new Intent[1];
		// On each poll every showing registration dialog is ticked and accepted before checking
		// for the showcase.
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.cb) != null) {
					((CheckBox) d.findViewById(R.id.cb)).setChecked(true);
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			// getNextStartedActivity removes the intent it returns, so other started activities
			// are skipped until the showcase appears.
			next[0] = shadowOf(login).getNextStartedActivity();
			return next[0] != null && next[0].getComponent().getClassName().endsWith("ActivityShowcase");
		});
		return next[0];
	}

	/**
	 * Finds, depth first, a TextView whose text equals the given text and presses its nearest
	 * ancestor, itself included, that has a click listener. The result is that click's result, or
	 * false if nothing matches.
	 */
	static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
				if (p.hasOnClickListeners())
					return p.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/** The account the server holds for a network id (AUTH as another phone would send it). */
	static JSONObject known(String type, String id) throws Exception {
		// Sends AUTH with the network type and id, as another phone would, without changing the
		// phone under test.
		JSONObject r = post("auth", type, id);
		assertEquals("ok", r.getString("errorcode"));
		return r;
	}

	static JSONObject post(String action, String type, String id) {
		try {
			// org.json drops a key whose value is null, so email is sent only for type EMAIL; the
			// password is always "secret77".
			String q = new JSONObject().put("action", action).put("type", type).put("id", id).put("email", "EMAIL".equals(type) ? "dora@mail.example" : null).put("pass", "secret77").toString();
			// The request goes to the local address of protocol.HTTP_URL.
			HttpURLConnection c = (HttpURLConnection) new URL(AppGoods.localUrl(protocol.HTTP_URL)).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(q.getBytes("UTF-8"));
			}
			return new JSONObject(read(c));
		} catch (Exception e) {
			// Any failure gives an empty object, so polled checks that call optString see "" and
			// keep waiting.
			return new JSONObject();
		}
	}

	/** GET of an outside page, from the server replacement. */
	static String get(String url) throws Exception {
		// goods.local holds the local server's host and port.
		String local = "http://" + System.getProperty("goods.local");
		// URLs already on the local server are used as they are; any other URL is mapped through
		// AppGoods.localUrl.
		return read((HttpURLConnection) new URL(url.startsWith(local) ? url : AppGoods.localUrl(url)).openConnection());
	}

	static String read(HttpURLConnection c) throws Exception {
		// Reads the whole body and decodes it as UTF-8; the stream is closed by the try block.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(b);
		}
		return b.toString("UTF-8");
	}

	static boolean waitFor(BooleanSupplier cond) throws Exception {
		// Fails the test if the condition is not met within 20 seconds.
		assertTrue(phone.waitFor(cond, 20000));
		return true;
	}
}
