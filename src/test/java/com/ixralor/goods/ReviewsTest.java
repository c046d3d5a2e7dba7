/*
 * Drives the launcher screens under Robolectric to check product reviews and search. Each test
 * signs in and reaches a product card by searching its EAN, then writes, reads, edits, deletes,
 * rates or pages reviews, or searches products, brands and tags. The static helpers build on one
 * another. find walks the visible view tree for a text, and await polls it until it appears. tap
 * and row climb from the found view to its clickable ancestor or its RecyclerView row, and menu
 * opens that row's popup. openCard, write and reviews chain these into the card-then-list path
 * most tests take, and stored reads a review out of the server object by reflection.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Reviews of a product and search of products, brands and tags, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {
	@BeforeClass
	public static void local() throws Exception {
		// Calls phone.server() once before any test in the class and discards the result; stored
		// and the tests call it again to reach the server's state.
		phone.server();
	}

	/** Signs in and waits for the search tab. */
	static ActivityShowcase start(String email) throws Exception {
		// All callers share this password, so only the email tells one test's account from
		// another's.
		ActivityShowcase sc = phone.signIn(email, "secret77");
		// The clearable search field appearing is the sign that the search tab is up; waitFor
		// returns false at the 10000 timeout, which fails the assert.
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.clearable_edit) != null, 10000));
		return sc;
	}

	/**
	 * Depth-first search for the first TextView whose text contains text, so a prefix such as
	 * "Fresh bread" matches the full review. A view that is not VISIBLE is skipped together with
	 * its whole subtree. Returns null when nothing matches.
	 */
	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return v;
		// The instanceof test in the loop condition makes a plain view run zero iterations.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null)
				return r;
		}
		return null;
	}

	static View await(ActivityShowcase sc, String text) throws Exception {
		View[] v = new View[1];
		// The one-element array carries the found view out of the lambda, which cannot assign a
		// local. The assert message is the text itself, so a timeout names what never appeared.
		assertTrue(text, phone.waitFor(() -> (v[0] = find(sc.getWindow().getDecorView(), text)) != null, 10000));
		return v[0];
	}

	static void tap(ActivityShowcase sc, String text) throws Exception {
		View v = await(sc, text);
		// Rows often put the click listener on a container, so the climb goes from the matching
		// TextView up to the nearest ancestor that has one.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		// The condition never holds, so this waits the full 200 as a fixed pause after the click.
		phone.waitFor(() -> false, 200);
	}

	static void search(ActivityShowcase sc, String q) {
		EditText et = sc.findViewById(R.id.clearable_edit);
		et.setText(q);
		// Fires the IME search action as the keyboard's search key would; nothing waits here, so
		// callers poll for the outcome.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** From the search tab: a known EAN's row, or an unknown EAN's "open" footer. */
	static void openCard(ActivityShowcase sc, String ean) throws Exception {
		search(sc, ean);

		// A known EAN yields a result row with id page_one, and an unknown one yields the "open"
		// footer; the wait accepts either and fails only if neither shows.
		assertTrue(phone.waitFor(() -> find(sc.getWindow().getDecorView(), sc.getString(R.string.fragGoodsOpen)) != null
				|| sc.findViewById(R.id.page_one) != null, 10000));
		if (sc.findViewById(R.id.page_one) != null)
			sc.findViewById(R.id.page_one).performClick();
		else
			tap(sc, sc.getString(R.string.fragGoodsOpen));
		// Done only when FragmentGoods is the last fragment and the EAN is visible. This tells
		// this product's card from an earlier one still named FragmentGoods.
		assertTrue(phone.waitFor(() -> "FragmentGoods".equals(sc.getLastFragName()) && find(sc.getWindow().getDecorView(), ean) != null, 10000));
	}

	/** Card "add review", the text, Save; the card shows it as the user's review. */
	static void write(ActivityShowcase sc, String text) throws Exception {
		tap(sc, sc.getString(R.string.actGoodsCommentAdd));
		((EditText) sc.findViewById(R.id.editComment)).append(text);
		sc.findViewById(R.id.tvSave).performClick();
		// Saving is confirmed by the review text showing up on the card.
		await(sc, text);
	}

	/** The card's reviews row opens the list. */
	static fragmentComments reviews(ActivityShowcase sc) throws Exception {
		// The reviews row is looked up by its view tag FEEDBACKS and clicked only once visible.
		assertTrue(phone.waitFor(() -> sc.getWindow().getDecorView().findViewWithTag("FEEDBACKS").getVisibility() == View.VISIBLE, 10000));
		sc.getWindow().getDecorView().findViewWithTag("FEEDBACKS").performClick();
		assertTrue(phone.waitFor(() -> "fragmentComments".equals(sc.getLastFragName()), 10000));
		// The fragment is fetched by the same tag string that getLastFragName reported.
		return (fragmentComments) sc.getSupportFragmentManager().findFragmentByTag("fragmentComments");
	}

	/** The row showing a text. */
	static View row(ActivityShowcase sc, String text) throws Exception {
		View v = await(sc, text);
		// Stops at the RecyclerView's direct child, the whole row, so findViewById on the result
		// reaches that row's own ellipsis, name and like views.
		while (!(v.getParent() instanceof RecyclerView))
			v = (View) v.getParent();
		return v;
	}

	/** The row's "..." popup menu. */
	static Menu menu(ActivityShowcase sc, String text) throws Exception {
		row(sc, text).findViewById(R.id.tvellipsize).performClick();
		// Robolectric keeps the most recently shown PopupMenu, so no other popup may open between
		// the click and this read.
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		return p.getMenu();
	}

	/** A review as the server replacement holds it. */
	static Object stored(String fbt) throws Exception {
		// Reads the server's private m_areas array and picks the element whose class is named
		// reviews. Its private m_reviews map is keyed by the feedback token. Returns null if no
		// such area exists or the map has no entry for fbt.
		Field f = phone.server().getClass().getDeclaredField("m_areas");
		f.setAccessible(true);
		for (Object a : (Object[]) f.get(phone.server()))
			if (a.getClass().getSimpleName().equals("reviews")) {
				Field m = a.getClass().getDeclaredField("m_reviews");
				m.setAccessible(true);
				return ((Map<?, ?>) m.get(a)).get(fbt);
			}
		return null;
	}

	static boolean shows(ActivityShowcase sc, String text) throws Exception {
		// Matches a substring of the whole text dump and returns false at the timeout instead of
		// failing. That lets callers assert absence, at the cost of waiting the full 10000.
		return phone.waitFor(() -> phone.texts(sc).toString().contains(text), 10000);
	}

	@Test
	public void writesReviewWithLink() throws Exception {
		ActivityShowcase sc = start("rita@mail.example");
		openCard(sc, "4600000000015");
		sc.onBackPressed();
		openCard(sc, "4006381333931");
		tap(sc, sc.getString(R.string.actGoodsCommentAdd));
		EditText et = sc.findViewById(R.id.editComment);
		et.setText("bad");
		sc.findViewById(R.id.tvSave).performClick();
		// A three-letter text is refused with the too-short toast and not saved.
		assertTrue(phone.waitFor(() -> sc.getString(R.string.shEmptyAllertMessageShortComm).equals(ShadowToast.getTextOfLatestToast()), 5000));
		et.setText("Better than ");
		// tvAppend with "Better than " in the editor leads to a product pick. The search result
		// clicked next hands the product back to the editor, which the final assertion shows now
		// ends with that EAN.
		sc.findViewById(R.id.tvAppend).performClick();
		phone.waitFor(() -> false, 300);
		search(sc, "4600000000015");
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.page_one) != null, 10000));
		sc.findViewById(R.id.page_one).performClick();
		phone.waitFor(() -> false, 300);
		((EditText) sc.findViewById(R.id.editComment)).append("for sure");
		sc.findViewById(R.id.tvSave).performClick();
		TextView top = (TextView) await(sc, "Better than 4600000000015 for sure");
		// The saved review must carry exactly one URLSpan, for the inserted product. Its URL must
		// fit the internal pattern: a word segment and a 32-digit hex id.
		URLSpan[] links = ((Spanned) top.getText()).getSpans(0, top.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertTrue(links[0].getURL().matches("kginternal://gi/\\w+/[0-9a-f]{32}"));
	}

	@Test
	public void readsReviewsAndOpensReviewer() throws Exception {
		ActivityShowcase sc = start("olga@mail.example");
		openCard(sc, "4600000000022");
		write(sc, "Fresh bread every morning");
		sc.onBackPressed();
		// Reopening the card after back is what gets the reviews row to show for the new review.
		openCard(sc, "4600000000022");
		reviews(sc);
		assertTrue(shows(sc, "Fresh bread every morning"));
		// Tapping the author name only records an activity start under Robolectric, so the test
		// checks the recorded link and feeds it back to the same activity through onNewIntent.
		row(sc, "Fresh bread").findViewById(R.id.viewCommentTVUserName).performClick();
		Intent open = shadowOf(sc).getNextStartedActivity();
		assertTrue(open.getData().toString().startsWith("kginternal://pb/"));
		sc.onNewIntent(open);
		assertTrue(phone.waitFor(() -> "fragmentUser".equals(sc.getLastFragName()), 10000));
	}

	@Test
	public void editsOwnReview() throws Exception {
		ActivityShowcase sc = start("ivan@mail.example");
		openCard(sc, "4600000000039");
		write(sc, "Too salty for me");
		reviews(sc);
		// The edit item opens the editor prefilled with the review. Text appended there and saved
		// replaces the old review in the list.
		menu(sc, "Too salty").performIdentifierAction(fragmentComments.MENU_ID_EDIT, 0);
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.editComment) != null, 5000));
		EditText et = sc.findViewById(R.id.editComment);
		assertEquals("Too salty for me", et.getText().toString());
		et.append(", but cheap");
		sc.findViewById(R.id.tvSave).performClick();
		assertTrue(shows(sc, "Too salty for me, but cheap"));
	}

	@Test
	public void deletesOwnReview() throws Exception {
		ActivityShowcase sc = start("petr@mail.example");
		openCard(sc, "4600000000046");
		write(sc, "Broke after a week");
		reviews(sc);
		menu(sc, "Broke after").performIdentifierAction(fragmentComments.MENU_ID_DELETE, 0);
		// The deleted row shows the deleted string. Two backs then leave the list and the card,
		// and the reopened card must not show the text within the whole timeout.
		assertTrue(shows(sc, sc.getString(R.string.deleted)));
		sc.onBackPressed();
		sc.onBackPressed();
		openCard(sc, "4600000000046");
		assertFalse(shows(sc, "Broke after a week"));
	}

	@Test
	public void ratesAndComplainsAboutOthersReview() throws Exception {
		ActivityShowcase sc = start("anna@mail.example");
		openCard(sc, "4600000000053");
		write(sc, "Smells of plastic");
		// A second account on the same server reads the first one's review; its popup must hide
		// delete and edit.
		sc = start("boris@mail.example");
		openCard(sc, "4600000000053");
		fragmentComments list = reviews(sc);
		Menu m = menu(sc, "Smells of plastic");
		assertFalse(m.findItem(fragmentComments.MENU_ID_DELETE).isVisible());
		assertFalse(m.findItem(fragmentComments.MENU_ID_EDIT).isVisible());
		m.performIdentifierAction(fragmentComments.MENU_ID_LIKE, 0);
		TextView likes = row(sc, "Smells of plastic").findViewById(R.id.viewCommentTVLike);
		// One like from this account makes the row's counter read 1.
		assertTrue(phone.waitFor(() -> "1".equals(likes.getText().toString()), 10000));
		menu(sc, "Smells of plastic").performIdentifierAction(fragmentComments.MENU_ID_COMPLAIN, 0);
		// not the author: the server refuses to delete it
		String fbt = (String) list.getAdapter().getList().get(0).get(protocol.key.FBT.str);
		// A delete sent straight through protocol, bypassing the hidden menu item; the fixed 1000
		// pause gives the reply time to arrive.
		protocol.delFeedback(fbt, list.getHDR());
		phone.waitFor(() -> false, 1000);
		assertFalse(phone.texts(sc).contains(sc.getString(R.string.deleted)));
		// The stored review must now carry the complaint with reason INCONS.
		assertTrue(stored(fbt).toString().contains("\"reason\":\"INCONS\""));
		sc.onBackPressed();
		sc.onBackPressed();
		openCard(sc, "4600000000053");
		reviews(sc);
		assertTrue(shows(sc, "Smells of plastic"));
		// The like count must survive leaving and reopening the list.
		assertEquals("1", ((TextView) row(sc, "Smells of plastic").findViewById(R.id.viewCommentTVLike)).getText().toString());
	}

	@Test
	public void pagesReviewsNewestFirst() throws Exception {
		ActivityShowcase sc = start("vera@mail.example");
		openCard(sc, "4600000000060");
		// A one-element array so the anonymous handler can count completed sends.
		int[] sent = {0};
		controller.pakhandler done = new controller.pakhandler() {
			@Override
			protected void onCompleted(controller.pakkage pak) {
				sent[0]++;
			}
		};
		for (int i = 1; i <= 25; i++)
			protocol.sendComment(done, new org.json.JSONArray(), "Review number " + i, "4600000000060", true, 10);
		assertTrue(phone.waitFor(() -> sent[0] == 25, 20000));
		// A 26th written through the card brings the total to 26.
		write(sc, "Review number 26");
		fragmentComments list = reviews(sc);
		List<Map<String, Object>> rows = list.getAdapter().getList();
		RecyclerView rv = (RecyclerView) row(sc, "Review number 26").getParent();
		// The first page holds 20 rows; scrolling to index 19, the last loaded row, makes the list
		// fetch the remaining 6.
		assertTrue(phone.waitFor(() -> rows.size() == 20, 10000));
		rv.scrollToPosition(19);
		assertTrue(phone.waitFor(() -> rows.size() == 26, 10000));
		// Each BDATE must be strictly greater than the next: newest first, with no two reviews
		// sharing a date.
		for (int i = 1; i < rows.size(); i++)
			assertTrue((Long) rows.get(i - 1).get(protocol.key.BDATE.str) > (Long) rows.get(i).get(protocol.key.BDATE.str));
	}

	@Test
	public void searchesProducts() throws Exception {
		ActivityShowcase sc = start("lena@mail.example");
		search(sc, "4");
		// A one-character query is refused with the too-short toast, formatted with 2.
		assertTrue(phone.waitFor(() -> sc.getString(R.string.strTooShort, 2).equals(ShadowToast.getTextOfLatestToast()), 5000));
		search(sc, "no such thing");
		assertTrue(shows(sc, sc.getString(R.string.notFound)));
		openCard(sc, "4600000000077");
		write(sc, "Nice colour");
		sc.onBackPressed();
		// A scan of the same EAN through CardTest.scan must land on the card with its review.
		CardTest.scan(sc, "4600000000077");
		assertTrue(phone.waitFor(() -> "FragmentGoods".equals(sc.getLastFragName()), 10000) && shows(sc, "Nice colour"));
		sc.onBackPressed();
		// A 12-digit prefix of the EAN still finds the product.
		search(sc, "460000000007");
		assertTrue(shows(sc, "4600000000077"));
		// The found row's tvScan reads 1 and its tvFBCN text ends in " 1".
		assertEquals("1", ((TextView) sc.findViewById(R.id.tvScan)).getText().toString());
		assertTrue(((TextView) sc.findViewById(R.id.tvFBCN)).getText().toString().endsWith(" 1"));
		sc.findViewById(R.id.page_one).performClick();
		assertTrue(phone.waitFor(() -> "FragmentGoods".equals(sc.getLastFragName()), 10000));
		assertTrue(shows(sc, "Nice colour"));
	}

	@Test
	public void searchesBrandsAndTags() throws Exception {
		ActivityShowcase sc = start("yana@mail.example");
		// The kind spinner is the first child of the right bar. Indices 5 and 2 are its positions,
		// and the results checked below show what each searches: a tag named organic, then a maker
		// with its goods.
		android.widget.Spinner kind = (android.widget.Spinner) ((ViewGroup) sc.findViewById(R.id.showcaseBarRight)).getChildAt(0);
		kind.setSelection(5);
		search(sc, "нет такой");
		assertTrue(shows(sc, sc.getString(R.string.notFound)));
		search(sc, "organ");
		assertTrue(shows(sc, "organic"));
		kind.setSelection(2);
		// The upper-case query still finds the lower-case name "комбинат", so matching ignores
		// case.
		search(sc, "КОМБ");
		tap(sc, "Молочный комбинат");
		assertTrue(phone.waitFor(() -> "fragmentTags".equals(sc.getLastFragName()), 10000));
		// On failure the assert message prints the whole text dump of the screen.
		assertTrue(phone.texts(sc).toString(), shows(sc, "Молочный комбинат") && shows(sc, "Milk 3.2%"));
	}
}
