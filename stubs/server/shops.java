// Stands in for the app's server (shops, brands and tags) and for the Foursquare API and Google's geocoder.
package server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shops by contratoken (made from Foursquare venues), brands/vendors/authors/tags (and the lists'
 * item types) by id with their goods (the seeded ones made cards), likes, reviews and complaints.
 * Outside hosts by path: Foursquare venues search/explore/add, users/self and OAuth; the geocoder
 * by address and by location. All from the data held here.
 */
class shops implements area
{
	static final int PAGE = 25;
	/** contratoken -> {n, fqid, lat, lng, contacts} */
	final Map<String, JSONObject> m_shops = new LinkedHashMap<>();
	/** id -> {t, n, contacts, goods [{gt, n, e, price}]} */
	final Map<String, JSONObject> m_tags = new LinkedHashMap<>();
	/** shop or tag token -> ut -> 1 / -1 */
	final Map<String, Map<String, Integer>> m_rates = new HashMap<>();
	final List<JSONObject> m_complaints = new ArrayList<>();
	/** Foursquare venues by id; ignoreDuplicatesKey -> name; OAuth code/token -> user id. */
	final Map<String, JSONObject> m_venues = new LinkedHashMap<>();
	final Map<String, String> m_dupKeys = new HashMap<>();
	final Map<String, String> m_fqGrants = new HashMap<>();
	/** Geocoder: {formatted address, locality, country, lat, lng}. */
	final List<Object[]> m_places = new ArrayList<>();
	/** The goods seeded here, made cards on the first request. */
	private final List<JSONObject> m_seed = new ArrayList<>();
	private int m_seq = 0;
	
