// Stand-in for play-services-appindexing's AppIndex (not served): the Api for GoogleApiClient and start/end of a viewed item, no indexing.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AppIndex
{
	private static final String TAG = "AppIndex";

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API",
			new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>()
			{
				@Override
				public Api.Client buildClient(Context ctx, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
						GoogleApiClient.ConnectionCallbacks onConnected, GoogleApiClient.OnConnectionFailedListener onFailed)
				{
					return new GmsClient<IInterface>(ctx, looper, 0, settings, onConnected, onFailed)
					{
						@Override protected String getStartServiceAction() { return AppIndex.class.getName(); }
						@Override protected String getServiceDescriptor() { return AppIndex.class.getName(); }
						@Override protected IInterface createServiceInterface(IBinder binder) { return null; }
					};
				}
			}, new Api.ClientKey<Api.Client>());

	public static final class AppIndexApi
	{
		/**
		 * Start and end only log the action; the real API records the view with Google's index.
		 */
		public static void start(GoogleApiClient client, Action action) { Log.d(TAG, "start: " + action); }

		public static void end(GoogleApiClient client, Action action) { Log.d(TAG, "end: " + action); }
	}
}
