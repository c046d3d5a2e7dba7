/*
 * Checks people search, public profiles, friendship requests, friend lists, suggestions,
 * linked-network and address-book discovery, and invitations on a simulated phone. Other accounts
 * act only through call(), which builds a request object and hands it to phone.ask(). The
 * signed-in user acts through the screens. A test usually prepares server state with account() and
 * relate(), signs in, and then walks the screens with tap() and await(). It checks the result both
 * on screen and by asking the server again. The view helpers search the decor view tree by exact
 * text and poll with phone.waitFor() until the screen catches up.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.ixralor.goods.listsprovider.ListProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * People, friends and invitations. Other users' deeds are sent to the server
 * replacement as the app would send them; the signed-in user works through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	@Before
	public void contacts() throws Exception {
		// Registers the contacts provider class under the real ContactsContract authority before
		// every test, so rows inserted by contact() are what the app's address-book and picker
		// queries read.
		Robolectric.setupContentProvider(contactsprovider.contacts.class, ContactsContract.AUTHORITY);
		phone.newProcess();
		ListProvider.dropDB();
	}

	// ====== helpers

	static ActivityShowcase signIn(String name) throws Exception {
		// Uses the same address form and password as account(), so a name registered there can
		// sign in here, as cid56 does in the friendship test.
		return phone.signIn(name + "@mail.example", "secret77");
	}

	/**
	 * Declared boolean so it can follow || inside assertTrue, as in the like-count check; it never
	 * returns.
	 */
	static boolean fail(String s) {
		throw new AssertionError(s);
	}

	/** A request line to the server replacement, as the app sends it. */
	static JSONObject call(Object... kv) throws Exception {
		// Pairs arguments as key then value: call("action", "register") gives
		// {"action":"register"}. An odd count runs past the array, and a non-String key fails the
		// cast.
		JSONObject q = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			q.put((String) kv[i], kv[i + 1]);
		return phone.ask(q);
	}

	/** Registers an account; returns its ktoken and ut. */
	static String[] account(String name) throws Exception {
		JSONObject r = call("action", "register", "type", "EMAIL", "email", name + "@mail.example", "pass", "secret77");
		// The pair is ktoken then ut; relate(), relation() and me() all rely on index 0 for the
		// ktoken and index 1 for the user token.
		return new String[] {r.getString("ktoken"), r.getString("ut")};
	}

	static JSONObject relate(String[] who, String ut, int relation) throws Exception {
		return call("action", "change_relation", "ktoken", who[0], "utoken", ut, "relation", relation);
	}

	/**
	 * Depth-first search that returns the first visible TextView whose text is exactly equal. A
	 * hidden view prunes its whole subtree. EditTexts are skipped so text typed into the search
	 * box never counts as a result.
	 */
	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	static View await(Activity a, String text) throws Exception {
		// The waitFor result is ignored; the assertNotNull below reports the failure together with
		// the texts on screen.
		phone.waitFor(() -> find(a.getWindow().getDecorView(), text) != null, 10000);
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text + " in " + phone.texts(a), v);
		return v;
	}

	/** Taps the view showing the text: its clickable ancestor, or its row in a list. */
	static void tap(Activity a, String text) throws Exception {
		// click() is retried until it reports a dispatched click or ten seconds pass.
		if (!phone.waitFor(() -> click(a, text), 10000))
			fail(text + " is not clickable in " + phone.texts(a));
	}

	/**
	 * Walks up from each shown text match. At each level the row check comes before the listener
	 * check, so a clickable view nested inside a list row gets its own click. The || true reports
	 * success even when the list or view returns false, which stops tap() from clicking twice.
	 * Returns false only when no match has a clickable ancestor, so tap() polls again.
	 */
	static boolean click(Activity a, String text) {
		for (View v : views(a.getWindow().getDecorView()))
			if (v.isShown() && v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
				for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
					if (c.getParent() instanceof AdapterView) {
						AdapterView<?> l = (AdapterView<?>) c.getParent();
						int p = l.getPositionForView(c);
						return l.performItemClick(c, p, l.getItemIdAtPosition(p)) || true;
					}
					if (c.hasOnClickListeners())
						return c.performClick() || true;
				}
		return false;
	}

	static void tap(Activity a, int res) throws Exception {
		tap(a, a.getString(res));
	}

	static Fragment top(ActivityShowcase sc) {
		return sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	/**
	 * If the fragment never arrives, the cast throws for a fragment of another type and returns
	 * null for an empty container.
	 */
	static <T> T await(ActivityShowcase sc, Class<T> c) throws Exception {
		phone.waitFor(() -> c.isInstance(top(sc)), 10000);
		return c.cast(top(sc));
	}

	/** Own profile, find friends. */
	static void findFriends(ActivityShowcase sc) throws Exception {
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		tap(sc, R.string.fragUserFindFriends);
		await(sc, fragmentFriendsSearch.class);
	}

	/** Find friends by name: types the name and searches. */
	static void search(ActivityShowcase sc, String name) throws Exception {
		findFriends(sc);
		tap(sc, R.string.fsrName);
		await(sc, fragmentSearchProfiles.class);
		// The search field is looked up inside the fragment's own view. Sending IME_ACTION_SEARCH
		// acts like the keyboard's search key, since no button is tapped.
		EditText et = top(sc).getView().findViewById(R.id.clearable_edit);
		et.setText(name);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** A user's public profile, reached by searching the name. */
	static fragmentUser profile(ActivityShowcase sc, String name) throws Exception {
		search(sc, name);
		tap(sc, name);
		fragmentUser f = await(sc, fragmentUser.class);
		// Waiting for the name on the profile makes sure the profile data has loaded, not just the
		// fragment.
		await(sc, name);
		return f;
	}

	static long contact(String name, String phoneNo, String email) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Inserts an empty raw contact, then one Data row each for name, phone and e-mail. A null
		// value skips its row, so the second contact in the address-book test has no e-mail. The
		// returned id is the raw contact id.
		long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		String[][] rows = {{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name}, {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNo},
				{CommonDataKinds.Email.CONTENT_ITEM_TYPE, email}};
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			v.put(ContactsContract.Data.MIMETYPE, r[0]);
			v.put(ContactsContract.Data.DATA1, r[1]);
			if (r[1] != null)
				cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return id;
	}

	// ====== jobs

	@Test
	public void viewsPublicProfileRatesAndShares() throws Exception {
		String[] bob = account("bob55");
		ActivityShowcase sc = signIn("ann55");
		fragmentUser f = profile(sc, "bob55");
		assertTrue(phone.texts(sc).contains("bob55@mail.example"));
		View like = null;
		// The like control is identified by its drawable resource; if no ImageView carries it,
		// like stays null and the loop below throws.
		for (View v : views(f.m_buttonBar))
			if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.gdpanelbuttonlike2x)
				like = v;
		// The image itself is not clickable, so the loop climbs to the first ancestor that holds
		// the listener.
		while (!like.hasOnClickListeners())
			like = (View) like.getParent();
		like.performClick();
		// The count "1" in the button bar shows the tap reached the server; the next line confirms
		// it through pubprofile_get.
		assertTrue(phone.waitFor(() -> phone.texts(f.m_buttonBar).contains("1"), 10000) || fail(phone.texts(f.m_buttonBar).toString()));
		assertEquals(1, call("action", "pubprofile_get", "ktoken", bob[0], "utoken", bob[1]).getJSONObject("rate").getInt("cnt_p"));
		f.m_shareIcon.performClick();
		Intent share = shadowOf(sc).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text must carry the profile name and the pb/ path built from the user token.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("bob55") && share.getStringExtra(Intent.EXTRA_TEXT).contains("pb/" + bob[1]));
	}

	/**
	 * Pre-order list of the whole tree, hidden views included; click() filters them with
	 * isShown().
	 */
	static java.util.List<View> views(View v) {
		java.util.List<View> l = new java.util.ArrayList<>();
		l.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			l.addAll(views(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	@Test
	public void requestsAndAcceptsFriendshipOnProfiles() throws Exception {
		account("cid56");
		ActivityShowcase sc = signIn("ann56");
		profile(sc, "cid56");
		tap(sc, R.string.RequestFriendship);
		// Once the request is sent, the request button is gone. Tapping the sent label brings it
		// back, and requesting again shows the sent label once more.
		assertNull(find(sc.getWindow().getDecorView(), sc.getString(R.string.RequestFriendship)));
		tap(sc, R.string.RequestSent);
		tap(sc, R.string.RequestFriendship);
		await(sc, sc.getString(R.string.RequestSent));
		sc = signIn("cid56");
		profile(sc, "ann56");
		await(sc, sc.getString(R.string.Reject));
		tap(sc, R.string.Accept);
		await(sc, sc.getString(R.string.Friend));
		// A newly registered third account looks at the signed-in user's profile through the
		// server and expects one relation after the accept.
		assertEquals(1, call("action", "pubprofile_get", "ktoken", account("eve56")[0], "utoken", sqlcontroller.getUsertoken()).getJSONObject("relations").getInt("count"));
	}

	static String[] me() {
		return new String[] {protocol.getKToken(), sqlcontroller.getUsertoken()};
	}

	/** The list row showing the text. */
	static View row(Activity a, String text) {
		View c = find(a.getWindow().getDecorView(), text);
		// Climbs to the row directly under the list. If the text is missing or has no list
		// ancestor, this throws instead of returning null.
		while (!(c.getParent() instanceof AdapterView))
			c = (View) c.getParent();
		return c;
	}

	static JSONObject relation(String[] who, String ut) throws Exception {
		// Returns the relations block that the user with ktoken who[0] sees on the profile of user
		// ut.
		return call("action", "pubprofile_get", "ktoken", who[0], "utoken", ut).getJSONObject("common").getJSONObject("relations");
	}

	@Test
	public void answersIncomingRequests() throws Exception {
		String[] dan = account("dan57"), eve = account("eve57"), fay = account("fay57");
		ActivityShowcase sc = signIn("cal57");
		relate(fay, me()[1], 3);
		// Separates the first request in time from the other two.
		Thread.sleep(5);
		relate(dan, me()[1], 3);
		relate(eve, me()[1], 3);
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		// The "3" on the profile tab is the count of the three incoming requests made above.
		await(sc, "3");
		tap(sc, R.string.fragUserFriendsReques);
		await(sc, fragmentRequestFriendship.class);
		// Waits for the list to load, because row() throws on a name that has not appeared yet.
		await(sc, "eve57");
		// The first action button leaves the row in place and shows its third label, while the
		// second button removes the row. The server checks at the end tell which state each user
		// reached.
		row(sc, "dan57").findViewById(R.id.linlFriendship1).performClick();
		phone.waitFor(() -> row(sc, "dan57").findViewById(R.id.tvFriendship3).getVisibility() == View.VISIBLE, 10000);
		row(sc, "eve57").findViewById(R.id.linlFriendship2).performClick();
		assertTrue(phone.waitFor(() -> find(sc.getWindow().getDecorView(), "eve57") == null, 10000));
		row(sc, "fay57").findViewById(R.id.linlFriendship1).performClick();
		assertTrue(phone.waitFor(() -> row(sc, "fay57").findViewById(R.id.tvFriendship3).getVisibility() == View.VISIBLE, 10000));
		assertEquals(3, relation(dan, me()[1]).getInt("relation"));
		assertEquals(0, relation(eve, me()[1]).getInt("pending_request"));
	}

	@Test
	public void seesFriendsList() throws Exception {
		String[] fay = account("fay58");
		ActivityShowcase sc = signIn("gus58");
		relate(fay, me()[1], 3);
		// Relation 3 in both directions is what makes the user appear in the friends list and the
		// Friend label show on the profile.
		relate(me(), fay[1], 3);
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		tap(sc, R.string.fragUserFriends);
		await(sc, fragmentFriends.class);
		tap(sc, "fay58");
		await(sc, fragmentUser.class);
		await(sc, sc.getString(R.string.Friend));
	}

	@Test
	public void findsPeopleByNameAndSuggestions() throws Exception {
		String[] hal = account("hal59"), ida = account("ida59");
		ActivityShowcase sc = signIn("jon59");
		relate(hal, me()[1], 3);
		relate(me(), hal[1], 3);
		relate(hal, ida[1], 3);
		relate(ida, hal[1], 3);
		// "59" matches both registered names, which shows that search is not prefix-bound to one
		// user.
		search(sc, "59");
		await(sc, "hal59");
		await(sc, "ida59");
		sc.onBackPressed();
		// The suggestions list offers ida59, who is related only to hal59, and leaves out hal59,
		// who is already related to the user.
		tap(sc, R.string.fsrKnow);
		await(sc, "ida59");
		row(sc, "ida59").findViewById(R.id.tvFriendship1).performClick();
		await(sc, sc.getString(R.string.serchFriendshipPending));
		// After the suggestion is tapped, ida59 sees pending_accept 3 on the user's profile.
		assertEquals(3, relation(ida, me()[1]).getInt("pending_accept"));
		assertNull(find(sc.getWindow().getDecorView(), "hal59"));
	}

	@Test
	public void findsFriendsFromLinkedNetworks() throws Exception {
		// The account id is the text after the last user_id= in the page the stub returns; this
		// other user is registered by that id.
		String lev = SocialTest.get("https://oauth.vk.com/authorize?login=lev60").replaceAll(".*user_id=", "");
		call("action", "register", "type", "VK", "id", lev, "fname", "lev60");
		ActivityShowcase sc = signIn("kim60");
		findFriends(sc);
		tap(sc, R.string.fsrSoc);
		tap(sc, R.string.Vkontakte);
		String kim = SocialTest.page(SocialTest.webView(sc), "&login=kim60&friends=lev60").replaceAll(".*user_id=", "");
		// Two things must hold at once. The network row's label turns black, and signing in with
		// the network id yields the current user token, so the link is bound to this account.
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.vk) != null && ((TextView) sc.findViewById(R.id.vk).findViewById(R.id.tvLabel)).getCurrentTextColor() == Color.BLACK
				&& me()[1].equals(SocialTest.post("auth", "VK", kim).optString("ut")), 10000));
		// the screen's own reload after the link is answered, so it takes searches again
		fragmentSearchProfiles f = (fragmentSearchProfiles) top(sc);
		// Reads the private isOnLoad flag, because a search sent while the screen is still loading
		// would be dropped.
		assertTrue(phone.waitFor(() -> !(Boolean) ReflectionHelpers.getField(f, "isOnLoad"), 10000));
		assertTrue(phone.waitFor(() -> {
			try {
				// A failed request counts as not yet, so polling continues instead of aborting the
				// test.
				return call("action", "profile_get", "ktoken", me()[0]).getJSONObject("badges").getInt("slc") == 1;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		tap(sc, R.string.fragUserFindFriendsSocial);
		await(sc, "lev60");
	}

	@Test
	public void findsFriendsFromAddressBook() throws Exception {
		account("lea61");
		contact("Lea", "+7 900 111-22-33", "lea61@mail.example");
		contact("Max", "+7 900 444-55-66", null);
		ActivityShowcase sc = signIn("mia61");
		findFriends(sc);
		// Without READ_CONTACTS the address-book entry is not offered at all.
		assertNull(find(sc.getWindow().getDecorView(), sc.getString(R.string.fsrAdress)));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		findFriends(sc);
		tap(sc, R.string.fsrAdress);
		// lea61 is found because the contact's e-mail matches the registered account. The second
		// contact has neither a matching e-mail nor a registered phone number.
		await(sc, "lea61");
	}

	@Test
	public void browsesUsersSections() throws Exception {
		String[] ned = account("ned62"), oli = account("oli62");
		relate(ned, oli[1], 3);
		relate(oli, ned[1], 3);
		// ned favours a product and reports a price at a shop, so the favourites, purchase and
		// shop sections have content. The mutual relation above fills the history.
		String gt = call("action", "good_get", "ktoken", ned[0], "type", "EAN", "code", "4601234567893", "blockinfo", new JSONArray("[header]")).getJSONObject("header").getString("gtoken");
		call("action", "set_fav", "ktoken", ned[0], "token", gt, "favor", true);
		call("action", "price_set", "ktoken", ned[0], "gtoken", gt, "pr", new JSONObject("{c: 45.5, v: RUB}"), "fq", new JSONObject("{id: v62, name: 'Green shop'}"));
		ActivityShowcase sc = signIn("pia62");
		profile(sc, "ned62");
		// This profile shows no wishlist entry to another user.
		assertNull(find(sc.getWindow().getDecorView(), sc.getString(R.string.fragUserWishlist)));
		tap(sc, R.string.fragUserFavouriteGoods);
		await(sc, fragmentBarItems.class);
		await(sc, "Milk 3.2%");
		sc.onBackPressed();
		tap(sc, R.string.fragUserHistory);
		await(sc, fragmentHistory_rv.class);
		await(sc, "+ oli62");
		sc.onBackPressed();
		tap(sc, R.string.fragUserPurchaseHistory);
		await(sc, "Молоко 3,2%: 45.5 RUB, Green shop");
		sc.onBackPressed();
		tap(sc, R.string.fragUserShopsHistory);
		await(sc, fragmentShopHistory.class);
		await(sc, "Green shop");
	}

	@Test
	public void invitesContactBySmsAndMail() throws Exception {
		long id = contact("Nia", "+7 900 777-88-99", "nia63@mail.example");
		ActivityShowcase sc = signIn("ola63");
		findFriends(sc);
		tap(sc, R.string.fsrCall);
		Intent pick = shadowOf(sc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(sc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		// The number shows with its digits only: "+7 900 777-88-99" becomes 79007778899, the form
		// the sms: URI below also carries.
		tap(sc, "79007778899");
		// The app starts a chooser; the real SMS intent is inside it as EXTRA_INTENT.
		Intent sms = shadowOf(sc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:79007778899", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").length() > 0);
		tap(sc, "nia63@mail.example");
		Intent mail = shadowOf(sc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("nia63@mail.example", mail.getData().getSchemeSpecificPart());
		assertEquals(sc.getString(R.string.invSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// left before the contact is read: the late result finds no screen and no crash
		sc.getSupportFragmentManager().popBackStackImmediate();
		tap(sc, R.string.fsrCall);
		pick = shadowOf(sc).getNextStartedActivityForResult().intent;
		shadowOf(sc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		sc.getSupportFragmentManager().popBackStackImmediate();
		// Lets pending looper work, such as the late contact result, run for a second while the
		// test is still alive.
		phone.waitFor(() -> false, 1000);
	}

	// ====== rules

	@Test
	public void searchNeedsTwoLettersAndRelationsFollowTheirStates() throws Exception {
		String[] pat = account("pat99");
		ActivityShowcase sc = signIn("quin99");
		search(sc, "p");
		// The too-short message is formatted with 2, the minimum length, so the one-letter query
		// is rejected before any search is sent.
		assertTrue(phone.waitFor(() -> String.format(sc.getString(R.string.strTooShort), 2).equals(ShadowToast.getTextOfLatestToast()), 10000));
		relate(pat, me()[1], 3);
		profile(sc, "pat99");
		tap(sc, R.string.Reject);
		await(sc, sc.getString(R.string.RequestFriendship));
		// Rejecting from the profile clears the pending request on the server.
		assertEquals(0, relation(pat, me()[1]).getInt("pending_request"));
		relate(pat, me()[1], 3);
		relate(me(), pat[1], 3);
		profile(sc, "pat99");
		tap(sc, R.string.Friend);
		await(sc, sc.getString(R.string.RequestFriendship));
		// Tapping the Friend label ends the mutual relation, and the server reports relation 0.
		assertEquals(0, relation(pat, me()[1]).getInt("relation"));
	}

	/** Privacy as others see it: the levels set (ProfileTest, from the privacy screen) hide those sections. */
	@Test
	public void privacyHidesSectionsFromOthers() throws Exception {
		String[] ivy = account("ivy65");
		call("action", "profile_set", "ktoken", ivy[0], "nickname", "ivy65", "fullname", "Ivy Green");
		// These two privacy levels must hide the e-mail and the history section from a stranger,
		// while the full name still shows.
		call("action", "profile_set", "ktoken", ivy[0], "privacy", new JSONObject("{contacts: 9, scan: 3}"));
		ActivityShowcase sc = signIn("jay65");
		profile(sc, "ivy65");
		await(sc, "Имя: Ivy Green");
		assertFalse(phone.texts(sc).contains("ivy65@mail.example") || phone.texts(sc).contains(sc.getString(R.string.fragUserHistory)));
	}

	@Test
	public void privacyLevelsOpenPurchasesToFriendsOnly() throws Exception {
		String[] amy = account("amy98"), ben = account("ben98"), cat = account("cat98");
		call("action", "profile_set", "ktoken", amy[0], "privacy", new JSONObject("{pur: 3, photo: 9}"));
		relate(amy, ben[1], 3);
		relate(ben, amy[1], 3);
		String gt = call("action", "good_get", "ktoken", amy[0], "type", "EAN", "code", "4601234567893", "blockinfo", new JSONArray("[header]")).getJSONObject("header").getString("gtoken");
		// Reports two prices, 0 then 12. Only one becomes a purchase row visible to a friend, as
		// the expected "true 1" shows.
		for (int c : new int[] {0, 12})
			call("action", "price_set", "ktoken", amy[0], "gtoken", gt, "pr", new JSONObject("{v: RUB}").put("c", c), "fq", new JSONObject("{id: v98, name: Kiosk}"));
		// Holds the server's lock while writing to its account record, so the change does not race
		// a request in flight.
		synchronized (phone.s_server) {
			ProfileTest.account("amy98@mail.example").put("ptoken", new JSONObject("{id: p98}"));
		}
		for (String[] who : new String[][] {ben, cat}) {
			JSONObject c = call("action", "pubprofile_get", "ktoken", who[0], "utoken", amy[1]).getJSONObject("common");
			int rows = call("action", "history_get", "ktoken", who[0], "utoken", amy[1], "filter", "userprice").getJSONArray("history").length();
			// The identity check against ben picks the expected string. The friend sees purchases
			// and one row; the stranger sees neither.
			assertEquals(who == ben ? "true 1" : "false 0", c.getBoolean("pur_avail") + " " + rows);
			// With photo level 9, neither viewer gets photo access or the ptoken set just above.
			assertFalse(c.getBoolean("photo_avail") || c.has("ptoken"));
		}
	}
}
