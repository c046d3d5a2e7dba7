// Stands in for the app's server: public profiles, friends and invitations.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relations between accounts (friends, and requests sent or received), ratings of profiles and
 * each user's items (priced purchases, history). An account's public fields are read from the
 * core's m_users: nn, pt, loc, desc, ptoken, email; its private block and privacy levels (0 all,
 * 3 friends, 9 nobody) from the profile area, its favourites and wishes from the card area.
 */
class people implements area
{
	static final int FRIEND = 3, SENT = 1, GOT = 2;
	static final String[] NETS = {"FB", "facebook", "VK", "vk", "GOOGLE", "gplus", "TWITTER", "twitter", "FQ", "fq"};
	
	/** ut -> other ut -> {state, date}. */
	final Map<String, Map<String, long[]>> m_rel = new HashMap<>();
	/** ut -> voter ut -> 1 or -1. */
	final Map<String, Map<String, Integer>> m_rates = new HashMap<>();
	/** "ut/userprice|history" -> id -> item, newest last. */
	final Map<String, LinkedHashMap<String, JSONObject>> m_items = new HashMap<>();
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		String me = user.optString("ut");
		JSONObject other = s.m_users.get(q.optString(q.has("utoken") ? "utoken" : "token"));
		switch(action)
		{
		case "profile_get":
			// The own profile is the profile area's; its friends part is held here.
			JSONObject r = s.area(profile.class).handle(s, action, q, user);
			r = null == r ? GoodsServer.put(GoodsServer.reply("ok"), "common", common(user, null)) : r;
			JSONObject b = r.optJSONObject("badges");
			GoodsServer.put(r, "badges", null == b ? b = new JSONObject() : b);
			GoodsServer.put(b, "r", count(me, GOT));
			GoodsServer.put(b, "fc", count(me, FRIEND));
			GoodsServer.put(b, "slc", s.area(social.class).unseen(me));
			return GoodsServer.put(r, "relations", GoodsServer.put(new JSONObject(), "count", count(me, FRIEND)));
		case "pubprofile_get":
			return null == other ? GoodsServer.reply("error") : q.toString().contains("purch_shops") ? shops(other, q.optInt("offset")) : pub(s, user, other);
		case "change_relation":
			return null == other || other == user ? GoodsServer.reply("error") : change(user, other, 0 != q.optInt("relation"));
		case "rate":
			if(!"PUBPROFILE".equals(q.optString("type")))
			{
				return null;
			}
			if(null == other)
			{
				return GoodsServer.reply("error");
			}
			Map<String, Integer> m = m_rates.computeIfAbsent(other.optString("ut"), k -> new HashMap<>());
			m.put(me, q.optInt("rate"));
			return GoodsServer.put(GoodsServer.reply("ok"), "rate", rate(other, me));
		case "history_get":
			return history(s, user, q);
		case "find_relation":
			String name = q.optString("q").trim().toLowerCase();
			return name.length() < 2 ? GoodsServer.reply("error") : users(s, user, q.optInt("offset"), u -> u.optString("nn").toLowerCase().contains(name), null);
		case "suggest_friends":
			return users(s, user, q.optInt("offset"), u -> FRIEND != state(me, u.optString("ut")), null);
		default:
			return null;
		}
	}
	
	/** A user's item made by another area: userprice (with k_str, the shop) or history; a null item drops it. */
	synchronized void put(String ut, String kind, String id, JSONObject item)
	{
		LinkedHashMap<String, JSONObject> m = m_items.computeIfAbsent(ut + "/" + kind, k -> new LinkedHashMap<>());
		m.remove(id);
		if(null != item)
		{
			m.put(id, GoodsServer.put(GoodsServer.put(item, "id", id), "c", date(item.has("c") ? item.optJSONObject("c").optLong("$date") : System.currentTimeMillis())));
		}
	}
	
	/** PRICE_SET as the photos area answered it: a price the user reported is a purchase at that shop. */
	JSONObject bought(GoodsServer s, JSONObject user, JSONObject q, JSONObject r)
	{
		photos ph = s.area(photos.class);
		String gt = q.optString("gtoken");
		JSONObject c = s.area(card.class).find(gt, false, false);
		for(JSONObject e : "ok".equals(r.optString("errorcode")) ? ph.m_prices.get(gt).values() : new ArrayList<JSONObject>())
		{
			JSONObject k = ph.m_shops.get(e.optJSONObject("k_str").optString("ut")), pr = e.optJSONObject("pr");
			if(e.optString("pr_id").equals(r.optString("pr_id")))
			{
				JSONArray objs = new JSONArray().put(new JSONObject(Map.of("t", "good", "id", gt, "n", null == c ? "" : s.area(card.class).gStr(c, user.optString("lang")).optString("n", c.optString("ean")))));
				JSONObject fb = new JSONObject(Map.of("cont", "\u00BF: " + pr.opt("c") + " " + pr.optString("v") + ", \u00BF", "objs", objs.put(new JSONObject(Map.of("t", "shops", "id", k.optString("ut"), "n", k.optString("nn"))))));
				JSONObject ks = new JSONObject(Map.of("ut", k.optString("ut"), "nn", k.optString("nn"), "addr", k.optString("addr")));
				put(user.optString("ut"), "userprice", e.optString("pr_id"), new JSONObject(Map.of("u_str", ustr(user), "k_str", ks, "fb_str", fb)));
			}
		}
		return r;
	}
	
	List<JSONObject> items(String ut, String kind)
	{
		List<JSONObject> l = new ArrayList<>(m_items.getOrDefault(ut + "/" + kind, new LinkedHashMap<>()).values());
		java.util.Collections.reverse(l);
		return l;
	}
	
	int state(String a, String b)
	{
		long[] v = m_rel.getOrDefault(a, new HashMap<>()).get(b);
		return null == v ? 0 : (int) v[0];
	}
	
	int count(String ut, int state)
	{
		int n = 0;
		for(long[] v : m_rel.getOrDefault(ut, new HashMap<>()).values())
		{
			n += state == v[0] ? 1 : 0;
		}
		return n;
	}
	
	private void set(String a, String b, int ab, int ba)
	{
		long now = System.currentTimeMillis();
		if(0 == ab)
		{
			m_rel.getOrDefault(a, new HashMap<>()).remove(b);
			m_rel.getOrDefault(b, new HashMap<>()).remove(a);
			return;
		}
		m_rel.computeIfAbsent(a, k -> new HashMap<>()).put(b, new long[]{ab, now});
		m_rel.computeIfAbsent(b, k -> new HashMap<>()).put(a, new long[]{ba, now});
	}
	
	/**
	 * Asking (make) sends a request, or accepts the other's one; cancelling ends a friendship,
	 * withdraws the own request or rejects the other's. A friendship made goes into both histories.
	 */
	JSONObject change(JSONObject user, JSONObject other, boolean make)
	{
		String a = user.optString("ut"), b = other.optString("ut");
		int st = state(a, b);
		if(!make)
		{
			set(a, b, 0, 0);
		}
		else if(GOT == st)
		{
			set(a, b, FRIEND, FRIEND);
			befriended(user, other);
			befriended(other, user);
		}
		else if(0 == st)
		{
			set(a, b, SENT, GOT);
		}
		return GoodsServer.put(GoodsServer.reply("ok"), "relations", relations(a, b));
	}
	
	private void befriended(JSONObject u, JSONObject friend)
	{
		JSONObject o = GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "t", "user"), "id", friend.optString("ut")), "n", friend.optString("nn"));
		JSONObject fb = GoodsServer.put(GoodsServer.put(new JSONObject(), "cont", "+ \u00BF"), "objs", new JSONArray().put(o));
		put(u.optString("ut"), "history", UUID.randomUUID().toString(), GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "t", "friend"), "u_str", ustr(u)), "fb_str", fb));
	}
	
	JSONObject relations(String a, String b)
	{
		int st = state(a, b);
		JSONObject r = GoodsServer.put(new JSONObject(), "relation", FRIEND == st ? 3 : 0);
		return GoodsServer.put(GoodsServer.put(r, "pending_request", SENT == st ? 3 : 0), "pending_accept", GOT == st ? 3 : 0);
	}
	
	JSONObject rate(JSONObject u, String voter)
	{
		int p = 0, m = 0;
		Map<String, Integer> votes = m_rates.getOrDefault(u.optString("ut"), new HashMap<>());
		for(int v : votes.values())
		{
			p += v > 0 ? 1 : 0;
			m += v < 0 ? 1 : 0;
		}
		return GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "cnt_p", p), "cnt_m", m), "self", votes.getOrDefault(voter, 0));
	}
	
	static JSONObject date(long ms)
	{
		return GoodsServer.put(new JSONObject(), "$date", ms);
	}
	
	JSONObject ustr(JSONObject u)
	{
		JSONObject r = new JSONObject();
		for(String k : new String[]{"ut", "nn", "loc", "ptoken"})
		{
			GoodsServer.put(r, k, u.opt(k));
		}
		return GoodsServer.put(GoodsServer.put(r, "pt", u.optInt("pt")), "rate", rate(u, null));
	}
	
	/** Whether the asker sees a part that the owner's privacy level for it guards. */
	boolean open(GoodsServer s, JSONObject owner, String asker, String part)
	{
		String ut = owner.optString("ut");
		int level = s.area(profile.class).privacy(s, ut, part);
		return ut.equals(asker) || 0 == level || 3 == level && FRIEND == state(ut, asker);
	}
	
	JSONObject common(JSONObject u, String asker)
	{
		JSONObject c = new JSONObject();
		for(String k : new String[]{"ut", "cur", "lang", "price_exp", "loc", "desc", "ptoken"})
		{
			GoodsServer.put(c, k, u.opt(k));
		}
		GoodsServer.put(GoodsServer.put(c, "nickname", u.optString("nn")), "pt", u.optInt("pt"));
		return null == asker ? c : GoodsServer.put(c, "relations", relations(asker, u.optString("ut")));
	}
	
	JSONObject pub(GoodsServer s, JSONObject user, JSONObject u)
	{
		String me = user.optString("ut"), ut = u.optString("ut");
		JSONObject r = GoodsServer.put(GoodsServer.reply("ok"), "common", common(u, me));
		JSONObject c = r.optJSONObject("common");
		String[][] parts = {{"favor_avail", "favor"}, {"want_avail", "favor"}, {"friends_avail", "friends"}, {"history_avail", "scan"}, {"pur_avail", "pur"}, {"photo_avail", "photo"}};
		for(String[] p : parts)
		{
			GoodsServer.put(c, p[0], open(s, u, me, p[1]));
		}
		GoodsServer.put(r, "rate", rate(u, me));
		GoodsServer.put(r, "relations", GoodsServer.put(new JSONObject(), "count", c.optBoolean("friends_avail") ? count(ut, FRIEND) : 0));
		for(String k : new String[]{"want", "favor"})
		{
			int n = 0;
			for(JSONObject g : c.optBoolean(k + "_avail") ? s.area(card.class).m_cards.values() : new ArrayList<JSONObject>())
			{
				n += g.optJSONObject(k).has(ut) ? 1 : 0;
			}
			GoodsServer.put(r, k, GoodsServer.put(new JSONObject(), "count", n));
		}
		GoodsServer.put(c, "ptoken", c.optBoolean("photo_avail") ? c.opt("ptoken") : null);
		if(open(s, u, me, "private"))
		{
			GoodsServer.put(r, "private", s.area(profile.class).get(s, u, new JSONArray().put("private")).opt("private"));
		}
		if(open(s, u, me, "contacts"))
		{
			JSONObject k = GoodsServer.put(new JSONObject(), "email", u.opt("email"));
			for(Map.Entry<String, String> e : s.m_socials.entrySet())
			{
				for(int i = 0; ut.equals(e.getValue()) && i < NETS.length; i += 2)
				{
					if(e.getKey().startsWith(NETS[i] + ":"))
					{
						GoodsServer.put(k, NETS[i + 1], e.getKey().substring(NETS[i].length() + 1));
					}
				}
			}
			GoodsServer.put(r, "contacts", k);
		}
		// The short stats count the user's history by kind of deed (scan, rate, fb, photo, price, attr).
		JSONObject st = new JSONObject();
		for(JSONObject h : items(ut, "history"))
		{
			String t = h.optString("t");
			GoodsServer.put(st, t + "_cnt", st.optInt(t + "_cnt") + 1);
			GoodsServer.put(st, t + "_pt", st.optInt(t + "_pt") + h.optInt("pt"));
		}
		return GoodsServer.put(r, "stats_short", st);
	}
	
	/** The shops of a user's priced purchases, newest first, 25 a page. */
	JSONObject shops(JSONObject u, int offset)
	{
		Map<String, JSONObject> shops = new LinkedHashMap<>();
		for(JSONObject p : items(u.optString("ut"), "userprice"))
		{
			JSONObject k = p.optJSONObject("k_str");
			if(null != k)
			{
				shops.putIfAbsent(k.optString("ut"), k);
			}
		}
		List<JSONObject> l = new ArrayList<>(shops.values());
		JSONArray a = new JSONArray();
		for(int i = offset; i < l.size() && i < offset + 25; i++)
		{
			a.put(l.get(i));
		}
		return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "purch_shops", a), "purch_shops_moredata", offset + 25 < l.size());
	}
	
	/**
	 * Friends (relations, pubrelations) and priced purchases page by the date of the last row
	 * (bdate, -1 first); requests by offset; a user's own history is asked with a utoken and no
	 * filter. Other filters are other areas'.
	 */
	JSONObject history(GoodsServer s, JSONObject user, JSONObject q)
	{
		String me = user.optString("ut"), f = q.isNull("filter") ? "" : q.optString("filter"), ut = q.isNull("utoken") ? me : q.optString("utoken");
		JSONObject owner = s.m_users.get(ut);
		List<JSONObject> l = new ArrayList<>();
		int page = 25, offset = q.optInt("offset");
		long bdate = q.optLong("bdate", -1);
		switch(f)
		{
		case "relations":
		case "pubrelations":
		case "requests":
			boolean req = "requests".equals(f);
			ut = req ? me : ut;
			if(null == owner || !req && !open(s, owner, me, "friends"))
			{
				break;
			}
			List<Map.Entry<String, long[]>> rel = new ArrayList<>(m_rel.getOrDefault(ut, new HashMap<>()).entrySet());
			rel.sort((x, y) -> Long.compare(y.getValue()[1], x.getValue()[1]));
			for(Map.Entry<String, long[]> e : rel)
			{
				if((req ? GOT : FRIEND) == e.getValue()[0])
				{
					l.add(GoodsServer.put(GoodsServer.put(new JSONObject(), "u2_str", ustr(s.m_users.get(e.getKey()))), "c", date(e.getValue()[1])));
				}
			}
			page = req ? 30 : page;
			break;
		case "userprice":
			if(null != owner && open(s, owner, me, "pur"))
			{
				l = items(ut, f);
			}
			break;
		case "":
			if(q.isNull("utoken") || !q.isNull("friendsevents") || !q.isNull("linkedevents") || !q.isNull("search") || !q.isNull("regs"))
			{
				return null;
			}
			if(null != owner && open(s, owner, me, "scan"))
			{
				l = items(ut, "history");
			}
			break;
		default:
			return null;
		}
		boolean byDate = q.isNull("offset");
		JSONArray a = new JSONArray();
		int n = 0;
		for(JSONObject o : l)
		{
			long c = o.optJSONObject("c").optLong("$date");
			if(byDate ? bdate <= 0 || c < bdate : n >= offset)
			{
				if(a.length() == page)
				{
					return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "history", a), "moredata", true);
				}
				a.put(o);
			}
			n++;
		}
		return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "history", a), "moredata", false);
	}
	
	String byPhone(GoodsServer s, String phone)
	{
		String digits = phone.replaceAll("\\D", "");
		for(JSONObject u : s.m_users.values())
		{
			if(!digits.isEmpty() && digits.equals(u.optString("phone").replaceAll("\\D", "")))
			{
				return u.optString("ut");
			}
		}
		return null;
	}
	
	/**
	 * Other users that pass the test, 60 a page, those with more friends in common with the asker
	 * first; "rels" is that number, "type" how the contacts upload found them.
	 */
	JSONObject users(GoodsServer s, JSONObject user, int offset, java.util.function.Predicate<JSONObject> test, Map<String, String> type)
	{
		String me = user.optString("ut");
		List<JSONObject> l = new ArrayList<>();
		for(JSONObject u : s.m_users.values())
		{
			String ut = u.optString("ut");
			if(!me.equals(ut) && test.test(u))
			{
				int common = 0;
				for(Map.Entry<String, long[]> e : m_rel.getOrDefault(ut, new HashMap<>()).entrySet())
				{
					common += FRIEND == e.getValue()[0] && FRIEND == state(me, e.getKey()) ? 1 : 0;
				}
				JSONObject o = GoodsServer.put(GoodsServer.put(new JSONObject(), "u_str", ustr(u)), "relations", relations(me, ut));
				l.add(GoodsServer.put(GoodsServer.put(o, "rels", common), "type", null == type ? null : type.get(ut)));
			}
		}
		l.sort((x, y) -> y.optInt("rels") - x.optInt("rels") != 0 ? y.optInt("rels") - x.optInt("rels") : x.optJSONObject("u_str").optString("nn").compareTo(y.optJSONObject("u_str").optString("nn")));
		JSONArray a = new JSONArray();
		for(int i = offset; i < l.size() && i < offset + 60; i++)
		{
			a.put(l.get(i));
		}
		return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "users", a), "moredata", offset + 60 < l.size());
	}
}
