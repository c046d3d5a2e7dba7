// Stands in for the app's server: product cards, attributes, rates and favourites.
package server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import static server.GoodsServer.put;
import static server.GoodsServer.reply;

/**
 * Minimal card for the lists area: a card is made on the first GOOD_GET of a valid EAN; each
 * user's favourite and wished goods (SET_FAV / SET_WISHED), newest last.
 */
class card implements area
{
	final Map<String, JSONObject> m_goods = new HashMap<>(); // gtoken -> header
	final Map<String, String> m_eans = new HashMap<>();      // EAN -> gtoken
	final Map<String, Set<String>> m_fav = new HashMap<>();  // ut -> gtokens
	final Map<String, Set<String>> m_want = new HashMap<>(); // ut -> gtokens
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		// The card's buttons name the good by its EAN until it has one token.
		String ut = user.optString("ut"), gt = m_eans.getOrDefault(q.optString("token"), q.optString("token"));
		switch(action)
		{
		case "good_get":
			return goodGet(q, ut);
		case "set_fav":
		case "set_wished":
			if(!m_goods.containsKey(gt))
			{
				return reply("error");
			}
			Set<String> set = ("set_fav".equals(action) ? m_fav : m_want).computeIfAbsent(ut, k -> new LinkedHashSet<>());
			set.remove(gt);
			if(q.optBoolean("set_fav".equals(action) ? "favor" : "want"))
			{
				set.add(gt);
			}
			return put(marks(reply("ok"), gt, ut), "token", q.optString("token"));
		default:
			return null;
		}
	}
	
	private JSONObject marks(JSONObject o, String gt, String ut)
	{
		return put(put(o, "favor", m_fav.getOrDefault(ut, Set.of()).contains(gt)), "want", m_want.getOrDefault(ut, Set.of()).contains(gt));
	}
	
	JSONObject goodGet(JSONObject q, String ut)
	{
		String code = q.optString("code");
		if("EAN".equals(q.optString("type")) && !m_eans.containsKey(code) && ean(code))
		{
			String gt = UUID.randomUUID().toString();
			m_eans.put(code, gt);
			m_goods.put(gt, put(put(new JSONObject(), "gtoken", gt), "ean", Long.parseLong(code)));
		}
		JSONObject h = m_goods.get("EAN".equals(q.optString("type")) ? m_eans.get(code) : code);
		return null == h ? reply("error") : put(reply("ok"), "header", marks(lists.copy(h), h.optString("gtoken"), ut));
	}
	
	static boolean ean(String code)
	{
		if(!code.matches("\\d{8}|\\d{12,13}"))
		{
			return false;
		}
		int n = code.length(), sum = 0;
		for(int i = n - 2; i >= 0; i--)
		{
			sum += (code.charAt(i) - '0') * ((n - i) % 2 == 0 ? 3 : 1);
		}
		return (10 - sum % 10) % 10 == code.charAt(n - 1) - '0';
	}
}
