// Stands in for the app's server: product cards, attributes, rates and favourites.
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import static server.GoodsServer.put;
import static server.GoodsServer.reply;

/**
 * Minimal card for the photos and prices area: a card is made on the first GOOD_GET of a valid
 * EAN; photos.good fills its photo and price blocks; ICON_GET serves the photos.
 */
class card implements area
{
	final Map<String, JSONObject> m_goods = new HashMap<>(); // gtoken -> header
	final Map<String, String> m_eans = new HashMap<>();      // EAN -> gtoken
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "good_get":
			return goodGet(s, q);
		case "icon_get":
			JSONObject r = s.area(photos.class).icon(q.optString("token"));
			return null == r ? reply("removed") : r;
		default:
			return null;
		}
	}
	
	JSONObject goodGet(GoodsServer s, JSONObject q)
	{
		String code = q.optString("code");
		if("EAN".equals(q.optString("type")) && !m_eans.containsKey(code) && ean(code))
		{
			String gt = UUID.randomUUID().toString();
			m_eans.put(code, gt);
			m_goods.put(gt, put(put(put(new JSONObject(), "gtoken", gt), "ean", Long.parseLong(code)), "allow_pur", true));
		}
		JSONObject h = m_goods.get("EAN".equals(q.optString("type")) ? m_eans.get(code) : code);
		if(null == h)
		{
			return reply("error");
		}
		JSONObject r = put(reply("ok"), "header", photos.copy(h));
		s.area(photos.class).good(r, h.optString("gtoken"), h.optString("ean"), q);
		return r;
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
