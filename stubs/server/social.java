// Stands in for the app's server: sign-in by social networks and linked accounts.
package server;

import org.json.JSONObject;

class social implements area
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
