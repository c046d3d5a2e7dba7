// Stands in for the app's server: the own profile and settings.
package server;

import org.json.JSONObject;

class profile implements area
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
