/*
 * Builds the entry screen for the chart and feed pages as a vertical column of five rows, each
 * made by guiFactory with a header text and an icon. The fragment itself is the click listener for
 * every row, and onClick compares the clicked view with the stored rows to choose which fragment
 * the activity shows next. The last two rows open the same history list type, told apart by the
 * screen name and the filter value added to it.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class fragmentInteresting extends FragmentAttachable implements View.OnClickListener
{
	/**
	 * Root container that onInitGui builds and returns as the whole fragment view.
	 */
	private LinearLayout m_root = null;
	private complexView m_userChart = null;
	private complexView m_goodsChart = null;
	private complexView m_popularGoods = null;
	private complexView m_lastFeedback = null;
	private complexView m_lastPhotos = null;
	
	@Override
	protected void onInitState(Bundle restore)
	{
		
	}
	
	@Override
	public void onSaveState(Bundle state)
	{
		
	}

	@Override
	public void onResume()
	{
		m_act.setAppTitle(R.string.titleInteresting);
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		m_root = new LinearLayout(m_act);
		// Enables the options menu callback, which here only defers to the base class.
		setHasOptionsMenu(true);
		m_root.setOrientation(LinearLayout.VERTICAL);
		// Each row is added to m_root in creation order, which sets the order shown on screen; the
		// fragment is passed in as the click listener.
		m_userChart = guiFactory.createComplexView(m_root, R.layout.list_item_with_image_header, 4, new String[]{getString(R.string.fragInterestingUserChart)}, this);
		m_userChart.setValueImage(R.drawable.gdiconchartuserpoints2x, 0);
		m_goodsChart = guiFactory.createComplexView(m_root, R.layout.list_item_with_image_header, 4, new String[]{getString(R.string.fragInterestingGoodsChart)}, this);
		m_goodsChart.setValueImage(R.drawable.gdiconchartgoodrating2x, 0);
		m_popularGoods = guiFactory.createComplexView(m_root, R.layout.list_item_with_image_header, 4, new String[]{getString(R.string.fragInterestingPopularGoods)}, this);
		m_popularGoods.setValueImage(R.drawable.gdiconchartgoodscans2x, 0);
		m_lastFeedback = guiFactory.createComplexView(m_root, R.layout.list_item_with_image_header, 4, new String[]{getString(R.string.fragInterestingLastFeedback)}, this);
		m_lastFeedback.setValueImage(R.drawable.gdiconchartfeedback2x, 0);
		m_lastPhotos = guiFactory.createComplexView(m_root, R.layout.list_item_with_image_header, 4, new String[]{getString(R.string.fragInterestingLastPhotos)}, this);
		m_lastPhotos.setValueImage(R.drawable.gdiconchartphoto2x, 0);
		return m_root;
	}

	@Override
	public void onClick(View v)
	{
		// Identity of the clicked view picks the destination; a view matching none of the five
		// rows does nothing.
		if (v.equals(m_userChart))
		{
			fragmentUserChart f = new fragmentUserChart();
			m_act.showFragment(f);
		}
		else if (v.equals(m_goodsChart))
		{
			fragmentGoodsChart f = new fragmentGoodsChart();
			m_act.showFragment(f);
		}
		else if (v.equals(m_popularGoods))
		{
			fragmentPopularGoods f = new fragmentPopularGoods();
			// Only the popular goods screen is set to update images when idle before it is shown.
			f.setUpdateImgWhenIdle(true);
			m_act.showFragment(f);
		}
		else if (v.equals(m_lastFeedback))
		{
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.LASTFEEDBACK);
			// The feedback and photo screens share one fragment class; the filter value added here
			// selects the content.
			f.addValue(protocol.key.FILTER, "feedback");
			m_act.showFragment(f);
		}
		else if (v.equals(m_lastPhotos))
		{
			fragmentHistory_rv f = new fragmentHistory_rv(AppGoods.analyticsScreenName.LASTPHOTOS);
			f.addValue(protocol.key.FILTER, "photo");
			m_act.showFragment(f);
		}	
	}
}
