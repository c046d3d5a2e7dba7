/*
 * Shows the details returned by a protocol.egaisGet request for m_tokenEgais as a scrolling list
 * of rows, and rebuilds that list on every pull-to-refresh. onInitGui inflates the swipe-refresh
 * layout and calls refresh at once. refresh first removes the rows listed in m_children, then
 * sends the request with the shared m_hdr handler. When the request completes with an ok code, the
 * handler appends a button, dividers and one row per non-empty field to m_rootForList; on a bad
 * code it shows a toast and leaves the screen. The token is saved and restored through the Bundle
 * under KEY_TOKEN.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class fragmentEgaisInfo extends FragmentAttachable implements SwipeRefreshLayout.OnRefreshListener
{	
	/**
	 * Bundle key for m_tokenEgais; onSaveState writes it and onInitState reads it back.
	 */
	private static final String KEY_TOKEN	="TOKEN";

	/**
	 * A single handler instance serves every request, so each response updates this fragment's
	 * fields and views.
	 */
	private EgaisInfoResponseHandler m_hdr = new EgaisInfoResponseHandler();
	/**
	 * Records every row this fragment adds, so clearViews can remove exactly those from
	 * m_rootForList and leave other children alone.
	 */
	private List<View> m_children = new ArrayList<View>();	
	//ctrls
	private SwipeRefreshLayout m_swipeRefreshLayout;
	private ViewGroup m_rootForList;
	//vals
	private String m_tokenEgais;
	
	//additioanl values, which don't come from intent
	private String m_gtoken;
	
	/**
	 * With the no-argument constructor m_tokenEgais stays null until onInitState restores it.
	 */
	public fragmentEgaisInfo(String tokenEgais)
	{
		m_tokenEgais = tokenEgais;
	}	
	public fragmentEgaisInfo()
	{
	}
	
	/**
	 * Skips null, empty and "-1" values, so addCtrl("Vol", null) adds nothing. Otherwise the key
	 * and value go into the HTML text as they are, and util.fromHtml renders the key in bold
	 * followed by a colon.
	 */
	private void addCtrl(String key, String val)
	{
		if(util.isStrNotEmpty(val)
		&& !"-1".equals(val))
		{
			complexView ctrl = new complexView(m_act, R.layout.list_item);
			
			String str = String.format("<b>%s:</b> %s", key, val);
			
			ctrl.setValue(util.fromHtml(str), 0);
			
			m_children.add(ctrl);
			m_rootForList.addView(ctrl);
		}
	}
	/**
	 * Adds the divider every time, even when every row in its group was skipped.
	 */
	private void addDivider()
	{
		complexView ctrl = new complexView(m_act, R.layout.list_separator);
		m_children.add(ctrl);
		m_rootForList.addView(ctrl);
	}
	/**
	 * Adds the row only when the last response gave a non-empty gt value. A click on it opens
	 * FragmentGoods with that value.
	 */
	private void addButton()
	{
		if(util.isStrNotEmpty(m_gtoken))
		{
			complexView ctrl = new complexView(m_act, R.layout.list_item_with_arrow);
			
			ctrl.setValue(R.string.fragEgaisInfoProductProfile, 0);
			ctrl.setOnClickListener(new onGTokenClickListener());
			
			m_children.add(ctrl);
			m_rootForList.addView(ctrl);
		}
	}
	private class onGTokenClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Reads m_gtoken at click time, so it uses the value from the latest completed
			// response.
			FragmentGoods frag = new FragmentGoods(m_gtoken);
			m_act.showFragment(frag);
		}
	}			
	/**
	 * Every outcome turns the refresh indicator off, so the spinner never stays on after a request
	 * ends.
	 */
	private class EgaisInfoResponseHandler extends controller.pakhandler
	{
		@Override
		public void onCompleted(controller.pakkage pak)
		{
			m_swipeRefreshLayout.setRefreshing(false);
			JSONObject json = pak.getResponse();
			if (protocol.isErrorCodeOk(pak)) 
			{				
				// If the code is ok but there is no "egais_info" object, nothing is added and the
				// list stays empty.
				JSONObject egaisInfoJson = util.getJsonFromJsonObj(json, "egais_info", null);							
				util.printJSON(json, info.isDebug());	

				if(egaisInfoJson!=null)
				{							
					double vol = util.getDoubleFromJsonObj(egaisInfoJson,"vol",0.0);
					// Zero, negative or missing values (the default is 0.0) become null, so
					// addCtrl hides them. For example, vol 0.5 shows "0.5" and vol 0 shows no row.
					String strvol = (0.0<vol)?String.valueOf(vol):null;	
					double alcvol = util.getDoubleFromJsonObj(egaisInfoJson,"alcvol",0.0);
					String stralcvol = (0.0<alcvol)?String.valueOf(alcvol):null;	
					//
					m_gtoken = util.getStrFromJsonObj(egaisInfoJson,"gt",null);
					//
					addButton();
					addDivider();
					addCtrl(getString(R.string.fragEgaisInfoFullName), util.getStrFromJsonObj(egaisInfoJson,"FullName",null));
					addCtrl(getString(R.string.fragEgaisInfoVol), strvol);
					addCtrl(getString(R.string.fragEgaisInfoAlcVol), stralcvol);
					addDivider();
					// A missing ean falls back to -1 and becomes the string "-1", which addCtrl
					// skips, so no row is shown. The value is read as a long.
					addCtrl(getString(R.string.fragEgaisInfoEan), String.valueOf(util.getLongFromJsonObj(egaisInfoJson,"ean",-1)));
					addCtrl(getString(R.string.fragEgaisInfoAlcCode),util.getStrFromJsonObj(egaisInfoJson,"alc_code",null));	
					addCtrl(getString(R.string.fragEgaisInfoAlcGrpCode), util.getStrFromJsonObj(egaisInfoJson,"alcgrpcode",null));
					addCtrl(getString(R.string.fragEgaisInfoAlcGrpName), util.getStrFromJsonObj(egaisInfoJson,"alcgrpname",null));	
					addDivider();
					addCtrl(getString(R.string.fragEgaisInfoProizId), util.getStrFromJsonObj(egaisInfoJson,"proiz/id",null));
					addCtrl(getString(R.string.fragEgaisInfoProizName), util.getStrFromJsonObj(egaisInfoJson,"proiz/name",null));
					addCtrl(getString(R.string.fragEgaisInfoProizCountry), util.getStrFromJsonObj(egaisInfoJson,"proiz/country",null));
					addCtrl(getString(R.string.fragEgaisInfoProizAddr), util.getStrFromJsonObj(egaisInfoJson,"proiz/addr",null));
					addCtrl(getString(R.string.fragEgaisInfoProizInn), util.getStrFromJsonObj(egaisInfoJson,"proiz/INN",null));
					addCtrl(getString(R.string.fragEgaisInfoProizKpp), util.getStrFromJsonObj(egaisInfoJson,"proiz/KPP",null));			
					addDivider();
					addCtrl(getString(R.string.fragEgaisInfoImporterId), util.getStrFromJsonObj(egaisInfoJson,"importer/id",null));
					addCtrl(getString(R.string.fragEgaisInfoImporterName), util.getStrFromJsonObj(egaisInfoJson,"importer/name",null));
					addCtrl(getString(R.string.fragEgaisInfoImporterCountry), util.getStrFromJsonObj(egaisInfoJson,"importer/country",null));
					addCtrl(getString(R.string.fragEgaisInfoImporterAddr), util.getStrFromJsonObj(egaisInfoJson,"importer/addr",null));
					addCtrl(getString(R.string.fragEgaisInfoImporterInn), util.getStrFromJsonObj(egaisInfoJson,"importer/INN",null));
					addCtrl(getString(R.string.fragEgaisInfoImporterKpp), util.getStrFromJsonObj(egaisInfoJson,"importer/KPP",null));											
				}
			}
			else
			{
				Toast.makeText(m_act, R.string.fragEgaisInfoBadCode, Toast.LENGTH_LONG).show();	
				// Leaves the fragment after the toast, so a bad code never leaves an empty screen
				// open.
				m_act.onBackPressed();
			}
		}
		@Override
		protected void onTimeout(controller.pakkage pak)
		{
			m_swipeRefreshLayout.setRefreshing(false);
		}
		@Override
		protected void onRefused(controller.pakkage pak)
		{
			m_swipeRefreshLayout.setRefreshing(false);
		}
		@Override
		protected void onError(controller.pakkage pak)
		{
			m_swipeRefreshLayout.setRefreshing(false);
		}
		@Override
		protected void onCanceled(controller.pakkage pak)
		{
			m_swipeRefreshLayout.setRefreshing(false);
		}
	}	
	

	/**
	 * Removes only the tracked rows, then empties the list so the next refresh starts from zero
	 * and does not stack new rows under old ones.
	 */
	private void clearViews()
	{
		if(m_children!=null)
		{
			logger.d(String.format("CLEARVIEWS"),info.isDebug());		
			
			for(View ctrl : m_children)
			{
				logger.d(String.format("removing child %s",ctrl),info.isDebug());					
				m_rootForList.removeView(ctrl);	
			}
			m_children.clear();
		}
	}
	/**
	 * Inflates with m_act's inflater instead of the one passed in. The refresh listener is
	 * registered before the first load is sent.
	 */
	@Override
	protected View onInitGui(LayoutInflater inflater) 
	{
		//root
    	LayoutInflater li = m_act.getLayoutInflater();    	
		View v = li.inflate(R.layout.swipe_refresh_root_scroll, null);	
		//
        m_swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        m_swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.appActionBar));
        m_rootForList = (LinearLayout) v.findViewById(R.id.root_on_swipe_refresh);
        
		m_swipeRefreshLayout.setOnRefreshListener(this); 
        
        refresh();
		return v;
	}
	private void refresh()
	{
		// The views are cleared before the request goes out, and onCompleted fills them again.
		clearViews();
		protocol.egaisGet(m_hdr, m_tokenEgais);
	}	
	@Override
	protected void onInitState(Bundle savedInstanceState) 
	{
		// Replaces whatever token the constructor set with the saved one.
		m_tokenEgais = savedInstanceState.getString(KEY_TOKEN);
	}
	@Override
	protected void onSaveState(Bundle outState)
	{
		outState.putString(KEY_TOKEN, m_tokenEgais);
	}
	@Override
	public void onRefresh() 
	{	
		refresh();
	}	
}
