/*
 * Screen for creating, editing or viewing a shopping list's header and its members. The
 * constructor's action sets the mode, and READ locks the editable controls. When sharing is
 * checked, a background task fetches friends and onComplited turns them into adapter rows. A row
 * starts clicked if m_frMap shows it is already a member, and tapping a row flips that flag.
 * save() gathers the header, the new and changed member records and an optional new item into one
 * JSONArray for ListProvider.putObject, then opens the new list or goes back. Existing data
 * arrives in m_jObj and is loaded by initInfo, which needs the views built in setHeaderView and
 * m_findFriends set in setFooterView.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixralor.goods.listsprovider.ListProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the fragmentList adapter are maps keyed by the KEY_ constants below, and
 * adapterOnBindView fills each row from its map.
 */
public class fragmentBarLists_new extends fragmentList {
	/**
	 * Bundle keys for onSaveInstanceState and onInitState; the JSON objects are stored as strings
	 * and parsed again on restore.
	 */
	private final static String BUNDLE_FBLN_JSON = "BUNDLE_FBLN_JSON";
	private final static String BUNDLE_FBLN_NEW_ITEM = "BUNDLE_FBLN_NEW_ITEM";
	private final static String BUNDLE_FBLN_ACTION = "BUNDLE_FBLN_ACTION";
	private final static String BUNDLE_FBLN_USED = "BUNDLE_FBLN_USED";
	private final static String BUNDLE_FBLN_LOCKED = "BUNDLE_FBLN_LOCKED";
	
	/**
	 * Keys of each adapter row map built in onComplited. KEY_CLICKED is the row's selection flag,
	 * KEY_EXISTED_IDX is the member's slot in m_friendsArray or -1 for a friend not yet in the
	 * list, and KEY_IDX is the row's position in the adapter list.
	 */
	private final static String KEY_CLICKED = "key_clicked";
	private final static String KEY_EXISTED_IDX = "key_existed_idx";
	private final static String KEY_JSON = "key_json";
	private final static String KEY_NAME = "key_name";
	private final static String KEY_LOC = "key_loc";
	private final static String KEY_PTOKEN = "key_ptoken";
	private final static String KEY_IDX = "key_idx";
	private final static String KEY_LIST_HOLDER = "key_list_holder";
	
	/**
	 * READ makes the screen locked; NEW leaves out the creation-date block in setHeaderView and
	 * skips the date in initInfo.
	 */
	enum listAction {NEW, EDIT, READ}
	
	/**
	 * Set after a successful save; onResume then pops the back stack, so coming back to this
	 * screen leaves it.
	 */
	private boolean isAlreadyUsed = false;
	/**
	 * True only in READ mode: editing is disabled, the friends fetch is skipped and the rows come
	 * from m_friendsArray.
	 */
	private boolean m_locked = false;
	private listAction m_action = listAction.NEW;
	/**
	 * m_jObj is the list data passed in, with its header under "lh" and its members under "lu".
	 * m_newItem, if given, is stamped with the list id and saved in the same batch.
	 */
	private JSONObject m_jObj = null;
	private JSONObject m_newItem = null;
	/**
	 * Member records of this list other than the first "lu" entry, or, when locked, other than the
	 * own token; m_frMap values index into it.
	 */
	private JSONArray m_friendsArray = null;
	
	private LinearLayout m_Header = null;
	private EditText m_list_title = null;
	private CheckBox m_chb_price = null;
	private CheckBox m_chb_share = null;
	private complexView m_findFriends = null;
	private complexView m_dateOfCreate = null;
	/**
	 * Friends fetch started when sharing is checked; it is cancelled on a re-check, an uncheck and
	 * in onPause.
	 */
	private AsyncTask<String, Void, JSONArray> m_frTask = null;
	/**
	 * Maps a member's user token to its slot in m_friendsArray. Fetched friends found here start
	 * clicked and keep that slot.
	 */
	private Map<String, Integer> m_frMap = new HashMap<String, Integer>();
	
	/**
	 * Header of the list being edited; null makes save() create a new list.
	 */
	private JSONObject m_LH = null;
	
    /**
     * Row click handler that toggles KEY_CLICKED for the row at idx and redraws; the checkbox
     * follows this flag in adapterOnBindView.
     */
    private class Picker implements View.OnClickListener {
    	private int idx = 0;
    	public Picker(int in_idx) {
    		idx = in_idx;
    	}
    	
