/*
 * Runs social-network sign-in for Facebook, Twitter, VK, Foursquare and Google, fills a socialUser
 * with the account's profile, and hands it to the interfaces.callback given at construction, or
 * hands null when the user cancels or is refused. Static synchronized accessors hold the app
 * credentials and the current user's linked account IDs for the whole process; setContacts and
 * successful logins fill them. Facebook and Google report through activity results, so the host
 * must forward onActivityResult to this object. Twitter, VK and Foursquare run inside the WebView
 * stored by prepareWebView, so that method must be called before onTwit, onVK or onFQ. Network
 * calls run off the main thread.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.perm.kate.api.Api;
import com.perm.kate.api.Auth;
import com.perm.kate.api.KException;
import com.perm.kate.api.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements FacebookCallback so LoginManager reports the login outcome to onSuccess, onCancel and
 * onError on this instance. Each instance owns one socialUser that every flow fills in place.
 * Successive logins on the same instance therefore overwrite the same fields, and any field a flow
 * leaves unset keeps its earlier value.
 */
class social implements FacebookCallback<LoginResult>
{
	private String m_googleAccStr = null;
	/**
	 * Filled from the account chooser result or from the single Gmail account on the device, and
	 * reset to empty when either chooser is cancelled.
	 */
	private String m_email = null;
	/**
	 * Created by onFB, or lazily by onActivityResult. It routes activity results to LoginManager,
	 * which then calls this object's FacebookCallback methods.
	 */
	private CallbackManager m_fbCallbackManager = null;
	private GoogleSignInClient mGoogleSignInClient;
	private Activity m_act = null;
	/**
	 * Optional. When it is set, Facebook login is launched from the fragment, so the host
	 * fragment's result must reach onActivityResult here.
	 */
	private Fragment m_frag = null;
	/**
	 * Set only by prepareWebView. The Twitter, VK and Foursquare flows load pages into it and
	 * replace its WebViewClient.
	 */
	private WebView m_wv = null;
	/**
	 * Receives the filled socialUser on success and null on cancel or refusal.
	 */
	private interfaces.callback m_cbk = null;
	private socialUser m_socialUser = null;

	private static final int ID_USER_RECOVERABLE_EXCEPTION = 6000;

	/**
	 * Linked account IDs of the current user, shared across the process. The has* methods treat a
	 * value as linked when util.isStrNotEmpty accepts it.
	 */
	private static String s_user_id_vk;
	private static String s_user_id_tw;
	private static String s_user_id_gp;
	private static String s_user_id_fq;
	private static String s_user_id_fb;
	private static String s_user_email;

	/**
	 * Fields asked for in the Graph "me" request. onCompleted reads these same keys, so the two
	 * lists must stay in step.
	 */
	final static String FACEBOOK_REQUEST_FIELDS = "id, email, birthday, first_name, last_name, gender";
	/**
	 * Profile fields requested from VK getProfiles. onVK reads sex and birthdate from the result.
	 */
	final static String VK_GET_USER_FIELDS = "sex,bdate"; 
	/**
	 * Width and height in pixels of the square Facebook profile picture requested in onCompleted.
	 */
	final static int PHOTO_SIZE = 900;

	/**
	 * Permission scope passed to Auth.getUrl when the VK authorization URL is built.
	 */
	private static String VK_TOKEN_ACCESS = "email,friends";
	private static final String vk_params = "uid, first_name, last_name, nickname, sex, bdate (birthdate), city, country, contacts";
	
	private static final String s_hashTag = "#MyShop";
	/**
	 * Three %s slots: the first two are joined by a newline, and the third follows a blank line.
	 * For example, format(s_shareGoodFormat, "A", "B", "C") gives "A\nB\n\nC".
	 */
	private static final String s_shareGoodFormat = "%s\n%s\n\n%s";
	
	/**
	 * App credentials, replaced at runtime by the setters below. onTwit compares each page URL
	 * against the Twitter callback URL as a prefix to detect its redirect.
	 */
	private static String s_vk_id = "", s_fb_id = "", s_twit_id = "", s_twit_secret = "", s_twit_callbackurl = "http://app.example", s_fq_key = "", s_fq_secret = "";

