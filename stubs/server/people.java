// Stands in for the app's server: public profiles, friends and invitations.
package server;

import org.json.JSONObject;

class people implements area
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
