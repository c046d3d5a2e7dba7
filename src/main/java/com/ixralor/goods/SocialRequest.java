package com.ixralor.goods;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the request SocialRequestWrapper marked. "abook" sends the phone's contacts (phones and
 * e-mails) to the server in batches of 25, so it can find the user's friends among its users; a
 * network's key sends the friends its API lists for the signed-in network user, in the background.
 */
public class SocialRequest
{
	/** Network key -> friends URL (user id, token), path of the list, the name's parts. */
	private static final Map<String, String[]> FRIENDS = new HashMap<String, String[]>();
	static
	{
		FRIENDS.put("vk", new String[]{"https://api.vk.com/method/friends.get?fields=first_name,last_name&v=5.131&user_id=%s&access_token=%s", "response/items", "first_name", "last_name"});
		FRIENDS.put("facebook", new String[]{"https://graph.facebook.com/me/friends?access_token=%2$s", "data", "name", ""});
		FRIENDS.put("fq", new String[]{"https://api.foursquare.com/v2/users/self/friends?v=20160101&oauth_token=%2$s", "response/friends/items", "firstName", "lastName"});
	}

	public void makeRequest(Context ctx, final String request, final social.socialUser user)
	{
		final String[] api = FRIENDS.get(request);
		if (api != null && user != null)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					String r = util.makeRequest(String.format(api[0], Uri.encode(user.userid), Uri.encode(user.token)));
					JSONArray friends = null;
					try
					{
						friends = util.getShitFromJsonObj(new JSONObject(r), api[1], JSONArray.class, null);
					}
					catch (Exception e)
					{
						logger.e(String.format("%s friends: %s", request, e));
					}
					final JSONArray json = new JSONArray();
					for (int i = 0; friends != null && i < friends.length(); i++)
					{
						JSONObject f = friends.optJSONObject(i);
						json.put(new util.jsonBuilder().put(protocol.key.TYPE, request).put(protocol.key.ID, f.optString("id"))
								.put(protocol.key.FNAME, (f.optString(api[2]) + " " + f.optString(api[3])).trim()).getObj());
					}
					// The reply's handler needs the main thread's looper.
					util.executeOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (json.length() > 0)
								protocol.sendContactsToHost(new controller.pakhandler(), json);
						}
					});
				}
			}.start();
			return;
		}
		if (!"abook".equals(request))
		{
			logger.d(String.format("social request not run: %s", request), true);
			return;
		}
		List<ContactManager.ContactInfo> list = new ContactManager().getAllAvaliableContacts(ctx.getContentResolver());
		JSONArray json = new JSONArray();
		for (int i = 0; list != null && i < list.size(); i++)
		{
			ContactManager.ContactInfo info = list.get(i);
			json.put(new util.jsonBuilder()
					.put(protocol.key.TYPE, info.getType() == fragmentInviteFriends.conType.PHONE ? "phone" : "email")
					.put(protocol.key.ID, info.getData())
					.put(protocol.key.FNAME, info.getName())
					.getObj());
			if (json.length() == 25 || i == list.size() - 1)
			{
				protocol.sendContactsToHost(new controller.pakhandler(), json);
				json = new JSONArray();
			}
		}
	}
}
