// Stands in for the app's server: the interface of one part of its actions.
package server;

import org.json.JSONObject;

/**
 * One part of the server's actions. handle answers a signed-in user's request, or returns null for
 * an action it does not serve; http answers an outside host's request by path, or null.
 */
interface area
{
	JSONObject handle(GoodsServer s, String action, JSONObject q, JSONObject user);
	
	default String http(GoodsServer s, String method, String host, String path, String body)
	{
		return null;
	}
}