	/**
	 * Reads the five keys "vk", "gplus", "twitter", "facebook" and "email". Every setter is called
	 * unconditionally, so a key missing from p_jo stores null and clears that link. A null p_jo
	 * leaves all stored values untouched. Synchronizing on the class lock keeps the five writes
	 * atomic with respect to the other static accessors.
	 */
	public static synchronized void setContacts(JSONObject p_jo)
	{
		if (null != p_jo)
		{
			String vk = (String) util.getShitFromJsonObj(p_jo, "vk", String.class, null);
			String gp = (String) util.getShitFromJsonObj(p_jo, "gplus", String.class, null);
			String tw = (String) util.getShitFromJsonObj(p_jo, "twitter", String.class, null);
			String fb = (String) util.getShitFromJsonObj(p_jo, "facebook", String.class, null);
			String email = (String) util.getShitFromJsonObj(p_jo, "email", String.class, null);
			setUserVK(vk);
			setUserGP(gp);
			setUserTW(tw);
			setUserFB(fb);
			setUserEmail(email);
			logger.d(String.format("SETCONTACTS: vk=%s; gp=%s; tw=%s; fb=%s; email=%s", vk, gp, tw, fb, email), true);
		}
	}

	/**
	 * Each has* method delegates to util.isStrNotEmpty on the matching stored value.
	 */
	public static synchronized boolean hasUserVK()
	{
		return util.isStrNotEmpty(getUserVK());
	}

	public static synchronized boolean hasUserGP()
	{
		return util.isStrNotEmpty(getUserGP());
	}

	public static synchronized boolean hasUserFB()
	{
		return util.isStrNotEmpty(getUserFB());
	}

	public static synchronized boolean hasUserFQ()
	{
		return util.isStrNotEmpty(getUserFQ());
	}

	public static synchronized boolean hasUserTW()
	{
		return util.isStrNotEmpty(getUserTW());
	}

	public static synchronized boolean hasEmail()
	{
		return util.isStrNotEmpty(getUserEmail());
	}


	public static synchronized void setUserVK(String p_userid)
	{
		s_user_id_vk = p_userid;
	}

	public static synchronized String getUserVK()
	{
		return s_user_id_vk;
	}

	public static synchronized void setUserGP(String p_userid)
	{
		s_user_id_gp = p_userid;
	}

	public static synchronized String getUserGP()
	{
		return s_user_id_gp;
	}

	public static synchronized void setUserFB(String p_userid)
	{
		s_user_id_fb = p_userid;
	}

	public static synchronized void setUserFQ(String p_userid)
	{
		s_user_id_fq = p_userid;
	}

	public static synchronized String getUserFB()
	{
		return s_user_id_fb;
	}

	public static synchronized String getUserFQ()
	{
		return s_user_id_fq;
	}

	public static synchronized void setUserTW(String p_userid)
	{
		s_user_id_tw = p_userid;
	}

	public static synchronized String getUserTW() { return s_user_id_tw; }

	public static synchronized void setUserEmail(String p_email)
	{
		s_user_email = p_email;
	}

	public static synchronized String getUserEmail() { return s_user_email; }

	public static synchronized String getVkId()
	{
		return s_vk_id;
	}

	public static synchronized String getFbId()
	{
		return s_fb_id;
	}

	public static synchronized String getTwitId()
	{
		return s_twit_id;
	}

	public static synchronized String getTwitSecret()
	{
		// The setter stores util.encodeStr of the secret and this getter returns util.decodeStr of
		// the stored form. Callers such as onTwit therefore always go through this getter, never
		// the field.
		return util.decodeStr(s_twit_secret);
	}

	public static synchronized String getTwitCallbackUrl() { return s_twit_callbackurl; }

	public static synchronized String getFqKey() { return s_fq_key; }

	public static synchronized String getFqSecret() { return s_fq_secret; }

	public static synchronized void setVkAppId(String p_val)
	{
		s_vk_id = p_val;
	}

	public static synchronized void setFqKey (String val) { s_fq_key = val; }

	public static synchronized void setFqSecret (String val) { s_fq_secret = val; }

	public static synchronized void setFbAppId(String p_val)
	{
		s_fb_id = p_val;
	}

	public static synchronized void setTwitAppId(String p_val)
	{
		s_twit_id = p_val;
	}

	public static synchronized void setTwitAppSecret(String p_val)
	{
		s_twit_secret = util.encodeStr(p_val);
	}

	static String getFqUriStr(String userid)
	{
		if (util.isStrNotEmpty(userid))
			return "https://ru.foursquare.com/user/" + userid;
		else
			return null;
	}

	static String getVkUriStr(String userid)
	{
		if (util.isStrNotEmpty(userid))
			return "http://www.vk.com/id" + userid;
		else
			return null;
	}

	static String getTwitUriStr(String userid)
	{
		if (util.isStrNotEmpty(userid))
			return "http://www.twitter.com/" + userid;
		else
			return null;
	}

	static String getFbUriStr(String userid)
	{
		if (util.isStrNotEmpty(userid))
			return "http://www.facebook.com/" + userid;
		else
			return null;
	}

	/**
	 * The id sits in the middle of the path, before the "/about" segment and its query string.
	 */
	static String getGpUriStr(String userid)
	{
		if (util.isStrNotEmpty(userid))
			return "http://plus.google.com/app/basic/" + userid + "/about?source=appredir";
		else
			return null;
	}

