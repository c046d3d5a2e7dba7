/*
 * Exercises the shop map, shop, venue, brand and tag pages under Robolectric, along with their
 * reviews, likes, complaints, links and photos. Most tests sign in a fresh account with location
 * permissions granted, then reach a page in one of two ways. map simulates a GPS fix and opens the
 * map from the search tab, while page hands an internal link to onNewIntent. view, tap and tapRow
 * find visible text and climb to a clickable or row view, and menu picks an item from the latest
 * AlertDialog list. toast and next read, and then clear, what Robolectric recorded.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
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
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shops, brands and the map and their reviews from the launcher, against the
 * server replacement and its Foursquare and geocoder stand-ins (stubs/server/shops.java).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class ShopsTest {
	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	static ActivityShowcase signIn() throws Exception {
		// The nanoTime in the email gives each call its own account, so likes and added shops from
		// one test do not carry into another.
		return signIn("shop" + System.nanoTime() + "@mail.example");
	}

	static ActivityShowcase signIn(String email) throws Exception {
		// Both location permissions are granted before sign-in so the map can read the simulated
		// fix; asksLocationFromLaterScreen denies them again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		return phone.signIn(email, "secret77");
	}

	/** Signed in with a GPS fix at lat, lng; the map of shops opened from the search tab. */
	static ActivityShowcase map(double lat, double lng, String first) throws Exception {
		ActivityShowcase sc = signIn();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix carries the current time, and simulateLocation on the shadow LocationManager
		// makes it the latest GPS location.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) sc.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildAt(0).performClick();
		// The first child of the left bar opens the map, which counts as ready once first is on
		// screen.
		assertTrue(phone.waitFor(() -> shows(sc, first), 10000));
		return sc;
	}

	/** A shop or brand page opened by its internal link. */
	static ActivityShowcase page(String link, String name) throws Exception {
		ActivityShowcase sc = signIn();
		// The link goes to the already signed-in activity through onNewIntent, as a link tapped
		// inside the app would.
		sc.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertTrue(phone.waitFor(() -> shows(sc, name), 15000));
		return sc;
	}

	static boolean shows(ActivityShowcase sc, String... texts) {
		// Needs every text to equal one collected text exactly, unlike ReviewsTest.shows, which
		// matches substrings of the joined dump. It does not poll, so callers wrap it in waitFor.
		return phone.texts(sc).containsAll(Arrays.asList(texts));
	}

	static Fragment top(ActivityShowcase sc) {
		// The fragment in showcaseContainer is the screen on top.
		return sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	static void search(ActivityShowcase sc, String q) {
		EditText et = sc.findViewById(R.id.clearable_edit);
		et.setText(q);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The shown view whose text holds text. */
	static TextView view(View v, String text) {
		// A view that is not VISIBLE neither matches nor has its children searched. Returns null
		// when nothing matches and does not wait, unlike ReviewsTest.await.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = view(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** A tap on the row that shows text. */
	static void tap(ActivityShowcase sc, String text) throws Exception {
		// Unlike ReviewsTest.tap there is no wait first, so the text must already be on screen.
		View v = view(sc.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		phone.waitFor(() -> false, 200);
	}

	static void tapRow(ActivityShowcase sc, String name) {
		View v = view(sc.getWindow().getDecorView(), name);
		// Some rows keep their click handler on the root layout with id lnlRoot, so the climb
		// stops at that id rather than at the first ancestor with a listener.
		while (v.getId() != R.id.lnlRoot)
			v = (View) v.getParent();
		v.performClick();
	}

	/** Item pos of the context menu (or list dialog) on screen. */
	static void menu(int pos) throws Exception {
		// Waits up to 3000 for the latest dialog to be a shown AlertDialog but goes on even if it
		// never is. The click is given the adapter's view, position and id for pos, as a tap on
		// that list row would.
		phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 3000);
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
	}

	static String toast(ActivityShowcase sc) throws Exception {
		phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		String t = ShadowToast.getTextOfLatestToast();
		// Resetting after the read means the next call sees only a newer toast, not this one
		// again.
		ShadowToast.reset();
		return t;
	}

	/** The latest activity started. */
	static Intent next(ActivityShowcase sc) {
		Intent i = null;
		// Drains Robolectric's queue of started intents and keeps the last, so starts left by
		// earlier taps are not compared. Returns null if nothing was started.
		for (Intent n = shadowOf(sc).getNextStartedActivity(); n != null; n = shadowOf(sc).getNextStartedActivity())
			i = n;
		return i;
	}

	/** The like button of a page, and its count. */
	static TextView like(ActivityShowcase sc) throws Exception {
		// Descends through first children of the page's button bar down to the complexView that
		// acts as the like button. The counter is the visible text containing 0, found before the
		// click.
		View b = ((fragmentShowcase) top(sc)).m_buttonBar;
		while (!(b instanceof complexView))
			b = ((ViewGroup) b).getChildAt(0);
		TextView cnt = view(b, "0");
		b.performClick();
		// Waits up to 5000 for the count to reach 1 but returns the counter either way, so callers
		// assert the value themselves.
		phone.waitFor(() -> "1".equals(cnt.getText().toString()), 5000);
		return cnt;
	}

	@Test
	public void findsShopsOnMapByPlaceAndAddress() throws Exception {
		ActivityShowcase sc = map(55.7600, 37.6150, "Corner Grocery");
		// With the fix near Corner Grocery the list shows its address and a distance label.
		assertTrue(phone.texts(sc).toString(), shows(sc, "Petrovka St, 5", "267 м"));
		search(sc, "green");
		// The query green narrows the list to Green Market at two addresses, and Corner Grocery
		// drops out.
		assertTrue(phone.waitFor(() -> shows(sc, "Green Market", "Tverskaya St, 12", "Arbat St, 20") && !shows(sc, "Corner Grocery"), 10000));
		assertTrue(!shows(sc, "Nevsky Ave, 28"));

		((Spinner) ((ViewGroup) sc.findViewById(R.id.spinnerLayout)).getChildAt(0)).setSelection(1);
		phone.waitFor(() -> false, 100);
		search(sc, "Lenina 1");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentGApiPicker && shows(sc, "Lenina St, 1, Tula, Russia", "Lenina St, 1, Ivanovo, Russia"), 10000));
		ListView lv = (ListView) ((fragmentGApiPicker) top(sc)).m_listView;
		View row = view(lv, "Tula");
		// The climb goes up to the ListView's direct child so that getPositionForView gives the
		// row's position for the item click.
		while (row.getParent() != lv)
			row = (View) row.getParent();
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		// Picking the Tula address lists the shop found there.
		assertTrue(phone.waitFor(() -> shows(sc, "Tula Gastronom", "Lenina St, 1, Tula, Russia"), 10000));
	}

	@Test
	public void mapSearchRules() throws Exception {
		ActivityShowcase sc = map(55.7600, 37.6150, "Corner Grocery");
		search(sc, "g");
		// One letter is refused with the too-short message, formatted with 2.
		assertEquals(String.format(sc.getString(R.string.strTooShort), 2), toast(sc));
		((Spinner) ((ViewGroup) sc.findViewById(R.id.spinnerLayout)).getChildAt(0)).setSelection(1);
		phone.waitFor(() -> false, 100);
		// An address that matches nothing shows the notFound text.
		search(sc, "Nowhere Lane 99");
		assertTrue(phone.waitFor(() -> shows(sc, sc.getString(R.string.notFound)), 10000));
	}

	@Test
	public void showsShopPage() throws Exception {
		ActivityShowcase sc = page("kginternal://sh/c-green", "Green Market");
		assertTrue(phone.texts(sc).toString(), shows(sc, "Tverskaya St, 12", sc.getString(R.string.tagsFindWay), sc.getString(R.string.foursqShowIn)));
		// Phone and mail are looked up as substrings of any visible text.
		assertTrue(view(sc.getWindow().getDecorView(), "+7 495 100-20-30") != null && view(sc.getWindow().getDecorView(), "shop@green.example") != null);
		// One tap from this new account must make the like count read 1.
		assertEquals("1", like(sc).getText().toString());
	}

	/** A review another phone wrote of the shop is reached from its page. */
	@Test
	public void readsReviewsOfShop() throws Exception {
		// Registers another account straight through phone.ask with a command and key-value pairs,
		// and takes ktoken from the JSON reply.
		String k = phone.ask(null, "register", "type", "EMAIL", "email", "rev" + System.nanoTime() + "@mail.example", "pass", "secret77").getString("ktoken");
		String text = "Fresh bread " + System.nanoTime();
		// The review for shop token c-green is posted as that account, and the reply's errorcode
		// must be ok.
		assertEquals("ok", phone.ask(k, "feedback", "token", "c-green", "type", 15, "cont", text).getString("errorcode"));
		ActivityShowcase sc = page("kginternal://sh/c-green", "Green Market");
		// ReviewsTest's helpers open the list from the shop page the same way as from a card.
		ReviewsTest.reviews(sc);
		ReviewsTest.await(sc, text);
	}

	/** The admin's shop page has the shop-history row. */
	@Test
	public void adminSeesShopHistory() throws Exception {
		// A fixed admin email; opensVenueAsShop checks that a new account's venue page has no
		// history row.
		ActivityShowcase sc = signIn("admin@mail.example");
		sc.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kginternal://sh/c-green")));
		assertTrue(phone.waitFor(() -> shows(sc, "Green Market", sc.getString(R.string.tagsSopHist)), 15000));
	}

	@Test
	public void contactsShopOrFindsWay() throws Exception {
		ActivityShowcase sc = page("kginternal://sh/c-green", "Green Market");
		tap(sc, "shop@green.example");
		// The mail tap starts a wrapper intent whose EXTRA_INTENT holds the mailto address, with @
		// encoded as %40.
		assertEquals("mailto:shop%40green.example", ((Intent) next(sc).getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
		tap(sc, "+7 495 100-20-30");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// A phone tap first asks for confirmation with the tagsCallThis text, and the call intent
		// starts only after the positive button.
		assertEquals(sc.getString(R.string.tagsCallThis), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.waitFor(() -> false, 200);
		assertEquals("tel:+7 495 100-20-30", next(sc).getData().toString());
		tap(sc, "http://green.example");
		assertEquals("http://green.example", next(sc).getData().toString());
		tap(sc, sc.getString(R.string.tagsFindWay));
		// Find-way opens a geo URI with the shop's coordinates 55.7622,37.6065, the name as the
		// label and zoom 16.
		assertEquals("geo:55.7622,37.6065?q=55.7622%2C37.6065(Green%20Market)&z=16", next(sc).getData().toString());
		tap(sc, sc.getString(R.string.foursqShowIn));
		// Show-in opens the venue's web page by its venue id.
		assertEquals("https://ru.foursquare.com/v/5a0000000000000000000001", next(sc).getData().toString());
	}

	@Test
	public void complainsAboutShop() throws Exception {
		ActivityShowcase sc = page("kginternal://sh/c-green", "Green Market");
		tap(sc, sc.getString(R.string.complain));
		// Picks position 2 of the complaint list, and the complained toast must follow.
		menu(2);
		assertEquals(sc.getString(R.string.foursqComplained), toast(sc));
	}

	@Test
	public void showsBrandGoodsPaged() throws Exception {
		ActivityShowcase sc = page("kginternal://at/b-orchard", "Orchard Farm");
		assertTrue(phone.waitFor(() -> shows(sc, "Orchard Farm apple juice 1", "Orchard Farm apple juice 5"), 10000));
		fragmentTags f = (fragmentTags) top(sc);
		// The first page holds the juice items up to 5, and pear juice 5 is not loaded yet.
		assertTrue(view(f.m_root, "Orchard Farm pear juice 5") == null);
		// Scrolling m_rootSV to m_root's full height loads further goods, up to dried apples 5.
		f.m_rootSV.scrollTo(0, f.m_root.getHeight());
		assertTrue(phone.waitFor(() -> view(f.m_root, "Orchard Farm dried apples 5") != null, 10000));
		assertTrue(view(f.m_root, "info@orchard.example") != null);
		assertEquals("1", like(sc).getText().toString());
		// A tag link opened on the same activity lists goods from this brand that carry the tag.
		sc.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kginternal://tg/t-organic")));
		assertTrue(phone.waitFor(() -> shows(sc, "organic", "Orchard Farm apple juice 1", "Orchard Farm apple cider 2", "Orchard Farm cherry jam 4"), 10000));
		tap(sc, "Orchard Farm cherry jam 4");
		// Tapping a listed good opens its card with its name in the top fragment.
		assertTrue(phone.waitFor(() -> top(sc) instanceof FragmentGoods && phone.texts(top(sc).getView()).contains("Orchard Farm cherry jam 4"), 10000));
	}

	/** A later screen asks for the location itself, not through an earlier, finished one. */
	@Test
	public void asksLocationFromLaterScreen() throws Exception {
		// The first activity, which got a location, is finished before a second one opens the map
		// with permissions denied.
		map(55.7600, 37.6150, "Corner Grocery").finish();
		ActivityShowcase sc = signIn();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		((ViewGroup) sc.findViewById(R.id.showcaseBarLeft)).getChildAt(0).performClick();
		// getLastRequestedPermission is read from the new activity's shadow, so it is non-null
		// only if that activity asked itself.
		assertTrue(phone.waitFor(() -> shadowOf(sc).getLastRequestedPermission() != null, 10000));
	}

	@Test
	public void opensVenueAsShop() throws Exception {
		ActivityShowcase sc = map(55.7600, 37.6150, "Corner Grocery");
		search(sc, "bakery");
		assertTrue(phone.waitFor(() -> shows(sc, "Bakery No. 1"), 10000));
		tapRow(sc, "Bakery No. 1");
		// A venue from the map opens as a fragmentTags page with its address and the add-photo
		// row.
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentTags && shows(sc, "Bakery No. 1", "Nikolskaya St, 10", sc.getString(R.string.tagsAddPhoto)), 10000));
		// A new account is not admin, so the shop-history row must be absent.
		assertTrue(view(sc.getWindow().getDecorView(), sc.getString(R.string.tagsSopHist)) == null);
		assertEquals("1", like(sc).getText().toString());
	}

	@Test
	public void addsShopDespiteDuplicates() throws Exception {
		// The fix is set beside Green Market so the new-shop form comes prefilled with an address
		// near it.
		ActivityShowcase sc = map(55.7621, 37.6066, "Green Market");
		// the footer's "add shop" (the list under Robolectric does not lay the footer out)
		sc.findViewById(R.id.tvAddShop).performClick();
		assertTrue(phone.waitFor(() -> shows(sc, "Tverskaya St, 12, Moscow, Russia"), 10000));
		// The first child of the right bar acts as Save.
		View save = ((ViewGroup) sc.findViewById(R.id.showcaseBarRight)).getChildAt(0);
		save.performClick();
		// Save is refused first for an empty name, then for an empty category.
		assertEquals(sc.getString(R.string.foursqEmptyName), toast(sc));
		((EditText) sc.findViewById(R.id.et)).setText("green market");
		save.performClick();
		assertEquals(sc.getString(R.string.foursqEmptyCategory), toast(sc));
		tap(sc, sc.getString(R.string.foursqShopCategorySet));
		// Picks the first entry of the category list.
		menu(0);
		save.performClick();
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000));
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Saving a name that matches a nearby shop brings a support AlertDialog listing Green
		// Market, its address and the figure 120.
		assertTrue(phone.texts(d.getWindow().getDecorView()).toString(), phone.texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("Green Market", "Tverskaya St, 12", "120")));
		// The positive button adds the shop anyway, and the map screen returns.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(sc.getString(R.string.foursqAdded), toast(sc));
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentFoursquare, 5000));
		search(sc, "green");
		// The new lower-case shop is listed beside the old one.
		assertTrue(phone.waitFor(() -> shows(sc, "green market", "Tverskaya St, 12, Moscow, Russia", "Tverskaya St, 12"), 10000));
	}

	/** The page on top heads with a photo sent for it (pulled to refresh until it does). */
	static void headed(ActivityShowcase sc) throws Exception {
		ImageView h = top(sc).getView().findViewById(R.id.fragShowHeaderIV);
		// Pulls to refresh until the header is tagged GOOD and holds a bitmap that is not the
		// shared empty-photo icon object.
		PhotosTest.pullUntil(sc, () -> h.getTag() == FragmentGoods.headerPhotoTag.GOOD && PhotosTest.bitmap(h) != null && PhotosTest.bitmap(h) != sharedStuff.getEmptyPhotoIcon());
	}

	/** A picture from the gallery on a shop page (a venue of the map) and on a brand page (a card's maker). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addsPhotoToShopAndBrand() throws Exception {
		ActivityShowcase sc = map(55.7600, 37.6150, "Corner Grocery");
		search(sc, "bakery");
		assertTrue(phone.waitFor(() -> shows(sc, "Bakery No. 1"), 10000));
		tapRow(sc, "Bakery No. 1");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentTags && shows(sc, sc.getString(R.string.tagsAddPhoto)), 10000));
		// A 64 by 48 gallery picture goes to the venue, and the brand later gets 48 by 64.
		PhotosTest.fromGallery(sc, 64, 48);
		assertEquals("Successfully sent!", toast(sc));
		headed(sc);
		sc.onBackPressed();
		// Two backs leave the venue page and the map before the card opens.
		sc.onBackPressed();
		// PhotosTest.card opens the card for this EAN, whose maker row leads to the brand page.
		PhotosTest.card(sc, "4601234567893");
		tap(sc, "Производитель: Молочный комбинат");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentTags && shows(sc, "Молочный комбинат", "Milk 3.2%"), 10000));
		PhotosTest.fromGallery(sc, 48, 64);
		headed(sc);
	}
}
