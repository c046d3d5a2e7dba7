// Stands in for the app's server: shopping lists and their sync.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.GoodsServer.put;
import static server.GoodsServer.reply;

/**
 * Every list row (header lh, member lu, item lb) by id, each change stamped with the next value
 * of one counter (u2) and the device (uid) that made it. A device is sent what others changed
 * after the counter it names; a row sent on a counter older than another device's change is not
 * taken. Shops (ls) are those of the user's purchases (an item's pur/fq). Friends (lf) come from
 * the people part; categories (lg) and item types (lt), which the app's search inside a list
 * offers, are the server's own.
 */
class lists implements area
{
	static final String[] GROUPS = {"Молочные продукты", "Хлеб", "Овощи и фрукты", "Напитки"};
	static final String[][] TYPES = {{"Молоко", "lg0"}, {"Кефир", "lg0"}, {"Батон", "lg1"}, {"Яблоки", "lg2"}, {"Сок", "lg3"}};
	static final int PAGE = 25;
	
	long m_u2 = 0;
	final Map<String, JSONObject> m_rows = new LinkedHashMap<>(); // id -> row, with "dev" and "by"
	final Map<String, Long> m_usync = new HashMap<>();            // ut/uid -> highest u taken
	final Map<String, JSONObject> m_lf = new HashMap<>();         // ut/friend ut -> lf row
	final List<JSONObject> m_lg = new ArrayList<>();              // categories (lg), item types (lt)
	
