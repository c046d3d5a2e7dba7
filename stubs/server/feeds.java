// Stands in for the app's server: charts, activity feeds and push registration.
package server;

import org.json.JSONObject;

class feeds implements area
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
