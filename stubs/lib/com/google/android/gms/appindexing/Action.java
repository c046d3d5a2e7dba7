// Stand-in for play-services-appindexing's Action (not served): what was viewed, with its web and app links.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action
{
	private final String m_type, m_title;
	private final Uri m_web, m_app;

	private Action(String type, String title, Uri web, Uri app)
	{
		m_type = type;
		m_title = title;
		m_web = web;
		m_app = app;
	}

	public static Action newAction(String type, String title, Uri web, Uri app) { return new Action(type, title, web, app); }

	@Override public String toString() { return String.format("%s \"%s\" %s %s", m_type, m_title, m_web, m_app); }
}