	lists()
	{
		for(int i = 0; i < GROUPS.length; i++)
		{
			String key = "lg" + i;
			JSONObject obj = put(put(new JSONObject(), "id", key), "n", GROUPS[i]);
			m_lg.add(put(put(put(put(put(new JSONObject(), "t", "lg"), "id", key), "obj", obj), "prio", GROUPS.length - i), "u2", ++m_u2));
		}
		for(int i = 0; i < TYPES.length; i++)
		{
			JSONObject obj = put(put(put(put(new JSONObject(), "id", "lt" + i), "n", TYPES[i][0]), "t", "t"), "grpid", TYPES[i][1]);
			m_lg.add(put(put(put(put(new JSONObject(), "t", "lt"), "id", "lt" + i), "obj", obj), "u2", ++m_u2));
		}
	}
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "recv_sync_data":
			return q.has("id") ? list(s, q, user) : changed(s, q, user);
		case "send_sync_data":
			return take(q, user);
		case "history_get":
			return goods(s, q, user);
		default:
			return null;
		}
	}
	
	private String ut(JSONObject row)
	{
		return row.optString("ut", row.optJSONObject("u_str") == null ? "" : row.optJSONObject("u_str").optString("ut"));
	}
	
	/** The active member row of ut in list idl, or null. */
	private JSONObject member(String idl, String ut)
	{
		for(JSONObject r : m_rows.values())
		{
			if("lu".equals(r.optString("t")) && idl.equals(r.optString("idl")) && ut.equals(ut(r)) && !r.optBoolean("d"))
			{
				return r;
			}
		}
		return null;
	}
	
	static JSONObject copy(JSONObject o)
	{
		try
		{
			return new JSONObject(o.toString());
		}
		catch(Exception e)
		{
			return new JSONObject();
		}
	}
	
	private static String idl(JSONObject r)
	{
		return "lh".equals(r.optString("t")) ? r.optString("id") : r.optString("idl");
	}
	
	/** A row as the device of ut sees it: its own flag, and the member's name. */
	private JSONObject out(GoodsServer s, JSONObject r, String ut)
	{
		JSONObject o = copy(r);
		o.remove("dev");
		o.remove("by");
		if("lu".equals(r.optString("t")))
		{
			JSONObject u = s.m_users.get(ut(r));
			o.remove("ut");
			put(put(o, "u_str", put(put(new JSONObject(), "ut", ut(r)), "nn", null == u ? null : u.opt("nn"))), "self", ut.equals(ut(r)));
		}
		return o;
	}
	
	private JSONObject sync(JSONObject r, JSONObject user, JSONObject q)
	{
		Long usync = m_usync.get(user.optString("ut") + "/" + q.optString("uid"));
		return put(r, "usync", null == usync ? 0 : usync);
	}
	
	/**
	 * What changed since u2: per list of the user, the own member row carrying the list's newest
	 * change by another device (the app then asks for the list itself); the shops (ls) of the
	 * user's bought items, which the purchase screen offers; friends and categories.
	 */
	JSONObject changed(GoodsServer s, JSONObject q, JSONObject user)
	{
		String ut = user.optString("ut"), uid = q.optString("uid");
		long since = q.optLong("u2");
		JSONArray data = new JSONArray();
		Map<String, Long> last = new HashMap<>();
		for(JSONObject r : m_rows.values())
		{
			if(!uid.equals(r.optString("dev")))
			{
				last.merge(idl(r), r.optLong("u2"), Math::max);
			}
		}
		for(JSONObject r : m_rows.values())
		{
			Long u2 = last.get(r.optString("idl"));
			if("lu".equals(r.optString("t")) && ut.equals(ut(r)) && null != u2 && u2 > since)
			{
				data.put(put(out(s, r, ut), "u2", u2));
			}
		}
		for(JSONObject r : m_rows.values())
		{
			JSONObject fq = null == r.optJSONObject("pur") ? null : r.optJSONObject("pur").optJSONObject("fq");
			if(null != fq && ut.equals(r.optString("by")) && r.optLong("u2") > since)
			{
				JSONObject geo = put(put(new JSONObject(), "type", "Point"), "coordinates", new JSONArray(List.of(fq.optDouble("geo_long", 0), fq.optDouble("geo_lat", 0))));
				JSONObject k = put(put(put(put(new JSONObject(), "ut", "fq" + fq.optString("id")), "nn", fq.opt("name")), "addr", fq.opt("address")), "geo", geo);
				data.put(put(put(put(put(new JSONObject(), "t", "ls"), "id", "ls" + fq.optString("id")), "k_str", k), "u2", r.optLong("u2")));
			}
		}
		friends(s, ut);
		for(Map.Entry<String, JSONObject> e : m_lf.entrySet())
		{
			if(e.getKey().startsWith(ut + "/") && e.getValue().optLong("u2") > since)
			{
				data.put(e.getValue());
			}
		}
		for(JSONObject g : m_lg)
		{
			if(g.optLong("u2") > since)
			{
				data.put(g);
			}
		}
		return sync(put(put(reply("ok"), "data", data), "moredata", false), user, q);
	}
	
	/** The friends of ut as lf rows: a new friendship or an ended one gets the next counter. */
	private void friends(GoodsServer s, String ut)
	{
		people p = s.area(people.class);
		for(String other : s.m_users.keySet())
		{
			boolean friend = people.FRIEND == p.state(ut, other);
			JSONObject lf = m_lf.get(ut + "/" + other);
			if(null == lf ? friend : lf.optBoolean("d") == friend)
			{
				JSONObject u = s.m_users.get(other);
				JSONObject ustr = put(put(new JSONObject(), "ut", other), "nn", u.opt("nn"));
				m_lf.put(ut + "/" + other, put(put(put(put(put(new JSONObject(), "t", "lf"), "id", ut + "/" + other), "u_str", ustr), "d", !friend), "u2", ++m_u2));
			}
		}
	}
	
	/** The rows of one list the user holds, changed by other devices within (u2, u]. */
	JSONObject list(GoodsServer s, JSONObject q, JSONObject user)
	{
		String ut = user.optString("ut"), idl = q.optString("id");
		long from = q.optLong("u2"), to = q.optLong("u");
		JSONArray data = new JSONArray();
		if(null != member(idl, ut))
		{
			for(JSONObject r : m_rows.values())
			{
				long u2 = r.optLong("u2");
				if(idl.equals(idl(r)) && u2 > from && u2 <= to && !q.optString("uid").equals(r.optString("dev")))
				{
					data.put(out(s, r, ut));
				}
			}
		}
		return sync(put(put(reply("ok"), "data", data), "moredata", false), user, q);
	}
	
	/**
	 * A batch from the app. A row of a list the user does not hold is refused and the list named in
	 * bl_idl (the app drops it); a row changed by another device after the counter it was read at
	 * is refused (the newer one reaches the app at its next sync), and so is a row the same device
	 * changed since (by its u), as two batches can arrive out of order.
	 */
	JSONObject take(JSONObject q, JSONObject user)
	{
		String ut = user.optString("ut"), uid = q.optString("uid"), key = ut + "/" + uid;
		JSONArray data = q.optJSONArray("data"), bl = new JSONArray();
		List<JSONObject> rows = new ArrayList<>();
		for(int i = 0; null != data && i < data.length(); i++)
		{
			// Headers first: a new list's members may come before it within the same time.
			rows.add("lh".equals(data.optJSONObject(i).optString("t")) ? 0 : rows.size(), data.optJSONObject(i));
		}
		for(JSONObject r : rows)
		{
			String t = r.optString("t"), id = r.optString("id"), idl = idl(r);
			m_usync.merge(key, r.optLong("u"), Math::max);
			JSONObject old = m_rows.get(id), lh = m_rows.get(idl);
			if(null == lh ? !"lh".equals(t) : null == member(idl, ut) && !("lu".equals(t) && ut.equals(lh.optString("by"))))
			{
				if(!bl.toString().contains("\"" + idl + "\""))
				{
					bl.put(idl);
				}
				continue;
			}
			if(null != old && (uid.equals(old.optString("dev")) ? old.optLong("u") > r.optLong("u") : old.optLong("u2") > r.optLong("u2")))
			{
				continue;
			}
			r.remove("modified");
			r.remove("self");
			m_rows.put(id, put(put(put(r, "u2", ++m_u2), "dev", uid), "by", ut));
			if("lu".equals(t) && ut.equals(ut(r)) && r.optBoolean("d"))
			{
				bl.put(idl);
			}
		}
		return put(put(reply("ok"), "usync", m_usync.getOrDefault(key, 0L)), "bl_idl", bl);
	}
	
	/**
	 * HISTORY_GET for the favourite ("favor") and wished ("want") goods of the user or of the one
	 * named by utoken, from the card part; other filters are not this part's.
	 */
	JSONObject goods(GoodsServer s, JSONObject q, JSONObject user)
	{
		String f = q.optString("filter");
		if(!"favor".equals(f) && !"want".equals(f))
		{
			return null;
		}
		card c = s.area(card.class);
		String ut = q.isNull("utoken") ? user.optString("ut") : q.optString("utoken");
		List<JSONObject> gts = new ArrayList<>();
		for(JSONObject g : c.m_cards.values())
		{
			if(g.optJSONObject(f).has(ut))
			{
				gts.add(g);
			}
		}
		JSONArray history = new JSONArray();
		int off = q.optInt("offset");
		for(int i = off; i < gts.size() && i < off + PAGE; i++)
		{
			history.put(put(new JSONObject(), "g_str", c.gStr(gts.get(i), user.optString("lang"))));
		}
		return put(put(reply("ok"), "history", history), "moredata", gts.size() > off + PAGE);
	}
}
