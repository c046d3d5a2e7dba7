/*
 * Shows a paged list of shops for a token, fetched through protocol.getShopHistory. doGetExplicit
 * sends the stored token and the current offset. onRequestCompleted turns each returned JSON item
 * into a map keyed by KEY_NAME, KEY_LOCATION and KEY_ID, appends it to the adapter's list and
 * moves the offset to the new list size. adapterOnBindView fills each row from that map and
 * attaches a click handler that opens fragmentTags for the row's id. The token survives recreation
 * through onSaveInstanceState and onInitState.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentShopHistory extends fragmentList
{
	
	
	private final String KEY_ID = "KEY_ID";
	private final String KEY_NAME = "KEY_NAME";
	private final String KEY_LOCATION = "KEY_LOCATION";		

	/**
	 * Number of rows already loaded, sent as the paging offset; after each successful page it is
	 * set to the list size, so two pages of 20 items leave it at 40.
	 */
	private int m_offset = 0;
	
	private final String BUNDLE_SHOP_HISTORY_TOKEN = "BUNDLE_SHOP_HISTORY_TOKEN";
	/**
	 * Token used by the history request and kept in saved state; it stays null when the
	 * no-argument constructor is used and nothing is restored.
	 */
	private String m_token = null;

	public fragmentShopHistory()
	{
		// The no-argument constructor leaves the token null; onInitState can restore it from saved
		// state afterwards.
		this(null);
	}
	
    @Override
	public void onResume()
	{
		m_act.setAppTitle(R.string.titleHistory);
		super.onResume();
	}
	
	
	public fragmentShopHistory(String token)
	{
		// The id array lists the six row views that adapterOnBindView fills; lnlRoot is included
		// so that the row root receives its click listener.
		super(	AppGoods.analyticsScreenName.SHOPSLIST, 
				null, 
				R.layout.list_item_shops, 
				null, 
				new int[] 
				{
					R.id.tvName, R.id.tvLocation, R.id.tvDist, R.id.tvStat_icon, R.id.tvStat_text, R.id.lnlRoot,
				},
				2,
				viewtype.LIST);
		
        m_token = token;
        
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under the key that onInitState reads back, so the token survives recreation.
		outState.putString(BUNDLE_SHOP_HISTORY_TOKEN, m_token);
	}
	
	@Override
	protected void onInitState(Bundle savedInstanceState)
	{
		super.onInitState(savedInstanceState);

		if (savedInstanceState != null)
		{
			// The token is restored only when the key is present; otherwise the constructor's
			// value is kept.
			if (savedInstanceState.containsKey(BUNDLE_SHOP_HISTORY_TOKEN))
				m_token = savedInstanceState.getString(BUNDLE_SHOP_HISTORY_TOKEN);
		}
		
		
	}
	

	
	
	
	/*binds a shop row: name, location and the click handler on the root view*/
	@Override
	protected boolean adapterOnBindView(View view, Object loDataContainer, final Map<String, Object> modification, int imgres, int mapKey, int ListId)
	{
		// The view is cast once so that all the text cases can share it; the lnlRoot case uses the
		// view directly.
		TextView aggressiveView = (view instanceof TextView) ? (TextView) view : null;
 		
		String strName = util.getShitFromMap(modification, KEY_NAME, null);
		String strLocation = util.getShitFromMap(modification, KEY_LOCATION, null);

		
		switch (view.getId())
		{
		
			case R.id.lnlRoot:
			{
				// Each bind installs a new listener that captures this row's map, so the root
				// opens the shop it currently shows.
				view.setOnClickListener(new OnItemChoise(modification));
				break;
			}
		
			case R.id.tvName:
			{
				aggressiveView.setText(strName);
				break;
			}

			case R.id.tvLocation:
			{
				aggressiveView.setText(strLocation);
				break;
			}

			// The distance and status views are cleared, because the history maps hold no distance
			// or status values.
			case R.id.tvDist:
			{
				aggressiveView.setText(null);
				break;
			}
			
			case R.id.tvStat_icon:
			{
				aggressiveView.setText(null);
				break;
			}   
			
			case R.id.tvStat_text:
			{
				aggressiveView.setText(null);
				break;
			}   
			
		}//switch
		
		return false;
	}

	
	
	/**
	 * Click handler that holds one row's map; it reads KEY_ID and opens fragmentTags with that id
	 * and protocol.attrType.CONTRA.
	 */
	private class OnItemChoise implements View.OnClickListener
	{
		private Map<String, Object> map = null;
		
		public OnItemChoise(Map<String, Object> m)
		{
			map = m;
		}
		
		@Override
		public void onClick(View view)
		{
			String shopTicket = util.getShitFromMap(map, KEY_ID, null);
			fragmentTags tagsfrag = new fragmentTags(shopTicket, protocol.attrType.CONTRA);
			m_act.showFragment(tagsfrag);
		}
	}
	
	
	@Override
	protected void doGetExplicit()
	{
		// Sends the stored token and the count of rows already loaded, so each call asks for the
		// next page.
		protocol.getShopHistory(getHdr(), m_token, m_offset);
	}
	
	
	@Override
	protected View setFooterView() { return null; }
	
	@Override
	protected View setHeaderView() { return null; }
	
	@Override
	protected View setNonScrollableHeaderView() { return null; }
	
	
	//==PULL-TO-REFRESH STUFF==
	@Override
	protected void onInitAdapter()
	{
		//do nothing
	}
	
	@Override
	protected void onRequestCompleted(controller.pakkage pak)
	{
		JSONObject jsresponse = pak.getResponse();
		
		
		// Only a reply to PUBPROFILE_GET with an OK error code is parsed; any other action or
		// error code shows the empty-list state, if the fragment is attached.
		if (protocol.isActionEqual(pak, protocol.actions.PUBPROFILE_GET))
		{
			if (protocol.isErrorCodeOk(pak))
			{
				// When the fragment is no longer attached, parsing is skipped and no progress
				// state is set.
				if (isAdded()) 
				{
					// moredata defaults to false and the array defaults to null when their keys
					// are absent.
					boolean moredata = util.getShitFromJsonObj(jsresponse, "purch_shops_moredata", Boolean.class, false);
					JSONArray ar = util.getShitFromJsonObj(jsresponse, "purch_shops", JSONArray.class, null);

					if (ar != null)
					{
						//do not remove "try"!!!
						try
						{
							// New rows are appended to the adapter's existing list, so pages
							// accumulate.
							List<Map<String, Object>> l = getAdapter().getList();
							for (int i = 0, allLength = ar.length(); i < allLength; i++)
							{
								Map<String,Object> m = new HashMap<String, Object>();
								// A non-object element makes this cast throw, which the catch
								// turns into the empty-list state; rows added before that point
								// are not removed here.
								JSONObject jsItem = (JSONObject) ar.get(i);
										
								String strLocation = util.getShitFromJsonObj(jsItem, "addr", String.class, null);
								String strName = util.getShitFromJsonObj(jsItem, "nn", String.class, null);
								String strId = util.getShitFromJsonObj(jsItem, "ut", String.class, null);
												
								m.put(KEY_LOCATION, strLocation);
								m.put(KEY_NAME, strName);
								m.put(KEY_ID, strId);
												
								l.add(m);
							}
											
							getAdapter().setList(l);
							getAdapter().notifyDataSetChanged();
							// The offset becomes the total row count, for example 20 existing rows
							// plus 15 new ones gives 35 for the next request.
							m_offset = getAdapter().getList().size();
						
							getAdapter().setMoredata(moredata);
							setProgressState(progressState.SUCCESS);
						}
						catch (Exception ex)
						{
							setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
						}
						
						
					}
					else
					{
						if (isAdded())
							setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
					}
					
				}

			}
			else
			{
				if (isAdded())
					setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
			}
		}//isActionEqual
		else
		{
			if (isAdded())
				setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
		}

	}
	
	@Override
	protected void adapterSetImageViewValue(ImageView view, Object data)
	{
		//do noting
	}
	
	
	@Override
	protected boolean adapterSetViewValue(View view, Object loDataContainer, String textRepresentation)
	{
		return false;
	}

	@Override
	protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> map, int position, long id)
	{
		//nothing
	}
	
	

	@Override
	protected boolean isScrollSwipeEnabled()
	{
		return false;
	}

	@Override
	public void onSaveState(Bundle outState)
	{
		//nothing
	}
	
	
	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> map)
	{
		//nothing
	}
	
	@Override
	protected void adapterOnAfterGetView(int position, View convertView, adapterLoadOnDemand.viewHolder viewContainer, ViewGroup parent)
	{
		//nothing
	}
	
	@Override
	protected void adapterOnSubViewCreated(View view, int id)
	{
		//nothing
	}
	
	@Override
	protected void onStartRefreshing()
	{
		//nothing
	}
	

	@Override
	protected void onError(controller.pakkage pak)
	{
		//nothing			
	}

	@Override
	protected void onRequestTimeout(controller.pakkage pak)
	{
		//nothing
	}


	@Override
	protected void onRequestRefused(controller.pakkage pak)
	{
		//nothing
	}

	@Override
	protected void onCanceled(controller.pakkage pak)
	{
		// In this fragment only cancellation releases the data container; the error, timeout and
		// refusal callbacks leave it as it is.
		unlockDataContainerInPak(pak);
	}
	

	
}
