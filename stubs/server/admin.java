// Stands in for the app's server: logs, crash reports and admin history.
package server;

import org.json.JSONObject;

class admin implements area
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
