package com.ixralor.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixralor.goods.AppGoods.analyticsScreenName;
import com.ixralor.goods.adapterLoadOnDemand.viewHolder;
import com.ixralor.goods.controller.pakdep;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.fragmentSearch.searchType;
import com.ixralor.goods.fragmentSearch.viewAttr;
import com.ixralor.goods.interfaces.callback;
import com.ixralor.goods.protocol.actions;
import com.ixralor.goods.protocol.key;

public class fragmentSearchProfiles extends fragmentList {
	
	
	public fragmentSearchProfiles(viewAttr attr,friendsType fType) {
		super(analyticsScreenName.HISTORY_SEARCH, null, R.layout.layout_profile_search, null, new int[]{
				R.id.iv, 
				R.id.tvUserName,
				R.id.page_one,
				R.id.linlFriendship,
				R.id.tvUserLoc,
				R.id.tvFriendship1,
				R.id.tvFriendship2,
				R.id.tvFriendship3,
				R.id.progressBarRel
		}, 2, viewtype.LIST);
		// These assignments run after the field initialisers, so passing null leaves both fields
		// null until onInitState restores them from a saved bundle.
		m_viewAttr = attr;
		m_friendsType = fType;
		// The type is always friends for this screen, overriding the field default.
		m_type = searchType.friends;
	}
	public fragmentSearchProfiles() {

		this(null,null);
	}
	private ViewGroup m_vFb = null;
	private ViewGroup m_vVk = null;
	private ViewGroup m_vGp = null;
	private ViewGroup m_vFq = null;
	private TextView  m_tvFb = null;
	private TextView  m_tvFq = null;
	private TextView  m_tvVk = null;
	private TextView  m_tvGp = null;
	private boolean isActive_VK		= false;
	private boolean isActive_FB		= false;
	private boolean isActive_FQ		= false;
	private boolean isActive_GP		= false;

	private EditText m_et;
	private searchType m_type 	= searchType.good;
	private String m_searchStr;
	private int m_offset 		= 0;
	
	private viewAttr m_viewAttr = viewAttr.S_BAR;
	private friendsType m_friendsType = friendsType.ALL;
	private ViewGroup m_HeaderScrollable = null;
	private final String RELATIONS = "rel_state";
	private final String FRIENDSHIP = "fr_state";
	
	private static final String KEY_LIKE = "like";
	private static final String KEY_DISLIKE = "dislike";
	private int m_contactsBlockCount_request = 0;
	private int m_contactsBlockCount_response = 0;
	private SocialClickListener mSocialClickListener = new SocialClickListener();
	private final String BUNDLE_SEARCH_PROFILES_ATTR = "BUNDLE_SEARCH_PROFILES_ATTR";
	private final String BUNDLE_SEARCH_PROFILES_TYPE = "BUNDLE_SEARCH_PROFILES_TYPE";
	private final String BUNDLE_SEARCH_PROFILES_FR_TYPE = "BUNDLE_SEARCH_PROFILES_FR_TYPE";

