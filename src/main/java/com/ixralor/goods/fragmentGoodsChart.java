/*
 * Shows a paged goods rating chart as a three-column grid, with a week, month or year filter
 * chosen from a spinner in the action bar. doGetExplicit sends the chart request with the current
 * filter and offset, and the HDR handler turns each reply into list rows numbered by a running
 * place counter. Each row holds a dataContainer for its picture, which adapterOnBindView locks and
 * requests on first bind; the icon reply or any failure callback unlocks it again. Changing the
 * filter or refreshing resets the offset and place counter and installs a fresh HDR before data is
 * fetched again.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentGoodsChart extends fragmentList
{
	private static final String ICON_LIKE = "\uf164";
	private static final String ICON_DISLIKE = "\uf165";
	/**
	 * Key under which the spinner index (0 week, 1 month, 2 year) is saved and restored.
	 */
	private final String BUNDLE_CHART_GOODS_POSITION = "BUNDLE_CHART_GOODS_POSITION";
	private final String BUNDLE_CHART_GOODS_FILTER = "BUNDLE_CHART_GOODS_FILTER";
	private static final String KEY_PLACE = "place";
	/**
	 * Spinner index matching m_filter; it is updated only when a selection actually changes the
	 * filter.
	 */
	private int m_position = 0;
	/**
	 * Paging offset sent with each chart request; it grows by 60 after each page that contains a
	 * history array.
	 */
	private int m_offset = 0;
	/**
	 * Next rank to assign; it keeps counting across pages, so the second page starts at 61 when
	 * the first held 60 usable entries.
	 */
	private int m_place = 1;
	/**
	 * Filter value sent to the server; onItemSelected sets it to one of the three values matching
	 * the spinner.
	 */
	private String m_filter = "goodrate_week";
	
	public fragmentGoodsChart()
	{
		super(AppGoods.analyticsScreenName.GOODSRATING, null, R.layout.layout_goods_chart, null, new int[]{R.id.tvPlace, R.id.tvLikeIcon,
				R.id.tvLike, R.id.iv, R.id.tvName, R.id.imgLikeIcon}, 2, viewtype.GRID);
	}
	
	/**
	 * Replaces the adapter's handler with a new HDR; later requests pass the handler read back
	 * through getHdr().
	 */
	private void setHDR()
	{
		getAdapter().setHdr(new HDR());
	}
	
	@Override
	public void onResume()
	{
		m_act.setAppTitle(R.string.titleGChart);
		super.onResume();
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		// Grid setup: three stretched columns with 2dp gaps on a grey background, and the options
		// menu enabled so the filter spinner gets built.
		View v = super.onInitGui(inflater);
		setListClickable(true);		
		((GridView)m_listView).setNumColumns(3);
		((GridView)m_listView).setVerticalSpacing(util.getDP(m_act, 2));
		((GridView)m_listView).setHorizontalSpacing(util.getDP(m_act, 2));
		((GridView)m_listView).setBackgroundColor(Color.parseColor("#e5e5e5"));
		((GridView)m_listView).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);	
		setHasOptionsMenu(true);
		return v;
	}
	
	@Override
	protected boolean isScrollSwipeEnabled()
	{
		return true;
	}
	
	@Override
	protected void onInitAdapter()
	{
		setHDR();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{	
		// Saves only the filter and spinner index; restoreState reads both back when the fragment
		// is initialised again.
		state.putString(BUNDLE_CHART_GOODS_FILTER, m_filter);
		state.putInt(BUNDLE_CHART_GOODS_POSITION, m_position);
	}
	
	private void restoreState(Bundle restore)
	{
		// A null bundle means a first start, so the field defaults (week filter, index 0) stay.
		if (restore != null)
		{
			if (restore.containsKey(BUNDLE_CHART_GOODS_POSITION))
			{
				m_position = restore.getInt(BUNDLE_CHART_GOODS_POSITION);
			}
		
			if (restore.containsKey(BUNDLE_CHART_GOODS_FILTER))
			{
				m_filter = restore.getString(BUNDLE_CHART_GOODS_FILTER);
			}
		}
	}
	
	@Override
	protected void onInitState(Bundle restore)
	{
		restoreState(restore);
	}
	
	@Override
	public void onSaveState(Bundle state)
	{
		
	}
	
	@Override
	protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> item, int pos, long id)
	{
		// GT is stored only when non-empty, so a row without it passes null to FragmentGoods.
		String GT = util.getShitFromMap(item, protocol.key.GT.str, null);
		m_act.showFragment(new FragmentGoods(GT));
	}

	@Override
	protected void adapterOnSubViewCreated(View v, int pos)
	{
		
	}

	/**
	 * Called once per bound sub-view of a cell, and the switch on the view id decides which part
	 * of the row it fills. Returning false after every case leaves the base adapter's own binding
	 * in place.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean adapterOnBindView(View view, Object data, Map<String, Object> item, int sourcePos, int vt, int pos)
	{	
		@SuppressWarnings("rawtypes")
		dataContainer d = util.getShitFromMap(item, protocol.key.PTOKEN.str, null);
		Bitmap bmp = (Bitmap)d.getData();
		String n = util.getShitFromMap(item, protocol.key.N.str, null);
		int pt = util.getShitFromMap(item, protocol.key.PT.str, 0);
		imageViewLoadable iv = null;
		ImageView imgIcon = null;
		TextView tvValue = null;
		final int id = view.getId();
		
		if (view instanceof imageViewLoadable)
		{
			iv = (imageViewLoadable)view;
		}
		
		if (view instanceof ImageView)
		{
			imgIcon = (ImageView)view;
		}
		
		if (view instanceof TextView)
		{
			tvValue = (TextView)view;
		}
		
		final int PT = (int)item.get(protocol.key.PT.str);
		
		switch (id)
		{
			case R.id.iv:
				// A decoded bitmap is cached in the container by the ICON_GET callback, so later
				// binds reuse it without a new request.
				if (bmp != null)
				{
					iv.setBackground(null);
					iv.setImageBitmap(bmp);
				}
				else
				{
					iv.setImageBitmap(null);
					iv.setBackgroundColor(getResources().getColor(R.color.iconLoading));
					
					// The lock keeps a cell that is bound repeatedly while scrolling from sending
					// duplicate icon requests; the unlock happens in the HDR callbacks or in the
					// failure handlers.
					if (d != null && !d.isLocked() && d.getKey1() != null)
					{
						d.lock();
						protocol.getIconFromPtoken(new controller.pakdep(m_act), (JSONObject)d.getKey1(), getHdr(), 0, false, d);
					}
					
					// A row whose JSON had no ptoken cannot be fetched, so it gets the shared
					// no-photo image instead of the loading colour.
					if (d.getKey1() == null)
					{
						iv.setBackground(null);
						iv.setImageBitmap(sharedStuff.getNoPhotoBmp());
					}
				}
				break;
			case R.id.tvLike:
				// Shows the magnitude only; the sign is shown by the like or dislike icon, so PT =
				// -5 displays "5" with the dislike image.
				tvValue.setText(String.valueOf((PT < 0 ? PT * -1: PT)));
				break;
			case R.id.tvLikeIcon:
				
				tvValue.setVisibility(View.GONE);
				
				break;
			case R.id.tvName:
				tvValue.setText(n);
				break;
			case R.id.imgLikeIcon:
				imgIcon.setVisibility(View.VISIBLE);
				
				// Zero counts as not positive, so a PT of 0 shows the dislike icon.
				if (PT > 0)
				{
					imgIcon.setImageBitmap(sharedStuff.getIconAction(sharedStuff.iconType.LIKE_W));
				}
				else
				{
					imgIcon.setImageBitmap(sharedStuff.getIconAction(sharedStuff.iconType.DISLIKE_W));
				}
				
				break;
			case R.id.tvPlace:
				// Shows the rank stored under KEY_PLACE when the row was parsed.
				tvValue.setText(String.valueOf(item.get(KEY_PLACE)));
				break;
			default:
				break;
		}
		
		return false;
	}

	@Override
	protected void adapterSetImageViewValue(ImageView iv, Object value)
	{
	
	}

	@Override
	protected boolean adapterSetViewValue(View view, Object data, String textRepresentation)
	{
		return false;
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
	protected View setFooterView()
	{
		return null;
	}

	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> item)
	{
		
	}

	@Override
	protected void onRequestCompleted(controller.pakkage pak)
	{
		
	}

	@Override
	protected void adapterOnAfterGetView(int pos, View view, adapterLoadOnDemand.viewHolder vh, ViewGroup parent)
	{
		int id = view.getId();
		
		// The text icon view gets the AWESOME font here, although adapterOnBindView later hides
		// it.
		if (id == R.id.tvLikeIcon)
		{
			((TextView)view).setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
		}
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		final Spinner dateSpinner = new Spinner(m_act);
		// Array order must match the case numbers in onItemSelected: 0 week, 1 month, 2 year.
		String d[] = new String[3];
		d[0] = getString(R.string.week);
		d[1] = getString(R.string.month);
		d[2] = getString(R.string.year);
		SpinnerAdapter sa = new SpinnerAdapter(m_act, d);
		dateSpinner.setAdapter(sa);
		// Restores the saved index; if that index matches the current filter, the listener leaves
		// b false and sends no request.
		dateSpinner.setSelection(m_position);
		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				boolean b = false;
				switch (position)
				{
					case 0:
						if (!m_filter.equals("goodrate_week"))
						{
							b = true;
							m_filter = "goodrate_week";
						}
						break;
					case 1:
						if (!m_filter.equals("goodrate_month"))
						{
							b = true;
							m_filter = "goodrate_month";
						}
						break;
					case 2:
						if (!m_filter.equals("goodrate_year"))
						{
							b = true;
							m_filter = "goodrate_year";
						}
						break;
					default:
						break;
				}
				
				// Changing the filter swaps in a fresh handler, empties the list, restarts
				// paging at offset 0, place 1 and sends the request.
				if (b)
				{
					setHDR();
					getData().clear();
					getAdapter().notifyDataSetChanged();
					m_offset = 0;
					m_place = 1;
					m_position = position;
					doGetExplicit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		m_act.setABRightView(dateSpinner);
	}
	
	@Override
	protected void doGetExplicit()
	{
		// Marks the list pending before the request so the base class can show progress until HDR
		// reports SUCCESS or EMPTY_RESULT.
		setProgressState(progressState.PENDING);
		protocol.getProductChart(getHdr(), new controller.pakdep(m_act), m_filter, m_offset);
	}

	@Override
	protected void onStartRefreshing()
	{
		// Starts paging again from the first page and rank 1, with a new handler for the reload.
		m_offset = 0;
		m_place = 1;
		setHDR();
	}
	
	@Override
	protected void onRequestTimeout(controller.pakkage pak)
	{
		// Releases the lock on an icon container so a failed fetch is tried again on the next
		// bind.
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
	}
	
	/**
	 * Receives both the chart replies and the per-row icon replies, telling them apart by their
	 * action.
	 */
	@SuppressWarnings("rawtypes")
	private class HDR extends controller.pakhandler
	{
		@SuppressWarnings("unchecked")
		@Override
		protected void onCompleted(controller.pakkage pak)
		{
			JSONObject response = pak.getResponse();
			JSONObject req = pak.getRequestJson();
			
			// The chart reply is matched on the HISTORY_GET action and carries its rows in a
			// "history" array.
			if (protocol.isActionEqual(pak, protocol.actions.HISTORY_GET))
			{
				if (protocol.isErrorCodeOk(pak))
				{
					// A fragment no longer attached skips parsing, but the adapter is still
					// notified below.
					if (isAdded())
					{
						hideSwipeRefreshBar();
						boolean moredata = (boolean)util.getShitFromJsonObj(response, "moredata", Boolean.class, false);
						JSONArray history = (JSONArray)util.getShitFromJsonObj(response, "history", JSONArray.class, null);
						
						if (history != null)
						{
							final int l = history.length();
							List<Map<String, Object>> list = getAdapter().getList();
							
							// Null entries are skipped without using a place number or list
							// position.
							for (int i = 0; i < l; ++i)
							{
								Map<String, Object> item = new HashMap<String, Object>();
								JSONObject jItem = history.optJSONObject(i);
								
								if (jItem != null)
								{
									// The row's future index in the list, stored in the container
									// so the icon callback can find the cell again.
									final int pos = list.size();
									dataContainer dataContainer = null;
									String GT = (String)util.getShitFromJsonObj(jItem, "g_str/gt", String.class, null);
									String NAME = (String)util.getShitFromJsonObj(jItem, "g_str/n", String.class, null);
									int PT = (int)util.getShitFromJsonObj(jItem, "pt", Integer.class, 0);
									dataContainer = new dataContainer().setKey1((JSONObject)util.getShitFromJsonObj(jItem, "g_str/ptoken", JSONObject.class, null))
											.setI(pos).setKey0(protocol.key.PTOKEN.str);
									
									item.put(protocol.key.PTOKEN.str, dataContainer);
									
									if (util.isStrNotEmpty(NAME))
									{
										item.put(protocol.key.N.str, NAME);
									}
									
									if (util.isStrNotEmpty(GT))
									{
										item.put(protocol.key.GT.str, GT);
									}
									
									item.put(protocol.key.PT.str, PT);
									item.put(KEY_PLACE, m_place++);
									list.add(item);
								}
							}
							
							getAdapter().setList(list);
							getAdapter().setMoredata(moredata);
							// The offset advances by a fixed 60 no matter how many entries
							// arrived.
							m_offset += 60;
							setProgressState(progressState.SUCCESS);
						}
						else
						{
							setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
						}
					}
				}
				
				getAdapter().notifyDataSetChanged();
			}
			else if (protocol.isActionEqual(pak, protocol.actions.ICON_GET))
			{	
				if (protocol.isErrorCodeOk(pak))
				{
					// Obj0 is the container passed with the icon request in adapterOnBindView.
					final dataContainer d = (dataContainer)pak.getObj0();
					d.unlock();
					
					interfaces.callback callback = new interfaces.callback()
					{
						@Override
						public void call(Object result)
						{
							// Runs after the background decode; the bitmap is cached even if the
							// fragment is gone, and the cell is redrawn only when it is still on
							// screen.
							if (result != null && result instanceof Bitmap)
							{
								Bitmap bmp = (Bitmap)result;
								d.setData(bmp);
								d.unlock();
								
								if (isAdded())
								{
									int pos = d.getI();
									
									if (isViewVisible(pos))
									{
										View v = getSubViewAt(pos, R.id.iv);
										
										if (v != null)
										{
											((imageViewLoadable)v).setImageBitmap(bmp);
											v.setBackground(null);
										}
									}
								}
							}
						}
					};
					
					if (isAdded())
					{
						new util.imageLoaderJson(callback, 0, getResources()).executeAsyncTask(pak.getResponse());
					}
				}
			}
		}
		
		@Override
		protected void onTimeout(controller.pakkage pak)
		{
			unlockDataContainerInPak(pak);
		}
		
		@Override
		protected void onRefused(controller.pakkage pak)
		{
			unlockDataContainerInPak(pak);
		}
		
		@Override
		protected void onError(controller.pakkage pak)
		{
			unlockDataContainerInPak(pak);
		}
		
		/**
		 * Cancelled chart requests need no cleanup here; only an icon request leaves a locked
		 * container behind.
		 */
		@Override
		protected void onCanceled(controller.pakkage pak)
		{
			if (protocol.isActionEqual(pak, protocol.actions.ICON_GET))
			{
				((dataContainer)pak.getObj0()).unlock();
			}
		}
	}
}
