// Stands in for the app's server: shops, brands and tags, and the outside map services.
package server;

import org.json.JSONObject;

class shops implements area
{
	@Override public JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user)
	{
		switch(action)
		{
		default:
			return null;
		}
	}
}
