// Stands in for the app's server: the own profile and settings (and, for its tests, Google's geocoder by address and location).
package server;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.GoodsServer.put;
import static server.GoodsServer.reply;

/**
 * The profile lives in the account (GoodsServer.m_users): nn, fullname, desc, phone, gender,
 * birthday, email, loc {c, r, t}, geo, cur, lang, price_exp, ptoken, privacy {category: 0/3/9},
 * notifications, stats_short, badges, pt, admin; contacts are the e-mail and social's links.
 * PROFILE_GET answers the blocks asked for; PROFILE_SET stores fields, privacy levels and notification settings;
 * VALUES_SET the local preferences and the password (a new ktoken, the old ones refused). The
 * user's own photo (PHOTO_SEND* with t "user") and its ICON_GET are kept here.
 */
class profile implements area
{
	final Map<String, JSONObject> m_uploads = new HashMap<>(); // upload id -> {cnt, parts}
	final Map<String, byte[]> m_images = new HashMap<>();      // ptoken id -> image
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "profile_get":
			return get(s, user, q.optJSONArray("blockinfo"));
		case "profile_set":
			return set(s, user, q);
		case "values_set":
			return values(s, user, q);
		case "photo_sendopen":
			if(!"user".equals(q.optString("t")) || q.optString("id").isEmpty())
			{
				return null;
			}
			m_uploads.put(q.optString("id"), put(put(new JSONObject(), "cnt", q.optInt("cnt")), "parts", new JSONArray()));
			return reply("ok");
		case "photo_sendblock":
			JSONObject u = m_uploads.get(q.optString("id"));
			if(null == u)
			{
				return null;
			}
			try
			{
				u.optJSONArray("parts").put(q.optInt("idx"), q.optString("data"));
			}
			catch(Exception e) {}
			return reply("ok");
		case "photo_sendclose":
			return photo(user, m_uploads.remove(q.optString("id")));
		case "icon_get":
			byte[] img = m_images.get(q.optString("token"));
			return null == img ? null : put(put(reply("ok"), "ptoken", ptoken(s, q.optString("token"))), "img", Base64.getEncoder().encodeToString(img));
		default:
			return null;
		}
	}
	
	/** The level (0 everyone, 3 friends, 9 only the user) a user gave a category: private, photo, contacts, favor, friends, scan, pur... */
	int privacy(GoodsServer s, String ut, String category)
	{
		JSONObject u = s.m_users.get(ut);
		return null == u || null == u.optJSONObject("privacy") ? 0 : u.optJSONObject("privacy").optInt(category);
	}
	
	/** Counts one of the user's contributions (attr, fb, photo, price, rate, scan) with the points it earned. */
	static void count(JSONObject user, String stat, int pt)
	{
		JSONObject st = block(user, "stats_short");
		put(put(st, stat + "_cnt", st.optInt(stat + "_cnt") + 1), stat + "_pt", st.optInt(stat + "_pt") + pt);
		put(user, "pt", user.optInt("pt") + pt);
	}
	
	static JSONObject block(JSONObject user, String name)
	{
		if(null == user.optJSONObject(name))
		{
			put(user, name, new JSONObject());
		}
		return user.optJSONObject(name);
	}
	
	JSONObject get(GoodsServer s, JSONObject u, JSONArray bi)
	{
		String want = null == bi ? null : bi.toString();
		JSONObject r = reply("ok");
		JSONObject common = put(put(put(put(put(new JSONObject(), "ut", u.opt("ut")), "nickname", u.opt("nn")), "cur", u.opt("cur")), "lang", u.opt("lang")), "price_exp", u.opt("price_exp"));
		put(put(put(put(put(common, "ptoken", u.opt("ptoken")), "desc", u.opt("desc")), "loc", u.opt("loc")), "pt", u.optInt("pt")), "ban", false);
		JSONObject pr = put(put(put(new JSONObject(), "fullname", u.opt("fullname")), "phone", u.opt("phone")), "gender", u.opt("gender"));
		put(pr, "birthday", u.has("birthday") ? put(new JSONObject(), "$date", u.optLong("birthday")) : null);
		JSONObject contacts = s.area(social.class).contacts(s, u.optString("ut"));
		put(contacts, "email", u.optString("email").isEmpty() ? null : u.optString("email"));
		Object[] blocks = {"common", common, "private", pr, "contacts", contacts, "notifications", block(u, "notifications"), "privacy", block(u, "privacy"),
				"rate", block(u, "rate"), "relations", block(u, "relations"), "want", block(u, "want"), "favor", block(u, "favor"), "badges", block(u, "badges"),
				"stats_short", block(u, "stats_short"), "admin", u.optBoolean("admin")};
		for(int i = 0; i < blocks.length; i += 2)
		{
			if(null == want || want.contains("\"" + blocks[i] + "\""))
			{
				put(r, (String) blocks[i], blocks[i + 1]);
			}
		}
		return r;
	}
	
	/**
	 * Privacy levels (an object of categories), notification settings (not a friend's) and the
	 * profile's fields; a history entry's privacy, a friend's notifications and social links are
	 * other areas'.
	 */
	JSONObject set(GoodsServer s, JSONObject u, JSONObject q)
	{
		JSONObject pv = q.optJSONObject("privacy"), n = q.optJSONObject("notifications");
		if(null != pv)
		{
			for(Iterator<String> i = pv.keys(); i.hasNext(); )
			{
				String k = i.next();
				int l = pv.optInt(k, -1);
				if(0 != l && 3 != l && 9 != l)
				{
					return reply("error");
				}
				put(block(u, "privacy"), k, l);
			}
			return reply("ok");
		}
		if(q.has("privacy") || q.has("utoken") || q.has("type"))
		{
			return null;
		}
		if(null != n)
		{
			for(Iterator<String> i = n.keys(); i.hasNext(); )
			{
				String k = i.next();
				put(block(u, "notifications"), k, n.opt(k));
			}
			return reply("ok");
		}
		String nn = q.optString("nickname").trim(), email = q.optString("email").trim().toLowerCase(), phone = q.optString("phone");
		String owner = s.m_emails.get(email);
		if(nn.isEmpty() || q.optString("desc").length() > 250 || !phone.matches("\\d{0,11}")
				|| !email.isEmpty() && (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || null != owner && !owner.equals(u.optString("ut"))))
		{
			return reply("error");
		}
		if(q.has("email") && !email.equals(u.optString("email")))
		{
			s.m_emails.remove(u.optString("email"));
			if(!email.isEmpty())
			{
				s.m_emails.put(email, u.optString("ut"));
			}
			put(u, "email", email);
		}
		put(u, "nn", nn);
		for(String k : new String[]{"fullname", "desc", "phone", "gender", "birthday", "geo"})
		{
			if(q.has(k))
			{
				put(u, k, q.opt(k));
			}
		}
		JSONObject loc = q.optJSONObject("loc"), r = reply("ok");
		if(null != loc)
		{
			put(u, "loc", put(put(put(new JSONObject(), "c", loc.opt("c")), "r", loc.opt("a_administrative_area_level_1")), "t", loc.opt("a_locality")));
			put(put(r, "lat", loc.opt("lat")), "lng", loc.opt("lng"));
		}
		return r;
	}
	
	/** Local preferences (cur, lang, price_exp) or a new password for the account's own e-mail. */
	JSONObject values(GoodsServer s, JSONObject u, JSONObject q)
	{
		if(q.has("pass"))
		{
			if(!q.optString("email").trim().equalsIgnoreCase(u.optString("email")) || q.optString("pass").length() < 7)
			{
				return reply("error");
			}
			put(u, "pass", q.optString("pass"));
			s.m_ktokens.values().removeIf(u.optString("ut")::equals);
			String ktoken = UUID.randomUUID().toString();
			s.m_ktokens.put(ktoken, u.optString("ut"));
			return put(reply("ok"), "ktoken", ktoken);
		}
		for(String k : new String[]{"cur", "lang", "price_exp"})
		{
			if(q.has(k))
			{
				put(u, k, q.opt(k));
			}
		}
		return reply("ok");
	}
	
	/** Joins the parts of the user's own photo; data that is no JPEG/PNG image fails. */
	JSONObject photo(JSONObject u, JSONObject up)
	{
		if(null == up)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < up.optJSONArray("parts").length(); i++)
		{
			sb.append(up.optJSONArray("parts").isNull(i) ? "!" : up.optJSONArray("parts").optString(i));
		}
		byte[] img;
		try
		{
			img = Base64.getDecoder().decode(sb.toString());
		}
		catch(IllegalArgumentException e)
		{
			return reply("error");
		}
		if(up.optJSONArray("parts").length() != up.optInt("cnt") || img.length < 4 || !((img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8 || (img[0] & 0xff) == 0x89 && img[1] == 'P'))
		{
			return reply("error");
		}
		String pid = UUID.randomUUID().toString();
		JSONObject ptoken = put(put(new JSONObject(), "id", pid), "u", put(new JSONObject(), "$date", System.currentTimeMillis()));
		m_images.remove(null == u.optJSONObject("ptoken") ? "" : u.optJSONObject("ptoken").optString("id"));
		m_images.put(pid, img);
		put(u, "ptoken", ptoken);
		return put(reply("ok"), "ptoken", ptoken);
	}
	
	static JSONObject ptoken(GoodsServer s, String pid)
	{
		for(JSONObject u : s.m_users.values())
		{
			if(null != u.optJSONObject("ptoken") && pid.equals(u.optJSONObject("ptoken").optString("id")))
			{
				return u.optJSONObject("ptoken");
			}
		}
		return null;
	}
}
