/*
 * Robolectric tests that sign in through the launcher, feed a barcode to the showcase as the
 * scanner would, and check the product card both on screen and in the server's replies. signIn
 * clears screens left by an earlier test and returns a ready ActivityShowcase; scan goes through
 * the search tab's scan footer and the capture activity. find, shows and tap walk the window's
 * view tree for visible text and poll through phone.waitFor, so each check waits up to 30 s for
 * asynchronous replies. ask sends raw requests with the current ktoken to cross-check what the
 * card shows. The stored token and guiFactory.attrBuilder.s_dialogLanguageCode are static, so one
 * test's state reaches the next.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixralor.goods.scanner.BarcodeCaptureActivity;

import device.camera.BarcodeReader;

/**
 * The scan and the product card from the launcher, against the server
 * replacement's cards (stubs/server/card.java): a seeded milk card in Russian and English, a book,
 * a wine with an EGAIS stamp, and new cards made by scanning.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	/**
	 * MILK passes the EAN-13 check: weights 1,3,1,3… over 460123456789 sum to 117, and (10 - 7) %
	 * 10 = 3 is its last digit. onlyValidEanOpensCard changes only that digit to 0 to get an
	 * invalid code.
	 */
	static final String MILK = "4601234567893", WINE_STAMP = "22N00001D4KPL0RB40Q0RL3050400200300801CZKJ6YGSR84ZBC3AWKGN2TXSO6JD";

	@BeforeClass
	public static void local() throws Exception {
		// Reaches the server once before the class runs; signIn calls phone.server() again at the
		// start of each test.
		phone.server();
	}

	/**
	 * Signs in through the launcher once INIT_STATUS has come; when an earlier test left a stored
	 * token, the launcher enters with it as it does on a phone that is signed in. An earlier
	 * test's screens are let go first: each test has a new AppGoods and controller, whose pools
	 * start only when the first screen registers.
	 */
	static ActivityShowcase signIn() throws Exception {
		phone.server();
		// Relies on remActivity taking the activity out of contextManager; if getActivity kept
		// returning the same one, this loop would never end. Each activity is also unregistered
		// from the controller, so the new test's first screen starts the pools afresh.
		for (android.app.Activity a = contextManager.getActivity(); a != null; a = contextManager.getActivity()) {
			contextManager.remActivity(a);
			controller.get().unregisterUser((controllerUser) a);
		}
		// With no stored token, a full sign-in runs: the login screen is built, INIT_STATUS is
		// awaited for up to 30 s, then phone.signIn uses the fixed credentials.
		if (protocol.getKToken() == null) {
			Robolectric.buildActivity(ActivityLogin.class).setup();
			phone.waitFor(protocol.initStatus::initIfNeeded, 30000);
			return phone.signIn("card@mail.example", "secret77");
		}
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Focus is what makes the launcher go on with a stored token; the one-slot array lets the
		// polling lambda keep the intent it finds.
		login.onWindowFocusChanged(true);
		Intent[] next = new Intent[1];
		assertTrue(phone.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30000));
		return Robolectric.buildActivity(ActivityShowcase.class, next[0]).setup().get();
	}

	/** The search tab's quick-scan footer, the scanner reading code, its result back to the showcase. */
	static void scan(ActivityShowcase sc, String code) throws Exception {
		// The showcase checks for a camera before starting the scanner; onlyValidEanOpensCard taps
		// the same button before any scan and expects no activity.
		shadowOf(sc.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		sc.findViewById(R.id.showcaseTabSearch).performClick();
		tap(sc, "Сканировать");
		Intent in = shadowOf(sc).getNextStartedActivityForResult().intent;
		// Primes the reader before the capture activity is built, so setup() reads this code; the
		// stamp is sent with the same EAN13 format.
		BarcodeReader.setNext(code, "EAN13");
		BarcodeCaptureActivity bc = Robolectric.buildActivity(BarcodeCaptureActivity.class, in).setup().get();
		// Delivers the capture activity's result code and intent to the showcase as
		// onActivityResult would.
		shadowOf(sc).receiveResult(in, shadowOf(bc).getResultCode(), shadowOf(bc).getResultIntent());
	}

	/**
	 * Depth-first in child order, returning the first match. EditText is skipped so typed input
	 * never matches, and hidden views are skipped so text on screens in the back stack does not.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && !(v instanceof EditText) && v.isShown() && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null)
				return r;
		}
		return null;
	}

	/** Taps the view showing text, or its nearest ancestor that takes taps. */
	static void tap(ActivityShowcase sc, String text) throws Exception {
		// Asserting first means find cannot return null here; the loop then climbs to the first
		// ancestor with a click listener, as a list row or button wraps its label.
		assertTrue(text, shows(sc, text));
		View v = find(sc.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	static boolean shows(ActivityShowcase sc, String text) throws Exception {
		// Polls find for up to 30 s and returns false instead of failing, so callers pick the
		// assertion message.
		return phone.waitFor(() -> find(sc.getWindow().getDecorView(), text) != null, 30000);
	}

	static Fragment top(ActivityShowcase sc) {
		return sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	/** Picks an item of the context menu or list dialog on screen. */
	static void pick(String item) throws Exception {
		// The wait's result is ignored; if no AlertDialog came, the cast below fails. Items are
		// compared by exact toString, and an unknown item fails with its own text.
		phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(item)) {
				lv.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(item);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** One request to the server replacement as the signed-in app sends it. */
	static JSONObject ask(String json) throws Exception {
		// org.json parses the unquoted keys and single-quoted strings used throughout, so requests
		// can be written compactly; the token is added after parsing.
		return phone.ask(new JSONObject(json).put("ktoken", protocol.getKToken()));
	}

	/** The row of an attribute and its swipe page button (page_two_sub1 or 2). */
	static View rowButton(ActivityShowcase sc, String row, int id) throws Exception {
		assertTrue(row, shows(sc, row));
		View v = find(sc.getWindow().getDecorView(), row);
		// Climbs from the label to the enclosing complexView, whose page holds the row's sub
		// buttons.
		while (!(v instanceof complexView))
			v = (View) v.getParent();
		return v.findViewById(id);
	}

	@Test
	public void scanOpensCard() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, MILK);
		assertTrue(shows(sc, "Milk 3.2%"));
		assertTrue(top(sc) instanceof FragmentGoods);
		for (String t : new String[] {MILK, "Луговое", "Производитель: Молочный комбинат", "Объём: 1000 мл", "Продукты питания ► Молочные продукты",
				"молоко ⚫ завтрак", "Язык: English", "Вы сканировали товар"})
			assertTrue(t, shows(sc, t));
	}

	@Test
	public void likeCountsOnce() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, "9785200000012");
		assertTrue(shows(sc, "Лесные тропы"));
		// The first complexView inside the first buttonBar is the like button, the same view
		// bar(sc, 0) returns.
		View like = util.getViewByClass((ViewGroup) util.getViewByClass(sc.findViewById(R.id.showcaseContainer), buttonBar.class, 0), complexView.class, 0);
		// Two taps in a row, without waiting for a reply, must leave one like; in rateToggles a
		// tap made after the count has updated takes the like back.
		like.performClick();
		like.performClick();
		phone.waitFor(() -> "1".equals(text(like)), 5000);
		assertEquals("1", text(like));
		assertEquals(1, ask("{action:good_get,type:EAN,code:'9785200000012',blockinfo:[header]}").getJSONObject("rate").getInt("self"));
	}

	/** A button of the card's button bar: 0 like, 1 dislike, 2 lists. */
	static View bar(ActivityShowcase sc, int i) {
		return util.getViewByClass((ViewGroup) util.getViewByClass(sc.findViewById(R.id.showcaseContainer), buttonBar.class, 0), complexView.class, i);
	}

	static JSONObject header(String ean) throws Exception {
		// Inserts the code as the first key, e.g. "{code:'4620001001057',action:good_get,…}"; the
		// literal has a single brace, so only one insertion happens.
		return ask("{action:good_get,type:EAN,blockinfo:[header]}".replace("{", "{code:'" + ean + "',")).getJSONObject("header");
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void favouriteAndWished() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, "4620001001057");
		assertTrue(shows(sc, "4620001001057"));
		String[] rows = {"Избранные товары", "Хочу купить", "Избранные товары"};
		for (int i = 0; i < rows.length; i++) {
			bar(sc, 2).performClick();
			tap(sc, rows[i]);
			// Trace: tapping favourites gives fav/no wish, wished gives both, favourites again
			// drops fav, so fav is true for i 0–1 and wish for i 1–2.
			boolean fav = i < 2, wish = i > 0; // the bar takes each reply before the user taps again
			assertTrue(phone.waitFor(() -> top(sc) instanceof FragmentGoods && ((fragmentShowcase) top(sc)).isFav() == fav && ((fragmentShowcase) top(sc)).isWished() == wish, 30000));
		}
		assertFalse(header("4620001001057").getBoolean("favor"));
		assertTrue(header("4620001001057").getBoolean("want"));
	}

	@Test
	public void nameAndAttributeStay() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, "4620001001019");
		tap(sc, "Товар не найден");
		// Waits without a condition, so the keyboard request is done before the text is typed.
		phone.waitFor(() -> false, 300); // the dialog asks for the keyboard 200 ms on; a user is no faster
		EditText in = (EditText) util.getViewByClass((ViewGroup) dialog().getWindow().getDecorView(), EditText.class, 0);
		in.setText("К");
		// A one-letter name keeps OK disabled; the full name below enables it.
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		in.setText("Кефир 1%");
		ok();
		assertTrue(shows(sc, "Кефир 1%"));
		tap(sc, "Добавить характеристику");
		pick("Год");
		((EditText) dialog().findViewById(R.id.attrET1)).setText("2020");
		ok();
		assertTrue(shows(sc, "Год: 2020"));
		tap(sc, "Добавить характеристику");
		pick("Объём");
		((EditText) dialog().findViewById(R.id.attrET1)).setText(".");
		ok();
		assertTrue(phone.waitFor(() -> "Поле не заполнено".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Sets an attribute straight on the server by the card's gtoken, so the rescan must show a
		// value the app never entered.
		ask("{action:set_attr,t:ener,cont:[null,3]}".replace("{", "{gtoken:'" + header("4620001001019").getString("gtoken") + "',")); // proteins, no calories
		scan(sc, "4620001001019");
		// The rescan counts as a second scan and must keep the typed name and year.
		assertTrue(shows(sc, "Вы сканировали товар 2 раз"));
		assertTrue(shows(sc, "Кефир 1%"));
		assertTrue(shows(sc, "Год: 2020"));
		assertTrue(shows(sc, "Белки: 3"));
	}

	@Test
	public void tagBySearchAndNewTag() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, "4620001001026");
		tap(sc, "Добавить характеристику");
		pick("Метка");
		phone.waitFor(() -> top(sc) instanceof fragmentSearch, 30000);
		EditText et = sc.findViewById(R.id.clearable_edit);
		et.setText("м");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// One letter is refused on the client with a toast; errorReplies shows the server returns
		// nothing for it either.
		assertTrue(phone.waitFor(() -> "Не менее 2 символов".equals(ShadowToast.getTextOfLatestToast()), 5000));
		et.setText("мол");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		tap(sc, "молоко");
		assertTrue(shows(sc, "Метка: молоко"));
		// The tag row's first page button opens the tag search again; the rescan then shows both
		// tags joined by ⚫.
		rowButton(sc, "Метка: молоко", R.id.page_two_sub1).performClick();
		phone.waitFor(() -> top(sc) instanceof fragmentSearch, 30000);
		EditText et2 = sc.findViewById(R.id.clearable_edit);
		et2.setText("фермерское");
		et2.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		tap(sc, "фермерское");
		assertTrue(shows(sc, "Метка: фермерское"));
		scan(sc, "4620001001026");
		assertTrue(shows(sc, "молоко ⚫ фермерское"));
	}

	@Test
	public void attributeRowEditDeleteComplain() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, "4620001001033");
		tap(sc, "Добавить характеристику");
		pick("Страниц");
		((EditText) dialog().findViewById(R.id.attrET1)).setText("100");
		ok();
		rowButton(sc, "Страниц: 100", R.id.page_two_sub1).performClick();
		assertEquals("100", ((EditText) dialog().findViewById(R.id.attrET1)).getText().toString());
		// The edit dialog opens with the current value and keeps OK disabled until the value
		// changes.
		assertTrue(phone.waitFor(() -> !dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), 5000));
		((EditText) dialog().findViewById(R.id.attrET1)).setText("120");
		ok();
		// The second page button deletes the row; the server's header must then lack "pages".
		rowButton(sc, "Страниц: 120", R.id.page_two_sub2).performClick();
		assertTrue(phone.waitFor(() -> find(sc.getWindow().getDecorView(), "Страниц") == null, 30000));
		assertFalse(ask("{action:good_get,type:EAN,code:'4620001001033',blockinfo:[header]}").toString().contains("pages"));
		scan(sc, MILK);
		// On the seeded card's producer row the same first button sends a complaint instead of
		// opening an editor.
		rowButton(sc, "Производитель: Молочный комбинат", R.id.page_two_sub1).performClick();
		assertTrue(phone.waitFor(() -> "Жалоба отправлена".equals(ShadowToast.getTextOfLatestToast()), 30000));
	}

	@Test
	public void readsAnotherLanguage() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, MILK);
		tap(sc, "Язык: English");
		pick("Russian");
		assertTrue(shows(sc, "Молоко 3,2%"));
		assertTrue(shows(sc, "Язык: Russian"));
	}

	/** An attribute set in English on a Russian card adds that language; a reload counts no scan. */
	@Test
	public void attributeAddsLanguage() throws Exception {
		ActivityShowcase sc = signIn();
		// nanoTime modulo 10^9, zero-padded to nine digits after "462", gives a twelve-digit body
		// unlikely to exist from a previous run.
		String ean = String.format("462%09d", System.nanoTime() % 1000000000L); // a new card, also on a rerun
		int sum = 0;
		for (int i = 0; i < 12; i++)
			sum += (ean.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		// The outer % 10 turns a sum ending in 0 into check digit 0 instead of 10; for MILK's
		// body, 117 gives 3.
		ean += (10 - sum % 10) % 10;
		scan(sc, ean);
		tap(sc, "Товар не найден");
		phone.waitFor(() -> false, 300); // the name dialog asks for the keyboard 200 ms after it opens
		((EditText) util.getViewByClass((ViewGroup) dialog().getWindow().getDecorView(), EditText.class, 0)).setText("Сок яблочный");
		ok();
		assertTrue(shows(sc, "Сок яблочный")); // stored before the description: the card's own language is Russian
		tap(sc, "Добавить характеристику");
		pick("Описание");
		((android.widget.Spinner) dialog().findViewById(R.id.attrSpinner)).setSelection(1);
		// Selecting the second spinner entry sets the shared static language code, which the
		// description is then stored under.
		assertTrue(phone.waitFor(() -> "en".equals(guiFactory.attrBuilder.s_dialogLanguageCode), 5000));
		((EditText) dialog().findViewById(R.id.attrET1)).setText("Apple juice");
		ok();
		assertTrue(shows(sc, "Описание: Apple juice"));
		// Left as "en", this static would preset the language of every later test's attribute
		// dialog.
		guiFactory.attrBuilder.s_dialogLanguageCode = null; // the dialogs share the choice; later tests' dialogs have none
		scan(sc, ean);
		assertTrue(shows(sc, "Вы сканировали товар 2 раз"));
		assertTrue(shows(sc, "Описание: Apple juice"));
		tap(sc, "Язык: English");
		pick("Russian");
		assertTrue(shows(sc, "Язык: Russian"));
		// The English-only description disappears once the card is read in Russian, while the scan
		// count stays at 2.
		assertTrue(phone.waitFor(() -> find(sc.getWindow().getDecorView(), "Apple juice") == null, 30000));
		assertTrue(shows(sc, "Вы сканировали товар 2 раз"));
	}

	@Test
	public void sharesAndSearchesEan() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, MILK);
		assertTrue(shows(sc, "Milk 3.2%"));
		while (shadowOf(sc).getNextStartedActivity() != null) ;
		View share = ((ViewGroup) sc.findViewById(R.id.showcaseBarRight)).getChildAt(0);
		share.performClick();
		pick("Поделиться");
		Intent send = shadowOf(sc).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String gt = header(MILK).getString("gtoken");
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Milk 3.2%"));
		// The shared text carries the product name and a link built from the card's gtoken.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/gi/" + gt));
		share.performClick();
		pick("Найти в Google");
		assertEquals("http://www.google.com/search?q=" + MILK, shadowOf(sc).getNextStartedActivity().getDataString());
	}

	@Test
	public void navigatesFromCard() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, MILK);
		assertTrue(shows(sc, "Молочные продукты"));
		TextView groups = find(sc.getWindow().getDecorView(), "Молочные продукты");
		while (shadowOf(sc).getNextStartedActivity() != null) ;
		((Spanned) groups.getText()).getSpans(0, groups.length(), URLSpan.class)[1].onClick(groups);
		ActivityShowcase sc2 = Robolectric.buildActivity(ActivityShowcase.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		assertTrue(phone.waitFor(() -> top(sc2) instanceof fragmentTags, 30000));
		assertEquals("at2", ((fragmentShowcase) top(sc2)).m_token);
		tap(sc, "Производитель: Молочный комбинат");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentTags, 30000));
		assertEquals("at5", ((fragmentShowcase) top(sc)).m_token);
		sc.onBackPressed();
		assertTrue(phone.waitFor(() -> top(sc) instanceof FragmentGoods, 30000));
		// The second horizontalScrollView in the card holds the actions row; its photo opens the
		// profile of the first user in the header's actions.u_strs.
		View actions = util.getViewByClass(sc.findViewById(R.id.showcaseContainer), horizontalScrollView.class, 1);
		actions.findViewById(R.id.photoImage).performClick();
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentUser, 30000));
		assertEquals(ask("{action:good_get,type:EAN,code:'" + MILK + "',blockinfo:[header]}").getJSONObject("actions").getJSONArray("u_strs")
				.getJSONObject(0).getJSONObject("u_str").getString("ut"), ((fragmentShowcase) top(sc)).m_token);
	}

	@Test
	public void egaisStampOpensItsProduct() throws Exception {
		ActivityShowcase sc = signIn();
		// A stamp opens the EGAIS info screen, not the card; its link leads on to the goods card
		// with the product's volume.
		scan(sc, WINE_STAMP);
		assertTrue(shows(sc, "Вино столовое красное сухое"));
		assertTrue(top(sc) instanceof fragmentEgaisInfo);
		for (String t : new String[] {"0.75", "46012340", "Винодельня Долина", "2301000001"})
			assertTrue(t, shows(sc, t));
		tap(sc, "Продукция по ЕГАИС");
		assertTrue(shows(sc, "Объём: 750 мл"));
		assertTrue(top(sc) instanceof FragmentGoods);
	}

	@Test
	public void onlyValidEanOpensCard() throws Exception {
		ActivityShowcase sc = signIn();
		sc.findViewById(R.id.showcaseTabSearch).performClick();
		while (shadowOf(sc).getNextStartedActivity() != null) ;
		tap(sc, "Сканировать");
		// Before scan has marked a camera present, the scan tap must start no activity.
		assertNull(shadowOf(sc).getNextStartedActivity());
		// The check digit is wrong, so the app shows a toast and stays on search; the server also
		// refuses the code and an unknown gtoken.
		scan(sc, "4601234567890");
		assertTrue(phone.waitFor(() -> "Неверный код марки".equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentSearch, 30000));
		assertEquals("error", ask("{action:good_get,type:EAN,code:'4601234567890',blockinfo:[header]}").getString("errorcode"));
		assertEquals("error", ask("{action:good_get,type:GTOKEN,code:'none',blockinfo:[header]}").getString("errorcode"));
	}

	@Test
	public void rateToggles() throws Exception {
		ActivityShowcase sc = signIn();
		scan(sc, "4620001001040");
		assertTrue(shows(sc, "4620001001040"));
		// Each row is {button tapped, like count, dislike count}: like 1/0, like again 0/0,
		// dislike 0/1, like 1/0, leaving the user's own rate at 1.
		String[][] steps = {{"0", "1", "0"}, {"0", "0", "0"}, {"1", "0", "1"}, {"0", "1", "0"}};
		for (String[] st : steps) {
			bar(sc, Integer.parseInt(st[0])).performClick();
			assertTrue(phone.waitFor(() -> st[1].equals(text(bar(sc, 0))) && st[2].equals(text(bar(sc, 1))), 30000));
		}
		assertEquals(1, ask("{action:good_get,type:EAN,code:'4620001001040',blockinfo:[header]}").getJSONObject("rate").getInt("self"));
	}

	@Test
	public void errorReplies() throws Exception {
		signIn();
		JSONObject milk = ask("{action:good_get,type:EAN,code:'" + MILK + "',blockinfo:[header]}");
		String gt = milk.getJSONObject("header").getString("gtoken"), desc = null;
		// Finds the id of the seeded card's description attribute, needed for the delete request
		// below.
		for (int i = 0; i < milk.getJSONArray("attr").length(); i++)
			if ("desc".equals(milk.getJSONArray("attr").getJSONObject(i).getString("t")))
				desc = milk.getJSONArray("attr").getJSONObject(i).getString("id");
		// Each request here must get errorcode "error"; the request itself is the assertion
		// message, so a failure names it.
		for (String q : new String[] {"{action:rate,type:GOOD,token:'none',rate:1}", "{action:rate,type:GOOD,token:'" + gt + "',rate:5}",
				"{action:set_attr,gtoken:'" + gt + "',t:name,cont:['A']}", "{action:set_attr,gtoken:'" + gt + "',t:vendor,cont:['at3']}",
				"{action:set_attr,gtoken:'" + gt + "',t:desc,id:'" + desc + "',del:true}", "{action:complain,type:ATTR,id:'none'}",
				"{action:set_fav,token:'none',favor:true}", "{action:egais_get,token:'none'}"})
			assertEquals(q, "error", ask(q).getString("errorcode"));
		assertEquals(0, ask("{action:search_attr,t:tag,q:'м'}").getJSONArray("search_str").length());
	}

	static String text(View v) {
		// The first TextView in the button holds its count.
		return ((TextView) util.getViewByClass((ViewGroup) v, TextView.class, 0)).getText().toString();
	}
}
