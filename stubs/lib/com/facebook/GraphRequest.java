// Stands in for the Facebook SDK (not served): the Graph API "me" request, answered by graph.facebook.com.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken m_token;
	private final GraphJSONObjectCallback m_cbk;
	private Bundle m_params = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback cbk)
	{
		m_token = token;
		m_cbk = cbk;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback cbk) { return new GraphRequest(token, cbk); }

	public void setParameters(Bundle b) { m_params = b; }

	/** The reply also gives the current Profile, as the SDK's own profile request would. */
	public void executeAsync()
	{
		new Thread(() ->
		{
			JSONObject o = null;
			try
			{
				o = new JSONObject(FacebookSdk.get("graph.facebook.com", "/me?fields=" + Uri.encode(m_params.getString("fields", "id")) + "&access_token=" + Uri.encode(m_token.getToken())));
				Profile.setCurrentProfile(new Profile(o.optString("id"), "https://www.facebook.com/" + o.optString("id")));
			}
			catch (Exception e) {}
			final JSONObject r = o;
			new Handler(Looper.getMainLooper()).post(() -> m_cbk.onCompleted(r, new GraphResponse(r)));
		}).start();
	}
}
