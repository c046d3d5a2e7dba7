package com.ixralor.goods;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixralor.goods.listsprovider.ListProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Product photos (camera, gallery, image editor, FileProvider), the photo viewer and gallery,
 * prices and shops, purchases, and the lists holding a product. The camera app, the gallery and
 * the scanner are the phone's: the test answers their intents as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
	static final String EAN = "4006381333931";

	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	@Before
	public void signedOut() throws Exception {
		phone.newProcess();
	}

	// ---- the phone and the user's taps

	static ActivityShowcase signIn(String email) throws Exception {
		return phone.signIn(email, "secret77");
	}

	/** Search tab, quick scan; the phone's scanner answers with the code and the card opens. */
	static FragmentGoods card(ActivityShowcase sc, String ean) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		click(sc, "Сканировать");
		shadowOf(sc).receiveResult(next(sc, "com.ixralor.goods.scanner.BarcodeCaptureActivity").intent, Activity.RESULT_OK,
				new Intent().putExtra(ZBarConstants.SCAN_RESULT, ean));
		assertTrue(phone.waitFor(() -> top(sc) instanceof FragmentGoods && phone.texts(sc).contains(ean), 20000));
		return (FragmentGoods) top(sc);
	}

	static void see(Activity a, String text) throws Exception {
		assertTrue(phone.texts(a).toString(), phone.waitFor(() -> phone.texts(a).contains(text), 20000));
	}

	static android.support.v4.app.Fragment top(ActivityShowcase sc) {
		return sc.getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null)
				return r;
		}
		return null;
	}

	/** Taps the text: the nearest clickable view holding it, or its row in a list. */
	static void click(View root, String text) throws Exception {
		View v = find(root, text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> l = (AdapterView<?>) v.getParent();
				int pos = l.getPositionForView(v);
				l.performItemClick(v, pos, l.getItemIdAtPosition(pos));
				return;
			}
			v = (View) v.getParent();
		}
		v.performClick();
		phone.waitFor(() -> false, 100);
	}

	static void click(Activity a, String text) throws Exception {
		click(a.getWindow().getDecorView(), text);
	}

	static Dialog dialog() throws Exception {
		phone.waitFor(() -> false, 100);
		return ShadowDialog.getLatestDialog();
	}

	/** The next activity the app started for a result with this action or class (permission requests skipped). */
	static IntentForResult next(Activity a, String what) {
		for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;)
			if (what.equals(r.intent.getAction()) || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName()))
				return r;
		throw new AssertionError("not started: " + what);
	}

	/** Pull to refresh. */
	static void pull(View v) throws Exception {
		if (v instanceof SwipeRefreshLayout) {
			java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			pull(((ViewGroup) v).getChildAt(i));
	}

	/** Pulls to refresh (again while a load is under way) until the text shows. */
	static void pullUntil(Activity a, String text) throws Exception {
		pullUntil(a, () -> phone.texts(a).contains(text));
	}

	static void pullUntil(Activity a, java.util.function.BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 8; i++) {
			pull(a.getWindow().getDecorView());
			if (phone.waitFor(cond, 3000))
				return;
		}
		fail(phone.texts(a).toString());
	}

	/** A noisy JPEG; noise keeps it large enough to need several upload blocks. */
	static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Random r = new Random(w);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	static File write(File f, byte[] data) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		return f;
	}

	/** The app's image editor runs on the request and its answer goes back to the card. */
	static void edit(ActivityShowcase sc) throws Exception {
		IntentForResult ed = next(sc, activityImgEdit.class.getName());
		Activity edit = Robolectric.buildActivity(activityImgEdit.class, ed.intent).setup().get();
		shadowOf(sc).receiveResult(ed.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/** "Add photo" → gallery; the phone's gallery answers with a picture of that width. */
	static void fromGallery(ActivityShowcase sc, int w, int h) throws Exception {
		click(sc, "Добавить фото");
		click(dialog().getWindow().getDecorView(), "Выбрать из галереи");
		IntentForResult pick = next(sc, Intent.ACTION_CHOOSER);
		File f = write(File.createTempFile("pick", ".jpg"), jpeg(w, h));
		shadowOf(sc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		edit(sc);
	}

	static android.support.v4.view.ViewPager pager(View v) {
		if (v instanceof android.support.v4.view.ViewPager)
			return (android.support.v4.view.ViewPager) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (pager(((ViewGroup) v).getChildAt(i)) != null)
				return pager(((ViewGroup) v).getChildAt(i));
		return null;
	}

	static Bitmap bitmap(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	// ---- another shopper's phone, straight on the wire


	/** Another shopper signs up; returns the ktoken. */
	static String shopper(String email) throws Exception {
		return phone.ask(null, "register", "type", "EMAIL", "email", email, "pass", "secret77").getString("ktoken");
	}

	static JSONObject fq(String id, String name, double lat, double lng) throws Exception {
		return new JSONObject().put("id", id).put("name", name).put("geo_lat", lat).put("geo_long", lng).put("address", name + " st.");
	}

	/** The shopper scans the product and reports a price (thousandths) at a Foursquare venue. */
	static String bought(String kt, String ean, double c, JSONObject fq) throws Exception {
		String gt = phone.ask(kt, "good_get", "type", "EAN", "code", ean, "blockinfo", new JSONArray().put("header")).getJSONObject("header").getString("gtoken");
		assertEquals("ok", phone.ask(kt, "price_set", "gtoken", gt, "pr", new JSONObject().put("c", c).put("v", "руб"), "fq", fq).getString("errorcode"));
		return gt;
	}

	// ---- the jobs

	/** The empty header's menu, camera into the FileProvider file, the image editor, upload; the card shows the photo. */
	@Test
	public void addsPhotoWithCamera() throws Exception {
		ActivityShowcase sc = signIn("cam@mail.example");
		ComponentName cam = new ComponentName("camera.app", "camera.app.Capture");
		shadowOf(sc.getPackageManager()).addActivityIfNotPresent(cam);
		IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(sc.getPackageManager()).addIntentFilterForActivity(cam, f);
		FragmentGoods g = card(sc, "5901234123457");
		ImageView header = sc.findViewById(R.id.fragShowHeaderIV);
		assertFalse(phone.waitFor(() -> header.getTag() == FragmentGoods.headerPhotoTag.GOOD, 2000)); // no photo, no picture
		header.performClick();
		click(dialog().getWindow().getDecorView(), "Сделать фото");
		IntentForResult shot = next(sc, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.ixralor.goods.fileprovider", out.getAuthority());
		assertTrue((shot.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		byte[] img = jpeg(64, 48);
		// The camera app writes the file the provider's URI names.
		File file = write(new File(sc.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()), img);
		try (Cursor c = sc.getContentResolver().query(out, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(img.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		shadowOf(sc).receiveResult(shot.intent, Activity.RESULT_OK, null);
		edit(sc);
		assertTrue(phone.waitFor(() -> !file.exists(), 10000)); // sent: the temp file goes
		pullUntil(sc, () -> header.getTag() == FragmentGoods.headerPhotoTag.GOOD && bitmap(header) != null);
	}

	/**
	 * Seven pictures from the gallery (the first one large: several blocks);
	 * "More" opens the gallery, a cell opens the viewer on that photo as it was sent.
	 */
	@Test
	public void viewsPhotosAndGallery() throws Exception {
		ActivityShowcase sc = signIn("gal@mail.example");
		card(sc, "9780201379624");
		// A picked file that is no picture: no editor, the card goes on.
		click(sc, "Добавить фото");
		click(dialog().getWindow().getDecorView(), "Выбрать из галереи");
		shadowOf(sc).receiveResult(next(sc, Intent.ACTION_CHOOSER).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(File.createTempFile("pick", ".txt"), new byte[] {1}))));
		assertThrows(AssertionError.class, () -> next(sc, activityImgEdit.class.getName()));
		fromGallery(sc, 400, 300);
		for (int w = 41; w <= 46; w++)
			fromGallery(sc, w, 30);
		pullUntil(sc, "Ещё");
		click(sc, "Ещё");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentGallery && ((fragmentGallery) top(sc)).getAdapter().getList().size() == 7, 10000));
		// A pull loads the first page again in place of the old one.
		pull(top(sc).getView());
		assertTrue(phone.waitFor(() -> ((fragmentGallery) top(sc)).getAdapter().getList().size() == 7, 10000));
		AdapterView<?> grid = (AdapterView<?>) ((fragmentGallery) top(sc)).m_listView;
		grid.performItemClick(grid.getChildAt(6), 6, 6);
		phone.waitFor(() -> false, 200);
		assertTrue(top(sc) instanceof FragmentPhoto);
		android.support.v4.view.ViewPager pager = pager(top(sc).getView());
		assertEquals(6, pager.getCurrentItem());
		assertEquals(7, pager.getAdapter().getCount());
		// Newest first: the seventh cell is the first, large picture, whole again.
		assertTrue(phone.waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				Bitmap b = bitmap((ImageView) pager.getChildAt(i));
				if (b != null && b.getWidth() == 400 && b.getHeight() == 300)
					return true;
			}
			return false;
		}, 10000));
	}

	/**
	 * Prices other shoppers reported: the range on the card, tiles nearest first once the
	 * phone has a fix, and the shops screen's two tabs (near ones with distance, all with dates).
	 */
	@Test
	public void seesPricesNearestFirst() throws Exception {
		String kt = shopper("other1@mail.example");
		bought(kt, "4006381333931", 52000, fq("f1", "Far Mart", 55.76, 37.62));
		bought(kt, "4006381333931", 48500, fq("f2", "Near Shop", 55.7505, 37.6105));
		bought(kt, "4006381333931", 61000, fq("f3", "Piter Store", 59.93, 30.31));
		ActivityShowcase sc = signIn("prices@mail.example");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		card(sc, EAN);
		see(sc, "Piter Store");
		List<String> t = phone.texts(sc);
		assertTrue(t.toString(), t.contains("49 ... 61 руб"));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.75);
		l.setLongitude(37.61);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) sc.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(l);
		assertTrue(phone.waitFor(() -> !phone.texts(sc).contains("Piter Store"), 10000));
		t = phone.texts(sc);
		assertTrue(t.toString(), t.indexOf("Near Shop") < t.indexOf("Far Mart"));
		click(sc, "49 ... 61 руб");
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentShops && phone.texts(sc).contains("1 км") && phone.texts(sc).contains("Piter Store"), 20000));
		t = phone.texts(sc);
		// Near: the two within reach with distances; all: the three with dates.
		int all = t.lastIndexOf("Near Shop");
		assertEquals(t.toString(), java.util.Arrays.asList("Рядом", "Все", "Near Shop", "64 м", "48.50 руб.", "Far Mart", "1 км", "52 руб."), t.subList(0, all));
		assertTrue(t.toString(), t.indexOf("Piter Store") > all);
	}

	/** A price tile's dialog: open in browser, complain (the price turns doubtful), open the shop. */
	@Test
	public void actsOnPrice() throws Exception {
		bought(shopper("other2@mail.example"), "4000000000006", 30000, fq("f9", "Corner", 55.7, 37.6));
		ActivityShowcase sc = signIn("act@mail.example");
		card(sc, "4000000000006");
		see(sc, "Corner");
		click(sc, "Corner");
		Dialog d = dialog();
		assertTrue(phone.texts(d.getWindow().getDecorView()).toString(), phone.texts(d.getWindow().getDecorView()).toString().contains("other2"));
		d.findViewById(R.id.butOpenInBrowser).performClick();
		assertEquals("https://foursquare.com/v/f9", shadowOf(sc).getNextStartedActivity().getDataString());
		click(sc, "Corner");
		dialog().findViewById(R.id.butComplainPrice).performClick();
		assertTrue(phone.waitFor(() -> sc.getString(R.string.foursqComplained).equals(ShadowToast.getTextOfLatestToast()), 10000));
		click(sc, "Corner");
		dialog().findViewById(R.id.butOpenShop).performClick();
		assertTrue(phone.waitFor(() -> top(sc) instanceof fragmentTags && phone.texts(sc).contains("Corner st."), 10000));
	}

	/** "I bought": shop and price are required; the purchase at a recent shop shows on the card. */
	@Test
	public void reportsPurchase() throws Exception {
		bought(shopper("other3@mail.example"), "4600000000008", 99000, fq("f5", "Bakery", 55.7, 37.6));
		ActivityShowcase sc = signIn("buy@mail.example");
		// A shop the lists sync brought earlier (recent shops).
		ListProvider.putObject(new JSONArray().put(new JSONObject("{t:'ls',id:'ls1',u:1,obj:{n:'Bakery',t:'s'},u_str:{nn:'Bakery',ut:'fqf5',addr:'Bakery st.'}}")));
		card(sc, "4600000000008");
		click(sc, "Я купил");
		see(sc, "Bakery");
		click(sc, "Применить");
		assertEquals("Выберите магазин", ShadowToast.getTextOfLatestToast());
		click(sc, "Bakery");
		click(sc, "Применить");
		assertEquals("Укажите цену", ShadowToast.getTextOfLatestToast());
		EditText price = (EditText) find(sc.getWindow().getDecorView(), "Цена").getRootView().findViewById(R.id.et);
		price.setText("0");
		click(sc, "Применить");
		assertEquals("Укажите цену", ShadowToast.getTextOfLatestToast());
		price.setText("45");
		click(sc, "Применить");
		assertTrue(phone.waitFor(() -> top(sc) instanceof FragmentGoods, 5000));
		pullUntil(sc, "45 руб");
	}

	// ---- the rules these jobs rest on (on the wire)

	/** Uploads are joined in block order whatever the arrival; a missing block or no image fails; only the sender removes. */
	@Test
	public void uploadRules() throws Exception {
		String kt = shopper("up@mail.example"), gt = bought(kt, "4600000000015", 1000, fq("u1", "Kiosk", 1, 1));
		String data = android.util.Base64.encodeToString(jpeg(8, 8), android.util.Base64.NO_WRAP), half = data.substring(0, 100);
		assertEquals("ok", phone.ask(kt, "photo_sendopen", "id", "a", "token", gt, "ean", false, "t", "good", "cnt", 2).getString("errorcode"));
		assertEquals("error", phone.ask(kt, "photo_sendblock", "id", "a", "idx", 2, "data", half).getString("errorcode"));
		assertEquals("ok", phone.ask(kt, "photo_sendblock", "id", "a", "idx", 1, "data", data.substring(100)).getString("errorcode"));
		assertEquals("ok", phone.ask(kt, "photo_sendblock", "id", "a", "idx", 0, "data", half).getString("errorcode"));
		String pid = phone.ask(kt, "photo_sendclose", "id", "a").getJSONObject("ptoken").getString("id");
		assertEquals(data, phone.ask(kt, "icon_get", "token", pid).getString("img"));
		assertEquals(pid, phone.ask(kt, "good_get", "type", "GTOKEN", "code", gt, "blockinfo", new JSONArray().put("photosv2")).getJSONObject("photosv2").getJSONArray("ptokens").getJSONObject(0).getJSONObject("ptoken").getString("id"));
		phone.ask(kt, "photo_sendopen", "id", "b", "token", gt, "cnt", 2);
		phone.ask(kt, "photo_sendblock", "id", "b", "idx", 0, "data", half);
		assertEquals("error", phone.ask(kt, "photo_sendclose", "id", "b").getString("errorcode"));
		phone.ask(kt, "photo_sendopen", "id", "c", "token", gt, "cnt", 1);
		phone.ask(kt, "photo_sendblock", "id", "c", "idx", 0, "data", "aGVsbG8=");
		assertEquals("error", phone.ask(kt, "photo_sendclose", "id", "c").getString("errorcode"));
		assertEquals("error", phone.ask(shopper("up2@mail.example"), "photo_remove", "token", pid).getString("errorcode"));
		assertEquals("ok", phone.ask(kt, "photo_remove", "token", pid).getString("errorcode"));
		assertEquals("removed", phone.ask(kt, "icon_get", "token", pid).getString("errorcode"));
	}

	/** A price needs a product, a shop and a positive amount; a shop's later report replaces its price; complaints need a known price. */
	@Test
	public void priceRules() throws Exception {
		String kt = shopper("pr@mail.example"), gt = bought(kt, "4012345678901", 20000, fq("p1", "Stall", 2, 2));
		JSONObject pr = new JSONObject().put("c", 0).put("v", "руб");
		assertEquals("error", phone.ask(kt, "price_set", "gtoken", gt, "pr", pr, "token", "fqp1").getString("errorcode"));
		pr.put("c", 15000);
		assertEquals("error", phone.ask(kt, "price_set", "gtoken", gt, "pr", pr, "token", "nowhere").getString("errorcode"));
		assertEquals("error", phone.ask(kt, "price_set", "gtoken", gt, "pr", pr, "fq", new JSONObject().put("id", "p2")).getString("errorcode"));
		String id = phone.ask(kt, "price_set", "gtoken", gt, "pr", pr, "token", "fqp1").getString("pr_id");
		JSONObject r = phone.ask(kt, "good_get", "type", "GTOKEN", "code", gt, "blockinfo", new JSONArray().put("price").put("priceall"));
		JSONObject sum = r.getJSONArray("price").getJSONObject(0);
		assertEquals(1, sum.getInt("cnt"));
		assertEquals(15000, sum.getInt("min"));
		assertEquals("error", phone.ask(kt, "complain", "id", "unknown", "type", "PRICE").getString("errorcode"));
		assertEquals("ok", phone.ask(kt, "complain", "id", id, "type", "PRICE").getString("errorcode"));
		r = phone.ask(kt, "good_get", "type", "GTOKEN", "code", gt, "blockinfo", new JSONArray().put("priceall"));
		assertFalse(r.getJSONArray("priceall").getJSONObject(0).getBoolean("exist"));
	}
}
