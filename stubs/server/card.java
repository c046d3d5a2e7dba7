// Stands in for the app's server: product cards, attributes, rates and favourites.
package server;

import org.json.JSONObject;

class card implements area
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
