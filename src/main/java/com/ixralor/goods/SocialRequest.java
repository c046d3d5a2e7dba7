package com.ixralor.goods;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

/**
 * Runs the request SocialRequestWrapper marked. "abook" sends the phone's contacts (phones and
 * e-mails) to the server in batches of 25, so it can find the user's friends among its users.
 */
public class SocialRequest
{
	public void makeRequest(Context ctx, String request, social.socialUser user)
	{
		if (!"abook".equals(request))
		{
			// Friend lists of the social networks need their APIs, which this build does not have.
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
