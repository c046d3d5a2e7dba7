// Stand-in for the VK API library com.perm.kate.api (not served): the OAuth URL and its redirect.
package com.perm.kate.api;

import android.net.Uri;

public class Auth
{
	public static String redirect_url = "https://oauth.vk.com/blank.html";

	public static String getUrl(String appId, String scope)
	{
		return "https://oauth.vk.com/authorize?client_id=" + appId + "&scope=" + Uri.encode(scope)
				+ "&redirect_uri=" + Uri.encode(redirect_url) + "&display=mobile&response_type=token";
	}

	public static String[] parseRedirectUrl(String url) throws Exception
	{
		Uri uri = Uri.parse(url.replace('#', '?'));
		String token = uri.getQueryParameter("access_token"), userId = uri.getQueryParameter("user_id");

		if (null == token || null == userId) throw new Exception("Failed to parse redirect url " + url);

		return new String[] { token, userId };
	}
}
