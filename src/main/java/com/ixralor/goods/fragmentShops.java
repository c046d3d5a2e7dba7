/*
 * Shows shops in two tabs, nearest and all, each backed by a fragmentShopsList grid that
 * PagerAdapter builds from the outer fragment's token, name and location. The tab layout and the
 * ViewPager are linked both ways: swiping a page updates the selected tab, and tapping a tab moves
 * the pager. Each grid fetches pages through protocol.getShops, appends rows built from the
 * priceall array and advances its offset, then colours cells by whether a price exists and how old
 * it is. The second tab passes nolimit true, which also makes the distance cell show a date.
 */
package com.ixralor.goods;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host saves and restores none of its fields in onSaveState or onInitState, so after
 * recreation through the no-argument constructor its token, name and location are null.
 */
public class fragmentShops extends FragmentAttachable
{
	private static final String BUNDLE_FSHOPS_LIMIT = "BUNDLE_FSHOPS_LIMIT";
	private ViewPager m_pager = null;
	private TabLayout m_tabLayout = null;

	private static final String BUNDLE_FSHOPS_TOKEN = "BUNDLE_FSHOPS_TOKEN";
	private static final String BUNDLE_FSHOPS_NAME = "BUNDLE_FSHOPS_NAME";
	private static final String BUNDLE_FSHOPS_LOCATION = "BUNDLE_FSHOPS_LOCATION";
	
	
	/**
	 * Shop token, name and location passed to both tab grids; the grids also pass the name and
	 * token to fragmentPurchase from the empty-result card.
	 */
	protected String m_token = null;
	protected String m_name = null;
	protected Location m_location = null;
	
	
	
	public fragmentShops(String token, String name, Location location)
	{
		super();

		m_token = token;
		m_name = name;
		m_location = location;

	}

	public fragmentShops()
	{
		this(null, null, null);
	}
	
    @Override
	public void onResume()
	{
		m_act.setAppTitle(R.string.fragShopsTitle);
		super.onResume();
	}
	
