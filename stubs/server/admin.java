// Stands in for the app's server: logs, crash reports and admin history.
package server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Journals every request the server answered OK (but reads) with its user, and the crash reports
 * posted to crash.example (kept with the logs in m_errors); the account of the e-mail in the
 * property goods.admin (default admin@mail.example) is marked admin on sign-in and reads the
 * journal through HISTORY_GET: all of it, registrations (regs), complaints (filter complain) and
 * searches (search).
 */
class admin implements area
{
	static final int PAGE = 20;
	final String m_admin = System.getProperty("goods.admin", "admin@mail.example");
	/** Oldest first: {id, c (ms), ut, kind (reg, complain, search, log, crash, other), cont, objs}. */
	final List<JSONObject> m_journal = new ArrayList<>();
	private long m_last = 0;
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		if(!"history_get".equals(action))
		{
			return null;
		}
		String kind = !q.isNull("regs") ? "reg" : "complain".equals(q.optString("filter")) ? "complain" : q.optBoolean("search") ? "search" : null;
		for(String k : new String[]{"filter", "utoken", "token", "contra", "friendsevents", "linkedevents"})
		{
			if(null == kind && !q.isNull(k))
			{
				return null;
			}
		}
		return user.optBoolean("admin") ? history(s, kind, q.optLong("bdate", -1)) : GoodsServer.reply("error");
	}
	
	@Override public String http(GoodsServer s, String method, String host, String path, String body)
	{
		if(!"crash.example".equals(host) || !"POST".equals(method) || !path.startsWith("/api/crashes"))
		{
			return null;
		}
		JSONObject r = GoodsServer.put(new JSONObject(), "type", "crash");
		try
		{
			for(String kv : body.split("&"))
			{
				String[] p = kv.split("=", 2);
				GoodsServer.put(r, URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
		}
		catch(Exception e)
		{
			return null;
		}
		synchronized(s)
		{
			s.m_errors.add(r);
			add(s, s.m_users.get(r.optString("description").replaceFirst("(?s)^.*?\nut: (\\S*).*$", "$1")), "crash", "crash " + r.optString("raw").replaceFirst("(?s)^.*?\n\n", "").split("\n")[0], null);
		}
		return GoodsServer.put(new JSONObject(), "id", m_journal.size()).toString();
	}
	
	/** Called by the core for each request with its reply: marks the admin on sign-in, journals what was done. */
	void note(GoodsServer s, JSONObject q, JSONObject r)
	{
		String action = q.optString("action");
		JSONObject u = "auth".equals(action) || "register".equals(action) ? s.m_users.get(r.optString("ut")) : s.user(q);
		if(!"ok".equals(r.optString("errorcode")) || action.endsWith("_get") || "init_status".equals(action))
		{
			return;
		}
		String kind = "register".equals(action) ? "reg" : "complain".equals(action) ? "complain" : action.startsWith("search") || "find_relation".equals(action)
				|| q.optString("type").startsWith("geo") ? "search" : "errorlog".equals(action) ? "log" : "auth".equals(action) ? null : "other";
		if(null == kind || "reg".equals(kind))
		{
			GoodsServer.put(u, "admin", m_admin.equalsIgnoreCase(u.optString("email")));
		}
		StringBuilder sb = new StringBuilder(action);
		for(String k : q.keySet())
		{
			if(!k.matches("action|ktoken|pass|desk|token"))
			{
				String v = String.valueOf(q.opt(k)).split("\n")[0];
				sb.append(' ').append(k).append('=').append(v.length() > 60 ? v.substring(0, 60) + "…" : v);
			}
		}
		if(null != kind)
		{
			add(s, u, kind, "reg".equals(kind) ? "register \u00BF " + u.optString("email") : sb.toString(), "reg".equals(kind) ? obj("user", u.optString("ut"), u.optString("nn")) : null);
		}
	}
	
	private static JSONArray obj(String t, String id, String n)
	{
		return new JSONArray().put(GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "t", t), "id", id), "n", n));
	}
	
	private void add(GoodsServer s, JSONObject u, String kind, String cont, JSONArray objs)
	{
		JSONObject e = GoodsServer.put(GoodsServer.put(new JSONObject(), "id", "j" + m_journal.size()), "c", m_last = Math.max(System.currentTimeMillis(), m_last + 1));
		GoodsServer.put(GoodsServer.put(GoodsServer.put(e, "ut", null == u ? null : u.optString("ut")), "kind", kind), "cont", cont);
		m_journal.add(GoodsServer.put(e, "objs", objs));
	}
	
	/** Newest first, the kind asked for (null = all); a page after the first starts below the date of the last row shown. */
	JSONObject history(GoodsServer s, String kind, long before)
	{
		JSONArray a = new JSONArray();
		boolean more = false;
		for(int i = m_journal.size() - 1; i >= 0 && !more; i--)
		{
			JSONObject e = m_journal.get(i);
			if((null == kind || kind.equals(e.optString("kind"))) && (before < 0 || e.optLong("c") < before) && !(more = a.length() == PAGE))
			{
				JSONObject u = new JSONObject(), acc = s.m_users.get(e.optString("ut"));
				for(String k : new String[]{"ut", "nn", "pt", "loc", "ptoken"})
				{
					GoodsServer.put(u, k, null == acc ? null : acc.opt(k));
				}
				JSONObject c = GoodsServer.put(new JSONObject(), "$date", e.optLong("c"));
				JSONObject fb = GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "cont", e.optString("cont")), "objs", e.opt("objs")), "c", c);
				a.put(GoodsServer.put(GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "id", e.optString("id")), "c", c), "u_str", null == acc ? null : u), "fb_str", fb));
			}
		}
		return GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "history", a), "moredata", more);
	}
}
