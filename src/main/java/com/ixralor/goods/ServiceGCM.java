package com.ixralor.goods;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows a push as a notification: extras "title", "message", "uri" (opened on tap), "channel",
 * "led" and "count", all strings as the push delivers them. Releases ReceiverGCM's wake lock.
 */
public class ServiceGCM extends IntentService
{
	public ServiceGCM()
	{
		super("ServiceGCM");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			Bundle extras = intent.getExtras();
			String title = extras.getString("title", getApplicationInfo().loadLabel(getPackageManager()).toString());
			String uri = extras.getString("uri");
			logger.d(String.format("PUSH: %s", extras), info.DEBUG_GCM_SERVICE);
			guiFactory.sendNotification(this, null, title, extras.getString(ReceiverGCM.MESSAGE_STR),
					uri != null ? Uri.parse(uri) : null, Integer.parseInt(extras.getString("channel", "1")),
					Boolean.parseBoolean(extras.getString("led")), Integer.parseInt(extras.getString("count", "0")));
		}
		finally
		{
			ReceiverGCM.completeWakefulIntent(intent);
		}
	}
}