	static String getOkUriStr(String userid)
	{
		if (util.isStrNotEmpty(userid))
			return "http://ok.ru/profile/" + userid;
		else
			return null;
	}

	static String getEmailUriStr(String email)
	{
		if (util.isStrNotEmpty(email))
			return "mailto:" + email;
		else
			return null;
	}

	/**
	 * Fetches the VK profile photo URL on a new thread. The message is obtained before the request
	 * and is sent in every case: msg.obj carries the URL on success and stays null on any caught
	 * failure, including a non-numeric userid. The handler's looper decides which thread runs
	 * handleMessage.
	 */
	static void getPhotoUrlVK(Handler p_hdr, final String userid, final String accesstoken)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String url = null;
				Api ssn = new Api(accesstoken, social.getVkId());
				Message msg = p_hdr.obtainMessage();
				try
				{
					url = ssn.getPhotoProfile(Long.valueOf(userid));
				} catch (NumberFormatException e)
				{
					e.printStackTrace();
				} catch (MalformedURLException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				} catch (KException e)
				{
					e.printStackTrace();
				}

				if (url != null)
				{
					logger.d("####### SOCIAL PHOTO INFO ######", info.DEBUG_SOCIAL_PHOTO);
					logger.d(String.format("URL: %s", url), info.DEBUG_SOCIAL_PHOTO);
					msg.obj = url;
				}
				else
				{
					logger.e("Error while getting photo urls!");
				}
				p_hdr.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Appends p_url unchanged to the profile-photo path, with no empty check.
	 */
	public static String getPhotoUrlGP(String p_url)
	{
		return "https://plus.google.com/s2/photos/profile/" + p_url;
	}

	/**
	 * The constructors chain from three arguments to two to one, so the socialUser is created once
	 * in the innermost constructor and m_act and m_frag are assigned afterwards.
	 */
	social(Activity p_act, Fragment p_frag, interfaces.callback p_cbk)
	{
		this(p_act, p_cbk);
		m_frag = p_frag;
	}

	social(Activity p_act, interfaces.callback p_cbk)
	{
		this(p_cbk);
		m_act = p_act;
	}

	social(interfaces.callback p_cbk)
	{
		m_cbk = p_cbk;
		m_socialUser = new socialUser();
	}

	/**
	 * Removes all cookies and clears the cache so each login starts without a previous session in
	 * the WebView. JavaScript and DOM storage are enabled for the providers' login pages.
	 * CookieSyncManager.createInstance runs before CookieManager is used.
	 */
	protected WebView prepareWebView(WebView p_wv)
	{
		m_wv = p_wv;

		CookieSyncManager.createInstance(m_act);
		CookieManager.getInstance().removeAllCookie();
		WebSettings webSettings = p_wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		p_wv.clearCache(true);

		return p_wv;
	}

	/**
	 * Initializes the SDK if needed and registers a fresh callback manager on every call. It then
	 * logs out first so the user is prompted again. The result returns through onActivityResult,
	 * which forwards it to m_fbCallbackManager.
	 */
	public void onFB()
	{
		if (!FacebookSdk.isInitialized())
			FacebookSdk.sdkInitialize(m_act);

		m_fbCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(m_fbCallbackManager, this);
		LoginManager.getInstance().logOut();

		if (null != m_frag)
			LoginManager.getInstance().logInWithReadPermissions(m_frag, Arrays.asList("public_profile", "user_friends", "user_birthday"));
		else
			LoginManager.getInstance().logInWithReadPermissions(m_act, Arrays.asList("public_profile", "user_friends", "user_birthday"));
	}

