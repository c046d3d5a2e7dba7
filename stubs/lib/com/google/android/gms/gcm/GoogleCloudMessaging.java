// Stand-in for play-services-gcm's GoogleCloudMessaging (not served): hands out a registration id; receive plays the push service.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleCloudMessaging
{
	private final Context m_ctx;

	private GoogleCloudMessaging(Context ctx) { m_ctx = ctx; }

	public static GoogleCloudMessaging getInstance(Context ctx) { return new GoogleCloudMessaging(ctx); }

	public String register(String... senderIds) throws IOException
	{
		String key = m_ctx.getPackageName() + ":" + TextUtils.join(",", senderIds);

		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}

	/**
	 * The push service's side, only with the server replacement (goods.local): fetches the messages
	 * waiting for this registration id and hands each to the app's receiver as a RECEIVE broadcast
	 * with the message's fields as string extras; returns how many came.
	 */
	public static int receive(Context ctx, String regid) throws Exception
	{
		String l = System.getProperty("goods.local");
		if (null == l) return 0;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = new URL("http://" + l + "/mtalk.google.com/recv?to=" + regid).openStream())
		{
			for (int n; -1 != (n = in.read()); ) b.write(n);
		}
		JSONArray a = new JSONArray(b.toString("UTF-8"));
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject m = a.getJSONObject(i);
			Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName()).addCategory(ctx.getPackageName());
			for (Iterator<String> k = m.keys(); k.hasNext(); )
			{
				String key = k.next();
				in.putExtra(key, m.getString(key));
			}
			ctx.sendBroadcast(in);
		}
		return a.length();
	}
}
