// Stands in for the Facebook SDK (not served): hands activity results to the login's callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager
{
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create() { return new Impl(); }
	}

	class Impl implements CallbackManager
	{
		public FacebookCallback<LoginResult> m_cbk;

		@Override public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			return LoginManager.getInstance().onActivityResult(requestCode, resultCode, data, m_cbk);
		}
	}
}
