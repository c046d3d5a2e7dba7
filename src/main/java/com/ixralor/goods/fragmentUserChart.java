/*
 * Shows a ranking of users by points for a chosen period (today, yesterday, week, month or year),
 * loaded page by page from the server. The inner HDR handler gets each HISTORY_GET page and gives
 * every user a running place number. The first three users go to a header of top users and the
 * rest are added to the adapter's list. HDR also gets ICON_GET replies and puts the decoded
 * bitmaps into list rows or header slots, picked by the position stored in each row's
 * dataContainer. The paging fields m_offset, m_place and m_headerList must be reset together
 * before doGetExplicit asks for a new first page; onStartRefreshing and a spinner change both do
 * this.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentUserChart extends fragmentList
{
	/**
	 * Holds one of the five period keys set by the spinner and sent as the filter to getUserChart;
	 * it is saved and restored through the Bundle.
	 */
	private String m_filter = "user_today"; //Filter for date
	/**
	 * Paging offset sent with each chart request; it goes up by 60 after each successful page and
	 * is reset to 0 on refresh or on a new filter.
	 */
	private int m_offset = 0;
	/**
	 * Next rank to hand out; it goes up once per received user, so ranks carry on across pages,
	 * e.g. after a first page of 60 users the next user gets place 61.
	 */
	private int m_place = 1; // Start with first place

	/**
	 * Index of the selected spinner entry, kept so a recreated fragment shows the same period.
	 */
	private int m_position = 0;

	private View m_headerView = null;
	/**
	 * Never holds more than headerListMax entries; on reset a new list replaces it rather than
	 * clearing the old one.
	 */
	private List<Map<String, Object>> m_headerList = new ArrayList<>(); // Top users shown in the header
	/**
	 * Must match the three header slots in initHeaderList and the -1..-3 cases in the icon
	 * callback; a larger value would index past hdrList.
	 */
	private int headerListMax = 3;

	private View m_user1; // Access from included layout * layout_best_user *
	private View m_user2;
	private View m_user3;

	/**
	 * Map key for the item's rank, shown by the tvPlace view.
	 */
	private String KEY_PLACE = "place";

	/**
	 * The id array lists the row views that adapterOnBindView is called for, once per id.
	 */
	public fragmentUserChart()
	{
		super(AppGoods.analyticsScreenName.USERRATING, null,
				R.layout.layout_user_rating, null, new int[]
			{ R.id.iv, R.id.tvName, R.id.kaypuk,
					R.id.tvPlace, R.id.layout_user_view }, 6);
	}

	/**
	 * Map key set to true only for rows whose user token equals m_kToken, so the current user's
	 * name is shown highlighted in green.
	 */
	private final String KEY_SELF = "KEY_SELF";
	/**
	 * Current user's token, read in onInitGui and compared against each received row.
	 */
	private String m_kToken;

	@Override
	protected void onInitAdapter()
	{
		// Installs a fresh HDR so the adapter's requests report back to this fragment.
		setHDR();
	}

	/**
	 * Routes server replies; the four failure callbacks only unlock the icon's dataContainer, so a
	 * later bind can ask for that icon again.
	 */
	private class HDR extends controller.pakhandler {

		// -------------------------
		@Override
		protected void onError(controller.pakkage pak) {
			if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {
				((dataContainer) pak.getObj0()).unlock();
			}
		}

		// -------------------------
		@Override
		protected void onRefused(controller.pakkage pak) {
			if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {
				((dataContainer) pak.getObj0()).unlock();
			}
		}

		// -------------------------
		@Override
		protected void onCanceled(controller.pakkage pak) {
			if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {
				((dataContainer) pak.getObj0()).unlock();
			}
		}

		// -------------------------
		@Override
		protected void onTimeout(controller.pakkage pak) {
			if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {
				((dataContainer) pak.getObj0()).unlock();
			}
		}

		// -------------------------
		@SuppressWarnings("unchecked")
		@Override
		protected void onCompleted(controller.pakkage pak)
		{
			JSONObject response = pak.getResponse();

			if (protocol.isActionEqual(pak, protocol.actions.HISTORY_GET)) {
				if (protocol.isErrorCodeOk(pak)) {
					if (isAdded()) {
						hideSwipeRefreshBar();

						// A missing flag counts as false, so the adapter stops asking for further
						// pages.
						boolean moreData = (boolean) util.getShitFromJsonObj(
								response, "moredata", Boolean.class,
								false);
						// **** Retatributing User pictures ptoken for list
						// *************

						JSONArray jhistory = (JSONArray) util.getShitFromJsonObj(
								response, "history", JSONArray.class,
								null);
						if (jhistory != null) {
							int count = jhistory.length();
							// New rows are appended to the adapter's current list, so pages add up
							// instead of replacing each other.
							List<Map<String, Object>> dataList = getAdapter().getList();

							for (int i = 0; i < count; i++) {
								Map<String, Object> item = new HashMap<String, Object>();
								JSONObject jgoods = jhistory.optJSONObject(i);

								if (jgoods != null) {
									int dataListSize = dataList.size();

									String userToken = (String) util.getShitFromJsonObj(
											jgoods, "u_str/ut",
											String.class, null);

									dataContainer pt = new dataContainer()
											.setKey1(
													(JSONObject) util.getShitFromJsonObj(
															jgoods,
															"u_str/ptoken", JSONObject.class,
															null)).setI(
													dataListSize).setKey0(
													protocol.key.PTOKEN.str);

									String nickName = (String) util.getShitFromJsonObj(
											jgoods, "u_str/nn",
											String.class, null);

									int kaypuk = (int) util.getShitFromJsonObj(
											jgoods, "pt",
											Integer.class, 0);

									if (util.isStrNotEmpty(nickName)) {
										item.put(protocol.key.NN.str, nickName);
									}
									if (util.isStrNotEmpty(userToken)) {
										item.put(protocol.key.UT.str, userToken);
									}

									item.put(protocol.key.PT.str, kaypuk);
									// Post-increment: this item gets the current place and the
									// next one gets place + 1.
									item.put(KEY_PLACE, m_place++);

									// A null token is never treated as self.
									if (userToken != null && userToken.equals(m_kToken)) {
										item.put(KEY_SELF, true);
									} else {
										item.put(KEY_SELF, false);
									}
											
									if (m_headerList.size() < headerListMax) {
										
										pt.setI((m_headerList.size()+1)*-1);
										item.put(protocol.key.PTOKEN.str, pt);
										m_headerList.add(item);
									}  else {
										
										item.put(protocol.key.PTOKEN.str, pt); // Put dataContainer to use in adapterOnBindView
										dataList.add(item);
										
									}
								}
							}
							if (m_headerList.size() <= headerListMax) {
								// Rebinds every filled header slot after each page, so header
								// views show icons stored since the last bind.
								initHeaderList();
							}
									
							getAdapter().setList(dataList);
							getAdapter().setMoredata(moreData);
							
							getAdapter().notifyDataSetChanged();
							// Moves the offset by a fixed 60, whatever number of rows this page
							// held.
							m_offset += 60;
							setProgressState(progressState.SUCCESS);
							
							// The header and list were hidden on reset; the first successful page
							// shows them again.
							if (m_headerView.getVisibility() != View.VISIBLE) {
								m_headerView.setVisibility(View.VISIBLE);
							}
							if (m_listView.getVisibility() != View.VISIBLE) {
								m_listView.setVisibility(View.VISIBLE);
							}
						} else {
							// Runs when the reply has no history array.
							setProgressState(progressState.EMPTY_RESULT,
									R.string.emptyList);
						}
					}
				} 
			} else if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {

				if (protocol.isErrorCodeOk(pak)) {
					
					// Obj0 is the container passed to getIconFromPtoken by the bind methods.
					final dataContainer ptoken = (dataContainer) pak.getObj0();
					ptoken.unlock();
					
					// A non-null icon is used directly; otherwise the image is decoded from the
					// reply on a background task.
					final sharedStuff.iconStorage.icon icon = pak.getIcon();

					interfaces.callback callback = new interfaces.callback() {

						@Override
						public void call(Object arg) {
							Bitmap bmp = (Bitmap) arg;
							// Storing the bitmap in the container lets later binds, including rows
							// that are off screen now, show it without a new request.
							ptoken.setData(bmp);
							ptoken.unlock();

							if (isAdded()) {
								
								// Zero or more means a list row; the row is looked up at index +
								// 1, which lines up with the header view placed ahead of the rows.
								int holderPosition = ptoken.getI();
								if (holderPosition >= 0) {
									// Only visible rows are updated here; others pick up the
									// bitmap from the container when they are bound.
									if (isViewVisible(holderPosition)) {
										View v = getSubViewAt(holderPosition + 1,
												R.id.iv);
										if (v != null) {
											((imageViewLoadable) v)
													.setImageBitmap(bmp);
										}
									}
								} else {
									// Negative positions address the header slots
									View v = null;
									// Maps -1, -2 and -3 to the three header image views set in
									// the HISTORY_GET branch.
									switch (holderPosition) {
									case -1: 
										v = m_headerView.findViewById(R.id.imgUser1);
										break;
									case -2: 
										v = m_headerView.findViewById(R.id.imgUser2);
										break;
									case -3: 
										v = m_headerView.findViewById(R.id.imgUser3);
										break;
									}
									if (v != null) {
										((imageViewLoadable) v).setImageBitmap(bmp);
									}
								}
							}
						}
					};

					// Decoding is skipped once the fragment is detached, so no callback holds a
					// detached fragment.
					if (isAdded()) { // Protection memory leaks
						if (icon != null) {
							callback.call(icon.bmp);
						} else {
							new util.imageLoaderJson(callback,
									R.drawable.gdiconmask2x, getResources())
									.executeAsyncTask(pak.getResponse());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Header item i fills slot i; each id array is ordered name, points, image, container, and
	 * bindHeaderList reads it by that index.
	 */
	private void initHeaderList() {
		
		List<int[]> hdrList = new ArrayList<int[]>();
		
		hdrList.add(new int[] {R.id.tvUser1, R.id.tvRate1, R.id.imgUser1, R.id.layoutUser1});
		hdrList.add(new int[] {R.id.tvUser2, R.id.tvRate2, R.id.imgUser2, R.id.layoutUser2});
		hdrList.add(new int[] {R.id.tvUser3, R.id.tvRate3, R.id.imgUser3, R.id.layoutUser3});
		
		for (int i = 0; i < m_headerList.size(); i++) {
			
			
			bindHeaderList(m_headerList.get(i), hdrList.get(i));
			
		}
	}
	
	/**
	 * Fills one header slot in the same way adapterOnBindView fills a list row: name with self
	 * highlight, points, click target and icon.
	 */
	private void bindHeaderList(final Map<String, Object> data, int[] viewItems) {
		
		@SuppressWarnings("unchecked")
		final dataContainer<Bitmap, String, JSONObject> ptoken =  (fragmentList.dataContainer<Bitmap, String, JSONObject>) util
				.getShitFromMap(data, protocol.key.PTOKEN.str, null);

		// Non-null only after the ICON_GET callback has stored the decoded bitmap in this
		// container.
		final Bitmap icon = ptoken.getData();
		final String nn = util.getShitFromMap(data, protocol.key.NN.str, null);
		final int pt = util.getShitFromMap(data, protocol.key.PT.str, 0); 
		
		TextView nnView = (TextView)m_headerView.findViewById(viewItems[0]);
		TextView plView = (TextView)m_headerView.findViewById(viewItems[1]);
		
		imageViewLoadable imgView = (imageViewLoadable) m_headerView.findViewById(viewItems[2]);
		
		LinearLayout hdrBox = (LinearLayout)m_headerView.findViewById(viewItems[3]);
		// Slots start INVISIBLE from doGetExplicit; only slots that get an item are shown again.
		hdrBox.setVisibility(View.VISIBLE);
		
		
		boolean self = (boolean) util.getShitFromMap(data, KEY_SELF, false);
		
		nnView.setText(util.isStrNotEmpty(nn) == true ? nn : "");
		
		if (self == true) {
			nnView.setTextColor(Color.WHITE);
			nnView.setBackgroundResource(R.drawable.rounded_shape_green);
		} else {
			nnView.setTextColor(Color.BLACK);
			nnView.setBackground(null);
		}
		
		plView.setText(String.valueOf(pt));
		
		// Tapping the slot opens that user's profile, using the token stored in the item.
		hdrBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ut = util.getShitFromMap(data, protocol.key.UT.str, null);
				m_act.showFragment(new fragmentUser(ut));
			}
		});
		
		//Set default image icon on each recycled view
		imgView.setImageBitmap(sharedStuff.getUnknownUserBmp());
		
		// Check if we have icon in cache
		if (icon != null) {
			// A stored bitmap replaces the unknown-user placeholder set just above.
			imgView.setImageBitmap(icon);
		} else {
			// Requests the icon only if no request is pending (not locked) and a ptoken exists;
			// the lock stops repeated binds from sending duplicate requests until HDR unlocks it.
			if (ptoken != null && !ptoken.isLocked()
				&& ptoken.getKey1() != null) {
				ptoken.lock();

				protocol.getIconFromPtoken(
						new controller.pakdep(m_act), (JSONObject) ptoken.getKey1(),
						getHdr(), R.drawable.gdiconmask2x, true, ptoken);
				logger.i("LOADING NOT CACHED ICON", true);
			}
		}
		
	}

	/**
	 * Called once for each view id given to the constructor; each case casts v to the type that
	 * layout id is expected to have.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected boolean adapterOnBindView(View v, Object data,
			final Map<String, Object> item, int id, int pos, int count)
	{
		@SuppressWarnings("unchecked")
		final dataContainer<Bitmap, String, JSONObject> ptoken = (dataContainer<Bitmap, String, JSONObject>) util
				.getShitFromMap(item, protocol.key.PTOKEN.str, null);

		final Bitmap icon = ptoken.getData();
		final String nn = util.getShitFromMap(item, protocol.key.NN.str, null);
		final int pt = util.getShitFromMap(item, protocol.key.PT.str, 0); 

		imageViewLoadable imgView = null;
		if (v instanceof imageViewLoadable) {
			imgView = (imageViewLoadable) v;
		}

		TextView textView = null;
		if (v instanceof TextView) {
			textView = (TextView) v;
		}
		RelativeLayout rlView = null;
		if (v instanceof RelativeLayout) {
			rlView = (RelativeLayout) v;
		}

		boolean self = (boolean) util.getShitFromMap(item, KEY_SELF, false);

		// The R.id.iv case follows the same cache, lock and request steps as the header's
		// bindHeaderList.
		switch (id) {
		case R.id.iv:
			// Set default image icon on each recycled view
			imgView.setImageBitmap(sharedStuff.getUnknownUserBmp());
			// Check if we have icon in cache
			if (icon != null) {
				imgView.setImageBitmap(icon);
			} else {
				if (ptoken != null && !ptoken.isLocked()
						&& ptoken.getKey1() != null) {
					ptoken.lock();
					protocol.getIconFromPtoken(
							new controller.pakdep(m_act), (JSONObject) ptoken.getKey1(),
							getHdr(), R.drawable.gdiconmask2x, true, ptoken);
					logger.i("LOADING NOT CACHED ICON", true);
				}
			}
			break;
		case R.id.tvName:
			textView.setText(util.isStrNotEmpty(nn) == true ? nn : "");
				
			if (self == true) {
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundResource(R.drawable.rounded_shape_green);
			} else {
				textView.setTextColor(Color.BLACK);
				textView.setBackground(null);
			}
			
			break;
		case R.id.tvPlace:
			// Shows the rank stored when the row was received, so ranks keep the server's order.
			textView.setText(String.valueOf(item.get(KEY_PLACE)));
			break;
		case R.id.kaypuk:
			viewKaypuk vKaypuk = (viewKaypuk) v;
			vKaypuk.setKaypuk(pt);
			break;
		case R.id.layout_user_view:
			// The listener is set again each time the row is bound, so a recycled row opens the
			// profile of the user it now shows.
			rlView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String ut = util.getShitFromMap(item, protocol.key.UT.str, null);

					m_act.showFragment(new fragmentUser(ut));
				}
			});
			break;
		}

		return false;
	}

	@Override
	protected void adapterOnAfterGetView(int position, View v,
			adapterLoadOnDemand.viewHolder holder, ViewGroup parent)
	{
		// Finds the column of R.id.iv among the bound ids and gives that image view its position
		// and row data.
		int count = this.getTo().length;
		for (int i = 0; i < count; ++i) {
			if (R.id.iv == this.getTo()[i]) {
				((imageViewLoadable) holder.to[i]).setAdapterData(position,
						protocol.key.PTOKEN.str, getData(position));
				((imageViewLoadable) holder.to[i]).setPtokenDependant(true);
			}
		}
	}

	@Override
	protected void adapterOnSubViewCreated(View v, int position)
	{
		// Only image views get the mask and cache settings; other sub-views are left as inflated.
		if (v.getId() == R.id.iv) {
			imageViewLoadable imgView = (imageViewLoadable) v;
			imgView.setBitmapMask(R.drawable.gdiconmask2x);
			imgView.setUseGlobalCache(true);
			imgView.setPtokenDependant(true);
		}

	}

	@Override
	protected void adapterSetImageViewValue(ImageView v, Object obj)
	{
		// NOTHING IN THERE
	}

	@Override
	protected boolean adapterSetViewValue(View v, Object obj, String filter)
	{
		// NOTHING IN THERE
		return false;
	}

	@Override
	protected boolean isScrollSwipeEnabled() {
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// The spinner is built each time the menu is created and placed in the action bar;
		// setSelection restores the saved period.
		Spinner sp = new Spinner(m_act);

		String[] arr = new String[] { getString(R.string.today),
				getString(R.string.yesterday), getString(R.string.week),
				getString(R.string.month), getString(R.string.year) };

		SpinnerAdapter adapter = new SpinnerAdapter(m_act, arr);
		sp.setAdapter(adapter);

		sp.setSelection(m_position);

		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// A fetch happens only when the period really changes, so selecting the current
				// period again, as the spinner's first callback does, does not reload.
				boolean fetch = false;
				switch (position) {
				case 0:
					if (!m_filter.equals("user_today")) {
						m_filter = "user_today";
						fetch = true;
					}
					break;
				case 1:
					if (!m_filter.equals("user_yesterday")) {
						m_filter = "user_yesterday";
						fetch = true;
					}
					break;
				case 2:
					if (!m_filter.equals("user_week")) {
						m_filter = "user_week";
						fetch = true;
					}
					break;
				case 3:
					if (!m_filter.equals("user_month")) {
						m_filter = "user_month";
						fetch = true;
					}
					break;
				case 4:
					if (!m_filter.equals("user_year")) {
						m_filter = "user_year";
						fetch = true;
					}
					break;
				}

				// The reset installs a new handler, drops the header users, hides the views and
				// empties the list before offset and place go back to the start; only then is the
				// first page requested.
				if (fetch) {
					setHDR();

					m_headerList = new ArrayList<>();
					m_headerView.setVisibility(View.GONE);	
					m_listView.setVisibility(View.GONE);
					
					getData().clear();
					getAdapter().notifyDataSetChanged();

					m_offset = 0;
					m_place = 1;

					// Recorded only after a real change, so a rotation keeps the last period that
					// was loaded.
					m_position = position;

					doGetExplicit();

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		

		m_act.setABRightView(sp);

	}

	@Override
	public void onResume()
	{
		m_act.setAppTitle(R.string.titleUChart);
		super.onResume();
	}
	
	private static final String BUNDLE_USER_CHART_POSITION = "BUNDLE_USER_CHART_POSITION";
	private static final String BUNDLE_USER_CHART_FILTER = "BUNDLE_USER_CHART_FILTER";

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Both values are read back by restoreState through onInitState.
		state.putString(BUNDLE_USER_CHART_FILTER, m_filter);
		state.putInt(BUNDLE_USER_CHART_POSITION, m_position);
	}
	private void restoreState(Bundle svdInstnc)
	{
		// With no saved state the defaults stay in place: today, at spinner index 0.
		if (svdInstnc == null) {
			return;
		}

		if (svdInstnc.containsKey(BUNDLE_USER_CHART_POSITION)) {
			m_position = svdInstnc.getInt(BUNDLE_USER_CHART_POSITION);
		}
		if (svdInstnc.containsKey(BUNDLE_USER_CHART_FILTER)) {
			m_filter = svdInstnc.getString(BUNDLE_USER_CHART_FILTER);
		}
	}
	
	@Override
	protected void onInitState(Bundle state)
	{
		restoreState(state);
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		View view = super.onInitGui(inflater);
		
		// Read here so that every HISTORY_GET reply can mark the current user's row.
		m_kToken = sqlcontroller.getUsertoken();
		
		setListClickable(false);
		
		setHasOptionsMenu(true);
		
		return view;
	}
	// *******************************
	// Utility Methods
	// *******************************
	private void setHDR() {
		// Each call installs a new HDR instance.
		getAdapter().setHdr(new HDR());
	}
	
	/**
	 * Override method to inflate own view on header
	 * 
	 * @return Inflated header view or null if we don't set header view
	 */
	@Override
	protected View setHeaderView()
	{
		
		// Header view contain user top info
		m_headerView = this.m_act.getLayoutInflater().inflate(
				R.layout.layout_best_user, null);
		// Hide until we get response from server
		m_headerView.setVisibility(View.GONE);
		// The list is hidden as well, so the page never shows rows without their header of top
		// users.
		m_listView.setVisibility(View.GONE); // Hide until we get response from server
		
		m_user1 = m_headerView.findViewById(R.id.layoutUser1);
		m_user2 = m_headerView.findViewById(R.id.layoutUser2);
		// These three slot containers are hidden by doGetExplicit while a first page is loading.
		m_user3 = m_headerView.findViewById(R.id.layoutUser3);
		
		return m_headerView;
		
	}
	
	/**
	 * Override method to inflate own View on footer
	 * 
	 * @return return Inflated view to use as footer in view list or null if we
	 *         don't set footer view
	 */
	@Override
	protected View setFooterView()
	{
		return null;
	}

	@Override
	protected View setNonScrollableHeaderView()
	{
		return null;
	}

	// **************************************************
	// Pakkage Callback Methods Section - override as needed
	// **************************************************
	@Override
	protected void onRequestTimeout(controller.pakkage pak) {
		// The fragment-level failure callbacks release any locked container in the package, the
		// same way HDR's do.
		unlockDataContainerInPak(pak);
	}

	@Override
	protected void onRequestRefused(controller.pakkage pak) {
		unlockDataContainerInPak(pak);
	}
	
	@Override
	protected void onError(controller.pakkage pak)
	{
		unlockDataContainerInPak(pak);
	}

	@Override
	protected void onCanceled(controller.pakkage pak)
	{
		unlockDataContainerInPak(pak);
	}

	@Override
	protected void onStartRefreshing()
	{
		// Same reset as a spinner change, minus clearing the data, so the next request starts
		// again at offset 0 and place 1.
		m_offset = 0;
		m_place = 1;
		
		setHDR();
		
		m_headerList = new ArrayList<>();
		m_headerView.setVisibility(View.GONE);	
		m_listView.setVisibility(View.GONE);
	}

	/**
	 * Override method to perform list item click
	 */
	@Override
	protected void onItemClick(AdapterView<?> parent, View v,
			Map<String, Object> values, int position, long id)
	{

	}

	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu,
			Map<String, Object> item)
	{

	}

	@Override
	protected void onRequestCompleted(controller.pakkage pak)
	{
	}

	@Override
	public void onSaveState(Bundle state)
	{
	}

	@Override
	protected void doGetExplicit()
	{
		setProgressState(progressState.PENDING);
		// The request goes through getHdr, so its reply reaches the HDR installed last.
		protocol.getUserChart(getHdr(), new controller.pakdep(m_act), m_filter, m_offset);
		
		// While place is still 3 or less, the header is not yet full, so all three slots are
		// hidden until the reply binds the filled ones.
		if (m_place <= headerListMax) {
			m_user1.setVisibility(View.INVISIBLE);
			m_user2.setVisibility(View.INVISIBLE);
			m_user3.setVisibility(View.INVISIBLE);
		}
		
	}
}