		@Override
		public void onClick(View v) {
			Map<String, Object> mapFinal = fragmentBarLists_new.this.getAdapter().getList().get(idx);
			boolean isClicked = util.getShitFromMap(mapFinal, KEY_CLICKED, false);
			mapFinal.put(KEY_CLICKED, !isClicked);
			fragmentBarLists_new.this.getAdapter().notifyDataSetChanged();
		}
    }
	
	/**
	 * Returns null without fetching when locked. The result reaches onComplited only if the task
	 * was not cancelled, so a task cancelled in onPause or by toggling share adds no rows.
	 */
	private class getFrTask extends AsyncTask<String, Void, JSONArray> {
		protected JSONArray doInBackground(String... params) {
			JSONArray array = null;
			
			if(!m_locked && !isCancelled()) array = ListProvider.getFriends();

			return array;
		}
		
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			if(!isCancelled()) fragmentBarLists_new.this.onComplited(result);
		}
	}

	/**
	 * Fills the controls from m_jObj. Checking m_chb_share here fires its listener, which shows
	 * m_findFriends and starts the friends fetch, so the footer view must already exist.
	 */
	private void initInfo() {

		//clear all from previous
		m_frMap = new HashMap<String, Integer>();
		
		JSONObject lh = util.getShitFromJsonObj(m_jObj, "lh", JSONObject.class, null);
		String n = util.getShitFromJsonObj(lh, "n", String.class, null);
		
		m_list_title.setText(n);
		
		if(m_action != listAction.NEW && m_dateOfCreate != null) { //set date of creation
			Long l = util.getShitFromJsonObj(lh, "c", Long.class, null);
			if(l != null) {
				Calendar cal = Calendar.getInstance(Locale.ROOT);
				// The stored creation value is divided by 1000 before being used as milliseconds;
				// for example 1500000 gives 1500 ms.
				cal.setTimeInMillis(l / 1000);
				String date = DateFormat.format("dd-MM-yyyy", cal).toString();
				m_dateOfCreate.setValue(date, 0);
			}
		}
		
		// Same header object as lh; keeping it makes save() update this header in place instead of
		// creating a new list.
		m_LH = util.getShitFromJsonObj(m_jObj, "lh", JSONObject.class, null);
		
		boolean add_price = util.getShitFromJsonObj(lh, "add_price", Boolean.class, false);
		m_chb_price.setChecked(add_price);
		
		//fill the friends
    	String ownToken = sqlcontroller.getUsertoken();
		JSONArray array = util.getShitFromJsonObj(m_jObj, "lu", JSONArray.class, null);
		if(array != null) {
			int len = array.length();
			if(len > 1) { //there are another users, except self (who is always exists)
				m_chb_share.setChecked(true);

				m_friendsArray = new JSONArray();
				// Unlocked: members are also recorded in m_frMap so that fetched friends can be
				// matched and shown as already picked.
				if(!m_locked) {
					for(int i = 1; i < len; i++) {
						JSONObject oo = array.optJSONObject(i);
						if(oo != null) {
							String ut = util.getShitFromJsonObj(oo, "u_str/ut", String.class, null);
							m_friendsArray.put(oo);
							m_frMap.put(ut, (i-1)); //important (i-1) because key 0 is self friend key
						}
					}
				} else { //if locked leave only friends of this list
					// Locked: every entry except the own token is kept for display only, and
					// m_frMap stays empty.
					for(int i = 0; i < len; i++) {
						JSONObject oo = array.optJSONObject(i);
						if(oo != null) {
							String ut = util.getShitFromJsonObj(oo, "u_str/ut", String.class, null);
							if(!ut.equals(ownToken)) {
								m_friendsArray.put(oo);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * With an empty title it only shows a toast. Otherwise it builds one JSONArray of the header
	 * and member records, each stamped with "u" and "modified", passes it to
	 * ListProvider.putObject and leaves the screen. An exception while building stops the save and
	 * keeps the screen open.
	 */
	private void save() {
		JSONArray result = new JSONArray();
		String n = m_list_title.getText().toString();
		if(n != null && n.length() > 0) {

			try {
				JSONObject new_lh = null;
				boolean add_price = m_chb_price.isChecked();
				long tStamp = ListProvider.getTimeStamp();
				String ownToken = sqlcontroller.getUsertoken();
				String idl = null;
				boolean newList = false;
				if(m_LH == null) { //new list clicked in bar
					
					{ //create a self_user
						JSONObject self = new JSONObject();
						sqlcontroller.userCont user = sqlcontroller.getUserCont();
						self.put("nn", user.nickname);
						self.put("ut", user.ut);
								
						// The new list id is a random upper-case UUID; it also goes into getLUHash
						// for every member id.
						idl = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
					
						{ //create a LISTS_HEADER for this user
							new_lh = new JSONObject();
							new_lh.put("ut_l", ownToken);
							new_lh.put("t", "lh");
							new_lh.put("id", idl);
							new_lh.put("n", n);
							new_lh.put("add_price", add_price);
							new_lh.put("count_price", add_price);
							// A new header gets the same timestamp for update and creation.
							new_lh.put("u", tStamp);
							new_lh.put("c", tStamp);
							new_lh.put("modified", 1);
							result.put(new_lh);
							
							m_LH = new_lh;
	 
							// The creator is saved as the first member record, flagged self.
							JSONObject lu = getLU(self, idl, ownToken, true);
							if(lu != null) result.put(lu);
						}
					}
					
					newList = true;
				} else {
					// Editing: the existing header is changed in place and saved again under its
					// own id.
					idl = util.getShitFromJsonObj(m_LH, "id", String.class, null);
					
					m_LH.put("n", n);
					m_LH.put("add_price", add_price);
					m_LH.put("count_price", add_price);
					m_LH.put("u", tStamp);
					m_LH.put("modified", 1);
					result.put(m_LH);
				}
	
				// Each row falls into one case. Clicked and new (index -1) adds a member record
				// only while sharing is on. Clicked and existing saves the record again with "d"
				// set to the opposite of the share box. Unclicked and existing marks it deleted.
				// Unclicked and new is skipped.
				List<Map<String, Object>> list = getAdapter().getList();
				for(int i = 0, cnt = list.size(); i < cnt; i++) {
					
					Map<String, Object> map = list.get(i);
					
					if(map != null) {
						boolean r = util.getShitFromMap(map, KEY_CLICKED, false);
						int index = util.getShitFromMap(map, KEY_EXISTED_IDX, -1);
						if(r) { //user checked in list
							JSONObject oo = util.getShitFromMap(map, KEY_JSON, null);
							if(index < 0) { //new user
								if(m_chb_share.isChecked()) {
									JSONObject lu = getLU(oo, idl, ownToken);
									if(lu != null && oo != null) result.put(lu);
								}
							} else { //existed user
								JSONObject lu = m_friendsArray.optJSONObject(index);
								lu.put("u", ListProvider.getTimeStamp());
								lu.put("modified", 1);
								if(m_chb_share.isChecked()) {
									lu.put("d", false);
								} else {
									lu.put("d", true);
								}
								result.put(lu);
							}
						} else { //user checked off
							if(index == -1) continue;
							JSONObject lu = m_friendsArray.optJSONObject(index);
							lu.put("u", ListProvider.getTimeStamp());
							lu.put("modified", 1);
							lu.put("d", true);
							result.put(lu);
						}
					}
				}
				
				// Existing members are no longer in the adapter once sharing is turned off, so they
				// are marked deleted here.
				if(!m_chb_share.isChecked() && m_friendsArray != null) {
					// Each index from m_frMap points into m_friendsArray; a missing slot is
					// skipped.
					for(Integer index : m_frMap.values()) {
						JSONObject lu = m_friendsArray.optJSONObject(index);
						if(lu == null) continue;
						lu.put("u", ListProvider.getTimeStamp());
						lu.put("modified", 1);
						lu.put("d", true);
						result.put(lu);
					}
				}
				
				// A pending item is linked to this list by id and saved in the same batch.
				if(m_newItem != null) {
					m_newItem.put("idl", idl);
					result.put(m_newItem);
				}
				
				ListProvider.putObject(result);
				
	        	// Set before navigating so that onResume pops this screen if it is shown again.
	        	isAlreadyUsed = true;	        	
	    		// A new list opens its content screen with the new header and name; an edit just
	    		// goes back.
	    		if(newList) {
	    	        JSONObject nObj = new JSONObject();
	    	        nObj.put("lh", new_lh);
	    	        nObj.put("name", n);
	    			fragmentBarLists_Content nFr = new fragmentBarLists_Content(nObj);
	    			m_act.showFragment(nFr);
	    		} else {
	    			m_act.onBackPressed();
	    		}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			util.showToast(getString(R.string.shEmptyAllertMessage), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Member record for a user other than the creator.
	 */
	private JSONObject getLU(JSONObject in_userObj, String in_idl, String in_ut) {
		return getLU(in_userObj, in_idl, in_ut, false);
	}
	
	//in_userObj is u_str
	private JSONObject getLU(JSONObject in_userObj, String in_idl, String in_ut, boolean isSelfUser) {
		JSONObject result = new JSONObject();
		
		try {
			long tStamp = ListProvider.getTimeStamp();
			result.put("u", tStamp);
			result.put("c", tStamp);
			result.put("ut_l", in_ut);
			result.put("modified", 1);
			String ut = util.getShitFromJsonObj(in_userObj, "ut", String.class, null);
			result.put("id", getLUHash(in_idl, ut));
			result.put("t", "lu");
			result.put("idl", in_idl);
			result.put("u_str", in_userObj);
			if(isSelfUser) result.put("self", true);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * MD5 of the list id followed by the user token, written as 32 lower-case hex digits, or null
	 * if MD5 is unavailable. The same inputs give the same id, so a user has one record id per
	 * list.
	 */
	private String getLUHash(String in_idh, String in_ut) {
		String source = in_idh + in_ut;
		String result = null;
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		    m.update(source.getBytes());  
		    byte[] digest = m.digest();
		    StringBuffer hexString = new StringBuffer();

		    for (int i = 0; i < digest.length; i++) {
		        //two hex digits per byte, including a leading zero
		        String h = Integer.toString((0xFF & digest[i]) + 256, 16);
		        // Adding 256 forces three hex digits, so substring(1) keeps two; for example byte
		        // 0x0A gives 266, then "10a", then "0a".
		        hexString.append(h.substring(1));
		    }
		    result = hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
    /**
     * Leaves the data and action null and the screen unlocked; onInitState can restore them from a
     * bundle.
     */
    public fragmentBarLists_new() {
    	this(null, null, null);
    }
	
	public fragmentBarLists_new(JSONObject in_json, listAction in_action, JSONObject in_newItem) {
		// The view ids listed are the row views handled by adapterOnBindView.
		super(AppGoods.analyticsScreenName.LISTS_ADDITIONAL_NEW, null, R.layout.item_friends_picker, null, 
				new int[]{R.id.tv_name, R.id.iv, R.id.tv_name, R.id.tv_loc, R.id.chb, R.id.root, R.id.ivListHolder}, 2, viewtype.LIST);
		m_jObj = in_json;
		m_newItem = in_newItem;
		if(in_action == listAction.READ) {
			m_locked = true;
		} else {
			m_locked = false;
		}
		m_action = in_action;
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {
		// m_friendsArray and m_frMap are not saved; initInfo rebuilds them from m_jObj.
		if(m_jObj != null) toSave.putString(BUNDLE_FBLN_JSON, m_jObj.toString());
		if(m_newItem != null) toSave.putString(BUNDLE_FBLN_NEW_ITEM, m_newItem.toString());
		if(m_action != null) toSave.putSerializable(BUNDLE_FBLN_ACTION, m_action);
		toSave.putBoolean(BUNDLE_FBLN_USED, isAlreadyUsed);
		toSave.putBoolean(BUNDLE_FBLN_LOCKED, m_locked);
	}
	
	@Override
	protected void onInitState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			// Each value is restored only if present; a JSON string that fails to parse leaves the
			// field as it was.
			if(savedInstanceState.containsKey(BUNDLE_FBLN_ACTION)) m_action = (listAction) savedInstanceState.getSerializable(BUNDLE_FBLN_ACTION);
			if(savedInstanceState.containsKey(BUNDLE_FBLN_USED)) isAlreadyUsed = savedInstanceState.getBoolean(BUNDLE_FBLN_USED);
			if(savedInstanceState.containsKey(BUNDLE_FBLN_JSON)) {
				try {
					m_jObj = new JSONObject(savedInstanceState.getString(BUNDLE_FBLN_JSON));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(savedInstanceState.containsKey(BUNDLE_FBLN_NEW_ITEM)) {
				try {
					m_newItem = new JSONObject(savedInstanceState.getString(BUNDLE_FBLN_NEW_ITEM));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(savedInstanceState.containsKey(BUNDLE_FBLN_LOCKED)) m_locked = savedInstanceState.getBoolean(BUNDLE_FBLN_LOCKED);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here stops onPostExecute from adding rows while paused.
		if(m_frTask != null) m_frTask.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//save button into Actionbar
		TextView saveButton = new TextView(m_act);
		saveButton.setTextColor(Color.WHITE);
		saveButton.setTextSize(17);
		saveButton.setTypeface(null, Typeface.BOLD);
		saveButton.setText(getString(R.string.pfSave));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!m_locked) {
					save();
				} else {
					m_act.onBackPressed();
				}
			}
			
		});
		
		m_act.setABRightView(saveButton);

        // After a save this screen is removed as soon as it resumes.
        if(isAlreadyUsed) {
            m_act.getSupportFragmentManager().popBackStack();
        }
	}

	
	@Override
	protected View setHeaderView() {
		m_Header = new LinearLayout(m_act);
		m_Header.setOrientation(LinearLayout.VERTICAL);
		
		complexView groupTitle = new complexView(m_act, R.layout.list_header, 16);
		groupTitle.setValue(R.string.blistsTitle, 0);
		m_Header.addView(groupTitle);
		
		complexView listName = new complexView(m_act, R.layout.list_item_edittext, 4);
		m_list_title = (EditText) listName.findViewById(R.id.et);
		m_list_title.setBackground(null); //remove edittext's line
		m_Header.addView(listName);
		
		//if list is locked avoid list name editing
		m_list_title.setClickable(!m_locked);
		m_list_title.setEnabled(!m_locked);
		
		if(m_action != listAction.NEW) {
			complexView groupDate = new complexView(m_act, R.layout.list_header, 16);
			groupDate.setValue(getString(R.string.flc_date), 0);
			m_Header.addView(groupDate);

			m_dateOfCreate = new complexView(m_act, R.layout.list_item, 4);
			m_Header.addView(m_dateOfCreate);
			
			complexView listTails1 = new complexView(m_act, R.layout.list_header, 16);
			m_Header.addView(listTails1);
		} else {
			complexView listTails1 = new complexView(m_act, R.layout.list_header, 16);
			m_Header.addView(listTails1);
		}
		
		
		complexView listItemPrice = new complexView(m_act, R.layout.list_item_with_checkbox, 4);
		listItemPrice.setValue(R.string.blistsPrice, 0);
		m_chb_price = (CheckBox) listItemPrice.findViewById(R.id.tvCheckBox);
		m_chb_price.setClickable(!m_locked); //if list is locked avoid price editing
		m_Header.addView(listItemPrice);
		
		complexView listTail2 = new complexView(m_act, R.layout.list_header, 16);
		m_Header.addView(listTail2);
		
		complexView listItemShare = new complexView(m_act, R.layout.list_item_with_checkbox, 4);
		listItemShare.setValue(R.string.blistsShare, 0);
		m_chb_share = (CheckBox) listItemShare.findViewById(R.id.tvCheckBox);
		m_chb_share.setClickable(!m_locked); //if list is locked avoid switch to 'share'
		// Checking cancels any running fetch and starts a new one; the find-friends footer shows
		// only when unlocked. Unchecking cancels the fetch, hides the footer and drops every row,
		// so save() then relies on m_frMap for existing members.
		m_chb_share.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isTrueChecked) {
				if(isTrueChecked) {
					if(m_frTask != null) m_frTask.cancel(true);

					if(!m_locked) m_findFriends.setVisibility(View.VISIBLE);
					m_frTask = (new getFrTask()).execute((String) null);

				} else {
					if(m_frTask != null) m_frTask.cancel(true);
					m_findFriends.setVisibility(View.GONE);
					
					//clear all items from adapter
					getAdapter().getList().clear();
					getAdapter().notifyDataSetChanged();
				}
				
			}
		});
		m_Header.addView(listItemShare);
		
		complexView listTail3 = new complexView(m_act, R.layout.list_header, 16);
		m_Header.addView(listTail3);
		
		return m_Header;
	}

	
	/**
	 * Adds one row per entry that has a "u_str" object; other entries are skipped. When locked,
	 * the fetch result is replaced by m_friendsArray and the first row gets the list-holder mark.
	 */
	private void onComplited(JSONArray array) {
		
		if(m_locked) array = m_friendsArray;
		
		if(array != null) {
			List<Map<String, Object>> list = getAdapter().getList();
			
			for(int i = 0, len = array.length(); i < len; i++) {
				JSONObject oo = array.optJSONObject(i);
				JSONObject ou_str = (JSONObject) util.getShitFromJsonObj(oo, "u_str", JSONObject.class, null);
				if(ou_str != null) {
	
					String nn = util.getShitFromJsonObj(ou_str, "nn", String.class, null);
					String ut = util.getShitFromJsonObj(ou_str, "ut", String.class, null);
					String loc = util.getShitFromJsonObj(ou_str, "loc/r", String.class, null);
					
					// idx is one past the row's position: the first row added to an empty list
					// gets idx 1, KEY_IDX 0 and ptoken index 1, which onRequestCompleted passes to
					// isViewVisible.
					int idx = list.size()+1;
					fragmentList.dataContainer ptokenContainer = new fragmentList.dataContainer()
							.setKey1((JSONObject) util.getShitFromJsonObj(ou_str, "ptoken", JSONObject.class, null))
							.setI(idx)
							.setKey0(KEY_PTOKEN);
					
	
			        Map<String, Object> mapFinal = new HashMap<String, Object>();
			        
			        boolean isClicked = false;
			        int existedIdx = -1;
			        // A friend who is already a member starts clicked and keeps its m_friendsArray
			        // slot for save().
			        if(m_frMap.containsKey(ut)) {
			        	existedIdx = util.getShitFromMap(m_frMap, ut, -1);
			        	isClicked = true;
			        }
			        
			        mapFinal.put(KEY_EXISTED_IDX, existedIdx);
			        mapFinal.put(KEY_JSON, ou_str);
			        mapFinal.put(KEY_LOC, loc);
			        mapFinal.put(KEY_NAME, nn);
			        mapFinal.put(KEY_PTOKEN, ptokenContainer);
			        mapFinal.put(KEY_CLICKED, isClicked);
			        mapFinal.put(KEY_IDX, idx-1);
			        if(i == 0 && m_locked) mapFinal.put(KEY_LIST_HOLDER, true);
			        
			        list.add(mapFinal);
				}
			}

			getAdapter().setList(list);
			getAdapter().setMoredata(false);
			getAdapter().notifyDataSetChanged();
		}

	}
	
	@Override
	protected View setNonScrollableHeaderView() {
		return null;
	}
	
	@Override
	protected View setFooterView() {
		// The find-friends row starts hidden, is shown by the share listener and opens the friend
		// search. initInfo runs only after it is assigned, because checking share in initInfo
		// touches it.
		m_findFriends = new complexView(m_act, R.layout.list_item_with_arrow, 4);
		m_findFriends.setValue(R.string.fragUserFindFriends, 0);
		m_findFriends.setVisibility(View.GONE);
		m_findFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentFriendsSearch nFr = new fragmentFriendsSearch();
				m_act.showFragment(nFr);
			}
		});
		
		if(m_jObj != null) initInfo();

		return m_findFriends;
	}
	
	@Override
	protected void adapterOnAfterGetView(int i, View v,
			adapterLoadOnDemand.viewHolder vh, ViewGroup parent) {
	}
	
	@Override
	protected void adapterOnSubViewCreated(View v, int i) {
	}
	
	@Override
	protected boolean adapterSetViewValue(View v, Object data,
			String textRepresentation) {
		return false;
	}

	@Override
	protected void adapterSetImageViewValue(ImageView v, Object data) {
	}

	/**
	 * Fills the one row view whose id is vId from the row map and returns false; only the cast
	 * that matches that id is used.
	 */
	@Override
	protected boolean adapterOnBindView(View v, Object data,
			Map<String, Object> map, int i, int groupPosition, int childPosition) {

		fragmentList.dataContainer ptoken = (fragmentList.dataContainer) util.getShitFromMap(map, KEY_PTOKEN, null);
		Bitmap photo = null;
		if(ptoken != null) photo = (Bitmap) ptoken.getData();
		
		String nn = util.getShitFromMap(map, KEY_NAME, null);
		String loc = util.getShitFromMap(map, KEY_LOC, null);
		
		imageViewLoadable iv = null;
		if(v instanceof imageViewLoadable) iv = (imageViewLoadable) v;
		
		TextView tv = null;
		if(v instanceof TextView) tv = (TextView) v;
		
		CheckBox ch = null;
		if(v instanceof CheckBox) ch = (CheckBox) v;
		
		int idx = util.getShitFromMap(map, KEY_IDX, 0);
		
		int vId = v.getId();
		boolean listholder = util.getShitFromMap(map, KEY_LIST_HOLDER, false);
		boolean isClicked = util.getShitFromMap(map, KEY_CLICKED, false);
        switch(vId) {
        case R.id.tv_name:
        	tv.setText(nn);
        	break;
        case R.id.tv_loc:
        	tv.setText(loc);
        	break;
        case R.id.iv:
        	iv.setImageBitmap(null);
        	if(photo != null) {
        		iv.setImageBitmap(photo);
        	} else {
        		// The lock stops repeated icon requests for the same row while one is running;
        		// onRequestCompleted unlocks it and stores the bitmap.
        		if(ptoken != null && !ptoken.isLocked() && ptoken.getKey1() != null) {
        			ptoken.lock();
	   		        protocol.getIconFromPtoken(new controller.pakdep(m_act), (JSONObject) ptoken.getKey1(), getHdr(), 0, false, ptoken);
        		}
        	}
            break;
        case R.id.chb:
        	if(!m_locked) {
        		ch.setChecked(isClicked); //checkbox always defined by this value
        	} else ch.setChecked(true); //if list locked, click all on checkbox
            break;
        case R.id.root:
        	// Only unlocked rows can be picked; Picker gets the row position from KEY_IDX.
        	if(!m_locked) v.setOnClickListener(new Picker(idx));
            break;
        case R.id.ivListHolder:
        	if(listholder) {
        		v.setVisibility(View.VISIBLE);
        	} else v.setVisibility(View.INVISIBLE);
        	break;
		}
		return false;
	}

	@Override
	protected void doGetExplicit() {
        // Nothing is loaded here, since the rows come from the friends task, so the list reports
        // success at once.
        setProgressState(progressState.SUCCESS);
	}
	
	@Override
	protected void onStartRefreshing() {
	}
	
	@Override
	protected void onRequestCompleted(controller.pakkage res) {
		// Only successful icon responses are handled. The response is decoded off the main thread,
		// masked, stored in the row's dataContainer and drawn at once if that row is on screen.
		if(protocol.isActionEqual(res, protocol.actions.ICON_GET) && protocol.isErrorCodeOk(res)) {
			final fragmentList.dataContainer ptoken = (fragmentList.dataContainer) res.getObj0();
			ptoken.unlock();
			
			interfaces.callback compliteListener = new interfaces.callback() {
				public void call(Object obj) {
					// The fragment may be detached by the time decoding finishes, so nothing is
					// touched then.
					if(isAdded()) {
						if(obj != null && obj instanceof Bitmap) {
							Bitmap b = (Bitmap) obj;
							if(b != null) b = util.getMaskedBitmap(b);

							ptoken.setData(b);
							ptoken.unlock();
							
							int i = ptoken.getI();
							if(isViewVisible(i)) {
								View v = getSubViewAt(i, R.id.iv);
								if(v != null) {
									imageViewLoadable iv = (imageViewLoadable) v;
									iv.setImageBitmap(b);
								}
							}
						}
					}
				}
			};
			
			if(isAdded()) new util.imageLoaderJson(compliteListener, 0, getResources()).executeAsyncTask(res.getResponse());
		}
	}

	@Override
	protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> map, int i, long id) {
	}

	@Override
	protected void onRequestTimeout(controller.pakkage res) {
	}
	
	@Override
	protected void onError(controller.pakkage res) {
	}
	
	@Override
	protected void onRequestRefused(controller.pakkage res) {
	}
	
	@Override
	protected void onCanceled(controller.pakkage res) {
	}
	
	@Override
	protected void onInitAdapter() {
	}

	@Override
	public void onSaveState(Bundle bundle) {
	}

	@Override
	protected boolean isScrollSwipeEnabled() {
		return false;
	}
	
	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> data) {
	}

}
