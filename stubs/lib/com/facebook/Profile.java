// Stands in for the Facebook SDK (not served): the signed-in user's public profile.
package com.facebook;

import android.net.Uri;

public final class Profile
{
	private static Profile s_current;
	private final String m_id, m_link;

	public Profile(String id, String link)
	{
		m_id = id;
		m_link = link;
	}

	public Uri getProfilePictureUri(int width, int height)
	{
		return Uri.parse("https://graph.facebook.com/" + m_id + "/picture?height=" + height + "&width=" + width);
	}

	public Uri getLinkUri() { return Uri.parse(m_link); }

	public static synchronized Profile getCurrentProfile() { return s_current; }

	public static synchronized void setCurrentProfile(Profile p) { s_current = p; }
}
