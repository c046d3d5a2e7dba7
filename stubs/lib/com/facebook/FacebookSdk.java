// Stands in for the Facebook SDK (not served: the real one calls Facebook's hosts on start): its start and hosts.
package com.facebook;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FacebookSdk
{
	private static boolean s_init;

	public static synchronized boolean isInitialized() { return s_init; }

	public static synchronized void sdkInitialize(Context c) { s_init = true; }

	/** GET https://host/path (through the replacement when goods.local is set); null on a failure. */
	public static String get(String host, String path)
	{
		String l = System.getProperty("goods.local");
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL((null == l ? "https://" : "http://" + l + "/") + host + path).openConnection();
			if (200 != c.getResponseCode()) return null;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream())
			{
				for (int n; -1 != (n = in.read()); ) b.write(n);
			}
			return b.toString("UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
