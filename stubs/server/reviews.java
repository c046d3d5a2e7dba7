// Stands in for the app's server: reviews and search.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class reviews implements area
{
	static final int PAGE = 20;
	/** fbt -> review {fbt, target, type, ut, cont, objs, c (ms), rates {ut: 1|-1}, d, complaints [{ut, reason}]}, oldest first. */
	final Map<String, JSONObject> m_reviews = new LinkedHashMap<>();
	private long m_last = 0;
	private GoodsServer m_s;
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		m_s = s;
		switch(action)
		{
		case "feedback":
			return write(s, q, user);
		case "fb_remove":
			return remove(q, user);
		case "history_get":
			return "feedback".equals(q.optString("filter")) && !q.isNull("token") ? history(s, q, user) : null;
		case "rate":
			return "FB".equals(q.optString("type")) ? rate(q, user) : null;
		case "complain":
			return "FB".equals(q.optString("type")) ? complain(q, user) : null;
		case "search_good":
			return searchGood(s, q);
		case "good_blocks":
			GoodsServer.put(q, "feedback", feedback(s, q.optJSONObject("header").optString("gtoken"), user));
			return null;
		default:
			return null;
		}
	}
	
	/** A product's reviews are kept under its gtoken, also when written by EAN. */
	private static String target(GoodsServer s, String token, boolean ean)
	{
		JSONObject c = ean || token.matches("\\d{8,14}") ? s.area(card.class).find(token, true, true) : null;
		return null == c ? token : c.optString("gt");
	}
	
	private List<JSONObject> of(String target)
	{
		List<JSONObject> l = new ArrayList<>();
		for(JSONObject f : m_reviews.values())
		{
			if(target.equals(f.optString("target")) && !f.optBoolean("d"))
			{
				l.add(0, f);
			}
		}
		return l;
	}
	
	/** Reviews of a product, shop or brand that are not deleted. */
	int count(String target)
	{
		return of(target).size();
	}
	
	private static int cnt(JSONObject f, int v)
	{
		int n = 0;
		for(String k : f.optJSONObject("rates").keySet())
		{
			n += v == f.optJSONObject("rates").optInt(k) ? 1 : 0;
		}
		return n;
	}
	
	/** A review as fb_str, rated as the user sees it. */
	private static JSONObject fbStr(JSONObject f, JSONObject user)
	{
		JSONObject r = GoodsServer.put(GoodsServer.put(new JSONObject(), "cnt_p", cnt(f, 1)), "cnt_m", cnt(f, -1));
		GoodsServer.put(r, "self", f.optJSONObject("rates").optInt(user.optString("ut")));
		JSONObject o = GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "fbt", f.optString("fbt")), "mainrate", 0), "rate", r);
		GoodsServer.put(o, "c", GoodsServer.put(new JSONObject(), "$date", f.optLong("c")));
		return GoodsServer.put(GoodsServer.put(o, "cont", f.optString("cont")), "objs", f.optJSONArray("objs"));
	}
	
	/** A review as a history row: author, fb_str, deleted and whether the user may change it. */
	JSONObject row(JSONObject f, JSONObject user)
	{
		JSONObject o = GoodsServer.put(GoodsServer.put(new JSONObject(), "u_str", uStr(f)), "fb_str", fbStr(f, user));
		return GoodsServer.put(GoodsServer.put(o, "d", f.optBoolean("d")), "mod", user.optString("ut").equals(f.optString("ut")));
	}
	
	/** The review block of a card, shop or brand: count, the user's newest and the best rated review. */
	JSONObject feedback(GoodsServer s, String target, JSONObject user)
	{
		m_s = s;
		JSONObject r = GoodsServer.put(new JSONObject(), "fb_cnt", count(target));
		JSONObject top = null;
		for(JSONObject f : of(target))
		{
			if(user.optString("ut").equals(f.optString("ut")) && !r.has("myfb"))
			{
				GoodsServer.put(r, "myfb", row(f, user));
			}
			top = null != top && cnt(top, 1) - cnt(top, -1) >= cnt(f, 1) - cnt(f, -1) ? top : f;
		}
		return null == top ? r : GoodsServer.put(r, "topfb", row(top, user));
	}
	
	JSONObject write(GoodsServer s, JSONObject q, JSONObject user)
	{
		JSONArray objs = null == q.optJSONArray("objs") ? new JSONArray() : q.optJSONArray("objs");
		if(q.optString("cont").trim().isEmpty() && 0 == objs.length())
		{
			return GoodsServer.reply("error");
		}
		JSONObject f = m_reviews.get(q.optString("fbt"));
		if(!q.isNull("fbt") && (null == f || f.optBoolean("d") || !user.optString("ut").equals(f.optString("ut"))))
		{
			return GoodsServer.reply("error");
		}
		if(null == f)
		{
			f = GoodsServer.put(GoodsServer.put(new JSONObject(), "fbt", UUID.randomUUID().toString()), "ut", user.optString("ut"));
			GoodsServer.put(f, "rates", new JSONObject());
			GoodsServer.put(GoodsServer.put(f, "target", target(s, q.optString("token"), q.optBoolean("ean"))), "type", q.optInt("type", 10));
			GoodsServer.put(f, "c", m_last = Math.max(System.currentTimeMillis(), m_last + 1));
			m_reviews.put(f.optString("fbt"), f);
		}
		GoodsServer.put(GoodsServer.put(f, "cont", q.optString("cont")), "objs", objs);
		JSONObject fbt = GoodsServer.put(GoodsServer.put(fbStr(f, user), "u_str", uStr(f)), "d", false);
		return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "fbt", fbt), "feedback", feedback(s, f.optString("target"), user));
	}
	
	/** The author as the account is now. */
	private JSONObject uStr(JSONObject f)
	{
		JSONObject u = new JSONObject(), a = m_s.m_users.get(f.optString("ut"));
		for(String k : new String[]{"ut", "nn", "pt", "loc", "ptoken"})
		{
			GoodsServer.put(u, k, null == a ? null : a.opt(k));
		}
		return u;
	}
	
	JSONObject remove(JSONObject q, JSONObject user)
	{
		JSONObject f = m_reviews.get(q.optString("token"));
		if(null == f || f.optBoolean("d") || !user.optString("ut").equals(f.optString("ut")))
		{
			return GoodsServer.reply("error");
		}
		GoodsServer.put(f, "d", true);
		return GoodsServer.reply("ok");
	}
	
	/** Newest first; a page after the first starts below the date of the last row shown. */
	JSONObject history(GoodsServer s, JSONObject q, JSONObject user)
	{
		long before = q.optLong("bdate", -1);
		JSONArray a = new JSONArray();
		boolean more = false;
		for(JSONObject f : of(target(s, q.optString("token"), false)))
		{
			if(before < 0 || f.optLong("c") < before)
			{
				if(a.length() == PAGE)
				{
					more = true;
					break;
				}
				a.put(row(f, user));
			}
		}
		return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "history", a), "moredata", more);
	}
	
	JSONObject rate(JSONObject q, JSONObject user)
	{
		JSONObject f = m_reviews.get(q.optString("token"));
		int v = q.optInt("rate");
		if(null == f || f.optBoolean("d") || Math.abs(v) > 1)
		{
			return GoodsServer.reply("error");
		}
		if(0 == v)
		{
			f.optJSONObject("rates").remove(user.optString("ut"));
		}
		else
		{
			GoodsServer.put(f.optJSONObject("rates"), user.optString("ut"), v);
		}
		return GoodsServer.put(GoodsServer.reply("ok"), "rate", fbStr(f, user).optJSONObject("rate"));
	}
	
	JSONObject complain(JSONObject q, JSONObject user)
	{
		JSONObject f = m_reviews.get(q.optString("id"));
		if(null == f)
		{
			return GoodsServer.reply("error");
		}
		JSONObject c = GoodsServer.put(GoodsServer.put(new JSONObject(), "ut", user.optString("ut")), "reason", q.optString("reason"));
		GoodsServer.put(f, "complaints", (f.has("complaints") ? f.optJSONArray("complaints") : new JSONArray()).put(c));
		return GoodsServer.reply("ok");
	}
	
	/** Products whose name or EAN holds the query, by name, paged by count and offset; none found gives no g_str. */
	JSONObject searchGood(GoodsServer s, JSONObject q)
	{
		String str = q.optString("q").trim().toLowerCase(Locale.ROOT);
		List<JSONObject> l = new ArrayList<>();
		card cards = s.area(card.class);
		for(JSONObject c : cards.m_cards.values())
		{
			JSONObject g = cards.gStr(c, q.optString("lang"));
			if(str.length() > 1 && (g.optString("n").toLowerCase(Locale.ROOT).contains(str) || c.optString("ean").contains(str)))
			{
				l.add(GoodsServer.put(g, "ean", c.optString("ean")));
			}
		}
		l.sort((a, b) -> name(a).compareToIgnoreCase(name(b)));
		int from = Math.max(0, q.optInt("offset")), to = Math.min(l.size(), from + Math.max(1, q.optInt("limit", 25)));
		JSONObject r = GoodsServer.put(GoodsServer.reply("ok"), "moredata", to < l.size());
		if(from >= to)
		{
			return r;
		}
		JSONArray a = new JSONArray();
		for(JSONObject g : l.subList(from, to))
		{
			GoodsServer.put(g, "n", name(g)).remove("ean");
			a.put(GoodsServer.put(g, "s_fbcnt", count(g.optString("gt"))));
		}
		return GoodsServer.put(r, "g_str", a);
	}
	
	private static String name(JSONObject g)
	{
		return g.optString("n").isEmpty() ? g.optString("ean") : g.optString("n");
	}
}
