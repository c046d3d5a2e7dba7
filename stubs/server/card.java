// Stands in for the app's server: product cards, attributes, rates and favourites.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cards by gtoken: {gt, ean, c (created), attrs {lang: {t: {id, t, cont, ut, complaints}}} (the first
 * language is the card's own), tags [{id, ut}], grp [ids], rates {ut: 1|-1}, favor/want {ut: ms},
 * scans {ut: {c, u, cnt, st (the scan time last counted)}}, photos [{ptoken}]}. Linked values
 * (maker, vendor, author, publisher, tag, group) by id: {id, t, n}. Other areas add blocks to a GOOD_GET reply by answering the internal
 * action "good_blocks" (q = the reply, header/gtoken set) with null.
 */
class card implements area
{
	/** Attribute types in order of priority: t, label, whether the app may add it. */
	static final String[][] TYPES = {{"name", "Название", "1"}, {"proiz", "Производитель", ""}, {"vendor", "Бренд", "1"},
			{"author", "Автор", "1"}, {"publisher", "Издательство", "1"}, {"desc", "Описание", "1"}, {"cons", "Состав", "1"},
			{"ener", "Энергетическая ценность", "1"}, {"vol", "Объём", "1"}, {"weight", "Вес", "1"}, {"alc", "Крепость", "1"},
			{"expr", "Срок годности", "1"}, {"pages", "Страниц", "1"}, {"copies", "Тираж", "1"}, {"binding", "Переплёт", "1"},
			{"year", "Год", "1"}, {"cert", "Сертификат", "1"}, {"tag", "Метка", "1"}};
	static final String LINKED = "proiz vendor author publisher tag";
	
	final Map<String, JSONObject> m_cards = new LinkedHashMap<>();
	final Map<String, String> m_eans = new HashMap<>();
	final Map<String, JSONObject> m_values = new LinkedHashMap<>();
	final Map<String, JSONObject> m_egais = new HashMap<>();
	private final Map<String, String> m_images = new HashMap<>();
	private int m_ids = 0;
	
	card()
	{
		String[] v = {"grp", "Продукты питания", "grp", "Молочные продукты", "tag", "молоко", "tag", "завтрак", "proiz", "Молочный комбинат",
				"vendor", "Луговое", "author", "Марина Лесная", "publisher", "Северная книга", "proiz", "Винодельня Долина"};
		for(int i = 0; i < v.length; i += 2)
		{
			value(v[i], v[i + 1]);
		}
		JSONObject milk = seed("4601234567893", "ru", "name", "Молоко 3,2%", "desc", "Пастеризованное молоко", "vol", "1000", "proiz", "at5", "vendor", "at6");
		seed(milk, "en", "name", "Milk 3.2%", "desc", "Pasteurised milk");
		put(milk, "grp", new JSONArray().put("at1").put("at2"));
		milk.optJSONArray("tags").put(o("id", "at3")).put(o("id", "at4"));
		seed("9785200000012", "ru", "name", "Лесные тропы", "author", "at7", "publisher", "at8", "pages", "320", "year", "2015");
		JSONObject wine = seed("46012340", "ru", "name", "Вино столовое красное сухое", "alc", "12", "vol", "750", "proiz", "at9");
		m_egais.put("22N00001D4KPL0RB40Q0RL3050400200300801CZKJ6YGSR84ZBC3AWKGN2TXSO6JD", o("FullName", "Вино столовое красное сухое", "vol", 0.75,
				"alcvol", 12, "gt", wine.optString("gt"), "ean", 46012340, "alc_code", "0150320000003386411", "alcgrpcode", "403",
				"alcgrpname", "Вино столовое", "proiz", o("id", "010000000381", "name", "Винодельня Долина", "country", "643", "addr",
				"Краснодарский край, ст. Долинная", "INN", "2301000001", "KPP", "230101001")));
	}
	
	static JSONObject o(Object... kv)
	{
		JSONObject r = new JSONObject();
		for(int i = 0; i < kv.length; i += 2)
		{
			put(r, (String) kv[i], kv[i + 1]);
		}
		return r;
	}
	
