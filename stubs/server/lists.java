// Stands in for the app's server: shopping lists and their sync.
package server;

import org.json.JSONObject;

class lists implements area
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
