// Stands in for the app's server: charts, activity feeds, notification settings and push messages.
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.GoodsServer.put;
import static server.GoodsServer.reply;

/**
 * Every user's deeds as the other areas answered them (GoodsServer passes each successful action
 * to log): scans, product rates, review rates, reviews and photos, with points; each deed with
 * points also goes into its author's history (people's). From them: the feeds (newest first,
 * paged by the date of the last row), the charts by period and the pushes a user's notification
 * settings ask for, waiting until the push service fetches them. The reply to a deed with points
 * carries them (pt). log also completes the profile replies with the feeds' parts (notification
 * settings, badges).
 */
class feeds implements area
{
	static final int PAGE = 20, CHART = 60;
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	static final String[] TARGETS = {"all", "friends_attr", "friends_fb", "friends_photo", "friends_rate", "friends_scan", "friends_favor", "friends_pur", "goods_attr",
			"goods_fb", "goods_photo", "goods_rate", "goods_scan", "goods_favor", "goods_pur", "invite_notif", "invite_email", "linked_fb", "linked_rate"};
	static final String PUSH_HOST = "mtalk.google.com";
	
	/** Oldest first: {id, t (scan, rate, fb, photo), ut, c, gt, v (a rate), fbt and au (a rated review and its author), text, pt}. */
	final List<JSONObject> m_events = new ArrayList<>();
	/** Photo uploads under way: id -> {token, ean, t}. */
	private final Map<String, JSONObject> m_uploads = new HashMap<>();
	/** ut -> pushes not fetched yet {title, message, uri, c}; regid -> ut of the device's latest account. */
	final Map<String, List<JSONObject>> m_pushes = new HashMap<>();
	final Map<String, String> m_regids = new HashMap<>();
	/** "ut/f" or "ut/l" -> when the user last read the friends' or related feed. */
	private final Map<String, Long> m_seen = new HashMap<>();
	private long m_last = 0;
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "history_get":
			return history(s, q, user);
		case "profile_set":
			return q.has("regid") ? regid(user, q.optString("regid")) : q.has("notifications") ? setNotif(s, user, q) : null;
		default:
			return null;
		}
	}
	
	static long now(GoodsServer s)
	{
		return System.currentTimeMillis() + s.m_clockShift;
	}
	
	//====== the deeds
	synchronized void log(GoodsServer s, String action, JSONObject q, JSONObject u, JSONObject r)
	{
		JSONObject e = null, c = r.optJSONObject("common");
		switch(action)
		{
		case "profile_get":
			put(r, "notifications", r.has("notifications") ? notif(u) : null);
			put(r, "badges", r.has("badges") ? badges(s, u, r.optJSONObject("badges")) : null);
			break;
		case "pubprofile_get":
			if(null != c && people.FRIEND == s.area(people.class).state(u.optString("ut"), c.optString("ut")))
			{
				put(c, "notif", notifFriend(u, c.optString("ut")));
			}
			break;
		case "good_get":
			// a scan opens the card by EAN with its time
			e = q.optLong("scantime") > 0 && "EAN".equals(q.optString("type")) && null != r.optJSONObject("header") ? event("scan", 1, r.optJSONObject("header").optString("gtoken")) : null;
			break;
		case "rate":
			if("GOOD".equals(q.optString("type")))
			{
				e = put(event("rate", 0 == q.optInt("rate") ? 0 : 1, gt(s, q.optString("token"), q.optBoolean("ean"))), "v", q.optInt("rate"));
			}
			else if("FB".equals(q.optString("type")) && 0 != q.optInt("rate"))
			{
				JSONObject f = s.area(reviews.class).m_reviews.get(q.optString("token"));
				e = null == f ? null : put(put(put(event("rate", 1, f.optString("target")), "v", q.optInt("rate")), "fbt", f.optString("fbt")), "au", f.optString("ut"));
			}
			break;
		case "feedback":
			JSONObject f = s.area(reviews.class).m_reviews.get(r.optJSONObject("fbt").optString("fbt"));
			e = q.isNull("fbt") && null != f && 10 == f.optInt("type") ? put(event("fb", 5, f.optString("target")), "text", f.optString("cont")) : null;
			break;
		case "photo_sendopen":
			m_uploads.put(q.optString("id"), q);
			break;
		case "photo_sendclose":
			JSONObject o = m_uploads.remove(q.optString("id"));
			e = null != o && "good".equals(o.optString("t", "good")) ? event("photo", 3, gt(s, o.optString("token"), o.optBoolean("ean"))) : null;
			break;
		default:
			break;
		}
		if(null != e && !e.optString("gt").isEmpty())
		{
			put(put(put(e, "id", UUID.randomUUID().toString()), "ut", u.optString("ut")), "c", m_last = Math.max(now(s), m_last + 1));
			m_events.add(e);
			if(e.optInt("pt") > 0)
			{
				profile.count(u, e.optString("t"), e.optInt("pt"));
				put(r, "pt", e.optInt("pt"));
				s.area(people.class).put(u.optString("ut"), "history", e.optString("id"), row(s, e));
			}
			push(s, e);
		}
	}
	
	private static JSONObject event(String t, int pt, String gt)
	{
		return put(put(put(new JSONObject(), "t", t), "pt", pt), "gt", gt);
	}
	
	/** A product's gtoken, also when it is named by EAN. */
	private static String gt(GoodsServer s, String token, boolean ean)
	{
		JSONObject c = s.area(card.class).find(token, ean || token.matches("\\d{8,14}"), true);
		return null == c ? token : c.optString("gt");
	}
	
	private static JSONObject good(GoodsServer s, String gt)
	{
		card cd = s.area(card.class);
		JSONObject g = cd.m_cards.get(gt);
		String n = null == g ? "" : cd.name(g, card.lang(g, null, new JSONObject()));
		return put(put(put(new JSONObject(), "t", "good"), "id", gt), "n", null != g && (null == n || n.isEmpty()) ? g.optString("ean") : n);
	}
	
	private static JSONObject uStr(GoodsServer s, String ut)
	{
		JSONObject u = new JSONObject(), a = s.m_users.get(ut);
		for(String k : new String[]{"ut", "nn", "pt", "loc", "ptoken"})
		{
			put(u, k, null == a ? null : a.opt(k));
		}
		return u;
	}
	
	/** What a deed says, a placeholder standing for its product. */
	private static String text(JSONObject e)
	{
		switch(e.optString("t"))
		{
		case "scan":
			return "scanned \u00BF";
		case "fb":
			return "reviewed \u00BF: " + e.optString("text");
		case "photo":
			return "added a photo of \u00BF";
		default:
			return e.has("fbt") ? "rated a review of \u00BF" : e.optInt("v") > 0 ? "likes \u00BF" : "dislikes \u00BF";
		}
	}
	
	/** A deed as a history row: its author, the date and its text with the product's link. */
	private static JSONObject row(GoodsServer s, JSONObject e)
	{
		JSONObject c = put(new JSONObject(), "$date", e.optLong("c"));
		JSONObject fb = put(put(put(new JSONObject(), "cont", text(e)), "objs", new JSONArray().put(good(s, e.optString("gt")))), "c", c);
		return put(put(put(put(put(put(new JSONObject(), "id", e.optString("id")), "t", e.optString("t")), "pt", e.optInt("pt")), "u_str", uStr(s, e.optString("ut"))), "fb_str", fb), "c", c);
	}
	
	//====== feeds and charts
	JSONObject history(GoodsServer s, JSONObject q, JSONObject user)
	{
		String f = q.isNull("filter") ? "" : q.optString("filter"), me = user.optString("ut");
		if(f.matches("user_(today|yesterday|week|month|year)"))
		{
			return userChart(s, f.substring(5), q.optInt("offset"));
		}
		if(f.matches("good(rate|scan)_(week|month|year)"))
		{
			return goodsChart(s, f.startsWith("goodrate"), f.substring(9), q.optInt("offset"));
		}
		if("feedback".equals(f) && q.isNull("token"))
		{
			return latestReviews(s, q, user);
		}
		Predicate<JSONObject> p;
		String seen = null;
		if("photo".equals(f))
		{
			p = e -> "photo".equals(e.optString("t"));
		}
		else if(!f.isEmpty())
		{
			return null;
		}
		else if(!q.isNull("friendsevents"))
		{
			people pp = s.area(people.class);
			p = e -> people.FRIEND == pp.state(me, e.optString("ut"));
			seen = me + "/f";
		}
		else if(!q.isNull("linkedevents"))
		{
			p = linked(me);
			seen = me + "/l";
		}
		else
		{
			return null;
		}
		long before = q.optLong("bdate", -1);
		if(null != seen && before < 0)
		{
			m_seen.put(seen, now(s));
		}
		List<JSONObject> rows = new ArrayList<>();
		for(int i = m_events.size() - 1; i >= 0; i--)
		{
			JSONObject e = m_events.get(i);
			if(e.optInt("pt") > 0 && p.test(e) && (before < 0 || e.optLong("c") < before))
			{
				rows.add(row(s, e));
			}
		}
		return page(rows);
	}
	
	private static JSONObject page(List<JSONObject> rows)
	{
		return put(put(reply("ok"), "history", new JSONArray(rows.subList(0, Math.min(PAGE, rows.size())))), "moredata", rows.size() > PAGE);
	}
	
	/** Others' deeds on the products the user reviewed or photographed, and rates of the user's reviews. */
	private Predicate<JSONObject> linked(String me)
	{
		List<String> mine = new ArrayList<>();
		for(JSONObject e : m_events)
		{
			if(me.equals(e.optString("ut")) && ("fb".equals(e.optString("t")) || "photo".equals(e.optString("t"))))
			{
				mine.add(e.optString("gt"));
			}
		}
		return e -> !me.equals(e.optString("ut")) && (me.equals(e.optString("au")) || !e.has("au") && !"scan".equals(e.optString("t")) && mine.contains(e.optString("gt")));
	}
	
	/** The newest reviews of products, each led by its product's link. */
	JSONObject latestReviews(GoodsServer s, JSONObject q, JSONObject user)
	{
		long before = q.optLong("bdate", -1);
		List<JSONObject> rows = new ArrayList<>();
		for(JSONObject f : s.area(reviews.class).m_reviews.values())
		{
			if(10 == f.optInt("type") && !f.optBoolean("d") && (before < 0 || f.optLong("c") < before))
			{
				JSONObject r = s.area(reviews.class).row(f, user), fb = r.optJSONObject("fb_str");
				JSONArray objs = new JSONArray().put(good(s, f.optString("target")));
				for(int i = 0; i < f.optJSONArray("objs").length(); i++)
				{
					objs.put(f.optJSONArray("objs").opt(i));
				}
				put(put(fb, "cont", "\u00BF: " + f.optString("cont")), "objs", objs);
				rows.add(0, put(r, "c", fb.opt("c")));
			}
		}
		return page(rows);
	}
	
	/** The start of a period and its end (now, but yesterday ends where today starts). */
	static long[] period(GoodsServer s, String p)
	{
		long now = now(s);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis();
		switch(p)
		{
		case "today":
			return new long[]{today, now + 1};
		case "yesterday":
			return new long[]{today - DAY, today};
		case "week":
			return new long[]{now - 7 * DAY, now + 1};
		case "month":
			return new long[]{now - 30 * DAY, now + 1};
		default:
			return new long[]{now - 365 * DAY, now + 1};
		}
	}
	
	/** Users by the points their deeds earned in the period, 60 a page. */
	synchronized JSONObject userChart(GoodsServer s, String period, int offset)
	{
		long[] w = period(s, period);
		Map<String, Integer> pts = new LinkedHashMap<>();
		for(JSONObject e : m_events)
		{
			if(e.optLong("c") >= w[0] && e.optLong("c") < w[1])
			{
				pts.merge(e.optString("ut"), e.optInt("pt"), Integer::sum);
			}
		}
		List<JSONObject> rows = new ArrayList<>();
		for(Map.Entry<String, Integer> p : pts.entrySet())
		{
			JSONObject u = s.m_users.get(p.getKey());
			if(p.getValue() > 0 && null != u)
			{
				JSONObject us = put(put(put(new JSONObject(), "ut", p.getKey()), "nn", u.optString("nn")), "ptoken", u.opt("ptoken"));
				rows.add(put(put(new JSONObject(), "u_str", us), "pt", p.getValue()));
			}
		}
		return chart(rows, offset);
	}
	
	/** Products by their rating (the last vote of each user in the period) or by the scans in it. */
	synchronized JSONObject goodsChart(GoodsServer s, boolean rate, String period, int offset)
	{
		long[] w = period(s, period);
		Map<String, Map<String, Integer>> votes = new LinkedHashMap<>();
		for(JSONObject e : m_events)
		{
			if(e.optLong("c") >= w[0] && e.optLong("c") < w[1] && !e.has("fbt") && e.optString("t").equals(rate ? "rate" : "scan"))
			{
				Map<String, Integer> v = votes.computeIfAbsent(e.optString("gt"), k -> new HashMap<>());
				v.put(rate ? e.optString("ut") : e.optString("id"), rate ? e.optInt("v") : 1);
			}
		}
		List<JSONObject> rows = new ArrayList<>();
		for(Map.Entry<String, Map<String, Integer>> g : votes.entrySet())
		{
			int pt = g.getValue().values().stream().mapToInt(Integer::intValue).sum();
			JSONObject c = s.area(card.class).m_cards.get(g.getKey());
			if(pt > 0 && null != c)
			{
				JSONObject gs = put(s.area(card.class).gStr(c, null), "n", good(s, g.getKey()).optString("n"));
				rows.add(put(put(new JSONObject(), "g_str", gs), "pt", pt));
			}
		}
		return chart(rows, offset);
	}
	
	private static JSONObject chart(List<JSONObject> rows, int offset)
	{
		rows.sort((a, b) -> b.optInt("pt") - a.optInt("pt"));
		int from = Math.min(Math.max(0, offset), rows.size()), to = Math.min(rows.size(), from + CHART);
		return put(put(reply("ok"), "history", new JSONArray(rows.subList(from, to))), "moredata", to < rows.size());
	}
	
	//====== notification settings and pushes
	/** The user's notification settings: every kind notified, e-mail invites on, pushes at once, unless the user chose otherwise. */
	JSONObject notif(JSONObject u)
	{
		JSONObject n = new JSONObject(), own = u.optJSONObject("notifications");
		for(String t : TARGETS)
		{
			put(n, t, 1);
		}
		put(n, "push_freq", 0);
		for(String k : null == own ? new ArrayList<String>() : own.keySet())
		{
			put(n, k, own.opt(k));
		}
		return n;
	}
	
	/** What the user is told of one friend's deeds: the friends_ settings, unless set for this friend. */
	JSONObject notifFriend(JSONObject u, String friend)
	{
		JSONObject n = new JSONObject(), all = notif(u), own = u.optJSONObject("notif_friends");
		for(String t : all.keySet())
		{
			put(n, t, t.startsWith("friends_") ? all.opt(t) : null);
		}
		JSONObject f = null == own ? null : own.optJSONObject(friend);
		for(String k : null == f ? new ArrayList<String>() : f.keySet())
		{
			put(n, k, f.opt(k));
		}
		return n;
	}
	
	/** Own settings (kinds 0-2, invite_email 0/1, push_freq 0, 1 or 24 hours), or a friend's kinds (friends_ only, for a friend). */
	JSONObject setNotif(GoodsServer s, JSONObject u, JSONObject q)
	{
		JSONObject n = q.optJSONObject("notifications");
		String friend = q.isNull("utoken") ? null : q.optString("utoken");
		if(null == n || null != friend && people.FRIEND != s.area(people.class).state(u.optString("ut"), friend))
		{
			return reply("error");
		}
		List<String> targets = java.util.Arrays.asList(TARGETS);
		for(String k : n.keySet())
		{
			int v = n.optInt(k, -1);
			boolean ok = "push_freq".equals(k) ? null == friend && (0 == v || 1 == v || 24 == v) : "invite_email".equals(k) ? null == friend && (0 == v || 1 == v)
					: targets.contains(k) && v >= 0 && v <= 2 && (null == friend || k.startsWith("friends_"));
			if(!ok)
			{
				return reply("error");
			}
		}
		if(null == u.optJSONObject("notifications"))
		{
			put(u, "notifications", new JSONObject());
		}
		if(null == u.optJSONObject("notif_friends"))
		{
			put(u, "notif_friends", new JSONObject());
		}
		JSONObject to = null == friend ? u.optJSONObject("notifications") : u.optJSONObject("notif_friends").optJSONObject(friend);
		if(null == to)
		{
			put(u.optJSONObject("notif_friends"), friend, to = new JSONObject());
		}
		for(String k : n.keySet())
		{
			put(to, k, n.opt(k));
		}
		return reply("ok");
	}
	
	/** A device's push id belongs to the account signed in on it last. */
	synchronized JSONObject regid(JSONObject u, String id)
	{
		if(id.trim().isEmpty())
		{
			return reply("error");
		}
		m_regids.put(id, u.optString("ut"));
		put(u, "regid", id);
		return reply("ok");
	}
	
	/** Tells the friends of a deed's author and, of others' deeds, the users it touches, as their settings ask. */
	private void push(GoodsServer s, JSONObject e)
	{
		people pp = s.area(people.class);
		String by = e.optString("ut"), kind = e.optString("t");
		Predicate<JSONObject> linked;
		for(JSONObject u : s.m_users.values())
		{
			String ut = u.optString("ut");
			if(ut.equals(by))
			{
				continue;
			}
			linked = linked(ut);
			int v = people.FRIEND == pp.state(ut, by) ? notifFriend(u, by).optInt("friends_" + kind) : 0;
			v = Math.max(v, linked.test(e) ? notif(u).optInt(e.has("au") || "rate".equals(kind) ? "linked_rate" : "linked_fb") : 0);
			if(v > 0)
			{
				String msg = s.m_users.get(by).optString("nn") + " " + text(e).replace("\u00BF", good(s, e.optString("gt")).optString("n"));
				JSONObject p = put(put(put(new JSONObject(), "message", msg), "uri", "kginternal://gi/" + e.optString("gt")), "c", e.optLong("c"));
				m_pushes.computeIfAbsent(ut, k -> new ArrayList<>()).add(p);
			}
		}
	}
	
	/**
	 * The push service's fetch for a device (path /recv?to=regid): the waiting messages of its
	 * account, each on its own when pushes go at once; with a frequency of 1 or 24 hours, one
	 * message counting them once that time has passed since the first of them.
	 */
	@Override public synchronized String http(GoodsServer s, String method, String host, String path, String body)
	{
		if(!PUSH_HOST.equals(host) || !path.startsWith("/recv?to="))
		{
			return null;
		}
		String ut = m_regids.get(path.substring(9));
		List<JSONObject> l = null == ut ? null : m_pushes.get(ut);
		JSONArray a = new JSONArray();
		if(null == l || l.isEmpty())
		{
			return a.toString();
		}
		long freq = notif(s.m_users.get(ut)).optInt("push_freq") * HOUR, now = now(s);
		if(0 == freq)
		{
			for(JSONObject p : l)
			{
				a.put(put(put(new JSONObject(), "message", p.optString("message")), "uri", p.optString("uri")));
			}
		}
		else if(now - l.get(0).optLong("c") >= freq)
		{
			JSONObject p = l.get(l.size() - 1);
			a.put(put(put(put(new JSONObject(), "message", p.optString("message")), "uri", p.optString("uri")), "count", String.valueOf(l.size())));
		}
		else
		{
			return a.toString();
		}
		l.clear();
		return a.toString();
	}
	
	/** Badges of the own profile (a copy of those given): f new deeds of friends, l new related deeds, since the user read them, added. */
	synchronized JSONObject badges(GoodsServer s, JSONObject u, JSONObject b)
	{
		String me = u.optString("ut");
		Predicate<JSONObject> linked = linked(me);
		people pp = s.area(people.class);
		int f = 0, l = 0;
		for(JSONObject e : m_events)
		{
			f += e.optInt("pt") > 0 && e.optLong("c") > m_seen.getOrDefault(me + "/f", 0L) && people.FRIEND == pp.state(me, e.optString("ut")) ? 1 : 0;
			l += e.optInt("pt") > 0 && e.optLong("c") > m_seen.getOrDefault(me + "/l", 0L) && linked.test(e) ? 1 : 0;
		}
		JSONObject r = new JSONObject();
		for(String k : b.keySet())
		{
			put(r, k, b.opt(k));
		}
		return put(put(r, "f", b.optInt("f") + f), "l", b.optInt("l") + l);
	}
}
