// Stand-in for the VK API library com.perm.kate.api (not served): users.get of the signed-in account, from api.vk.com (the replacement's when goods.local is set).
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class Api
{
	private final String m_token;

	public Api(String accessToken, String appId) { m_token = accessToken; }

	public String getPhotoProfile(long uid) throws IOException, JSONException, KException
	{
		return user(uid, "photo_200").getString("photo_200");
	}

	/**
	 * This stub ignores domains, nameCase and the captcha arguments, which the library passes on
	 * to users.get, and makes one request per uid.
	 */
	public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields, String nameCase,
			String captchaKey, String captchaSid) throws IOException, JSONException, KException
	{
		ArrayList<User> users = new ArrayList<User>();

		for (Long uid : uids)
		{
			JSONObject u = user(uid, fields);
			users.add(new User(u.getLong("id"), u.getString("first_name"), u.getString("last_name"), u.optInt("sex"), u.optString("bdate", null)));
		}

		return users;
	}

	private JSONObject user(long uid, String fields) throws IOException, JSONException
	{
		String l = System.getProperty("goods.local");
		URL url = new URL((null == l ? "https://" : "http://" + l + "/") + "api.vk.com/method/users.get?user_ids=" + uid + "&fields=" + URLEncoder.encode(fields, "UTF-8")
				+ "&access_token=" + URLEncoder.encode(m_token, "UTF-8") + "&v=5.131");
		try (InputStream in = url.openStream())
		{
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("response").getJSONObject(0);
		}
	}
}