	shops()
	{
		place("Tverskaya St, 12, Moscow, Russia", "Moscow", "Russia", 55.7622, 37.6065);
		place("Red Square, 1, Moscow, Russia", "Moscow", "Russia", 55.7553, 37.6185);
		place("Arbat St, 20, Moscow, Russia", "Moscow", "Russia", 55.7505, 37.5930);
		place("Lenina St, 1, Ivanovo, Russia", "Ivanovo", "Russia", 56.9975, 40.9787);
		place("Lenina St, 1, Tula, Russia", "Tula", "Russia", 54.1934, 37.6179);
		place("Nevsky Ave, 28, Saint Petersburg, Russia", "Saint Petersburg", "Russia", 59.9357, 30.3260);
		String v = venue("Green Market", "Tverskaya St, 12", "Moscow", 55.7622, 37.6065, "+7 495 100-20-30", 120, "fq-admin");
		venue("Corner Grocery", "Petrovka St, 5", "Moscow", 55.7617, 37.6180, null, 45, "fq-admin");
		venue("Bakery No. 1", "Nikolskaya St, 10", "Moscow", 55.7571, 37.6225, null, 8, "fq-admin");
		venue("Green Market", "Arbat St, 20", "Moscow", 55.7505, 37.5930, null, 64, "fq-admin");
		venue("Tula Gastronom", "Lenina St, 1", "Tula", 54.1936, 37.6175, null, 12, "fq-admin");
		venue("Green Market", "Nevsky Ave, 28", "Saint Petersburg", 59.9357, 30.3260, null, 300, "fq-admin");
		JSONObject s = shop(m_venues.get(v), "c-green");
		GoodsServer.put(GoodsServer.put(s.optJSONObject("contacts"), "email", "shop@green.example"), "web", "http://green.example");
		
		JSONObject b = tag("b-orchard", "proiz", "Orchard Farm", o("addr", "Sadovaya St, 3, Tula", "phones", "+7 4872 30-40-50", "email", "info@orchard.example", "web", "http://orchard.example", "inn", "7100000001"));
		JSONObject t = tag("t-organic", "tag", "organic", null);
		String[] kinds = {"apple juice", "pear juice", "cherry jam", "plum jam", "apple cider", "dried apples"};
		for(int i = 0; i < 30; i++)
		{
			String ean = ean("460700" + String.format("%06d", i + 1));
			JSONObject g = o("gt", "g" + ean, "n", "Orchard Farm " + kinds[i % kinds.length] + " " + (i / kinds.length + 1), "e", ean,
					"price", o("c", String.valueOf(60 + 5 * i), "v", "RUB"));
			b.optJSONArray("goods").put(g);
			m_seed.add(g);
			if(0 == i % 10)
			{
				t.optJSONArray("goods").put(g);
			}
		}
	}
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		String token = q.optString("token");
		for(JSONObject g : m_seed)
		{
			JSONObject c = s.area(card.class).find(g.optString("e"), true, true);
			s.area(card.class).set(c, "en", "name", g.optString("n"), "");
			GoodsServer.put(g, "gt", c.optString("gt"));
		}
		m_seed.clear();
		switch(action)
		{
		case "contra_get":
			if(null != q.optJSONObject("contra"))
			{
				return photos(s, shopPage(shop(q.optJSONObject("contra"), null), user), null, user);
			}
			JSONObject ps = s.area(photos.class).m_shops.get(token); // a shop a price was reported at
			if(!m_shops.containsKey(token) && null != ps)
			{
				shop(o("id", ps.optString("url").replaceAll(".*/", ""), "name", ps.optString("nn"), "geo_lat", ps.optDouble("lat", 0), "geo_long", ps.optDouble("lng", 0), "address", ps.optString("addr")), token);
			}
			return m_shops.containsKey(token) ? photos(s, shopPage(m_shops.get(token), user), token, user) : null;
		case "proiz_get":
			type(s, token, user);
			JSONObject t = m_tags.get(token);
			return null == t ? null : String.valueOf(q.opt("blockinfo")).contains("goods") ? tagPage(t, q, user) : photos(s, tagPage(t, q, user), token, user);
		case "rate":
			Map<String, JSONObject> of = "CONTRA".equals(q.optString("type")) ? m_shops : "ATTRLIST".equals(q.optString("type")) ? m_tags : null;
			if(null == of || !of.containsKey(token))
			{
				return null;
			}
			Map<String, Integer> r = m_rates.computeIfAbsent(token, k -> new HashMap<>());
			r.put(user.optString("ut"), Integer.signum(q.optInt("rate")));
			return GoodsServer.put(GoodsServer.reply("ok"), "rate", rate(token, user));
		case "complain":
			String id = q.optString("id");
			if(!"CONTRA".equals(q.optString("type")) || !m_shops.containsKey(id))
			{
				return null;
			}
			m_complaints.add(o("id", id, "reason", q.opt("reason"), "ut", user.optString("ut")));
			return GoodsServer.reply("ok");
		default:
			return null;
		}
	}
	
	/** Finds or creates (with the id given, or a new one) a brand/vendor/author/tag by type and name; for the card's attributes too. */
	JSONObject tag(String id, String t, String n, JSONObject contacts)
	{
		for(JSONObject g : m_tags.values())
		{
			if(g.optString("t").equals(t) && g.optString("n").equalsIgnoreCase(n))
			{
				return g;
			}
		}
		id = null != id ? id : (t.startsWith("tag") ? "t" : "b") + ++m_seq;
		JSONObject g = o("id", id, "t", t, "n", n, "contacts", contacts, "goods", new JSONArray());
		m_tags.put(id, g);
		return g;
	}
	
	/** The photos sent for the page's token (the newest one heads the page) and its reviews. */
	private static JSONObject photos(GoodsServer s, JSONObject r, String token, JSONObject user)
	{
		token = null == token ? r.optJSONObject("header").optString("contratoken") : token;
		s.area(photos.class).good(r, token, null, o("blockinfo", new JSONArray().put("photosv2")));
		return GoodsServer.put(r, "feedback", s.area(reviews.class).feedback(s, token, user));
	}
	
	/** An item type (lt) of the lists part is a tag: it goes to the tags with the goods of the card's tag of its name. */
	private void type(GoodsServer s, String id, JSONObject user)
	{
		for(JSONObject l : s.area(lists.class).m_lg)
		{
			if("lt".equals(l.optString("t")) && id.equals(l.optString("id")))
			{
				String n = l.optJSONObject("obj").optString("n");
				JSONArray g = new JSONArray();
				for(JSONObject v : s.area(card.class).m_values.values())
				{
					g = "tag".equals(v.optString("t")) && n.equalsIgnoreCase(v.optString("n")) ? s.area(card.class).goodsOf(v.optString("id"), user.optString("lang")) : g;
				}
				m_tags.put(id, o("id", id, "t", "lt", "n", n, "goods", g));
			}
		}
	}
	
	/** The shop of a Foursquare venue ({id, name, geo_lat, geo_long, address}), made on first sight (with the token given, or a new one). */
	JSONObject shop(JSONObject v, String token)
	{
		boolean fq = v.has("location");
		String fqid = v.optString("id");
		for(JSONObject s : m_shops.values())
		{
			if(s.optString("fqid").equals(fqid))
			{
				return s;
			}
		}
		JSONObject l = fq ? v.optJSONObject("location") : v;
		token = null != token ? token : "c" + ++m_seq;
		JSONObject s = o("token", token, "n", v.optString("name"), "fqid", fqid, "lat", l.optDouble(fq ? "lat" : "geo_lat"), "lng", l.optDouble(fq ? "lng" : "geo_long"),
				"contacts", o("addr", l.optString("address"), "phones", venuePhone(fqid)));
		m_shops.put(token, s);
		return s;
	}
	
	private String venuePhone(String fqid)
	{
		JSONObject v = m_venues.get(fqid);
		return null == v ? null : v.optJSONObject("contact").optString("phone", null);
	}
	
	private JSONObject rate(String token, JSONObject user)
	{
		int p = 0, m = 0;
		Map<String, Integer> r = m_rates.getOrDefault(token, new HashMap<>());
		for(int v : r.values())
		{
			p += v > 0 ? 1 : 0;
			m += v < 0 ? 1 : 0;
		}
		return o("cnt_p", p, "cnt_m", m, "self", r.getOrDefault(user.optString("ut"), 0));
	}
	
	private JSONObject shopPage(JSONObject s, JSONObject user)
	{
		String token = s.optString("token");
		JSONObject geo = o("type", "Point", "coordinates", new JSONArray(Arrays.asList(s.optDouble("lng"), s.optDouble("lat"))));
		return o("errorcode", "ok", "header", o("contratoken", token, "name", s.optString("n"), "fqid", s.optString("fqid"), "geo", geo),
				"rate", rate(token, user), "contacts", s.optJSONObject("contacts"), "admin", user.optBoolean("admin"));
	}
	
	/** The page of a tag, or (blockinfo "goods") only the next page of its goods from offset. */
	private JSONObject tagPage(JSONObject t, JSONObject q, JSONObject user)
	{
		JSONArray all = t.optJSONArray("goods"), g = new JSONArray();
		int off = Math.max(0, q.optInt("offset"));
		for(int i = off; i < all.length() && i < off + PAGE; i++)
		{
			g.put(all.opt(i));
		}
		JSONObject r = o("errorcode", "ok", "goods", o("g_strs", g, "moredata", off + PAGE < all.length()));
		if(String.valueOf(q.opt("blockinfo")).contains("goods"))
		{
			return r;
		}
		GoodsServer.put(r, "header", o("name", t.optString("n")));
		GoodsServer.put(r, "rate", rate(t.optString("id"), user));
		return GoodsServer.put(r, "contacts", t.optJSONObject("contacts"));
	}
	
	//====== outside hosts
	
	@Override public String http(GoodsServer s, String method, String host, String path, String body)
	{
		Map<String, String> q = new HashMap<>();
		int qm = path.indexOf('?');
		for(String kv : qm < 0 ? new String[0] : path.substring(qm + 1).split("&"))
		{
			int e = kv.indexOf('=');
			try
			{
				q.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			}
			catch(Exception ex) {}
		}
		String p = host + (qm < 0 ? path : path.substring(0, qm));
		// Only a token this stub issued, or the one fixed client id and secret pair, gets past
		// this check; Foursquare checks credentials against registered apps.
		if(p.startsWith("api.foursquare.com/") && !m_fqGrants.containsKey("t:" + q.get("oauth_token"))
				&& !("local-fq-key".equals(q.get("client_id")) && "local-fq-secret".equals(q.get("client_secret"))))
		{
			return fq(401, "invalid_auth", "Missing access credentials.", null);
		}
		double[] ll = latLng(q.get("ll"));
		switch(p)
		{
		case "api.foursquare.com/v2/venues/search":
			// With no ll, every venue matching the query comes back at distance 0, and radius is
			// not applied. Foursquare's venues/search instead requires ll or near and fails with a
			// parameter error without one.
			return fq(200, null, null, o("venues", near(ll, q.get("query"), q.get("radius"), q.get("limit"))));
		case "api.foursquare.com/v2/venues/explore":
			// Query and section are not passed on here, so explore returns every venue in radius,
			// nearest first, in one "recommended" group. Foursquare's venues/explore takes a query
			// and ranks its own recommendations.
			JSONArray items = new JSONArray(), vs = near(ll, null, q.get("radius"), q.get("limit"));
			for(int i = 0; i < vs.length(); i++)
			{
				items.put(o("venue", vs.opt(i)));
			}
			return fq(200, null, null, o("totalResults", vs.length(), "groups", new JSONArray().put(o("name", "recommended", "items", items))));
		case "api.foursquare.com/v2/venues/add":
			return "POST".equals(method) ? add(q, ll) : null;
		case "api.foursquare.com/v2/users/self":
			// Every token gets the same fixed name, gender and e-mail, and a call made with the
			// client id and secret alone still succeeds, with a null id. Foursquare returns the
			// token's own user and needs a user token for users/self.
			return fq(200, null, null, o("user", o("id", m_fqGrants.get("t:" + q.get("oauth_token")), "firstName", "Ivan", "lastName", "Petrov",
					"gender", "male", "contact", o("email", "ivan@fq.example"))));
		case "foursquare.com/oauth2/authenticate":
			// No login or consent page is shown, and client_id and response_type are ignored: the
			// redirect goes straight to redirect_uri with a code, and every code is tied to
			// "fq-user-1". Foursquare first asks the user to sign in and approve the app.
			String code = "code" + ++m_seq;
			m_fqGrants.put(code, "fq-user-1");
			return "HTTP/1.1 302 Found\r\nLocation: " + q.get("redirect_uri") + "?code=" + code + "\r\n\r\n";
		case "foursquare.com/oauth2/access_token":
			// Only the code (single use, since it is removed) and the client secret are checked.
			// Client_id, grant_type and redirect_uri are ignored here, though the Foursquare token
			// exchange checks them.
			String id = m_fqGrants.remove(q.get("code"));
			if(null == id || !"local-fq-secret".equals(q.get("client_secret")))
			{
				return "HTTP/1.1 400 Bad Request\r\n\r\n" + o("error", "invalid_grant");
			}
			String token = "fqt" + ++m_seq;
			m_fqGrants.put("t:" + token, id);
			return o("access_token", token).toString();
		case "maps.googleapis.com/maps/api/geocode/json":
			// No API key is read. Google's Geocoding API refuses requests without a valid key and
			// answers REQUEST_DENIED.
			return geocode(q.get("address"), latLng(q.get("latlng")));
		default:
			return null;
		}
	}
	
	private static String fq(int code, String type, String detail, JSONObject response)
	{
		String r = o("meta", o("code", code, "errorType", type, "errorDetail", detail), "response", null == response ? new JSONObject() : response).toString();
		return 200 == code ? r : "HTTP/1.1 " + code + " Error\r\n\r\n" + r;
	}
	
	/** Venues within radius (metres) of ll, nearest first, whose name holds the query. */
	private JSONArray near(double[] ll, String query, String radius, String limit)
	{
		List<JSONObject> hits = new ArrayList<>();
		for(JSONObject v : m_venues.values())
		{
			JSONObject l = v.optJSONObject("location");
			int d = null == ll ? 0 : (int) Math.round(dist(ll[0], ll[1], l.optDouble("lat"), l.optDouble("lng")));
			if((null == query || v.optString("name").toLowerCase().contains(query.trim().toLowerCase()))
					&& (null == ll || null == radius || d <= Integer.parseInt(radius)))
			{
				JSONObject c = o("location", o("distance", d));
				for(String k : new String[]{"id", "name", "contact", "stats"})
				{
					GoodsServer.put(c, k, v.opt(k));
				}
				for(String k : new String[]{"address", "city", "country", "lat", "lng"})
				{
					GoodsServer.put(c.optJSONObject("location"), k, l.opt(k));
				}
				hits.add(c);
			}
		}
		hits.sort((a, b) -> a.optJSONObject("location").optInt("distance") - b.optJSONObject("location").optInt("distance"));
		return new JSONArray(hits.subList(0, Math.min(hits.size(), null == limit ? 50 : Integer.parseInt(limit))));
	}
	
	/** venues/add: a new venue, or 409 with the venues of the same name within 100 m unless they were seen (ignoreDuplicatesKey). */
	private String add(Map<String, String> q, double[] ll)
	{
		String name = q.getOrDefault("name", "").trim();
		if(name.isEmpty() || null == ll)
		{
			return fq(400, "param_error", name.isEmpty() ? "Must provide a venue name" : "Must provide parameter ll", null);
		}
		JSONArray dups = new JSONArray();
		for(JSONObject v : m_venues.values())
		{
			JSONObject l = v.optJSONObject("location");
			if(v.optString("name").equalsIgnoreCase(name) && dist(ll[0], ll[1], l.optDouble("lat"), l.optDouble("lng")) <= 100)
			{
				dups.put(v);
			}
		}
		if(0 < dups.length() && !(Boolean.parseBoolean(q.get("ignoreDuplicates")) && name.equalsIgnoreCase(m_dupKeys.get(q.get("ignoreDuplicatesKey")))))
		{
			String key = "dk" + ++m_seq;
			m_dupKeys.put(key, name);
			return fq(409, "duplicate", "Found duplicates", o("candidateDuplicateVenues", dups, "ignoreDuplicatesKey", key));
		}
		Object[] at = nearest(ll);
		String id = venue(name, q.get("address"), null == at ? null : (String) at[1], ll[0], ll[1], null, 0, q.get("foreignCreatorKey"));
		GoodsServer.put(m_venues.get(id), "categories", new JSONArray().put(o("id", q.get("primaryCategoryId"), "primary", true)));
		return fq(200, null, null, o("venue", m_venues.get(id)));
	}
	
	private String geocode(String address, double[] ll)
	{
		JSONArray res = new JSONArray();
		for(Object[] p : m_places)
		{
			if(null != address && words((String) p[0]).containsAll(words(address)))
			{
				res.put(result(p));
			}
		}
		Object[] n = null == ll ? null : nearest(ll);
		if(null != n && dist(ll[0], ll[1], (Double) n[3], (Double) n[4]) < 2000)
		{
			res.put(result(n));
		}
		return o("status", 0 < res.length() ? "OK" : "ZERO_RESULTS", "results", res).toString();
	}
	
	private static JSONObject result(Object[] p)
	{
		// Each component has only long_name, and each result only locality and country, with no
		// place_id, viewport or location_type. Google's results carry short_name in every
		// component and a place_id.
		JSONArray c = new JSONArray().put(o("long_name", p[1], "types", new JSONArray().put("locality").put("political")))
				.put(o("long_name", p[2], "types", new JSONArray().put("country").put("political")));
		return o("formatted_address", p[0], "address_components", c, "geometry", o("location", o("lat", p[3], "lng", p[4])), "types", new JSONArray().put("street_address"));
	}
	
	private Object[] nearest(double[] ll)
	{
		Object[] n = null;
		for(Object[] p : m_places)
		{
			if(null == n || dist(ll[0], ll[1], (Double) p[3], (Double) p[4]) < dist(ll[0], ll[1], (Double) n[3], (Double) n[4]))
			{
				n = p;
			}
		}
		return n;
	}
	
	private static List<String> words(String s)
	{
		List<String> w = new ArrayList<>();
		for(String x : s.toLowerCase().split("[^\\p{L}\\p{N}]+"))
		{
			if(!x.isEmpty())
			{
				w.add(x);
			}
		}
		return w;
	}
	
	private void place(String addr, String city, String country, double lat, double lng)
	{
		m_places.add(new Object[]{addr, city, country, lat, lng});
	}
	
	private String venue(String name, String addr, String city, double lat, double lng, String phone, int checkins, String creator)
	{
		String id = String.format("5a%022d", ++m_seq);
		m_venues.put(id, o("id", id, "name", name, "location", o("address", addr, "city", city, "country", "Russia", "lat", lat, "lng", lng),
				"contact", o("phone", phone), "stats", o("checkinsCount", checkins), "creator", creator));
		return id;
	}
	
	private static double[] latLng(String s)
	{
		String[] a = null == s ? new String[0] : s.split(",");
		try
		{
			return 2 == a.length ? new double[]{Double.parseDouble(a[0]), Double.parseDouble(a[1])} : null;
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
	
	/** Metres between two points (haversine). */
	static double dist(double lat1, double lng1, double lat2, double lng2)
	{
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
	
	/** EAN-13 with its check digit from the first 12 digits. */
	private static String ean(String d12)
	{
		int sum = 0;
		for(int i = 0; i < 12; i++)
		{
			sum += (d12.charAt(i) - '0') * (0 == i % 2 ? 1 : 3);
		}
		return d12 + (10 - sum % 10) % 10;
	}
	
	private static JSONObject o(Object... kv)
	{
		JSONObject r = new JSONObject();
		for(int i = 0; i < kv.length; i += 2)
		{
			GoodsServer.put(r, (String) kv[i], kv[i + 1]);
		}
		return r;
	}
}
