// Stands in for the app's server: photos, prices and purchases.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.GoodsServer.put;
import static server.GoodsServer.reply;

/**
 * Photos arrive in blocks (PHOTO_SENDOPEN, one PHOTO_SENDBLOCK per part, PHOTO_SENDCLOSE) and are
 * listed per object token, newest first; prices are kept per product and shop (the latest report
 * wins). The card area calls good(...) for the photo and price blocks of GOOD_GET and icon(...) for
 * ICON_GET.
 */
class photos implements area
{
	static final int PAGE = 33;       // photos per GOOD_GET page (the gallery's step)
	static final int SHOPS = 20;      // price entries per page
	static final double NEAR = 10000; // metres: the nearest tab's reach
	
	final Map<String, JSONObject> m_uploads = new HashMap<>();       // upload id -> {token, ean, t, ut, parts}
	final Map<String, List<JSONObject>> m_photos = new HashMap<>();  // object token ("ean:" + code before the card) -> photos, newest first
	final Map<String, byte[]> m_images = new HashMap<>();            // ptoken id -> image
	final Map<String, String> m_owners = new HashMap<>();            // ptoken id -> ut of the sender
	final Map<String, Map<String, JSONObject>> m_prices = new HashMap<>(); // gtoken -> shop token -> price entry
	final Map<String, JSONObject> m_shops = new HashMap<>();         // shop token -> {nn, ut, addr, lat, lng, url}
	final List<JSONObject> m_complaints = new ArrayList<>();
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "photo_sendopen":
			return sendOpen(q, user);
		case "photo_sendblock":
			return sendBlock(q);
		case "photo_sendclose":
			return sendClose(q);
		case "photo_remove":
			return remove(q, user);
		case "price_set":
			return s.area(people.class).bought(s, user, q, priceSet(q, user));
		case "complain":
			return complain(q, user);
		default:
			return null;
		}
	}
	
	JSONObject sendOpen(JSONObject q, JSONObject user)
	{
		String id = q.optString("id"), token = q.optString("token");
		int cnt = q.optInt("cnt");
		if((q.isNull("token") || token.isEmpty()) && "user".equals(q.optString("t")))
		{
			return null;
		}
		if(id.isEmpty() || token.isEmpty() || cnt < 1)
		{
			return reply("error");
		}
		JSONObject u = put(put(put(put(new JSONObject(), "token", q.optBoolean("ean") ? "ean:" + token : token), "t", q.optString("t", "good")), "ut", user.optString("ut")), "parts", new JSONArray());
		m_uploads.put(id, put(u, "cnt", cnt));
		return reply("ok");
	}
	
	JSONObject sendBlock(JSONObject q)
	{
		JSONObject u = m_uploads.get(q.optString("id"));
		int idx = q.optInt("idx", -1);
		if(null == u)
		{
			return null;
		}
		if(idx < 0 || idx >= u.optInt("cnt") || !q.has("data"))
		{
			return reply("error");
		}
		try
		{
			u.optJSONArray("parts").put(idx, q.optString("data"));
		}
		catch(Exception e) {}
		return reply("ok");
	}
	
	/** Joins the parts in order; a missing part or data that is no JPEG/PNG image fails the upload. */
	JSONObject sendClose(JSONObject q)
	{
		JSONObject u = m_uploads.remove(q.optString("id"));
		if(null == u)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		JSONArray parts = u.optJSONArray("parts");
		for(int i = 0; i < u.optInt("cnt"); i++)
		{
			if(parts.isNull(i))
			{
				return reply("error");
			}
			sb.append(parts.optString(i));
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
		if(img.length < 4 || !((img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8 || (img[0] & 0xff) == 0x89 && img[1] == 'P'))
		{
			return reply("error");
		}
		String pid = UUID.randomUUID().toString();
		JSONObject ptoken = put(put(new JSONObject(), "id", pid), "u", put(new JSONObject(), "$date", System.currentTimeMillis()));
		m_images.put(pid, img);
		m_owners.put(pid, u.optString("ut"));
		m_photos.computeIfAbsent(u.optString("token"), k -> new ArrayList<>()).add(0, put(new JSONObject(), "ptoken", ptoken));
		return put(reply("ok"), "ptoken", ptoken);
	}
	
	/** Only the sender removes a photo. */
	JSONObject remove(JSONObject q, JSONObject user)
	{
		String pid = q.optString("token");
		if(!user.optString("ut").equals(m_owners.get(pid)))
		{
			return reply("error");
		}
		m_owners.remove(pid);
		m_images.remove(pid);
		for(List<JSONObject> l : m_photos.values())
		{
			l.removeIf(p -> pid.equals(p.optJSONObject("ptoken").optString("id")));
		}
		return reply("ok");
	}
	
	/**
	 * A purchase: price {c (thousandths), v} at a known shop ("token") or a Foursquare venue ("fq"
	 * {id, name, geo_lat, geo_long, address}), which becomes a known shop.
	 */
	JSONObject priceSet(JSONObject q, JSONObject user)
	{
		JSONObject pr = q.optJSONObject("pr"), fq = q.optJSONObject("fq");
		String gtoken = q.optString("gtoken");
		double c = null == pr ? 0 : pr.optDouble("c", 0);
		JSONObject shop = m_shops.get(q.optString("token"));
		if(null == shop && null != fq && !fq.optString("id").isEmpty() && !fq.optString("name").isEmpty())
		{
			String st = "fq" + fq.optString("id");
			shop = m_shops.get(st);
			if(null == shop)
			{
				shop(st, fq.optString("name"), fq.optString("address"), fq.optDouble("geo_lat", 0), fq.optDouble("geo_long", 0), "https://foursquare.com/v/" + fq.optString("id"));
				shop = m_shops.get(st);
			}
		}
		if(gtoken.isEmpty() || null == shop || !(c > 0) || pr.optString("v").trim().isEmpty())
		{
			return reply("error");
		}
		JSONObject e = new JSONObject();
		put(e, "pr_id", UUID.randomUUID().toString());
		put(e, "k_str", put(put(new JSONObject(), "nn", shop.optString("nn")), "ut", shop.optString("ut")));
		put(e, "pr", put(put(put(new JSONObject(), "c", c), "v", pr.optString("v").trim()), "u_str", put(new JSONObject(), "nn", user.optString("nn"))));
		put(e, "u", put(new JSONObject(), "$date", System.currentTimeMillis()));
		put(put(e, "exist", true), "url", shop.opt("url"));
		m_prices.computeIfAbsent(gtoken, k -> new LinkedHashMap<>()).put(shop.optString("ut"), e);
		return put(reply("ok"), "pr_id", e.optString("pr_id"));
	}
	
	/** A complaint about a price marks it as doubtful (not "exist"); other kinds go to their areas. */
	JSONObject complain(JSONObject q, JSONObject user)
	{
		if(!"PRICE".equals(q.optString("type")))
		{
			return null;
		}
		for(Map<String, JSONObject> m : m_prices.values())
		{
			for(JSONObject e : m.values())
			{
				if(e.optString("pr_id").equals(q.optString("id")))
				{
					put(e, "exist", false);
					m_complaints.add(put(put(copy(q), "ut", user.optString("ut")), "ktoken", null));
					return reply("ok");
				}
			}
		}
		return reply("error");
	}
	
	/** A shop prices can be reported at by token (also for the shops area). */
	void shop(String token, String nn, String addr, double lat, double lng, String url)
	{
		JSONObject o = put(put(put(new JSONObject(), "ut", token), "nn", nn), "addr", addr);
		if(0 != lat || 0 != lng)
		{
			put(put(o, "lat", lat), "lng", lng);
		}
		m_shops.put(token, put(o, "url", url));
	}
	
	/** The photos of an object, newest first (those sent by EAN before the card had a token, too). */
	List<JSONObject> photosOf(String token, String ean)
	{
		List<JSONObject> l = new ArrayList<>(m_photos.getOrDefault(token, new ArrayList<>()));
		if(null != ean)
		{
			l.addAll(m_photos.getOrDefault("ean:" + ean, new ArrayList<>()));
		}
		return l;
	}
	
	/**
	 * The parts of a GOOD_GET reply held here, by the request's blockinfo: "photosv2" and
	 * "gallery" (a page of photos from "offset"), header/ptoken (the newest photo), "price" (range
	 * and count) and "priceall" (entries nearest first from "geo", or newest first without it).
	 */
	public void good(JSONObject r, String gtoken, String ean, JSONObject q)
	{
		JSONArray bi = q.optJSONArray("blockinfo");
		String b = null == bi ? "" : bi.toString();
		List<JSONObject> ph = photosOf(gtoken, ean);
		if(null != r.optJSONObject("header") && !ph.isEmpty())
		{
			put(r.optJSONObject("header"), "ptoken", ph.get(0).opt("ptoken"));
		}
		if(b.contains("\"photosv2\"") || b.contains("\"gallery\""))
		{
			int off = Math.max(0, q.optInt("offset"));
			put(r, "photosv2", put(put(new JSONObject(), "ptokens", new JSONArray(ph.subList(Math.min(off, ph.size()), Math.min(off + PAGE, ph.size())))), "moredata", off + PAGE < ph.size()));
		}
		List<JSONObject> pl = new ArrayList<>(m_prices.getOrDefault(gtoken, new HashMap<>()).values());
		if(b.contains("\"price\"") && !pl.isEmpty())
		{
			double min = Double.MAX_VALUE, max = 0;
			for(JSONObject e : pl)
			{
				min = Math.min(min, e.optJSONObject("pr").optDouble("c"));
				max = Math.max(max, e.optJSONObject("pr").optDouble("c"));
			}
			put(r, "price", new JSONArray().put(put(put(put(put(new JSONObject(), "min", (long) min), "max", (long) max), "v", pl.get(0).optJSONObject("pr").optString("v")), "cnt", pl.size())));
		}
		if(b.contains("\"priceall\""))
		{
			priceall(r, pl, q);
		}
	}
	
	void priceall(JSONObject r, List<JSONObject> pl, JSONObject q)
	{
		JSONArray co = null == q.optJSONObject("geo") ? null : q.optJSONObject("geo").optJSONArray("coordinates");
		List<JSONObject> out = new ArrayList<>();
		for(JSONObject e : pl)
		{
			JSONObject o = copy(e), shop = m_shops.get(e.optJSONObject("k_str").optString("ut"));
			if(null != co && shop.has("lat"))
			{
				double d = dist(co.optDouble(1), co.optDouble(0), shop.optDouble("lat"), shop.optDouble("lng"));
				if(!q.optBoolean("nolimit") && d > NEAR)
				{
					continue;
				}
				put(o, "dist", put(new JSONObject(), "calculated", d));
			}
			out.add(o);
		}
		out.sort(null == co ? Comparator.comparingLong((JSONObject o) -> -o.optJSONObject("u").optLong("$date"))
				: Comparator.comparingDouble((JSONObject o) -> null == o.optJSONObject("dist") ? Double.MAX_VALUE : o.optJSONObject("dist").optDouble("calculated")));
		int off = Math.max(0, q.optInt("offset"));
		if(off < out.size())
		{
			put(r, "priceall", new JSONArray(out.subList(off, Math.min(off + SHOPS, out.size()))));
			put(r, "priceall_moredata", off + SHOPS < out.size());
		}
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
	
	/** Metres between two points (haversine). */
	static double dist(double lat1, double lng1, double lat2, double lng2)
	{
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
	
	/** The ICON_GET reply for a photo held here ("img" = Base64 bytes), or null for another area's picture. */
	public JSONObject icon(String pid)
	{
		byte[] img = m_images.get(pid);
		if(null == img)
		{
			return null;
		}
		for(List<JSONObject> l : m_photos.values())
		{
			for(JSONObject p : l)
			{
				if(pid.equals(p.optJSONObject("ptoken").optString("id")))
				{
					return put(put(reply("ok"), "ptoken", p.opt("ptoken")), "img", Base64.getEncoder().encodeToString(img));
				}
			}
		}
		return null;
	}
}
