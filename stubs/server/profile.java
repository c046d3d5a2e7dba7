// Stands in for the app's server: the own profile and settings.
package server;

import org.json.JSONObject;

/** Only what the feeds need here: the own profile's common block, notification settings and badges. */
class profile implements area
{
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		case "profile_get":
			JSONObject c = new JSONObject();
			for(String k : new String[]{"ut", "cur", "lang", "price_exp", "pt"})
			{
				GoodsServer.put(c, k, user.opt(k));
			}
			JSONObject r = GoodsServer.put(GoodsServer.put(GoodsServer.reply("ok"), "common", GoodsServer.put(c, "nickname", user.optString("nn"))), "notifications", s.area(feeds.class).notif(user));
			return GoodsServer.put(r, "badges", s.area(feeds.class).badges(s, user, new JSONObject()));
		default:
			return null;
		}
	}
}
