// Stands in for the Facebook SDK (not served): the result of a Facebook login.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult
{
	private final AccessToken m_token;
	private final Set<String> m_granted, m_denied;

	public LoginResult(AccessToken token, Set<String> granted, Set<String> denied)
	{
		m_token = token;
		m_granted = granted;
		m_denied = denied;
	}

	public AccessToken getAccessToken() { return m_token; }

	public Set<String> getRecentlyGrantedPermissions() { return m_granted; }

	public Set<String> getRecentlyDeniedPermissions() { return m_denied; }
}
