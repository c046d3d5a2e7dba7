// Stands in for the Facebook SDK (not served): the login dialog; Facebook's page signs in the user (extra "login") and returns the token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

public class FacebookActivity extends Activity
{
	@Override protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		final Intent in = getIntent();
		new Thread(() ->
		{
			String login = in.getStringExtra("login");
			Intent r = new Intent();
			try
			{
				JSONObject o = new JSONObject(FacebookSdk.get("www.facebook.com", "/dialog/oauth?response_type=token&client_id=" + Uri.encode(in.getStringExtra("client_id"))
						+ "&scope=" + Uri.encode(in.getStringExtra("scope")) + (null == login ? "" : "&login=" + Uri.encode(login))));
				r.putExtra("access_token", o.getString("access_token")).putExtra("user_id", o.getString("user_id"));
			}
			catch (Exception e)
			{
				r.putExtra("error", String.valueOf(e));
			}
			runOnUiThread(() ->
			{
				setResult(RESULT_OK, r);
				finish();
			});
		}).start();
	}

	@Override public void onBackPressed()
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
}
