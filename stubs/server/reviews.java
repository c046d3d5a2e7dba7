// Stands in for the app's server: reviews and search.
package server;

import org.json.JSONObject;

class reviews implements area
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
