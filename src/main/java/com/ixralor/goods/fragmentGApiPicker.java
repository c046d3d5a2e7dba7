/*
 * Shows a list of place results, passed in as a JSON array, with one row per result showing its
 * formatted_address, and returns the tapped result to the previous screen. No request is made:
 * doGetExplicit fills the adapter from m_array through initData. initData flattens each result
 * into a map of address, latitude, longitude, index and the raw object. The array survives
 * recreation as a JSON string saved in onSaveInstanceState and parsed back in onInitState. On a
 * tap, the row's values go into a Bundle set on the activity, and the screen is closed with a back
 * press.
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

public class fragmentGApiPicker extends fragmentList
{
	/**
	 * Key for the array in saved state; the ADDR, LAT, LNG and JOBJ keys below name both the
	 * row-map entries and the entries of the result Bundle, so the receiving screen reads them
	 * under the same names.
	 */
	static final String  BUNDLE_G_API_JSON = "BUNDLE_G_API_JSON";
	static final String  KEY_G_API_ADDR    = "KEY_G_API_ADDR";
	static final String  KEY_G_API_LAT     = "KEY_G_API_LAT";
	static final String  KEY_G_API_LNG     = "KEY_G_API_LNG";
	static final String  BUNDLE_JOBJ       = "BUNDLE_JOBJ";
	static final String  KEY_G_API_IDX     = "KEY_G_API_IDX";

	private JSONArray m_array = null;

	/**
	 * Gives a null array; after recreation by the platform, onInitState must restore the array
	 * from saved state.
	 */
	public fragmentGApiPicker() { this( null ); }

	public fragmentGApiPicker( JSONArray array ) //no viewAttr required for this one.
	{
		// Only tv_name is bound, in a plain list.
		super( AppGoods.analyticsScreenName.GOOGLE_API_PICKER, null, R.layout.g_api_item, null,
			   new int[]{ R.id.tv_name },
			   2, fragmentList.viewtype.LIST
		);
		m_array = array;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Nothing is saved while the array is null, so a recreated picker then shows an empty
		// list.
		if( null != m_array )
			outState.putString( BUNDLE_G_API_JSON, m_array.toString() );
	}

	@Override
	public void onSaveState( Bundle outState )
	{ }

	@Override
	protected void onInitState( Bundle savedInstanceState )
	{
		// A saved string that fails to parse is only logged, which leaves m_array null and the
		// list empty.
		if( null != savedInstanceState && savedInstanceState.containsKey( BUNDLE_G_API_JSON ))
			try
			{ m_array = new JSONArray( savedInstanceState.getString( BUNDLE_G_API_JSON )); }
			catch( Exception ex )
			{ ex.printStackTrace(); }
	}

	@Override
	protected boolean isScrollSwipeEnabled() { return false; }

	@Override @SuppressWarnings( "unchecked" )
	protected void onItemClick( AdapterView<?> parent, View view, Map<String, Object> map, int pos, long id )
	{
		// A tap without row data does nothing and keeps the picker open.
		if( null != map )
		{
			String      address = (String)     map.get( KEY_G_API_ADDR );
			String      lat     = (String)     map.get( KEY_G_API_LAT );
			String      lng     = (String)     map.get( KEY_G_API_LNG );
			JSONObject  jobj    = (JSONObject) map.get( BUNDLE_JOBJ );
			Bundle      bundle  = new Bundle();

			bundle.putString( KEY_G_API_ADDR, address );
			bundle.putString( KEY_G_API_LAT,  lat );
			bundle.putString( KEY_G_API_LNG,  lng );
			// The raw object travels as a string, so the receiving screen must parse it back into
			// JSON.
			if( null != jobj )
				bundle.putString( BUNDLE_JOBJ, jobj.toString() );

			m_act.setBundle( bundle ); //pass this bundle to prev/parent fragment.
			m_act.onBackPressed();
		}
	}

	@Override
	protected void adapterOnAfterGetView( int pos, View view, adapterLoadOnDemand.viewHolder holder, ViewGroup vg )
	{ }

	@Override
	protected void adapterOnSubViewCreated( View view, int viewID )
	{ }

	@Override
	protected boolean adapterSetViewValue( View view, Object data, String textRepresentation )
	{ return false; }

	@Override
	protected void adapterSetImageViewValue( ImageView view, Object data )
	{ }

	@SuppressWarnings( "unchecked" ) @Override
	protected boolean adapterOnBindView( View view, Object data, Map<String, Object> map, int pos, int columnIndex, int viewTypeCount )
	{
		// A missing address yields null, which leaves the row's text empty.
		String   s    = (String) util.getShitFromMap( map, fragmentGApiPicker.KEY_G_API_ADDR, null );
		TextView view1 = ( view instanceof TextView ) ? (TextView) view : null;

		if( view.getId() == R.id.tv_name )
			view1.setText( s );

		return false;
	}

	@Override
	protected View setFooterView()
	{ return null; }

	@Override @SuppressWarnings( "unchecked" )
	protected View setHeaderView() { return null; }

	@Override
	protected View setNonScrollableHeaderView()
	{ return null; }

	@Override
	protected void onInitAdapter() { }

	@Override
	protected void doGetExplicit() //we're not gonna call endpoint, put data statically instead.
	{
		// The list is filled at once and marked successful, so no pending state is shown.
		initData();
		setListClickable( true );
		setProgressState( progressState.SUCCESS );
	}

	@SuppressWarnings( "unchecked" )
	private void initData()
	{
		if( null != m_array )
		{
			List<Map<String, Object>> list = getAdapter().getList();
			// Rows are appended in array order, one per element, so KEY_G_API_IDX matches the
			// element's position in m_array.
			int                       size = m_array.length();

			for( int i = 0 ; i < size ; i++ )
			{
				Map<String, Object> map        = new HashMap<String, Object>();
				JSONObject          jsonObject = m_array.optJSONObject( i );
				String              address    = (String) util.getShitFromJsonObj( jsonObject, "formatted_address", String.class, null );
				// The slash path walks nested objects, geometry then location then lat, and reads
				// the value as a string.
				String              lat        = util.getStringFromShit( jsonObject, "geometry/location/lat" );
				String              lng        = util.getStringFromShit( jsonObject, "geometry/location/lng" );

				map.put( BUNDLE_JOBJ, jsonObject );
				map.put( KEY_G_API_ADDR, address );
				map.put( KEY_G_API_LAT, lat );
				map.put( KEY_G_API_LNG, lng );
				map.put( KEY_G_API_IDX, i );
				list.add(map);
			}
			getAdapter().setList( list );
			// The whole array is already local, so the adapter is told there are no further pages
			// to load.
			getAdapter().setMoredata( false );
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreateContextMenuExplicit( ContextMenu cMenu, Map<String, Object> map )
	{ }

	@Override
	protected void onStartRefreshing()
	{ }

	/**
	 * The request callbacks stay empty because this screen sends no requests.
	 */
	@Override
	protected void onRequestCompleted( controller.pakkage pak )
	{ }

	@Override
	protected void onRequestTimeout( controller.pakkage pak )
	{ }

	@Override
	protected void onRequestRefused( controller.pakkage pak )
	{ }

	@Override
	protected void onError( controller.pakkage pak )
	{ }

	@Override
	protected void onCanceled( controller.pakkage pak )
	{ }

}
