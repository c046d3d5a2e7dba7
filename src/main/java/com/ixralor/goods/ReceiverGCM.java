/*
 * Receives push broadcasts and, when the intent carries extras, forwards them to ServiceGCM
 * through startWakefulService, which holds a wake lock across the handoff. Intents without extras
 * are only logged.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ReceiverGCM extends WakefulBroadcastReceiver
{
	/**
	 * Extra key read from the incoming intent and written to the service intent.
	 */
	final static String MESSAGE_STR = "message";
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		logger.d("#################", info.DEBUG_GCM_SERVICE);
		logger.d("MESSAGE RECEIVED!", info.DEBUG_GCM_SERVICE);
		logger.d("#################", info.DEBUG_GCM_SERVICE);
		
		if (intent != null)
		{
			String message = intent.getStringExtra(MESSAGE_STR);
			Bundle bundle = intent.getExtras();
			
			if (bundle != null)
			{	
				Intent pintent = new Intent(context, ServiceGCM.class);
				pintent.putExtra(MESSAGE_STR, message);
				pintent.putExtras(bundle);
				
				startWakefulService(context, pintent);
			}
		}
	}
}
