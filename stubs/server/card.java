// Stands in for the app's server: product cards, attributes, rates and favourites.
package server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

class card implements area
{
	/** gtoken -> card {gt, ean, n, e (scans), rate {cnt_p, cnt_m}, price {c, v}, ptoken}. */
	final Map<String, JSONObject> m_cards = new LinkedHashMap<>();
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "good_get":
			return goodGet(s, q, user);
		case "rate":
			return "GOOD".equals(q.optString("type")) ? rate(q, user) : null;
		default:
			return null;
		}
	}
	
	/** The card of an EAN, made on its first request. */
	JSONObject byEan(String ean)
	{
		for(JSONObject g : m_cards.values())
		{
			if(ean.equals(g.optString("ean")))
			{
				return g;
			}
		}
		String gt = UUID.randomUUID().toString();
		JSONObject g = GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "gt", gt), "ean", ean), "n", "");
		m_cards.put(gt, g);
		return g;
	}
	
	/** A user's like (1), dislike (-1) or neither (0) of a product. */
	JSONObject rate(JSONObject q, JSONObject user)
	{
		JSONObject g = q.optBoolean("ean") ? byEan(q.optString("token")) : m_cards.get(q.optString("token"));
		int v = q.optInt("rate"), p = 0, m = 0;
		if(null == g || Math.abs(v) > 1)
		{
			return GoodsServer.reply("error");
		}
		JSONObject rates = g.has("rates") ? g.optJSONObject("rates") : GoodsServer.put(g, "rates", new JSONObject()).optJSONObject("rates");
		GoodsServer.put(rates, user.optString("ut"), 0 == v ? null : v);
		for(String k : rates.keySet())
		{
			p += rates.optInt(k) > 0 ? 1 : 0;
			m += rates.optInt(k) < 0 ? 1 : 0;
		}
		GoodsServer.put(g, "rate", GoodsServer.put(GoodsServer.put(new JSONObject(), "cnt_p", p), "cnt_m", m));
		return GoodsServer.put(GoodsServer.reply("ok"), "rate", GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "cnt_p", p), "cnt_m", m), "self", v));
	}
	
	JSONObject goodGet(GoodsServer s, JSONObject q, JSONObject user)
	{
		String code = q.optString("code");
		JSONObject g = "EAN".equals(q.optString("type")) && code.matches("\\d{8,14}") ? byEan(code) : m_cards.get(code);
		if(null == g)
		{
			return GoodsServer.reply("error");
		}
		if(!q.optBoolean("noupdate") && String.valueOf(q.opt("blockinfo")).contains("\"header\""))
		{
			GoodsServer.put(g, "e", g.optInt("e") + 1);
		}
		String gt = g.optString("gt");
		JSONObject h = GoodsServer.put(GoodsServer.put(new JSONObject(), "gtoken", gt), "ean", Long.parseLong(g.optString("ean")));
		GoodsServer.put(h, "name", g.optString("n").isEmpty() ? null : g.optString("n"));
		JSONObject r = GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "header", h), "rate", g.opt("rate"));
		return GoodsServer.put(r, "feedback", s.area(reviews.class).feedback(s, gt, user));
	}
}