	/**
	 * Runs a Graph "me" request with FACEBOOK_REQUEST_FIELDS, and onCompleted fills m_socialUser
	 * from the reply. When the login result carries no access token, no request is made.
	 */
	@Override
	public void onSuccess(LoginResult loginResult)
	{
		logger.d(String.format("###FACEBOOK LOGIN SUCCESSFUL"), info.DEBUG_SOCIAL_FACEBOOK);
		util.printCollection(loginResult.getRecentlyGrantedPermissions(), "FACEBOOK GRANTED PERMISSIONS", info.DEBUG_SOCIAL_FACEBOOK);
		util.printCollection(loginResult.getRecentlyDeniedPermissions(), "FACEBOOK DENIED PERMISSIONS", info.DEBUG_SOCIAL_FACEBOOK);

		final AccessToken atoken = loginResult.getAccessToken();

		if (null != atoken)
		{
			GraphRequest request = GraphRequest.newMeRequest(atoken, new GraphRequest.GraphJSONObjectCallback()
			{

				@Override
				public void onCompleted(JSONObject p_json, GraphResponse response)
				{
					// The photo URL comes only from the current Profile. When there is no Profile,
					// photourl keeps its previous value.
					Profile pf = Profile.getCurrentProfile();

					util.printJSON(p_json, info.DEBUG_SOCIAL_FACEBOOK);

					String id = util.getStrFromJsonObj(p_json, "id", null);
					String bdate = util.getStrFromJsonObj(p_json, "birthday", null);
					String firstname = util.getStrFromJsonObj(p_json, "first_name", null);
					String lastname = util.getStrFromJsonObj(p_json, "last_name", null);
					String tmp = util.getStrFromJsonObj(p_json, "gender", null);
					String email = util.getStrFromJsonObj(p_json, "email", null);

					if (null != pf)
					{
						String photo = pf.getProfilePictureUri(PHOTO_SIZE, PHOTO_SIZE).toString();
						String link = pf.getLinkUri().toString();
						m_socialUser.photourl = photo;
					}

					// Facebook birthdays are parsed with the pattern MM/dd/yyyy, for example
					// "04/21/1990".
					m_socialUser.bdate = util.getParsedDateTimeStamp("MM/dd/yyyy", bdate);
					m_socialUser.firstname = firstname;
					// Only the strings "male" and "female" map to a gender. Any other value, or
					// null, gives UNKNOWN.
					m_socialUser.sex = "male".equals(tmp) ? protocol.gender.MALE : ("female".equals(tmp) ? protocol.gender.FEMALE : protocol.gender.UNKNOWN);
					m_socialUser.lastname = lastname;
					m_socialUser.token = atoken.getToken();
					m_socialUser.userid = id;
					m_socialUser.email = email;
					m_socialUser.soctype = protocol.socialid.FB;

					// After the user is fully filled, the request is marked, the Facebook ID is
					// stored statically, and then the callback fires.
					SocialRequestWrapper.markForRequest("facebook", m_socialUser);
					social.setUserFB(m_socialUser.userid);
					m_cbk.call(m_socialUser);
				}
			});

			Bundle parameters = new Bundle();
			parameters.putString("fields", FACEBOOK_REQUEST_FIELDS);
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	@Override
	public void onCancel()
	{
		logger.w(String.format("###FACEBOOK LOGIN CANCEL"), info.DEBUG_SOCIAL_FACEBOOK);
		// A cancelled login is reported to the callback as null.
		m_cbk.call(null);
	}

	@Override
	public void onError(FacebookException exception)
	{
		logger.e(String.format("###FACEBOOK LOGIN ERROR"), info.DEBUG_SOCIAL_FACEBOOK);
		exception.printStackTrace();
	}

	/**
	 * Builds a twitter4j configuration whose OAuth and REST URLs pass through AppGoods.localUrl. A
	 * background task fetches a request token and loads the authentication URL into the WebView.
	 * The WebViewClient then waits for the callback URL and exchanges the verifier for an access
	 * token. The same twitter instance serves both steps because twitter4j keeps the request token
	 * inside it between the two calls.
	 */
	public void onTwit()
	{
		guiFactory.showProgressDialog(m_act);

		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(getTwitId());
		cb.setOAuthConsumerSecret(getTwitSecret());
		cb.setOAuthRequestTokenURL(AppGoods.localUrl("https://api.twitter.com/oauth/request_token")).setOAuthAuthorizationURL(AppGoods.localUrl("https://api.twitter.com/oauth/authorize"))
				.setOAuthAccessTokenURL(AppGoods.localUrl("https://api.twitter.com/oauth/access_token")).setOAuthAuthenticationURL(AppGoods.localUrl("https://api.twitter.com/oauth/authenticate"))
				.setRestBaseURL(AppGoods.localUrl("https://api.twitter.com/1.1/"));

		Configuration configuration = cb.build();
		final Twitter twitter = new TwitterFactory(configuration).getInstance();

		util.executeAsyncTask(new AsyncTask<Void, Void, String>() {

			protected String doInBackground(Void... params)
			{
				String url = null;

				try
				{
					url = twitter.getOAuthRequestToken().getAuthenticationURL();
				} catch (IllegalStateException e)
				{
					ConfigurationBuilder cb = new ConfigurationBuilder();
					cb.setOAuthConsumerKey(getTwitId());
					cb.setOAuthConsumerSecret(getTwitSecret());
					Configuration configuration = cb.build();
					TwitterFactory factory = new TwitterFactory(configuration);
					factory.getInstance();
					try
					{
						url = twitter.getOAuthRequestToken().getAuthenticationURL();
					} catch (TwitterException e2)
					{
						e2.printStackTrace();
					}

				} catch (TwitterException e1)
				{
					e1.printStackTrace();
				}

				return url;
			}

			// Runs on the main thread. Only a non-null authentication URL is loaded.
			protected void onPostExecute(String result)
			{
				if (null != result)
					m_wv.loadUrl(result);
			}
		});

		m_wv.requestFocus(View.FOCUS_DOWN);

		// Installed after the task starts but before its onPostExecute can run. That callback is
		// posted to the main thread, which stays busy in this method until the method returns.
		m_wv.setWebViewClient(new WebViewClient()
		{
			public void onPageStarted(final WebView view, final String url, android.graphics.Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				guiFactory.hideProgressDialog();

				// Every page start hides the progress dialog, but only URLs starting with the
				// callback URL are handled. When the redirect has no oauth_verifier, the callback
				// receives null.
				if (url != null && url.startsWith(getTwitCallbackUrl()))
				{
					Uri uri = Uri.parse(url);
					final String authToken = uri.getQueryParameter("oauth_token");
					final String authVerif = uri.getQueryParameter("oauth_verifier");

					if (null != authVerif)
					{
						util.executeAsyncTask(new AsyncTask<Void, Void, Void>()
						{
							protected Void doInBackground(Void... params)
							{
								try
								{
									// The screen name becomes userid. showUser supplies the photo
									// and display name, and failures there are caught on their
									// own, so token and userid stay set.
									twitter4j.auth.AccessToken accessToken;
									accessToken = twitter.getOAuthAccessToken(authVerif);
									m_socialUser.token = accessToken.getToken();
									m_socialUser.userid = String.valueOf(accessToken.getScreenName());
									try
									{
										m_socialUser.photourl = twitter.showUser(twitter.getId()).getProfileImageURL();
										m_socialUser.firstname = twitter.showUser(twitter.getId()).getScreenName();
									} catch (IllegalStateException e)
									{
										e.printStackTrace();
									} catch (TwitterException e)
									{
										e.printStackTrace();
									}

								} catch (TwitterException e)
								{
									e.printStackTrace();
								}

								return null;
							}

							// Passes m_socialUser whatever the exchange's outcome. Any field not
							// set in doInBackground keeps its earlier value.
							protected void onPostExecute(Void result)
							{
								m_cbk.call(m_socialUser);
							}
						});
					}
					else
						m_cbk.call(null);
				}
			}
		});
	}

	/**
	 * Loads the VK authorization URL and watches for the redirect. From the redirect it takes the
	 * token and user id, fetches the name, sex and birthdate in a background task, and then looks
	 * up the photo URL with getPhotoUrlVK. The handler for that lookup completes the login, so the
	 * callback sees every field.
	 */
	public void onVK()
	{
		guiFactory.showProgressDialog(m_act);

		final String url = Auth.getUrl(getVkId(), VK_TOKEN_ACCESS);

		m_wv.setWebViewClient(new WebViewClient()
		{
			private PHandler m_handler = new PHandler();

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				if (null == url)
					return;

				try
				{
					// the redirect url carries the access token in its fragment, which is kept out of the log
					int fragmentPos = url.indexOf('#');
					// A VK redirect carries the access token in its fragment, so only the part
					// before '#' is logged.
					logger.d(String.format("VKONTAKTE URL: %s", fragmentPos < 0 ? url : url.substring(0, fragmentPos)), true);
					guiFactory.hideProgressDialog();

					// Only redirects to Auth.redirect_url are handled. A redirect whose URL
					// contains "error=" is reported as null.
					if (url.startsWith(Auth.redirect_url))
					{
						if (false == url.contains("error="))
						{
							// parseRedirectUrl's result is used with the token at index 0 and the
							// user id at index 1.
							final String[] authvals = Auth.parseRedirectUrl(url);

							m_socialUser.token = authvals[0];
							m_socialUser.userid = authvals[1];

							// Created inside onPageStarted on the main thread, so handleMessage
							// runs there. Only a message carrying a URL marks the request, stores
							// the VK id and calls back. An empty token at that point is reported
							// as null.
							final Handler hdr = new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									String url = (String) msg.obj;
									if (null != url)
									{
										m_socialUser.photourl = url;

										SocialRequestWrapper.markForRequest("vk", m_socialUser);
										social.setUserVK(m_socialUser.userid);

										if (util.isStrNotEmpty(m_socialUser.token))
											m_cbk.call(m_socialUser);
										else
											m_cbk.call(null);
									}
								}

							};

							util.executeAsyncTask(new AsyncTask<Void, Void, Void>()
							{
								@Override
								public Void doInBackground(Void... params)
								{
									ArrayList<User> list = null;
									Collection<Long> uids = new ArrayList<Long>();
									uids.add(Long.parseLong(m_socialUser.userid));

									try
									{
										list = new Api(m_socialUser.token, getVkId()).getProfiles(uids,
												null,
												VK_GET_USER_FIELDS,
												"",
												"",
												"");
									} catch (IOException | JSONException | KException e)
									{
										e.printStackTrace();
									}

									// The first profile in the list is used. A sex value of 2 maps
									// to MALE, 1 to FEMALE and anything else to UNKNOWN.
									if (null != list)
									{
										User user = list.get(0);
										m_socialUser.firstname = user.first_name;
										m_socialUser.lastname = user.last_name;
										m_socialUser.sex = (2 == user.sex) ? protocol.gender.MALE : (1 == user.sex ? protocol.gender.FEMALE : protocol.gender.UNKNOWN);
										// VK birthdates are parsed as MM.dd.yyyy. A date that does
										// not parse, or a partial one, leaves bdate unchanged.
										Date date = util.getParsedDate(("MM.dd.yyyy"), user.birthdate);
										if (null != date)
											m_socialUser.bdate = date.getTime();
									}

									return null;
								}

								@Override
								protected void onPostExecute(Void result)
								{
									// The photo lookup starts only after the profile fields are
									// set, so the handler's callback sees the name, sex and
									// birthdate.
									getPhotoUrlVK(hdr, m_socialUser.userid, m_socialUser.token);
								}
							}, (Void) null);
						} else
						{
							m_cbk.call(null);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// the default implementation cancels the load
				super.onReceivedSslError(view, handler, error);
				logger.e(String.format("SSL Error while loading page: %s!", url));
				logger.e("Error: " + error.toString());
			}

			class PHandler extends controller.pakhandler {}
		});

		// The client is installed before loadUrl, so the first page start is already observed.
		m_wv.loadUrl(url);
		m_wv.requestFocus(View.FOCUS_DOWN);
	}

	/**
	 * Asks for the email address and starts the Google sign-in intent with request code 6666,
	 * which onActivityResult handles. Nothing is launched when global.checkPlayServices fails.
	 */
	public void onGoogle()
	{
		logger.incLogger.sc();
		if (global.checkPlayServices(m_act))
		{
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.build();
			// Build a GoogleSignInClient with the options specified by gso.
			mGoogleSignInClient = GoogleSignIn.getClient(m_act, gso);
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			m_act.startActivityForResult(signInIntent, 6666);
		}
	}

	/**
	 * With more than one Google account, the account picker opens under ID_GMAIL_ACCOUNT_CHOOSER.
	 * With exactly one, that address is taken and sign-in starts at once. With none, a toast is
	 * shown and the page is reset. That last branch casts m_act to ActivityLogin unchecked, so it
	 * requires that activity type.
	 */
	protected void setGmail()
	{
		if (1 < util.getGmailAccountsCount(m_act))
		{
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
					true,
					m_act.getString(R.string.googleAccountChooserTitle),
					null,
					null,
					null);

			m_act.startActivityForResult(intent, info.ID_GMAIL_ACCOUNT_CHOOSER);
		}
		else if (1 == util.getGmailAccountsCount(m_act))
		{
			String[] arr = util.getGmails(m_act);
			if (null != arr)
                m_email = arr[0];

			onGoogle();
		}
		else
		{
			util.showToast(m_act, R.string.globalMessageNoGoogleAccount, Toast.LENGTH_LONG);
			((ActivityLogin) m_act).setPage(protocol.socialid.NONE);
		}
	}

	/**
	 * The host must forward every activity result here. Results with data go first to the Facebook
	 * callback manager, which is created if onFB never ran on this instance. The request code then
	 * selects the Google-related branches; Facebook's own result is handled only by the callback
	 * manager.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logger.d(String.format("onActivityResult, m_fbCallbackManager=%s", m_fbCallbackManager), true);

		if (!FacebookSdk.isInitialized())
			FacebookSdk.sdkInitialize(m_act);

		if (null == m_fbCallbackManager)
		{
			m_fbCallbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(m_fbCallbackManager, this);
		}

		logger.d(String.format("sending on activity result to fbCallbackManager"), true);

		if(data != null)
			m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case ID_USER_RECOVERABLE_EXCEPTION:
			if (Activity.RESULT_OK == resultCode)
			{
				data.getExtras().getString("authtoken");
			}
			break; // ID_USER_RECOVERABLE_EXCEPTION
		// When the picker returns OK with data, the chosen account name becomes m_email and Google
		// sign-in starts. On cancel, the page is reset when the host is an ActivityLogin, and
		// m_email is cleared.
		case info.ID_GMAIL_ACCOUNT_CHOOSER:
			if (Activity.RESULT_OK == resultCode)
			{
				if (data != null)
				{
					m_email = data.getStringExtra("authAccount");
					onGoogle();
				}
			}
			else if (Activity.RESULT_CANCELED == resultCode)
			{
                if (m_act instanceof ActivityLogin)
                    ((ActivityLogin) m_act).setPage(protocol.socialid.NONE);

				m_email = "";
			}
			break;
		// Reads the signed-in account into m_socialUser. The photo URI is resolved through
		// storageManager.getUriRealPath. The request is marked as "gplus", the Google ID is
		// stored, and the callback fires. Only whether an ID token exists is logged, never the
		// token itself.
		case 6666:
			if (Activity.RESULT_OK == resultCode)
			{
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try
                {
                    GoogleSignInAccount acc = task.getResult(ApiException.class);

                    m_socialUser.userid = acc.getId();

                    m_socialUser.photourl = storageManager.getUriRealPath(m_act, acc.getPhotoUrl());

                    m_socialUser.firstname = acc.getGivenName();
                    m_socialUser.lastname = acc.getFamilyName();
                    m_socialUser.email = acc.getEmail();
                    m_socialUser.soctype = protocol.socialid.GOOGLE;

                    SocialRequestWrapper.markForRequest("gplus");
                    social.setUserGP(m_socialUser.userid);

                    m_cbk.call(m_socialUser);

                    logger.d(String.format("Google token received: %s", null != acc.getIdToken()), info.DEBUG_SOCIAL_GOOGLE);
                }
                catch (ApiException e)
                {
                    // The ApiException status code indicates the detailed failure reason.
                }
			}
			else if (Activity.RESULT_CANCELED == resultCode)
			{
				m_email = "";
			}
			break;
		}
	}

	/**
	 * Opens the Foursquare authenticate page with the app key and a fixed redirect URI.
	 * shouldOverrideUrlLoading catches that redirect, blanks the page and hands the redirect URL
	 * to FoursquareTask. It returns false in every case, so the WebView still handles the URL
	 * itself.
	 */
	public void onFQ()
	{
		guiFactory.showProgressDialog(m_act);
		String url ="https://foursquare.com/oauth2/authenticate?client_id=" + social.getFqKey() + "&response_type=code&redirect_uri=app://redirect.example";
		m_wv.requestFocus(View.FOCUS_DOWN);
		m_wv.loadUrl(url);
		m_wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				guiFactory.hideProgressDialog();
				super.onPageFinished(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("app://redirect.example")) {
					view.loadDataWithBaseURL(null, "", "text/html", "utf-8", "about:blank");
					new FoursquareTask().execute(url);

				}
				return false;
			}
		});

	}


	/**
	 * Turns the redirect into a profile in a chain of steps: it takes the code from the query,
	 * exchanges it for an access token, requests users/self with that token, and fills
	 * m_socialUser. A failure at any step stops the chain without an exception reaching the
	 * caller. onPostExecute then calls back with m_socialUser when its userid is non-null, or with
	 * null otherwise.
	 */
	private class FoursquareTask extends AsyncTask<String, Void, JSONObject> {
		protected void onPreExecute() {
			guiFactory.showProgressDialog(m_act);
		}

		protected JSONObject doInBackground(String... params) {
			Uri uri = Uri.parse(params[0]);
			String code = uri.getQueryParameter("code");



			if (code != null) {
				String req = "https://foursquare.com/oauth2/access_token?client_id=" + social.getFqKey() + "&client_secret=" + social.getFqSecret() + "&grant_type=authorization_code&redirect_uri=app://redirect.example&code=" + code;
				String resp = util.makeRequest(req);
				if (util.isStrNotEmpty(resp)) {
					JSONObject json = null;
					try {
						json = new JSONObject(resp);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (json != null) {

						final String access_token = (String) util.getShitFromJsonObj(json, "access_token", String.class, null);
						if (access_token != null) {
							// The access token is saved in the fourth slot of setAccessTokens, and
							// only when sqlcontroller already holds a user token.
							if (sqlcontroller.getUsertoken() != null)
								sqlcontroller.setAccessTokens(null,null,null, access_token,null);
							SocialRequestWrapper.markForRequest("fq", m_socialUser);

							// The users/self request passes the token and a fixed API version
							// parameter in the query string.
							String query = "https://api.foursquare.com/v2/users/self?oauth_token=" + access_token + "&v=20150401";

							String respjson = util.makeRequest(query);
							if (respjson != null) {
								JSONObject jsres = null;
								try {
									jsres = new JSONObject(respjson);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (jsres != null) {
									// The keys are path-like and address nested objects in the
									// reply. A missing status code defaults to 0, and only 200
									// continues.
									Integer scode = (Integer)util.getShitFromJsonObj(jsres, "meta/code", Integer.class, 0);
									if (scode == 200) {
										logger.test(jsres.toString());

										JSONObject jresp = (JSONObject) util.getShitFromJsonObj(jsres, "response/user", JSONObject.class, null);
										if (jresp != null) {

											String id = (String) util.getShitFromJsonObj(jresp, "id", String.class, null);
											String firstname = (String) util.getShitFromJsonObj(jresp, "firstName", String.class, null);
											String lastname = (String) util.getShitFromJsonObj(jresp, "lastName", String.class, null);
											String gender = (String) util.getShitFromJsonObj(jresp, "gender", String.class, null);
											// A missing birthday defaults to -1, which matches
											// socialUser's unset bdate.
											long bday = (Long) util.getShitFromJsonObj(jresp, "birthday", Long.class, (long) -1);
											String email = (String) util.getShitFromJsonObj(jresp, "contact/email", String.class, null);
											String fqPrefix = (String) util.getShitFromJsonObj(jresp, "photo/prefix", String.class, null);
											String fqSuffix = (String) util.getShitFromJsonObj(jresp, "photo/suffix", String.class, null);

											m_socialUser.userid = id;
											social.setUserFQ(id);
											m_socialUser.firstname = firstname;
											m_socialUser.lastname = lastname;
											m_socialUser.token = access_token;
											// Genders other than "male" and "female" leave sex
											// unchanged.
											if (gender != null) {
												if (gender.equals("male")) {
													m_socialUser.sex = protocol.gender.MALE;
												} else if (gender.equals("female")) {
													m_socialUser.sex = protocol.gender.FEMALE;
												}
											}
											m_socialUser.bdate = bday;
											// The photo URL is the prefix, then "512x512", then
											// the suffix, with backslashes removed. For example,
											// "p/" and "/a.jpg" give "p/512x512/a.jpg". If either
											// part is missing, the photo URL is left unset.
											if ((fqPrefix != null) && (fqSuffix != null)) {
												String picSize = "512x512";
												String uriPhoto = fqPrefix + picSize + fqSuffix;
												String uriStr = uriPhoto.replace("\\", "");
												m_socialUser.photourl = uriStr;
											}
											m_socialUser.soctype = protocol.socialid.FQ;
											m_socialUser.email = email;
										}
									}
								}
							}
						}

					}
				}
			}

			return null;
		}

		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			guiFactory.hideProgressDialog();
			if (m_socialUser.userid != null) {
				//notify all callbacks
				m_cbk.call(m_socialUser);
			} else {
				m_cbk.call(null);
			}
		}
	}

	public static String getHashTag()
	{
		return s_hashTag;
	}

	public static String getShareGoodFormat()
	{
		return s_shareGoodFormat;
	}

	/**
	 * Parcelable holder for one account's profile, so it can travel in Intents and Bundles. An
	 * unset bdate is -1, and the enums default to UNKNOWN and NONE.
	 */
	static class socialUser implements Parcelable
	{
		String token = "", userid = "", photourl = "", firstname = "", lastname = "";
		long bdate = -1;
		protocol.gender sex = protocol.gender.UNKNOWN;
		String email = "";
		protocol.socialid soctype = protocol.socialid.NONE;

		public socialUser()
		{
			super();
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them, and any change must be
		 * made on both sides. The enums are rebuilt from their ordinals, with
		 * util.getEnumByOrdinal falling back to UNKNOWN or NONE, so reordering the enum constants
		 * changes the meaning of parcels already written.
		 */
		public socialUser(Parcel p_p)
		{
			super();
			token = p_p.readString();
			userid = p_p.readString();
			photourl = p_p.readString();
			firstname = p_p.readString();
			lastname = p_p.readString();
			bdate = p_p.readLong();
			sex = util.getEnumByOrdinal(protocol.gender.class, p_p.readInt(), protocol.gender.UNKNOWN);
			email = p_p.readString();
			soctype = util.getEnumByOrdinal(protocol.socialid.class, p_p.readInt(), protocol.socialid.NONE);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * Writes the enums as ordinals, and the read order in the Parcel constructor must match
		 * this sequence.
		 */
		@Override
		public void writeToParcel(Parcel p_p, int arg1)
		{
			p_p.writeString(token);
			p_p.writeString(userid);
			p_p.writeString(photourl);
			p_p.writeString(firstname);
			p_p.writeString(lastname);
			p_p.writeLong(bdate);
			p_p.writeInt(sex.ordinal());
			p_p.writeString(email);
			p_p.writeInt(soctype.ordinal());
		}

		/**
		 * Android requires this static CREATOR to rebuild socialUser objects from a Parcel and to
		 * allocate arrays of them.
		 */
		public final static Parcelable.Creator<socialUser> CREATOR = new Parcelable.Creator<socialUser>()
		{
			@Override
			public socialUser createFromParcel(Parcel p_p)
			{
				return new socialUser(p_p);
			}

			@Override
			public socialUser[] newArray(int p_size)
			{
				return new socialUser[p_size];
			}
		};
	}
}
