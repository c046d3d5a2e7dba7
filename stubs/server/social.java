// Stands in for the app's server: linked social accounts and friends found by them; by path, for the networks' sign-in pages and APIs.
package server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each network signs in a user of its own, by "login" in the page's query (a new one without it):
 * an id, names, an e-mail and a new access token per sign-in; "friends" (logins, comma-separated)
 * makes them the user's friends on that network, whose APIs list them.
 */
class social implements area
{
	/** The network keys of socialSave / socialRemove / contacts, to the AUTH types. */
	static final Map<String, String> TYPES = Map.of("facebook", "FB", "vk", "VK", "gplus", "GOOGLE", "twitter", "TWITTER", "fq", "FQ");
	private final Map<String, JSONObject> m_accounts = new HashMap<>(); // "<network>:<login>" -> account
	private final Map<String, JSONObject> m_tokens = new HashMap<>();   // access token, code or verifier -> account
	private final Map<String, Set<String>> m_found = new HashMap<>();   // ut -> accounts found by its networks' friends
	private final Map<String, Set<String>> m_unseen = new HashMap<>();  // ut -> those of them not listed yet (badges/slc)
	private final Map<String, Set<JSONObject>> m_friends = new HashMap<>(); // "<network>:<login>" -> its friends there
	private JSONObject m_twitter;  // the last Twitter access token's account: verify_credentials names it only in a header
	private int m_next = 1000;
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "profile_set":
			return TYPES.containsKey(q.optString("type")) ? link(s, q, user.optString("ut")) : null;
		case "soc_users":
			return socUsers(s, q, user);
		default:
			return null;
		}
	}
	
	/** socialSave (id, token) links the network account to the user, socialRemove (del) unlinks it. */
	private JSONObject link(GoodsServer s, JSONObject q, String ut)
	{
		String type = TYPES.get(q.optString("type")) + ":";
		if(!q.optBoolean("del") && q.optString("id").isEmpty())
		{
			return GoodsServer.reply("error");
		}
		s.m_socials.entrySet().removeIf(e -> e.getKey().startsWith(type) && ut.equals(e.getValue()));
		if(!q.optBoolean("del"))
		{
			s.m_socials.put(type + q.optString("id"), ut);
		}
		return GoodsServer.reply("ok");
	}
	
	/** The user's linked network ids by network key, as PROFILE_GET's "contacts" names them. */
	JSONObject contacts(GoodsServer s, String ut)
	{
		JSONObject r = new JSONObject();
		TYPES.forEach((k, t) -> s.m_socials.forEach((id, u) -> {
			if(ut.equals(u) && id.startsWith(t + ":"))
			{
				GoodsServer.put(r, k, id.substring(t.length() + 1));
			}
		}));
		return r;
	}
	
	/**
	 * With "contacts" ({type: email, phone or a network key, id}): the accounts they name, those found
	 * by a network remembered for the user; with "offset": a page of all the remembered ones, which
	 * are then no longer unseen.
	 */
	private JSONObject socUsers(GoodsServer s, JSONObject q, JSONObject user)
	{
		String ut = user.optString("ut");
		people p = s.area(people.class);
		Set<String> found = m_found.computeIfAbsent(ut, k -> new LinkedHashSet<>()), unseen = m_unseen.computeIfAbsent(ut, k -> new HashSet<>());
		JSONArray c = q.optJSONArray("contacts");
		Map<String, String> list = new HashMap<>();
		for(int i = 0; null != c && i < c.length(); i++)
		{
			JSONObject o = c.optJSONObject(i);
			String t = o.optString("type"), id = o.optString("id").trim();
			String f = "email".equals(t) ? s.m_emails.get(id.toLowerCase()) : "phone".equals(t) ? p.byPhone(s, id) : TYPES.containsKey(t) ? s.m_socials.get(TYPES.get(t) + ":" + id) : null;
			if(null != f && !ut.equals(f) && (!TYPES.containsKey(t) || found.add(f) && unseen.add(f)))
			{
				list.put(f, t);
			}
		}
		if(null == c)
		{
			found.forEach(f -> list.put(f, null));
		}
		JSONObject r = p.users(s, user, null == c ? Math.max(0, q.optInt("offset")) : 0, u -> list.containsKey(u.optString("ut")), list);
		JSONArray a = r.optJSONArray("users");
		for(int i = 0; null == c && i < a.length(); i++)
		{
			unseen.remove(a.optJSONObject(i).optJSONObject("u_str").optString("ut"));
		}
		return r;
	}
	
	int unseen(String ut)
	{
		return m_unseen.getOrDefault(ut, Set.of()).size();
	}
	
	@Override public synchronized String http(GoodsServer s, String method, String host, String path, String body)
	{
		Map<String, String> p = query(path.replaceAll("^[^?]*\\??", "") + "&" + body);
		JSONObject a;
		try
		{
			switch(host + path.replaceAll("\\?.*", ""))
			{
			case "oauth.vk.com/authorize":
				return p.containsKey("deny") ? "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied"
						: "https://oauth.vk.com/blank.html#access_token=" + token(a = account("vk", p)) + "&expires_in=86400&user_id=" + a.optString("id");
			case "api.vk.com/method/users.get":
				a = m_tokens.get(p.get("access_token"));
				return null == a ? null : new JSONObject().put("response", new JSONArray().put(new JSONObject().put("id", a.optString("id")).put("first_name", a.optString("first"))
						.put("last_name", a.optString("last")).put("photo_200", "https://img.vk.example/" + a.optString("id") + ".jpg"))).toString();
			case "www.facebook.com/dialog/oauth":
				// Facebook's login dialog redirects to the given redirect_uri with the result, but
				// this stub ignores redirect_uri and returns the token and user id as JSON.
				return new JSONObject().put("access_token", token(a = account("facebook", p))).put("user_id", a.optString("id")).toString();
			case "api.vk.com/method/friends.get":
			case "graph.facebook.com/me/friends":
			case "api.foursquare.com/v2/users/self/friends":
				a = m_tokens.get(p.getOrDefault("access_token", p.get("oauth_token")));
				JSONArray l = new JSONArray();
				for(JSONObject f : null == a ? Set.<JSONObject>of() : m_friends.getOrDefault(a.optString("net") + ":" + a.optString("login"), Set.of()))
				{
					l.put(new JSONObject().put("id", f.optString("id")).put("first_name", f.optString("first")).put("last_name", f.optString("last")).put("name", f.optString("first") + " " + f.optString("last"))
							.put("firstName", f.optString("first")).put("lastName", f.optString("last")));
				}
				return null == a ? null : path.startsWith("/method") ? new JSONObject().put("response", new JSONObject().put("count", l.length()).put("items", l)).toString()
						: host.startsWith("graph") ? new JSONObject().put("data", l).toString() : new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("friends", new JSONObject().put("count", l.length()).put("items", l))).toString();
			case "graph.facebook.com/me":
				a = m_tokens.get(p.get("access_token"));
				// Every account gets the same gender and birthday here, whatever its login, while
				// Facebook returns the signed-in user's own values.
				return null == a ? null : new JSONObject().put("id", a.optString("id")).put("first_name", a.optString("first")).put("last_name", a.optString("last"))
						.put("email", a.optString("email")).put("gender", "male").put("birthday", "07/21/1990").toString();
			case "accounts.google.com/signin":
				a = account("google", p);
				return new JSONObject().put("id", a.optString("id")).put("email", a.optString("email")).put("givenName", a.optString("first"))
						.put("familyName", a.optString("last")).put("displayName", a.optString("first") + " " + a.optString("last")).put("tokenId", token(a)).toString();
			case "foursquare.com/oauth2/authenticate":
				return p.get("redirect_uri") + (p.containsKey("deny") ? "?error=access_denied" : "?code=" + token(account("fq", p)));
			case "foursquare.com/oauth2/access_token":
				a = m_tokens.remove(p.get("code"));
				return null == a ? null : new JSONObject().put("access_token", token(a)).toString();
			case "api.foursquare.com/v2/users/self":
				a = m_tokens.get(p.get("oauth_token"));
				// Every account gets the same gender here, while Foursquare returns the user's
				// own.
				return null == a ? null : new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("user", new JSONObject().put("id", a.optString("id"))
						.put("firstName", a.optString("first")).put("lastName", a.optString("last")).put("gender", "female").put("contact", new JSONObject().put("email", a.optString("email")))
						.put("photo", new JSONObject().put("prefix", "https://img.fq.example/user/").put("suffix", "/" + a.optString("id") + ".jpg")))).toString();
			case "api.twitter.com/oauth/request_token":
				// The request's OAuth signature and callback are ignored, so any call gets a fresh
				// token pair, while Twitter rejects unsigned requests.
				return "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
			case "api.twitter.com/oauth/authenticate":
			case "api.twitter.com/oauth/authorize":
				return "http://app.example?oauth_token=" + p.get("oauth_token") + (p.containsKey("deny") ? "&denied=1" : "&oauth_verifier=" + token(account("twitter", p)));
			case "api.twitter.com/oauth/access_token":
				a = m_tokens.remove(p.get("oauth_verifier"));
				m_twitter = a;
				return null == a ? null : "oauth_token=" + token(a) + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + a.optString("id") + "&screen_name=" + a.optString("login");
			case "api.twitter.com/1.1/account/verify_credentials.json":
				// The request's own credentials are ignored here: any caller gets the account of
				// the most recent access-token exchange, or no reply before one has happened.
				// Twitter instead answers for the user of the signed token.
				return twitterUser(m_twitter);
			case "api.twitter.com/1.1/users/show.json":
				// No token is checked here, while Twitter's v1.1 API requires an authenticated
				// request.
				return twitterUser(m_accounts.values().stream().filter(u -> u.optString("id").equals(p.get("user_id")) && u.optString("net").equals("twitter")).findFirst().orElse(null));
			default:
				return null;
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private static String twitterUser(JSONObject a) throws Exception
	{
		return null == a ? null : new JSONObject().put("id", Long.parseLong(a.optString("id"))).put("screen_name", a.optString("login"))
				.put("name", a.optString("first") + " " + a.optString("last")).put("profile_image_url", "https://img.twitter.example/" + a.optString("id") + ".jpg").toString();
	}
	
	/** The network's account of the page's login, made on first sign-in. */
	private synchronized JSONObject account(String net, Map<String, String> p)
	{
		String login = p.containsKey("login") ? p.get("login") : "user" + m_next;
		JSONObject a = m_accounts.computeIfAbsent(net + ":" + login, k -> GoodsServer.put(GoodsServer.put(GoodsServer.put(GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "net", net),
				"id", String.valueOf(m_next++)), "login", login), "first", login.substring(0, 1).toUpperCase() + login.substring(1)), "last", "Test"), "email", login + "@mail.example"));
		for(String f : p.getOrDefault("friends", "").split(","))
		{
			if(!f.isEmpty())
			{
				m_friends.computeIfAbsent(net + ":" + login, k -> new LinkedHashSet<>()).add(account(net, Map.of("login", f)));
				m_friends.computeIfAbsent(net + ":" + f, k -> new LinkedHashSet<>()).add(a);
			}
		}
		return a;
	}
	
	private synchronized String token(JSONObject a)
	{
		String t = UUID.randomUUID().toString();
		m_tokens.put(t, a);
		return t;
	}
	
	private static Map<String, String> query(String q)
	{
		Map<String, String> r = new HashMap<>();
		for(String kv : q.split("&"))
		{
			int eq = kv.indexOf('=');
			try
			{
				r.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
			catch(Exception e) {}
		}
		return r;
	}
}
