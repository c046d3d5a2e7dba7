/*
 * Shows a profile screen, either the signed-in user's own profile or another user's public
 * profile, on top of fragmentShowcase's header, button bar and scroll root. onInitGui builds five
 * stacked sections (self, description, user, statistics, admin) and leaves hidden every row that
 * depends on data. getData then requests the profile, and the nested mainhdr handler fills rows,
 * counts, badges and visibility from the JSON reply. refreshRoots picks which of the self, user
 * and admin sections show from m_self, m_token and m_isAdmin, so it runs again whenever those
 * change. Header buttons send friendship changes whose replies return to the same handler, which
 * rebuilds the buttons from the returned relation codes.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragmentUser extends fragmentShowcase
{	
	/**
	 * Path of the contacts block watched by the key filter registered in onInitGui; onJSONKeyFound
	 * and onJSONKeyNotFound compare incoming keys against this same String with ==.
	 */
	private String JSON_FILTER_CONTACTS_PATH = "contacts";
	/**
	 * Action value the contacts filter requires, so contacts are taken only from replies whose
	 * action matches PUBPROFILE_GET.
	 */
	private String JSON_FILTER_CONTACTS_ACTION = protocol.actions.PUBPROFILE_GET.str;	
	
	/**
	 * True for the signed-in user's own profile; when false, m_token names the viewed user.
	 * getData, refreshRoots, setupHeaderButton and several click listeners branch on it.
	 */
	private boolean m_self = false;
	/**
	 * Single handler for every request this screen sends (profile, relation changes, icon) and for
	 * the contacts key filter.
	 */
	private mainhdr m_mainhdr = new mainhdr();
	
	private LinearLayout m_bannedL = null;
	private TextView m_bannedTV = null;	
	private boolean m_isAdmin = false;	
	private LinearLayout m_rootUser = null;
	private complexView m_headerContacts = null;
	private LinearLayout m_rootContacts = null;
	private complexView m_friendsUser = null;
	private complexView m_wishlist = null;
	private complexView m_favgoods = null;
	private complexView m_userPurchaseHistory = null;
	private complexView m_userShopsHistory = null;
	private complexView m_userHistory = null;
	private complexView m_userPrivateInfoHdr = null;
	private complexView m_userPrivateInfoName = null;
	private complexView m_userPrivateInfoBDate = null;
	private complexView m_userPrivateInfoLastVisit = null;
	private complexView m_userPrivateInfoGender = null;
	private complexView m_userPrivateInfoPhone = null;
	private complexView m_userPrivateInfoFirstVisit = null;
	private complexView m_userSetNotifications = null;
	private complexView m_userSetNotifications_header = null;
	private String m_name = null;
	
	/**
	 * Relation codes from the last profile or relation-change reply, null until the first reply
	 * arrives, so setupHeaderButton and onHeaderButtonClicked1 may run only after one has been
	 * received.
	 */
	private Integer m_relation = null;
	private Integer m_relation_pending_accept = null;
	private Integer m_relation_pending_request = null;
	
	private SettingsClickListener m_settingsClickListener = new SettingsClickListener();

	private onFriendsRequestClick m_FriendsRequestClick = new onFriendsRequestClick();
	private onContactClick m_listenerOnContactClick = new onContactClick();
	private onUserPurchaseHistoryClick m_listenerOnUserPurchaseHistoryClick = new onUserPurchaseHistoryClick();
	private onUserShopsHistoryClick m_listenerOnUserShopsHistoryClick = new onUserShopsHistoryClick();
	private onHistoryClick m_listenerOnUserHistoryClick = new onHistoryClick();
	private onHistoryRelatedClick m_listenerOnRelatedHistoryClick = new onHistoryRelatedClick();
	private onHistoryFriendsClick m_listenerOnHistoryFriendsClick = new onHistoryFriendsClick();
	private onFriendsClick m_listenerOnFriendsClick = new onFriendsClick();
	private onFindFriendsClick m_listenerOnFindFriendsClick = new onFindFriendsClick();
	private onFindFriendsSocialClick m_listenerOnFindFriendsSocialClick = new onFindFriendsSocialClick();
	private onUserSetNotificationsClick m_listenerOnUserSetNotificationsClick = new onUserSetNotificationsClick();
	
	private onAdmDbg m_listenerOnAdmDbg = new onAdmDbg();
	private onAdmHttp m_listenerOnAdmHttp = new onAdmHttp();
	private onAdmHistory m_listenerOnAdmHistory = new onAdmHistory();
	private onAdmHistoryAcc m_listenerOnAdmHistoryAccClick = new onAdmHistoryAcc();
	private onAdmModeration m_listenerOnAdmModerationClick = new onAdmModeration();
	private onAdmHistorySearch m_listenerOnAdmHistorySearchClick = new onAdmHistorySearch();
	private onAdmServer m_listenerOnAdmServerClick = new onAdmServer();
    
	private complexView m_cvFq = null;
	private complexView m_cvEmail = null;
	private complexView m_cvVk = null;	
	private complexView m_cvTwit = null;
	private complexView m_cvFb = null;
	private complexView m_cvGp = null;
	/**
	 * Target URIs for the contact rows, set by onContactsChanged and nulled by clearContacts;
	 * onContactClick opens the one that belongs to the tapped row.
	 */
	private Uri m_uriEmail = null;
	private Uri m_uriFq = null;
	private Uri m_uriVk = null;
	private Uri m_uriTwit = null;
	private Uri m_uriFb = null;
	private Uri m_uriGp = null;
	
	private LinearLayout m_rootSelf = null;
	private checkBoxListItem m_selfPrivacy = null;
	private complexView m_selfHistoryHdr = null;
	private complexView m_selfHistory = null;
	private complexView m_selfRelated = null;	
	private complexView m_selfFriendsHistory = null;
	private complexView m_selfFriendRequest = null;
	private complexView m_selfFriendsHdr = null;
	private complexView m_selfFriends = null;
	private complexView m_selfFindFriends = null;
	private complexView m_selfFindFriendsSocial = null;
	
	
	private LinearLayout m_rootCommonStats = null;
	private LinearLayout m_rootCommon = null;
	private complexView m_commonDesc = null;
	private complexView m_commonDescHdr = null;
	private complexView m_commonStatHdr = null;
	private complexView m_commonStatScanCnt = null;
	private complexView m_commonStatRateCnt = null;
	private complexView m_commonStatFbCnt = null;
	private complexView m_commonStatPhotoCnt = null;
	private complexView m_commonStatPriceCnt = null;
	private complexView m_commonStatAttrCnt = null;
	
	private LinearLayout m_rootAdm = null;
	private complexView m_admUserInfo = null;
	private complexView m_admHdr = null;
	private complexView m_admHistory = null;
	private complexView m_admHistoryAcc = null;
	private complexView m_admMod = null;
	private complexView m_admHistorySearch = null;
	private complexView m_admServer = null;
	private complexView m_admDebug = null;
	private complexView m_admHttp = null;
	
	private complexView m_photoHeader = null;
	private complexView m_historyHeader = null;
	private complexView m_favorHeader = null;
	private complexView m_wantHeader = null;
	private complexView m_friendsHeader = null;
	private complexView m_purHeader = null;
	private complexView m_purHeader2 = null;

	/**
	 * Badge counts from the last profile reply, summed by updateBages; each click listener zeroes
	 * its own count before opening the related screen.
	 */
	private int m_friendsHistory_count = 0;
	private int m_friendsSocial_count = 0;
	private int m_selfRelated_count = 0;
	private int m_relationRequest_count = 0;
	
	/**
	 * The reply's common object, kept for the photo screen opened from the header and read for the
	 * currency and the description.
	 */
	private JSONObject m_jsonCommonBlockinfo = null;
	
  	/**
  	 * Default mode is another user's profile; the token comes later through setUser or restored
  	 * state.
  	 */
  	public fragmentUser()
  	{
  		m_self = false;
  	}
  	
  	/**
  	 * With self true the own profile is shown; no token is set here.
  	 */
  	public fragmentUser(boolean self)
  	{
  		m_self = self;
  	}
  	
  	/**
  	 * Opens the given user's public profile; m_self keeps its default false.
  	 */
  	public fragmentUser(String usertoken)
  	{
  		m_token = usertoken;
  	}

  	@Override
    public void onResume()
    {
        // The title is set again on every resume. The privacy checkbox is re-read from the stored
        // preference so it matches even if the value changed while the screen was away; the null
        // check covers a resume before onInitGui built the checkbox.
        m_act.setAppTitle(R.string.titleProfile);
        if(m_selfPrivacy != null)
        {
        	m_selfPrivacy.setValue(prefManager.getPrivacyBool(m_act), 0);
        }
     
        super.onResume();
    }
  	
	/**
	 * Stores the currency code in the activity's private preferences under KEY_CURRENCY, and
	 * commit writes it synchronously. A null cur, passed when the reply has no cur, removes the
	 * key, because SharedPreferences treats putString with null as a removal.
	 */
	private void saveCurrency(String cur)
	{
		SharedPreferences prefs = m_act.getPreferences(Context.MODE_PRIVATE); 
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("KEY_CURRENCY", cur);
		ed.commit(); 
	}
	
	/**
	 * Shows the sum of the four badge counts on the activity; for example related 2, friends
	 * history 1, social 0 and requests 3 give 6.
	 */
	private void updateBages()
	{
		m_act.setBagesValue(m_selfRelated_count+m_friendsHistory_count+m_friendsSocial_count+m_relationRequest_count);
	}
	
	/**
	 * Reveals the optional sections of a public profile: each one shows when the reply's matching
	 * common flag ending in _avail is true, or when the viewer is an admin. It only turns views
	 * visible and never hides them. It reads the count text that mainhdr.onCompleted wrote into
	 * the friends, wishlist and favourites rows, so it must run after those counts are set.
	 */
	private void setPublicUserInformatiob(JSONObject response)
	{
		boolean b;
		
		b = (boolean) util.getShitFromJsonObj(response, "common/favor_avail", Boolean.class, false);
		if(m_isAdmin || b)
		{
			String val = m_favgoods.getTextStr(1);
			// A row whose count text is "0" stays hidden even when allowed; for example,
			// favor/count 0 keeps both the favourites header and its row gone.
			if(!val.equals("0"))
			{
				m_favorHeader.setVisibility(View.VISIBLE);
				m_favgoods.setVisibility(View.VISIBLE);
			}
		}
		
		b = (boolean) util.getShitFromJsonObj(response, "common/friends_avail", Boolean.class, false);
		if(m_isAdmin || b)
		{
			String val = String.valueOf(m_friendsUser.getValue(TextView.class, 1));
			if(!val.equals("0"))
			{
				m_friendsHeader.setVisibility(View.VISIBLE);
				m_friendsUser.setVisibility(View.VISIBLE);
			}
		}

		b = (boolean) util.getShitFromJsonObj(response, "common/history_avail", Boolean.class, false);
		if(m_isAdmin || b)
		{
			m_historyHeader.setVisibility(View.VISIBLE);
			m_userHistory.setVisibility(View.VISIBLE);
		}

		b = (boolean) util.getShitFromJsonObj(response, "common/pur_avail", Boolean.class, false);
		// Purchases unlock two headers plus both the purchase history and shop history rows at
		// once.
		if(m_isAdmin || b)
		{
			m_purHeader.setVisibility(View.VISIBLE);
			m_purHeader2.setVisibility(View.VISIBLE);
			m_userPurchaseHistory.setVisibility(View.VISIBLE);
			m_userShopsHistory.setVisibility(View.VISIBLE);
		}

		b = (boolean) util.getShitFromJsonObj(response, "common/want_avail", Boolean.class, false);
		if(m_isAdmin || b)
		{
			String val = String.valueOf(m_wishlist.getValue(TextView.class, 1));
			if(!val.equals("0"))
			{
				m_wantHeader.setVisibility(View.VISIBLE);
				m_wishlist.setVisibility(View.VISIBLE);
			}
		}
		
		b = (boolean) util.getShitFromJsonObj(response, "common/photo_avail", Boolean.class, false);
	}
	
	/**
	 * Header photo tap handler keyed on the view's tag. Only GOOD, with a loaded common block,
	 * opens the photo screen; any other tag, such as EMPTY set by initHeader, falls to the default
	 * and does nothing.
	 */
	class HeaderPhotoClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			FragmentGoods.headerPhotoTag tag = (FragmentGoods.headerPhotoTag)v.getTag();
			
			if(tag != null)
			{
				switch(tag)
				{
				case GOOD:
					if(m_jsonCommonBlockinfo != null)
					{
						// FragmentPhoto takes an array, so the single common block is wrapped in a
						// one-element JSONArray.
						JSONArray ar = new JSONArray();
						ar.put(m_jsonCommonBlockinfo);
						FragmentPhoto f = new FragmentPhoto(m_token, ar, false, 0);
						m_act.showFragment(f);
					}

					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Writes the private block into the admin info row, pretty-printed with two-space indentation.
	 * With a null block or shown false, the row keeps the empty value clear() last gave it; a
	 * JSONException is only printed.
	 */
	protected void setAdmPrivateInfo(boolean shown, JSONObject o)
	{
		if(shown && o != null)
		{
			try 
			{
				m_admUserInfo.setValue(o.toString(2), 0);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the private-info rows. clearPrivateInfo first hides and empties all of them; then each
	 * field found in o is formatted through its string resource and HTML, and its row is shown.
	 * Dates arrive as milliseconds under $date, and a missing or non-positive value (the default
	 * is -1) leaves that field null so its row stays hidden. A null o returns right after the
	 * clearing.
	 */
	protected void setPrivateInfo(JSONObject o)
	{
		clearPrivateInfo();
		if(o == null)
		{
			return;
		}
		
		String uname = (String)util.getShitFromJsonObj(o, "fullname", String.class, null);
		long birthdayMs = (long)util.getShitFromJsonObj(o, "birthday/$date", Long.class, -1L);
		String birthday = null;
		// The birthday uses date formatting, while both visit times go through timestampToStr.
		if(0 < birthdayMs)
		{
			birthday = util.getFormattedDateMs(birthdayMs, m_act);
		}
		long lastvisitMs = (long)util.getShitFromJsonObj(o, "lastvisit/$date", Long.class, -1L);
		String lastvisit = null;
		if(0 < lastvisitMs)
		{
			lastvisit = util.timestampToStr(lastvisitMs, m_act);
		}
		int genderI = (int)util.getShitFromJsonObj(o, "gender", Integer.class, -1);
		String gender = null;
		// Only positive codes index the gender string array, so 0 and the -1 default both leave
		// gender null; for example code 2 reads entry 2 of R.array.gender.
		if(0 < genderI)
		{
			gender = getResources().getStringArray(R.array.gender)[genderI];
		}
		String phone = (String)util.getShitFromJsonObj(o, "phone", String.class, null);
		
		long firstvisitMs = (long)util.getShitFromJsonObj(o, "firstvisit/$date", Long.class, -1L);
		String firstvisit = null; 
		if(0 < firstvisitMs)
		{
			firstvisit = util.timestampToStr(firstvisitMs, m_act);
		}
			
		
		// The header's visibility is decided from all six values before any single row is shown.
		boolean visible = util.isStrNotEmpty(uname) || util.isStrNotEmpty(birthday) || util.isStrNotEmpty(lastvisit) || util.isStrNotEmpty(gender) || util.isStrNotEmpty(phone) || util.isStrNotEmpty(firstvisit);
		if(visible)
		{
			m_userPrivateInfoHdr.setVisibility(View.VISIBLE);
		}
		
		if(util.isStrNotEmpty(uname))
		{
			m_userPrivateInfoName.setVisibility(View.VISIBLE);
			m_userPrivateInfoName.setValue(util.fromHtml(String.format(getString(R.string.fragUserPrivateInfoName), uname)), 0);
		}
		if(util.isStrNotEmpty(birthday))
		{
			m_userPrivateInfoBDate.setVisibility(View.VISIBLE);
			m_userPrivateInfoBDate.setValue(util.fromHtml(String.format(getString(R.string.fragUserPrivateInfoBDate), birthday)), 0);
		}
		if(util.isStrNotEmpty(lastvisit))
		{
			m_userPrivateInfoLastVisit.setVisibility(View.VISIBLE);
			m_userPrivateInfoLastVisit.setValue(util.fromHtml(String.format(getString(R.string.fragUserPrivateInfoLastVisit), lastvisit)), 0);
		}
		if(util.isStrNotEmpty(gender))
		{
			m_userPrivateInfoGender.setVisibility(View.VISIBLE);
			m_userPrivateInfoGender.setValue(util.fromHtml(String.format(getString(R.string.fragUserPrivateInfoGender), gender)), 0);
		}
		if(util.isStrNotEmpty(phone))
		{
			m_userPrivateInfoPhone.setVisibility(View.VISIBLE);
			m_userPrivateInfoPhone.setValue(util.fromHtml(String.format(getString(R.string.fragUserPrivateInfoPhone), phone)), 0);
		}

		if(util.isStrNotEmpty(firstvisit))
		{
			m_userPrivateInfoFirstVisit.setVisibility(View.VISIBLE);
			m_userPrivateInfoFirstVisit.setValue(util.fromHtml(String.format(getString(R.string.fragUserPrivateInfoFirstVisit), firstvisit)), 0);
		}
	}
	
	/**
	 * Forces the scroll root to measure and redraw after rows have changed visibility.
	 */
	protected void refreshScrollViewInternal()
	{
		m_rootSV.requestLayout();
		m_rootSV.invalidate();
	}
	
	/**
	 * Relayouts immediately and again 200 ms later. The no-argument Handler is bound to the
	 * calling thread's looper, so the second call runs on that same thread.
	 */
	protected void refreshScrollView()
	{
		refreshScrollViewInternal();
		//post delay
		Handler h = new Handler()
		  {
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	refreshScrollViewInternal();
		    }
		  };
		  
		h.sendMessageDelayed(h.obtainMessage(), 200);
	}
	
	/**
	 * Rebuilds the contacts block from the reply's contacts object. clearContacts first drops
	 * every URI and hides every row, so nothing from a previous profile survives. Then each
	 * non-empty field gets its icon, label and a URI built by social. The header and block show
	 * whenever o is non-null, even if every field is empty; a null o leaves both hidden.
	 */
	protected void onContactsChanged(JSONObject o)
	{
		clearContacts();
		boolean show = false;
		if(o != null)
		{
			show = true;
		}
		
		if(o != null)
		{
			String email = (String)util.getShitFromJsonObj(o, "email", String.class, null);
			String fb = (String)util.getShitFromJsonObj(o, "facebook", String.class, null);
			String gp = (String)util.getShitFromJsonObj(o, "gplus", String.class, null);
			String tw = (String)util.getShitFromJsonObj(o, "twitter", String.class, null);
			String vk = (String)util.getShitFromJsonObj(o, "vk", String.class, null);			
			String fq = (String)util.getShitFromJsonObj(o, "fq", String.class, null);

			// Each service is handled on its own, so any mix of the six fields can be present.
			if(util.isStrNotEmpty(fq))
			{
				m_cvFq.setValueImage(R.drawable.gdiconcontactfoursquare2x, 0);
				m_cvFq.setValue(getString(R.string.Foursquare), 0);
				m_cvFq.setVisibility(View.VISIBLE);
				m_uriFq = Uri.parse(social.getFqUriStr(fq));
			}
			
			if(util.isStrNotEmpty(email))
			{
				m_cvEmail.setValueImage(R.drawable.gdiconcontactemail2x, 0);
				// The email row shows the address itself, while the other rows show the service
				// name from resources.
				m_cvEmail.setValue(email, 0);
				m_cvEmail.setVisibility(View.VISIBLE);
				m_uriEmail = Uri.parse(social.getEmailUriStr(email));
			}
			if(util.isStrNotEmpty(fb))
			{
				m_cvFb.setValueImage(R.drawable.gdiconcontactfacebook2x, 0);
				m_cvFb.setValue(getString(R.string.Facebook), 0);
				m_cvFb.setVisibility(View.VISIBLE);
				m_uriFb = Uri.parse(social.getFbUriStr(fb));
			}
			if(util.isStrNotEmpty(gp))
			{
				m_cvGp.setValueImage(R.drawable.gdiconcontactgoogle2x, 0);
				m_cvGp.setValue(getString(R.string.GooglePlus), 0);
				m_cvGp.setVisibility(View.VISIBLE);
				m_uriGp = Uri.parse(social.getGpUriStr(gp));
			}
			if(util.isStrNotEmpty(tw))
			{
				m_cvTwit.setValueImage(R.drawable.gdiconcontacttwitter2x, 0);
				m_cvTwit.setValue(getString(R.string.Twitter), 0);
				m_cvTwit.setVisibility(View.VISIBLE);
				m_uriTwit = Uri.parse(social.getTwitUriStr(tw));
			}
			if(util.isStrNotEmpty(vk))
			{
				m_cvVk.setValueImage(R.drawable.gdiconcontactvkontakte2x, 0);
				m_cvVk.setValue(getString(R.string.Vkontakte), 0);
				m_cvVk.setVisibility(View.VISIBLE);
				m_uriVk = Uri.parse(social.getVkUriStr(vk));
			}
		}
		
		m_headerContacts.setVisibility(show ? View.VISIBLE : View.GONE);
		m_rootContacts.setVisibility(show ? View.VISIBLE : View.GONE);
	}
  	
  	/**
  	 * Starts the profile request for the current mode and returns whether one was sent. Another
  	 * user's profile needs a non-empty token and uses the public-profile call with the referrer;
  	 * the own profile uses getProfile with no token. Not-self with an empty token sends nothing
  	 * and returns false. Both calls reply to m_mainhdr with a controller.pakdep tied to this
  	 * fragment.
  	 */
  	@Override
  	protected boolean getData()
  	{
  		boolean ret = false;
  		logger.d(String.format("FRAGUSER GETDATA: self=%s; token=%s", m_self, m_token), info.isDebug());
  		if(!m_self && util.isStrNotEmpty(m_token))
  		{
  	  		// Only the public-profile path marks the main load state as LOADING.
  	  		setLoadState("load_state_main", loadState.LOADING);
  	  		logger.d(String.format("FRAGUSER GETDATA: GETTING PUBPROF"), true);
  	  		protocol.getPubProfile(m_mainhdr, new controller.pakdep(this), m_token, getReferrer());
  	  		ret = true;
  		}
  		else if(m_self)
  		{
  	  		logger.d(String.format("FRAGUSER GETDATA: GETTING PROF"), true);
  	  		protocol.getProfile(m_mainhdr, new controller.pakdep(this));
  	  		ret = true;
  		}
  		
  		return ret;
  	}
  	  
  	/**
  	 * Bundle keys written by onSaveInstanceState and read back by restoreState.
  	 */
  	private final String BUNDLE_USER_SELF = "BUNDLE_USER_SELF";
  	private final String BUNDLE_USER_TOKEN = "BUNDLE_USER_TOKEN";

	/**
	 * Restores mode and token from a saved bundle. Each key is applied only if present, so a
	 * bundle holding just the token keeps the mode given by the constructor.
	 */
	private void restoreState(Bundle b)
	{
		if(b != null)
		{
			util.printBundle(b, "FRAGUSER BUNDLE");

			if(b.containsKey(BUNDLE_USER_SELF))
			{
				m_self = b.getBoolean(BUNDLE_USER_SELF);
			}
			
			if(b.containsKey(BUNDLE_USER_TOKEN))
			{
				m_token = b.getString(BUNDLE_USER_TOKEN);
			}
		}
	}
	
	/**
	 * Nothing is written here; the mode and token are saved in onSaveInstanceState.
	 */
	@Override
	public void onSaveState(Bundle b)
	{
	}
	
	/**
	 * Saves the token whenever it is non-empty, and the self flag only when it is true and a token
	 * is also present. For example, the own profile with an empty token saves nothing, and
	 * restoreState then leaves the constructor's mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
		logger.d(String.format("FRAGUSER: onSaveInstanceState"), true);
		
		if(m_self && util.isStrNotEmpty(m_token))
		{
			b.putBoolean(BUNDLE_USER_SELF, m_self);
			b.putString(BUNDLE_USER_TOKEN, m_token);
		}
		else
		{
			if(util.isStrNotEmpty(m_token))
			{
				b.putString(BUNDLE_USER_TOKEN, m_token);
			}
		}
		util.printBundle(b, "FRAGUSER: SAVEINSTANCE");
	}
  	
  	/**
  	 * Switches the mode and refreshes which sections show; turning self on first passes null to
  	 * setToken, before the flag changes.
  	 */
  	public void setSelf(boolean self)
  	{
  		boolean old = m_self;
  		if(self)
  		{
  			setToken(null);
  		}
  		m_self = self;
  		refreshRoots();
  	}
  	
	@Override
	protected void onButtonBarCreated(View bb)
	{
		// Gives the button bar the PUBPROFILE type and three buttons; a view that is null or is
		// not a buttonBar is ignored.
		if(bb != null && bb instanceof buttonBar)
		{
			buttonBar b = (buttonBar)bb;
			b.setType(protocol.type.PUBPROFILE);
			b.addButton(buttonBar.buttonType.KAYPUK);
			b.addButton(buttonBar.buttonType.LIKE);
			b.addButton(buttonBar.buttonType.DISLIKE);
		}
	}
  	
  	@Override
  	public void onActivityCreated(Bundle b) 
    {
        super.onActivityCreated(b);
        // Runs refreshRoots once the sections built in onInitGui exist, applying any mode set
        // earlier through setSelf or setUser.
        refreshRoots();
    }
  	
  	/**
  	 * Ends with m_token equal to the given token, whatever the earlier branches chose. A null or
  	 * empty token then switches to own-profile mode, and any other token to another user's
  	 * profile.
  	 */
  	public void setUser(String token)
  	{
  		if(util.isStrNotEmpty(token) && token.equals(m_token))
  		{
  	  		;  			
  		}
  		else if(util.isStrNotEmpty(m_token) && m_token.equals(token))
  		{
  	  		;  			
  		}
  		else
  		{
  	  		m_token = token;
  		}
  		
  		m_token = token;
  		
  		boolean userProfile = util.isStrNotEmpty(token);
  		setSelf(!userProfile);
  	}  	
  	
	/**
	 * Request and accept both call makeFriendship, and cancel and reject both call
	 * cancelFriendship. Each sends with m_mainhdr, whose CHANGE_RELATION branch handles the reply.
	 */
	protected void friendshipRequest()
	{
		protocol.makeFriendship(m_mainhdr, m_token);		
	}

	protected void friendshipCancel()
	{
		protocol.cancelFriendship(m_mainhdr, m_token);		
	}
	
	protected void friendshipRequestAccept()
	{
		protocol.makeFriendship(m_mainhdr, m_token);		
	}

	protected void friendshipRequestReject()
	{
		protocol.cancelFriendship(m_mainhdr, m_token);		
	}
	
	protected void editProfile()
	{
		// Opens the profile editor through a VIEW intent on the internal profile-edit URI.
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, protocol.getUriProfileEdit(protocol.uriType.INT)));		
	}
	
	private void initHeader()
	{
		// Starts the header with the unknown-user picture and the EMPTY tag, which
		// HeaderPhotoClick ignores.
		m_ivheader.setImageBitmap(sharedStuff.getUnknownUserBmp());
		m_ivheader.setTag(FragmentGoods.headerPhotoTag.EMPTY);
	}
	
	/**
	 * Builds a plain-text share intent from the nickname, the web URI of the public profile and a
	 * hash tag. It returns null until both a token and a name, which each profile reply sets, are
	 * non-empty.
	 */
	@Override
	public Intent formShareIntent()
	{
		Intent ret = null;
		
		if(util.isStrNotEmpty(m_token) && util.isStrNotEmpty(m_name))
		{
			String proto = protocol.getUriPubProfile(m_token, protocol.uriType.WEB).toString();
			Intent sendIntent = ret = new Intent(Intent.ACTION_SEND);
			String text2link = String.format(social.getShareGoodFormat(), m_name, proto, social.getHashTag());
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text2link);
		}
		
		return ret;
	}
  	
	@Override
	protected void onInitState(Bundle b)
	{
		logger.d(String.format("FRAGUSER: onInitState"), true);
		// Restores mode and token from the saved bundle before the view is built.
		restoreState(b);
	}
	
    /**
     * Builds the whole screen once. super runs first and supplies m_root and the header views;
     * then five vertical sections are stacked, and every row that depends on data starts hidden.
     * The contacts block is registered with m_mainhdr's key filter here, so contact updates arrive
     * through onJSONKeyFound. It ends by sending the analytics screen name for the current mode
     * and registering the main and photo load states.
     */
    @Override
    protected View onInitGui(LayoutInflater inflater)
    {
    	View v = super.onInitGui(inflater);
    	
    	initHeader();
        setHasOptionsMenu(true);
        
		m_bannedL = (LinearLayout)m_root.findViewById(R.id.fragShowBannedLL);
		m_bannedTV = (TextView)m_root.findViewById(R.id.fragShowBannedTV);
		
		m_rootCommon = new LinearLayout(m_act);
		m_rootCommon.setOrientation(LinearLayout.VERTICAL);
		m_rootCommon.setVisibility(View.GONE);
		m_rootUser = new LinearLayout(m_act);
		m_rootSelf = new LinearLayout(m_act);
		m_rootCommonStats = new LinearLayout(m_act);
		m_rootAdm = new LinearLayout(m_act);
		m_rootUser.setOrientation(LinearLayout.VERTICAL);
		m_rootSelf.setOrientation(LinearLayout.VERTICAL);
		m_rootCommonStats.setOrientation(LinearLayout.VERTICAL);
		m_rootAdm.setOrientation(LinearLayout.VERTICAL);
		m_rootAdm.setVisibility(View.GONE);

		// The order of these calls fixes the on-screen order: self, description, user, statistics,
		// admin.
		m_root.addView(m_rootSelf);
		m_root.addView(m_rootCommon);
		m_root.addView(m_rootUser);
		m_root.addView(m_rootCommonStats);
		m_root.addView(m_rootAdm);
		
		m_headerContacts = new complexView(m_act, R.layout.list_header, 16);
		m_headerContacts.setValue(R.string.Contacts, 0);
		m_headerContacts.setVisibility(View.GONE);

		m_rootContacts = new LinearLayout(m_act);
		m_rootContacts.setVisibility(View.GONE);
		m_rootContacts.setOrientation(LinearLayout.VERTICAL);
		// The filter reports the contacts key of replies whose action is PUBPROFILE_GET to
		// m_mainhdr, tied to m_rootContacts.
		m_mainhdr.addListener(new controller.pakhandler.filter(JSON_FILTER_CONTACTS_PATH, new protocol.key[]{protocol.key.ACTION}, new String[]{JSON_FILTER_CONTACTS_ACTION}), m_rootContacts);
         
		m_cvEmail = new complexView(m_act, R.layout.list_item_with_icon_left, 4);
		m_cvEmail.setVisibility(View.GONE);
		m_cvFq = new complexView(m_act, R.layout.list_item_with_icon_left, 4);
		m_cvFq.setVisibility(View.GONE);
		m_cvVk = new complexView(m_act, R.layout.list_item_with_icon_left, 4);
		m_cvVk.setVisibility(View.GONE);
		m_cvTwit = new complexView(m_act, R.layout.list_item_with_icon_left, 4);
		m_cvTwit.setVisibility(View.GONE);
		m_cvFb = new complexView(m_act, R.layout.list_item_with_icon_left, 4);
		m_cvFb.setVisibility(View.GONE);
		m_cvGp = new complexView(m_act, R.layout.list_item_with_icon_left, 4);
		m_cvGp.setVisibility(View.GONE);
		
		m_cvEmail.setOnClickListener(m_listenerOnContactClick);
		m_cvFq.setOnClickListener(m_listenerOnContactClick);
		m_cvVk.setOnClickListener(m_listenerOnContactClick);
		m_cvTwit.setOnClickListener(m_listenerOnContactClick);
		m_cvFb.setOnClickListener(m_listenerOnContactClick);
		m_cvGp.setOnClickListener(m_listenerOnContactClick);
		
		// Contacts are listed as vk, foursquare, twitter, facebook, google plus, email, whatever
		// the order the views were created in.
		m_rootContacts.addView(m_cvVk);
		m_rootContacts.addView(m_cvFq);
		m_rootContacts.addView(m_cvTwit);
		m_rootContacts.addView(m_cvFb);
		m_rootContacts.addView(m_cvGp);
		m_rootContacts.addView(m_cvEmail);

		m_rootUser.addView(m_headerContacts);
		m_rootUser.addView(m_rootContacts);
         
        m_friendsHeader = new complexView(m_act, R.layout.list_header, 32);
        m_friendsHeader.setVisibility(View.GONE);
        m_rootUser.addView(m_friendsHeader);
        m_friendsUser = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_count, 4, new String[]{getString(R.string.fragUserFriends)}, m_listenerOnFriendsClick);
        m_friendsUser.setVisibility(View.GONE);
        
        m_wantHeader = new complexView(m_act, R.layout.list_header, 32);
        m_wantHeader.setVisibility(View.GONE);
        m_rootUser.addView(m_wantHeader);
        // Wishlist and favourites get a FavClickListener carrying their item type instead of a
        // listener passed to the factory.
        m_wishlist = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_count, 4, new String[]{getString(R.string.fragUserWishlist)}, null);
        m_wishlist.setOnClickListener(new FavClickListener(fragmentBarItems.itemType.WISHED));
        m_wishlist.setVisibility(View.GONE);

        m_favorHeader = new complexView(m_act, R.layout.list_header, 32);
        m_favorHeader.setVisibility(View.GONE);
        m_rootUser.addView(m_favorHeader);
        m_favgoods = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_count, 4, new String[]{getString(R.string.fragUserFavouriteGoods)}, null);
        m_favgoods.setOnClickListener(new FavClickListener(fragmentBarItems.itemType.FAVORITES));
        m_favgoods.setVisibility(View.GONE);

        m_purHeader = new complexView(m_act, R.layout.list_header, 32);
        m_purHeader.setVisibility(View.GONE);
        m_rootUser.addView(m_purHeader);
        m_userPurchaseHistory = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_text_arrow, 4, new String[]{getString(R.string.fragUserPurchaseHistory)}, m_listenerOnUserPurchaseHistoryClick);
        m_userPurchaseHistory.setVisibility(View.GONE);

        m_purHeader2 = new complexView(m_act, R.layout.list_header, 32);
        m_purHeader2.setVisibility(View.GONE);
        m_rootUser.addView(m_purHeader2);      
        m_userShopsHistory = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_text_arrow, 4, new String[]{getString(R.string.fragUserShopsHistory)}, m_listenerOnUserShopsHistoryClick);
        m_userShopsHistory.setVisibility(View.GONE);   

        m_historyHeader = new complexView(m_act, R.layout.list_header, 32);
        m_historyHeader.setVisibility(View.GONE);
        m_rootUser.addView(m_historyHeader);        
        m_userHistory = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_text_arrow, 4, new String[]{getString(R.string.fragUserHistory)}, m_listenerOnUserHistoryClick);
        m_userHistory.setVisibility(View.GONE);
        
        m_userPrivateInfoHdr = guiFactory.createComplexView(m_rootUser, R.layout.list_header, 16, new String[]{getString(R.string.fragUserPrivateInfo)}, null);
        m_userPrivateInfoName = guiFactory.createComplexView(m_rootUser, R.layout.list_item, 4, null, null);
        m_userPrivateInfoBDate = guiFactory.createComplexView(m_rootUser, R.layout.list_item, 4, null, null);
        m_userPrivateInfoLastVisit = guiFactory.createComplexView(m_rootUser, R.layout.list_item, 4, null, null);
        m_userPrivateInfoGender = guiFactory.createComplexView(m_rootUser, R.layout.list_item, 4, null, null);
        m_userPrivateInfoPhone = guiFactory.createComplexView(m_rootUser, R.layout.list_item, 4, null, null);
        m_userPrivateInfoFirstVisit = guiFactory.createComplexView(m_rootUser, R.layout.list_item, 4, null, null);
        
        m_userPrivateInfoHdr.setVisibility(View.GONE);
        m_userPrivateInfoName.setVisibility(View.GONE);
        m_userPrivateInfoBDate.setVisibility(View.GONE);
        m_userPrivateInfoLastVisit.setVisibility(View.GONE);
        m_userPrivateInfoGender.setVisibility(View.GONE);
        m_userPrivateInfoPhone.setVisibility(View.GONE);
        m_userPrivateInfoFirstVisit.setVisibility(View.GONE);
        
        m_userSetNotifications_header = new complexView(m_act, R.layout.list_header, 32);
        m_userSetNotifications_header.setVisibility(View.GONE);
        m_rootUser.addView(m_userSetNotifications_header);        
        m_userSetNotifications = guiFactory.createComplexView(m_rootUser, R.layout.list_item_with_text_arrow, 4, new String[]{getString(R.string.fragUserSetNotifications)}, null);
        m_userSetNotifications.setVisibility(View.GONE);
        m_userSetNotifications.setOnClickListener(m_listenerOnUserSetNotificationsClick);
        
        m_rootCommonStats.setVisibility(View.GONE);       
        
        // Toggling the privacy checkbox saves the preference and recolours the action bar at once;
        // onResume re-syncs the box from the stored value.
        m_selfPrivacy = new checkBoxListItem(m_act, R.layout.list_item_with_checkbox_icon);
        m_selfPrivacy.setOnCheckedListener(new interfaces.onCheckedListener()
		{
			@Override
			public void onChecked(checkBoxListItem view, boolean checked)
			{
				prefManager.setPrivacyBool(m_act, checked);
				m_act.refreshActionBarColorByPrivacy(checked, true);
			}
		});
        m_rootSelf.addView(m_selfPrivacy);
        
        // The item's first TextView shows the icon, so it takes the icon font. Value slot 0 holds
        // an icon string and slot 1 the label.
        TextView v1 = (TextView)util.getViewByClass(m_selfPrivacy, TextView.class, 0);
        v1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        m_selfPrivacy.setValue(getString(R.string.fragUserPrivacy), 1);
        m_selfPrivacy.setValue(R.string.icon_secret, 0);
        m_selfPrivacy.setValue(prefManager.getPrivacyBool(m_act), 0);
        
        m_commonDescHdr = guiFactory.createComplexView(m_rootCommon, R.layout.list_header, 16, new String[]{getString(R.string.fragUserCommonDesc)}, null);
        m_commonDesc = guiFactory.createComplexView(m_rootCommon, R.layout.list_item, 4, null, null);
        m_commonDesc.setClickable(false);
        m_commonStatHdr = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_header, 16, new String[]{getString(R.string.fragUserStatHdr)}, null);
        // All statistics rows share one layout: TextView 1 holds the icon in the icon font and
        // TextView 3 is bold. mainhdr.onCompleted later writes the count into value slot 2 and the
        // points into the first viewKaypuk.
        m_commonStatScanCnt = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_item_user_stats, 4, new String[]{getString(R.string.fragUserStatScanCnt)}, null);
        m_commonStatScanCnt.setValue(getString(R.string.icon_barcode), 1);
        TextView vv1 = (TextView)util.getViewByClass(m_commonStatScanCnt, TextView.class, 1);
        vv1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        TextView vv = (TextView)util.getViewByClass(m_commonStatScanCnt, TextView.class, 3);
        vv.setTypeface(null, Typeface.BOLD);
        
        m_commonStatRateCnt = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_item_user_stats, 4, new String[]{getString(R.string.fragUserStatRateCnt)}, null);
        m_commonStatRateCnt.setValue(getString(R.string.icon_like), 1);
        vv1 = (TextView)util.getViewByClass(m_commonStatRateCnt, TextView.class, 1);
        vv1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        vv = (TextView)util.getViewByClass(m_commonStatRateCnt, TextView.class, 3);
        vv.setTypeface(null, Typeface.BOLD);
        
        m_commonStatFbCnt = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_item_user_stats, 4, new String[]{getString(R.string.fragUserStatFbCnt)}, null);
        m_commonStatFbCnt.setValue(getString(R.string.icon_comment), 1);
        vv1 = (TextView)util.getViewByClass(m_commonStatFbCnt, TextView.class, 1);
        vv1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        vv = (TextView)util.getViewByClass(m_commonStatFbCnt, TextView.class, 3);
        vv.setTypeface(null, Typeface.BOLD);
        
        m_commonStatPhotoCnt = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_item_user_stats, 4, new String[]{getString(R.string.fragUserStatPhotoCnt)}, null);
        m_commonStatPhotoCnt.setValue(getString(R.string.icon_photo), 1);
        vv1 = (TextView)util.getViewByClass(m_commonStatPhotoCnt, TextView.class, 1);
        vv1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        vv = (TextView)util.getViewByClass(m_commonStatPhotoCnt, TextView.class, 3);
        vv.setTypeface(null, Typeface.BOLD);
        
        m_commonStatPriceCnt = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_item_user_stats, 4, new String[]{getString(R.string.fragUserStatPriceCnt)}, null);
        m_commonStatPriceCnt.setValue(getString(R.string.icon_money), 1);
        vv1 = (TextView)util.getViewByClass(m_commonStatPriceCnt, TextView.class, 1);
        vv1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        vv = (TextView)util.getViewByClass(m_commonStatPriceCnt, TextView.class, 3);
        vv.setTypeface(null, Typeface.BOLD);
        
        m_commonStatAttrCnt = guiFactory.createComplexView(m_rootCommonStats, R.layout.list_item_user_stats, 4, new String[]{getString(R.string.fragUserStatAttrCnt)}, null);
        m_commonStatAttrCnt.setValue(getString(R.string.icon_edit), 1);
        vv1 = (TextView)util.getViewByClass(m_commonStatAttrCnt, TextView.class, 1);
        vv1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        vv = (TextView)util.getViewByClass(m_commonStatAttrCnt, TextView.class, 3);
        vv.setTypeface(null, Typeface.BOLD);
        
        // Own-profile rows cover history, related and friends-history counts, friend requests,
        // friends and friend search; rows with counts stay hidden until a reply sets them.
        m_selfHistoryHdr = guiFactory.createComplexView(m_rootSelf, R.layout.list_header, 16, new String[]{getString(R.string.fragUserHistoryHdr)}, null);
        m_selfHistory = guiFactory.createComplexView(m_rootSelf, R.layout.list_item_with_text_arrow, 4, new String[]{getString(R.string.fragUserHistorySelf)}, m_listenerOnUserHistoryClick);
        m_selfRelated = guiFactory.createComplexView(m_rootSelf, R.layout.list_item_with_count_red, 4, new String[]{getString(R.string.fragUserHistoryRelated)}, m_listenerOnRelatedHistoryClick);
        m_selfRelated.setVisibility(View.GONE);
        m_selfFriendsHistory = guiFactory.createComplexView(m_rootSelf, R.layout.list_item_with_count_red, 4, new String[]{getString(R.string.fragUserFriendsHistory)}, m_listenerOnHistoryFriendsClick);
        m_selfFriendsHistory.setVisibility(View.GONE);

        m_selfFriendRequest = guiFactory.createComplexView(m_rootSelf, R.layout.list_item_with_count_red, 4, new String[]{getString(R.string.fragUserFriendsReques)}, m_FriendsRequestClick);
        m_selfFriendRequest.setVisibility(View.GONE);

        m_selfFriendsHdr = guiFactory.createComplexView(m_rootSelf, R.layout.list_header, 16, new String[]{getString(R.string.fragUserFriendsHdr)}, null);
        m_selfFriends = guiFactory.createComplexView(m_rootSelf, R.layout.list_item_with_count, 4, new String[]{getString(R.string.fragUserFriends)}, m_listenerOnFriendsClick);
        m_selfFriends.setVisibility(View.GONE);
        
        m_selfFindFriends = guiFactory.createComplexView(m_rootSelf, R.layout.list_item, 4, new String[]{getString(R.string.fragUserFindFriends)}, m_listenerOnFindFriendsClick);
        m_selfFindFriendsSocial = guiFactory.createComplexView(m_rootSelf, R.layout.list_item_with_count_red, 4, new String[]{getString(R.string.fragUserFindFriendsSocial)}, m_listenerOnFindFriendsSocialClick);
        m_selfFindFriendsSocial.setVisibility(View.GONE);

        m_admHdr = guiFactory.createComplexView(m_rootAdm, R.layout.list_header, 16, new String[]{getString(R.string.fragUserAdmHdr)}, null);
        m_admHistory = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{getString(R.string.fragUserAdmHistory)}, m_listenerOnAdmHistory);
        m_admHistoryAcc = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{getString(R.string.fragUserAdmHistoryAccounts)}, m_listenerOnAdmHistoryAccClick);
        m_admMod = guiFactory.createComplexView(m_rootAdm, R.layout.list_item_with_count, 4, new String[]{getString(R.string.fragUserAdmModeration)}, m_listenerOnAdmModerationClick);
        m_admHistorySearch = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{getString(R.string.fragUserAdmHistorySearch)}, m_listenerOnAdmHistorySearchClick);
        // The server, debug and HTTP rows show the current global settings in their labels; their
        // listeners toggle those settings and relabel the rows.
        m_admServer = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{String.format(getString(R.string.fragUserAdmServer), info.isServerDebug() ? getString(R.string.serverTypeDebug) : getString(R.string.serverTypeRelease))}, m_listenerOnAdmServerClick);
        m_admDebug = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{String.format( "Debug: %s", info.isDebug())}, m_listenerOnAdmDbg);
        m_admHttp = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{String.format( "Http proto: %s", info.isHttpProto())}, m_listenerOnAdmHttp);
        // Empty row that setAdmPrivateInfo fills with the private block.
        m_admUserInfo = guiFactory.createComplexView(m_rootAdm, R.layout.list_item, 4, new String[]{""}, null);
        
        if(m_self)
        {
        	AppGoods.sendScreenName(AppGoods.analyticsScreenName.PROFILESELF);
        }
        else
        {
        	AppGoods.sendScreenName(AppGoods.analyticsScreenName.PROFILE);
        }
        // Two named load states; onLoadState reacts only to load_state_main.
        addLoadState("load_state_main");
        addLoadState("load_state_photo");
        setFullScreenMode();
        return v;
    }
    
    /**
     * Puts an about icon on the right of the action bar and a settings cog, drawn with the icon
     * font, on the left. setAppTitle is called twice, and the later call leaves titleProfile as
     * the title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        super.onCreateOptionsMenu(menu, inflater);
        
		ImageView imgv = new ImageView(m_act);
		imgv.setImageResource(R.drawable.ic_action_about);
		imgv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(m_act, activityAbout.class);
				startActivity(intent);
			}
		});
		
		m_act.addABRightView(imgv);
        m_act.setAppTitle(R.string.shCaseProfile);
        TextView ballon = new TextView(m_act);
        ballon.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        ballon.setTextColor(Color.WHITE);
        ballon.setText(R.string.icon_cog);
        ballon.setTextSize(18);
        ballon.setOnClickListener(m_settingsClickListener);
        m_act.setABLeftView(ballon);
        m_act.setAppTitle(R.string.titleProfile);
    }
    
    /**
     * Shows the user section only for another user's profile with a non-empty token, and the self
     * section otherwise; for example m_self false with an empty token still shows the self
     * section. The admin section follows m_isAdmin. The null checks let setSelf call this before
     * onInitGui has built the sections.
     */
    protected void refreshRoots()
    {
    	if(m_rootSelf != null && m_rootUser != null && m_rootAdm != null)
    	{
    		boolean showUser = !m_self && util.isStrNotEmpty(m_token);
    		m_rootSelf.setVisibility(showUser ? View.GONE : View.VISIBLE);
    		m_rootUser.setVisibility(showUser ? View.VISIBLE : View.GONE);
    		m_rootAdm.setVisibility(m_isAdmin ? View.VISIBLE : View.GONE);
    	}    	
    }
    
	/**
	 * Runs as a profile request is sent: hides the statistics and empties the admin info row.
	 * Other rows keep their last values until the reply rewrites them.
	 */
	@Override
	protected void clear()
	{
		m_rootCommonStats.setVisibility(View.GONE);
		m_admUserInfo.setValue("", 0);
	}
	
    /**
     * Hides and empties every private-info row. It also hides the friend-request row, which
     * onCompleted shows again when the reply has requests.
     */
    protected void clearPrivateInfo()
    {
        m_userPrivateInfoHdr.setVisibility(View.GONE);
        m_userPrivateInfoName.setValue("", 0);
        m_userPrivateInfoName.setVisibility(View.GONE);
        m_userPrivateInfoBDate.setValue("", 0);
        m_userPrivateInfoBDate.setVisibility(View.GONE);
        m_userPrivateInfoLastVisit.setValue("", 0);
        m_userPrivateInfoLastVisit.setVisibility(View.GONE);
        m_userPrivateInfoGender.setValue("", 0);
        m_userPrivateInfoGender.setVisibility(View.GONE);
        m_userPrivateInfoPhone.setValue("", 0);
        m_userPrivateInfoPhone.setVisibility(View.GONE);        
        m_userPrivateInfoFirstVisit.setValue("", 0);
        m_userPrivateInfoFirstVisit.setVisibility(View.GONE);
        m_selfFriendRequest.setVisibility(View.GONE);

    }
    
    /**
     * Forgets all contact URIs and hides the block; the null check skips everything while
     * onInitGui has not yet created the views.
     */
    protected void clearContacts()
    {
    	if(m_rootContacts != null)
    	{
    		m_uriEmail = null;
    		m_uriFb = null;
    		m_uriGp = null;
    		m_uriTwit = null;
    		m_uriVk = null;
    		m_uriFq = null;
    		m_headerContacts.setVisibility(View.GONE);
    		m_rootContacts.setVisibility(View.GONE);
    		m_cvFq.setVisibility(View.GONE);
    		m_cvEmail.setVisibility(View.GONE);
    		m_cvVk.setVisibility(View.GONE);
    		m_cvTwit.setVisibility(View.GONE);
    		m_cvFb.setVisibility(View.GONE);
    		m_cvGp.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Rebuilds the header buttons from the mode and relation codes, starting with both hidden. The
     * own profile gets an Edit button. Otherwise relation 3 gives a green Friend button; relation
     * 0 with pending_accept 3 gives Accept and Reject, with pending_request 3 a RequestSent
     * button, and with both pending codes 0 a blue RequestFriendship button. Unrecognised codes
     * are only logged and leave the buttons hidden.
     */
    protected void setupHeaderButton()
    {
    	m_butheaderbut1.setVisibility(View.GONE);
    	m_butheaderbut2.setVisibility(View.GONE);
    	if(m_self)
    	{
    		m_butheaderbut1.setVisibility(View.VISIBLE);
        	m_butheaderbut1.setText(R.string.edit);
        	m_butheaderbut1.setBackgroundResource(R.drawable.gdbuttonblue);    		
    	}
    	else
    	{
    		switch(m_relation)
    		{
    		case 3:
    			m_butheaderbut1.setVisibility(View.VISIBLE);
            	m_butheaderbut1.setText(R.string.Friend);
            	m_butheaderbut1.setBackgroundResource(R.drawable.gdbuttongreen);    		
            	break;
    		case 0:
    			if(m_relation_pending_accept != 0)
    			{
    				switch(m_relation_pending_accept)
    				{
    				case 3:
            			m_butheaderbut1.setVisibility(View.VISIBLE);
                    	m_butheaderbut2.setVisibility(View.VISIBLE);
                    	m_butheaderbut1.setText(R.string.Accept);
                    	m_butheaderbut1.setBackgroundResource(R.drawable.gdbuttongreen);   
                    	m_butheaderbut2.setText(R.string.Reject);
                    	m_butheaderbut2.setBackgroundResource(R.drawable.gdbuttonred);    		
                    	break;
            		default:
            			logger.e(String.format("RELATION (pending_accept) CODE not recognized: relation=%d; pending_accept=%d; pending_request=%d", m_relation, m_relation_pending_accept, m_relation_pending_request));
            			break;
    				}
    			}
    			else if(m_relation_pending_request != 0)
    			{
    				switch(m_relation_pending_request)
    				{
    				case 3:
            			m_butheaderbut1.setVisibility(View.VISIBLE);
                    	m_butheaderbut1.setText(R.string.RequestSent);
                    	m_butheaderbut1.setBackgroundResource(R.drawable.gdbuttongreen);    		
                    	break;
            		default:
            			logger.e(String.format("RELATION (pending_accept) CODE not recognized: relation=%d; pending_accept=%d; pending_request=%d", m_relation, m_relation_pending_accept, m_relation_pending_request));
            			break;
    				}
    			}
    			// Reached after the pending branches too; it applies only when both pending codes
    			// are 0.
    			if(!(m_relation_pending_accept != 0 || m_relation_pending_request != 0))
    			{
        			m_butheaderbut1.setVisibility(View.VISIBLE);
                	m_butheaderbut1.setText(R.string.RequestFriendship);
                	m_butheaderbut1.setBackgroundResource(R.drawable.gdbuttonblue);    		   				
    			}
    			break;
    		default:
    			logger.e(String.format("RELATION CODE not recognized: relation=%d; pending_accept=%d; pending_request=%d", m_relation, m_relation_pending_accept, m_relation_pending_request));
    			break;
    		}
    	}
    }
    
	/**
	 * While a relation change is pending, the buttons are hidden and the progress bar shows. With
	 * show false only the bar is hidden, and setupHeaderButton is left to bring the buttons back.
	 */
	protected void showHeaderProgBar(boolean show)
	{
		if(show)
		{
			m_butheaderbut1.setVisibility(View.GONE);
			m_butheaderbut2.setVisibility(View.GONE);
		}
		
		m_pbheaderpb1.setVisibility(show ? View.VISIBLE : View.GONE);
	}
			
	/**
	 * Reloads the profile when the main load state is NONE, the value onCanceled sets after a
	 * canceled profile request.
	 */
	@Override
	protected void onLoadState(String state, loadState s)
	{
		if(state.equals("load_state_main"))
		{
			if(s == loadState.NONE)
			{
				getData();
			}
		}
	}	
	
	/**
	 * Opens the item list of the given type for the profile shown, using m_token.
	 */
	private class FavClickListener implements View.OnClickListener
	{
		private fragmentBarItems.itemType type;
		
		public FavClickListener(fragmentBarItems.itemType _type)
		{
			type = _type;
		}
		
		@Override
		public void onClick(View v)
		{
			fragmentBarItems b = new fragmentBarItems(type, m_token);
			m_act.showFragment(b);
		}
	}			
	
	/**
	 * Mirrors setupHeaderButton. The own profile opens the editor. Otherwise relation 3 cancels
	 * the friendship, pending_accept 3 accepts, pending_request 3 cancels the request, and two
	 * zero pending codes send a new request. started is true only when a request went out;
	 * showHeaderProgBar then swaps the buttons for the progress bar until the CHANGE_RELATION
	 * reply or a failure rebuilds them.
	 */
	@Override
	protected void onHeaderButtonClicked1()
	{
		boolean started = false;
		
		if(m_self)
    	{
    		editProfile();    		
    	}
    	else
    	{
    		switch(m_relation)
    		{
    		case 3:
    			friendshipCancel();
    			started = true;
    			break;
    		case 0:
    			if(m_relation_pending_accept != 0)
    			{
    				switch(m_relation_pending_accept)
    				{
    				case 3:
    					friendshipRequestAccept();
    					started = true;
                    	break;
            		default:
            			break;
    				}
    			}
    			else if(m_relation_pending_request != 0)
    			{
    				switch(m_relation_pending_request)
    				{
    				case 3:
    					friendshipCancel();
    					started = true;
                    	break;
            		default:
            			break;
    				}
    			}
    			if(m_relation_pending_accept == 0 && m_relation_pending_request == 0)
    			{
    				friendshipRequest();
    				started = true;
    			}
    			break;
    		default:
    			break;
    		}
    		
    		showHeaderProgBar(started);
    	}
	}

	/**
	 * The second button shows only in the Accept/Reject state, so a tap rejects when
	 * pending_accept is 3. The null check covers a tap before any reply has set the code.
	 */
	@Override
	protected void onHeaderButtonClicked2()
	{
		boolean started = false;
		
		if(m_relation_pending_accept != null && m_relation_pending_accept == 3)
		{
			friendshipRequestReject();
			started = true;
		}
		
		showHeaderProgBar(started);
	}
	
	/**
	 * Handles every reply sent with m_mainhdr. A successful profile or public-profile reply fills
	 * the whole screen, a relation-change reply refreshes the header buttons, and an icon reply
	 * sets the header picture. Each branch acts only while isAdded() holds, because the fragment
	 * can be detached when a reply arrives and its views and resources must not be touched then.
	 */
	class mainhdr extends controller.pakhandler
	{
		@Override
		protected void onCompleted(controller.pakkage p)
		{
			JSONObject response = p.getResponse();
			JSONObject request = p.getRequest().json;
			
			boolean pubprof = protocol.isActionEqual(p, protocol.actions.PUBPROFILE_GET);
			boolean prof = protocol.isActionEqual(p, protocol.actions.PROFILE_GET);
			
			// A successful own or public profile reply, received while the fragment is attached.
			if((pubprof || prof) && protocol.isErrorCodeOk(p) && isAdded())
		    {
		    	if(pubprof)
		    	{
		    		util.printJSON(response, info.DEBUG_PUBPROFILE);			    		
		    	}
		    	else if(prof)
		    	{
		    		util.printJSON(response, info.DEBUG_PROFILE_GET);
		    	}
		    	
		    	setLoadState("load_state_main", loadState.LOADED);
		    	
		    	// The common block is kept for the header photo screen, the currency and the
		    	// description further down.
		    	m_jsonCommonBlockinfo =  (JSONObject)util.getShitFromJsonObj(response, "common", JSONObject.class, null);
			    if(m_self)
			    {
			    	// Only the own profile stores the currency.
			    	String cur = (String)util.getShitFromJsonObj(m_jsonCommonBlockinfo, "cur", String.class, null);
			    	saveCurrency(cur);
			    }

				JSONObject ptoken = (JSONObject)util.getShitFromJsonObj(response, "common/ptoken", JSONObject.class, null);
				String ut = (String)util.getShitFromJsonObj(response, "common/ut", String.class, null);
				
				String uname = (String)util.getShitFromJsonObj(response, "common/nickname", String.class, "");
				m_name = uname;
				String ucountry = (String)util.getShitFromJsonObj(response, "common/loc/c", String.class, "");
				String ucity = (String)util.getShitFromJsonObj(response, "common/loc/r", String.class, "");
				String utown = (String)util.getShitFromJsonObj(response, "common/loc/t", String.class, "");
				int kaypuk = (int)util.getShitFromJsonObj(response, "common/pt", Integer.class, 0);
				JSONObject jrate = (JSONObject)util.getShitFromJsonObj(response, "rate", JSONObject.class, null);
				
				setToken(ut);
				// The place line puts the country first, then the town if present, else the
				// region. Country "A" with town "T" gives "A, T"; country "A" with no town and
				// region "R" gives "A, R"; no country but town "T" gives "T"; nothing at all gives
				// an empty line.
				String placeLine = "";
				if(util.isStrNotEmpty(ucountry))
				{
					placeLine = ucountry+((util.isStrNotEmpty(utown))?(", "+utown):( (util.isStrNotEmpty(ucity))?(", "+ucity):( "" ) ));
				}
				else
				{
					placeLine = ""+((util.isStrNotEmpty(utown))?(utown):( (util.isStrNotEmpty(ucity))?(ucity):( "" ) ));
				}
				
				// In debug builds, a reply whose gotFrom equals 1 has the name prefixed with
				// [cache].
				if(info.isDebug() && 1 == p.gotFrom)
				{
					m_tvheadertv1.setText("[cache]"+" "+uname);
				}
				else
				{
					m_tvheadertv1.setText(uname);
				}
				
				m_tvheadertv2.setText(placeLine);
				m_buttonBar.setKaypuk(kaypuk);
				m_buttonBar.setRate(jrate);
				
				// Queues the avatar request for the ptoken with this handler, so its reply comes
				// back to the ICON_GET branch below.
				controller.add(protocol.getIconPakFromPtoken(new controller.pakdep(fragmentUser.this), ptoken, this));

				int usercount = (int)util.getShitFromJsonObj(response, "relations/count", Integer.class, 0);
				int wantcount = (int)util.getShitFromJsonObj(response, "want/count", Integer.class, 0);
				int favorcount = (int)util.getShitFromJsonObj(response, "favor/count", Integer.class, 0);
				// The count text written here is what setPublicUserInformatiob later compares
				// against "0".
				m_friendsUser.setValue(String.valueOf(usercount), 1);
				m_wishlist.setValue(String.valueOf(wantcount), 1);
				m_favgoods.setValue(String.valueOf(favorcount), 1);
				
				m_relation = (int)util.getShitFromJsonObj(response, "common/relations/relation", Integer.class, 0);
				// Relation code 3 also reveals the notification settings row and its header.
				if(m_relation == 3)
				{
					m_userSetNotifications.setVisibility(View.VISIBLE);
					m_userSetNotifications_header.setVisibility(View.VISIBLE);
				}
				m_relation_pending_accept = (int)util.getShitFromJsonObj(response, "common/relations/pending_accept", Integer.class, 0);
				m_relation_pending_request = (int)util.getShitFromJsonObj(response, "common/relations/pending_request", Integer.class, 0);
				setupHeaderButton();
				
				JSONObject pr = (JSONObject)util.getShitFromJsonObj(response, "private", JSONObject.class, null);
				setPrivateInfo(pr);
			
				// The ban banner shows when common/ban is true; when absent, the end time defaults
				// to 0 and the message to null.
				long banTill = (long)util.getShitFromJsonObj(response, "common/ban_till/$date", Long.class, 0L);
				boolean ban = (boolean)util.getShitFromJsonObj(response, "common/ban", Boolean.class, false);
				String banmsg = (String)util.getShitFromJsonObj(response, "common/banmsg", String.class, null);
				if(ban)
				{
					m_bannedL.setVisibility(View.VISIBLE);
					m_bannedTV.setText( util.getBannedMsg(m_act, banTill, banmsg) );
				}
				else
				{
					m_bannedL.setVisibility(View.GONE);
				}
				
				// The friends, social and related counts feed updateBages, while fc and m only set
				// row counts.
				m_friendsHistory_count = (int)util.getShitFromJsonObj(response, "badges/f", Integer.class, 0);
				m_friendsSocial_count = (int)util.getShitFromJsonObj(response, "badges/slc", Integer.class, 0);
				m_selfRelated_count = (int)util.getShitFromJsonObj(response, "badges/l", Integer.class, 0);
				int frienscnt = (int)util.getShitFromJsonObj(response, "badges/fc", Integer.class, 0);
				int modercnt = (int)util.getShitFromJsonObj(response, "badges/m", Integer.class, 0);
				
				updateBages();
				if(m_friendsSocial_count > 0)
				{
					m_selfFindFriendsSocial.setVisibility(View.VISIBLE);
					m_selfFindFriendsSocial.setValue(String.valueOf(m_friendsSocial_count), 1);
				}
				else
				{
					m_selfFindFriendsSocial.setVisibility(View.GONE);
				}
				
				// The related and friends-history rows always show; only their count text is made
				// INVISIBLE, keeping its space, when the count is 0.
				m_selfRelated.setVisibility(View.VISIBLE);
				if(m_selfRelated_count > 0)
				{
					m_selfRelated.setVisibility(View.VISIBLE, TextView.class, 1);
					m_selfRelated.setValue(String.valueOf(m_selfRelated_count), 1);
				}
				else
				{
					m_selfRelated.setVisibility(View.INVISIBLE, TextView.class, 1);
				}

				m_selfFriendsHistory.setVisibility(View.VISIBLE);
				m_selfFriendsHistory.setVisibility((m_friendsHistory_count > 0)?(View.VISIBLE):(View.INVISIBLE), TextView.class, 1);
				m_selfFriendsHistory.setValue(String.valueOf(m_friendsHistory_count), 1);
					
				m_selfFriends.setVisibility(View.VISIBLE);
				m_selfFriends.setVisibility((frienscnt > 0)?(View.VISIBLE):(View.INVISIBLE), TextView.class, 1);
				m_selfFriends.setValue(String.valueOf(frienscnt), 1);							
				
				// The request count is read after the first updateBages call, so the call inside
				// the branch refreshes the total with it. Requests show only on the own profile; &
				// evaluates both sides and gives the same result as && here.
				m_relationRequest_count = (int)util.getShitFromJsonObj(response, "badges/r", Integer.class, 0);
				if(m_self & m_relationRequest_count > 0)
				{
					updateBages();
					m_selfFriendRequest.setVisibility(View.VISIBLE);
					m_selfFriendRequest.setValue(String.valueOf(m_relationRequest_count), 1);
				}
				else
				{
					m_selfFriendRequest.setVisibility(View.GONE);
				}
				
				// The moderation count in the admin section shows only when it is positive.
				m_admMod.setVisibility((modercnt > 0)?(View.VISIBLE):(View.INVISIBLE), TextView.class, 1);
				m_admMod.setValue(String.valueOf(modercnt), 1);						
				

				// The description section shows only for a non-empty desc.
				m_rootCommonStats.setVisibility(View.VISIBLE);
			    String desc = util.getStrFromJsonObj(m_jsonCommonBlockinfo, protocol.key.DESC.str, null);
			    if(util.isStrNotEmpty(desc))
			    {
			    	m_rootCommon.setVisibility(View.VISIBLE);
			    	m_commonDesc.setValue(desc, 0);
			    }
			    else
			    {
			    	m_rootCommon.setVisibility(View.GONE);
			    }
			    
			    // Short statistics; each count and point total defaults to 0 when absent.
			    JSONObject js = util.getJsonFromJsonObj(response, "stats_short", null);
			    int attr_cnt = util.getIntFromJsonObj(js, "attr_cnt", 0);
			    int attr_pt = util.getIntFromJsonObj(js, "attr_pt", 0);
			    int fb_cnt = util.getIntFromJsonObj(js, "fb_cnt", 0);
			    int fb_pt = util.getIntFromJsonObj(js, "fb_pt", 0);
			    int photo_cnt = util.getIntFromJsonObj(js, "photo_cnt", 0);
			    int photo_pt = util.getIntFromJsonObj(js, "photo_pt", 0);
			    int price_cnt = util.getIntFromJsonObj(js, "price_cnt", 0);
			    int price_pt = util.getIntFromJsonObj(js, "price_pt", 0);
			    int rate_cnt = util.getIntFromJsonObj(js, "rate_cnt", 0);
			    int rate_pt = util.getIntFromJsonObj(js, "rate_pt", 0);
			    int scan_cnt = util.getIntFromJsonObj(js, "scan_cnt", 0);
			    int scan_pt = util.getIntFromJsonObj(js, "scan_pt", 0);
			    
			    m_commonStatAttrCnt.setValue(String.format("%d", attr_cnt), 2);
			    viewKaypuk pt = (viewKaypuk)util.getViewByClass(m_commonStatAttrCnt, viewKaypuk.class, 0);
			    pt.setKaypuk(attr_pt);
			    m_commonStatFbCnt.setValue(String.format("%d", fb_cnt), 2);
			    pt = (viewKaypuk)util.getViewByClass(m_commonStatFbCnt, viewKaypuk.class, 0);
			    pt.setKaypuk(fb_pt);
			    
			    m_commonStatPhotoCnt.setValue(String.format("%d", photo_cnt), 2);
			    pt = (viewKaypuk)util.getViewByClass(m_commonStatPhotoCnt, viewKaypuk.class, 0);
			    pt.setKaypuk(photo_pt);
			    
			    m_commonStatPriceCnt.setValue(String.format("%d", price_cnt), 2);
			    pt = (viewKaypuk)util.getViewByClass(m_commonStatPriceCnt, viewKaypuk.class, 0);
			    pt.setKaypuk(price_pt);

			    m_commonStatRateCnt.setValue(String.format("%d", rate_cnt), 2);
			    pt = (viewKaypuk)util.getViewByClass(m_commonStatRateCnt, viewKaypuk.class, 0);
			    pt.setKaypuk(rate_pt);
			    
			    m_commonStatScanCnt.setValue(String.format("%d", scan_cnt), 2);
			    pt = (viewKaypuk)util.getViewByClass(m_commonStatScanCnt, viewKaypuk.class, 0);
			    pt.setKaypuk(scan_pt);
			    
			    // A row shows when its count or its points are non-zero, so attr_cnt 0 with
			    // attr_pt 5 still shows the attributes row. The header shows when any row does.
			    boolean isAttrVisible = (attr_cnt != 0 || attr_pt != 0) ? true : false;
			    boolean isFbVisible = (fb_cnt != 0 || fb_pt != 0) ? true : false; 
			    boolean isPhotoVisible = (photo_cnt != 0 || photo_pt != 0) ? true : false; 
			    boolean isPriceVisible = (price_cnt != 0 || price_pt != 0) ? true : false; 
			    boolean isRateVisible = (rate_cnt != 0 || rate_pt != 0) ? true : false; 
			    boolean isScanVisible = (scan_cnt != 0 || scan_pt != 0) ? true : false; 
			    boolean commonStat = (isAttrVisible || isFbVisible || isPhotoVisible || isPriceVisible || isRateVisible || isScanVisible);

			    m_commonStatHdr.setVisibility(commonStat ? View.VISIBLE : View.GONE);
			    m_commonStatAttrCnt.setVisibility(isAttrVisible? View.VISIBLE : View.GONE);
			    m_commonStatFbCnt.setVisibility(isFbVisible? View.VISIBLE : View.GONE);
			    m_commonStatPhotoCnt.setVisibility(isPhotoVisible? View.VISIBLE : View.GONE);
			    m_commonStatPriceCnt.setVisibility(isPriceVisible? View.VISIBLE : View.GONE);
			    m_commonStatRateCnt.setVisibility(isRateVisible? View.VISIBLE : View.GONE);
			    m_commonStatScanCnt.setVisibility(isScanVisible? View.VISIBLE : View.GONE);
			    
			    // Admin status shows the admin section and the private dump here; refreshRoots
			    // below also hides the section when the flag is false.
			    m_isAdmin = (boolean)util.getShitFromJsonObj(response, "admin", Boolean.class, false);
			    if(m_isAdmin)
			    {
			    	m_rootAdm.setVisibility(View.VISIBLE);
			    	setAdmPrivateInfo(m_isAdmin, pr);
			    }
			    
			    // Must follow the count writes above, which its "0" checks depend on.
			    setPublicUserInformatiob(response);
			    
			    // Final relayout and section visibility by mode and admin flag; then the refresh
			    // spinner and the share icon are updated.
			    refreshScrollView();
			    refreshRoots();
				hideSwipeRefreshBar();
				checkShareIcon();
		    }
		    else
		    {
				if(protocol.isActionEqual(p, protocol.actions.CHANGE_RELATION))
				{
			    	if(isAdded())
			    	{
				    	if(protocol.isErrorCodeEqual(p, protocol.errorcode.OK))
				    	{
							// The new relation codes come from the reply's top-level relations
							// object, not from common/relations.
							m_relation = (int)util.getShitFromJsonObj(response, "relations/relation", Integer.class, 0);
							m_relation_pending_accept = (int)util.getShitFromJsonObj(response, "relations/pending_accept", Integer.class, 0);
							m_relation_pending_request = (int)util.getShitFromJsonObj(response, "relations/pending_request", Integer.class, 0);
							m_pbheaderpb1.setVisibility(View.GONE);
							setupHeaderButton();
				    	}
				    	else
				    	{
				    		// A failed relation change puts the buttons back; the ban dialog shows
				    		// only when the server reports a ban.
				    		util.showBannedDlgIfBanned(m_act, p);
				    		onRelationFailed(p);
				    	}
			    	}
				}
				else if(protocol.isActionEqual(p, protocol.actions.ICON_GET))
				{
			    	if(isAdded())
			    	{
			    		// An OK icon reply sets the header picture masked by gdiconmask2x.
			    		// NOTREADY shows the unknown-user picture and retries the same package.
			    		if(protocol.isErrorCodeOk(response))
				    	{
							setHeaderBitmapJson(response, R.drawable.gdiconmask2x);
				    	}
				    	else if(protocol.isErrorCodeEqual(p, protocol.errorcode.NOTREADY))
				    	{				    		
				    		setHeaderBitmapUnknownUser();
				    		controller.retry(p, false);
				    	}
			    	}
				}
		    }
		}
		
		/**
		 * Cancelling a profile request resets the main load state to NONE, the value on which
		 * onLoadState calls getData; a canceled relation change restores the buttons.
		 */
		@Override
		protected void onCanceled(controller.pakkage p)
		{
			if(protocol.isActionEqual(p, protocol.actions.PUBPROFILE_GET) || protocol.isActionEqual(p, protocol.actions.PROFILE_GET))
			{
				setLoadState("load_state_main", loadState.NONE);
			}
			onRelationFailed(p);
		}
		
		/**
		 * Errors, timeouts and refusals matter here only for relation changes.
		 */
		@Override
		protected void onError(controller.pakkage p)
		{
			onRelationFailed(p);
		}
		
		@Override
		protected void onTimeout(controller.pakkage p)
		{
			onRelationFailed(p);
		}
		
		@Override
		protected void onRefused(controller.pakkage p)
		{
			onRelationFailed(p);
		}
		
		/**
		 * Restores the header buttons after a failed relation change: it hides the progress bar
		 * and rebuilds the buttons from the unchanged relation codes.
		 */
		private void onRelationFailed(controller.pakkage p)
		{
			if(protocol.isActionEqual(p, protocol.actions.CHANGE_RELATION) && isAdded())
			{
				showHeaderProgBar(false);
				setupHeaderButton();
			}
		}
		
		/**
		 * Clears the statistics and the admin dump as a profile request goes out.
		 */
		@Override
		public void onSending(controller.pakkage p)
		{
			if(protocol.isActionEqual(p, protocol.actions.PUBPROFILE_GET) || protocol.isActionEqual(p, protocol.actions.PROFILE_GET))
			{
				if(isAdded())
				{
					clear();	    	
				}
			}
		}
		
		/**
		 * Receives values picked out by the contacts filter. The key is compared with ==, so it
		 * matches only when it is the very String instance held in JSON_FILTER_CONTACTS_PATH.
		 * Values that are not JSON objects are ignored.
		 */
		@Override
		public void onJSONKeyFound(controller.pakkage p, String key, Object v, Object defaultValue)
		{
			if(isAdded())
			{
				if(JSON_FILTER_CONTACTS_PATH == key)
				{
					if(v != null && v instanceof JSONObject)
					{
						onContactsChanged((JSONObject)v);
					}
				}
			}
		}	
		
		/**
		 * A reply without contacts hides the block and forgets the old URIs.
		 */
		@Override
		public void onJSONKeyNotFound(controller.pakkage p, String key, Object defaultValue)
		{
			if(isAdded())
			{
				if(JSON_FILTER_CONTACTS_PATH == key)
				{
					clearContacts();
				}
			}
		}
	}
	
	/**
	 * Opens the preferences screen from the cog icon.
	 */
	private class SettingsClickListener implements View.OnClickListener 
    {
		@Override
		public void onClick(View arg0) 
		{
			fragmentPrefs f = new fragmentPrefs();
			m_act.showFragment(f);
		}
    }
	
	/**
	 * Opens notification settings for the profile shown.
	 */
	class onUserSetNotificationsClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentNotification f = new fragmentNotification(m_token);
			m_act.showFragment(f);				
		}
	}
	
	/**
	 * Flips the global server-debug flag and rewrites the row label to match.
	 */
	class onAdmServer implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			info.setServerDebug(!info.isServerDebug());
			m_admServer.setValue(String.format(getString(R.string.fragUserAdmServer), info.isServerDebug() ? getString(R.string.serverTypeDebug) : getString(R.string.serverTypeRelease)), 0);
		}
	}
	
	/**
	 * Admin search history: a history list with the SEARCH value set to true.
	 */
	class onAdmHistorySearch implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_SEARCH);
			f.addValue(protocol.key.SEARCH, true);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Admin moderation: history filtered to complain entries.
	 */
	class onAdmModeration implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_MODERATION);
			f.addValue(protocol.key.FILTER, "complain");
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Accounts history keyed by the signed-in user's token from sqlcontroller, not by the viewed
	 * profile's token.
	 */
	class onAdmHistoryAcc implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			String usertoken = sqlcontroller.getUsertoken();
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_ACCOUNTS);
			f.addValue(protocol.key.REGS, usertoken);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Full history, with privacy changes allowed.
	 */
	class onAdmHistory implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_ALL);
			f.setPrivacyChangeAllowed(true);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Flips the global HTTP protocol flag and relabels the row.
	 */
	class onAdmHttp implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0) 
		{
			info.setHttpProto(!info.isHttpProto());
			m_admHttp.setValue(String.format( "Http proto: %s", info.isHttpProto()), 0);
		}	
	}
	
	/**
	 * Flips info.DEBUG directly and relabels the row from info.isDebug().
	 */
	class onAdmDbg implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0) 
		{
			info.DEBUG = !info.DEBUG;
			m_admDebug.setValue(String.format( "Debug: %s", info.isDebug()), 0);
		}
	}			 

	/**
	 * Zeroes the request badge, hides the row and updates the total before opening the requests
	 * screen.
	 */
	class onFriendsRequestClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			m_relationRequest_count = 0;
			m_selfFriendRequest.setVisibility(View.GONE);
			updateBages();			
			fragmentRequestFriendship f = new fragmentRequestFriendship();
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Clears the friends-history badge, hiding the count text but keeping the row, then opens
	 * friends' events for the signed-in user; admins may change privacy there.
	 */
	class onHistoryFriendsClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			m_friendsHistory_count = 0;
			updateBages();			
			m_selfFriendsHistory.setVisibility(View.INVISIBLE, TextView.class, 1);
			String usertoken = sqlcontroller.getUsertoken();
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_FRIENDS);
			if(m_isAdmin)
			{
				f.setPrivacyChangeAllowed(true);
			}
			f.addValue(protocol.key.FRIENDSEVENTS, usertoken);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Clears the related badge and its count text, then opens events linked to the signed-in user;
	 * admins may change privacy there.
	 */
	class onHistoryRelatedClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			m_selfRelated_count = 0;
			updateBages();			
			m_selfRelated.setVisibility(View.INVISIBLE, TextView.class, 1);
			String usertoken = sqlcontroller.getUsertoken();
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_RELATED_ACTIONS);		
			f.addValue(protocol.key.LINKEDEVENTS, usertoken);
			if(m_isAdmin)
			{
				f.setPrivacyChangeAllowed(true);
			}
			m_act.showFragment(f);
		}
	}
	
	/**
	 * The own profile shows its history by the stored token, otherwise the viewed token is used;
	 * privacy changes are allowed for the own profile or for admins.
	 */
	class onHistoryClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentHistory_rv f = new fragmentHistory_rv(m_self ? AppGoods.analyticsScreenName.HISTORY_SELF : AppGoods.analyticsScreenName.HISTORY_USER, m_self ? sqlcontroller.getUsertoken() : m_token);
			if(m_self || m_isAdmin)
			{
				f.setPrivacyChangeAllowed(true);
			}
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Clears the social badge and hides the row entirely, then opens social friend search without
	 * a search bar.
	 */
	class onFindFriendsSocialClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			m_friendsSocial_count = 0;
			updateBages();
			m_selfFindFriendsSocial.setVisibility(View.GONE);
			fragmentSearchProfiles f = new fragmentSearchProfiles(fragmentSearch.viewAttr.NO_S_BAR, fragmentSearchProfiles.friendsType.SOCIAL);
			m_act.showFragment(f);
		}
	}

	class onFindFriendsClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentFriendsSearch f = new fragmentFriendsSearch();
			m_act.showFragment(f);		
		}
	}
	
	/**
	 * The own profile lists friends with the relations filter and its own token; otherwise
	 * pubrelations is used with the viewed token.
	 */
	class onFriendsClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentFriends f = new fragmentFriends(m_self ? sqlcontroller.getUsertoken() : m_token, m_self ? protocol.historyFilter.relations : protocol.historyFilter.pubrelations);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Shop history for the viewed token.
	 */
	class onUserShopsHistoryClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentShopHistory f = new fragmentShopHistory(m_token);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Price history for the viewed user, through the userprice filter.
	 */
	class onUserPurchaseHistoryClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View arg0)
		{
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_USER_PRICE, m_token, protocol.historyFilter.userprice);
			m_act.showFragment(f);
		}
	}
	
	/**
	 * Finds the URI for the tapped row by comparing the view with each contact view. A null URI,
	 * as after clearContacts, does nothing; otherwise startActivityIfPossible is asked to open it.
	 */
	class onContactClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Uri uri = null;
			if(v.equals(m_cvEmail))
			{
				uri = m_uriEmail;
			}
			else if(v.equals(m_cvFq))
			{
				uri = m_uriFq;
			}			
			else if(v.equals(m_cvVk))
			{
				uri = m_uriVk;
			}
			else if(v.equals(m_cvTwit))
			{
				uri = m_uriTwit;
			}
			else if(v.equals(m_cvFb))
			{
				uri = m_uriFb;
			}
			else if(v.equals(m_cvGp))
			{
				uri = m_uriGp;
			}
			
			if(uri != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				util.startActivityIfPossible(m_act, intent);
			}
		}
	}	
}
