/*
 * Robolectric tests that drive the showcase activity through the shopping-list screens and check
 * both the shown views and the list data kept by ListProvider. Static helpers sign in, switch to
 * the Lists tab, press the first button of the right bar, wait until a given fragment is on top
 * and resumed, find rows and texts in the view tree, and pull to refresh until a sync condition
 * holds. Several tests also send JSON requests straight to the server replacement as another phone
 * of the same user, then wait for the app to pick that change up on a later sync. ListProvider and
 * protocol keep static state across tests, so each test begins with in(), which clears the init
 * status first.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test runs on a screen 1600dp tall; the lookups below only match views that are shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ListsTest {
	@BeforeClass
	public static void local() throws Exception {
		// Called once, before any test of the class runs.
		phone.server();
	}

	/** phone.signIn after a new INIT_STATUS. */
	static ActivityShowcase in(String email) throws Exception {
		// Both statics are reset together, so that the sign-in below does not reuse the init state
		// the previous test left behind.
		ReflectionHelpers.setStaticField(protocol.initStatus.class, "s_ok", false);
		ReflectionHelpers.setStaticField(protocol.initStatus.class, "s_pak", null);
		// Every account in these tests uses the same password.
		return phone.signIn(email, "secret77");
	}

	/** One request to the server replacement as another phone would send it. */
	static JSONObject ask(String json) throws Exception {
		return phone.ask(new JSONObject(json));
	}

	/**
	 * May return null while no fragment is in the showcase container.
	 */
	static Fragment top(ActivityShowcase sc) {
		return sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	static <T> T on(ActivityShowcase sc, Class<T> c) throws Exception {
		// Both checks are needed because a fragment can already sit in the container before it is
		// resumed. On a 10 s timeout the assertion fails with the expected class name as its
		// message.
		assertTrue(c.getSimpleName(), phone.waitFor(() -> c.isInstance(top(sc)) && top(sc).isResumed(), 10000));
		return c.cast(top(sc));
	}

	static fragmentBarLists lists(ActivityShowcase sc) throws Exception {
		// The tab is tapped even when the Lists screen is already showing, and the wait then only
		// returns once it is resumed.
		sc.findViewById(R.id.showcaseTabLists).performClick();
		return on(sc, fragmentBarLists.class);
	}

	/**
	 * The first child of the right bar is the "+" on the lists and list screens and Save on the
	 * edit screens, so its meaning depends on which screen is on top.
	 */
	static void bar(ActivityShowcase sc) {
		((ViewGroup) sc.findViewById(R.id.showcaseBarRight)).getChildAt(0).performClick();
	}

	static void pull(Fragment f) {
		// The refresh listener is read from the private mListener field and called directly, so no
		// swipe gesture has to be simulated.
		SwipeRefreshLayout l = f.getView().findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(l, "mListener")).onRefresh();
	}

	/** Pulls to refresh the screen on top (again while no sync runs) until cond holds. */
	static void until(ActivityShowcase sc, java.util.function.BooleanSupplier cond) throws Exception {
		// Holds the earliest time for the next pull, in an array so the lambda can change it.
		// Starting at 0 makes the first poll pull at once.
		long[] next = {0};
		assertTrue(phone.waitFor(() -> {
			// Pulls at most once every 5 s and never while ListProvider.isLocked is set. Over the
			// 30 s limit this gives about six pulls.
			if (System.currentTimeMillis() > next[0] && !ListProvider.isLocked) {
				pull(top(sc));
				next[0] = System.currentTimeMillis() + 5000;
			}
			return cond.getAsBoolean();
		}, 30000) || why("locked " + ListProvider.isLocked + " " + ListProvider.getFriends() + " " + top(sc)));
	}

	/**
	 * Always returns false so that it can be appended with || to a condition that has already
	 * failed.
	 */
	static boolean why(String m) {
		System.out.println("ListsTest: " + m);
		return false;
	}

	/**
	 * Depth-first and pre-order, with v itself included and visibility ignored. As a result get(0)
	 * is the first match in tree order and get(size() - 1) is the last.
	 */
	static List<View> all(View v, int id) {
		List<View> r = new ArrayList<>();
		if (v.getId() == id)
			r.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				r.addAll(all(((ViewGroup) v).getChildAt(i), id));
		return r;
	}

	/** The list row (pager) whose text view nameId shows name. */
	static View row(Fragment f, int nameId, String name) throws Exception {
		// A one-element array, so the lambda can hand the found row back to the caller.
		View[] r = new View[1];
		assertTrue(name, phone.waitFor(() -> {
			for (View v : all(f.getView(), nameId))
				if (v.isShown() && name.equals(((TextView) v).getText().toString())) {
					// Climbs from the matching text view up to the enclosing Swipe, the pager that
					// holds the row's pages. Tests then find page_one, page_two and its
					// sub-buttons inside it.
					for (r[0] = v; !(r[0] instanceof Swipe); r[0] = (View) r[0].getParent());
					return true;
				}
			return false;
		}, 10000));
		return r[0];
	}

	static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// Returns null when no toast has been shown yet. A toast built with a custom view has no
		// text of its own, so the shown texts of its view are joined with spaces instead.
		return t == null ? null : ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : String.join(" ", phone.texts(t.getView()));
	}

	/** A tap on the clickable row holding the text. */
	static void tap(Fragment f, String text) throws Exception {
		// Takes the first shown TextView in tree order whose text matches, then climbs to the
		// nearest ancestor that has a click listener and clicks it. Tapping "Молоко" in a search
		// row therefore clicks the row, not the label.
		assertTrue(text, phone.waitFor(() -> {
			for (View v : texts(f.getView()))
				if (text.equals(((TextView) v).getText().toString())) {
					while (!v.hasOnClickListeners())
						v = (View) v.getParent();
					v.performClick();
					return true;
				}
			return false;
		}, 10000));
	}

	/**
	 * Unlike all(), this keeps only TextViews that are shown. The order is the same pre-order
	 * walk.
	 */
	static List<View> texts(View v) {
		List<View> r = new ArrayList<>();
		if (v instanceof TextView && v.isShown())
			r.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				r.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return r;
	}

	/**
	 * Presses the positive button of the dialog opened last; that dialog has to be an AlertDialog.
	 */
	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** From the Lists tab: "+", title, prices, Save; returns the list screen then opened. */
	static fragmentBarLists_Content newList(ActivityShowcase sc, String title, boolean price) throws Exception {
		lists(sc);
		bar(sc);
		// The first checkbox on this screen sets the prices option: createsList finds add_price
		// true after passing true here. The second checkbox shares the list with friends.
		fragmentBarLists_new f = on(sc, fragmentBarLists_new.class);
		((EditText) f.getView().findViewById(R.id.et)).setText(title);
		((CheckBox) all(f.getView(), R.id.tvCheckBox).get(0)).setChecked(price);
		bar(sc);
		return on(sc, fragmentBarLists_Content.class);
	}

	/** In an open list: "+", the search text, a tap on the found name; back to the list. */
	static void add(ActivityShowcase sc, String text, String name) throws Exception {
		// Pulls to refresh until local search results exist for the text, so the name can appear
		// on the search screen before the test taps it.
		until(sc, () -> ListProvider.getSearchResults(text).length() > 0);
		bar(sc);
		fragmentBarLists_search s = on(sc, fragmentBarLists_search.class);
		((EditText) s.getView().findViewById(R.id.clearable_edit)).setText(text);
		tap(s, name);
		// The "Добавлено" toast is the only sign that the tap added the item, so the test waits up
		// to 5 s for it before going back.
		assertTrue(phone.waitFor(() -> "Добавлено".equals(toast()), 5000));
		sc.onBackPressed();
		on(sc, fragmentBarLists_Content.class);
	}

	/**
	 * Scans every list header for one whose lh.n equals the title and returns its lh.id. It
	 * returns null when there is none, which tests use to wait for a list to disappear.
	 */
	static String idl(String title) {
		JSONArray a = ListProvider.getListsJSONArray();
		for (int i = 0; i < a.length(); i++)
			if (title.equals(a.optJSONObject(i).optJSONObject("lh").optString("n")))
				return a.optJSONObject(i).optJSONObject("lh").optString("id");
		return null;
	}

	/**
	 * Returns the first item of the list whose n equals the name, or null once the item is
	 * removed.
	 */
	static JSONObject item(String title, String name) {
		JSONArray a = ListProvider.getLBArray(idl(title));
		for (int i = 0; i < a.length(); i++)
			if (name.equals(a.optJSONObject(i).optString("n")))
				return a.optJSONObject(i);
		return null;
	}

	/** Waits until the server has taken every local change of the list (usync passes their time). */
	static void synced(String title) throws Exception {
		// Takes the highest change time u over all items of the list. For example, items with u
		// 1700 and 1850 give 1850, and an empty list gives 0.
		JSONArray a = ListProvider.getLBArray(idl(title));
		long u = 0;
		for (int i = 0; i < a.length(); i++)
			u = Math.max(u, a.optJSONObject(i).optLong("u"));
		long max = u;
		assertTrue(phone.waitFor(() -> {
			String s = ListProvider.getObjectFromBundle("key_usync");
			// Done only once the stored key_usync reaches that highest time and no sync is
			// running. A missing key keeps the wait going.
			return s != null && Long.parseLong(s) >= max && !ListProvider.isLocked;
		}, 20000));
	}

	@Test
	public void seesMyLists() throws Exception {
		ActivityShowcase sc = in("lena@mail.example");
		newList(sc, "Дача", false);
		add(sc, "мол", "Молоко");
		fragmentBarLists f = lists(sc);
		View r = row(f, R.id.tvLabel_text, "Дача");
		// One item, none ticked, shows as "(0/1)", and the bottom line shows the item's name.
		assertEquals("(0/1)", ((TextView) r.findViewById(R.id.tvLabel_text_second)).getText().toString());
		assertEquals("Молоко", ((TextView) r.findViewById(R.id.tvLabel_bottom)).getText().toString());
		// The favourites and wish lists are shown next to the user's own lists.
		assertTrue(phone.texts(f.getView()).containsAll(List.of("Избранные товары", "Хочу купить")));
	}

	@Test
	public void createsList() throws Exception {
		ActivityShowcase sc = in("olga@mail.example");
		lists(sc);
		bar(sc);
		on(sc, fragmentBarLists_new.class);
		bar(sc);
		// Save with an empty title shows this toast. The next newList call still works because it
		// begins from the Lists tab.
		assertTrue(phone.waitFor(() -> "Поле не заполнено".equals(toast()), 5000));
		fragmentBarLists_Content c = newList(sc, "Праздник", true);
		// The title view's text is upper-cased before the comparison, so the check does not depend
		// on the case the title is shown in.
		assertEquals("ПРАЗДНИК", ((TextView) sc.findViewById(R.id.showcaseTitle)).getText().toString().toUpperCase());
		// The new account's only own list is expected at index 0.
		JSONObject lh = ListProvider.getListsJSONArray().optJSONObject(0);
		assertEquals("Праздник", lh.optJSONObject("lh").optString("n"));
		assertTrue(lh.optJSONObject("lh").optBoolean("add_price"));
		// One lu row for a new list, against the two that syncsSharedListToFriend expects after
		// sharing with one friend.
		assertEquals(1, ListProvider.getLuArrayByIdl(idl("Праздник")).length());
	}

	@Test
	public void editsViewsRemovesList() throws Exception {
		ActivityShowcase sc = in("mira@mail.example");
		newList(sc, "Работа", false);
		fragmentBarLists f = lists(sc);
		View r = row(f, R.id.tvLabel_text, "Работа");
		// The row's second page offers "Изменить" on sub1 and removal on sub2.
		assertEquals("Изменить", ((TextView) r.findViewById(R.id.tvSub1)).getText().toString());
		r.findViewById(R.id.page_two_sub1).performClick();
		EditText et = on(sc, fragmentBarLists_new.class).getView().findViewById(R.id.et);
		assertEquals("Работа", et.getText().toString());
		et.setText("Офис");
		bar(sc);
		f = on(sc, fragmentBarLists.class);
		// The id is read before the removal because idl() returns null once the header is gone.
		String idl = idl("Офис");
		row(f, R.id.tvLabel_text, "Офис").findViewById(R.id.page_two_sub2).performClick();
		assertTrue(phone.waitFor(() -> idl("Офис") == null, 5000));
		// Removing the list also drops its lu rows.
		assertEquals(0, ListProvider.getLuArrayByIdl(idl).length());
	}

	@Test
	public void opensListByCategoryOrAsEntered() throws Exception {
		ActivityShowcase sc = in("nina@mail.example");
		fragmentBarLists_Content c = newList(sc, "Неделя", false);
		add(sc, "сок", "Сок");
		add(sc, "бат", "Батон");
		List<String> t = phone.texts(c.getView());
		// Each category header comes before its own item in the shown order: ХЛЕБ, Батон, then
		// НАПИТКИ, Сок.
		assertTrue(t.toString(), t.indexOf("ХЛЕБ") < t.indexOf("Батон") && t.indexOf("Батон") < t.indexOf("НАПИТКИ") && t.indexOf("НАПИТКИ") < t.indexOf("Сок"));
		// The right slider switches away from the category view, so the headers are no longer
		// shown.
		c.getView().findViewById(R.id.tv_slider_rigth).performClick();
		assertTrue(phone.waitFor(() -> !phone.texts(c.getView()).contains("ХЛЕБ"), 5000));
		add(sc, "мол", "Молоко");
		// page_one of an item row opens the product screen, which shows both the item name and the
		// product's full name.
		row(c, R.id.tv_name, "Молоко").findViewById(R.id.page_one).performClick();
		fragmentTags p = on(sc, fragmentTags.class);
		assertTrue(phone.waitFor(() -> phone.texts(p.getView()).containsAll(List.of("Молоко", "Milk 3.2%")), 10000));
	}

	@Test
	public void addsItemsFromInsideList() throws Exception {
		ActivityShowcase sc = in("oleg@mail.example");
		fragmentBarLists_Content c = newList(sc, "Гости", false);
		add(sc, "яб", "Яблоки");
		// st 0 means the item is not ticked yet.
		assertEquals(0, item("Гости", "Яблоки").optInt("st"));
		row(c, R.id.tv_name, "Яблоки");
		// Another phone of the same user leaves the list: this one drops it at its next sync.
		synced("Гости");
		String idl = idl("Гости"), kt = protocol.getKToken();
		JSONObject lu = null;
		// The bounds 0 and Long.MAX_VALUE are the widest possible, so none of the list's rows is
		// left out by them.
		JSONArray rows = ask("{\"action\":\"recv_sync_data\",\"ktoken\":\"" + kt + "\",\"uid\":\"phone2\",\"id\":\"" + idl + "\",\"u2\":0,\"u\":" + Long.MAX_VALUE + "}").getJSONArray("data");
		for (int i = 0; i < rows.length(); i++)
			if ("lu".equals(rows.getJSONObject(i).getString("t")))
				lu = rows.getJSONObject(i).put("d", true).put("ut", sqlcontroller.getUsertoken());
		assertEquals("ok", ask("{\"action\":\"send_sync_data\",\"ktoken\":\"" + kt + "\",\"uid\":\"phone2\",\"moredata\":0,\"data\":[" + lu + "]}").getString("errorcode"));
		// Pulls to refresh until the app has taken the deletion and no longer treats the list as
		// valid.
		until(sc, () -> !ListProvider.isValidList(idl));
		bar(sc);
		// The bar press on the open list, whose list is now gone, shows a toast ending in "Список
		// удалён" and returns to the Lists screen.
		assertTrue(phone.waitFor(() -> toast().endsWith("Список удалён"), 5000));
		on(sc, fragmentBarLists.class);
	}

	@Test
	public void ticksItemsOneOrAll() throws Exception {
		ActivityShowcase sc = in("pavel@mail.example");
		fragmentBarLists_Content c = newList(sc, "Пятница", false);
		add(sc, "мол", "Молоко");
		add(sc, "яб", "Яблоки");
		((Swipe) row(c, R.id.tv_name, "Молоко")).setCurrentItem(0);
		assertTrue(phone.waitFor(() -> 1 == item("Пятница", "Молоко").optInt("st"), 5000));
		assertEquals(0, item("Пятница", "Яблоки").optInt("st"));
		// Every row holds these slider ids; the list-wide buttons are the last matches in tree
		// order.
		List<View> buy = all(c.getView(), R.id.tv_slider_left), clear = all(c.getView(), R.id.tv_slider_rigth);
		buy.get(buy.size() - 1).performClick();
		// The first text in the dialog is the question asking to mark all items as bought.
		assertEquals("Отметить все как купленные?", phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
		yes();
		assertTrue(phone.waitFor(() -> 1 == item("Пятница", "Яблоки").optInt("st"), 5000));
		clear.get(clear.size() - 1).performClick();
		yes();
		// The right slider, once confirmed, unticks every item, including the one ticked on its
		// own.
		assertTrue(phone.waitFor(() -> 0 == item("Пятница", "Яблоки").optInt("st") && 0 == item("Пятница", "Молоко").optInt("st"), 5000));
	}

	@Test
	public void editsOrRemovesItem() throws Exception {
		ActivityShowcase sc = in("rita@mail.example");
		fragmentBarLists_Content c = newList(sc, "Суббота", false);
		add(sc, "кеф", "Кефир");
		row(c, R.id.tv_name, "Кефир").findViewById(R.id.page_two_sub1).performClick();
		View ch = on(sc, fragmentBarLists_Change.class).getView();
		((EditText) ch.findViewById(R.id.tvName)).setText("");
		bar(sc);
		assertTrue(phone.waitFor(() -> "Введите название".equals(toast()), 5000));
		((EditText) ch.findViewById(R.id.tvName)).setText("Ряженка");
		((EditText) ch.findViewById(R.id.etValue)).setText("2");
		((EditText) ch.findViewById(R.id.etComment)).setText("жирная");
		bar(sc);
		c = on(sc, fragmentBarLists_Content.class);
		JSONObject lb = item("Суббота", "Ряженка");
		// The count is saved in cnt and the comment in desc.
		assertEquals("2 жирная", lb.optString("cnt") + " " + lb.optString("desc"));
		// An empty count saves one unit.
		row(c, R.id.tv_name, "Ряженка").findViewById(R.id.page_two_sub1).performClick();
		((EditText) on(sc, fragmentBarLists_Change.class).getView().findViewById(R.id.etValue)).setText("");
		bar(sc);
		c = on(sc, fragmentBarLists_Content.class);
		// techcnt stores the count times 1000, so an empty count gives 1000. A count of 2 is
		// stored as 2000 in recordsPriceAndShop.
		assertEquals(1000, item("Суббота", "Ряженка").optInt("techcnt"));
		row(c, R.id.tv_name, "Ряженка").findViewById(R.id.page_two_sub2).performClick();
		assertTrue(phone.waitFor(() -> item("Суббота", "Ряженка") == null, 5000));
	}

	@Test
	public void syncsSharedListToFriend() throws Exception {
		// New accounts on each run: a rerun would find the list and the friendship of the last one.
		String b = "boris" + System.nanoTime() + "@mail.example";
		ActivityShowcase sc = in(b);
		// Boris's user token and session key are kept for the relation requests after the account
		// change.
		String bob = sqlcontroller.getUsertoken(), bk = protocol.getKToken();
		sc.finish();
		sc = in("anna" + System.nanoTime() + "@mail.example");
		// Relation 3 is set from each side, from Anna towards Boris and from Boris towards Anna,
		// before the app is asked for friends.
		ask("{\"action\":\"change_relation\",\"ktoken\":\"" + protocol.getKToken() + "\",\"utoken\":\"" + bob + "\",\"relation\":3}");
		ask("{\"action\":\"change_relation\",\"ktoken\":\"" + bk + "\",\"utoken\":\"" + sqlcontroller.getUsertoken() + "\",\"relation\":3}");
		lists(sc);
		until(sc, () -> ListProvider.getFriends().length() == 1);
		bar(sc);
		fragmentBarLists_new f = on(sc, fragmentBarLists_new.class);
		((EditText) f.getView().findViewById(R.id.et)).setText("Общий");
		((CheckBox) all(f.getView(), R.id.tvCheckBox).get(1)).setChecked(true);
		assertTrue(phone.waitFor(() -> !all(f.getView(), R.id.root).isEmpty(), 10000));
		all(f.getView(), R.id.root).get(0).performClick();
		bar(sc);
		on(sc, fragmentBarLists_Content.class);
		add(sc, "сок", "Сок");
		// The shared list has to reach the server before this phone switches to the friend's
		// account.
		synced("Общий");
		// the friend on this phone as after settings -> change account, which drops the lists
		ProfileTest.settings(sc);
		assertTrue(ShowcaseTest.tap(sc.getWindow().getDecorView(), "Сменить аккаунт"));
		yes();
		assertTrue(phone.waitFor(() -> idl("Общий") == null, 5000));
		sc = in(b);
		fragmentBarLists l = lists(sc);
		// The list is known once its header is stored; its items come in the same sync after it.
		until(sc, () -> idl("Общий") != null && ListProvider.getLBArray(idl("Общий")).length() == 1 && !ListProvider.isLocked
				&& all(l.getView(), R.id.tvLabel_text).stream().anyMatch(v -> v.isShown() && "Общий".equals(((TextView) v).getText().toString())));
		View r = row(l, R.id.tvLabel_text, "Общий");
		// ivShared marks a list shared with a friend.
		assertEquals(View.VISIBLE, r.findViewById(R.id.ivShared).getVisibility());
		assertTrue(phone.waitFor(() -> "Сок".equals(((TextView) r.findViewById(R.id.tvLabel_bottom)).getText().toString()), 5000));
		// Two lu rows: one more than a list that is not shared.
		assertEquals(2, ListProvider.getLuArrayByIdl(idl("Общий")).length());
	}

	@Test
	public void syncRefusesRowReadAtOlderCounter() throws Exception {
		ActivityShowcase sc = in("sveta@mail.example");
		fragmentBarLists_Content c = newList(sc, "Вторник", false);
		add(sc, "мол", "Молоко");
		synced("Вторник");
		// The item's id is used to pick its row out of the server's reply.
		String kt = protocol.getKToken(), idl = idl("Вторник"), id = item("Вторник", "Молоко").getString("id");
		String recv = "{\"action\":\"recv_sync_data\",\"ktoken\":\"" + kt + "\",\"uid\":\"phone2\",\"id\":\"" + idl + "\",\"u2\":0,\"u\":" + Long.MAX_VALUE + "}";
		JSONObject lb = null;
		JSONArray rows = ask(recv).getJSONArray("data");
		for (int i = 0; i < rows.length(); i++)
			if (id.equals(rows.getJSONObject(i).getString("id")))
				lb = rows.getJSONObject(i);
		// A template for sending rows; uid and the row are filled in for each phone.
		String send = "{\"action\":\"send_sync_data\",\"ktoken\":\"" + kt + "\",\"uid\":\"%s\",\"moredata\":0,\"data\":[%s]}";
		// Another phone ticks it on the counter it read: taken.
		ask(String.format(send, "phone2", new JSONObject(lb.toString()).put("st", 1).put("desc", "2 л")));
		// A third one sends what it read before that change: refused.
		ask(String.format(send, "phone3", new JSONObject(lb.toString()).put("st", 0).put("desc", "1 л")));
		// After a sync the app shows phone2's values, st 1 and "2 л", not phone3's.
		until(sc, () -> 1 == item("Вторник", "Молоко").optInt("st"));
		assertEquals("2 л", item("Вторник", "Молоко").optString("desc"));
	}

	/** A new list, then the milk card scanned and added to it with the card's list button. */
	static FragmentGoods toList(ActivityShowcase sc, String title) throws Exception {
		newList(sc, title, false);
		// Returns a scan result for the barcode to the activity, which opens the product card.
		shadowOf(sc).callOnActivityResult(info.ID_SCANDIT_SCANNER_REQUEST, Activity.RESULT_OK, new Intent().putExtra(ZBarConstants.SCAN_RESULT, "4601234567893"));
		FragmentGoods g = on(sc, FragmentGoods.class);
		// The card is ready once its private m_token is set, which may take up to 30 s.
		assertTrue(phone.waitFor(() -> ReflectionHelpers.getField(g, "m_token") != null, 30000));
		((View) ReflectionHelpers.getField(ReflectionHelpers.getField(g, "m_buttonBar"), "m_butList")).performClick();
		tap(on(sc, fragmentAddToBarLists.class), title);
		// The tap adds the scanned product to the new list as its only item.
		assertTrue(phone.waitFor(() -> ListProvider.getLBArray(idl(title)).length() == 1, 5000));
		return on(sc, FragmentGoods.class);
	}

	@Test
	public void ticksProductBoughtOnCard() throws Exception {
		ActivityShowcase sc = in("ira@mail.example");
		FragmentGoods g = toList(sc, "Рынок");
		String name = ListProvider.getLBArray(idl("Рынок")).optJSONObject(0).optString("n");
		// The card shows a row for each list that holds the product, found by the list title.
		View r = row(g, R.id.tv_name, "Рынок");
		// page_two of the card's row opens that list.
		r.findViewById(R.id.page_two).performClick();
		row(on(sc, fragmentBarLists_Content.class), R.id.tv_name, name);
		sc.onBackPressed();
		((Swipe) row(on(sc, FragmentGoods.class), R.id.tv_name, "Рынок")).setCurrentItem(0);
		// Ticking from the card marks the product bought in the list itself.
		assertTrue(phone.waitFor(() -> 1 == item("Рынок", name).optInt("st"), 5000));
		// Once the product is ticked, the card shows no list rows.
		assertTrue(all(g.getView(), R.id.tv_name).isEmpty());
	}

	@Test
	public void addsProductFromCardAndKeepsFavourites() throws Exception {
		ActivityShowcase sc = in("vera@mail.example");
		toList(sc, "Магазин");
		((View) ReflectionHelpers.getField(ReflectionHelpers.getField(on(sc, FragmentGoods.class), "m_buttonBar"), "m_butList")).performClick();
		tap(on(sc, fragmentAddToBarLists.class), "Избранные товары");
		FragmentGoods g2 = on(sc, FragmentGoods.class);
		// The card reports the product as a favourite once the add has gone through.
		assertTrue(phone.waitFor(() -> g2.isFav(), 10000));
		tap(lists(sc), "Избранные товары");
		fragmentBarItems b = on(sc, fragmentBarItems.class);
		assertTrue(phone.waitFor(() -> b.getAdapter().getList().size() == 1, 10000));
		View remove = all(b.getView(), R.id.page_two).get(0);
		// page_two of a favourites row removes the product from favourites.
		remove.performClick();
		assertTrue(phone.waitFor(() -> b.getAdapter().getList().isEmpty(), 10000));
	}

	/** Swipes the item to bought in a list with prices: the purchase screen. */
	static View buy(ActivityShowcase sc, fragmentBarLists_Content c, String name) throws Exception {
		((Swipe) row(c, R.id.tv_name, name)).setCurrentItem(0);
		// In a list with prices, swiping an item to bought opens the purchase screen instead of
		// ticking it at once.
		return on(sc, fragmentPurchase.class).getView();
	}

	@Test
	public void recordsPriceAndShop() throws Exception {
		ActivityShowcase sc = in("kira@mail.example");
		// Location permissions and a simulated GPS fix let the shop chooser look up shops near
		// that point.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.7622);
		l.setLongitude(37.6065);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) sc.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		fragmentBarLists_Content c = newList(sc, "Ужин", true);
		add(sc, "мол", "Молоко");
		View p = buy(sc, c, "Молоко");
		tap(top(sc), "Выбрать");
		fragmentFoursquare f = on(sc, fragmentFoursquare.class);
		assertTrue(phone.waitFor(() -> all(f.getView(), R.id.tvName).size() > 0, 10000));
		View v = all(f.getView(), R.id.tvName).get(0);
		assertEquals("Green Market", ((TextView) v).getText().toString());
		// Climbs from the name up to the shop's root row, which is the part that gets the click.
		while (v.getId() != R.id.lnlRoot)
			v = (View) v.getParent();
		v.performClick();
		p = on(sc, fragmentPurchase.class).getView();
		((EditText) all(p, R.id.et).get(0)).setText(".");
		tap(top(sc), "Применить");
		assertEquals("Укажите цену", toast());
		((EditText) all(p, R.id.et).get(0)).setText("85.5");
		((EditText) all(p, R.id.et).get(1)).setText("0");
		tap(top(sc), "Применить");
		assertEquals("Укажите количество", toast());
		((EditText) all(p, R.id.et).get(1)).setText("2");
		tap(top(sc), "Применить");
		c = on(sc, fragmentBarLists_Content.class);
		JSONObject lb = item("Ужин", "Молоко");
		// Prices and counts are stored times 1000: 85.5 becomes 85500 and 2 becomes 2000.
		assertEquals("Green Market 85500 2000", lb.getJSONObject("pur").getJSONObject("fq").getString("name") + " " + lb.getJSONObject("obj").getJSONObject("pr").getLong("c") + " " + lb.getLong("techcnt"));
		// The list shows the count, the unit price and the total: 85.50 × 2 = 171.
		assertTrue(phone.texts(c.getView()).containsAll(List.of("2.00", "85.50 руб.", "171 руб")));
		// The shop of this purchase comes back with the sync as the purchase screen's last shop.
		add(sc, "сок", "Сок");
		// Waits until the sync has brought back the earlier purchase's shop.
		until(sc, () -> ListProvider.getShops().length() == 1);
		p = buy(sc, c, "Сок");
		// The last shop is offered by its address on the purchase screen.
		tap(top(sc), "Tverskaya St, 12");
		((EditText) all(p, R.id.et).get(0)).setText("60");
		tap(top(sc), "Применить");
		on(sc, fragmentBarLists_Content.class);
		// The stored token is the shop id that the server row shows in fq.id, with fq in front.
		// The price 60 is stored as 60000.
		assertEquals("fq5a0000000000000000000001 60000", item("Ужин", "Сок").getJSONObject("pur").getString("token") + " " + item("Ужин", "Сок").getJSONObject("obj").getJSONObject("pr").getLong("c"));
		synced("Ужин");
		JSONArray rows = ask("{\"action\":\"recv_sync_data\",\"ktoken\":\"" + protocol.getKToken() + "\",\"uid\":\"phone2\",\"id\":\"" + idl("Ужин") + "\",\"u2\":0,\"u\":" + Long.MAX_VALUE + "}").getJSONArray("data");
		// The server keeps the purchase's price and currency and the shop's id and name in the
		// item's pur.
		assertTrue(rows.toString(), rows.toString().contains("\"pur\":{\"pr\":{\"c\":85500,\"v\":\"руб\"},\"fq\":{\"id\":\"5a0000000000000000000001\",\"name\":\"Green Market\""));
	}
}
