// Stands in for the app's server: photos, prices and purchases.
package server;

import org.json.JSONObject;

class photos implements area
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
