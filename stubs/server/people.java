// Stands in for the app's server: people, friendship and public profiles.
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class people implements area
{
	static final int FRIEND = 3, SENT = 1, GOT = 2;
	
	/** ut -> other ut -> {state, date}. */
	final Map<String, Map<String, long[]>> m_rel = new HashMap<>();
	
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		JSONObject other = s.m_users.get(q.optString("utoken"));
		switch(action)
		{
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
	
	/** Asking sends a request or accepts the other's one; cancelling ends either. */
	JSONObject change(JSONObject user, JSONObject other, boolean make)
	{
		String a = user.optString("ut"), b = other.optString("ut");
		int st = state(a, b);
		if(!make)
		{
			set(a, b, 0, 0);
		}
		else if(GOT == st)
		{
			set(a, b, FRIEND, FRIEND);
		}
		else if(0 == st)
		{
			set(a, b, SENT, GOT);
		}
		return GoodsServer.put(GoodsServer.reply("ok"), "relations", GoodsServer.put(new JSONObject(), "relation", FRIEND == state(a, b) ? 3 : 0));
	}
}
