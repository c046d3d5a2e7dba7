// Stands in for the Facebook SDK (not served): the access token of a signed-in Facebook user.
package com.facebook;

public final class AccessToken
{
	private static AccessToken s_current;
	private final String m_token, m_appId, m_userId;

	public AccessToken(String token, String appId, String userId)
	{
		m_token = token;
		m_appId = appId;
		m_userId = userId;
	}

	public String getToken() { return m_token; }

	public String getApplicationId() { return m_appId; }

	public String getUserId() { return m_userId; }

	public static synchronized AccessToken getCurrentAccessToken() { return s_current; }

	public static synchronized void setCurrentAccessToken(AccessToken t) { s_current = t; }
}
