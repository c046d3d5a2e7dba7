// Stand-in for the VK API library com.perm.kate.api (not served): answers with a user of its own, no network.
package com.perm.kate.api;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class Api
{
	public Api(String accessToken, String appId) { }

	public String getPhotoProfile(long uid) throws IOException, JSONException, KException
	{
		return "https://vk.com/images/camera_200.png";
	}

	public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields, String nameCase,
			String captchaKey, String captchaSid) throws IOException, JSONException, KException
	{
		ArrayList<User> users = new ArrayList<User>();

		for (Long uid : uids) users.add(new User(uid, "Ivan", "Petrov", 2, "05.17.1990"));

		return users;
	}
}