	@Override
	protected void onInitState(Bundle savedInstanceState) {
		super.onInitState(savedInstanceState);
		// Each value is restored only if present, so a bundle without a key keeps the current
		// field value.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(BUNDLE_SEARCH_PROFILES_ATTR)){
				m_viewAttr = (viewAttr) savedInstanceState.getSerializable(BUNDLE_SEARCH_PROFILES_ATTR);
			}
			if(savedInstanceState.containsKey(BUNDLE_SEARCH_PROFILES_TYPE)){
				m_type = (searchType) savedInstanceState.getSerializable(BUNDLE_SEARCH_PROFILES_TYPE);
			}
			if(savedInstanceState.containsKey(BUNDLE_SEARCH_PROFILES_FR_TYPE)){
				m_friendsType = (friendsType) savedInstanceState.getSerializable(BUNDLE_SEARCH_PROFILES_FR_TYPE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys here must match those read in onInitState.
		outState.putSerializable(BUNDLE_SEARCH_PROFILES_ATTR, m_viewAttr);
		outState.putSerializable(BUNDLE_SEARCH_PROFILES_TYPE, m_type);
		outState.putSerializable(BUNDLE_SEARCH_PROFILES_FR_TYPE, m_friendsType);
	}

	private class SocialClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.fb:
					if(!isActive_FB){
						// 60568 is the request id that onResume checks in the returned bundle to
						// know the result came from this screen's social edit.
						m_act.showFragment(new fragmentSocialEdit(key.FACEBOOK, info.KEY_BUNDLE_SEAP));

					}else{
						showDialog(id);
					}
					break;
				case R.id.vk:

					if(!isActive_VK){
						m_act.showFragment(new fragmentSocialEdit(key.VK, info.KEY_BUNDLE_SEAP));

					}else{
						showDialog(id);
					}
					break;
				case R.id.gp:
					if(!isActive_GP){
						m_act.showFragment(new fragmentSocialEdit(key.GP, info.KEY_BUNDLE_SEAP));

					}else{
						showDialog(id);
					}
					break;
				case R.id.fq:
					if(!isActive_FQ){
						m_act.showFragment(new fragmentSocialEdit(key.FQ, info.KEY_BUNDLE_SEAP));
					}else{
						showDialog(id);
					}
					break;
				default:
					break;
			}
			
		}
		
	}

	/**
	 * Visible rows come from the list's children; for positions off screen a new view is built by
	 * the adapter with no convert view, so changes to it never reach the screen. With first
	 * visible 10 and 5 children, positions 10 to 14 are returned as children.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	private void setHDR() {
		getAdapter().setHdr(new HDR());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInitAdapter() {
		setHDR();		
	}
	@Override
	protected View onInitGui(LayoutInflater inflater) {
		View root = super.onInitGui(inflater);
		// The header is non-null only in SOCIAL mode, which is the only case where the social
		// labels exist to be coloured.
		if(m_HeaderScrollable!=null){
			setSocials();
		}
		switch (m_friendsType) {
			case ADDRESS_BOOK:
				sendContactsFromAddressBook();
				break;
	
			default:
				break;
		}
		
		return root;
	}

	/**
	 * Loads contacts from phone, parses it and sends to server
	 */
	private void sendContactsFromAddressBook(){
		ContactManager contactManager = new ContactManager();

		List<ContactManager.ContactInfo> list = contactManager.getAllAvaliableContacts(m_act.getContentResolver());
		if(list != null && !list.isEmpty()){
			JSONArray json = new JSONArray();
			int counter = 0;
			String type = null;

			
			for (ContactManager.ContactInfo info : list) {
				String id = info.getData();
				// A new array is only allocated at the start of a batch, since the previous one
				// was handed to sendContactsToHost and set to null.
				if(counter == 0){
					json = new JSONArray();
				}
				switch (info.getType()) {
				
					case PHONE:
						type = "phone";
						break;
					case MAIL:
						type = "email";
						break;
	
					default:
						break;
				}
				json.put(new util.jsonBuilder()
				.put(protocol.key.TYPE, type)
				.put(protocol.key.ID, id)
				.put(protocol.key.FNAME, info.getName())
				.getObj());
				counter += 1;
						
				// Contacts go out in batches of 25, and each send is counted so the empty result
				// can wait for every batch. With 60 contacts the batches are 25, 25 and 10; with
				// 50 there are exactly two, because json is null after the last full batch and no
				// empty tail is sent.
				if(counter == 25){
					sendContactsToHost(getHdr(), json);
					counter = 0;
					json = null;
				}
			}
			if(json != null){ // send rest of items 
				sendContactsToHost(getHdr(), json);
			}
			
		}
	}
	private void sendContactsToHost(controller.pakhandler HDR,JSONArray json){
		m_contactsBlockCount_request += 1;
		protocol.sendContactsToHost(HDR, json);
	}
	private void setSocials() {
		setSocialTV(key.VK, social.hasUserVK());
		setSocialTV(key.GP, social.hasUserGP());
		setSocialTV(key.FACEBOOK, social.hasUserFB());
		setSocialTV(key.FQ, social.hasUserFQ());
	}
	
	@Override
	protected void doGetExplicit() {
		// Skipped while isOnLoad is set.
		if(!isOnLoad){
			m_act.getBundle();
			
			switch (m_viewAttr) {
			case S_BAR:
				// With the search bar and nothing typed yet there is nothing to query, so the
				// progress goes straight to SUCCESS.
				if(m_searchStr != null){
					setProgressState(progressState.PENDING);
					switch (m_type) {
						case friends:
							protocol.searchProfile(getHdr(), m_searchStr, m_offset);
							break;
						default:
							break;
					}
				}else{
					setProgressState(progressState.SUCCESS);
				}
				break;
			case NO_S_BAR:
				// PENDING is set for every friends type, but only SUGGEST and SOCIAL actually send
				// a request here.
				setProgressState(progressState.PENDING);
				switch (m_type) {
					case friends:
						switch (m_friendsType) {
							case SUGGEST:
								protocol.searchProfileAll(getHdr(), m_offset);
									break;
							case SOCIAL:
									m_contactsBlockCount_request += 1;
									protocol.searchProfileSocial(getHdr(), m_offset);
									break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;

			default:
				break;
			}

		}
		
	}
	@Override
	protected boolean adapterOnBindView(View view, Object val,
			Map<String, Object> data, int pos, int dataIdx, int whichSubView) {
		return adapterOnBindViewProfile(view, val, data, pos, dataIdx, whichSubView);
	}
	protected boolean adapterOnBindViewProfile(View view, Object val,
			Map<String, Object> data, int pos, int dataIdx, int whichSubView) {
		dataContainer dc = util.getShitFromMap(data, key.PTOKEN.str, null);
		
		Bitmap bmp = (Bitmap) dc.getData();
		String name = util.getShitFromMap(data, "nn", null);
		String loc = util.getShitFromMap(data, "loc", null);
		
		int viewId = view.getId();
		relationState rel = (relationState)data.get(RELATIONS);
		imageViewLoadable iv = (view instanceof imageViewLoadable) ? (imageViewLoadable)view : null;
		TextView tv = (view instanceof TextView) ? (TextView)view : null;
		LinearLayout ll = (view instanceof LinearLayout) ? (LinearLayout)view : null;
		String uToken = (String) data.get("ut");
		int	   dataIdx_A = util.getShitFromMap(data, "idx", -1);
		switch (viewId) {
		case R.id.tvUserName:
			if(tv!=null){
				tv.setText(name);
			}
			break;

		case R.id.iv:
			// The placeholder is set first so a recycled row never keeps the previous user's
			// picture while this one is loading.
			iv.setImageBitmap(sharedStuff.getUnknownUserBmp());
			if (bmp != null) {
				iv.setImageBitmap(bmp);
			} else {
				// The lock stops repeated binds of the same row during scrolling from firing
				// duplicate icon requests; HDR unlocks it on ICON_GET completion or cancel.
				if(dc != null && !dc.isLocked() && dc.getKey1() != null){
				dc.lock();
				
				protocol.getIconFromPtoken(
						new pakdep(m_act), 
								(JSONObject) dc.getKey1(),
								getHdr(), 
								0, 
								false, 
								dc);
				}
			}
			break;
		case R.id.page_one:
			ll.setOnClickListener(new OnProfileClick(uToken));
			break;
		case R.id.tvFriendship1:
			// The click listener is attached for the current user whenever the button is to be
			// shown; visibility is then set for the current relation.
			if(rel == relationState.GET)
			tv.setOnClickListener(new OnProfileClick(uToken, dataIdx_A));
			// GET shows the add button; REQUESTED and ACCEPT show the text in tvFriendship2;
			// FRIEND shows tvFriendship3; PENDING shows only the progress bar.
			switch (rel) {
				case REQUESTED:
				case ACCEPT:
				case PENDING:
				case FRIEND:
					tv.setVisibility(View.GONE);
					break;
				case GET:
					tv.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			break;
		case R.id.tvFriendship2:
			switch (rel) {
				case REQUESTED:
					tv.setVisibility(View.VISIBLE);
					tv.setText(getString(R.string.serchFriendshipPending));
					break;
				case ACCEPT:
					tv.setVisibility(View.VISIBLE);
					tv.setText(getString(R.string.serchFriendshipAccept));
					break;
				case PENDING:
				case FRIEND:
				case GET:
					tv.setVisibility(View.GONE);
					break;
				default:
					break;
			}
			break;
		case R.id.tvFriendship3:
			switch (rel) {
				case FRIEND:
					tv.setVisibility(View.VISIBLE);
					break;
				case REQUESTED:
				case ACCEPT:
				case PENDING:
				case GET:
					tv.setVisibility(View.GONE);
					break;
				default:
					break;
			}
			break;
		case R.id.progressBarRel:
			if(rel == relationState.PENDING){
				view.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.GONE);
			}
			break;
		case R.id.tvUserLoc:
			if(tv!=null){
				tv.setText(loc);
			}
			break;
		default:
			break;
		}
		return false;
	}
	@Override
	protected void adapterOnSubViewCreated(View view, int pos) {
		
	}
	@Override
	protected void adapterSetImageViewValue(ImageView view, Object bitmap) {

	}
	@Override
	protected void adapterOnAfterGetView(int pos, View view, viewHolder vh,
			ViewGroup parent) {

		
	}
	@Override
	protected boolean adapterSetViewValue(View view, Object val, String txt) {
		return false;

	}
	
	private class OnProfileClick implements android.view.View.OnClickListener{
		private boolean isJustShowProfile = true;
		private int idx;
		private String uToken;
		
		public OnProfileClick(String utk) {
			uToken = utk;
		}
		public OnProfileClick(String utk,int id) {
			uToken = utk;
			idx = id;
			isJustShowProfile = false;
		}
		
		@Override
		public void onClick(View v) {
			if(isJustShowProfile){
				fragmentUser fr = new fragmentUser(uToken);
				m_act.showFragment(fr);
			}else{
				((Map)m_adapter.getList().get(idx)).put(RELATIONS, relationState.PENDING);
				m_adapter.notifyDataSetChanged();
				// idx is the row's position in the adapter list when the request is sent; the
				// handler keeps a reference to that row for the reply.
				protocol.makeFriendship(new FriendshipHDR(idx), uToken);
			}
		}
		
	}
	
	private class FriendshipHDR extends controller.pakhandler{
		private int idx;
		private Map row;
		public FriendshipHDR(int idx) {
			this.idx = idx;
			this.row = (Map)m_adapter.getList().get(idx);
		}
		@Override
		protected void onCompleted(pakkage pak) {
			// The reply can arrive after the fragment has been detached, so the list is only
			// touched while it is added.
			if(isAdded()){
				if(protocol.isActionEqual(pak, actions.CHANGE_RELATION)){
					row.put(RELATIONS, protocol.isErrorCodeOk(pak) ? relationState.REQUESTED : relationState.GET);
					m_adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCanceled(pakkage pak) {
			row.put(RELATIONS, relationState.GET);
			m_adapter.notifyDataSetChanged();
		}
		@Override
		protected void onError(pakkage pak) {
			onCanceled(pak);
		}
		@Override
		protected void onTimeout(pakkage pak) {
			onCanceled(pak);
		}
		@Override
		protected void onRefused(pakkage pak) {
			onCanceled(pak);
		}
	}
	
	private class HDR extends controller.pakhandler{

		@Override
		protected void onCompleted(pakkage pak) {
			if(isOnLoad){
				isOnLoad = false;
			}
			JSONObject dataJ = pak.getResponse();
			hideSwipeRefreshBar();

			switch (m_type) {
				case friends:


					if(protocol.isActionEqual(pak, actions.FIND_RELATION) || 
							protocol.isActionEqual(pak, actions.SUGGEST_FRIENDS)||
							protocol.isActionEqual(pak, actions.SOC_USERS)){
						if(protocol.isErrorCodeOk(pak) && isAdded()){
							// all good
							
							Boolean moredata = (Boolean) util.getShitFromJsonObj(dataJ, "moredata", Boolean.class, false);
							JSONArray friends = (JSONArray) util.getShitFromJsonObj(dataJ, "users", JSONArray.class, null);
							
							if(protocol.isActionEqual(pak, actions.SOC_USERS)){
								m_contactsBlockCount_response += 1;
								
							}
								if(friends != null){
									// Numbering starts at the current list size, so a second page
									// of 10 rows after 60 continues at 60 to 69 and "idx" stays
									// equal to the row's position in the adapter list.
									int lyst_idx = getAdapter().getList().size();
									int size = friends.length();
									List<Map<String, Object>> list = getAdapter().getList();
							
									for (int i = 0; i < size; i++) {
										Map<String, Object> data = new HashMap<String, Object>();
										JSONObject jo = null;
										dataContainer<Bitmap, String, JSONObject> dc = null;
										try {
											
											jo = (JSONObject) friends.get(i);
											if(jo == null){
												continue;
											}
												int c = list.size();
												try {
													
													dc = new dataContainer<Bitmap, String, JSONObject>()
											
													.setKey1((JSONObject) util.getShitFromJsonObj(jo, "u_str/ptoken",JSONObject.class,null))
													.setI(c)
													.setKey0(protocol.key.PTOKEN.str);
													data.put(protocol.key.PTOKEN.str, dc);
													data.put("nn", util.getStringFromShit(jo, "u_str/nn"));
													
													JSONObject relationsJO = (JSONObject) util.getShitFromJsonObj(jo, "relations", JSONObject.class, null);
													data.put(	"relations",
															relationsJO
														);
													Integer relation = (Integer) util.getShitFromJsonObj(relationsJO, "relation", Integer.class, 0);
													boolean pending = ((Integer) util.getShitFromJsonObj(relationsJO, "pending_request", Integer.class, -1)) > 0;
													boolean pendingAccept = ((Integer) util.getShitFromJsonObj(relationsJO, "pending_accept", Integer.class, -1)) > 0;
													
													// pending_request above zero gives REQUESTED,
													// otherwise GET; relation == 3 then overrides both,
													// with ACCEPT if pending_accept is above zero, else
													// FRIEND. A missing field defaults to -1 or 0, which
													// counts as not set. For example, relation 3 with
													// pending_accept 1 gives ACCEPT.
													if(pending){
														data.put(RELATIONS, relationState.REQUESTED);
													}else{
														data.put(RELATIONS, relationState.GET);
														
													}
													if(relation == 3){
														if(pendingAccept){
															data.put(RELATIONS, relationState.ACCEPT);
														}else{
															data.put(RELATIONS, relationState.FRIEND);
														}
													}
													
													
													data.put("rels",(Integer) util.getShitFromJsonObj(jo, "rels", Integer.class, 0));
													data.put("type", util.getStringFromShit(jo, "type"));
												
													data.put("ut", util.getStringFromShit(jo, "u_str/ut"));
													data.put("pt", (Integer) util.getShitFromJsonObj(jo, "u_str/pt", Integer.class, 0));
													data.put("rep", (Integer) util.getShitFromJsonObj(jo, "u_str/rep", Integer.class, 0));
													data.put("rank", (Integer) util.getShitFromJsonObj(jo, "u_str/rank", Integer.class, 0));
													
													data.put(KEY_LIKE, (Integer) util.getShitFromJsonObj(jo, "u_str/rate/cnt_p", Integer.class, 0));
													data.put(KEY_DISLIKE, (Integer) util.getShitFromJsonObj(jo, "u_str/rate/cnt_m", Integer.class, 0));
													String region = util.getStringFromShit(jo, "u_str/loc/r");
													String city = util.getStringFromShit(jo, "u_str/loc/c");

													String loc = ((region!=null&city!=null)
															? city + ", " + region 
															: (city!=null)
																? city 
																: (region != null) 
																	? region 
																	: null);
													
													data.put("loc", loc);
													if(!data.isEmpty()){
														data.put("idx", lyst_idx);lyst_idx++;
														list.add(data);
													}
												} catch (Exception e) {
													
												}
											
										} catch (JSONException e) {
											
										}
									}
									if(list.isEmpty()){
										setEmptyResultState( pak);
									}
									getAdapter().setList(list);
									
									getAdapter().setMoredata(moredata);
									// The offset always advances by 60 per reply, however many
									// users came back.
									m_offset += 60;
									
									if(!list.isEmpty()){
										setProgressState(progressState.SUCCESS);
									}
								}else{
									setEmptyResultState(pak);
								}
							
							
						}
						
						getAdapter().notifyDataSetChanged();
						
					}
				
					
					break;
			default:
				break;
			}
				if(protocol.isActionEqual(pak, actions.ICON_GET)){
					//request SUCCESS
					if(protocol.isErrorCodeOk(pak)){
						// The container was locked when the icon was requested in
						// adapterOnBindViewProfile; unlocking lets a later bind ask again if this
						// load does not deliver a bitmap.
						final dataContainer<Bitmap, String, JSONObject> ptokenDC = (dataContainer<Bitmap, String, JSONObject>) pak.getObj0();
						ptokenDC.unlock();
						final callback cb = new callback() {
							@Override
							public void call(Object obj) {
								ptokenDC.unlock();
								if(isAdded() && obj != null && obj instanceof Bitmap){
									Bitmap bitmap = (Bitmap)obj;
									
									if(m_type == searchType.friends && bitmap!=null){
										bitmap = util.getMaskedBitmap(bitmap);
									}
									// Storing the bitmap in the container means later binds of
									// this row take the bmp != null path and send no new request.
									ptokenDC.setData(bitmap);
									
									ptokenDC.unlock();
									int idx = ptokenDC.getI();
									if(m_friendsType == friendsType.SOCIAL){
										// In SOCIAL mode the scrollable header sits at list
										// position 0, so a data index is shifted by one to get its
										// on-screen position.
										idx+=1;
									}
									
									if(isViewVisible(idx)){
										View iv = getSubViewAt(idx,R.id.iv);
										if(iv != null){
											((imageViewLoadable)iv).setImageBitmap(bitmap);
										}
									}
									
								}
								
							}
						};
						if(isAdded()){
							new util.imageLoaderJson(cb, 0, getResources()).executeAsyncTask(pak.getResponse());
						}
						
					}

				}
				updateHeaders();
		}
		private void setEmptyResultState(pakkage pak) {
			if(!protocol.isActionEqual(pak, actions.SOC_USERS)){
				setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
			} else {
				// For SOC_USERS the empty result is shown only once every request sent has been
				// answered; an earlier empty batch must not hide rows that later batches may still
				// bring.
				if(m_contactsBlockCount_request == m_contactsBlockCount_response){
					setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
				}
				
			}
		}
		@Override
		protected void onCanceled(pakkage pak) {
			// A cancelled icon request must release its container lock, or that row would never
			// retry.
			if(protocol.isActionEqual(pak, actions.ICON_GET)){
				final dataContainer<Bitmap, String, JSONObject> ptokenDC = (dataContainer<Bitmap, String, JSONObject>) pak.getObj0();
				ptokenDC.unlock();
			}
		}



		@Override
		protected void onError(pakkage pak) {
			unlockDataContainerInPak(pak);
		}
		private void updateHeaders() {
			if(m_HeaderScrollable != null){
				if(m_HeaderScrollable.getVisibility() == View.INVISIBLE ||
						m_HeaderScrollable.getVisibility() == View.GONE){
			  		m_HeaderScrollable.setVisibility(View.VISIBLE);
			  	}
			}
		}
		@Override
		protected void onRefused(pakkage pak) {
			unlockDataContainerInPak(pak);
		}
		@Override
		protected void onTimeout(pakkage pak) {
			unlockDataContainerInPak(pak);
		}

		
		
	}
	

	@Override
	protected View setHeaderView() {
		// The header, and with it the four social labels, exists only in SOCIAL mode; setSocialTV
		// may only run after this has built them.
		if(m_friendsType == friendsType.SOCIAL){
		m_HeaderScrollable = (ViewGroup) m_act.getLayoutInflater().inflate(R.layout.layout_search_header, null);
		m_vFb = (ViewGroup) util.findViewByIdRecursive(m_HeaderScrollable, new int[]{R.id.fb});
		m_vFb.setOnClickListener(mSocialClickListener);
		m_tvFb = (TextView)m_vFb.findViewById(R.id.tvLabel);
		m_tvFb.setText(R.string.Facebook);
		m_tvFb.setTypeface(null, Typeface.BOLD);
		((ImageView)m_vFb.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactfacebook2x);
		
		m_vFq = (ViewGroup) util.findViewByIdRecursive(m_HeaderScrollable, new int[]{R.id.fq});
		m_vFq.setOnClickListener(mSocialClickListener);
		m_tvFq = (TextView)m_vFq.findViewById(R.id.tvLabel);
		m_tvFq.setText(R.string.Foursquare);
		m_tvFq.setTypeface(null, Typeface.BOLD);
		((ImageView)m_vFq.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactfoursquare2x);
		
		m_vVk = (ViewGroup) util.findViewByIdRecursive(m_HeaderScrollable, new int[]{R.id.vk});
		m_vVk.setOnClickListener(mSocialClickListener);
		m_tvVk = (TextView)m_vVk.findViewById(R.id.tvLabel);
		m_tvVk.setText(R.string.Vkontakte);
		m_tvVk.setTypeface(null, Typeface.BOLD);
		((ImageView)m_vVk.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactvkontakte2x);

		
		m_vGp = (ViewGroup) util.findViewByIdRecursive(m_HeaderScrollable, new int[]{R.id.gp});
		m_vGp.setOnClickListener(mSocialClickListener);
		m_tvGp = (TextView)m_vGp.findViewById(R.id.tvLabel);
		m_tvGp.setText(R.string.GooglePlus);
		m_tvGp.setTypeface(null, Typeface.BOLD);
		((ImageView)m_vGp.findViewById(R.id.img)).setImageResource(R.drawable.gdiconcontactgoogle2x);

		
		// The header stays hidden until the first server reply, when updateHeaders in HDR makes it
		// visible.
		m_HeaderScrollable.setVisibility(View.GONE);
		
		return m_HeaderScrollable;
		}
		return null;
	}

	public void setSocialTV(key type, boolean enabled){
		switch (type) {
			case VK:
				if(enabled){
					// Opaque black marks a linked network and grey an unlinked one; the isActive
					// flags decide whether a click opens linking or the log-out dialog.
					m_tvVk.setTextColor(Color.BLACK);
					isActive_VK = true;
				}else{
					m_tvVk.setTextColor(Color.GRAY);
					isActive_VK = false;
				}
				break;
				case GP:
					if(enabled){
						m_tvGp.setTextColor(Color.BLACK);
						isActive_GP = true;
					}else{
						m_tvGp.setTextColor(Color.GRAY);
						isActive_GP = false;
					}
					break; 
				case FACEBOOK:
					if(enabled){
						m_tvFb.setTextColor(Color.BLACK);
						isActive_FB = true;
					}else{
						m_tvFb.setTextColor(Color.GRAY);
						isActive_FB = false;
					}
						break; 
				case FQ:
					if(enabled){
						m_tvFq.setTextColor(Color.BLACK);
						isActive_FQ= true;
					}else{
						m_tvFq.setTextColor(Color.GRAY);
						isActive_FQ = false;
					}
					break;
			default:
				break;
		}
		
	}
	
	private void showDialog(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_act);
				// Not cancellable, so the user has to answer yes or no.
				builder.setMessage(getString(R.string.pfLogOut) + "?")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
									logOutSocial(id);
								}
					})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Local state is greyed and cleared right away, without waiting for the server's reply to
	 * socialRemove.
	 */
	private void logOutSocial(int id){
		switch (id) {
			case R.id.fq:
				protocol.socialRemove(new controller.pakdep(m_act), getHdr(), protocol.key.FQ);
				isActive_FQ = false;
				m_tvFq.setTextColor(Color.GRAY);
				social.setUserFQ(null);
				break;
			case R.id.fb:
				protocol.socialRemove(new controller.pakdep(m_act), getHdr(), protocol.key.FACEBOOK);
				isActive_FB = false;
				m_tvFb.setTextColor(Color.GRAY);
				social.setUserFB(null);
				break;
			case R.id.vk:
				protocol.socialRemove(new controller.pakdep(m_act), getHdr(), protocol.key.VK);
				isActive_VK = false;
				m_tvVk.setTextColor(Color.GRAY);
				social.setUserVK(null);
				break;
				case R.id.gp:
					protocol.socialRemove(new controller.pakdep(m_act), getHdr(), protocol.key.GP);
					isActive_GP = false;
					m_tvGp.setTextColor(Color.GRAY);
					social.setUserGP(null);
					break;
			default:
				break;
		}
	}
	@Override
	protected void onItemClick(AdapterView<?> parent, View view,
			Map<String, Object> data, int pos, long id) {
		
	}

	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu,
			Map<String, Object> data) {
	}
	
	@Override
	protected View setNonScrollableHeaderView() {
		if(m_viewAttr == viewAttr.S_BAR ){
		View v = m_act.getLayoutInflater().inflate(R.layout.clearable_edit_view, null);
		m_et = (EditText)v.findViewById(R.id.clearable_edit);
			switch (m_type) {
				case friends:
					m_et.setHint(R.string.frsUserName);
					break;
			
				default:
					break;
			}
		m_et.setImeOptions(EditorInfo.IME_ACTION_SEARCH );
		m_et.setSingleLine(true);
		m_et.requestFocus();
		// The keyboard is shown after a 200 ms delay so the edit field has had time to take focus.
		m_et.postDelayed(new Runnable() {	
			@Override
			public void run() { 
				((InputMethodManager)m_act.getSystemService(Activity.INPUT_METHOD_SERVICE))
				  .showSoftInput(m_et, InputMethodManager.SHOW_IMPLICIT);	
				}
			},200L);
		m_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	
	            	hideKeyboard(m_act, m_et);
	            	CharSequence input = v.getText();
					// Searches need at least two characters; shorter input only shows a warning.
					int minInputRequired = 2;
					if(minInputRequired <= input.length()){
						refreshProgress();
						get(String.valueOf(input));
					}else{
						util.showStringTooShort(minInputRequired);
						
					}
	                // Returning true consumes the search action so the editor does not handle it
	                // again.
	                return true;
	            }
	            return false;
			}
		});
		return v;
		}
		
		return null;
	}
	private void hideKeyboard(Context ctx, View view) {
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	private void get(String str) {
		refreshProgress();
		// A new search starts from offset 0 with an empty list, so old results are not mixed with
		// new ones.
		m_offset = 0;
		m_searchStr = str;
		m_adapter.getList().clear();
		doGetExplicit();
		m_adapter.notifyDataSetChanged();
		
	}
	
	@Override
	protected void onRequestRefused(pakkage pak) {
		
	}
	
	@Override
	protected void onRequestCompleted(pakkage pak) {
		
	}
	
	@Override
	protected void onRequestTimeout(pakkage pak) {
		
	}
	
	@Override
	protected void onCanceled(pakkage pak) {
		// Releases any data container lock held by a cancelled request so its image can be asked
		// for again.
		unlockDataContainerInPak(pak);
	}

	@Override
	protected void onError(pakkage pak) {
	}
	@Override
	protected void onStartRefreshing() {
		// A swipe refresh starts again from the first page.
		m_offset = 0;
	}
	@Override
	protected View setFooterView() {
		return null;
	}
	
	@Override
	public void onSaveState(Bundle outState) {

	}
	/**
	 * While true, doGetExplicit sends no request; the next reply handled by HDR clears it.
	 */
	private boolean isOnLoad = false;
	@Override
	protected boolean isScrollSwipeEnabled() {
		// Swipe refresh is off for the ALL type.
		return m_friendsType != friendsType.ALL;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(isAdded()){
			m_act.setTitle(R.string.titleFriends);
			
			
			Bundle resultData = m_act.getBundle();
			if(resultData != null){
				Integer id = resultData.getInt("k_id");
				// Only bundles tagged with the id this fragment sends to fragmentSocialEdit are
				// handled here.
				if(id != null && id == info.KEY_BUNDLE_SEAP){
					String sStr = resultData.getString("k_soc");
					String token = resultData.getString("k_token");
					key soc = null;
					
					if(sStr.equals(key.VK.str)){
						soc = key.VK;
					}else if(sStr.equals(key.TW.str)){
						soc = key.TW;
					}else if(sStr.equals(key.GP.str)){
						soc = key.GP;
					}else if(sStr.equals(key.FACEBOOK.str)){
						soc = key.FACEBOOK;
					}
					if(sStr.equals(key.FQ.str)){
						soc = key.FQ;
					}
					if(soc != null && token != null){
						updateSocialView(soc, token);
					}	
				}
			}
		}
	}

	public void updateSocialView(key soc, String token) {
		boolean succ = false;
		if(isAdded()){
			switch (soc) {
				case VK:
					// The label is null outside SOCIAL mode, so the token is only stored when the
					// header exists.
					if(m_tvVk != null){
						m_tvVk.setTextColor(Color.BLACK);
						
						isActive_VK = true;
						social.setUserVK(token);succ = true;
					}
					
					break;
				case GP:
					if(m_tvGp != null){
						m_tvGp.setTextColor(Color.BLACK);
						isActive_GP = true;
						social.setUserGP(token);succ = true;
					}
					
					break;
				case FACEBOOK:
					if(m_tvFb != null){
						m_tvFb.setTextColor(Color.BLACK);
						isActive_FB = true;
						social.setUserFB(token);succ = true;
					}
					
					break;
				case FQ:
					if(m_tvFq != null){
						m_tvFq.setTextColor(Color.BLACK);
						isActive_FQ = true;
						social.setUserFQ(token);succ = true;
					}
					
					break;
	
				default:
					break;
			}
			
			// A reload is requested only when a network was really marked active.
			if(succ){
				doGetExplicit();
				isOnLoad = true;
			}
		}
	}

	/**
	 * Row state stored under RELATIONS: GET can send a request, PENDING waits for the reply,
	 * REQUESTED has a request sent, ACCEPT and FRIEND come from relation 3 on the server.
	 */
	enum relationState {
		GET,
		PENDING,
		REQUESTED,
		FRIEND,
		ACCEPT
	}

	enum friendsType {
		ALL,
		SUGGEST,
		SOCIAL,
		ADDRESS_BOOK
	}
}