	static JSONObject put(JSONObject o, String k, Object v)
	{
		return GoodsServer.put(o, k, v);
	}
	
	static boolean has(JSONArray a, String v)
	{
		for(int i = 0; null != a && i < a.length(); i++)
		{
			if(v.equals(a.optString(i)))
			{
				return true;
			}
		}
		return false;
	}
	
	private String id()
	{
		return "at" + ++m_ids;
	}
	
	private JSONObject value(String t, String n)
	{
		JSONObject v = o("id", id(), "t", t, "n", n);
		m_values.put(v.optString("id"), v);
		return v;
	}
	
	private JSONObject seed(String ean, String lang, String... ta)
	{
		return seed(create(ean), lang, ta);
	}
	
	private JSONObject seed(JSONObject c, String lang, String... ta)
	{
		for(int i = 0; i < ta.length; i += 2)
		{
			set(c, lang, ta[i], ta[i + 1], "");
		}
		return c;
	}
	
	static boolean validEan(String code)
	{
		if(null == code || !code.matches("\\d{8}|\\d{12,13}"))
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
	
	private JSONObject create(String ean)
	{
		String gt = UUID.randomUUID().toString().replace("-", "");
		JSONObject c = o("gt", gt, "ean", ean, "c", System.currentTimeMillis(), "attrs", new JSONObject(), "tags", new JSONArray(),
				"grp", new JSONArray(), "rates", new JSONObject(), "favor", new JSONObject(), "want", new JSONObject(), "scans", new JSONObject(),
				"photos", new JSONArray());
		m_cards.put(gt, c);
		m_eans.put(ean, gt);
		return c;
	}
	
	/** The card of a gtoken, or of an EAN (created for a valid one when create is set); null if none. */
	JSONObject find(String code, boolean isEan, boolean create)
	{
		if(!isEan)
		{
			return m_cards.get(code);
		}
		String gt = m_eans.get(code);
		return null != gt ? m_cards.get(gt) : create && validEan(code) ? create(code) : null;
	}
	
	/** The language shown: the asked one if the card has it, else the user's, else the card's own (set_attr stores in the asked one). */
	static String lang(JSONObject c, String asked, JSONObject user)
	{
		JSONObject a = c.optJSONObject("attrs");
		String own = a.keys().hasNext() ? a.keys().next() : "ru";
		return a.has(String.valueOf(asked)) ? asked : a.has(user.optString("lang")) ? user.optString("lang") : own;
	}
	
	/** The stored attributes in a language: the card's own ones, overridden by that language's. */
	static JSONObject attrs(JSONObject c, String lang)
	{
		JSONObject r = new JSONObject(), a = c.optJSONObject("attrs");
		for(String l : new String[]{a.keys().hasNext() ? a.keys().next() : lang, lang})
		{
			JSONObject la = a.optJSONObject(l);
			for(Iterator<String> i = null == la ? null : la.keys(); null != i && i.hasNext();)
			{
				String t = i.next();
				put(r, t, la.opt(t));
			}
		}
		return r;
	}
	
	String name(JSONObject c, String lang)
	{
		return attrs(c, lang).optJSONObject("name") == null ? null : attrs(c, lang).optJSONObject("name").optString("cont");
	}
	
	static int type(String t)
	{
		for(int i = 0; i < TYPES.length; i++)
		{
			if(TYPES[i][0].equals(t))
			{
				return i;
			}
		}
		return -1;
	}
	
	static int prio(String t)
	{
		return (TYPES.length - type(t)) * 10;
	}
	
	/** One attribute as the app reads it; the name carries no label, so it makes no row. */
	JSONObject attrOut(JSONObject a, JSONObject user)
	{
		String t = a.optString("t");
		Object cont = a.opt("cont");
		JSONObject v = m_values.get(String.valueOf(cont));
		JSONObject r = o("t", t, "prio", prio(t), "st", 0, "id", a.opt("id"), "cont", LINKED.contains(t) && null != v ? o("n", v.opt("n"), "id", v.opt("id")) : cont,
				"edit", !TYPES[type(t)][2].isEmpty(), "del", user.optString("ut").equals(a.optString("ut")));
		return "name".equals(t) ? r : put(r, "n", TYPES[type(t)][1]);
	}
	
	static JSONObject date(long ms)
	{
		return o("$date", ms);
	}
	
	JSONObject rate(JSONObject c, JSONObject user)
	{
		JSONObject rates = c.optJSONObject("rates");
		int p = 0, m = 0;
		for(Iterator<String> i = rates.keys(); i.hasNext();)
		{
			if(rates.optInt(i.next()) > 0) p++;
			else m++;
		}
		return o("cnt_p", p, "cnt_m", m, "self", null == user ? 0 : rates.optInt(user.optString("ut")));
	}
	
	static JSONObject userPtoken(JSONObject u)
	{
		return u.has("ptoken") ? u.optJSONObject("ptoken") : o("id", "u:" + u.optString("ut"), "u", date(0));
	}
	
	/** A short form of a card for lists: gt, n, ptoken, rate, e (scans), s_fbcnt. */
	JSONObject gStr(JSONObject c, String lang)
	{
		int scans = 0;
		for(Iterator<String> i = c.optJSONObject("scans").keys(); i.hasNext();)
		{
			scans += c.optJSONObject("scans").optJSONObject(i.next()).optInt("cnt");
		}
		JSONObject r = rate(c, null);
		return o("gt", c.opt("gt"), "n", name(c, lang(c, lang, new JSONObject())), "ptoken", o("id", "g:" + c.optString("gt"), "u", date(c.optLong("c"))),
				"rate", o("cnt_p", r.opt("cnt_p"), "cnt_m", r.opt("cnt_m")), "e", scans, "s_fbcnt", 0);
	}
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "good_get":
			return q.has("type") && has(q.optJSONArray("blockinfo"), "header") ? goodGet(s, q, user) : q.has("type") ? blocks(s, q) : null;
		case "attrlist_get":
			JSONArray list = new JSONArray();
			for(String[] t : TYPES)
			{
				list.put(o("t", t[0], "n", t[1], "prio", prio(t[0]), "add", !t[2].isEmpty()));
			}
			return put(GoodsServer.reply("ok"), "attr", list);
		case "icon_get":
			String tok = q.optString("token"), img = image(tok);
			JSONObject ic = null == img ? null : m_cards.get(tok.substring(2));
			return null == img ? s.area(photos.class).icon(tok) : o("errorcode", "ok", "ptoken", o("id", tok, "u", date(null == ic ? 0 : ic.optLong("c"))), "img", img);
		case "set_attr":
			return setAttr(q, user);
		case "search_attr":
			return q.optString("t").matches("proiz|vendor|author|publisher|tag") ? searchAttr(s, q) : null;
		case "proiz_get":
			return page(s, q.optString("token"), user);
		case "rate":
			return "GOOD".equals(q.optString("type")) ? rateGood(q, user) : null;
		case "set_fav":
		case "set_wished":
			return fav(q, user, "set_fav".equals(action) ? "favor" : "want");
		case "complain":
			return "ATTR".equals(q.optString("type")) ? complain(q, user) : null;
		case "egais_get":
			JSONObject e = m_egais.get(q.optString("token"));
			return null == e ? GoodsServer.reply("error") : put(GoodsServer.reply("ok"), "egais_info", e);
		default:
			return null;
		}
	}
	
	JSONObject goodGet(GoodsServer s, JSONObject q, JSONObject user)
	{
		String ut = user.optString("ut");
		JSONObject c = find(q.optString("code"), "EAN".equals(q.optString("type")), true);
		if(null == c)
		{
			return GoodsServer.reply("error");
		}
		long now = System.currentTimeMillis();
		JSONObject scans = c.optJSONObject("scans"), self = scans.optJSONObject(ut);
		if(q.optLong("scantime", -1) > 0 && (null == self || q.optLong("scantime") != self.optLong("st")))
		{
			put(scans, ut, self = o("c", null == self ? now : self.optLong("c"), "u", now, "cnt", null == self ? 1 : self.optInt("cnt") + 1, "st", q.optLong("scantime")));
		}
		String lang = lang(c, q.optString("lang", null), user);
		JSONObject attrs = attrs(c, lang);
		JSONArray attr = new JSONArray(), tags = new JSONArray(), grp = new JSONArray(), photos = c.optJSONArray("photos"), acts = new JSONArray();
		for(Iterator<String> i = attrs.keys(); i.hasNext();)
		{
			attr.put(attrOut(attrs.optJSONObject(i.next()), user));
		}
		for(int i = 0; i < c.optJSONArray("tags").length(); i++)
		{
			JSONObject v = m_values.get(c.optJSONArray("tags").optJSONObject(i).optString("id"));
			tags.put(o("n", v.opt("n"), "id", v.opt("id")));
		}
		for(int i = 0; i < c.optJSONArray("grp").length(); i++)
		{
			String g = c.optJSONArray("grp").optString(i);
			grp.put(o("n", m_values.get(g).opt("n"), "id", g));
		}
		Map<String, JSONArray> who = new LinkedHashMap<>();
		for(Iterator<String> i = scans.keys(); i.hasNext();)
		{
			who.computeIfAbsent(i.next(), k -> new JSONArray()).put(0);
		}
		for(Iterator<String> i = c.optJSONObject("rates").keys(); i.hasNext();)
		{
			String u = i.next();
			who.computeIfAbsent(u, k -> new JSONArray()).put(c.optJSONObject("rates").optInt(u) > 0 ? 4 : 5);
		}
		for(Map.Entry<String, JSONArray> w : who.entrySet())
		{
			JSONObject u = s.m_users.get(w.getKey());
			if(null != u)
			{
				acts.put(o("u_str", o("ptoken", userPtoken(u), "nn", u.opt("nn"), "ut", w.getKey()), "fr", false, "acts", w.getValue()));
			}
		}
		JSONArray langs = new JSONArray();
		for(Iterator<String> i = c.optJSONObject("attrs").keys(); i.hasNext();)
		{
			langs.put(i.next());
		}
		JSONObject header = o("gtoken", c.opt("gt"), "ean", Long.parseLong(c.optString("ean")),
				"langs", langs, "lang", lang, "allow_pur", true, "favor", c.optJSONObject("favor").has(ut), "want", c.optJSONObject("want").has(ut));
		if(null != self)
		{
			put(header, "self", o("c", date(self.optLong("c")), "u", date(self.optLong("u")), "cnt", self.optInt("cnt")));
		}
		if(null != name(c, lang))
		{
			put(header, "name", name(c, lang));
		}
		JSONObject r = GoodsServer.reply("ok");
		for(Object[] kv : new Object[][]{{"header", header}, {"rate", rate(c, user)}, {"attr", attr}, {"tags", tags}, {"grp", o("cont", grp)},
				{"photosv2", o("ptokens", photos, "moredata", false)}, {"actions", o("u_strs", acts)}})
		{
			put(r, (String) kv[0], kv[1]);
		}
		for(area a : s.m_areas)
		{
			if(a != this)
			{
				a.handle(s, "good_blocks", r, user);
			}
		}
		s.area(photos.class).good(r, c.optString("gt"), c.optString("ean"), q);
		return r;
	}
	
	/** The photo and price blocks alone (gallery, priceall) of a known card. */
	JSONObject blocks(GoodsServer s, JSONObject q)
	{
		JSONObject c = find(q.optString("code"), "EAN".equals(q.optString("type")), false), r = GoodsServer.reply("ok");
		if(null != c)
		{
			s.area(photos.class).good(r, c.optString("gt"), c.optString("ean"), q);
		}
		return null == c ? null : r;
	}
	
	/** Stores an attribute (a linked one by value id); null when the value is not acceptable. */
	JSONObject set(JSONObject c, String lang, String t, Object cont, String ut)
	{
		if("tag".equals(t))
		{
			JSONObject v = m_values.get(String.valueOf(cont));
			if(null == v || !"tag".equals(v.optString("t")))
			{
				return null;
			}
			for(int i = 0; i < c.optJSONArray("tags").length(); i++)
			{
				JSONObject e = c.optJSONArray("tags").optJSONObject(i);
				if(cont.equals(e.optString("id")))
				{
					return o("id", cont, "t", t, "cont", cont, "ut", e.optString("ut"));
				}
			}
			c.optJSONArray("tags").put(o("id", cont, "ut", ut));
			return o("id", cont, "t", t, "cont", cont, "ut", ut);
		}
		if(type(t) < 0 || (LINKED.contains(t) && !(m_values.containsKey(String.valueOf(cont)) && t.equals(m_values.get(cont).optString("t"))))
				|| String.valueOf(cont).trim().isEmpty())
		{
			return null;
		}
		JSONObject a = c.optJSONObject("attrs");
		if(!a.has(lang))
		{
			put(a, lang, new JSONObject());
		}
		JSONObject at = o("id", id(), "t", t, "cont", cont, "ut", ut);
		put(a.optJSONObject(lang), t, at);
		return at;
	}
	
	JSONObject setAttr(JSONObject q, JSONObject user)
	{
		JSONObject c = find(q.optString("gtoken"), false, false);
		String t = q.optString("t"), ut = user.optString("ut");
		if(null == c)
		{
			return GoodsServer.reply("error");
		}
		if(q.optBoolean("del"))
		{
			String id = q.optString("id");
			JSONArray tags = c.optJSONArray("tags");
			for(int i = 0; i < tags.length(); i++)
			{
				if("tag".equals(t) && id.equals(tags.optJSONObject(i).optString("id")) && ut.equals(tags.optJSONObject(i).optString("ut")))
				{
					tags.remove(i);
					return put(GoodsServer.reply("ok"), "attr", o("t", t, "st", -1, "id", id));
				}
			}
			for(Iterator<String> l = c.optJSONObject("attrs").keys(); l.hasNext();)
			{
				JSONObject la = c.optJSONObject("attrs").optJSONObject(l.next()), a = la.optJSONObject(t);
				if(null != a && id.equals(a.optString("id")) && ut.equals(a.optString("ut")))
				{
					la.remove(t);
					return put(GoodsServer.reply("ok"), "attr", o("t", t, "st", -1, "id", id));
				}
			}
			return GoodsServer.reply("error");
		}
		Object cont;
		if(q.optBoolean("generated"))
		{
			String n = q.optString("n").trim();
			JSONObject v = null;
			for(JSONObject e : m_values.values())
			{
				v = t.equals(e.optString("t")) && n.equalsIgnoreCase(e.optString("n")) ? e : v;
			}
			cont = n.length() < 2 || !LINKED.contains(t) ? "" : (null != v ? v : value(t, n)).optString("id");
		}
		else
		{
			JSONArray vals = q.optJSONArray("cont");
			if(null == vals || vals.isNull(0) && !"ener".equals(t))
			{
				return GoodsServer.reply("error");
			}
			String[] en = {"en_cc", "en_p", "en_f", "en_c"};
			JSONObject ener = new JSONObject();
			for(int i = 0; "ener".equals(t) && i < vals.length() && i < en.length; i++)
			{
				if(!vals.optString(i).isEmpty() && !vals.isNull(i))
				{
					put(ener, en[i], vals.optDouble(i));
				}
			}
			cont = "ener".equals(t) ? (ener.length() > 0 ? ener : "") : vals.optString(0).trim();
		}
		if("name".equals(t) && String.valueOf(cont).length() < 2)
		{
			return GoodsServer.reply("error");
		}
		JSONObject a = set(c, q.optString("lang", lang(c, null, user)), t, cont, ut);
		return null == a ? GoodsServer.reply("error") : put(GoodsServer.reply("ok"), "attr", attrOut(a, user));
	}
	
	/** Values of type t by name, the card's own and the shops part's brands and tags; cnt counts their goods. */
	JSONObject searchAttr(GoodsServer s, JSONObject q)
	{
		String t = q.optString("t"), query = q.optString("q").trim().toLowerCase();
		int offset = Math.max(0, q.optInt("offset")), limit = q.optInt("limit", 25), n = 0;
		JSONArray found = new JSONArray();
		List<JSONObject> all = new ArrayList<>(m_values.values());
		for(JSONObject v : s.area(shops.class).m_tags.values())
		{
			if(!m_values.containsKey(v.optString("id")))
			{
				all.add(v);
			}
		}
		for(JSONObject v : all)
		{
			if(t.equals(v.optString("t")) && query.length() >= 2 && v.optString("n").toLowerCase().contains(query) && n++ >= offset && found.length() < limit)
			{
				found.put(o("id", v.opt("id"), "n", v.opt("n"), "cnt", v.has("goods") ? v.optJSONArray("goods").length() : goodsOf(v.optString("id"), "").length()));
			}
		}
		return o("errorcode", "ok", "search_str", found, "moredata", n > offset + found.length());
	}
	
	JSONArray goodsOf(String id, String lang)
	{
		JSONArray g = new JSONArray();
		for(JSONObject c : m_cards.values())
		{
			if(c.toString().contains("\"" + id + "\""))
			{
				g.put(gStr(c, lang));
			}
		}
		return g;
	}
	
	/** A value's page is the shops part's (likes, contacts, goods by pages): the value goes there with the cards that hold it. */
	private JSONObject page(GoodsServer s, String id, JSONObject user)
	{
		JSONObject v = m_values.get(id);
		if(null != v)
		{
			s.area(shops.class).m_tags.put(id, o("id", id, "t", v.opt("t"), "n", v.opt("n"), "goods", goodsOf(id, user.optString("lang"))));
		}
		return null;
	}
	
	JSONObject rateGood(JSONObject q, JSONObject user)
	{
		JSONObject c = find(q.optString("token"), q.optBoolean("ean"), false);
		int rate = q.optInt("rate", 2);
		if(null == c || Math.abs(rate) > 1)
		{
			return GoodsServer.reply("error");
		}
		if(0 == rate)
		{
			c.optJSONObject("rates").remove(user.optString("ut"));
		}
		else
		{
			put(c.optJSONObject("rates"), user.optString("ut"), rate);
		}
		return put(GoodsServer.reply("ok"), "rate", rate(c, user));
	}
	
	JSONObject fav(JSONObject q, JSONObject user, String key)
	{
		String t = q.optString("token"), ut = user.optString("ut");
		JSONObject c = m_cards.containsKey(t) ? m_cards.get(t) : find(t, true, false);
		if(null == c || !q.has(key))
		{
			return GoodsServer.reply("error");
		}
		if(q.optBoolean(key))
		{
			put(c.optJSONObject(key), ut, System.currentTimeMillis());
		}
		else
		{
			c.optJSONObject(key).remove(ut);
		}
		return o("errorcode", "ok", "token", c.opt("gt"), "favor", c.optJSONObject("favor").has(ut), "want", c.optJSONObject("want").has(ut));
	}
	
	JSONObject complain(JSONObject q, JSONObject user)
	{
		String id = q.optString("id");
		for(JSONObject c : m_cards.values())
		{
			for(Iterator<String> l = c.optJSONObject("attrs").keys(); l.hasNext();)
			{
				JSONObject la = c.optJSONObject("attrs").optJSONObject(l.next());
				for(Iterator<String> i = la.keys(); i.hasNext();)
				{
					JSONObject a = la.optJSONObject(i.next());
					if(id.equals(a.optString("id")))
					{
						JSONObject cs = a.optJSONObject("complaints");
						put(a, "complaints", put(null == cs ? new JSONObject() : cs, user.optString("ut"), q.optString("reason")));
						return GoodsServer.reply("ok");
					}
				}
			}
		}
		return GoodsServer.reply("error");
	}
	
	/** A plain picture for a card ("g:<gt>") or a user without a photo ("u:<ut>"), Base64 PNG. */
	synchronized String image(String id)
	{
		if(!id.startsWith("g:") && !id.startsWith("u:"))
		{
			return null;
		}
		return m_images.computeIfAbsent(id, k -> {
			BufferedImage b = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = b.createGraphics();
			g.setColor(Color.getHSBColor((k.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
			g.fillRect(0, 0, 64, 64);
			g.setColor(Color.WHITE);
			g.fillOval(16, 16, 32, 32);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				ImageIO.write(b, "png", out);
			}
			catch(Exception e) {}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		});
	}
}
