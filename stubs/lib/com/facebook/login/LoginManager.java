// Stands in for the Facebook SDK (not served): starts the login dialog and reports its result to the callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager
{
	/** The SDK's request code for a login (0xface). */
	public static final int REQUEST_CODE = 0xface;
	private static final LoginManager s_lm = new LoginManager();
	private Collection<String> m_perms;

	public static LoginManager getInstance() { return s_lm; }

	public void registerCallback(CallbackManager m, FacebookCallback<LoginResult> cbk) { ((CallbackManager.Impl) m).m_cbk = cbk; }

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	public void logInWithReadPermissions(Activity a, Collection<String> perms) { a.startActivityForResult(intent(a, perms), REQUEST_CODE); }

	public void logInWithReadPermissions(Fragment f, Collection<String> perms) { f.startActivityForResult(intent(f.getActivity(), perms), REQUEST_CODE); }

	private Intent intent(Context c, Collection<String> perms)
	{
		m_perms = perms;
		String id = null;
		try
		{
			id = c.getPackageManager().getApplicationInfo(c.getPackageName(), 128).metaData.getString("com.facebook.sdk.ApplicationId");
		}
		catch (Exception e) {}
		return new Intent(c, FacebookActivity.class).putExtra("client_id", id).putExtra("scope", String.join(",", perms));
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data, FacebookCallback<LoginResult> cbk)
	{
		if (REQUEST_CODE != requestCode || null == cbk)
			return false;
		String token = null == data ? null : data.getStringExtra("access_token");
		if (Activity.RESULT_CANCELED == resultCode)
			cbk.onCancel();
		else if (null == token)
			cbk.onError(new FacebookException(null == data ? null : data.getStringExtra("error")));
		else
		{
			// FacebookActivity here returns no client_id, so the token's application id is null;
			// the real SDK sets it.
			AccessToken t = new AccessToken(token, data.getStringExtra("client_id"), data.getStringExtra("user_id"));
			AccessToken.setCurrentAccessToken(t);
			// Every asked permission counts as granted and none as denied, where the real SDK
			// reports what the user allowed.
			cbk.onSuccess(new LoginResult(t, new HashSet<>(m_perms), new HashSet<String>()));
		}
		return true;
	}
}
