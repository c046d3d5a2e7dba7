/*
 * Screen that links a social network account, picked by a network key and an id given to the
 * constructor or restored from saved state. onInitGui creates the social helper with a WebView and
 * starts that network's sign-in. The helper reports back through socialListener. A user triggers
 * save, which sends the account to the server, queues a request check and closes the screen; no
 * user closes the screen.
 */
package com.ixralor.goods;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

public class fragmentSocialEdit extends FragmentAttachable
{
	private static String VK_TOKEN_ACCESS = "friends,photos,wall,messages";
	
	private final String BUNDLE_SOCIAL_EDIT_KEY = "BUNDLE_SOCIAL_EDIT_KEY"; 
	private final String BUNDLE_SOCIAL_EDIT_ID = "BUNDLE_SOCIAL_EDIT_ID"; 
	private final String vk_params = "uid, first_name, last_name, nickname, sex, bdate (birthdate), city, country, contacts";
	
	private PHandler m_handler = new PHandler();
	private boolean onSave = false;
	private WebView m_webView = null;
	private social m_social = null;
	private socialListener m_socCallback = new socialListener();
	private social.socialUser m_socialUser =  null;
	private protocol.key m_key;
	private int ID;
	
	@Override
	protected void onInitState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(BUNDLE_SOCIAL_EDIT_ID))
			{
				ID = savedInstanceState.getInt(BUNDLE_SOCIAL_EDIT_ID);
			}
			if (savedInstanceState.containsKey(BUNDLE_SOCIAL_EDIT_KEY))
			{
				m_key = (protocol.key) savedInstanceState.getSerializable(BUNDLE_SOCIAL_EDIT_KEY);
			}
		}
	}
	
	@Override
	public void onSaveState(Bundle interState)
	{
	}
	
	@Override
	public void onSaveInstanceState(Bundle interState)
	{
		super.onSaveInstanceState(interState);
		// Saves the id and key so that onInitState can restore them after recreation, when the
		// no-argument constructor leaves both unset.
		interState.putInt(BUNDLE_SOCIAL_EDIT_ID, ID);
		if (m_key != null)
		{
			interState.putSerializable(BUNDLE_SOCIAL_EDIT_KEY, m_key);
		}
	}
	
	public fragmentSocialEdit()
	{
		
	}
	
	/**
	 * 
	 * @param key social network to edit
	 * @param id
	 */
	public fragmentSocialEdit(protocol.key key, int id)
	{
		m_key = key;
		ID = id;
	}
	
	@Override
	public void onResume()
	{
		m_act.setAppTitle(R.string.titleSettings);
		
		super.onResume();
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		m_social = new social(m_act, this, m_socCallback);
		m_webView = new WebView(m_act);
		// VK, Twitter and Foursquare sign in inside the WebView, so it is prepared for them.
		// Facebook and Google are started without it. The WebView is the screen's content in every
		// case.
		switch (m_key)
		{
			case VK:
				m_social.prepareWebView(m_webView);
				m_social.onVK();
				break;
				
			case FACEBOOK:
				m_social.onFB();
				break;
				
			case TW:
				m_social.prepareWebView(m_webView);
				m_social.onTwit();
				break;
				
			case GP:
				m_social.onGoogle();
				break;
				
			case FQ:
				m_social.prepareWebView(m_webView);
				m_social.onFQ();
				break;
				
			default:
				break;
		}
		return m_webView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results from sign-in flows started by the social helper are passed back to it.
		super.onActivityResult(requestCode, resultCode, data);
		
		logger.d(String.format("%s: requestCode=%s; resultCode=%s; data: %s; extras: ", "onActivityResult", requestCode, resultCode, data), true);
		if (data != null)
			util.printBundle(data.getExtras(), "extras");
		
		if (m_social != null)
		{
			m_social.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * The onSave flag and synchronized ensure that at most one save happens, even if the callback
	 * fires again. The screen closes even when no user is set.
	 */
	private synchronized void save()
	{
		if (onSave == false && isAdded())
		{
			onSave = true;
			if (m_socialUser != null)
			{
				protocol.socialSave(new controller.pakdep(m_act), new controller.pakhandler(), m_key.str, m_socialUser.userid, m_socialUser.token);
				
				// create check rerequest
				Bundle bundle = new Bundle();
				// Hands the network, user id and record id to the activity before
				// SocialRequestWrapper checks for a follow-up request.
				bundle.putString("k_soc", m_key.str);
				bundle.putString("k_token", m_socialUser.userid);
				bundle.putInt("k_id", ID);
				m_act.setBundle(bundle);
				SocialRequestWrapper.checkForRequest(m_act);
			}
			
			// go back
			guiFactory.hideProgressDialog();
			m_act.onBackPressed();
		}
	}
	
	
	/**
	 * Callback, when user account was obtained
	 * @param obj social user, or null when none was obtained
	 */
	class socialListener implements interfaces.callback
	{
		@Override
		public void call(Object obj)
		{
			// set user
			if (obj != null)
			{
				m_socialUser = (social.socialUser) obj;
				save();
			}
			else
			{
				m_act.onBackPressed();
			}
		}
	}
	
	/**
	 * Returns the name of the first account of type "com.google", or null when there is none.
	 */
	private String getAccountName()
	{
		AccountManager accountManager = (AccountManager) m_act.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		String email = null;
		Account account = null;
		for (Account account1 : accounts)
		{
			if (account1.type.equalsIgnoreCase("com.google"))
			{
				account = account1;
				break;
			}
		}
		if (account != null)
		{
			email = account.name;
		}
		return email;
	}
	
	private class PHandler extends controller.pakhandler
	{
		@Override
		protected void onCompleted(controller.pakkage pak)
		{
		}
	}
	
	class Friend
	{
		private String uid, name;
		
		public String getUid()
		{
			return uid;
		}
		
		public void setUid(String uid)
		{
			this.uid = uid;
		}
		
		public String getName()
		{
			return name;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
	}
}
