// Stand-in for play-services-gcm's GoogleCloudMessaging (not served): hands out a registration id, no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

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
}
