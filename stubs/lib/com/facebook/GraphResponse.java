// Stands in for the Facebook SDK (not served): a Graph API reply.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
	private final JSONObject m_json;

	GraphResponse(JSONObject json) { m_json = json; }

	public JSONObject getJSONObject() { return m_json; }
}
