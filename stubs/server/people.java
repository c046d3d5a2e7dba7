// Stands in for the app's server: public profiles, friends and invitations.
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only what the feeds need here: friendships (asked by both) and the public profile's common
 * block with the relation, and the notification settings for a friend.
 */
class people implements area
{
	static final int FRIEND = 3, SENT = 1, GOT = 2;
	
	/** ut -> other ut -> {state, date}. */
	final Map<String, Map<String, long[]>> m_rel = new HashMap<>();
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		String me = user.optString("ut");
		JSONObject other = s.m_users.get(q.optString("utoken"));
		switch(action)
		{
		case "pubprofile_get":
			if(null == other)
			{
				return GoodsServer.reply("error");
			}
			JSONObject c = GoodsServer.put(GoodsServer.put(GoodsServer.put(new JSONObject(), "ut", other.optString("ut")), "nickname", other.optString("nn")), "pt", other.optInt("pt"));
			GoodsServer.put(c, "relations", relations(me, other.optString("ut")));
			GoodsServer.put(c, "notif", FRIEND == state(me, other.optString("ut")) ? s.area(feeds.class).notifFriend(user, other.optString("ut")) : null);
			return GoodsServer.put(GoodsServer.reply("ok"), "common", c);
		case "change_relation":
			return null == other || other == user ? GoodsServer.reply("error") : change(user, other, 0 != q.optInt("relation"));
		default:
			return null;
		}
	}
	
	int state(String a, String b)
	{
		long[] v = m_rel.getOrDefault(a, new HashMap<>()).get(b);
		return null == v ? 0 : (int) v[0];
	}
	
	private void set(String a, String b, int ab, int ba)
	{
		long now = System.currentTimeMillis();
		m_rel.computeIfAbsent(a, k -> new HashMap<>()).put(b, new long[]{ab, now});
		m_rel.computeIfAbsent(b, k -> new HashMap<>()).put(a, new long[]{ba, now});
	}
	
	/** Asking sends a request, or accepts the other's one; cancelling ends all. */
	JSONObject change(JSONObject user, JSONObject other, boolean make)
	{
		String a = user.optString("ut"), b = other.optString("ut");
		int st = state(a, b);
		if(!make)
		{
			m_rel.getOrDefault(a, new HashMap<>()).remove(b);
			m_rel.getOrDefault(b, new HashMap<>()).remove(a);
		}
		else if(GOT == st)
		{
			set(a, b, FRIEND, FRIEND);
		}
		else if(0 == st)
		{
			set(a, b, SENT, GOT);
		}
		return GoodsServer.put(GoodsServer.reply("ok"), "relations", relations(a, b));
	}
	
	JSONObject relations(String a, String b)
	{
		int st = state(a, b);
		JSONObject r = GoodsServer.put(new JSONObject(), "relation", FRIEND == st ? 3 : 0);
		return GoodsServer.put(GoodsServer.put(r, "pending_request", SENT == st ? 3 : 0), "pending_accept", GOT == st ? 3 : 0);
	}
}
