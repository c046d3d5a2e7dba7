/*
 * Shows a settings screen of notification rows for friend activity, loads their current values
 * from the server and sends each change back. onInitGui inflates the layout and adds a header and
 * seven notification rows. It registers each row with the response handler under its JSON key,
 * filtered to the "pubprofile_get" action, then calls getData to request the profile's COMMON
 * block for the stored token. When the response arrives, hdr turns each matched integer value into
 * a notificationSettingType and sets it on the row registered as owner. A change made by the user
 * goes from a row to this fragment's interface method, which forwards it to the listener built in
 * onInitGui, and that listener posts it with the token.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixralor.goods.controller.pakdep;
import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.protocol.notificationSettingType;
import com.ixralor.goods.protocol.notificationTarget;

public class fragmentNotification extends FragmentAttachable implements interfaces.interfaceNotificationChanged {
	/**
	 * Keys in the profile response; each one is both the filter key for one row and a key that hdr
	 * checks.
	 */
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_ATTR = "common/notif/friends_attr";
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_FB = "common/notif/friends_fb";
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_PHOTO = "common/notif/friends_photo";
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_RATE = "common/notif/friends_rate";
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_SCAN = "common/notif/friends_scan";
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_FAVOR = "common/notif/friends_favor";
	private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_PUR = "common/notif/friends_pur";
	

	/**
	 * Handler for the profile fetch; rows are registered on it in onInitGui before getData runs,
	 * so the response can reach them.
	 */
	private hdr m_hdr = new hdr();
	private LinearLayout m_root = null;
	
	/*===========================================interface===========================================*/
	@Override
	public void onNotificationSettingChanged(notificationTarget t, notificationSettingType st) {
		// The listener is set only in onInitGui, so a change reported before the GUI is built is
		// dropped.
		if( m_notificationChangeListener != null) {
			m_notificationChangeListener.onNotificationSettingChanged(t, st);
		}
	}
	/*===========================================interface=end=======================================*/
	
	private complexView 		m_friendActHdr = null;
	/**
	 * Rows each bound to one notificationTarget; they report user changes back through this
	 * fragment's interface method.
	 */
	private viewSettingNotification m_friendAttrChange = null;
	private viewSettingNotification m_friendReviewAdd = null;
	private viewSettingNotification m_friendPhotoAdd = null;
	private viewSettingNotification m_friendRate = null;
	private viewSettingNotification m_friendScanned = null;
	private viewSettingNotification m_friendMadeFavourite = null;
	private viewSettingNotification m_friendPurchases = null;
	
	/**
	 * Listener that posts a changed setting to the server; created in onInitGui.
	 */
	private interfaces.interfaceNotificationChanged m_notificationChangeListener = null;
	
	/**
	 * Token of the profile whose settings are shown and changed; kept across recreation under
	 * BUNDLE_NOTIF_TOKEN.
	 */
	private String m_utoken = null;
	/**
	 * Separate handler used only for setNotifFriend calls, so their responses do not pass through
	 * hdr and its row filters.
	 */
	private pakhandler m_mainhdr = new pakhandler();
	private final String BUNDLE_NOTIF_TOKEN = "BUNDLE_NOTIF_TOKEN";	
	
	@Override
	public void onResume() {
		m_act.setAppTitle(R.string.titleNotification);
		
		super.onResume();
	}
	
	public fragmentNotification(){
		
	}	
	
	public fragmentNotification(String utoken){
		super();
		m_utoken = utoken;
	}

	@Override
	public void onSaveState(Bundle toSave) {
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The token is written only when set, so after recreation onInitState leaves m_utoken null
		// if it was never given.
		if( m_utoken != null ) {
			outState.putString(BUNDLE_NOTIF_TOKEN, m_utoken);
		}
	}

	@Override
	protected void onInitState(Bundle fromSave) {
		// Restores the token saved by onSaveInstanceState; with no bundle or no key, the value
		// from the constructor stays.
		if( fromSave != null ) {
			if( fromSave.containsKey(BUNDLE_NOTIF_TOKEN)) {
				m_utoken = fromSave.getString(BUNDLE_NOTIF_TOKEN);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater phLayoutInflater,
			ViewGroup phContainer, Bundle phSavedInstanceState) {
		return super.onCreateView(phLayoutInflater, phContainer, phSavedInstanceState);
	}	

	private void getData(){
		// Requests only the COMMON block of the public profile; m_hdr parses the reply, and its
		// registered listeners fill the rows.
		pakdep pd = new pakdep(m_act);		
		protocol.getPubProfile(m_hdr, pd, m_utoken	
		, new protocol.blockinfo[]{
			protocol.blockinfo.COMMON 
		}  
		,getReferrer());
	}
	
	@Override
	protected View onInitGui(LayoutInflater phLayoutInflater) {
		View parent = phLayoutInflater.inflate(R.layout.fragmentprefs, null);
		m_root = (LinearLayout)parent.findViewById(R.id.fragPrefsRoot);
		
		// Rows get this fragment as their callback, and this listener is what actually sends their
		// changes, using m_mainhdr and the current token.
		m_notificationChangeListener = new interfaces.interfaceNotificationChanged() {			
			@Override
			public void onNotificationSettingChanged(notificationTarget t, notificationSettingType st) {
				protocol.setNotifFriend(m_mainhdr, m_utoken, t, st);		
			}
		};
		
		// Header added first to m_root so it sits above the rows appended after it.
		m_friendActHdr = guiFactory.createComplexView(m_root
			, R.layout.list_header
			, 16
			, new String[] { getString(R.string.settingsNotificationFriendsHdr)}
			, null);
		
		m_friendAttrChange = guiFactory.createViewSettingNotification(m_root
			, notificationTarget.friends_attr
			, R.string.settingsNotificationProductAttrChange
			, R.layout.adapter_textview
			, R.array.settingsNotificationTypes
			, this);
		
		// Each row is registered as owner for its key and limited to responses whose "action"
		// field is "pubprofile_get"; hdr then receives the row back as phControllerObjectOwner.
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_ATTR, new String[]{"action"}, new String[]{"pubprofile_get"})
			, m_friendAttrChange);
		
		
		m_friendReviewAdd = guiFactory.createViewSettingNotification(m_root, notificationTarget.friends_fb, R.string.settingsNotificationFeedbackAdd
		,R.layout.adapter_textview, R.array.settingsNotificationTypes, this);
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_FB, new String[]{"action"}, new String[]{"pubprofile_get"})
			, m_friendReviewAdd);
	
	
		m_friendPhotoAdd = guiFactory.createViewSettingNotification(m_root, notificationTarget.friends_photo, R.string.settingsNotificationPhotoAdd
		,R.layout.adapter_textview, R.array.settingsNotificationTypes, this);
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_PHOTO, new String[]{"action"}, new String[]{"pubprofile_get"})
			, m_friendPhotoAdd);
		
		
		m_friendRate = guiFactory.createViewSettingNotification(m_root, notificationTarget.friends_rate, R.string.settingsNotificationRated
		,R.layout.adapter_textview, R.array.settingsNotificationTypes, this);
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_RATE, new String[]{"action"}, new String[]{"pubprofile_get"})
			, m_friendRate);
		
		m_friendScanned = guiFactory.createViewSettingNotification(m_root, notificationTarget.friends_scan, R.string.settingsNotificationScanned
		,R.layout.adapter_textview, R.array.settingsNotificationTypes, this);
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_SCAN, new String[]{"action"}, new String[]{"pubprofile_get"})
			, m_friendScanned);
		
		m_friendMadeFavourite = guiFactory.createViewSettingNotification(m_root, notificationTarget.friends_favor, R.string.settingsNotificationFavourite
		,R.layout.adapter_textview, R.array.settingsNotificationTypes, this);
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_FAVOR, new String[]{"action"}, new String[]{"pubprofile_get"})
		, m_friendMadeFavourite);
	
		m_friendPurchases = guiFactory.createViewSettingNotification(m_root, notificationTarget.friends_pur, R.string.settingsNotificationPurchases
		,R.layout.adapter_textview, R.array.settingsNotificationTypes, this);
		m_hdr.addListener(new pakhandler.filter(JSON_PROFILE_GET_NOTIF_FRIENDS_PUR, new String[]{"action"}, new String[]{"pubprofile_get"})
		, m_friendPurchases);
		
		// Called last so that every row listener is registered before the request goes out.
		getData();
		
		return parent;
	}

	
	class hdr extends pakhandler {
		@Override
		public void onJSONKeyFound(pakkage phDataPakage, String key, Object val, Object phControllerObjectOwner) {
			// The owner is the object registered with the matching filter, here one of the
			// notification rows.
			viewSettingNotification c = null;
			if( phControllerObjectOwner != null ) {
				if( phControllerObjectOwner instanceof viewSettingNotification) {
					c = (viewSettingNotification)phControllerObjectOwner;
				}
			}
			complexView b = null;
			if( phControllerObjectOwner != null ) {
				if( phControllerObjectOwner instanceof complexView) {
					b = (complexView)phControllerObjectOwner;
				}
			}
			// -1 marks a missing or non-Integer value, which the key check below skips.
			int val_int = -1;
			if( val != null ) {
				if( val instanceof Integer ) {
					val_int = Integer.parseInt(val.toString());
				}
			}
			
				// The integer indexes the enum's declared order; for example, a value of 2 selects
				// the third constant of notificationSettingType.
				if( (JSON_PROFILE_GET_NOTIF_FRIENDS_ATTR.equals(key) || JSON_PROFILE_GET_NOTIF_FRIENDS_FB.equals(key) 
					|| JSON_PROFILE_GET_NOTIF_FRIENDS_PHOTO.equals(key) 
					|| JSON_PROFILE_GET_NOTIF_FRIENDS_RATE.equals(key)
					|| JSON_PROFILE_GET_NOTIF_FRIENDS_SCAN.equals(key)
					|| JSON_PROFILE_GET_NOTIF_FRIENDS_FAVOR.equals(key)
					|| JSON_PROFILE_GET_NOTIF_FRIENDS_PUR.equals(key)
				) && val_int >= 0) {
					notificationSettingType st = notificationSettingType.values()[val_int];					
					c.setNotificationType(st);					
			}
		}
		@Override
		protected void onCompleted(pakkage phDataPakage) {
		}	
	}
}
