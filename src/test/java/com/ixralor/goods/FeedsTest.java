package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Pushes, notification settings, charts and activity feeds, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	static final long HOUR = 3600000L;

	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	/** The server keeps every test's deeds for the whole run; the charts here count only this test's, at the times they are done. */
	@Before
	public void forgetDeeds() throws Exception {
		for (Object a : (Object[]) ReflectionHelpers.getField(phone.server(), "m_areas"))
			if ("feeds".equals(a.getClass().getSimpleName()))
				synchronized (a) {
					((List<?>) ReflectionHelpers.getField(a, "m_events")).clear();
					ReflectionHelpers.setField(a, "m_last", 0L);
				}
	}

	static ActivityShowcase start(String name) throws Exception {
		ActivityShowcase sc = phone.signIn(name + "@mail.example", "secret77");
		assertTrue(phone.waitFor(() -> sc.findViewById(R.id.clearable_edit) != null, 10000));
		return sc;
	}

	/** An account's token, as the server knows it. */
	static String ut(String name) {
		return ProfileTest.account(name + "@mail.example").optString("ut");
	}

	/** A request through the app's own builder, its reply. */
	static JSONObject ask(Consumer<controller.pakhandler> send) throws Exception {
		JSONObject[] r = new JSONObject[1];
		send.accept(new controller.pakhandler() {
			@Override
			protected void onCompleted(controller.pakkage p) {
				r[0] = p.getResponse();
			}
		});
		assertTrue(phone.waitFor(() -> r[0] != null, 10000));
		return r[0];
	}

	/** b asks a and a asks b: friends; returns their tokens. */
	static String[] befriend(String a, String b) throws Exception {
		start(b);
		String ub = ut(b);
		start(a);
		String ua = ut(a);
		ask(h -> protocol.makeFriendship(h, ub));
		start(b);
		JSONObject r = ask(h -> protocol.makeFriendship(h, ua));
		assertEquals(r.toString(), 3, r.getJSONObject("relations").getInt("relation"));
		return new String[]{ua, ub};
	}

	/** The scanner's result for the showcase: the card opened by EAN. */
	static void scan(ActivityShowcase sc, String ean) throws Exception {
		sc.onNewIntent(new Intent().putExtra(ZBarConstants.SCAN_RESULT, ean));
		assertTrue(phone.waitFor(() -> "FragmentGoods".equals(sc.getLastFragName()) && ReviewsTest.find(sc.getWindow().getDecorView(), ean) != null, 10000));
	}

	static void tab(ActivityShowcase sc, int tab, int row) throws Exception {
		sc.findViewById(tab).performClick();
		phone.waitFor(() -> false, 200);
		ReviewsTest.tap(sc, sc.getString(row));
	}

	static boolean shows(ActivityShowcase sc, String text) throws Exception {
		return ReviewsTest.shows(sc, text);
	}

	/** A chart's period chosen in its action-bar spinner. */
	static void period(ActivityShowcase sc, int p) throws Exception {
		ViewGroup bar = sc.findViewById(R.id.showcaseBarRight);
		assertTrue(phone.waitFor(() -> bar.getChildAt(0) instanceof Spinner, 10000));
		((Spinner) bar.getChildAt(0)).setSelection(p);
	}

	/** A chart opened anew ten days on (its week without today's deeds), the month chosen: the product shows. */
	static void monthShows(ActivityShowcase sc, int chart, String ean) throws Exception {
		try {
			phone.server().m_clockShift = 240 * HOUR;
			tab(sc, R.id.showcaseTabInteresting, chart);
			period(sc, 1);
			assertTrue(shows(sc, ean));
		} finally {
			phone.server().m_clockShift = 0;
		}
	}

	/** The push service delivers what waits for this device; the system runs ServiceGCM for each. */
	static int push(int expected) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String regid = global.gcm.regId(app);
		int[] n = {0};
		phone.waitFor(() -> {
			try {
				n[0] += GoogleCloudMessaging.receive(app, regid);
			} catch (Exception e) {
			}
			return n[0] >= expected;
		}, expected > 0 ? 10000 : 500);
		phone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, expected > 0 ? 5000 : 100);
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			Robolectric.buildIntentService(ServiceGCM.class, i).create().handleIntent();
		return n[0];
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** nina reviewed a product, oleg reviews it too; nina's phone gets the push, its tap opens the card. */
	@Test
	public void pushOpensTheProductItTells() throws Exception {
		ActivityShowcase sc = start("nina");
		ReviewsTest.openCard(sc, "4600000001012");
		ReviewsTest.write(sc, "Tastes like home");
		sc = start("oleg");
		ReviewsTest.openCard(sc, "4600000001012");
		ReviewsTest.write(sc, "Too sweet");
		ActivityShowcase again = start("nina");
		assertEquals(1, push(1));
		Notification n = notifications().get(0);
		assertEquals("oleg reviewed 4600000001012: Too sweet", shadowOf(n).getContentText().toString());
		n.contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(open.getData().toString().startsWith("kginternal://gi/"));
		again.onNewIntent(open);
		assertTrue(phone.waitFor(() -> "FragmentGoods".equals(again.getLastFragName()) && ReviewsTest.find(again.getWindow().getDecorView(), "4600000001012") != null, 10000));
		assertEquals(0, push(0));
	}

	/** The latest reviews (with their product's link), the latest photos and the own history. */
	@Test
	public void readsLatestReviewsPhotosAndOwnHistory() throws Exception {
		ActivityShowcase sc = start("pavel");
		ReviewsTest.openCard(sc, "4600000002019");
		ReviewsTest.write(sc, "Crispy and fresh");
		PhotosTest.fromGallery(sc, 64, 48);
		tab(sc, R.id.showcaseTabInteresting, R.string.fragInterestingLastPhotos);
		assertTrue(shows(sc, "added a photo of 4600000002019"));
		scan(sc, "4600000002026");
		tab(sc, R.id.showcaseTabInteresting, R.string.fragInterestingLastFeedback);
		assertTrue(shows(sc, "4600000002019: Crispy and fresh"));
		tab(sc, R.id.showcaseTabProfile, R.string.fragUserHistorySelf);
		assertTrue(shows(sc, "scanned 4600000002026"));
		assertTrue(phone.texts(sc).contains("added a photo of 4600000002019"));
	}

	/** The value a settings row shows under its label (the first row with that label). */
	static String value(ActivityShowcase sc, String label) {
		List<String> t = phone.texts(sc);
		return t.get(t.indexOf(label) + 1);
	}

	/** A settings row tapped, a choice in its dialog. */
	static void choose(ActivityShowcase sc, int label, int item) throws Exception {
		ReviewsTest.tap(sc, sc.getString(label));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	static void notificationSettings(ActivityShowcase sc) throws Exception {
		sc.findViewById(R.id.showcaseTabProfile).performClick();
		ViewGroup cog = sc.findViewById(R.id.showcaseBarLeft);
		assertTrue(phone.waitFor(() -> cog.getChildCount() > 0, 10000));
		cog.getChildAt(0).performClick();
		ReviewsTest.tap(sc, sc.getString(R.string.settingsNotificationSettings));
		assertTrue(shows(sc, "Уведомление"));
	}

	/** A kind of notification turned off and pushes once a day; the server keeps both. */
	@Test
	public void choosesNotificationKindsAndFrequency() throws Exception {
		ActivityShowcase sc = start("rosa");
		notificationSettings(sc);
		String fb = sc.getString(R.string.settingsNotificationFeedbackAdd), freq = sc.getString(R.string.settingsNotificationPushAggregation);
		assertEquals("Уведомление", value(sc, fb));
		choose(sc, R.string.settingsNotificationFeedbackAdd, 0);
		choose(sc, R.string.settingsNotificationPushAggregation, 2);
		phone.waitFor(() -> false, 500);
		sc.onBackPressed();
		ReviewsTest.tap(sc, sc.getString(R.string.settingsNotificationSettings));
		assertTrue(phone.waitFor(() -> "Раз в день".equals(value(sc, freq)), 10000));
		assertEquals("Выключено", value(sc, fb));
	}

	/** On a friend's profile, "notifications": scans of this friend off; the friend's scans push nothing, reviews do. */
	@Test
	public void setsNotificationsForOneFriend() throws Exception {
		String[] t = befriend("sara", "timur");
		ActivityShowcase sc = start("sara");
		sc.onNewIntent(new Intent(Intent.ACTION_VIEW, protocol.getUriPubProfile(t[1], protocol.uriType.INT)));
		ReviewsTest.tap(sc, sc.getString(R.string.fragUserSetNotifications));
		String scans = sc.getString(R.string.settingsNotificationScanned);
		assertTrue(phone.waitFor(() -> phone.texts(sc).contains("Уведомление") && "Уведомление".equals(value(sc, scans)), 10000));
		choose(sc, R.string.settingsNotificationScanned, 0);
		phone.waitFor(() -> false, 500);
		sc.onBackPressed();
		ReviewsTest.tap(sc, sc.getString(R.string.fragUserSetNotifications));
		assertTrue(phone.waitFor(() -> "Выключено".equals(value(sc, scans)), 10000));
		scan(start("timur"), "4600000003016");
		start("sara");
		assertEquals(0, push(0));
	}

	/** A scan's point shows in the toast; two scans earn two points today, the chart of today shows the user with them, an empty period no one; a row opens the profile. */
	@Test
	public void userChartShowsTodaysPoints() throws Exception {
		ActivityShowcase sc = start("ulyana");
		ShadowToast.reset();
		scan(sc, "4600000004013");
		assertTrue(phone.waitFor(() -> ShadowToast.getLatestToast() != null && "1".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString()), 10000));
		scan(sc, "4600000004020");
		tab(sc, R.id.showcaseTabInteresting, R.string.fragInterestingUserChart);
		assertTrue(shows(sc, "ulyana"));
		assertEquals("2", value(sc, "ulyana"));
		View top = (View) sc.findViewById(R.id.layoutUser1).getParent();
		try {
			phone.server().m_clockShift = 72 * HOUR;
			period(sc, 1);
			assertTrue(phone.waitFor(() -> top.getVisibility() == View.VISIBLE && phone.texts(top).isEmpty(), 10000));
		} finally {
			phone.server().m_clockShift = 0;
		}
		period(sc, 0);
		ReviewsTest.tap(sc, "ulyana");
		assertTrue(phone.waitFor(() -> "fragmentUser".equals(sc.getLastFragName()), 10000));
	}

	/** A like puts the product on the goods rating charts of the week and (ten days on) of the month. */
	@Test
	public void goodsChartShowsLikedProduct() throws Exception {
		ActivityShowcase sc = start("vika");
		ReviewsTest.openCard(sc, "4600000005010");
		View like = util.getViewByClass((ViewGroup) util.getViewByClass(sc.findViewById(R.id.showcaseContainer), buttonBar.class, 0), complexView.class, 0);
		phone.waitFor(() -> false, 500);
		like.performClick();
		phone.waitFor(() -> false, 1000);
		tab(sc, R.id.showcaseTabInteresting, R.string.fragInterestingGoodsChart);
		assertTrue(shows(sc, "4600000005010"));
		List<String> t = phone.texts(sc);
		assertEquals("1", t.get(t.indexOf("4600000005010") - 1));
		monthShows(sc, R.string.fragInterestingGoodsChart, "4600000005010");
	}

	/** Scans put the product on the most scanned charts of the week and (ten days on) of the month; its row opens the card. */
	@Test
	public void popularGoodsShowsScannedProduct() throws Exception {
		ActivityShowcase sc = start("yana");
		scan(sc, "4600000006017");
		tab(sc, R.id.showcaseTabInteresting, R.string.fragInterestingPopularGoods);
		assertTrue(shows(sc, "4600000006017"));
		List<String> t = phone.texts(sc);
		assertEquals("1", t.get(t.indexOf("4600000006017") - 1));
		monthShows(sc, R.string.fragInterestingPopularGoods, "4600000006017");
		View v = ReviewsTest.await(sc, "4600000006017");
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> grid = (AdapterView<?>) v.getParent();
		grid.performItemClick(v, grid.getPositionForView(v), 0);
		assertTrue(phone.waitFor(() -> "FragmentGoods".equals(sc.getLastFragName()), 10000));
	}

	/** A friend's deeds under "friends' events" (with their count), their review of a product reviewed before under "related". */
	@Test
	public void readsFriendsAndRelatedActivity() throws Exception {
		ActivityShowcase sc = start("zoya");
		ReviewsTest.openCard(sc, "4600000007014");
		ReviewsTest.write(sc, "Good value");
		befriend("zoya", "artem");
		sc = start("artem");
		ReviewsTest.openCard(sc, "4600000007014");
		ReviewsTest.write(sc, "Not for me");
		scan(sc, "4600000007021");
		ActivityShowcase zoya = start("zoya");
		zoya.findViewById(R.id.showcaseTabProfile).performClick();
		String friends = zoya.getString(R.string.fragUserFriendsHistory), related = zoya.getString(R.string.fragUserHistoryRelated);
		assertTrue(phone.waitFor(() -> phone.texts(zoya).contains(friends) && "2".equals(value(zoya, friends)), 10000));
		assertEquals("1", value(zoya, related));
		ReviewsTest.tap(zoya, friends);
		assertTrue(shows(zoya, "reviewed 4600000007014: Not for me"));
		assertTrue(phone.texts(zoya).contains("scanned 4600000007021"));
		zoya.onBackPressed();
		ReviewsTest.tap(zoya, related);
		assertTrue(shows(zoya, "reviewed 4600000007014: Not for me"));
		assertFalse(phone.texts(zoya).contains("scanned 4600000007021"));
	}

	/** A push without extras is dropped; with pushes hourly, deeds wait for the hour and come as one counting them. */
	@Test
	public void pushesWaitForTheChosenFrequency() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		phone.waitFor(() -> false, 200);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ActivityShowcase sc = start("bella");
		ReviewsTest.openCard(sc, "4600000008011");
		ReviewsTest.write(sc, "Soft and warm");
		assertEquals("ok", ask(h -> protocol.setNotifFreq(h, 1)).getString("errorcode"));
		sc = start("cyril");
		ReviewsTest.openCard(sc, "4600000008011");
		ReviewsTest.write(sc, "Itchy wool");
		ask(h -> controller.add(new controller.pakkage(protocol.formRate(protocol.type.GOOD, "4600000008011", true, 1), h, null)));
		start("bella");
		try {
			assertEquals(0, push(0));
			phone.server().m_clockShift = HOUR;
			assertEquals(1, push(1));
		} finally {
			phone.server().m_clockShift = 0;
		}
		assertEquals(2, notifications().get(notifications().size() - 1).number);
	}

	/** The server refuses a friend's settings for someone not a friend, a frequency not offered, an e-mail setting not 0/1. */
	@Test
	public void settingsOutOfRangeAreRefused() throws Exception {
		start("dina");
		String other = ut("dina");
		start("egor");
		assertEquals("error", ask(h -> protocol.setNotifFriend(h, other, protocol.notificationTarget.friends_fb, protocol.notificationSettingType.OFF)).getString("errorcode"));
		assertEquals("error", ask(h -> protocol.setNotifFreq(h, 5)).getString("errorcode"));
		assertEquals("error", ask(h -> protocol.profileSet(h, protocol.notificationTarget.invite_email, 2)).getString("errorcode"));
		assertEquals("ok", ask(h -> protocol.profileSet(h, protocol.notificationTarget.invite_email, 0)).getString("errorcode"));
	}

	/** Yesterday's points are not today's; a like taken back to a dislike drops the product from the rating chart, a scan never counts there. */
	@Test
	public void chartsKeepToTheirPeriodAndKind() throws Exception {
		ActivityShowcase sc = start("fedor");
		try {
			phone.server().m_clockShift = -24 * HOUR;
			ShadowToast.reset();
			scan(sc, "4600000009018");
			assertTrue(phone.waitFor(() -> ShadowToast.getLatestToast() != null, 10000)); // the scan's points: it reached the server
		} finally {
			phone.server().m_clockShift = 0;
		}
		assertFalse(ask(h -> protocol.getUserChart(h, null, "user_today", 0)).toString().contains("fedor"));
		assertTrue(ask(h -> protocol.getUserChart(h, null, "user_yesterday", 0)).toString().contains("fedor"));
		assertTrue(ask(h -> protocol.getProductChart(h, null, "goodscan_week", 0)).toString().contains("4600000009018"));
		assertFalse(ask(h -> protocol.getProductChart(h, null, "goodrate_week", 0)).toString().contains("4600000009018"));
		for (int v : new int[]{1, -1})
			ask(h -> controller.add(new controller.pakkage(protocol.formRate(protocol.type.GOOD, "4600000009018", true, v), h, null)));
		assertFalse(ask(h -> protocol.getProductChart(h, null, "goodrate_week", 0)).toString().contains("4600000009018"));
	}
}