	@Override
	protected void onInitState(Bundle savedInstanceState)
	{
	
	}

	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		View v = inflater.inflate(R.layout.fragment_shops, null);
		m_pager = (ViewPager) v.findViewById(R.id.pager);
		m_tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);

		// The tab order must match PagerAdapter.getItem: position 0 is the nearest list and
		// position 1 is the unlimited list.
		m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.fragShopsNearest)));
		m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.fragShopsAll)));


		// The page count comes from the tab count, here 2, which matches the two cases that
		// getItem handles.
		PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), m_tabLayout.getTabCount());
		m_pager.setAdapter(adapter);

		m_tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// This syncs the pager to the tabs; the tab listener below handles the other direction.
		m_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayout));


		
		m_tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				m_pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}


		});
				
		return v;
	}// method



	@Override
	public void onSaveState(Bundle outState)
	{
		
	}


	/**
	 * Grid of shop price cells for one tab. m_nolimit chooses the request mode and decides whether
	 * the distance cell shows a distance or a date. offset counts the loaded rows for paging, and
	 * onStartRefreshing resets it.
	 */
	public static class fragmentShopsList extends fragmentList
	{
		private int offset = 0;
		/**
		 * Price age limit in days; a value of zero or less turns off the expiry check in
		 * adapterOnBindView.
		 */
		private long m_daysExp = 0;

		private boolean m_nolimit = false;
		
		private final String BUNDLE_FSHOPS_TOKEN = "BUNDLE_FSHOPS_TOKEN";
		private final String BUNDLE_FSHOPS_LOCATION = "BUNDLE_FSHOPS_LOCATION";
		private final String BUNDLE_FSHOPS_NAME = "BUNDLE_FSHOPS_NAME";
		private final String BUNDLE_FSHOPS_NOLIMIT = "BUNDLE_FSHOPS_NOLIMIT";
		private String m_token = null;
		private String m_name = null;
		private Location m_location = null;
		
		
		public fragmentShopsList()
		{
			this(null, null, null, false);
		}

		public fragmentShopsList(String token, String name, Location location, boolean nolimit)
		{
			super(null, null, R.layout.shops, null,
				  new int[]{R.id.shopPriceCtrlName, R.id.shopPriceCtrlDistance, R.id.shopPriceCtrlPrice}, 2, viewtype.GRID);

			m_token = token;
			m_name = name;
			m_location = location;
			
			// Read in the constructor and not saved, so a recreated fragment reads it again from
			// sqlcontroller.
			m_daysExp = sqlcontroller.getPriceExp();
			m_nolimit = nolimit;
		}


		@Override
		public void onSaveInstanceState(Bundle outState)
		{

			// Only non-null values and the no-limit flag are saved. onInitState restores a key only if it is present, so
			// missing ones keep their constructor values.
			if (m_token != null)
				outState.putString(BUNDLE_FSHOPS_TOKEN, m_token);

			if (m_location != null)
				outState.putParcelable(BUNDLE_FSHOPS_LOCATION, m_location);

			if (m_name != null)
				outState.putString(BUNDLE_FSHOPS_NAME, m_name);

			outState.putBoolean(BUNDLE_FSHOPS_NOLIMIT, m_nolimit);
		}


		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}


		@Override
		protected void onInitState(Bundle savedInstanceState)
		{
			super.onInitState(savedInstanceState);

			// Each key is restored only if present; absent keys keep the constructor values, which
			// are null and false for the no-argument constructor.
			if (savedInstanceState != null)
			{
				if (savedInstanceState.containsKey(BUNDLE_FSHOPS_TOKEN))
					m_token = savedInstanceState.getString(BUNDLE_FSHOPS_TOKEN);
					
				
				if (savedInstanceState.containsKey(BUNDLE_FSHOPS_LOCATION))
					m_location = savedInstanceState.getParcelable(BUNDLE_FSHOPS_LOCATION);

				if (savedInstanceState.containsKey(BUNDLE_FSHOPS_NAME))
					m_name = savedInstanceState.getString(BUNDLE_FSHOPS_NAME);

				if (savedInstanceState.containsKey(BUNDLE_FSHOPS_NOLIMIT))
					m_nolimit = savedInstanceState.getBoolean(BUNDLE_FSHOPS_NOLIMIT);
				
			}

		}
		
		
		@Override
		protected View onInitGui(LayoutInflater inflater)
		{
			View v = super.onInitGui(inflater);

			// Makes the grid clickable and sends clicks to onItemClick; the grid has three columns
			// stretched to the width, with 2dp spacing converted by util.getDP.
			setListClickable(true);
			((GridView) m_listView).setNumColumns(3);
			((GridView) m_listView).setVerticalSpacing(util.getDP(m_act, 2));
			((GridView) m_listView).setHorizontalSpacing(util.getDP(m_act, 2));
			((GridView) m_listView).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

			m_listView.setOnItemClickListener(this);
			setHasOptionsMenu(true);
			return v;
		}


		@Override
		protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> map, int position, long id)
		{
			// The raw JSON item that onRequestCompleted stored under json is passed to the shop
			// dialog.
			JSONObject jsShop = (JSONObject) map.get("json");
		
			guiFactory.showOnShopClickDlg(m_act, getHdr(), jsShop);
		
		}


		@Override
		protected boolean adapterOnBindView(View view, Object loDataContainer, final Map<String, Object> modification, int imgres, int mapKey, int ListId)
		{
			// Each bind is timed as a whole and for each cell type, and every start has a matching
			// stop under the same name.
			AppGoods.getPerfLogger().start("onBindView", "fragmentShops");

			int id = view.getId();
			TextView cellView = (view instanceof TextView) ? (TextView) view : null;
			String strName = util.getShitFromMap(modification, "nn", null);
			String strPrice = util.getShitFromMap(modification, "price", null);
			String strDist = util.getShitFromMap(modification, "dist", null);
			// A missing date defaults to -1 before formatting; the date cell is written only when
			// the formatted string is non-null.
			Long lDate = util.getShitFromMap(modification, "date", (long) -1);
			String strDate = util.timestampToStr(lDate, getActivity());
			switch (id)
			{
				case R.id.shopPriceCtrlDistance:
				{
					AppGoods.getPerfLogger().start("onBindView.distance", "fragmentShops");

					// In the nearest tab the cell shows the distance text, or an earth icon in the
					// icon font when the item has no distance; in the unlimited tab it shows the
					// formatted date at 15sp.
					if (!m_nolimit)
					{
						if (strDist != null)
							cellView.setText(strDist);
						else
						{
							cellView.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
							cellView.setText(getString(R.string.icon_earth));
						}
					}
					else
					{
						if (strDate != null)
						{
							cellView.setText(strDate);
							cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						}
					}
					
					AppGoods.getPerfLogger().stop("onBindView.distance", "fragmentShops");
					break;
				}

				case R.id.shopPriceCtrlName:
				{
					AppGoods.getPerfLogger().start("onBindView.name", "fragmentShops");

					cellView.setText(strName);
					boolean exists = util.getShitFromMap(modification, "exists", false);
					long date = util.getShitFromMap(modification, "date", 0L);
					// A price is expired when the limit is positive and the price is at least that
					// many days old; for example m_daysExp 7 gives 7*24*60*60*1000 = 604,800,000
					// ms, and a limit of 0 never expires. The product is computed in long because
					// m_daysExp is long.
					boolean expired = (0L < m_daysExp) && ((24 * m_daysExp * 60 * 60 * 1000) <= util.now() - date);
					boolean staleOrMissing = expired || !exists;
					// The colour is set on the cell's parent, grey for stale or missing prices and
					// cyan otherwise, so the whole cell is tinted.
					View p = (View) cellView.getParent();
					if (staleOrMissing)
					{
						util.setBackground(p, new ColorDrawable(Color.parseColor("#999999")));
					} else
					{
						util.setBackground(p, new ColorDrawable(Color.parseColor("#34C6EB")));
					}
					AppGoods.getPerfLogger().stop("onBindView.name", "fragmentShops");

					break;
				}

				case R.id.shopPriceCtrlPrice:
				{
					AppGoods.getPerfLogger().start("onBindView.price", "fragmentShops");

					cellView.setText(strPrice);

					AppGoods.getPerfLogger().stop("onBindView.price", "fragmentShops");
					break;
				}
			}
			AppGoods.getPerfLogger().stop("onBindView", "fragmentShops");

			return false;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			super.onCreateOptionsMenu(menu, inflater);
		}


		@Override
		protected void adapterOnAfterGetView(int position, View convertView, adapterLoadOnDemand.viewHolder viewContainer, ViewGroup parent)
		{
			//do noting
		}

		@Override
		protected void adapterOnSubViewCreated(View view, int id)
		{
			//does nothing
		}


		@Override
		protected void adapterSetImageViewValue(ImageView view, Object data)
		{
			//does nothing
		}


		@Override
		protected boolean adapterSetViewValue(View view, Object loDataContainer, String textRepresentation)
		{
			return false;
		}

		@Override
		protected boolean isScrollSwipeEnabled()
		{
			return true;
		}

		@Override
		protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> map)
		{
			//nothing
		}

		@Override
		public void onSaveState(Bundle outState)
		{

		}

		@Override
		protected void doGetExplicit()
		{
			// Shows the pending state before sending; the request carries the current offset, the
			// location and the nolimit flag.
			setProgressState(progressState.PENDING);

			controller.pakdep pakdep = new controller.pakdep(m_act);
			protocol.getShops(pakdep, m_token, getHdr(), offset, m_location, m_nolimit);
		}


		@Override
		protected View setFooterView()
		{
			return null;
		}

		@Override
		protected View setHeaderView()
		{
			return null;
		}

		@Override
		protected View setNonScrollableHeaderView()
		{
			return null;
		}


		@Override
		protected void onRequestCompleted(controller.pakkage pak)
		{
			JSONObject jsonresponse = pak.getResponse();
			// Only GOOD_GET replies are handled; for them the swipe bar is hidden whatever the
			// error code, and the adapter is notified at the end even when nothing was parsed.
			if (protocol.isActionEqual(pak, protocol.actions.GOOD_GET))
			{
				hideSwipeRefreshBar();

				if (protocol.isErrorCodeOk(pak))
				{
					if (isAdded())
					{
						boolean moredata = util.getShitFromJsonObj(jsonresponse, "priceall_moredata", Boolean.class, false);
						JSONArray jsarr = util.getShitFromJsonObj(jsonresponse, "priceall", JSONArray.class, null);

						if (jsarr != null)
						{
							List<Map<String, Object>> l = getAdapter().getList();
							for (int i = 0, allLength = jsarr.length(); i < allLength; i++)
							{
								
								// Resets the root so that it holds only the list view, replacing
								// any empty-result card shown earlier.
								getRoot().removeAllViews();
								getRoot().addView(getListView());
								
								Map<String, Object> m = new HashMap<String, Object>();
								JSONObject jSitem = jsarr.optJSONObject(i);

								String strNn = util.getShitFromJsonObj(jSitem, "k_str/nn", String.class, null);
								String strUt = util.getShitFromJsonObj(jSitem, "k_str/ut", String.class, null);
								String strPrice = converter.priceFromString((JSONObject) util.getShitFromJsonObj(jSitem, "pr", JSONObject.class, null), true);
								String strDist = util.getDistantion(jSitem, "dist/calculated");
								boolean exist = util.getBoolFromJsonObj(jSitem, "exist", false);
								// The date defaults to -1 when absent; adapterOnBindView reads it
								// back for both the date text and the expiry check.
								long date = util.getLongFromJsonObj(jSitem, "u/$date", -1L);

								m.put("nn", strNn);
								m.put("ut", strUt);
								m.put("price", strPrice);
								m.put("dist", strDist);
								m.put("exists", exist);
								m.put("date", date);
								m.put("json", jSitem);
								l.add(m);
							}
							setProgressState(progressState.SUCCESS);

							getAdapter().setMoredata(moredata);

							getAdapter().setList(l);
							// The offset grows by the page size, so it goes from 0 to 20 after a
							// 20-item page; onStartRefreshing sets it back to 0.
							offset += jsarr.length();
							
							util.printJSON(pak.getRequestJson(), "fragShops priceAll req", info.isDebug());
							util.printJSONArray(jsarr, "fragShops priceAll res", info.isDebug());

						}
						else
						{
							//card
							LinearLayout ll = new LinearLayout(m_act);
							ll.setOrientation(LinearLayout.VERTICAL);
							TextView tvBlockHelp = new TextView(m_act);
							tvBlockHelp.setText(R.string.fragShopsAdd);
							tvBlockHelp.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
							ll.addView(tvBlockHelp);
							TextView tvPlus = new TextView(m_act);
							ll.addView(tvPlus);
							// Layout params exist here because tvPlus was just added to a
							// LinearLayout, which supplies default LinearLayout.LayoutParams; the
							// cast depends on that addView.
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvPlus.getLayoutParams();
							lp.setMargins(util.getDP(m_act, 5), util.getDP(m_act, 50), util.getDP(m_act, 5),
									util.getDP(m_act, 5));
							lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
							lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							tvPlus.setLayoutParams(lp);
							tvPlus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
							tvPlus.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
							tvPlus.setTextColor(getResources().getColor(R.color.appCyan));
							tvPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
							
							tvPlus.setText(R.string.icon_plus);
							
							getRoot().removeAllViews();
							getRoot().addView(ll);
							
							// Tapping the card opens fragmentPurchase with this tab's name and
							// token.
							ll.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									fragmentPurchase fPriceNew = new fragmentPurchase(m_name, m_token);
									m_act.showFragment(fPriceNew);
								}
								
							});
						}
					}
				}
			getAdapter().notifyDataSetChanged();
			}
		}
	
		@Override
		protected void onRequestTimeout(controller.pakkage pak)
		{
			// Timeout, refusal, error and cancellation all just release the data container.
			unlockDataContainerInPak(pak);
		}
	
	
		@Override
		protected void onRequestRefused(controller.pakkage pak)
		{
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
		}//canceled

		
		@Override
		protected void onInitAdapter()
		{
				//does nothing
		}
	
		@Override
		protected void onStartRefreshing()
		{
			// A refresh restarts paging from the first page.
			offset = 0;
		}
	
	
	
		
	}
	
	
	
	/**
	 * The class is non-static so that getItem can read the outer fragment's token, name and
	 * location.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter
	{
		int mNumOfTabs;

		public PagerAdapter(FragmentManager fm, int NumOfTabs)
		{
			super(fm);
			this.mNumOfTabs = NumOfTabs;
		}

		@Override
		public Fragment getItem(int position)
		{

			// Position 0 builds the nearest list and position 1 the unlimited list; any other
			// position returns null, which a tab count of 2 keeps the pager from requesting.
			switch (position)
			{
				case 0:
				{

					return new fragmentShopsList(m_token, m_name, m_location, false);
				}

				case 1:
				{

					return new fragmentShopsList(m_token, m_name, m_location, true);
				}

				default:
					return null;
			}
		}

		@Override
		public int getCount()
		{
			return mNumOfTabs;
		}
	}

}
